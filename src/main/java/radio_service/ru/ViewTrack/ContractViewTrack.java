/*
 * Declares presenter and view interfaces that pair up for three screens. The first searches
 * (searchBT), downloads tracks listed by name from a named device and deletes them. The second
 * lists, opens, deletes and exports stored tracks or imports files. The third is an empty pair for
 * a single track.
 */
package radio_service.ru.ViewTrack;

import android.net.Uri;

import java.util.ArrayList;

public interface ContractViewTrack
{
    interface PresenterRead
    {
        void deleteTrack(ArrayList<Integer> arrayIDs);
        void downloadTrack(String deviceName, ArrayList<String> arrayNames, ArrayList<Integer> arrayIDs);
        void onDestroy();
        void searchBT();
        void updateListTrack();
    }

    interface ViewRead
    {
        void connected();
        void finishDownload(long id);
        void notFoundBT();
        void notMuduleBT();
        void openActivityDataBase();
        void updateList(ArrayList<String> arrayName);
    }

    interface PresenterDataBase
    {
        void closeDB();
        void delAll();
        void delItems(ArrayList<Integer> arrayID);
        /**
         * Takes a destination folder Uri and the ids of the tracks to export.
         */
        void exportDBtoFiles(Uri folder, ArrayList<Integer> arrayID);
        void getData();
        void openFile(ArrayList<Uri> uris);
        void openTrack(ArrayList<Integer> arrayID);
        void writeTrackToFile(long id, Uri uri);
    }

    interface ViewDataBase
    {
        void openTrack(ArrayList<Integer> arrayReport);
        void showDialog(String msg);
        void updateList(ArrayList<String> arrayName, ArrayList<Integer> arrayID);
    }

    interface PresenterTrack
    {

    }

    interface ViewTrack
    {

    }
}

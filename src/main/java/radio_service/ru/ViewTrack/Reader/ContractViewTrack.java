/*
 * Declares the presenter and view interfaces for two screens: one that works with tracks stored in
 * the local database, and one that reads tracks from a Bluetooth device. PresenterRead implements
 * the reading presenter and reports to a ViewRead.
 */
package radio_service.ru.ViewTrack.Reader;

import android.net.Uri;

import java.util.ArrayList;

public interface ContractViewTrack {
    interface PresenterDataBase {
        public void getData();
        public void exportDBtoFiles(Uri parse, ArrayList<Integer> pos);
        public void closeDB();
        public void delAll();
        public void writeTrackToFile(long id, Uri uri);
        public void openFile(ArrayList<Uri> uris);
        public void openTrack(ArrayList<Integer> pos);
        public void delItems(ArrayList<Integer> pos);
    }
    interface ViewDataBase  {
        public void updateList(ArrayList<String> nameOfTrack, ArrayList<Integer> id_track_list);
        public void openTrack(ArrayList<Integer> pos);
        public void shareMultiple(ArrayList<Uri> fileUri);
        public void showDialog(String string);
        public void viewBtnShare(boolean enable);
    }
    interface PresenterRead {
        public void searchBT();
        public void updateListTrack();
        public void onDestroy();
        /**
         * trackName and trackListDownload are parallel lists: the name at each index labels the
         * track id at the same index.
         */
        public void downloadTrack(String deviceName, ArrayList<String> trackName, ArrayList<Integer> trackListDownload);
        public void deleteTrack(ArrayList<Integer> trackListDownload);
    }
    interface ViewRead  {
        public void updateList(ArrayList<String> stringsTrek);
        void notMuduleBT();
        void notFoundBT();
        void connected();
        /**
         * Receives the database id of the last track stored.
         */
        void finishDownload(long idTrack);
        void openActivityDataBase();
    }
}

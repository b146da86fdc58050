/*
 * Keeps the track list in the local SQLite database in step with a view and moves tracks between
 * that database and JSON files. getData reads the track list into parallel lists for the view, and
 * the delete methods refresh it after they change rows. Export writes each track's points as
 * {"points":[...]}, escaping note characters to &#code; form, either into a user-picked document
 * tree or into app files shared through FileProvider. openFile reads such files back, rebuilds
 * comma-separated measurement lines and GPRMC lines from the JSON fields, and inserts a new track
 * with its points. One DatabaseSQLite connection is opened in the constructor and serves every
 * call until closeDB releases it.
 */
package radio_service.ru.ViewTrack.DB;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Objects;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import radio_service.ru.Database.DatabaseSQLite;
import radio_service.ru.Database.Parser;
import radio_service.ru.OpenFile.OpenFileActivity;
import radio_service.ru.R;
import radio_service.ru.ViewTrack.Reader.ContractViewTrack;

/**
 * Most actions read or change the database and then report the result through mView, so the view
 * always gets an up-to-date list after a change.
 */
public class PresenterDataBase implements ContractViewTrack.PresenterDataBase {

    private ContractViewTrack.ViewDataBase mView;
    /**
     * Created in the constructor and shared by all methods; after closeDB it is closed and must
     * not be used again.
     */
    private DatabaseSQLite databaseSQLite;
    private Context context;

    public PresenterDataBase(Context context, ContractViewTrack.ViewDataBase view) {
        mView = view;
        this.context = context;

        // открываем подключение к БД
        databaseSQLite = new DatabaseSQLite(context);
    }

    /**
     * An empty selection is ignored, so the view is asked to open tracks only when there is at
     * least one id.
     */
    @Override
    public void openTrack(ArrayList<Integer> listTracks) { // открыть трек
        if (listTracks.size() > 0) {
            mView.openTrack(listTracks);
        }
    }

    /**
     * Rebuilds the whole list from scratch on every call rather than patching it.
     */
    @Override // обновление списка треков
    public void getData() {

        ArrayList<String> trackNotes = new ArrayList<>();
        ArrayList<Integer> trackId = new ArrayList<>(); // ID в БД
        long trackDate = 0;

        // Column 0 gives the row id and column 4 the note text; both lists get one entry per row,
        // so index i in one matches index i in the other.
        Cursor cursor = databaseSQLite.GetList();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()){
            trackId.add(cursor.getInt(0));
            trackDate = cursor.getInt(1); // дата - пока не используем
            trackNotes.add(cursor.getString(4));
            cursor.moveToNext();
        }
        cursor.close();

        // An empty table gives two empty lists, and the view is still updated so it shows nothing.
        mView.updateList(trackNotes, trackId);
    }

    /**
     * Each id is deleted one by one, and the list is refreshed once at the end; an empty selection
     * touches neither the database nor the view.
     */
    @Override
    public void delItems(ArrayList<Integer> listTracks) { // удалить трек с зависимыми точками
        if (listTracks.size() > 0) {
            for (int i = 0; i < listTracks.size(); i++) {
                int id = listTracks.get(i);

                // удаляем точки
                databaseSQLite.DeleteTrack(id);
            }
            getData();
        }
    }

    /**
     * The refresh runs unconditionally, so the view is cleared even when the table was already
     * empty.
     */
    @Override
    public void delAll(){ // удалить все треки с зависимыми точками
        databaseSQLite.DeleteAll();
        getData();
    }

    /**
     * Writes one document per selected id into the chosen folder, in list order, and only then
     * shows the folder name; write errors are caught inside writeTrackToFile, so the dialog
     * appears even if some files failed.
     */
    @Override
    public void exportDBtoFiles(Uri rootUri, ArrayList<Integer> listTracks){

        for(int i=0; i<listTracks.size(); i++) {
            writeTrackToFile(listTracks.get(i), rootUri);
        }

        // показываем путь к папке экспорту
        // преобразуем путь: вернем
        // rootUri == content://com.android.externalstorage.documents/tree/primary%3A_ExportTracks

        String pathRootUri = new File(rootUri.getPath()).getPath();
        // pathRootUri == /tree/primary:_ExportTracks
        pathRootUri = pathRootUri.substring(pathRootUri.indexOf(":") + 1);
        // pathRootUri == _ExportTracks

        String text = context.getString(R.string.msg_export) + ": \n" + "/" + pathRootUri;
        // The message is the localized export text, a colon, a line break and the folder name with
        // a leading slash, for example ": \n/_ExportTracks" after the resource text.
        mView.showDialog(text);
    }

    /**
     * Creates a new document named from the database under the tree uri and fills it with the
     * track's points as JSON.
     */
    @Override
    public void writeTrackToFile(long trackId, Uri uri) {

        // определяем имя файла
        String fileName = databaseSQLite.GetNameListForFile(trackId);

        DocumentFile pickedDir; // --output directory
        // fromTreeUri expects a document tree URI, such as the one the system folder picker
        // returns, not a single-file URI.
        pickedDir = DocumentFile.fromTreeUri(context, uri); // get a DocumentFile representing the directory
        // create a file with the given name "fileName" in the selected directory
        DocumentFile newFile = pickedDir.createFile("*/*", fileName);
        Uri uriFile = newFile.getUri(); // нужен в виде Uri !!

        try {
            File dirFile = new File(uriFile.getPath());

            // получаем файл для записи, находим его путь
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uriFile, "w");
            // получаем поток для записи
            FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());

            // The inner try exists so that the finally block closes the stream and descriptor
            // whatever happens while the JSON is built.
            try {
                JSONObject mainObject = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                // читаем из БД
                Cursor cursorPoint = databaseSQLite.GetPoints(trackId);

                // With no points nothing is written to the document that was already created
                // above.
                if (cursorPoint.getCount() < 1) {cursorPoint.close(); return;}

                cursorPoint.moveToFirst();
                while (!cursorPoint.isAfterLast()) {// пока идет строка с данными аномалии

                    // в примечании кодируем спецсимволы и символы вне ASCII к виду &#код;
                    String notesStr = cursorPoint.getString(5);
                    // Any character above 127, plus quotes, slashes and control whitespace,
                    // becomes a decimal reference. For example, a double quote turns into "&#34;"
                    // and 'é' into "&#233;". A null note is stored as "". openFile undoes this
                    // with unescapeHtml4.
                    if (!(notesStr == null)){
                        String result = "";
                        for (int i = 0; i < notesStr.length(); i++)
                        {
                            char ch = notesStr.charAt(i);
                            if (ch > 127
                                    || ch == '"'
                                    || ch == '\''
                                    || ch == '\\'
                                    || ch == '/'
                                    || ch == '\b'
                                    || ch == '\f'
                                    || ch == '\n'
                                    || ch == '\r'
                                    || ch == '\t')
                            {
                                // Each escaped character becomes the ampersand-hash form with its
                                // UTF-16 code unit, so a character outside the BMP turns into two
                                // references, one per surrogate.
                                result += ("&#" + (int)ch + ";");}
                            else result += ch;
                        }
                        notesStr = result;
                    }else{
                        notesStr = "";
                    }

                    // Columns 2 and 3 of the point row go to the parser together with the escaped
                    // note, and the returned object becomes one element of the points array.
                    JSONObject point = Parser.parseMeasJSON(cursorPoint.getString(2), cursorPoint.getString(3), notesStr);
                    jsonArray.put(point);
                    cursorPoint.moveToNext();
                }
                cursorPoint.close();
                // The top-level shape {"points":[...]} is the same one openFile reads back with
                // getJSONArray("points").
                mainObject.put("points", jsonArray);
                String json = mainObject.toString();

                // пишем в файл
                fileOutputStream.write( json.getBytes() );
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // Closing writes the file out and frees its descriptor, also after a return.
                fileOutputStream.close();
                pfd.close();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same JSON as the public writer, but the file goes to the app's own external Documents folder
     * and the content URI is returned so it can be handed to other apps.
     */
    private Uri writeTrackToFile(long trackId) {

        // определяем временный путь для файла (чтобы потом отправить файл)

        // определяем имя файла
        String fileName = databaseSQLite.GetNameListForFile(trackId);

        // определяем уровень папки
        String sm = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getPath();
        // определяем конечное имя файла - складываем путь и имя, доступ к файлу через FileProvider
        File f = new File(sm + "/" + fileName);
        // The authority string must match the FileProvider declared for the app, otherwise
        // getUriForFile throws IllegalArgumentException.
        Uri uriContent = FileProvider.getUriForFile(context,"radio_service.ru.provider", f);

        try {
            File dirFile = new File(uriContent.getPath());

            // получаем файл для записи, находим его путь
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uriContent, "w");
            // получаем поток для записи
            FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());

            JSONObject mainObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            // читаем из БД
            Cursor cursorPoint = databaseSQLite.GetPoints(trackId);

            // Stream and descriptor are closed by hand here because this method has no finally
            // block, and null tells the caller no file was written.
            if (cursorPoint.getCount() < 1) {cursorPoint.close(); fileOutputStream.close(); pfd.close(); return null;}

            cursorPoint.moveToFirst();
            while (!cursorPoint.isAfterLast()) {// пока идет строка с данными аномалии

                // в примечании кодируем спецсимволы и символы вне ASCII к виду &#код;
                String notesStr = cursorPoint.getString(5);
                // Same escaping as in the public writer: a tab is character 9, so the note
                // "a<tab>b" is stored as "a&#9;b", and a null note becomes "".
                if (!(notesStr == null)){
                    String result = "";
                    for (int i = 0; i < notesStr.length(); i++)
                    {
                        char ch = notesStr.charAt(i);
                        if (ch > 127
                                || ch == '"'
                                || ch == '\''
                                || ch == '\\'
                                || ch == '/'
                                || ch == '\b'
                                || ch == '\f'
                                || ch == '\n'
                                || ch == '\r'
                                || ch == '\t')
                        {
                            result += ("&#" + (int)ch + ";");}
                        else result += ch;
                    }
                    notesStr = result;
                }else{
                    notesStr = "";
                }

                JSONObject point = Parser.parseMeasJSON(cursorPoint.getString(2), cursorPoint.getString(3), notesStr);
                jsonArray.put(point);
                cursorPoint.moveToNext();
            }
            cursorPoint.close();
            mainObject.put("points", jsonArray);
            String json = mainObject.toString();

            // пишем в файл
            fileOutputStream.write( json.getBytes() );
            // These closes run only on the success path; an exception above skips them and goes
            // straight to the catch blocks.
            fileOutputStream.close();
            pfd.close();
        } catch (JSONException e) {
            e.printStackTrace();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The URI is returned even when a JSON or I/O exception was caught, since the catches only
        // print the stack trace.
        return uriContent;
    }

    /**
     * Writes a fresh file for every id, keeps the URIs in the same order as listTracks, and passes
     * the whole list to the view in one call.
     */
    public void shareMultiple(ArrayList<Integer> listTracks) { // "поделиться" несколькими файлами
        ArrayList<Uri> uriList = new ArrayList<>();
        for(int trackIdInList : listTracks){
            Uri uri =  writeTrackToFile(trackIdInList);
            uriList.add(uri);
        }
        mView.shareMultiple(uriList);
    }

    // получаем реальный путь файла из его Uri
    private String getImageRealPath(ContentResolver contentResolver, Uri uri, String whereClause) {
        // Stays "" when the query gives no cursor or no rows, which makes the caller skip the
        // file.
        String ret = "";
        // A null projection returns all columns in the provider's own order, so the path read
        // below depends on which column the provider puts third.
        Cursor cursor = contentResolver.query(uri, null, whereClause, null, null);
        if (cursor != null) {
            boolean moveToFirst = cursor.moveToFirst();
            if (moveToFirst) {
                Uri uri1;
                Uri contentUri = null;
                if (uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI) {
                    uri1 = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if (uri == MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) {
                    uri1 = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else if (uri == MediaStore.Video.Media.EXTERNAL_CONTENT_URI) {
                    uri1 = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else {
                    uri1 = contentUri;
                }
                // путь берем из третьего столбца
                ret = cursor.getString(2);
            }
            // The cursor is closed only when it is non-null, which the surrounding check
            // guarantees.
            cursor.close();
        }
        return ret;
    }

    // открыть файл
    @Override
    public void openFile(ArrayList<Uri> arrayList_uriScan) {
        // Ids accumulate over all given URIs, so after the second imported file openTrack receives
        // both new track ids.
        ArrayList<Integer> listTracks = new ArrayList<>();
        for(int i=0; i<arrayList_uriScan.size(); i++) {
            Uri uriScan = arrayList_uriScan.get(i);
            String sd = uriScan.getPath();

            // No selection clause is passed, so the first row returned for this URI supplies the
            // path.
            String realFilePath = getImageRealPath(context.getContentResolver(), uriScan, null);

            // получим расширение
            String endFile = realFilePath.substring(realFilePath.lastIndexOf('.') + 1);

            // The part after the last dot must start with "track": "route.track" gives "track" and
            // is read; a path without any dot is compared as a whole.
            if (endFile.startsWith("track")){ // начинается на track
                try {
                    ArrayList<String> arrayListMeas = new ArrayList<>();
                    ArrayList<String> arrayListGPRMC = new ArrayList<>();
                    ArrayList<String> arrayListNotes = new ArrayList<>();

                    // читаем файл из полученного uri
                    String content = readTextFromUri(uriScan);

                    // The file must hold a JSON object with a "points" array, otherwise a
                    // JSONException ends the import through the generic catch.
                    JSONObject mainObject = new JSONObject(content);
                    JSONArray jsonArray = mainObject.getJSONArray("points");

                    // получаем массив значений. он общий для всех значений типа String, а нужно бы разделить int и String
                    for(int y=0; y<jsonArray.length(); y++)
                    {
                        // Every point adds exactly one entry to each of the three lists below,
                        // keeping them aligned by index for the insert loop.
                        JSONObject jsonObject = jsonArray.getJSONObject(y);

                        // переносим в массив
                        String track = jsonObject.optString("tr");
                        // optString returns "" for a missing key but the text "null" for a JSON
                        // null, so each field is mapped to "" in both cases.
                        if (track.equals("null")) {track = "";}

                        String pt = jsonObject.optString("pt");
                        if (pt.equals("null")) {pt = "";}

                        String m =  jsonObject.optString("m");
                        if (m.equals("null")) {m = "";}

                        String mt =  jsonObject.optString("mt");
                        if (mt.equals("null")) {mt = "";}

                        String fl =  jsonObject.optString("fl");
                        if (fl.equals("null")) {fl = "";}

                        String fp =  jsonObject.optString("fp");
                        if (fp.equals("null")) {fp = "";}

                        String mx =  jsonObject.optString("max");
                        if (mx.equals("null")) {mx = "";}

                        String mn =  jsonObject.optString("min");
                        if (mn.equals("null")) {mn = "";}

                        String pb =  jsonObject.optString("pb");
                        if (pb.equals("null")) {pb = "";}

                        String zz =  jsonObject.optString("z");
                        if (zz.equals("null")) {zz = "";}

                        String dd =  jsonObject.optString("dp");
                        if (dd.equals("null")) {dd = "";}

                        String rad =  jsonObject.optString("cr");
                        if (rad.equals("null")) {rad = "";}

                        String cdir =  jsonObject.optString("cdir");
                        if (cdir.equals("null")) {cdir = "";}

                        String pdir =  jsonObject.optString("pdir");
                        if (pdir.equals("null")) {pdir = "";}

                        String zdir =  jsonObject.optString("zdir");
                        if (zdir.equals("null")) {zdir = "";}

                        String phphone =  jsonObject.optString("ph");
                        if (phphone.equals("null")) {phphone = "";}

                        String tbat =  jsonObject.optString("tz");
                        if (tbat.equals("null")) {tbat = "";}

                        String sat =  jsonObject.optString("sat");
                        if (sat.equals("null")) {sat = "";}

                        String water =  jsonObject.optString("water");
                        if (water.equals("null")) {water = "";}

                        String level =  jsonObject.optString("level");
                        if (level.equals("null")) {level = "";}

                        String lng =  jsonObject.optString("lng");
                        if (lng.equals("null")) {lng = "";}

                        String id =  jsonObject.optString("id");
                        if (id.equals("null")) {id = "";}

                        // This field is not mapped from "null" and is used only by the RSPT3 form,
                        // where Parser.ascii2hex converts it.
                        String mdata =  jsonObject.optString("mdata");

                        // проверяем текущую версию обработки строки
                        String version =  jsonObject.optString("version");

                        // от версии зависит разбор строки
                        String tx="";
                        // A missing or empty "version" falls back to RSPT1; any other prefix
                        // matches none of the branches below and leaves tx as just the version and
                        // a comma.
                        if (version.length() > 0) tx = version + ","; else tx = "RSPT1,";

                        // For RSPT1 the line is the version, then m, tr, pt, mt, fl, fp, max, min,
                        // pb, z, dp, cr, cdir, pdir, zdir, ph, tz and sat joined by commas with a
                        // closing asterisk; RSPT2 keeps m, tr, pt, water, level, dp, tz and sat.
                        if (tx.startsWith("RSPT1")) tx += m+","+track+","+pt+","+mt+","+fl+","+fp+","+mx+","+mn+","+pb+","+zz+","+dd+","+rad+","+cdir+","+pdir+","+zdir+","+phphone+","+tbat+","+sat+"*";
                        else if (tx.startsWith("RSPT2")) tx += m+","+track+","+pt+","+water+","+level+","+dd+","+tbat+","+sat+"*";
                        else if (tx.startsWith("RSPT3")) tx += m+","+track+","+pt+","+water+","+level+","+dd+","+tbat+","+sat+",0,"+id+","+Parser.ascii2hex(mdata);

                        arrayListMeas.add(tx);

                        // has only checks that the key is present; a point without it gets an
                        // empty GPRMC entry.
                        if (jsonObject.has("gprmc")) { // если не null
                            JSONObject jsonObjectInside = jsonObject.getJSONObject("gprmc");

                            String isValid = jsonObjectInside.getString("IsValid");
                            String Latitude = jsonObjectInside.getString("Latitude");
                            String Longitude = jsonObjectInside.getString("Longitude");
                            String DateTime = jsonObjectInside.getString("DateTime");

                            String txt="";
                            if (isValid.equals("1")) {
                                // Time takes characters 11-12, 14-15 and 17-18 and date takes 8-9,
                                // 5-6 and 2-3, so a value laid out as year-month-day then
                                // hour:minute:second yields time hhmmss and date ddmmyy; a shorter
                                // string throws and ends the import.
                                String time = DateTime.substring(11, 13) + DateTime.substring(14, 16) + DateTime.substring(17, 19);
                                String date = DateTime.substring(8, 10) + DateTime.substring(5, 7) + DateTime.substring(2, 4);
                                // Latitude and longitude are converted by OpenFileActivity
                                // helpers; speed and course stay empty and a fixed suffix ends the
                                // line.
                                txt += "GPRMC,"+time+",A,"+ OpenFileActivity.convertLatitude(Latitude)+ ","+ OpenFileActivity.convertLongitude(Longitude)+",,,"+date+",,*6A";
                            }

                            // A point whose IsValid is not "1" still gets an entry, the empty
                            // string, so the lists stay aligned.
                            arrayListGPRMC.add(txt);
                        }
                        else
                        {
                            arrayListGPRMC.add("");
                        }

                        if (jsonObject.has("note")) { // если не null
                            String note = jsonObject.getString("note");
                            // Reverses the export escaping, turning references such as "&#9;" back
                            // into the original characters.
                            note = StringEscapeUtils.unescapeHtml4(note);
                            arrayListNotes.add(note);
                        }
                        else
                        {
                            arrayListNotes.add("");
                        }
                    }

                    // The new track row is named by the file's path, and its returned id links
                    // every point inserted below.
                    long trackId = databaseSQLite.InsertToList(realFilePath);

                    // сохраняем точки трека в БД
                    for (int j=0; j<arrayListMeas.size(); j++){
                        // Index j picks the measurement, GPRMC line and note of the same point
                        // from the three parallel lists.
                        databaseSQLite.InsertToPoint(trackId, arrayListMeas.get(j), arrayListGPRMC.get(j), arrayListNotes.get(j));
                    }

                    listTracks.add((int) trackId);
                    // Called after each imported file with the cumulative id list, so the view may
                    // be asked to open tracks several times during one call.
                    openTrack(listTracks);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // Any failure returns from openFile at once, so later URIs are not imported
                    // while tracks already inserted remain in the database.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }

        }
    }

    /**
     * Reads the whole document as text; try-with-resources closes reader and stream, and
     * requireNonNull throws NullPointerException when the resolver gives no stream.
     */
    private String readTextFromUri(Uri uri) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri);
             BufferedReader reader = new BufferedReader(new InputStreamReader(Objects.requireNonNull(inputStream)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators, so the file becomes one line of text before
                // JSON parsing.
                stringBuilder.append(line);
            }
        }
        return stringBuilder.toString();
    }

    // закрываем соединение с БД
    @Override
    public void closeDB(){
        // After this call the presenter's database methods can no longer be used, so it belongs at
        // the end of the presenter's life.
        databaseSQLite.close();
    }

}

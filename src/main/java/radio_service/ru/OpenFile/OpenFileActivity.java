/*
 * Lets the user browse external storage for directories and ".track" files, pick some, and import
 * them into a local SQLite database, then opens TrackActivity with the new row ids. onCreate
 * restores the last directory from shared preferences, fills fileInfoArrayList for a FileAdapter
 * and opens the database. The back and home buttons rebuild that same list in place. btn_open
 * collects the checked entries and passes them to OpenFile, which tokenizes each file on double
 * quotes and builds one measurement line and one GPRMC navigation line per point. Those lines are
 * stored through InsertToList and InsertToPoint, and currentDir is saved in onPause so the next
 * onCreate starts there.
 */
package radio_service.ru.OpenFile;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import radio_service.ru.Database.DatabaseHelper;
import radio_service.ru.Database.Parser;
import radio_service.ru.R;
import radio_service.ru.ViewTrack.TrackActivity;

public class OpenFileActivity extends AppCompatActivity {

    private static final String LOG_TAG = "InsertDB";

    private static final int REQUEST_CODE_PERMISSION_READ_EXTERNAL_STORAGE = 1;
    private static final int REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE = 2;
    private static final int REQUEST_CODE_PERMISSION_MANAGE_EXTERNAL_STORAGE = 3;

    /**
     * Preferences file and key under which the last browsed directory path is stored; str first
     * holds that path and is later reused for the label text.
     */
    public static final String APP_PREFERENCES = "settings_dir";
    public static final String APP_PREFERENCES_NAME = "dir";
    public String str = "/";
    SharedPreferences mSettings;

    DatabaseHelper mDBHelper;
    SQLiteDatabase mDb;

    /**
     * Row id of the last "list" row inserted by OpenFile; starts at -1 until an import runs.
     */
    long id = -1;
    /**
     * Ids of the "list" rows created during one btn_open call; it is cleared at the start of each
     * call and handed to TrackActivity under "ID_TRACK".
     */
    ArrayList<Integer> listID = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_open_file);

        setTitle(getString(R.string.name_activityOpenFile));

        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        // Without a saved value str stays "/", which is shorter than the storage root path, so the
        // check below falls back to the root.
        if (mSettings.contains(APP_PREFERENCES_NAME)) {
            str = mSettings.getString(APP_PREFERENCES_NAME, "");
        }

        textViewFile = findViewById(R.id.textViewFileActivity);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        File d = new File(str);
        // A saved path is reused only if it is still a directory and its path string is at least
        // as long as the external storage root path; only the lengths are compared, not the path
        // prefixes.
        if (d.isDirectory() && d.getPath().length() >= Environment.getExternalStorageDirectory().getPath().length()) {
            currentDir = d;
        } else {
            currentDir = new File(Environment.getExternalStorageDirectory().getPath());
        }

        // listFiles returns null when the directory cannot be read, which lists as empty.
        File[] files = currentDir.listFiles();
        if (files == null) files = new File[0];

        fileInfoArrayList = new ArrayList<>();

        // Directories are always listed, while regular files are listed only when their name ends
        // in ".track"; every other file is left out of the adapter.
        for (int i = 0; i < files.length; i++) {
            FileInfo fileInfo = new FileInfo(files[i].getPath());
            String name = fileInfo.getName();
            Log.d(LOG_TAG, "list: " + fileInfo.getPath());
            if (files[i].isFile() == false) {
                fileInfoArrayList.add(fileInfo);
            } else if (name.endsWith(".track")) {
                fileInfoArrayList.add(fileInfo);
            }
        }

        // The callback reads the static currentDir when the click happens and only refreshes the
        // path label from it; it changes neither currentDir nor the list itself.
        FileAdapter.OnFolderClickListener onFolderClickListener = new FileAdapter.OnFolderClickListener() {
            @Override
            public void onFolderClick(FileInfo item) {
                str = currentDir.getPath();
                int index = str.indexOf("0");
                str = str.substring(index + 1);
                textViewFile.setText(str);
            }
        };

        fileAdapter = new FileAdapter(OpenFileActivity.this, fileInfoArrayList, onFolderClickListener);
        recyclerView.setAdapter(fileAdapter);

        // The label shows only the part of the path after its first '0' character. For
        // "/a/0/tracks" indexOf gives 3 and the label reads "/tracks"; a path with no '0' gives -1
        // and is shown whole.
        str = currentDir.getPath();
        int index = str.indexOf("0");
        str = str.substring(index + 1);
        textViewFile.setText(str);


        mDBHelper = new DatabaseHelper(this);

        // An IOException while updating the database file is turned into an Error, so the activity
        // cannot go on without a usable database.
        try {
            mDBHelper.updateDataBase();
        } catch (IOException mIOException) {
            throw new Error("UnableToUpdateDatabase");
        }

        try {
            // This one writable handle is used by InsertToList and InsertToPoint for every import;
            // an SQLException is passed on unchanged.
            mDb = mDBHelper.getWritableDatabase();
        } catch (SQLException mSQLException) {
            throw mSQLException;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The current directory is saved here so that the next onCreate reopens it, subject to the
        // checks made there.
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(APP_PREFERENCES_NAME, currentDir.getPath());
        editor.apply();
    }

    /**
     * Takes a View so it can serve as a click handler. It gathers the paths of all checked rows
     * and imports them as one batch.
     */
    public void btn_open(View view) {
        ArrayList<String> listArg = new ArrayList<>();
        listID.clear();

        // Checked state is read by adapter position and mapped to fileInfoArrayList by the same
        // index, so the adapter must show that list in the same order.
        for (int i = 0; i < fileAdapter.getItemCount(); i++) {
            if (fileAdapter.getCheckedItem(i)) {
                listArg.add(fileInfoArrayList.get(i).getPath());
            }
        }
        if (listArg.size() > 0) {
            try {
                // TrackActivity starts only if every selected file was read without an I/O error
                // and at least one list id was collected; any other exception during the import is
                // caught here and the activity stays open.
                if (OpenFile(listArg)) {
                    if (listID.size() > 0) {
                        Intent track = new Intent(getBaseContext(), TrackActivity.class);
                        track.putExtra("ID_TRACK", listID);
                        startActivity(track);
                    }
                }
            } catch (Exception ex) {
                ex.getMessage();
            }
        }
    }

    /**
     * Imports each path in turn and returns false at the first file that cannot be opened or read.
     * Rows written for earlier files stay in the database and their ids stay in listID; true is
     * returned once all files are done.
     */
    private boolean OpenFile(ArrayList<String> listArg) {
        for (int u = 0; u < listArg.size(); u++) {
            File file = new File(listArg.get(u));

            StringBuffer input = new StringBuffer("");
            String string;
            try {
                ArrayList<String> listMeas = new ArrayList<String>();
                ArrayList<String> listNavigation = new ArrayList<String>();

                FileInputStream fis = new FileInputStream(file);
                InputStreamReader isr = new InputStreamReader(fis);
                BufferedReader buffreader = new BufferedReader(isr);

                // Lines are joined without any separator, so line breaks vanish; the parser below
                // depends only on where the quote characters fall.
                while ((string = buffreader.readLine()) != null) {
                    input.append(string);
                }

                isr.close();

                String text = input.toString();

                // Splitting on '"' makes tokens alternate between text outside and inside quotes.
                // After a key such as tr, an unquoted value arrives as one token like ":12,", and
                // substring(1, length-1) trims it to "12". A quoted value arrives as ":" followed
                // by the text itself, which is why some keys call next() twice.
                TextUtils.SimpleStringSplitter s = new TextUtils.SimpleStringSplitter('"');
                s.setString(text);

                // These values persist across the points of one file, since each is overwritten
                // only when its key appears again, so a point that omits a key reuses the previous
                // point's value. RSPT starts as "RSPT1," and picks the output layout.
                String OUT = "";
                String NAME = "";
                String RSPT = "RSPT1,";
                String M = "";
                String TR = "";
                String PT = "";
                String MT = "";
                String FL = "";
                String FP = "";
                String MAX = "";
                String MIN = "";
                String PB = "";
                String Z = "";
                String DP = "";
                String CR = "";
                String CDIR = "";
                String PDIR = "";
                String ZDIR = "";
                String PH = "";
                String TZ = "";
                String SAT = "";
                String WATER = "";
                String LEVEL = "";
                String ID = "";
                String MDATA = "";
                String list = "";
                String LatitudeDegree = "";
                String LongitudeDegree = "";
                String DateTime = "";
                String IsValid = "";

                // The outer loop scans the top level for "name" and "points", and stops when the
                // tokens run out or a token starts with "}}]".
                String value = s.next();
                while (value != null) {
                    if (value.equals("name")) {
                        s.next();
                        String nameValue = s.next();
                        // The name loses its last six characters, as many as ".track" has, before
                        // it becomes the list row's string. A value shorter than six characters
                        // throws, and btn_open catches that.
                        NAME = nameValue.substring(0, nameValue.length() - 6);
                    } else if (value.equals("points")) {
                        value = s.next();
                        while (value != null) {
                            // version carries a quoted value, so the ":" token is skipped and the
                            // next token becomes the new prefix; for example RSPT2 gives "RSPT2,".
                            if (value.equals("version")) {
                                value = s.next();
                                RSPT = s.next() + ",";
                            } else if (value.equals("tr")) {
                                value = s.next();
                                // A literal null in an unquoted field arrives as ":null," and is
                                // stored as empty text, so the output keeps an empty slot between
                                // commas.
                                TR = value.substring(1, value.length() - 1);
                                if (TR.equals("null")) TR = "";
                            } else if (value.equals("pt")) {
                                value = s.next();
                                PT = value.substring(1, value.length() - 1);
                                if (PT.equals("null")) PT = "";
                            } else if (value.equals("m")) {
                                // m, fl, fp, cdir, pdir, zdir, water, id and mdata are quoted, so
                                // their text is taken whole from the token after the ":" with no
                                // trimming.
                                value = s.next();
                                M = s.next();
                                if (M.equals("null")) M = "";
                            } else if (value.equals("mt")) {
                                value = s.next();
                                MT = value.substring(1, value.length() - 1);
                                if (MT.equals("null")) MT = "";
                            } else if (value.equals("fl")) {
                                value = s.next();
                                FL = s.next();
                                if (FL.equals("null")) FL = "";
                            } else if (value.equals("fp")) {
                                value = s.next();
                                FP = s.next();
                                if (FP.equals("null")) FP = "";
                            } else if (value.equals("max")) {
                                value = s.next();
                                MAX = value.substring(1, value.length() - 1);
                                if (MAX.equals("null")) MAX = "";
                            } else if (value.equals("min")) {
                                value = s.next();
                                MIN = value.substring(1, value.length() - 1);
                                if (MIN.equals("null")) MIN = "";
                            } else if (value.equals("pb")) {
                                value = s.next();
                                PB = value.substring(1, value.length() - 1);
                                if (PB.equals("null")) PB = "";
                            } else if (value.equals("z")) {
                                value = s.next();
                                Z = value.substring(1, value.length() - 1);
                                if (Z.equals("null")) Z = "";
                            } else if (value.equals("dp")) {
                                value = s.next();
                                DP = value.substring(1, value.length() - 1);
                                if (DP.equals("null")) DP = "";
                            } else if (value.equals("cr")) {
                                value = s.next();
                                CR = value.substring(1, value.length() - 1);
                                if (CR.equals("null")) CR = "";
                            } else if (value.equals("cdir")) {
                                value = s.next();
                                CDIR = s.next();
                                if (CDIR.equals("null")) CDIR = "";
                            } else if (value.equals("pdir")) {
                                value = s.next();
                                PDIR = s.next();
                                if (PDIR.equals("null")) PDIR = "";
                            } else if (value.equals("zdir")) {
                                value = s.next();
                                ZDIR = s.next();
                                if (ZDIR.equals("null")) ZDIR = "";
                            } else if (value.equals("ph")) {
                                value = s.next();
                                PH = value.substring(1, value.length() - 1);
                                if (PH.equals("null")) PH = "";
                            } else if (value.equals("tz")) {
                                value = s.next();
                                TZ = value.substring(1, value.length() - 1);
                                if (TZ.equals("null")) TZ = "";
                            } else if (value.equals("sat")) {
                                value = s.next();
                                SAT = value.substring(1, value.length() - 1);
                                if (SAT.equals("null")) SAT = "";
                            } else if (value.equals("water")) {
                                value = s.next();
                                WATER = s.next();
                                if (WATER.equals("null")) WATER = "";
                            } else if (value.equals("level")) {
                                value = s.next();
                                LEVEL = value.substring(1, value.length() - 1);
                                if (LEVEL.equals("null")) LEVEL = "";
                            } else if (value.equals("lng")) {
                                value = s.next();
                                // the longitude value is read but not used
                                value.substring(1, value.length() - 1).equals("null");
                            } else if (value.equals("id")) {
                                value = s.next();
                                ID = s.next();
                                if (ID.equals("null")) ID = "";
                            } else if (value.equals("mdata")) {
                                value = s.next();
                                MDATA = s.next();
                                if (MDATA.equals("null")) MDATA = "";
                            } else if (value.equals("gprmc")) {
                                // The line always starts with the prefix. For RSPT2 with M "a", TR
                                // "1", PT "2" and every other field empty, the output is
                                // "RSPT2,a,1,2,,,,,*".
                                OUT = RSPT;
                                if (RSPT.startsWith("RSPT1")) {
                                    OUT += M;
                                    OUT += "," + TR;
                                    OUT += "," + PT;
                                    OUT += "," + MT;
                                    OUT += "," + FL;
                                    OUT += "," + FP;
                                    OUT += "," + MAX;
                                    OUT += "," + MIN;
                                    OUT += "," + PB;
                                    OUT += "," + Z;
                                    OUT += "," + DP;
                                    OUT += "," + CR;
                                    OUT += "," + CDIR;
                                    OUT += "," + PDIR;
                                    OUT += "," + ZDIR;
                                    OUT += "," + PH;
                                    OUT += "," + TZ;
                                    OUT += "," + SAT + "*";
                                } else if (RSPT.startsWith("RSPT2")) {
                                    OUT += M;
                                    OUT += "," + TR;
                                    OUT += "," + PT;
                                    OUT += "," + WATER;
                                    OUT += "," + LEVEL;
                                    OUT += "," + DP;
                                    OUT += "," + TZ;
                                    OUT += "," + SAT + "*";
                                } else if (RSPT.startsWith("RSPT3")) {
                                    // For RSPT3, MDATA is replaced by its encoded form before use,
                                    // a fixed 0 field is added, and the line ends with ID and
                                    // MDATA instead of "*".
                                    MDATA = ascii2hex(MDATA);
                                    OUT += M;
                                    OUT += "," + TR;
                                    OUT += "," + PT;
                                    OUT += "," + WATER;
                                    OUT += "," + LEVEL;
                                    OUT += "," + DP;
                                    OUT += "," + TZ;
                                    OUT += "," + SAT;
                                    OUT += ",0";
                                    OUT += "," + ID + "," + MDATA;
                                }
                                // One measurement is added for each gprmc block, while
                                // listNavigation gets its entry when the matching "}}" is reached;
                                // the two lists are paired by index when rows are inserted.
                                listMeas.add(OUT);
                                value = s.next();
                                while (value != null) {
                                    // The first token starting with "}}" closes the gprmc object
                                    // and ends this inner scan.
                                    if (value.startsWith("}}")) {
                                        // Only an IsValid of "1" produces a sentence; any other
                                        // value stores empty text. IsValid is then left as "A" or
                                        // "V", neither of which equals "1", so a later point
                                        // without its own IsValid gets an empty entry.
                                        if (IsValid.equals("1")) {
                                            IsValid = "A";
                                            list = "GPRMC";
                                            // The time is cut from characters 10–11, 13–14 and
                                            // 16–17 of DateTime, and the date field below from
                                            // characters 7–8, 4–5 and 1–2, so DateTime must hold
                                            // at least 18 characters or substring throws.
                                            list += "," + DateTime.substring(10, 12) + DateTime.substring(13, 15) + DateTime.substring(16, 18);
                                            list += "," + IsValid;
                                            // Both coordinates must parse as doubles, and each
                                            // adds two fields: the value and its hemisphere
                                            // letter. The ",," that follows leaves two empty
                                            // fields.
                                            list += "," + convertLatitude(LatitudeDegree);
                                            list += "," + convertLongitude(LongitudeDegree);
                                            list += "," + ",";
                                            list += "," + DateTime.substring(7, 9) + DateTime.substring(4, 6) + DateTime.substring(1, 3);
                                            // The sentence closes with two more empty fields and a
                                            // fixed suffix that is the same for every point.
                                            list += "," + "," + "*" + "6A";
                                        } else {
                                            IsValid = "V";
                                            list = "";
                                        }
                                        listNavigation.add(list);
                                        break;
                                    } else {
                                        if (value.equals("IsValid")) {
                                            value = s.next();
                                            IsValid = value.substring(1, value.length() - 1);
                                        } else if (value.equals("Latitude")) {
                                            value = s.next();
                                            LatitudeDegree = value.substring(1, value.length() - 1);
                                        } else if (value.equals("Longitude")) {
                                            value = s.next();
                                            LongitudeDegree = value.substring(1, value.length() - 1);
                                        } else if (value.equals("DateTime")) {
                                            // DateTime is quoted, so the ":" token is skipped and
                                            // the next one is taken minus its first and last
                                            // characters; an empty token keeps the earlier
                                            // DateTime.
                                            value = s.next();
                                            value = s.next();
                                            if (value.length() > 0) {
                                                DateTime = value.substring(1, value.length() - 1);
                                            }
                                        }
                                    }
                                    value = s.next();
                                }
                                // the next point starts with the default format again
                                RSPT = "RSPT1,";
                            }
                            // A token starting with "}}]" closes the points array, and both this
                            // loop and the outer one stop on it.
                            if (value.startsWith("}}]")) {
                                break;
                            }
                            value = s.next();
                        }
                    }
                    if (value.startsWith("}}]")) {
                        break;
                    }
                    value = s.next();
                }
                // After parsing, one list row is inserted for the file, then one point row per
                // measurement linked to it by that row id; the id is cast to int for listID.
                id = InsertToList(NAME);
                for (int i = 0; i < listMeas.size(); i++) {
                    InsertToPoint(id, listMeas.get(i), listNavigation.get(i));
                }
                listID.add((int) id);


            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

        }
        return true;
    }

    /**
     * Parses decimal degrees and returns ddmm.mmmm plus a hemisphere letter; for example "-33.5"
     * gives "3330.0000,S". Zero counts as N, and text that is not a number throws
     * NumberFormatException.
     */
    public static String convertLatitude(String coord) {

        double degree = Double.parseDouble(coord);
        String side = "";
        if (degree < 0.0) {
            side = "S";
        } else {
            side = "N";
        }
        return convert(degree) + "," + side;
    }

    /**
     * Works like convertLatitude but uses W for negative and E otherwise. Degrees are not
     * zero-padded, so "5.25" gives "515.0000,E".
     */
    public static String convertLongitude(String coord) {

        double degree = Double.parseDouble(coord);
        String side = "";
        if (degree < 0.0) {
            side = "W";
        } else {
            side = "E";
        }
        return convert(degree) + "," + side;
    }

    /**
     * Splits off the whole degrees and scales the fraction by 0.6, which gives minutes divided by
     * 100. For 55.75 the fraction gives 0.45, formatted "0.450000", and the result is "55" + "45"
     * + "." + "0000" = "5545.0000".
     */
    private static String convert(double coord){

        //get the positive value of the coordinate
        coord = Math.abs(coord);

        //get the degree by flooring the value
        Long degree = Math.round(Math.floor(coord));

        String degreeString = String.valueOf(degree);

        //scale the fractional part so that its digits give the minutes
        double minute = (coord - degree) * 0.6;

        // minute is never above 0.6, so the text is always eight characters of the form 0.xxxxxx;
        // substring(2, 4) gives the whole minutes and substring(4) the four decimal digits.
        String minuteString = String.format("%.6f",minute);

        return degreeString + minuteString.substring(2, 4) + "." + minuteString.substring(4);
    }

    /**
     * Adds the file's row to "list" with number fixed at 1, and returns the new row id, or -1 when
     * SQLiteDatabase.insert fails.
     */
    private long InsertToList(String string) {
        long id = -1;
        ContentValues cv = new ContentValues();
        cv.put("number", 1);
        cv.put("string", string);
        id = mDb.insert("list", null, cv);
        return id;
    }

    /**
     * Adds one row to "point" holding a measurement line and its navigation line, linked to the
     * list row id_list.
     */
    private long InsertToPoint(long id_list, String meas, String navigation) {
        long id = -1;
        ContentValues cv = new ContentValues();
        cv.put("id_list", id_list);
        cv.put("meas", meas);
        try {
            cv.put("navigation", navigation);
        } catch (Exception ex) {
            cv.put("navigation", "");
        }

        id = mDb.insert("point", null, cv);
        return id;
    }

    /**
     * Reads MDATA as HTML. In each tr row the first child is a label and the second a data value,
     * and each non-empty text is added as "#L" or "#D" followed by Parser.StringToHexArray of that
     * text. Each row needs at least two child elements, and input with no rows gives "".
     */
    private String ascii2hex(String MDATA) {
        String out = "";
        Document metaDoc = Jsoup.parse(MDATA);
        Elements metaElements = metaDoc.select("tr");
        Log.d(LOG_TAG, "metaElements: " + metaElements);

        for (int i = 0; i < metaElements.size(); i++) {
            Element element0 = metaElements.get(i).child(0);
            Element element1 = metaElements.get(i).child(1);

            String key = element0.text();
            if (key.length() > 0) {
                out = out + "#L";
                out = out + Parser.StringToHexArray(key);
                Log.d(LOG_TAG, "out: " + out);
            }

            String value = element1.text();
            if (value.length() > 0) {
                out = out + "#D";
                out = out + Parser.StringToHexArray(value);
                Log.d(LOG_TAG, "out: " + out);
            }
        }
        return out;
    }

    /**
     * The menu offers select-all and cancel-all, and both act on the checked state held by
     * fileAdapter.
     */
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu_list_track, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            case R.id.ItemCancelAll:
                fileAdapter.deselectAll();
                return true;
            case R.id.ItemSelectAll:
                fileAdapter.selectAll();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }



    /**
     * currentDir is static, so its value outlives any one instance of this activity; the folder
     * callback and both navigation buttons read it.
     */
    public static File currentDir;
    FileAdapter fileAdapter;
    TextView textViewFile;
    RecyclerView recyclerView;
    List<FileInfo> fileInfoArrayList;

    /**
     * Moves up one level only when the parent path is at least as long as the storage root path,
     * so nothing above the root by length can be reached. The list is refilled in place using the
     * same filter as onCreate.
     */
    public void btn_file_back(View view) {
        if (currentDir.getParent().length() >= Environment.getExternalStorageDirectory().getPath().length()) {
            currentDir = new File(currentDir.getParent());
            String path = currentDir.getPath();
            int index = path.indexOf("0");
            path = path.substring(index + 1);
            textViewFile.setText(path);
            fileInfoArrayList.clear();

            File[] files = currentDir.listFiles();
            if (files == null) files = new File[0];

            for (int i = 0; i < files.length; i++) {
                FileInfo fileInfo = new FileInfo(files[i].getPath());
                String name = fileInfo.getName();
                if (files[i].isFile() == false) {
                    fileInfoArrayList.add(fileInfo);
                } else if (name.endsWith(".track")) {
                    fileInfoArrayList.add(fileInfo);
                }
            }
            // The adapter gets the new list length before the redraw, since btn_open reads checked
            // state and this list by the same index.
            fileAdapter.setCheckedSize(fileInfoArrayList.size());
            fileAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Goes straight to the storage root with no length check, then refills the list and resets the
     * adapter just as btn_file_back does.
     */
    public void btn_file_home(View view) {
        currentDir = new File(Environment.getExternalStorageDirectory().getPath());

        String path = currentDir.getPath();
        int index = path.indexOf("0");
        path = path.substring(index + 1);
        textViewFile.setText(path);
        fileInfoArrayList.clear();

        File[] files = currentDir.listFiles();
        if (files == null) files = new File[0];

        for (int i = 0; i < files.length; i++) {
            FileInfo fileInfo = new FileInfo(files[i].getPath());
            String name = fileInfo.getName();
            if (files[i].isFile() == false) {
                fileInfoArrayList.add(fileInfo);
            } else if (name.endsWith(".track")) {
                fileInfoArrayList.add(fileInfo);
            }
        }

        fileAdapter.setCheckedSize(fileInfoArrayList.size());
        fileAdapter.notifyDataSetChanged();
    }

}

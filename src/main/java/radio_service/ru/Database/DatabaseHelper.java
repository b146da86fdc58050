package radio_service.ru.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

/**
 * Holds the one schema of the track store. Columns are read by position elsewhere, so their order
 * is fixed: list(id, date, device, number, string) with the track name in string, and
 * point(id, id_list, meas, navigation, date, note).
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "tracks.db";
    private static final int DB_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE list (id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, device TEXT, number INTEGER, string TEXT)");
        db.execSQL("CREATE TABLE point (id INTEGER PRIMARY KEY AUTOINCREMENT, id_list INTEGER, meas TEXT, navigation TEXT, date INTEGER, note TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Opens the file once, so that onCreate gives a new file the schema before anyone reads it.
     */
    public void updateDataBase() throws IOException {
        getWritableDatabase();
    }
}

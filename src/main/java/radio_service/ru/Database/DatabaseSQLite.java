package radio_service.ru.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Tracks (table list) and their points (table point). Each instance opens its own connection,
 * which close() releases.
 */
public class DatabaseSQLite {
    private final DatabaseHelper mDBHelper;
    private final SQLiteDatabase mDb;

    public DatabaseSQLite(Context context) {
        mDBHelper = new DatabaseHelper(context);
        mDb = mDBHelper.getWritableDatabase();
    }

    public Cursor GetPoint(int idPoint) {
        return mDb.rawQuery("SELECT * FROM point WHERE id = ?", new String[]{String.valueOf(idPoint)});
    }

    public Cursor GetPoints(long idList) {
        return mDb.rawQuery("SELECT * FROM point WHERE id_list = ? ORDER BY id", new String[]{String.valueOf(idList)});
    }

    public Cursor GetList() {
        return mDb.rawQuery("SELECT * FROM list ORDER BY id", null);
    }

    public long InsertToList(String device, String name, int number) {
        ContentValues cv = new ContentValues();
        cv.put("device", device);
        cv.put("number", number);
        cv.put("string", name);
        return mDb.insert("list", null, cv);
    }

    /**
     * An imported track, stored with number 1 as OpenFileActivity does.
     */
    public long InsertToList(String name) {
        return InsertToList(null, name, 1);
    }

    /**
     * A locator line holds its RSPT sentence and then the RMC sentence it had from the phone, each
     * starting with '$': "$RSPT2,...*1F$GPRMC,...*6A". Both are stored without the '$'; a line
     * with no RMC gets an empty navigation. With no line nothing is stored and -1 is returned.
     */
    public long InsertToPoint(long idList, String line) {
        if (line == null) return -1;
        String[] sentences = line.trim().split("\\$");
        int first = sentences[0].isEmpty() ? 1 : 0;
        String meas = sentences.length > first ? sentences[first] : "";
        String navigation = sentences.length > first + 1 ? sentences[first + 1] : "";
        return InsertToPoint(idList, meas, navigation, null);
    }

    public long InsertToPoint(long idList, String meas, String navigation, String note) {
        ContentValues cv = new ContentValues();
        cv.put("id_list", idList);
        cv.put("meas", meas);
        cv.put("navigation", navigation);
        cv.put("note", note);
        return mDb.insert("point", null, cv);
    }

    public void DeletePoint(long idPoint) {
        mDb.delete("point", "id = ?", new String[]{String.valueOf(idPoint)});
    }

    public void DeleteTrack(long idList) {
        mDb.delete("point", "id_list = ?", new String[]{String.valueOf(idList)});
        mDb.delete("list", "id = ?", new String[]{String.valueOf(idList)});
    }

    public void DeleteAll() {
        mDb.delete("point", null, null);
        mDb.delete("list", null, null);
    }

    /**
     * The first column of the first row, or empty when there is no row or the value is null.
     */
    private String queryString(String sql, long id, String empty) {
        String value = empty;
        Cursor cursor = mDb.rawQuery(sql, new String[]{String.valueOf(id)});
        if (cursor.moveToFirst() && cursor.getString(0) != null) value = cursor.getString(0);
        cursor.close();
        return value;
    }

    public String getNameTrack(long idList) {
        return queryString("SELECT string FROM list WHERE id = ?", idList, null);
    }

    public void updateNameTrack(long idList, String name) {
        ContentValues cv = new ContentValues();
        cv.put("string", name);
        mDb.update("list", cv, "id = ?", new String[]{String.valueOf(idList)});
    }

    /**
     * The name, then the date and time of the track's last point.
     */
    public String getNameDateTrack(long idList) {
        String navigation = queryString("SELECT navigation FROM point WHERE id_list = ? ORDER BY id DESC LIMIT 1", idList, "");
        return getNameTrack(idList) + "\n" + Parser.getDateTimeRMC(navigation);
    }

    public String GetNotePoint(int idPoint) {
        return queryString("SELECT note FROM point WHERE id = ?", idPoint, "");
    }

    public void updateNotePoint(int idPoint, String note) {
        ContentValues cv = new ContentValues();
        cv.put("note", note);
        mDb.update("point", cv, "id = ?", new String[]{String.valueOf(idPoint)});
    }

    /**
     * The file name for an exported track, made as WriteActivity.exportDB makes it.
     */
    public String GetNameListForFile(long idList) {
        return getNameTrack(idList).replace("/", " ").replace(":", "-") + ".track";
    }

    public void close() {
        mDBHelper.close();
    }
}

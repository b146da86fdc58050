/*
 * Robolectric tests that drive DataBaseActivity against tracks written straight into the app's
 * SQLite store through the TestSupport helpers. Each test stores tracks and opens the screen with
 * open(). It then clicks buttons or menu items and checks the database, the intents the activity
 * started, or the files written through DocumentsStandIn. The helpers menu(int) and click(int)
 * follow each action with idle() and layout(list), so the row helpers read views that match the
 * new state. The import test reads back the file its own export wrote, so the export must run
 * first.
 */
package radio_service.ru.ViewTrack.DB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static radio_service.ru.TestSupport.*;

import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import radio_service.ru.Database.DatabaseSQLite;
import radio_service.ru.Database.Parser;
import radio_service.ru.R;
import radio_service.ru.ViewTrack.TrackActivity;

/** The stored tracks, their export, share and import. */
@RunWith(RobolectricTestRunner.class)
public class DataBaseActivityTest {
    private static final String NOTE = "Кабель \"A\"\nок";
    /**
     * Both fields are set by open() and are only valid after it runs.
     */
    private DataBaseActivity activity;
    private RecyclerView list;

    private void open() {
        // setup() takes the activity through create, start and resume, so its views and options
        // menu exist before any lookup.
        activity = Robolectric.buildActivity(DataBaseActivity.class).setup().get();
        list = activity.findViewById(R.id.recyclerViewDB);
        // The row helpers index laid-out children, so without a layout pass getChildAt would find
        // no rows.
        layout(list);
    }

    private CheckBox check(int row) {
        // The row index counts attached child views, not adapter positions; with at most three
        // tracks these are the same.
        return list.getChildAt(row).findViewById(R.id.checkBox);
    }

    private String name(int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.textViewItemDB)).getText().toString();
    }

    private Menu menu() throws Exception {
        // The private field is read by reflection so that visibility checks use the Menu instance
        // the activity itself toggles.
        Field menu = DataBaseActivity.class.getDeclaredField("menu");
        menu.setAccessible(true);
        return (Menu) menu.get(activity);
    }

    private void menu(int id) throws Exception {
        // The item is taken from the activity's own menu, so the handler sees the same MenuItem a
        // real tap would deliver.
        activity.onOptionsItemSelected(menu().findItem(id));
        idle();
        layout(list);
    }

    private void click(int button) {
        activity.findViewById(button).performClick();
        idle();
        layout(list);
    }

    /** Line A: three versions of locator sentences, with fixes, one carrying a note. */
    private long storeLineA() {
        // The name holds a slash and a colon, which the export turns into the file name "Line A-
        // 1.track". The three strings give the track three points of different sentence kinds,
        // each with an RMC fix appended.
        long id = storeTrack("Line/A: 1", line(1, 0, 40, "1.2", RMC_1),
                "$RSPT1,!A,3,7,,8192,33,55.5,12.25,1.50,0,-0.5,0.120,,,-,45.0,+03,9*4C" + RMC_2,
                "$RSPT3,,1,2,Gas,40,1.2,3,5,0,ID7,#L0041#D0042*33" + RMC_3);
        DatabaseSQLite db = new DatabaseSQLite(app());
        // Column 0 of a GetPoints row is the point id. The note goes on the last point, which is
        // index 2 of the exported points array.
        Cursor points = db.GetPoints(id);
        points.moveToLast();
        db.updateNotePoint(points.getInt(0), NOTE);
        points.close();
        db.close();
        return id;
    }

    /** Each point as the export file holds it: values, fix and note. */
    private static List<String> pointsJson(long track) {
        DatabaseSQLite db = new DatabaseSQLite(app());
        Cursor c = db.GetPoints(track);
        List<String> points = new ArrayList<>();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            // Column 2 holds the sentence, column 3 the fix and column 5 the note. A null note
            // becomes "" so the JSON matches what the export writes for a point without a note.
            points.add(Parser.parseMeasJSON(c.getString(2), c.getString(3), c.getString(5) == null ? "" : c.getString(5)).toString());
        }
        c.close();
        db.close();
        return points;
    }

    private static long newestTrack() {
        DatabaseSQLite db = new DatabaseSQLite(app());
        Cursor c = db.GetList();
        // The last row of GetList is taken as the newest track; the import test relies on this to
        // find the track it just created.
        c.moveToLast();
        long id = c.getLong(0);
        c.close();
        db.close();
        return id;
    }

    private void exportCheckedTo(String treeId) {
        click(R.id.buttonExport);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(DocumentsStandIn.tree(treeId)));
        idle();
    }

    @Test
    public void listSelectDeleteAndOpen() throws Exception {
        // Track a has two points and b has one, so the later deletion checks can tell the tracks
        // apart by their point counts.
        long a = storeTrack("Line A", line(1, 0, 40, "1.2", RMC_1), line(1, 1, 41, "1.3", RMC_2));
        long b = storeTrack("Line B", line(2, 0, 40, "1.2", RMC_3));
        storeTrack("Line C", line(3, 0, 40, "1.2", RMC_1));
        open();
        assertEquals("Line A", name(0));
        assertEquals("Line C", name(2));
        // Share stays hidden while no row is ticked and appears after the first tick.
        assertFalse(menu().findItem(R.id.ItemShare).isVisible());
        check(1).performClick();
        assertTrue(menu().findItem(R.id.ItemShare).isVisible());
        click(R.id.buttonOpenTrack);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrackActivity.class.getName(), view.getComponent().getClassName());
        // ID_TRACK carries the ticked track ids as a list of ints; only row 1 is ticked, so the
        // list is [b].
        assertEquals(List.of((int) b), view.getSerializableExtra("ID_TRACK"));

        menu(R.id.ItemSelectAll);
        assertTrue(check(0).isChecked() && check(1).isChecked() && check(2).isChecked());
        menu(R.id.ItemCancelAll);
        assertFalse(check(0).isChecked() || check(1).isChecked() || check(2).isChecked());
        assertFalse(menu().findItem(R.id.ItemShare).isVisible());
        click(R.id.buttonOpenTrack);
        // With every tick cleared, Open starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        check(0).performClick();
        click(R.id.buttonDeleteTrack);
        // Delete waits for a confirmation dialog; only the positive button removes the track.
        press(DialogInterface.BUTTON_POSITIVE);
        layout(list);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Line B", name(0));
        // Deleting a track also removes its points from the store.
        assertEquals(0, pointCount(a));

        // Delete-all needs no dialog press here: the list and the remaining track's points are
        // gone right after the menu action.
        menu(R.id.ItemDelAll);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, pointCount(b));
    }

    @Test
    public void exportWritesEachCheckedTrackIntoThePickedFolder() throws Exception {
        // The provider has to be registered under its authority before the tree URI it hands out
        // can resolve.
        Robolectric.setupContentProvider(DocumentsStandIn.class, DocumentsStandIn.AUTHORITY);
        long a = storeLineA();
        long b = storeTrack("Line B", line(2, 0, 40, "1.2", RMC_3));
        open();
        click(R.id.buttonExport);
        // With nothing ticked, Export does not even open the folder picker.
        assertNull("nothing checked, no picker", shadowOf(activity).getNextStartedActivityForResult());
        check(0).performClick();
        check(1).performClick();
        exportCheckedTo("primary:Export");
        // The message shows the folder path taken from the tree id: "primary:Export" is shown as
        // "/Export".
        assertEquals(activity.getString(R.string.msg_export) + ": \n/Export", latestMessage().toString());

        File fileA = DocumentsStandIn.file("primary:Export/Line A- 1.track");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(fileA.toPath())));
        // Each file is a JSON object whose only key is "points".
        assertEquals(1, json.length());
        JSONArray points = json.getJSONArray("points");
        assertEquals(3, points.length());
        // The note is stored as decimal character references: the quote becomes &#34;, the newline
        // &#10; and each non-ASCII letter its code point.
        assertEquals("&#1050;&#1072;&#1073;&#1077;&#1083;&#1100; &#34;A&#34;&#10;&#1086;&#1082;",
                points.getJSONObject(2).getString("note"));
        // The first exported point equals the JSON built from the stored row, so the export writes
        // points in storage order.
        assertEquals(pointsJson(a).get(0), points.getJSONObject(0).toString());
        assertEquals(1, new JSONObject(new String(Files.readAllBytes(DocumentsStandIn.file("primary:Export/Line B.track").toPath())))
                .getJSONArray("points").length());
    }

    @Test
    public void shareSendsTheCheckedTracksAsProviderUris() throws Exception {
        storeLineA();
        storeTrack("Line B", line(2, 0, 40, "1.2", RMC_3));
        open();
        check(0).performClick();
        check(1).performClick();
        click(R.id.buttonShare);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Shared files go through the app's own provider under "documents/". The sanitised file
        // name is percent-encoded, a space becoming %20, and the URIs follow the row order.
        assertEquals("content://radio_service.ru.provider/documents/Line%20A-%201.track", uris.get(0).toString());
        assertEquals("content://radio_service.ru.provider/documents/Line%20B.track", uris.get(1).toString());
        // The shared URI is readable through the content resolver and holds the one point of Line
        // B.
        try (InputStream in = app().getContentResolver().openInputStream(uris.get(1))) {
            assertEquals(1, new JSONObject(new String(in.readAllBytes())).getJSONArray("points").length());
        }
    }

    @Test
    public void openFileImportsTrackFilesAndARoundTripKeepsThePoints() throws Exception {
        Robolectric.setupContentProvider(DocumentsStandIn.class, DocumentsStandIn.AUTHORITY);
        long a = storeLineA();
        open();
        check(0).performClick();
        exportCheckedTo("primary:Export");
        File other = DocumentsStandIn.file("primary:Export/notes.txt");
        // A file with valid track-like content but a .txt ending; the ClipData import below must
        // skip it.
        Files.write(other.toPath(), "{\"points\":[]}".getBytes());

        // One document comes back as the intent's data.
        click(R.id.buttonOpenFile);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        // A single picked document arrives as the result intent's data rather than as ClipData.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(DocumentsStandIn.document("primary:Export", "Line A- 1.track")));
        long imported = newestTrack();
        // A successful import opens the viewer exactly once, with only the new track's id.
        assertEquals(List.of(List.of((int) imported)), viewerStarts());
        DatabaseSQLite db = new DatabaseSQLite(app());
        // The imported track takes its name from the file name, not from the name stored at
        // export.
        assertEquals("Line A- 1.track", db.getNameTrack(imported));
        assertEquals(pointsJson(a), pointsJson(imported));
        // The escaped note is decoded back to the original text, newline and quote included.
        assertEquals(NOTE, db.GetNotePoint(lastPointId(imported)));
        db.close();

        // Several come back as ClipData; a file with another ending is skipped.
        click(R.id.buttonOpenFile);
        pick = shadowOf(activity).getNextStartedActivityForResult();
        // The skipped .txt file is the first clip item, so the track file is only reached if the
        // import continues past a skipped item.
        ClipData clip = ClipData.newRawUri("", DocumentsStandIn.document("primary:Export", "notes.txt"));
        clip.addItem(new ClipData.Item(DocumentsStandIn.document("primary:Export", "Line A- 1.track")));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        long second = newestTrack();
        // Only one new track is created, with the next id after the first import.
        assertEquals(imported + 1, second);
        assertEquals(List.of(List.of((int) second)), viewerStarts());
    }

    /** The track lists that the viewer was started with since the last look. */
    private List<Object> viewerStarts() {
        List<Object> starts = new ArrayList<>();
        // Drains every started intent since the last call and keeps only the ID_TRACK lists of
        // those aimed at TrackActivity.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(TrackActivity.class.getName())) {
                starts.add(i.getSerializableExtra("ID_TRACK"));
            }
        }
        return starts;
    }

    private static int lastPointId(long track) {
        DatabaseSQLite db = new DatabaseSQLite(app());
        Cursor c = db.GetPoints(track);
        c.moveToLast();
        int id = c.getInt(0);
        c.close();
        db.close();
        return id;
    }
}

/*
 * Builds a small external storage tree of folders, track files and other files, then drives
 * OpenFileActivity through browsing, the Back and Home buttons, a restart, selection and import,
 * and checks the tracks and points the import stores in the database. A second test points storage
 * at a folder that does not exist.
 */
package radio_service.ru.OpenFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static radio_service.ru.TestSupport.*;

import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.TreeSet;

import radio_service.ru.Database.DatabaseSQLite;
import radio_service.ru.R;
import radio_service.ru.ViewTrack.TrackActivity;

/** Browsing external storage for the locator's track files and importing them. */
@RunWith(RobolectricTestRunner.class)
public class OpenFileActivityTest {
    /** A track file as the locator writes it: numbers bare, the fix last in each point. */
    private static final String LOCATOR_FILE = "{\"name\":\"Pipe 7.track\",\"points\":["
            + "{\"version\":\"RSPT2\",\"m\":\"\",\"tr\":1,\"pt\":0,\"water\":\"\",\"level\":40,\"dp\":1.2,\"tz\":3,\"sat\":5,"
            + "\"gprmc\":{\"IsValid\":1,\"Latitude\":55.768723,\"Longitude\":37.625,\"DateTime\":\"2021-06-15T09:30:05Z\"}},"
            + "{\"tr\":1,\"pt\":1,\"m\":\"!A\",\"mt\":0,\"fl\":\"\",\"fp\":\"\",\"max\":55.5,\"min\":12.25,\"pb\":1.5,\"z\":0,\"dp\":0.5,"
            + "\"cr\":0.12,\"cdir\":\"\",\"pdir\":\"\",\"zdir\":\"-\",\"ph\":45.0,\"tz\":3,\"sat\":9,"
            + "\"gprmc\":{\"IsValid\":0,\"Latitude\":0,\"Longitude\":0,\"DateTime\":\"2021-06-15T09:30:15Z\"}}]}";
    private File root;
    private ActivityController<OpenFileActivity> controller;
    private OpenFileActivity activity;
    private RecyclerView list;

    @Before
    public void makeStorage() throws Exception {
        // A fake storage root under the app's data folder: Music, Tracks with Old inside, two
        // .track files and two other files; only folders and .track files are expected in the
        // lists.
        root = new File(app().getFilesDir().getParentFile(), "storage/emulated/0");
        File tracks = new File(root, "Tracks");
        new File(tracks, "Old").mkdirs();
        new File(root, "Music").mkdirs();
        Files.write(new File(root, "top.track").toPath(), LOCATOR_FILE.getBytes());
        Files.write(new File(root, "photo.jpg").toPath(), new byte[]{1});
        Files.write(new File(tracks, "a.track").toPath(), LOCATOR_FILE.getBytes());
        Files.write(new File(tracks, "b.track").toPath(), LOCATOR_FILE.replace("Pipe 7", "Pipe 8").getBytes());
        Files.write(new File(tracks, "readme.txt").toPath(), "x".getBytes());
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
    }

    /**
     * Each call builds a new activity through create, start and resume, so it also serves as a
     * restart.
     */
    private void open() {
        controller = Robolectric.buildActivity(OpenFileActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.recyclerView);
        layout(list);
    }

    /**
     * Names of the rows laid out now, as a sorted set, so the checks ignore row order.
     */
    private TreeSet<String> shown() {
        layout(list);
        TreeSet<String> names = new TreeSet<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.textViewFileName)).getText().toString());
        }
        return names;
    }

    /**
     * Runs idle and layout again before searching, since clicks can change the rows; a missing
     * name fails the test.
     */
    private View row(String name) {
        idle();
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.textViewFileName)).getText().toString().equals(name)) return row;
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * The current folder path the activity shows in its path text view.
     */
    private String path() {
        return ((TextView) activity.findViewById(R.id.textViewFileActivity)).getText().toString();
    }

    @Test
    public void browseSelectAndImportTrackFiles() {
        open();
        assertEquals(new TreeSet<>(List.of("Music", "Tracks", "top.track")), shown());
        row("Tracks").performClick();
        assertTrue(path(), path().endsWith("/Tracks"));
        assertEquals(new TreeSet<>(List.of("Old", "a.track", "b.track")), shown());

        // Back goes up to the storage root and no higher; Home returns to it.
        activity.findViewById(R.id.buttonFileBack).performClick();
        // The second Back press, made at the root, leaves it unchanged.
        activity.findViewById(R.id.buttonFileBack).performClick();
        assertEquals(root, OpenFileActivity.currentDir);
        assertEquals(new TreeSet<>(List.of("Music", "Tracks", "top.track")), shown());
        row("Music").performClick();
        activity.findViewById(R.id.buttonFileHome).performClick();
        assertEquals(root, OpenFileActivity.currentDir);

        // The folder shown last is shown at the next start.
        row("Tracks").performClick();
        // currentDir is static, so the folder survives the activity being destroyed and built
        // again.
        controller.pause().stop().destroy();
        open();
        assertTrue(path().endsWith("/Tracks"));
        assertEquals(new TreeSet<>(List.of("Old", "a.track", "b.track")), shown());

        // A tick on the box itself marks the file as the row does.
        row("b.track").findViewById(R.id.checkBoxFile).performClick();
        // Only b.track is checked: the box click reaches the same FileInfo flag a row click would.
        for (FileInfo f : activity.fileInfoArrayList) assertEquals(f.getName().equals("b.track"), f.isChecked());
        shadowOf(activity).clickMenuItem(R.id.ItemSelectAll);
        assertTrue(((CheckBox) row("a.track").findViewById(R.id.checkBoxFile)).isChecked());
        shadowOf(activity).clickMenuItem(R.id.ItemCancelAll);
        assertFalse(((CheckBox) row("a.track").findViewById(R.id.checkBoxFile)).isChecked());
        shadowOf(activity).clickMenuItem(R.id.ItemSelectAll);
        // Open imports the checked files and starts TrackActivity with their new track ids; two
        // ids are expected, for a.track and b.track.
        activity.findViewById(R.id.buttonFileOpen).performClick();

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrackActivity.class.getName(), view.getComponent().getClassName());
        List<Integer> ids = (List<Integer>) view.getSerializableExtra("ID_TRACK");
        assertEquals(2, ids.size());
        DatabaseSQLite db = new DatabaseSQLite(app());
        TreeSet<String> names = new TreeSet<>(List.of(db.getNameTrack(ids.get(0)), db.getNameTrack(ids.get(1))));
        // Track names are the files' name values without the .track ending.
        assertEquals(new TreeSet<>(List.of("Pipe 7", "Pipe 8")), names);
        Cursor points = db.GetPoints(ids.get(0));
        points.moveToFirst();
        // The first point's RSPT2 fields come in the order m, tr, pt, water, level, dp, tz, sat,
        // and the sentence ends in a bare *.
        assertEquals("RSPT2,,1,0,,40,1.2,3,5*", points.getString(2));
        // A valid fix becomes an RMC sentence in degrees and minutes: 55.768723 gives 55 degrees
        // and 0.768723 × 60 = 46.12338 minutes, written 5546.1234; 37.625 gives 3737.5000.
        assertEquals("GPRMC,093005,A,5546.1234,N,3737.5000,E,,,150621,,*6A", points.getString(3));
        points.moveToNext();
        // A point with no version key is stored as RSPT1.
        assertEquals("RSPT1,!A,1,1,0,,,55.5,12.25,1.5,0,0.5,0.12,,,-,45.0,3,9*", points.getString(2));
        // IsValid 0 leaves the navigation empty.
        assertEquals("", points.getString(3));
        points.close();
        db.close();
    }

    @Test
    public void aFolderThatCannotBeReadListsNothing() {
        // Storage now points at a folder that was never created.
        ShadowEnvironment.setExternalStorageDirectory(new File(root, "missing").toPath());
        open();
        assertTrue(shown().isEmpty());
        // Home goes back to that same missing root and still lists nothing.
        activity.findViewById(R.id.buttonFileHome).performClick();
        assertTrue(shown().isEmpty());
    }
}

/*
 * Helpers the screen tests share: fixed RMC sentences, permission grants, main-looper idling and
 * polling for work done on other threads, the newest dialog, a fixed layout pass for lists, and
 * direct database writes and counts. Each database helper opens and closes its own DatabaseSQLite.
 */
package radio_service.ru;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import radio_service.ru.Database.DatabaseSQLite;

/** What the screen tests share: the user's permissions, waiting for other threads, dialogs, data. */
public final class TestSupport {
    /**
     * Each constant keeps its leading $, so line() can append it straight after a locator sentence
     * to form one received line.
     */
    public static final String RMC_1 = "$GPRMC,093005,A,5546.1234,N,03737.5000,E,,,150621,,*6A";
    public static final String RMC_2 = "$GPRMC,093010,A,5546.1300,N,03737.5100,E,,,150621,,*6A";
    public static final String RMC_3 = "$GPRMC,093020,A,5546.1400,N,03737.5300,E,,,150621,,*6A";
    /**
     * Status V with empty position fields: a point without a fix.
     */
    public static final String RMC_NO_FIX = "$GPRMC,093015,V,,,,,,,150621,,*6A";

    private TestSupport() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE);
    }

    public static void idle() {
        // Robolectric's main looper runs posted tasks only when told to; this runs every task that
        // is due.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until what another thread does shows, or fails after ten seconds. */
    public static void waitFor(String what, BooleanSupplier done) {
        // Wall-clock time is used because the work being awaited runs on real threads.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (done.getAsBoolean()) return;
            try {
                // Gives the other thread time before the next check; an interruption ends the test
                // as a failure.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    public static AlertDialog latestDialog() {
        // The newest AlertDialog shown by any screen, or null when none has been shown yet.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    public static CharSequence latestMessage() {
        return shadowOf(latestDialog()).getMessage();
    }

    /** Presses a button of the dialog on top, as a finger would. */
    public static void press(int whichButton) {
        latestDialog().getButton(whichButton).performClick();
        // Idling afterwards runs whatever the click posted, such as the next dialog.
        idle();
    }

    public static void layout(View root) {
        // A fixed 480 by 1600 pass, so a RecyclerView binds its rows and getChildAt can find them.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
    }

    /** A stored track of locator lines, as recording or downloading leaves it. */
    public static long storeTrack(String name, String... lines) {
        DatabaseSQLite db = new DatabaseSQLite(app());
        long id = db.InsertToList("PT-1", name, 1);
        // Each line goes through the raw-line InsertToPoint, which splits meas and RMC at the $.
        for (String line : lines) db.InsertToPoint(id, line);
        db.close();
        return id;
    }

    public static int pointCount(long idTrack) {
        DatabaseSQLite db = new DatabaseSQLite(app());
        android.database.Cursor points = db.GetPoints(idTrack);
        int count = points.getCount();
        points.close();
        db.close();
        return count;
    }

    public static String line(int track, int point, int peak, String depth, String rmc) {
        // The water field is empty, tz is 3 and sat is 5. rmc is appended as is, so an RMC
        // constant makes a two-sentence line and an empty string a meas-only one.
        return "$RSPT2,," + track + "," + point + ",," + peak + "," + depth + ",3,5*1F" + rmc;
    }
}

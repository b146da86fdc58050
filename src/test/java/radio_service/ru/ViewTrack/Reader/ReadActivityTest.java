/*
 * Robolectric tests of ReadActivity that play the locator through Bluetooth shadows. A discovery
 * broadcast for a device named PT-77 makes the presenter open a socket, and the test then fetches
 * that socket by reflection. From then on the test reads what the app wrote from the socket's
 * output sink and writes the locator's replies into its input feeder. The app sends
 * CRLF-terminated commands ("list", "track N", "delete N") and waits for replies ending in "OK".
 * The second test covers ignored devices, searches that find nothing, a refused link and leaving
 * the screen mid-search.
 */
package radio_service.ru.ViewTrack.Reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static radio_service.ru.TestSupport.*;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.UUID;

import radio_service.ru.Database.DatabaseSQLite;
import radio_service.ru.R;
import radio_service.ru.ViewTrack.DB.DataBaseActivity;

/** Downloading tracks stored in the locator, played by Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class ReadActivityTest {
    /**
     * The controller is kept so a test can destroy the activity and check what leaving the screen
     * closes.
     */
    private org.robolectric.android.controller.ActivityController<ReadActivity> controller;
    private ReadActivity activity;
    private ShadowBluetoothSocket locator;
    /**
     * Collects everything the app has sent so far, so each expectSent call compares the whole
     * history, not just the newest command.
     */
    private String received = "";

    @Before
    public void openReadScreen() {
        // Permissions and an enabled adapter must be in place before setup, since the screen
        // checks them as it starts.
        grantPermissions();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        controller = Robolectric.buildActivity(ReadActivity.class).setup();
        activity = controller.get();
    }

    private void connectAndNext() {
        activity.findViewById(R.id.buttonConnect).performClick();
        // Connect shows an instruction dialog first; confirming it starts the search and hides the
        // Connect button.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.GONE, activity.findViewById(R.id.buttonConnect).getVisibility());
    }

    private void found(String name, String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // A found broadcast stands for the discovery result the app's receiver listens for.
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    private void send(String... lines) throws Exception {
        // Each reply line is written with a CRLF ending, as the app's reader expects line-based
        // input.
        for (String line : lines) locator.getInputStreamFeeder().write((line + "\r\n").getBytes());
    }

    /** Waits until the app has sent the locator this much in all. */
    private void expectSent(String all) {
        // Polls until the collected text equals the expected total, draining whatever bytes are
        // waiting in the sink on each try.
        waitFor("the app to send " + all, () -> {
            try {
                InputStream sink = locator.getOutputStreamSink();
                byte[] buffer = new byte[4096];
                while (sink.available() > 0) received += new String(buffer, 0, sink.read(buffer));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return received.equals(all);
        });
    }

    private ListView tracks() {
        return activity.findViewById(R.id.listTracks);
    }

    @Test
    public void listDownloadDeleteAndUpdate() throws Exception {
        connectAndNext();
        found("PT-77", "00:11:22:33:44:66");
        // The socket is private to BluetoothSlave and is reached through the presenter's connect
        // thread, so the test can play the far end of the real link.
        Field socket = BluetoothSlave.class.getDeclaredField("bluetoothSocket");
        socket.setAccessible(true);
        BluetoothSocket link = (BluetoothSocket) socket.get(activity.presenter.threadConnectBTdevice);
        locator = shadowOf(link);

        // Right after connecting, the app asks the locator for its track list.
        expectSent("list\r\n");
        // The empty line is not a track: two entries are listed from the four lines.
        send("track 1 12.05.23 Line A", "", "track 2 13.05.23 Line B", "OK");
        waitFor("the track list", () -> tracks().getAdapter() != null && tracks().getAdapter().getCount() == 2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonDownload).getVisibility());

        // The first clicks tick rows 0 and 1 for download.
        tracks().performItemClick(null, 0, 0);
        tracks().performItemClick(null, 1, 1);
        activity.findViewById(R.id.buttonDownload).performClick();
        // Tracks are requested one at a time: "track 2" only follows once the locator has ended
        // track 1 with "OK".
        expectSent("list\r\ntrack 1\r\n");
        send("$RSPT2,,1,0,,40,1.2,3,5*1F" + RMC_1, "$RSPT2,,1,1,,42,1.4,3,5*1F" + RMC_2, "OK");
        expectSent("list\r\ntrack 1\r\ntrack 2\r\n");
        send("$RSPT2,,2,0,,38,0.9,3,5*1F", "OK");
        // After the last track's "OK", the app opens the Database screen.
        waitFor("the Database screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DataBaseActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());

        DataBaseActivity database = Robolectric.buildActivity(DataBaseActivity.class, next).setup().get();
        androidx.recyclerview.widget.RecyclerView list = database.findViewById(R.id.recyclerViewDB);
        layout(list);
        assertEquals(2, list.getAdapter().getItemCount());
        DatabaseSQLite db = new DatabaseSQLite(app());
        Cursor names = db.GetList();
        names.moveToFirst();
        // Column 4 of GetList holds the track name, which is the full list line the locator sent.
        assertEquals("track 1 12.05.23 Line A", names.getString(4));
        long first = names.getLong(0);
        names.moveToNext();
        assertEquals("track 2 13.05.23 Line B", names.getString(4));
        assertEquals(1, pointCount(names.getLong(0)));
        names.close();
        Cursor points = db.GetPoints(first);
        assertEquals(2, points.getCount());
        points.moveToLast();
        // Points are stored without the leading "$": the sentence in column 2 and the appended RMC
        // fix in column 3.
        assertEquals("RSPT2,,1,1,,42,1.4,3,5*1F", points.getString(2));
        assertEquals(RMC_2.substring(1), points.getString(3));
        points.close();
        db.close();

        // Delete, after Yes, asks the locator to delete both checked tracks and drops them;
        // Download then has nothing to ask for.
        activity.findViewById(R.id.buttonDelete).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // After Yes, both delete commands go out at once and the list is emptied before any reply
        // arrives.
        expectSent("list\r\ntrack 1\r\ntrack 2\r\ndelete 1\r\ndelete 2\r\n");
        assertEquals(0, tracks().getAdapter().getCount());
        send("OK", "OK");
        // The two "OK" replies are consumed now so that no later command takes them as its own
        // answer.
        waitFor("the replies to be read", () -> {
            try {
                return link.getInputStream().available() == 0;
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
        activity.findViewById(R.id.buttonDownload).performClick();
        Thread.sleep(100);

        // Update asks for the list again.
        activity.findViewById(R.id.buttonUbdate).performClick();
        expectSent("list\r\ntrack 1\r\ntrack 2\r\ndelete 1\r\ndelete 2\r\nlist\r\n");
        send("track 3 14.05.23 Line C", "OK");
        waitFor("the new list", () -> tracks().getAdapter().getCount() == 1);

        // A tick does not outlive Update: Download then has nothing to ask for.
        tracks().performItemClick(null, 0, 0);
        activity.findViewById(R.id.buttonUbdate).performClick();
        expectSent("list\r\ntrack 1\r\ntrack 2\r\ndelete 1\r\ndelete 2\r\nlist\r\nlist\r\n");
        send("track 3 14.05.23 Line C", "OK");
        waitFor("the list after Update", () -> tracks().getAdapter().getCount() == 1);
        activity.findViewById(R.id.buttonDownload).performClick();
        Thread.sleep(100);
        assertEquals(0, locator.getOutputStreamSink().available());

        // A download after a delete stores only the track's own lines.
        tracks().performItemClick(null, 0, 0);
        activity.findViewById(R.id.buttonDownload).performClick();
        expectSent("list\r\ntrack 1\r\ntrack 2\r\ndelete 1\r\ndelete 2\r\nlist\r\nlist\r\ntrack 3\r\n");
        send("$RSPT2,,3,0,,40,1.2,3,5*1F" + RMC_1, "OK");
        waitFor("the Database screen again", () -> shadowOf(activity).peekNextStartedActivity() != null);
        // Ids run first, first+1 and first+2, so track 3 is first+2. It holds one point, not the
        // delete replies read earlier.
        assertEquals(1, pointCount(first + 2));

        // The locator ending the link stops the reader without an error.
        Throwable[] crash = {null};
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // A temporary default handler catches any exception escaping the reader thread when its
        // input closes.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        locator.getInputStreamFeeder().close();
        // Closing the feeder ends the reader's input; the join waits up to two seconds for that
        // thread to stop.
        activity.presenter.threadConnectBTdevice.myThreadConnected.join(2000);
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertEquals(null, crash[0]);

        // Leaving the screen closes the link to the locator.
        controller.destroy();
        assertFalse(link.isConnected());
    }

    @Test
    public void otherDevicesAreIgnoredAndThreeEmptyScansReportNotFound() throws Exception {
        connectAndNext();
        found("HC-05", "00:11:22:33:44:77");
        // A device named HC-05 starts no connection attempt.
        assertEquals(null, activity.presenter.threadConnectBTdevice);
        // Three discovery cycles that find no locator end the search with the connect_fail message
        // and bring Connect back.
        for (int scan = 0; scan < 3; scan++) {
            app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
            app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            idle();
        }
        assertEquals(activity.getString(R.string.connect_fail), latestMessage().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonConnect).getVisibility());

        // The search is over: a locator that shows up now starts nothing.
        found("PT-78", "00:11:22:33:44:78");
        // Once the search has ended, a later found broadcast, even for a locator name, is ignored.
        assertEquals(null, activity.presenter.threadConnectBTdevice);

        // A locator whose link can't be opened is reported as not found.
        BluetoothDevice refusing = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:79");
        // A socket on the serial-port UUID is created for this address and closed here; the wait
        // below then sees the app's connection to it fail.
        refusing.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")).close();
        connectAndNext();
        AlertDialog instruction = latestDialog();
        found("PT-79", "00:11:22:33:44:79");
        // The failure shows as a new dialog replacing the instruction dialog, together with the
        // connect_fail message.
        waitFor("the failure", () -> latestDialog() != instruction);
        assertEquals(activity.getString(R.string.connect_fail), latestMessage().toString());

        // Leaving the screen during a search ends it.
        connectAndNext();
        controller.destroy();
        // Destroying the activity during a search leaves no broadcast receivers registered.
        assertTrue(shadowOf(app()).getRegisteredReceivers().isEmpty());
    }
}

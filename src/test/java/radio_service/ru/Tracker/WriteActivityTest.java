/*
 * Drives the record screen end to end under Robolectric. Connecting makes the app listen on a
 * Bluetooth server socket, and the test hands it a shadow socket that stands in for the locator.
 * The test writes lines into that socket's input and polls while the app's reading thread turns
 * them into stored points, presenter state, Yandex placemarks and graph values. Other tests cover
 * choosing a track in SelectTrackActivity, the GPS service relaying NMEA to the locator, the
 * Bluetooth permission and enable requests, the point info dialog, the track menu, and saving or
 * deleting on Back.
 */
package radio_service.ru.Tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static radio_service.ru.TestSupport.*;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.Series;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.mapview.MapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowEnvironment;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import radio_service.ru.Database.DatabaseSQLite;
import radio_service.ru.Database.Parser;
import radio_service.ru.R;
import radio_service.ru.Tracker.SelectTrack.SelectTrackActivity;

/** Recording a track live from the locator, played by Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class WriteActivityTest {
    /**
     * Every controller a test built, newest last. closeScreens destroys them all, so a test that
     * destroys one itself removes it first.
     */
    private final List<org.robolectric.android.controller.ActivityController<WriteActivity>> started = new ArrayList<>();
    private WriteActivity activity;
    /**
     * The app's end of the newest link: lines written to its input reach the app, and its output
     * sink holds what the app sent.
     */
    private ShadowBluetoothSocket locator;

    @Before
    public void resetStatics() {
        // version is static and set by a locator's version line, so it is reset before each test.
        // The track menu and the RSST message show only once it is above zero.
        WriteActivity.version = 0;
        grantPermissions();
    }

    /** A screen left open would keep its status timer, which reads the service's shared fix. */
    @org.junit.After
    public void closeScreens() {
        for (org.robolectric.android.controller.ActivityController<WriteActivity> c : started) c.pause().stop().destroy();
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so the field must be declared
        // there and not in a superclass.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Record screen, Connect, the instruction's Ok, and the locator pairs with the phone. */
    private void startAndConnect() throws Exception {
        started.add(Robolectric.buildActivity(WriteActivity.class).setup());
        activity = started.get(started.size() - 1).get();
        activity.findViewById(R.id.buttonConnect).performClick();
        // Ok on the instruction starts the listening. The accept thread and its server socket are
        // then read by reflection from the shared connection.
        press(DialogInterface.BUTTON_POSITIVE);
        Object acceptThread = field(PresenterTracker.mBluetoothConnection, "mInsecureAcceptThread");
        BluetoothServerSocket server = (BluetoothServerSocket) field(acceptThread, "mmServerSocket");
        // deviceConnected queues a socket from this address for the app's pending accept call to
        // return.
        BluetoothSocket socket = shadowOf(server).deviceConnected(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        locator = shadowOf(socket);
        TextView status = activity.findViewById(R.id.textViewConnect);
        // The link counts as up once the status text reads the connect string.
        waitFor("connected", () -> status.getText().toString().equals(activity.getString(R.string.connect)));
    }

    private void send(String line) throws Exception {
        // Written from the test thread while the app reads on its own thread, so callers must
        // waitFor the effect.
        locator.getInputStreamFeeder().write((line + "\n").getBytes());
    }

    private List<PlacemarkMapObject> placemarks() {
        MapView mapView = activity.findViewById(R.id.mapview);
        List<PlacemarkMapObject> found = new ArrayList<>();
        // Only placemarks are kept, in the order the map returns them; other kinds of map object
        // are skipped.
        for (MapObject o : mapView.getMapWindow().getMap().getMapObjects().getObjects()) {
            if (o instanceof PlacemarkMapObject) found.add((PlacemarkMapObject) o);
        }
        return found;
    }

    private List<Double> graphX() {
        GraphView graph = activity.findViewById(R.id.graph);
        List<Double> x = new ArrayList<>();
        // Takes the graph's second series; the range 0 to 1000 covers every x value these tests
        // produce.
        Iterator<?> it = ((Series<?>) graph.getSeries().get(1)).getValues(0, 1000);
        while (it.hasNext()) x.add(((com.jjoe64.graphview.series.DataPointInterface) it.next()).getX());
        return x;
    }

    @Test
    public void locatorLinesBecomeAStoredTrackOnMapAndGraph() throws Exception {
        startAndConnect();
        // A point of a running track while none is open: the app asks, and "New track" starts one.
        send(line(1, 3, 40, "1.2", RMC_1));
        // The point of track 1 arrives with no track open, so the app asks what to do with it.
        waitFor("the question", () -> latestDialog() != null && latestDialog().isShowing());
        assertEquals(activity.getString(R.string.msg_new_track), latestMessage().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        PresenterTracker presenter = activity.presenter;
        // The new track is named M, then the locator's track number, then the date and time.
        assertTrue(presenter.getNameTrack(), presenter.getNameTrack().matches("M1 \\d\\d-\\d\\d-\\d{4} \\d\\d-\\d\\d-\\d\\d"));

        // An empty line holds up none after it.
        send("");
        // This point has no fix: it is stored and graphed but gets no placemark.
        send(line(1, 4, 42, "1.5", RMC_NO_FIX));
        send(line(1, 5, 44, "1.7", RMC_2));
        // Three points: the waiting one plus the two after the empty line.
        waitFor("three points", () -> presenter.trackPointArrayList.size() == 3);
        DatabaseSQLite db = new DatabaseSQLite(activity);
        assertEquals(3, pointCount(presenter.idTrack));
        List<PlacemarkMapObject> marks = placemarks();
        // Three points give two placemarks, because the point without a fix has no position.
        assertEquals(2, marks.size());
        assertEquals(0f, marks.get(0).getZIndex(), 0);
        // The z-indices 0 and 2 match the places of the two fixed points in the track.
        assertEquals(2f, marks.get(1).getZIndex(), 0);
        // From RMC_2: 55 + 46.1300/60 = 55.768833.
        assertEquals(55.768833, marks.get(1).getGeometry().getLatitude(), 1e-6);
        // The graph has one x value per point, the point without a fix included.
        assertEquals(List.of(0.0, 1.0, 2.0), graphX());

        // Point number 0 starts the next track, and a point selected before is no longer.
        marks.get(1).tap(marks.get(1).getGeometry());
        // The third point is now selected, and opening the next track must clear that selection.
        long first = presenter.idTrack;
        // Point 0 of track 2 opens a new track without a question, so nothing is pressed.
        send(line(2, 0, 40, "1.2", RMC_3));
        waitFor("a new track", () -> presenter.idTrack != first);
        assertEquals(-1, presenter.selectPoint);
        assertTrue(presenter.getNameTrack().startsWith("M2 "));
        assertEquals(1, presenter.trackPointArrayList.size());
        android.database.Cursor tracks = db.GetList();
        // The first track stays stored alongside the new one.
        assertEquals(2, tracks.getCount());
        tracks.close();

        // The locator's version line shows the track menu.
        send("PT-5 v2.1");
        // The item's visibility is polled because the version line is handled on the reading
        // thread.
        waitFor("the menu", () -> activity.menu.findItem(R.id.itemMenuCheck).isVisible());
        db.close();

        // The locator ends the link: the screen says so and offers to save the track.
        locator.getInputStreamFeeder().close();
        // Closing the feeder above ends the socket's input stream, as when the locator drops the
        // link.
        TextView status = activity.findViewById(R.id.textViewConnect);
        waitFor("the disconnect", () -> status.getText().toString().equals(activity.getString(R.string.disconnect)));
        // The save dialog's name field is filled with the current track name.
        assertEquals(presenter.getNameTrack(), ((EditText) latestDialog().findViewById(R.id.input_text)).getText().toString());
    }

    /**
     * Accumulates the sink's bytes because bytes once read are gone from it. Each call returns
     * everything sent since the test began.
     */
    private String received = "";

    /** What the app has sent to the locator so far. */
    private String received() throws Exception {
        InputStream sink = locator.getOutputStreamSink();
        // Reads while bytes are available, up to 4096 at a time, decoding each chunk with the
        // default charset.
        byte[] buffer = new byte[4096];
        while (sink.available() > 0) received += new String(buffer, 0, sink.read(buffer));
        return received;
    }

    private void menu(int id) {
        android.view.MenuItem item = activity.menu.findItem(id);
        // Fails if the item is hidden, so a test cannot pick an action the user could not see.
        assertTrue(item.getTitle() + " is shown", item.isVisible());
        // Calls the handler directly; idling then runs anything it posted.
        activity.onOptionsItemSelected(item);
        idle();
    }

    private void recordPoints(int count, String... lines) throws Exception {
        for (String l : lines) send(l);
        // Waits on the presenter's list, which is filled from the reading thread.
        waitFor(count + " points", () -> activity.presenter.trackPointArrayList.size() == count);
    }

    private static TextView rowText(RecyclerView list, int row, int id) {
        // getChildAt counts laid-out children, which match adapter rows only while the list shows
        // its top.
        return list.getChildAt(row).findViewById(id);
    }

    @Test
    public void aWaitingPointJoinsTheTrackChosenInSelectTrack() throws Exception {
        long saved = storeTrack("Pipe A", line(7, 0, 40, "1.2", RMC_1), line(7, 1, 41, "1.3", RMC_2));
        storeTrack("Pipe B", line(8, 0, 40, "1.2", RMC_3));
        startAndConnect();
        send(line(7, 2, 43, "1.4", RMC_3));
        waitFor("the question", () -> latestDialog() != null && latestDialog().isShowing());
        // Yes opens the track list for a result instead of starting a new track.
        press(DialogInterface.BUTTON_POSITIVE);

        // The list shows each track with the date of its last point and its point count; Cancel.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SelectTrackActivity.class.getName(), pick.intent.getComponent().getClassName());
        SelectTrackActivity select = Robolectric.buildActivity(SelectTrackActivity.class, pick.intent).setup().get();
        RecyclerView list = select.findViewById(R.id.rvSelectTrack);
        layout(list);
        assertEquals("Pipe A", rowText(list, 0, R.id.textViewNameTrack).getText().toString());
        // The date shown is that of the track's last point: RMC_2's 09:30:10.
        assertEquals("15.06.21/09:30:10", rowText(list, 0, R.id.textViewDateTimeTrack).getText().toString());
        assertEquals("2", rowText(list, 0, R.id.textViewCountPointTrack).getText().toString());
        assertEquals("1", rowText(list, 1, R.id.textViewCountPointTrack).getText().toString());
        select.findViewById(R.id.buttonCancelTrack).performClick();
        // Robolectric does not pass results between activities by itself, so Cancel's result is
        // handed back by hand.
        shadowOf(activity).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        // Cancel leaves the waiting point unstored.
        assertEquals(2, pointCount(saved));

        // Help asks again; the checked track comes back and the waiting point joins it.
        chooseTrackAfterHelp(0);
        assertEquals(3, pointCount(saved));
        assertEquals(saved, activity.presenter.idTrack);
        assertEquals(3, activity.presenter.trackPointArrayList.size());
        // All three points have a fix, so each gets a placemark.
        assertEquals(3, placemarks().size());

        // On a new screen, before any point has come, the chosen track opens as it is.
        startAndConnect();
        // Row 1 is Pipe B with its one point. Nothing is waiting, so it opens unchanged and Pipe A
        // stays at three points.
        chooseTrackAfterHelp(1);
        assertEquals(1, activity.presenter.trackPointArrayList.size());
        assertEquals(3, pointCount(saved));
    }

    @Test
    public void theTrackCheckedLastIsTheOneChosenAfterScrolling() {
        // The first stored track is expected in the top row.
        long top = storeTrack("Pipe 0", line(9, 0, 40, "1.2", RMC_1));
        for (int i = 1; i < 30; i++) storeTrack("Pipe " + i, line(9, 0, 40, "1.2", RMC_1));
        SelectTrackActivity select = Robolectric.buildActivity(SelectTrackActivity.class).setup().get();
        RecyclerView list = select.findViewById(R.id.rvSelectTrack);
        // Thirty rows do not fit the 1600-pixel layout, so scrolled-out views are recycled. The
        // last row is checked first, then the first row.
        list.scrollToPosition(29);
        layout(list);
        list.getChildAt(list.getChildCount() - 1).performClick();
        layout(list);
        list.scrollToPosition(0);
        layout(list);
        list.getChildAt(0).performClick();
        layout(list);
        select.findViewById(R.id.buttonSelectTrack).performClick();
        // Only the row checked last comes back, even though its view may have been reused for
        // other rows.
        assertEquals(top, shadowOf(select).getResultIntent().getLongExtra(SelectTrackActivity.THIEF, -1));
    }

    /** "?", Yes, the track in the given row checked, OK. */
    private void chooseTrackAfterHelp(int row) {
        // The help button repeats the question asked when a point arrived, and Yes leads to the
        // track list.
        activity.findViewById(R.id.imageButtonHelp).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        SelectTrackActivity select = Robolectric.buildActivity(SelectTrackActivity.class, pick.intent).setup().get();
        RecyclerView list = select.findViewById(R.id.rvSelectTrack);
        layout(list);
        list.getChildAt(row).performClick();
        // Runs what the row click posted before Select is pressed.
        idle();
        select.findViewById(R.id.buttonSelectTrack).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        // The OK result carrying the chosen id goes back to the record screen by hand.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        idle();
    }

    @Test
    public void gpsStatusShowsAndNmeaGoesToTheLocator() throws Exception {
        startAndConnect();
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals(TrackService.ACTION_START_FOREGROUND_SERVICE, start.getAction());
        // Robolectric starts no service on its own, so the service is built from the screen's
        // start intent and given its start command.
        org.robolectric.android.controller.ServiceController<TrackService> service =
                Robolectric.buildService(TrackService.class, start).create().startCommand(0, 1);
        LocationManager lm = app().getSystemService(LocationManager.class);

        String gga = "$GNGGA,093005.00,5546.1234,N,03737.5000,E,4,12,0.8,150.0,M,14.0,M,1.0,0000*5A";
        String gst = "$GNGST,093005.00,0.5,0.03,0.02,45.0,0.03,0.04,0.05*6B";
        String rmc = RMC_1;
        // The NMEA sentences arrive as the phone's GPS would deliver them.
        shadowOf(lm).simulateNmeaMessage(gga, 0);
        shadowOf(lm).simulateNmeaMessage(gst, 0);
        shadowOf(lm).simulateNmeaMessage("$GPGSV,3,1,12,01,40,083,46*7A", 0);
        shadowOf(lm).simulateNmeaMessage(rmc, 0);
        idle();
        // The fix-quality field of the GGA sentence, 4, is kept as the RTK status.
        assertEquals(4, TrackService.StatusRTK);
        // The last field of the GST sentence, 0.05, becomes HRMS.
        assertEquals(0.05, TrackService.HRMS, 1e-6);
        // GGA, GST and RMC reach the locator unchanged and in order; the GSV sentence does not.
        assertEquals(gga + gst + rmc, received());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.7687);
        fix.setLongitude(37.625);
        Bundle extras = new Bundle();
        extras.putInt("satellites", 9);
        fix.setExtras(extras);
        shadowOf(lm).simulateLocation(fix);
        idle();
        // Before the locator has announced its version, a location fix sends nothing.
        assertEquals("no version line yet", gga + gst + rmc, received());
        send("PT-5 v2.1");
        waitFor("the version", () -> WriteActivity.version > 0);
        shadowOf(lm).simulateLocation(fix);
        idle();
        // After the version line, the same fix sends one RSST line ending in \r\n.
        assertEquals(gga + gst + rmc + "$RSST,2,1*05\r\n", received());

        TextView status = activity.findViewById(R.id.textViewSputnik);
        // The status line combines the fix's satellites extra, status 4 shown as Fixed, and HRMS
        // to three decimal places.
        waitFor("the status line, not " + status.getText(), () -> status.getText().toString().equals("Satellites: 9; Status: Fixed; HRMS(m): 0.050"));

        // Back from another screen, the status line follows the fix again.
        started.get(0).pause().stop().restart().resume();
        extras.putInt("satellites", 7);
        fix.setExtras(extras);
        shadowOf(lm).simulateLocation(fix);
        waitFor("the new status line", () -> status.getText().toString().startsWith("Satellites: 7;"));

        // The service, once ended, listens to GPS no longer.
        service.destroy();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void bluetoothIsAskedForOnceAndAnUnnamedPairedDeviceIsPassedOver() throws Exception {
        // Bluetooth off and no connect permission: both are asked for once; a refusal is kept.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        shadowOf(app()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        started.add(Robolectric.buildActivity(WriteActivity.class).setup());
        activity = started.get(0).get();
        // The screen asks for the permission at start; the test keeps the request to answer it by
        // hand.
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        ShadowActivity.IntentForResult enable = null;
        // Drains the activities started for a result and keeps the Bluetooth enable request among
        // them.
        for (ShadowActivity.IntentForResult r; (r = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(r.intent.getAction())) enable = r;
        }
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // The refusal starts no further request.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Switched on: the GPS service that the screen started is not started again.
        assertEquals(TrackService.ACTION_START_FOREGROUND_SERVICE, shadowOf(app()).getNextStartedService().getAction());
        // Acceptance of the enable request is delivered by hand.
        shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_OK, null);
        assertNull(shadowOf(app()).getNextStartedService());

        // Connect shows its instruction without the permission, and with a paired device that has no name.
        android.bluetooth.BluetoothDevice unnamed = adapter.getRemoteDevice("00:11:22:33:44:66");
        // Asking this device for its name throws SecurityException.
        shadowOf(unnamed).setShouldThrowSecurityExceptions(true);
        shadowOf(adapter).setBondedDevices(java.util.Set.of(unnamed));
        activity.findViewById(R.id.buttonConnect).performClick();
        android.app.AlertDialog first = latestDialog();
        first.dismiss();
        grantPermissions();
        activity.findViewById(R.id.buttonConnect).performClick();
        // A new dialog shows, so Connect still works once the permission is granted.
        assertTrue(latestDialog() != first && latestDialog().isShowing());
    }

    @Test
    public void aTappedPointShowsItsInfoAndKeepsAnEditedNote() throws Exception {
        startAndConnect();
        recordPoints(3, line(3, 0, 40, "1.2", RMC_1), line(3, 1, 42, "1.5", RMC_NO_FIX), line(3, 2, 44, "1.7", RMC_2));
        PresenterTracker presenter = activity.presenter;
        // Index 1 is the third point, because the second point has no fix and so no placemark.
        PlacemarkMapObject third = placemarks().get(1);
        third.tap(third.getGeometry());
        assertEquals(2, presenter.selectPoint);
        // The placemark's text is the point's depth.
        assertEquals("1.7", third.getText());
        assertTrue(activity.menu.findItem(R.id.itemPointInfo).isVisible());

        // A long press shows the info text and the note; an edited note is saved on Yes.
        MapView mapView = activity.findViewById(R.id.mapview);
        mapView.getMapWindow().getMap().longTap(third.getGeometry());
        TextView info = latestDialog().findViewById(R.id.tvInfoText);
        assertTrue(info.getText().toString(), info.getText().toString().contains("Peak level: 44 dB\nDepth: 1.7"));
        ((EditText) latestDialog().findViewById(R.id.tvNoteText)).setText("kink \"A\"");
        press(DialogInterface.BUTTON_POSITIVE);
        // A changed note makes Yes ask to save first; the second Yes stores it.
        assertEquals(activity.getString(R.string.msg_save), latestMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        DatabaseSQLite db = new DatabaseSQLite(activity);
        // Notes are stored by the point's database id, taken here from the presenter's third
        // point.
        int idPoint = presenter.trackPointArrayList.get(2).idPoint;
        assertEquals("kink \"A\"", db.GetNotePoint(idPoint));

        // Next time the note is shown; unchanged, Close asks nothing.
        menu(R.id.itemPointInfo);
        android.app.AlertDialog again = latestDialog();
        assertEquals("kink \"A\"", ((EditText) again.findViewById(R.id.tvNoteText)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        // Closing with an unchanged note opens no question, so the newest dialog is still the info
        // dialog.
        assertTrue(latestDialog() == again);

        // Delete removes the point and reloads the track.
        mapView.getMapWindow().getMap().longTap(third.getGeometry());
        // The negative button of the info dialog is Delete, and the following Yes confirms it.
        press(DialogInterface.BUTTON_NEGATIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, pointCount(presenter.idTrack));
        assertEquals(2, presenter.trackPointArrayList.size());
        // The remaining fixed point keeps its placemark; the point without a fix never had one.
        assertEquals(1, placemarks().size());
        db.close();
    }

    @Test
    public void trackMenuRenamesExportsInformsAndTogglesOnline() throws Exception {
        // Export writes under the public Downloads folder, so the storage is reported as mounted
        // first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        startAndConnect();
        // The version line makes the track menu visible, which menu() requires.
        send("PT-5 v2.1");
        recordPoints(2, line(4, 0, 40, "1.2", RMC_1), line(4, 1, 42, "1.5", RMC_2));
        PresenterTracker presenter = activity.presenter;

        menu(R.id.itemMenuSaveAs);
        EditText name = latestDialog().findViewById(R.id.input_text);
        assertEquals(presenter.getNameTrack(), name.getText().toString());
        // The name holds characters that cannot stand in a file name.
        name.setText("Main/line: A");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Main/line: A", presenter.getNameTrack());

        menu(R.id.itemMenuExport);
        assertEquals(activity.getString(R.string.msg_export_ok), latestMessage().toString());
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The export lands inside the first entry of Downloads, with / turned into a space and :
        // into -.
        File exported = new File(downloads.listFiles()[0], "Main line- A.track");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(exported.toPath())));
        assertEquals("Main line- A.track", json.getString("name"));
        JSONArray points = json.getJSONArray("points");
        assertEquals(2, points.length());
        // Each exported point equals parseMeasJSON of its meas and its RMC without the $, with no
        // note.
        assertEquals(Parser.parseMeasJSON("RSPT2,,4,1,,42,1.5,3,5*1F", RMC_2.substring(1), null).toString(),
                points.getJSONObject(1).toString());

        menu(R.id.itemMenuInfo);
        ListView infoList = latestDialog().findViewById(R.id.listInfoTrack);
        // The info list starts with the new name and the date of the last point.
        assertEquals("Main/line: A\n15.06.21/09:30:10", infoList.getAdapter().getItem(0));

        // Show online off: the track leaves the screen, new points are only stored; on again.
        menu(R.id.itemMenuCheck);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(!prefs.getBoolean("online", true));
        // Turning online off clears the presenter's points and hides the graph.
        assertEquals(0, presenter.trackPointArrayList.size());
        assertEquals(View.GONE, activity.findViewById(R.id.fragmentContainerViewGraph).getVisibility());
        send(line(4, 2, 44, "1.7", RMC_3));
        // The new point reaches the database while the screen's list stays empty.
        waitFor("the stored point", () -> pointCount(presenter.idTrack) == 3);
        assertEquals(0, presenter.trackPointArrayList.size());
        menu(R.id.itemMenuCheck);
        assertTrue(prefs.getBoolean("online", false));
        // Turning online on again reloads all three stored points.
        assertEquals(3, presenter.trackPointArrayList.size());
    }

    /** Records a one-point track, then Back and Yes: the save-or-delete question shows. */
    private long recordAndGoBack(int track) throws Exception {
        startAndConnect();
        send("PT-5 v2.1");
        recordPoints(1, line(track, 0, 40, "1.2", RMC_1));
        activity.onBackPressed();
        press(DialogInterface.BUTTON_POSITIVE);
        // Returned so the caller can check the track after answering the question.
        return activity.presenter.idTrack;
    }

    @Test
    public void backAsksToSaveOrDeleteTheTrack() throws Exception {
        long kept = recordAndGoBack(5);
        ((EditText) latestDialog().findViewById(R.id.input_text)).setText("Kept");
        // Saves the track under the typed name and closes the screen.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        DatabaseSQLite db = new DatabaseSQLite(app());
        assertEquals("Kept", db.getNameTrack(kept));

        long dropped = recordAndGoBack(6);
        // Negative deletes this track's name and points, and leaves the other track untouched.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertEquals(null, db.getNameTrack(dropped));
        assertEquals(0, pointCount(dropped));
        assertEquals("Kept", db.getNameTrack(kept));
        db.close();

        // The closed screen closed the link: a point the locator sends afterwards reaches nothing.
        started.remove(started.size() - 1).pause().stop().destroy();
        // The screen was removed from started before being destroyed, so closeScreens does not
        // destroy it a second time.
        try {
            send(line(6, 1, 42, "1.5", RMC_2));
            // flush pushes the line on through the pipe if it is still open.
            locator.getInputStreamFeeder().flush();
        } catch (java.io.IOException closed) {
            // The pipe behind the closed socket refuses it.
        }
        // Gives any reading thread still running time to store the point before the count is
        // checked.
        Thread.sleep(200);
        idle();
        assertEquals(0, pointCount(dropped));
    }
}

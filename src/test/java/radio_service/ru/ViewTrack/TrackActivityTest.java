/*
 * Drives TrackActivity under Robolectric with two stored tracks opened together and checks what
 * the map, graph, menu, dialogs and database show after taps. Each test gets a fresh setup: Line A
 * has four points, one of them without a fix, and Line B has one, so the presenter starts with
 * five points. The helpers find a point's placemark by its z-index, read the graph's second
 * series, and tap drawn graph points at their recorded screen positions. idle() follows each
 * interaction before anything is asserted.
 */
package radio_service.ru.ViewTrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static radio_service.ru.TestSupport.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.BaseSeries;
import com.jjoe64.graphview.series.DataPointInterface;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.map.PolylineMapObject;
import com.yandex.mapkit.mapview.MapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import radio_service.ru.R;

/** The viewer of stored tracks, on the default map. */
@RunWith(RobolectricTestRunner.class)
public class TrackActivityTest {
    /**
     * Built fresh before each test; its presenter and menu are read directly by the tests.
     */
    private TrackActivity activity;
    /**
     * Row ids from storeTrack, used both for the intent extra and for the pointCount checks after
     * a delete.
     */
    private long lineA;
    private long lineB;

    @Before
    public void openTwoTracks() {
        grantPermissions();
        // Point 1 carries RMC_NO_FIX, and the tests expect it to get no placemark: five points
        // give four placemarks, with z-index 0, 2, 3 and 4.
        lineA = storeTrack("Line A", line(1, 0, 40, "1.2", RMC_1), line(1, 1, 42, "1.5", RMC_NO_FIX),
                line(1, 2, 44, "1.7", RMC_2), line(1, 3, 46, "1.9", RMC_3));
        // Its latitude field 5546.2000 is degrees and minutes, so 55 + 46.2 / 60 = 55.77, the
        // northern edge used for the expected camera centre.
        lineB = storeTrack("Line B", line(2, 0, 48, "2.1", "$GPRMC,093030,A,5546.2000,N,03737.6000,E,,,150621,,*6A"));
        // The extra is a list of Integer, so the long ids are narrowed with casts.
        ArrayList<Integer> ids = new ArrayList<>(List.of((int) lineA, (int) lineB));
        // setup() takes the activity through creation to resume, so the map, graph and options
        // menu exist before the tests read them.
        activity = Robolectric.buildActivity(TrackActivity.class,
                new Intent(app(), TrackActivity.class).putExtra("ID_TRACK", ids)).setup().get();
        idle();
    }

    private Map map() {
        // Looked up on every call, so each read reflects the map's current objects and camera.
        return ((MapView) activity.findViewById(R.id.mapview)).getMapWindow().getMap();
    }

    private <T extends MapObject> List<T> onMap(Class<T> type) {
        List<T> found = new ArrayList<>();
        // getObjects returns a copy in the order the objects were added, so the result is a
        // snapshot that later changes do not alter.
        for (MapObject o : map().getMapObjects().getObjects()) if (type.isInstance(o)) found.add(type.cast(o));
        return found;
    }

    /** The placemark of the track point at this index. */
    private void tapPoint(int index) {
        // Each track point's placemark carries that point's list index as its z-index; index 1 has
        // no placemark, so asking for it throws.
        for (PlacemarkMapObject p : onMap(PlacemarkMapObject.class)) {
            if (p.getZIndex() == index) {
                p.tap(p.getGeometry());
                idle();
                return;
            }
        }
        throw new AssertionError("no placemark " + index);
    }

    private GraphView graph() {
        return activity.findViewById(R.id.graph);
    }

    private List<Double> graphY() {
        List<Double> y = new ArrayList<>();
        // Series 1 is the plotted track and its x values are point indexes, so the range 0 to 1000
        // covers all five points.
        Iterator<?> it = graph().getSeries().get(1).getValues(0, 1000);
        while (it.hasNext()) y.add(((DataPointInterface) it.next()).getY());
        return y;
    }

    /** A finger on the graph's drawn point for this x. */
    private void tapGraph(double x) throws Exception {
        GraphView graph = graph();
        // Drawing onto an offscreen bitmap first fills in the screen positions that the series
        // keeps for each plotted point, and those are read next.
        graph.draw(new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888)));
        Field drawn = BaseSeries.class.getDeclaredField("mDataPoints");
        drawn.setAccessible(true);
        java.util.Map<PointF, DataPointInterface> points = (java.util.Map<PointF, DataPointInterface>) drawn.get(graph.getSeries().get(1));
        for (java.util.Map.Entry<PointF, DataPointInterface> e : points.entrySet()) {
            // Exact comparison works because the x values are whole numbers.
            if (e.getValue().getX() == x) {
                long t = SystemClock.uptimeMillis();
                // A down and an up at one spot, 50 ms apart, make a tap that the graph's touch
                // handling sees.
                graph.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, e.getKey().x, e.getKey().y, 0));
                graph.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, e.getKey().x, e.getKey().y, 0));
                idle();
                return;
            }
        }
        throw new AssertionError("no graph point at " + x);
    }

    private boolean pointItemsShown() {
        // The point-info item is visible only while a point is selected.
        return activity.menu.findItem(R.id.itemPointInfo).isVisible();
    }

    private String distancePanel() {
        return ((TextView) activity.findViewById(R.id.tvDistanceText2)).getText().toString();
    }

    @Test
    public void bothTracksShowAndPointsCanBeSelectedNotedAndDeleted() throws Exception {
        PresenterTrack presenter = activity.presenter;
        assertEquals("Line A", activity.getTitle().toString());
        // Four points from Line A plus the single point of Line B.
        assertEquals(5, presenter.trackPointArrayList.size());
        List<PlacemarkMapObject> marks = onMap(PlacemarkMapObject.class);
        assertEquals(4, marks.size());
        assertEquals(List.of(0f, 2f, 3f, 4f), List.of(marks.get(0).getZIndex(), marks.get(1).getZIndex(),
                marks.get(2).getZIndex(), marks.get(3).getZIndex()));
        assertEquals(List.of(1.2, 1.5, 1.7, 1.9, 2.1), graphY());
        Point camera = map().getCameraPosition().getTarget();
        // The camera centres on the bounding box, so its latitude is the midpoint of the southmost
        // and northmost points.
        assertEquals((55.768723 + 55.770000) / 2, camera.getLatitude(), 1e-5);

        // A placemark or a graph point selects the point on both; a tap on the map clears it.
        tapPoint(3);
        assertEquals(3, presenter.selectPoint);
        assertTrue(pointItemsShown());
        // marks.get(2) has z-index 3; a selected placemark shows its depth as text.
        assertEquals("1.9", marks.get(2).getText());
        // A tap on the map away from its objects reaches the activity's input listeners and clears
        // the selection.
        map().tap(new Point(55, 37));
        assertEquals(-1, presenter.selectPoint);
        assertFalse(pointItemsShown());
        tapGraph(4);
        assertEquals(4, presenter.selectPoint);
        // A graph tap on x 4 selects Line B's point, so selection crosses track boundaries.
        assertEquals("2.1", marks.get(3).getText());
        // Clears the selection so that the next tap takes the nothing-selected branch.
        map().tap(new Point(55, 37));

        // With nothing selected, a tap hides every marker, the next shows them again.
        map().tap(new Point(55, 37));
        for (PlacemarkMapObject m : marks) assertFalse(m.isVisible());
        map().tap(new Point(55, 37));
        for (PlacemarkMapObject m : marks) assertTrue(m.isVisible());

        // A long press shows the point's info and note; an edited note is saved on Yes.
        tapPoint(2);
        map().longTap(new Point(55, 37));
        // The dialog shows the peak level and depth of point 2, which were stored as 44 and 1.7.
        assertEquals("Peak level: 44 dB\nDepth: 1.7 м\n", ((TextView) latestDialog().findViewById(R.id.tvInfoText)).getText().toString());
        ((EditText) latestDialog().findViewById(R.id.tvNoteText)).setText("valve");
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        // A fresh database handle confirms the note was written to storage, not only to the
        // dialog.
        assertEquals("valve", new radio_service.ru.Database.DatabaseSQLite(app()).GetNotePoint(presenter.trackPointArrayList.get(2).idPoint));

        // The graph type replots the chosen value; the map and graph buttons hide the other part.
        ((Spinner) activity.findViewById(R.id.spinnerTypeMeas)).setSelection(1);
        idle();
        assertEquals(List.of(40.0, 42.0, 44.0, 46.0, 48.0), graphY());
        activity.findViewById(R.id.imageButtonMap).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.fragmentContainerViewGraph).getVisibility());
        activity.findViewById(R.id.imageButtonGraph).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.fragmentContainerViewMap).getVisibility());

        // Rename, Info.
        activity.onOptionsItemSelected(activity.menu.findItem(R.id.itemMenuRename));
        ((EditText) latestDialog().findViewById(R.id.input_text)).setText("Gas main");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Gas main", activity.getTitle().toString());
        activity.onOptionsItemSelected(activity.menu.findItem(R.id.itemMenuInfo));
        // The count is 4 because only Line A's points belong to the renamed track.
        assertEquals("Name: Gas main\nPoints: 4\nDate: 15.06.21/09:30:05", latestMessage().toString());

        // Delete removes the selected point and reloads.
        tapPoint(2);
        // Negative in the info dialog asks for deletion, and the positive press that follows
        // confirms it.
        activity.onOptionsItemSelected(activity.menu.findItem(R.id.itemPointInfo));
        press(DialogInterface.BUTTON_NEGATIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, pointCount(lineA));
        assertEquals(1, pointCount(lineB));
        // After the reload the presenter holds three points and the map two placemarks, so Line
        // B's point is no longer shown although it is still stored.
        assertEquals(3, presenter.trackPointArrayList.size());
        assertEquals(2, onMap(PlacemarkMapObject.class).size());
    }

    @Test
    public void measuredDistanceIsStraightAndAlongTheTrack() throws Exception {
        PresenterTrack presenter = activity.presenter;
        tapPoint(0);
        activity.onOptionsItemSelected(activity.menu.findItem(R.id.itemMenuDistance));
        // Measures from the selected point 0 to the tapped point 3.
        tapPoint(3);
        LatLng p0 = presenter.trackPointArrayList.get(0).RMC;
        LatLng p2 = presenter.trackPointArrayList.get(2).RMC;
        LatLng p3 = presenter.trackPointArrayList.get(3).RMC;
        String straight = String.format("%.2f", SphericalUtil.computeDistanceBetween(p0, p3));
        // The along-track sum skips point 1, which has no fix: 0 to 2, then 2 to 3.
        String along = String.format("%.2f", SphericalUtil.computeDistanceBetween(p0, p2) + SphericalUtil.computeDistanceBetween(p2, p3));
        assertEquals("- straight: " + straight + " m\n- along the track: " + along + " m", distancePanel());
        View panel = (View) activity.findViewById(R.id.tvDistanceText2).getParent();
        assertEquals(View.VISIBLE, panel.getVisibility());

        // Taps are ignored while the result shows; the panel's close ends the measurement.
        tapPoint(4);
        // Selection stays at 0 because taps are ignored while the result shows.
        assertEquals(0, presenter.selectPoint);
        activity.findViewById(R.id.imageButtonDistanceClose).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(-1, presenter.selectPoint);
        tapPoint(4);
        assertEquals(4, presenter.selectPoint);

        // From a point without a fix nothing is measured.
        tapGraph(1);
        activity.onOptionsItemSelected(activity.menu.findItem(R.id.itemMenuDistance));
        tapPoint(3);
        // Measuring starts from a point with no position, so the panel stays hidden.
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void myLocationLeadsToTheSelectedPoint() throws Exception {
        // A point selected before the phone's first location waits for it.
        activity.findViewById(R.id.imageButtonMyLocation).performClick();
        tapPoint(3);
        LocationManager lm = app().getSystemService(LocationManager.class);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.7680);
        here.setLongitude(37.6240);
        here.setBearing(90);
        // The first fix arrives only after point 3 is selected, so the way must be drawn from this
        // fix.
        shadowOf(lm).simulateLocation(here);
        idle();
        LatLng target = activity.presenter.trackPointArrayList.get(3).RMC;
        assertEquals("To the point: " + String.format("%.2f", SphericalUtil.computeDistanceBetween(new LatLng(55.768, 37.624), target)) + " m",
                distancePanel());
        // The four track placemarks plus one for the phone's position.
        assertEquals(5, onMap(PlacemarkMapObject.class).size());
        PolylineMapObject way = null;
        // The way is the two-point line that starts at the phone's latitude and ends at the target
        // point.
        for (PolylineMapObject l : onMap(PolylineMapObject.class)) if (l.getGeometry().getPoints().size() == 2 && l.getGeometry().getPoints().get(0).getLatitude() == 55.768) way = l;
        assertNotNull(way);
        assertEquals(target.latitude, way.getGeometry().getPoints().get(1).getLatitude(), 1e-9);

        // A point without a fix has no way to it; a map tap clears the selection.
        tapGraph(1);
        // Each new fix gets an elapsed time two seconds later than the previous one.
        here.setElapsedRealtimeNanos(here.getElapsedRealtimeNanos() + 2_000_000_000L);
        shadowOf(lm).simulateLocation(here);
        idle();
        map().tap(new Point(55, 37));
        assertEquals(-1, activity.presenter.selectPoint);

        // A second click ends navigation: the position marker and the way are removed, the flag is
        // cleared and the location listeners are unregistered.
        activity.findViewById(R.id.imageButtonMyLocation).performClick();
        assertEquals(4, onMap(PlacemarkMapObject.class).size());
        assertFalse(onMap(PolylineMapObject.class).contains(way));
        assertFalse(activity.presenter.NAVIGATOR);
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());

        // Deleting a point redraws the map; the next location draws my position again.
        activity.findViewById(R.id.imageButtonMyLocation).performClick();
        tapPoint(2);
        activity.onOptionsItemSelected(activity.menu.findItem(R.id.itemPointInfo));
        press(DialogInterface.BUTTON_NEGATIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        tapPoint(2);
        here.setElapsedRealtimeNanos(here.getElapsedRealtimeNanos() + 2_000_000_000L);
        shadowOf(lm).simulateLocation(here);
        idle();
        // Two placemarks for the reloaded track plus one for the phone's position.
        assertEquals(3, onMap(PlacemarkMapObject.class).size());
    }
}

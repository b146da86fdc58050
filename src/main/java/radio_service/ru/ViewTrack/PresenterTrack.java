/*
 * Loads the points of the selected tracks from SQLite, builds a TrackPoint for each, and puts it
 * on the map as a marker and on the graph as a point. The list index is the marker index and the
 * graph x value. Clicks on either side then select, measure or show info. initGraph and initMap
 * must run and idSelectTrack must be set before the map reports readiness, because onInitMap calls
 * start, which loads the points into both. A distance measurement runs in three steps:
 * StartMeasDistance anchors the selected point, the next click computes, and StopMeasDistance
 * unlocks input.
 */
package radio_service.ru.ViewTrack;

import android.content.Context;
import android.database.Cursor;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.jjoe64.graphview.GraphView;

import java.util.ArrayList;

import radio_service.ru.Database.DatabaseSQLite;
import radio_service.ru.Database.Parser;
import radio_service.ru.Graph.GraphTrack;
import radio_service.ru.Graph.IGraph;
import radio_service.ru.Maps.IMaps;
import radio_service.ru.Maps.IMarker;
import radio_service.ru.R;
import radio_service.ru.Track.TrackPoint;

public class PresenterTrack implements ContractTrack.PresenterTrack, IMaps.MapListener, IGraph.GraphListener {
    private ContractTrack.ViewTrack mView;
    IMaps map;
    GraphTrack graphTrack;
    private DatabaseSQLite databaseSQLite;
    public ArrayList<TrackPoint> trackPointArrayList;
    /**
     * Index into trackPointArrayList, -1 for no selection; it may be set before the list exists
     * and is reapplied by start.
     */
    public int selectPoint = -1;
    /**
     * The anchor end of a distance measurement, taken from the selection at the moment measuring
     * begins.
     */
    private int oldSelectPoint = 0;
    private Context context;
    //параметры измерителя расстояния
    boolean isMeasLine = false;
    boolean isShowDistance = false;
    //работа с DB
    public ArrayList<Integer> idSelectTrack;
    int id_track;

    public PresenterTrack(Context context, ContractTrack.ViewTrack tasksView) {
        mView = tasksView;
        this.context = context;
        databaseSQLite = new DatabaseSQLite(context);
    }
    public void setSelectPoint(int point) {
        selectPoint = point;
        // With no list yet the value is only stored; start reapplies it after loading.
        if (trackPointArrayList == null) return;
        if ((point > -1) && (trackPointArrayList.size() > point)) {
            graphTrack.setSelectPoint(point);
            trackPointArrayList.get(point).setSelect(true);
        }
    }
    public void start(){
        trackPointArrayList = new ArrayList<>();
        // Each selected track is appended to one list, so indices run across all tracks in order.
        for(Integer i :idSelectTrack) {
            OpenTrack(i);
        }
        map.showAllTrack();
        if (selectPoint > -1) setSelectPoint(selectPoint);
    }
    public void onDestroy() {
        databaseSQLite.close();
        map.clear();
    }
    //работа с графиком
    public void initGraph(GraphView graphView) {
        graphTrack = new GraphTrack(context, graphView);
        graphTrack.addListener(this);
        graphTrack.initBlackPoint();
    }
    public void addPointGraph(double index, TrackPoint trackPoint) {
        graphTrack.storePoint(index, trackPoint);
    }
    public void clearGraph() {
        selectPoint = -1;
        graphTrack.clearGraph();
        graphTrack.initBlackPoint();
    }
    public void updateGraph(int typeViewGraph) {
        typeMeas = typeViewGraph;
        graphTrack.updateGraph(typeViewGraph);
        if (selectPoint > -1) graphTrack.setSelectPoint(selectPoint);

    }
    public void initMap(IMaps googleMap) {
        map = googleMap;
        map.addListener(this);
    }
    public void onInitMap() {
        map.setCompassEnabled(false);
        start();
    }
    public void onClickMarkerMap(int index) {
        // While a result is shown, clicks are ignored until StopMeasDistance.
        if (isShowDistance) return;
        if (!isMeasLine) {
            selectPointMarker(index);
            oldSelectPoint = selectPoint;
        } else {
            CalcDistance(index);
        }
    }
    /**
     * Endpoints are ordered first: anchor 7 and click 3 give the range 3..7. allDistance is the
     * straight line between the ends, and trackDistance sums the legs 3-4, 4-5, 5-6 and 6-7.
     */
    private void CalcDistance(int index) {
        // A point without a marker has no position, at either end, so the measurement stays open.
        if (trackPointArrayList.get(index).marker == null
                || trackPointArrayList.get(oldSelectPoint).marker == null) return;
        int firstPoint = oldSelectPoint;
        int lastPoint = index;
        if (lastPoint < firstPoint) {
            lastPoint = oldSelectPoint;
            firstPoint = index;
        }
        graphTrack.setSelectRangePoints(firstPoint, lastPoint);

        float allDistance = (float) SphericalUtil.computeDistanceBetween(trackPointArrayList.get(firstPoint).RMC, trackPointArrayList.get(lastPoint).RMC);
        float trackDistance = 0;
        int i1 = firstPoint;
        // i1 always equals i2 when a pass starts, so each pass adds the leg from point i2 to i2+1,
        // and the last point adds no leg.
        for (int i2 = firstPoint; i2 <= lastPoint; i2++) {
            try {
                trackPointArrayList.get(i2).setSelectDistance();
                if (i2 < lastPoint) {
                    trackDistance = (float) (trackDistance + SphericalUtil.computeDistanceBetween(trackPointArrayList.get(i1).RMC, trackPointArrayList.get(i2 + 1).RMC));
                }
                i1 = i2 + 1;
            } catch (Exception ignored) {}
        }
        String strInfo = "- по прямой: " + String.format("%.2f",allDistance) + "m" + "\r\n";
        strInfo = strInfo + "- по треку: " + String.format("%.2f",trackDistance) + "m" + "\r\n";
        mView.showDistance(allDistance, trackDistance);
        // This lock makes every click, tap and long press return early until StopMeasDistance
        // clears it.
        isShowDistance = true;
    }
    /**
     * A tap with a selection clears it; a tap without one toggles the visibility of every marker.
     */
    public void onTapMap() {
        if (isShowDistance) return;
        if (selectPoint > -1) {
            selectPoint = -1;
            selectPointMarker(selectPoint);
        } else {
            if (visibleMarker) {
                for (TrackPoint trackPoint: trackPointArrayList) {
                    // A point without a fix has no marker.
                    if (trackPoint.marker != null) trackPoint.setVisible(false);
                }
                visibleMarker = false;
            }
            else {
                for (TrackPoint trackPoint: trackPointArrayList) {
                    // A point without a fix has no marker.
                    if (trackPoint.marker != null) trackPoint.setVisible(true);
                }
                visibleMarker = true;
            }
        }
    }

    public void onLongTapMap() {
        if (isShowDistance) return;
        if (selectPoint > -1) mView.showInfoPoint("", trackPointArrayList.get(selectPoint));
    }

    public void onClickPoint(int i) {

        if (isShowDistance) return;
        if (!isMeasLine) {
            selectPointMarker(i);
            oldSelectPoint = selectPoint;
        } else {
            CalcDistance(i);
        }

    }
    public void onLongGraph(int i, String timeStr) {
        if (isShowDistance) return;
        if (selectPoint > -1) mView.showInfoPoint("", trackPointArrayList.get(selectPoint));
    }

    //Настройка MAP
    public void setTypeMap(int typeMap) {
        // Values other than 0 and 1 leave the map type unchanged.
        switch (typeMap) {
            case 0: {
                if (map != null) map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            }
            case 1: {
                if (map != null) map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            }
        }

    }
    private int typeMeas;
    /**
     * Column 0 of the cursor holds the point id; the graph is redrawn once after the whole track
     * is loaded.
     */
    public void OpenTrack(long id_track) {
        Cursor cursor = databaseSQLite.GetPoints(id_track);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            AddPoint(cursor.getLong(0));
            cursor.moveToNext();
        }
        cursor.close();
        updateGraph(typeMeas);
    }
    private void AddPoint(long id_point) {
        // Ids of zero or below are skipped, so they take no index.
        if (id_point > 0) {
            TrackPoint trackPoint = new TrackPoint(context, (int) id_point, typeMeas);
            trackPointArrayList.add(trackPoint);
            LatLng latLngNew = trackPoint.RMC;
            // A point without a position still enters the list and the graph, so list indices stay
            // equal to graph x values; only its marker is missing.
            if (latLngNew != null) {
                IMarker marker = map.addMarker(latLngNew);
                marker.setIndex((trackPointArrayList.size() - 1));
                trackPoint.setMarker(marker);
            } else {
                map.addMarker(null);
            }
            addPointGraph(trackPointArrayList.size() - 1, trackPoint);
        }
    }
    /**
     * The graph is cleared too, since its x values are list indices that would no longer match.
     */
    public  void clearTrack() {
        trackPointArrayList = new ArrayList<>();
        map.clear();
        clearGraph();
    }
    /*выделяет выбранную точку на карте и графике, -1 снимает выделение*/
    private void selectPointMarker(int point) {
        if (point > -1) {
            for (int i = 0; i < trackPointArrayList.size(); i++) {
                trackPointArrayList.get(i).setSelect(false);
            }
            trackPointArrayList.get(point).setSelect(true);
            graphTrack.setSelectPoint(point);
            // In navigator mode the menu item is not shown for a selection.
            if (!NAVIGATOR) mView.showItemMenu(true);
            selectPoint = point;
        } else {
            for (int i = 0; i < trackPointArrayList.size(); i++) {
                trackPointArrayList.get(i).setSelect(false);
            }
            graphTrack.setSelectPoint(-1);
            mView.showItemMenu(false);
            selectPoint = -1;
            // Clearing the selection also ends measuring mode, so the next click selects instead
            // of measuring.
            isMeasLine = false;
        }
        // The way needs a known position of the phone and a selected point with a position.
        if (NAVIGATOR && selectPoint > -1 && myLatLng != null
                && trackPointArrayList.get(selectPoint).RMC != null)  {
            map.showMyLocation(myLatLng, trackPointArrayList.get(selectPoint).RMC, -1);
        }
    }
    /**
     * Requires a selected point, since the selection becomes the anchor that CalcDistance measures
     * from.
     */
    public void StartMeasDistance() {
        oldSelectPoint = selectPoint;
        isMeasLine = true;
        trackPointArrayList.get(selectPoint).setSelectDistance();
    }
    /**
     * Clearing both flags and the selection returns clicks and taps to normal selection.
     */
    public void StopMeasDistance() {
        isMeasLine = false;
        isShowDistance = false;
        selectPoint = -1;
        selectPointMarker(selectPoint);
    }
    /**
     * Set from outside; when true, selecting a point draws the way from the phone's last known
     * position to it.
     */
    public boolean NAVIGATOR = false;
    boolean visibleMarker = true;
    private LatLng myLatLng;
    /**
     * The position is kept for later selections; the map only updates while a point with a position
     * is selected.
     */
    public void UpdateLocation(LatLng latLng, float azimut) {
        myLatLng = latLng;
        if (selectPoint > -1 && trackPointArrayList.get(selectPoint).RMC != null) {
            map.showMyLocation(latLng, trackPointArrayList.get(selectPoint).RMC, azimut);
            mView.showNavigationDistanse(latLng, trackPointArrayList.get(selectPoint).RMC);
        }
    }
    public void StopLocation() {
        // Only acts in navigator mode, and leaves it.
        if (NAVIGATOR) {
            map.clearMyLocation();
            NAVIGATOR = false;
        }
    }
    /**
     * Takes the first selected track and stores its id, which updateNameTrack, getNameDateTrackDB
     * and DeletePoint then use, so call this or getInfoTrackDB first.
     */
    public String getNameTrack(){
        id_track = idSelectTrack.get(0);
        nameTrack = databaseSQLite.getNameTrack(id_track);
        return nameTrack;
    }
    public void updateNameTrack(String name){
        databaseSQLite.updateNameTrack(id_track,name);
    }

    public String getNameDateTrackDB() {
        return databaseSQLite.getNameDateTrack(id_track);
    }

    /**
     * The date comes from the first point whose column 3 holds a non-empty string; the loop stops
     * there. With no such point the date line is left out.
     */
    public String getInfoTrackDB() {
        id_track = idSelectTrack.get(0);
        String info = context.getString(R.string.name) + ": " + databaseSQLite.getNameTrack(id_track) + "\n";
        Cursor cursor = databaseSQLite.GetPoints(id_track);
        info = info + context.getString(R.string.numberPoints) + ": " + cursor.getCount();
        cursor.moveToFirst();
        String dateRMC = null;
        String rmc;
        while (!cursor.isAfterLast() && dateRMC == null) {
            rmc = cursor.getString(3);
            if (rmc.length() > 0) dateRMC = Parser.getDateTimeRMC(rmc);
            cursor.moveToNext();
        }
        cursor.close();
        if (dateRMC != null) info = info + "\n" + context.getString(R.string.dateTime) + ": " + dateRMC;
        return info;
    }
    /**
     * Requires a selected point; the database is written first and then the in-memory point.
     */
    public void updateNotePoint(String note){
        databaseSQLite.updateNotePoint(trackPointArrayList.get(selectPoint).idPoint,note);
        trackPointArrayList.get(selectPoint).note = note;
    }
    private String nameTrack;
    /**
     * The whole list is rebuilt from the database so that indices, markers and graph points agree
     * again; only the track in id_track is reloaded.
     */
    public void DeletePoint(long id_point){
        databaseSQLite.DeletePoint(id_point);
        selectPoint = -1;
        clearTrack();
        OpenTrack(id_track);
        map.updateViewTrack();
    }
}

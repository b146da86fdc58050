/*
 * Turns lines received over Bluetooth into stored track points and shows them on a map and a
 * graph. addPointTrack switches to the UI thread; there, point number 0 starts a new track, and
 * other points go into the open track or, when none is open, to the view as a question.
 * trackPointArrayList positions match both marker indices and graph x values, and selectPoint
 * holds the selected position or -1. initMap and initGraph must run before points are shown or a
 * track is cleared, because those paths use map and graphTrack without null checks. bluetoothStart
 * unpairs devices whose names match known prefixes, and bluetoothConnect creates a fresh
 * connection service.
 */
package radio_service.ru.Tracker;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.GoogleMap;
import com.jjoe64.graphview.GraphView;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import radio_service.ru.Database.DatabaseSQLite;
import radio_service.ru.Database.Parser;
import radio_service.ru.Graph.GraphTrack;
import radio_service.ru.Graph.IGraph;
import radio_service.ru.Maps.IMaps;
import radio_service.ru.Maps.IMarker;
import radio_service.ru.Track.TrackPoint;

public class PresenterTracker implements ContractTracker.PresenterTracker, IGraph.GraphListener, IMaps.MapListener {
    private Context context;
    private DatabaseSQLite databaseSQLite;
    private ContractTracker.ViewTracker mView;
    IMaps map;
    GraphTrack graphTrack;
    private static final int REQUEST_ENABLE_BT = 1;
    public ArrayList<TrackPoint> trackPointArrayList;
    /**
     * -1 means no track is open; createNewTrack replaces it with the id of the inserted track.
     */
    long idTrack = -1;
    boolean checkViewTrack = false; // показывать весь трек или нет
    /**
     * -1 means nothing is selected; otherwise this is a position in trackPointArrayList.
     */
    public int selectPoint; // выделенный объект
    BluetoothAdapter bluetoothAdapter;
    /**
     * Passed to each new TrackPoint, so points loaded after updateGraph use the chosen
     * measurement.
     */
    private int typeMeas; // тип измерения для графика
    /**
     * The last received line, read by createNewTrack and handed to askNewTrack.
     */
    String pointData;

    /**
     * Static, so it is shared by every presenter; the close path reaches whichever service was
     * created last.
     */
    static BluetoothConnectionService
            mBluetoothConnection;


    public PresenterTracker(Context context, ContractTracker.ViewTracker view) {
        this.mView = view;
        this.context = context;
        // mView is assigned first because initBluetooth may call enableBluetooth on it.
        initBluetooth();
        databaseSQLite = new DatabaseSQLite(this.context);
        trackPointArrayList = new ArrayList<>();
    }

    @Override
   public void addPointTrack(String d) {
        // The point number is parsed on the calling thread; the database insert and list updates
        // run on the UI thread.
        final int numberPoint = TrackPoint.getNumberPoint(d);
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Set here, on the UI thread, so a line that comes before this runs cannot take
                // this line's place.
                pointData=d;
                // Number 0 opens a new track. A nonzero number with no track open (idTrack == -1)
                // makes the view ask about one; otherwise the point is appended to the open track.
                if (numberPoint == 0) {
                    createNewTrack();
                } else {
                    if (idTrack == -1) {
                        mView.askNewTrack(pointData);
                    } else {


                        long idPoint = databaseSQLite.InsertToPoint(idTrack, pointData);
                        // A new point clears any selection and hides the item menu.
                        selectPoint = -1;
                        if (checkViewTrack) {
                            if (idPoint != -1) AddPoint(idPoint);
                        }

                            for (int i = 0; i < trackPointArrayList.size(); i++) {
                                trackPointArrayList.get(i).setSelect(false);
                    }

                        mView.showItemMenu(false);

                    }
                }
            }
        });
    }

    public void createNewTrack(){
        // The pattern gives day-month-year and hour-minute-second joined by hyphens. The name is
        // "M", the track number from the line, a space, then this timestamp.
        String timestamp = new SimpleDateFormat("dd-MM-yyyy HH-mm-ss").format(Calendar.getInstance().getTime());
        String name = "M"+TrackPoint.getNumberTrack(pointData) + " " + timestamp;
        // Later points are stored under this id until another point 0 arrives.
        idTrack = databaseSQLite.InsertToList("deviName", name, 0);

        final long idPoint = databaseSQLite.InsertToPoint(idTrack, pointData);
        // Empties the list, map and graph, so the new track starts with no points shown.
        clearTrack();

        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                if (checkViewTrack) {
                    if (idPoint != -1) AddPoint(idPoint);
                }
            }
        });
    }

    /**
     * Any index above -1 is used directly, so it must be a valid list position. An index of -1 or
     * below clears every selection.
     */
    private void selectPointMarker(int index) {
        if (index > -1) {
            for (int i = 0; i < trackPointArrayList.size(); i++) {
                trackPointArrayList.get(i).setSelect(false);
            }
            trackPointArrayList.get(index).setSelect(true);
            graphTrack.setSelectPoint(index);
            mView.showItemMenu(true);
            selectPoint = index;
        } else {
            for (int i = 0; i < trackPointArrayList.size(); i++) {
                trackPointArrayList.get(i).setSelect(false);
            }
            graphTrack.setSelectPoint(-1);
            mView.showItemMenu(false);
            selectPoint = -1;
        }
    }

    @Override
    // нажатие на маркер
    public void onClickMarkerMap(int index) {
        selectPointMarker(index);
    }

    @Override
    // тап по карте
    public void onTapMap() {
        // Clears the selection only when something is selected.
        if (selectPoint > -1) {
            selectPoint = -1;
            selectPointMarker(-1);
        }
    }

    @Override
    // долгий тап по карте
    public void onLongTapMap() {
        if (selectPoint > -1) {
            mView.showInfoPoint(trackPointArrayList.get(selectPoint).getInfo(), trackPointArrayList.get(selectPoint));
        }
    }


    //////////Точки /////////
    @Override
    // коснулись графика
    public void onClickPoint(int offsetSegm) {
        selectPointMarker(offsetSegm);
    }

    // долго удержали графика
    @Override
    public void onLongGraph(int offsetSegm, String s) {
        // offsetSegm is used as a list position, as the graph points are placed by position.
        mView.showInfoPoint(s, trackPointArrayList.get(offsetSegm));
    }


    // загружаем точку по id и добавляем на карту и график
    private void AddPoint(long idPoint) {
        // Ids of 0 or -1 are ignored, so a failed insert adds nothing.
        if (idPoint > 0) {
            TrackPoint trackPoint = new TrackPoint(context, (int) idPoint, typeMeas);
            trackPointArrayList.add(trackPoint);
            if (trackPoint.RMC != null) {
                IMarker marker = map.addMarker(trackPoint.RMC);
                // The marker index equals the list position; for example, the third point gets
                // index 2, and onClickMarkerMap(2) selects it.
                marker.setIndex(trackPointArrayList.size() - 1);
                trackPoint.setMarker(marker);
                trackPoint.setSelect(false);
            } else {
                // A placeholder keeps later marker indices equal to list positions.
                map.addMarker(null);
            }
            // The graph's x value is the list position, so the point at position 4 is drawn at x =
            // 4.0.
            addPointGraph(trackPointArrayList.size() - 1, trackPoint);
            mView.setViewGraph();
        }
    }

    /**
     * The track is rebuilt from the database instead of removing one entry, so marker indices and
     * graph positions are renumbered to match the shorter list.
     */
    public void DeletePoint(long idPoint) {

            selectPoint = -1;

            databaseSQLite.DeletePoint(idPoint);

            clearTrack();
            OpenTrack();
            map.updateViewTrack();




    }

    // обновить трек
    public void OpenTrack() {

        clearTrack();


        // Loads every point of the open track in cursor order; column 0 holds the point id.
        Cursor cursor = databaseSQLite.GetPoints(idTrack);
                cursor.moveToFirst();


                while (!cursor.isAfterLast()) {
                    AddPoint(cursor.getLong(0));
                    // переход к следующей строке
                    cursor.moveToNext();
                }
                cursor.close();



    }

    public void clearTrack() {
        // A fresh list replaces the old one, and the selection is reset, so no index points into
        // removed data.
        trackPointArrayList = new ArrayList<TrackPoint>();
        selectPoint = -1;
        map.clear();
        clearGraph();
    }
//////////////////

    public void onDestroy() {
        // Closes the database; the presenter must not store or read points after this.
        databaseSQLite.close();
        map.clear();
    }

    public void initMap(IMaps map) {
        this.map = map;
        this.map.addListener(this);
    }

    public void setTypeMap(int typeMap) {
        // 0 selects the hybrid map and 1 the plain one; other values, or a missing map, are
        // ignored.
        switch (typeMap) {
            case 0:
                if (map != null) {
                    map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                }
                break;
            case 1:
                if (map != null) {
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
                    break;

        }
    }
    /////////////////// график

    public void initGraph(GraphView graph) {
        this.graphTrack = new GraphTrack(context, graph);
        this.graphTrack.addListener(this);
        // clearGraph repeats this call, so the graph returns to the same starting state after
        // every clear.
        graphTrack.initBlackPoint();
    }

    public void addPointGraph(double timeStamp, TrackPoint trackPoint) {
        graphTrack.addPoint(timeStamp, trackPoint);
    }

    public void clearGraph() {
        graphTrack.clearGraph();
        graphTrack.initBlackPoint();
    }

    // настраиваем график
    public void updateGraph(int typeMeas) {
        // Stored before the graph is updated, so points loaded afterwards are built with the new
        // measurement type.
        this.typeMeas = typeMeas;
        graphTrack.updateGraph(typeMeas);
    }

    @Override
    public void onInitMap() {

    }
private void initBluetooth(){
    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    // Only asks the view to enable Bluetooth; nothing here waits for the result.
    if (!bluetoothAdapter.isEnabled()){
        mView.enableBluetooth();
          }
}
    /**
     * Calls the device's removeBond method by reflection; any failure is only logged.
     */
    private void unpairDevice(BluetoothDevice device) {
        try {
            Method m = device.getClass()
                    .getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) { Log.e("ContentValues", e.getMessage()); }
    }
public void bluetoothStart(){
    // Without the connect permission the paired devices can't be read, and none is unpaired.
    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)
    for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()){
        // Both "PT-" and "PTM-" are checked because "PTM-x" does not start with "PT-". For
        // example, "PM-7" and "LKO-2" are unpaired, while "PX-1" is kept.
        if(device.getName() != null && ((device.getName().startsWith("PT-"))||(device.getName().startsWith("PM-"))||(device.getName().startsWith("PTM-"))||(device.getName().startsWith("LKO-")))){
            unpairDevice(device);
        }
    }
// Runs whether or not the permission was granted.
mView.startBluetooth();
}
public void bluetoothConnect(){

    // Each call builds a new service that waits for a client; the static field then refers to it.
    mBluetoothConnection= new BluetoothConnectionService(context,this);
    mBluetoothConnection.start();



}
public void buetoothClose(){
        // Only a service with a live link is closed here.
        if((mBluetoothConnection!=null)&&(mBluetoothConnection.isConnect)){
        mBluetoothConnection.close();}

}

    /**
     * Called from the service's accept or reading thread and passed to the view without switching
     * threads; the same holds for the two callbacks below.
     */
    @Override
    public void connectBluetooth() {
    mView.connectBluetooth();
    }

    @Override
    public void disconnectBluetooth() {
    mView.disconnectBluetooth();
    }

    @Override
    public void setVersion(String version) {
    mView.setVersion(version);
    }



    /**
     * This and the following track-name methods act on the open track, so they need idTrack set.
     */
    public String getNameTrack() {
        return databaseSQLite.getNameTrack(idTrack);
    }

    public void updateNameTrack(String rename) {
        databaseSQLite.updateNameTrack(idTrack, rename);
    }



    public String getNameDateTrackDB() {
        return databaseSQLite.getNameDateTrack(idTrack);
    }

    public void writeFileTrack(File file) {
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(("{\"name\":\"" + file.getName() + "\",\"points\":[").getBytes());
            Cursor cursor = databaseSQLite.GetPoints(idTrack);
            // An empty track produces {"name":"...","points":[]}; try-with-resources still closes
            // the stream on this early return.
            if (cursor.getCount() < 1) {
                cursor.close();
                stream.write(("]}").getBytes());
                return;

            }
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    JSONObject jObj =
                            Parser.parseMeasJSON(cursor.getString(2), cursor.getString(3), cursor.getString(5));
                    stream.write(jObj.toString().getBytes());
                    // The cursor moves on before the check, so commas go only between objects; for
                    // example, two points give [obj,obj].
                    cursor.moveToNext();
                    // добавляем запятую если пишем не в последнюю
                    if (!cursor.isAfterLast()) {
                        stream.write((",").getBytes());
                    }
                }
                cursor.close();
                stream.write(("]}").getBytes());

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the given track id, which may differ from the open track; idTrack is left unchanged.
     */
    public void deleteTrack(long idTrackDelete) {
        databaseSQLite.DeleteTrack(idTrackDelete);
    }


}

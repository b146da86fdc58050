/*
 * Runs the track-recording screen. It checks that GPS is on, starts TrackService in the
 * foreground, and every second polls the service's static fields to show satellite count, RTK
 * status and HRMS. The map is Google or Yandex, chosen by the "type_map" preference, and it sits
 * in a fragment with the graph beside it; both fragments call back into this activity, which
 * passes their views to PresenterTracker. The Bluetooth link to the receiver runs through the
 * presenter, which calls startBluetooth, connectBluetooth and disconnectBluetooth, and pairing
 * requests are answered with BLE_PIN. The static version and the presenter's idTrack together
 * decide which menu groups appear and whether exit or disconnect offers to save or delete the
 * track.
 */
package radio_service.ru.Tracker;

import static android.content.ContentValues.TAG;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.jjoe64.graphview.GraphView;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.mapview.MapView;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import radio_service.ru.CustomAdapterTracks;
import radio_service.ru.Database.DatabaseSQLite;
import radio_service.ru.Graph.IGraph;
import radio_service.ru.MainActivity;
import radio_service.ru.Maps.GoogleFragment;
import radio_service.ru.Maps.IMaps;
import radio_service.ru.Maps.MapGoogle;
import radio_service.ru.Maps.MapYandex;
import radio_service.ru.Maps.YandexFragment;
import radio_service.ru.R;
import radio_service.ru.Track.TrackPoint;
import radio_service.ru.Tracker.SelectTrack.SelectTrackActivity;

/**
 * Serves as the view for PresenterTracker and as the callback target of both the graph fragment
 * and the map fragment, so the presenter and the fragments talk to each other only through this
 * activity.
 */
public class WriteActivity extends AppCompatActivity implements ContractTracker.ViewTracker, IGraph.FragmentGraph, IMaps.MapFragmet {
    /**
     * Hidden by setViewGraph once a track is on screen.
     */
    ImageButton imageButtonHelp;
    /**
     * Assigned in onCreateOptionsMenu; showItemMenu, setVersion, disconnectBluetooth and
     * setViewGraph dereference it, so the options menu must be created before they run.
     */
    Menu menu;
    PresenterTracker presenter;
    /**
     * The permission request code is matched in onRequestPermissionsResult to retry
     * enableBluetooth.
     */
    private static final int REQUEST_ENABLE_BT = 2;
    private static final int REQUEST_CODE_PERMISSION_BLUETOOTH_CONNECT = 1;
    private Button btnConnect;
    private TextView tvConnect, tvSputnik, tvGNSS;
    /**
     * Request code for SelectTrackActivity; its result carries the chosen track id in the "THIEF"
     * extra.
     */
    private static final int CHOOSE_THIEF = 0;
    /**
     * Request code for the system location settings screen; on return, GPS is checked again.
     */
    private static final int CHOOSE_LOCATION = 1;
    /**
     * Set on the device by broadCastReceiver for each pairing request; it is the same code the
     * startBluetooth instructions tell the user to enter.
     */
    final String BLE_PIN = "5106";
    /**
     * Data passed to askNewTrack, kept until SelectTrackActivity returns so it can be inserted
     * into the track the user picked.
     */
    String pointData;
    SharedPreferences sharedPreferences;
    /**
     * For Yandex this is built in onCreate and receives its MapView later; for Google it is built
     * only in onCreatedFragmentMapView.
     */
    private IMaps mMap;
    private IMaps.IFragment fragment;
    /**
     * Set only on the Yandex path; onStart and onStop forward lifecycle calls to it.
     */
    private MapView mapView;
    private boolean isYandex = false;
    private LocationManager locationManager;
    /**
     * Index into presenter.trackPointArrayList, copied from the presenter when point info is
     * requested; -1 means no point is selected.
     */
    int selectPoint = -1;
    /**
     * Read once in onCreate; a "Google" prefix selects Google maps and anything else selects
     * Yandex, but onStart and onStop forward MapKit calls only for a "Yandex" prefix.
     */
    private String typeMap = "";
    /**
     * Remembers whether the user wants the graph; setViewGraph shows the graph only when this is
     * true.
     */
    boolean graph_set_visible = true;
    /**
     * Local copy of the presenter's track id; -1 means no track, and disconnectBluetooth and
     * onActivityResult refresh it.
     */
    long idTrack = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.name_activityWrite));
        // The presenter is created first because the preference reads below store into its
        // checkViewTrack.
        presenter = new PresenterTracker(this, this);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // With false, defaults from root_preferences are written only if they were never applied,
        // so values the user already chose are kept.
        PreferenceManager.setDefaultValues(this, R.xml.root_preferences, false);
        presenter.checkViewTrack = sharedPreferences.getBoolean("online", true);
        // Defaults to "Yandex" when the preference is absent.
        typeMap = sharedPreferences.getString("type_map","Yandex");
        graph_set_visible = presenter.checkViewTrack;

        // The map fragment is added before setContentView. commit() only schedules the
        // transaction, so the fragment container exists by the time the transaction runs.
        if(typeMap.startsWith("Google"))
        {
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainerViewMap, GoogleFragment.class, null).commit();
        }
        else
        {
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainerViewMap, YandexFragment.class, null).commit();
            // The static haveApiKey is false only for the first Yandex map in the process; every
            // later instance of this activity passes true.
            mMap = new MapYandex(this, haveApiKey);

            if(!haveApiKey)
            {
                haveApiKey = true;
            }
        }

        setContentView(R.layout.write_activity);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        tvConnect = findViewById(R.id.textViewConnect);
        tvConnect.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorDisconnect));
        tvSputnik = findViewById(R.id.textViewSputnik);
        tvGNSS = findViewById(R.id.textViewNameTrack);
        btnConnect = findViewById(R.id.buttonConnect);
        imageButtonHelp = findViewById(R.id.imageButtonHelp);
        // Keeps the screen on while recording; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // If GPS is off, this shows a dialog, and the service and timer are then started from
        // onActivityResult instead.
        checkLocationServiceEnabled();

        if (geolocationEnabled) {
            // The status timer starts after 1000 ms and then ticks every 1000 ms, reading whatever
            // TrackService has published.
            startForegroundService(new Intent(this, TrackService.class).setAction(TrackService.ACTION_START_FOREGROUND_SERVICE));
            timer = new Timer();
            timer.schedule(new UpdateTimeTask(), 1000, 1000);
            tvSputnik.setText(getString(R.string.findSputnik));
        }
        else
        {
            tvSputnik.setText(" ");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The status timer that onStop cancelled runs again.
        if (geolocationEnabled && timer == null) {
            timer = new Timer();
            timer.schedule(new UpdateTimeTask(), 1000, 1000);
        }
        // MapKit and the MapView must receive start and stop together with the activity; this is
        // done only when the Yandex map is in use.
        if(typeMap.startsWith("Yandex")) {
            MapKitFactory.getInstance().onStart();
            mapView.onStart();
        }
    }

    @Override
    protected void onStop() {
        // A cancelled java.util.Timer cannot schedule again, so the field is cleared and onStart
        // builds a new timer.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if(typeMap.startsWith("Yandex")) {
            mapView.onStop();
            MapKitFactory.getInstance().onStop();
        }

        super.onStop();
    }

    /**
     * Called by the map fragment once its view exists. It gets the fragment, wires the concrete
     * map to it, and only then passes mMap to the presenter, which needs a map that is already
     * attached.
     */
    @Override
    public void onCreatedFragmentMapView() {

        if(typeMap.startsWith("Google")) {
            fragment = (GoogleFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainerViewMap);
            fragment.setVisibleButtonZoom(8);
            mMap = new MapGoogle(this, fragment.getMapFragment());

        }else
        {
            fragment = (YandexFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainerViewMap);
            fragment.setVisibleButtonZoom(8);
            mapView = fragment.getMapView();
            ((MapYandex) mMap).setMapView(mapView);
            isYandex = true;
        }

        presenter.initMap(mMap);
    }

    /**
     * Toggles the graph container and records the choice, so setViewGraph does not show the graph
     * again after the user hid it.
     */
    @Override
    public void onClickZoom() {

        if(findViewById(R.id.fragmentContainerViewGraph).getVisibility()==View.VISIBLE)
        {
            findViewById(R.id.fragmentContainerViewGraph).setVisibility(View.GONE);
            graph_set_visible=false;
        }
        else
        {
            findViewById(R.id.fragmentContainerViewGraph).setVisibility(View.VISIBLE);
            graph_set_visible=true;
        }
    }

    @Override
    public void onClickNavigator() {
    }

    @Override
    public void onSelectTypeMap(int idType) {
        presenter.setTypeMap(idType);
    }

    @Override
    public void onCreateGraphView(GraphView graphView) {
        presenter.initGraph(graphView);
    }

    /**
     * Toggles only the map container; the graph's visibility is left unchanged.
     */
    @Override
    public void onButtonGraphClick() {

        if(findViewById(R.id.fragmentContainerViewMap).getVisibility() == View.VISIBLE)
        {
            findViewById(R.id.fragmentContainerViewMap).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.fragmentContainerViewMap).setVisibility(View.VISIBLE);
        }
    }
    @Override
    public void onSelectTypeMeas(int idTypeGraph) {
        presenter.updateGraph(idTypeGraph);
    }

    /**
     * Becomes true on the first status tick, which centres the map and reveals the connect
     * controls exactly once.
     */
    boolean firstLocation = false;


    /**
     * Stores the GPS provider state in the static geolocationEnabled; an exception from the query
     * leaves the previous value. It returns true when the no-GPS dialog was shown.
     */
    private boolean checkLocationServiceEnabled() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            geolocationEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {

        }
        return buildAlertMessageNoLocationService(geolocationEnabled);
    }

    private boolean buildAlertMessageNoLocationService(boolean locationServiceEnabled) {
        String message = null;
        if (!locationServiceEnabled) {
            message = getResources().getString(R.string.gps_on);
        }

        if (message != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The dialog cannot be cancelled, so the user must either open location settings, with
            // the result handled under CHOOSE_LOCATION, or close the activity.
            builder.setCancelable(false).setMessage(message)
                    .setPositiveButton(getString(R.string.gps_enable),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface d, int id) {
                                      startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), CHOOSE_LOCATION);
                                }
                            })
                    .setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface d, int id) {
                                    finish();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
            return true;
        }
        return false;
    }

    @Override
    public void askNewTrack(final String data) {

        // Stored in a field because the dialog buttons and onActivityResult use it after this
        // method has returned.
        pointData = data;

        // Posts to the UI thread so callers on other threads can trigger the dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(WriteActivity.this);
                builder.setCancelable(false).setTitle(getString(R.string.attention))
                        .setMessage(getString(R.string.msg_new_track));

                builder.setPositiveButton(R.string.select_track, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(WriteActivity.this, SelectTrackActivity.class);
                        // The result comes back in onActivityResult under CHOOSE_THIEF, where
                        // pointData goes into the selected track.
                        startActivityForResult(intent, CHOOSE_THIEF);
                    }
                });

                builder.setNegativeButton(R.string.new_track, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        presenter.createNewTrack();
                    }
                });

                builder.create().show();
            }
        });
    }

    /**
     * Offers to save or delete only when version is above 0 and the presenter holds a track; in
     * every other case the activity closes through the default back behaviour.
     */
    void askSaveTrack(){

        if(version > 0 && presenter.idTrack>-1) {

            LayoutInflater li = LayoutInflater.from(this);
            View promptsView = li.inflate(R.layout.dialog_edit_note, null);
            TextView ts = promptsView.findViewById(R.id.tv);
            final EditText userInput = promptsView.findViewById(R.id.input_text);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(promptsView);

            String s = presenter.getNameTrack();
            ts.setText(getString(R.string.saveas));
            // Pre-fills the field with the presenter's current name, so pressing save unchanged
            // keeps that name.
            userInput.setText(s);

            builder.setPositiveButton(R.string.save_track, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    String nameTrack = userInput.getText().toString();
                    // The name is stored through the presenter before finish(), so the rename
                    // happens before the activity goes away.
                    presenter.updateNameTrack(nameTrack);

                    finish();
                }
            });

            builder.setNegativeButton(R.string.deleteTrack, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    presenter.deleteTrack(presenter.idTrack);
                    // Clears the local id so nothing later in this activity treats the deleted
                    // track as current.
                    idTrack = -1;
                    finish();
                }
            });
            builder.create().show();
        }
        else {
            // Calls the superclass directly to skip the confirmation dialog in onBackPressed,
            // which has already been answered by this point.
            super.onBackPressed();
        }
    }

    @Override
    public void showItemMenu(boolean flag) {
        // Shows or hides the point-info item; the presenter calls this as the point selection
        // changes.
        menu.findItem(R.id.itemPointInfo).setVisible(flag);
    }

    @Override
    public void onBackPressed() {

        // Back, and the Up button through onOptionsItemSelected, first asks for confirmation;
        // "yes" goes on to askSaveTrack, and "no" just closes the dialog.
        AlertDialog.Builder adb = new AlertDialog.Builder(this);

        adb.setMessage(R.string.msg_ask_exit_activity)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        askSaveTrack();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy");
        // Stops the status timer so no tick posts to views that are being destroyed.
        if (timer != null) {
            timer.cancel();
        }

        // The stop action is sent only if the start action was sent, which happened only when GPS
        // was on.
        if(geolocationEnabled) {
            startForegroundService(new Intent(this, TrackService.class).setAction(TrackService.ACTION_STOP_FOREGROUND_SERVICE));
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Closes the Bluetooth link before the presenter is torn down.
        presenter.buetoothClose();
        presenter.onDestroy();
    }

    public void clickBtnConnect(View v)
    {
        // The presenter decides the next step and calls back enableBluetooth or startBluetooth.
        presenter.bluetoothStart();
    }

    public void clickBtnHelp(View v)
    {
        // Offers to attach the session to an existing track through SelectTrackActivity; "no" does
        // nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false).setTitle(getString(R.string.attention))
                .setMessage("Выбрать трек для продолжения?");

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(WriteActivity.this, SelectTrackActivity.class);
                startActivityForResult(intent, CHOOSE_THIEF);
            }
        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if(requestCode == CHOOSE_THIEF)
        {
            if(resultCode == RESULT_OK)
            {
                // Defaults to -1 if the picker gave no id.
                idTrack = intent.getLongExtra("THIEF",-1);
                DatabaseSQLite dataBaseSQLite = new DatabaseSQLite(this);
                // Writes the data held from askNewTrack into the chosen track.
                dataBaseSQLite.InsertToPoint(idTrack, pointData);

                // Opens the track in the presenter only for a real id, and does so on the UI
                // thread.
                if(idTrack>-1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            presenter.idTrack = idTrack;
                            presenter.OpenTrack();
                        }
                    });
                }
            }
        }
        if(requestCode == CHOOSE_LOCATION)
        {
            // Runs after the user returns from location settings; if GPS is now on, the same start
            // sequence as onCreate runs, otherwise the activity finishes.
            checkLocationServiceEnabled();

            if (geolocationEnabled) {
                startForegroundService(new Intent(this, TrackService.class).setAction(TrackService.ACTION_START_FOREGROUND_SERVICE));
                timer = new Timer();
                timer.schedule(new UpdateTimeTask(), 1000, 1000);
                tvSputnik.setText(getString(R.string.findSputnik));
            }
            else
            {
                finish();
            }
        }
    }
    @Override
    public void setVersion(String version) {

        // Sets version to 1 whatever text arrives; the code here only ever tests version > 0,
        // which reveals menu group1.
        this.version = 1;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                menu.setGroupVisible(R.id.group1, true);
            }
        });
    }

    /**
     * Answers each pairing request it receives while registered by setting BLE_PIN and bonding, so
     * the user does not have to type the code. It is registered in startBluetooth and unregistered
     * in connectBluetooth.
     */
    private BroadcastReceiver broadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The pairing request is broadcast to all apps, including third-party apps. This means
                // that you are able to initiate pairing with or pair to a device without any user input.

                boolean check = ActivityCompat.checkSelfPermission(WriteActivity.this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;

                // The PIN is sent as the bytes of the string in the platform default charset.
                device.setPin(BLE_PIN.getBytes());
                Log.e(TAG, "Auto-entering pin: " + BLE_PIN);
                device.createBond();
                Log.e(TAG, "pin entered and request sent...");
            }
        }
    };

    @Override
    public void enableBluetooth() {

        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // If BLUETOOTH_CONNECT is missing, the permission is requested, and once it is granted
        // onRequestPermissionsResult calls this method again.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                    REQUEST_CODE_PERMISSION_BLUETOOTH_CONNECT);
        }
        // Starts the system dialog to turn on Bluetooth, using REQUEST_ENABLE_BT.
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);

    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Checks that the result array is not empty before reading index 0, because a cancelled
        // request returns an empty array.
        if (requestCode == REQUEST_CODE_PERMISSION_BLUETOOTH_CONNECT
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            enableBluetooth();
        }
    }

    @Override
    public void startBluetooth() {

        Spanned Text;

        // Uses the Russian instructions when MainActivity.lang is "ru" and the English ones
        // otherwise; both tell the user to set BLE_PIN on the receiver.
        if(MainActivity.lang.equals("ru"))
            Text = Html.fromHtml("<p>Внимание! В \"Меню\" приёмника в пункте \"PIN код\" должен быть установлен код 5106 (\"Ручной ввод\").</p><p>При первом сопряжении <br>в \"Меню\" приёмника: <br>\"GPS\"→\"Соединение с GPS\"<br>→\"Поиск GPS модуля\"<br>→выбрать свое устройство</p><p>Введите в смартфон <b>код подтверждения 5106</b></p>");
        else
            Text = Html.fromHtml("<p>Attention! Ensure that  \"Manual input\" is selected in \"PIN code\" menu item of locator Menu and that the code is 5106.</p><p>During first pairing, enter locator Menu→\"GPS\"→\"GPS Connection\"→\"Search for GPS logger\" and select your device.\n" +
                    "<p>Input the <b>confirmation code 5106</b> on your smartphone\n" +
                    "</p>");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCancelable(false)
            .setMessage(Text)
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // After the user confirms, the presenter starts connecting and the status
                        // shows connecting until connectBluetooth or disconnectBluetooth changes
                        // it.
                        presenter.bluetoothConnect();
                        tvConnect.setText(R.string.connecting);
                        tvConnect.setTextColor(Color.BLACK);
                        btnConnect.setVisibility(View.GONE);

                        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
                        // Priority 1000 places this receiver ahead of lower-priority receivers for
                        // the ordered pairing broadcast.
                        filter.setPriority(1000);

                        // Registered here so BLE_PIN is entered during the pairing that follows;
                        // connectBluetooth unregisters it.
                        registerReceiver(broadCastReceiver, filter);
                        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                        // Asks the system to make the phone discoverable for 300 seconds so the
                        // receiver can find it during its search.
                        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);

                        boolean check = ActivityCompat.checkSelfPermission(WriteActivity.this.getBaseContext(), Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED;

                        startActivity(discoverableIntent);
                        }
            });

            builder.create().show();
    }

    @Override
    public void connectBluetooth() {

        // Unregisters the pairing receiver that startBluetooth registered, so this call depends on
        // startBluetooth having run first.
        unregisterReceiver(broadCastReceiver);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                btnConnect.setVisibility(View.GONE);
                tvConnect.setText(R.string.connect);
                tvConnect.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorConnect));
            }
        });
    }

    @Override
    public void disconnectBluetooth() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                tvConnect.setText(R.string.disconnect);
                tvConnect.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorDisconnect));

                btnConnect.setVisibility(View.VISIBLE);

                Log.d("BT","Соединение разорвано 0");

                menu.setGroupVisible(R.id.group1, false);
                menu.setGroupVisible(R.id.group2, false);

                // Takes the presenter's track id so askSaveTrack, and later menu rebuilds, see the
                // track that was being recorded.
                idTrack = presenter.idTrack;

                // A disconnect during a session with a track offers save or delete in the same way
                // as leaving the screen.
                if(version>0 && idTrack>-1) {
                    askSaveTrack();
                }
                // Reset after the prompt, so a new connection has to call setVersion again before
                // the menu groups return.
                version = 0;
            }
        });
    }

    @Override
    public void setViewGraph() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Reveals the track-specific menu group and hides the help button once a track is
                // displayed.
                menu.setGroupVisible(R.id.group2, true);
                imageButtonHelp.setVisibility(View.GONE);

                // Shows the graph and the map toggle only if the user has not hidden the graph.
                if(graph_set_visible) {
                    findViewById(R.id.fragmentContainerViewGraph).setVisibility(View.VISIBLE);
                    findViewById(R.id.imageButtonMap).setVisibility(View.VISIBLE);
                }

            }
        });
    }

    @Override
    public String showInfoPoint(String info, TrackPoint trackPoint) {

        // The point id is the key for reading and updating the note and for deleting the point.
        final int idPoint = trackPoint.idPoint;

        final String[] result = {""};
        LayoutInflater li = LayoutInflater.from(this);
        View dialogView = li.inflate(R.layout.dialog_note_point, null);

        TextView tvTextInfo = dialogView.findViewById(R.id.tvInfoText);
        final EditText tvTextNote = dialogView.findViewById(R.id.tvNoteText);

        tvTextInfo.setText(info);
        final DatabaseSQLite dataBaseSQLite = new DatabaseSQLite(this);
        // The note as stored when the dialog opened; Close compares the edited text against it.
        final String sNotePoint = dataBaseSQLite.GetNotePoint(idPoint);

        tvTextNote.setText(sNotePoint);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);

        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // If the text is unchanged, Close just dismisses the dialog; otherwise a second
                // dialog asks whether to save.
                if(tvTextNote.getText().toString().contentEquals(sNotePoint))
                {
                    return;
                }

                String message = getString(R.string.msg_save);

                AlertDialog.Builder builder = new AlertDialog.Builder(WriteActivity.this);
                builder.setCancelable(false)
                        .setMessage(message)
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int id) {
                                result[0] = sNotePoint;
                            }
                        })
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int id) {

                                String sNote = tvTextNote.getText().toString();
                                // Saves to the database and also to the in-memory TrackPoint, so
                                // the displayed track matches the stored note.
                                dataBaseSQLite.updateNotePoint(idPoint, sNote);
                                result[0] = sNote;
                                trackPoint.note = sNote;
                            }
                        });

                builder.create().show();
            }
        });

        builder.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                String message = getString(R.string.msg_delete_point);

                AlertDialog.Builder builder = new AlertDialog.Builder(WriteActivity.this);
                builder.setCancelable(false)
                        .setMessage(message)
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int id) {

                            }
                        })
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int id) {

                                // Clears the selection before the presenter deletes the point, so
                                // the index no longer points at the removed entry.
                                selectPoint = -1;
                                presenter.DeletePoint(idPoint);
                            }
                        });

                builder.create().show();
            }
        });

        builder.create().show();

        return result[0];
    }

    /**
     * These statics are shared by every instance in the process: version is set by setVersion and
     * cleared on disconnect, haveApiKey is used by the Yandex setup in onCreate, and
     * geolocationEnabled is set by checkLocationServiceEnabled.
     */
    static int version = 0;
    public static boolean haveApiKey = false;
    public static boolean geolocationEnabled = false;

    @Override
    public boolean onCreateOptionsMenu(Menu m) {

        getMenuInflater().inflate(R.menu.menu_write_track, m);
        menu = m;

        // Копируем иконки предварительно
        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) {
                // mutate() gives the drawable its own state, so the colour filter does not tint
                // other users of the same icon resource.
                drawable.mutate();
                drawable.setColorFilter(getResources().getColor(R.color.colorIconMenu), PorterDuff.Mode.SRC_ATOP);
            }
        }

        // The "online" checkbox shows the preference value that onCreate loaded into the
        // presenter.
        menu.findItem(R.id.itemMenuCheck).setChecked(presenter.checkViewTrack);

        // Group1 needs a connected receiver (version > 0), and group2 needs a track as well. For
        // example, version 1 with idTrack -1 shows group1 only.
        if(version>0)
        {
            menu.setGroupVisible(R.id.group1, true);

            if(idTrack>-1) {
                menu.setGroupVisible(R.id.group2, true);
            }
            else
            {
                menu.setGroupVisible(R.id.group2, false);
            }

        }
        else
        {
            menu.setGroupVisible(R.id.group1, false);
            menu.setGroupVisible(R.id.group2, false);
        }

        return true;
    }

    void generalView(){

        // Used when "online" is switched off: the presenter clears the drawn track and the graph
        // is hidden.
        presenter.clearTrack();

        findViewById(R.id.fragmentContainerViewGraph).setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The edit dialog view is inflated for every item; only the save-as and rename cases use
        // it.
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.dialog_edit_note, null);

        TextView ts = promptsView.findViewById(R.id.tv);
        final EditText userInput = promptsView.findViewById(R.id.input_text);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(promptsView);

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            // Save-as and rename both prefill the track name and store the new text through
            // updateNameTrack; only the label differs.
            case R.id.itemMenuSaveAs:
                String s = presenter.getNameTrack();
                ts.setText(getString(R.string.saveas2));
                userInput.setText(s);

                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String userText = userInput.getText().toString();
                        presenter.updateNameTrack(userText);
                    }
                });

                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });


                builder.create().show();
                return true;
            case R.id.itemMenuRename:
                String s_rename = presenter.getNameTrack();
                ts.setText(getString(R.string.renaming));
                userInput.setText(s_rename);

                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String userText = userInput.getText().toString();
                        presenter.updateNameTrack(userText);
                    }
                });

                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });


                builder.create().show();
                return true;
            case R.id.itemMenuExport:
                exportDB();
                return true;
            case R.id.itemMenuInfo:
                LayoutInflater li_info_track = LayoutInflater.from(this);
                View dialogView = li_info_track.inflate(R.layout.dialog_info_track, null);
                ListView listView = dialogView.findViewById(R.id.listInfoTrack);

                ArrayList<String> listName = new ArrayList<String>();
                CustomAdapterTracks arrAdapter = new CustomAdapterTracks(this, android.R.layout.simple_list_item_1,listName);

                // Shows the presenter's one-line name and date summary as the single row of the
                // list.
                String sInfo = presenter.getNameDateTrackDB();
                listName.add(sInfo);
                listView.setAdapter(arrAdapter);

                AlertDialog.Builder builderInfo_track = new AlertDialog.Builder(this);
                builderInfo_track.setView(dialogView);

                builderInfo_track.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                builderInfo_track.create().show();
                return true;
            case R.id.itemMenuCheck:

                // The checkbox is toggled by hand because the menu does not toggle checkable items
                // on its own.
                if(item.isChecked())
                {
                    item.setChecked(false);
                }
                else
                {
                    item.setChecked(true);
                }

                presenter.checkViewTrack = item.isChecked();

                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Saved with apply(), which writes in the background, so onCreate reads the new
                // value the next time the activity opens.
                editor.putBoolean("online", presenter.checkViewTrack);
                editor.apply();

                // Turning "online" on reopens the track and allows the graph; turning it off
                // clears the track and hides the graph.
                graph_set_visible = presenter.checkViewTrack;
                if (presenter.checkViewTrack) {
                    presenter.OpenTrack();
                } else {
                    generalView();
                }
                return true;
            case R.id.itemPointInfo:
                // Takes the presenter's selected index; the info dialog opens only for a selected
                // point whose info string is longer than one character.
                selectPoint = presenter.selectPoint;
                if(selectPoint>-1) {

                    String s_point = presenter.trackPointArrayList.get(selectPoint).getInfo();
                    if (s_point.length() > 1) {
                        showInfoPoint(s_point, presenter.trackPointArrayList.get(selectPoint));
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Exports the current track to Downloads/StalkerTerminal
    private void exportDB() {
        // Writes the current track to a folder under public Downloads. If storage is not mounted,
        // only an error dialog appears.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/StalkerTerminal");

            // Creates the folder on first use and has the media scanner index it; if mkdirs fails,
            // a toast appears and the isDirectory check below skips the export.
            if (!path.isDirectory()) {
                boolean result = path.mkdirs();

                if (!result) {
                    Log.e("LOG_TAG", "Directory not created " + path.getPath());
                    Toast.makeText(this, "Папка StalkerTerminal не создана", Toast.LENGTH_LONG).show();
                } else {
                    try {

                        MediaScannerConnection.scanFile(WriteActivity.this, new String[]{
                                path.toString()
                        }, null, null);

                    } catch (Exception e) {
                        Toast.makeText(WriteActivity.this, "Save to private external storage failed. Error message is " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }

            }

            if (path.isDirectory()) {

                // Replaces characters that cannot go into file names: "/" becomes a space and ":"
                // becomes "-". For example, "A/B:C" becomes the file "A B-C.track".
                String s = presenter.getNameTrack().replace("/"," ");
                s = s.replace(":", "-");

                File out = new File(path, s + ".track");

                // The presenter writes the file, and the success dialog follows once that call
                // returns.
                presenter.writeFileTrack(out);
                String msg_db = getString(R.string.msg_export_ok);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false)
                        .setMessage(msg_db)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int id) {
                            }
                        });
                builder.create().show();
            }
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write

            String msg_db = getString(R.string.msg_nomemory_export);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false)
                    .setMessage(msg_db)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int id) {

                        }
                    });
            builder.create().show();
        }
    }

    //Тикер для задачи
    Timer timer;
    /**
     * The latest fix copied from TrackService on each tick that has an update.
     */
    Location location;

    /**
     * Runs on the Timer thread once per second. It does work only when TrackService.isUpdate is
     * set, posts the view changes to the UI thread, and then clears the flag.
     */
    class UpdateTimeTask extends TimerTask {
        @Override
        public void run() {
            if(TrackService.isUpdate) {

                // Copied before posting so the UI runnable reads this activity's field rather than
                // the service's static field.
                location = TrackService.location;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Stays "Exception" if the location or its extras are null, because the
                        // lookup below then throws and the exception is caught.
                        String newText = "Exception";

                        try {
                            // Reads the satellite count from the location extras, with 0 if the
                            // key is absent; for example, 12 satellites gives the satellites label
                            // followed by " 12".
                            newText = getText(R.string.sputnik).toString() + " " + location.getExtras().getInt("satellites",0);
                        }catch (Exception ex){
                        }

                        // RTK status and HRMS are added only when TrackService.HRMS is non-zero;
                        // with HRMS of 0 the line shows only the satellite count.
                        if(TrackService.HRMS!=0)
                        {
                            // Maps the RTK code to a label: 1 Single, 2 Diff, 5 Float, 4 Fixed.
                            // Any other code adds no status.
                            switch (TrackService.StatusRTK)
                            {
                                case 1:
                                    newText += "; Status: Single";
                                    break;
                                case 2:
                                    newText += "; Status: Diff";
                                    break;
                                case 5:
                                    newText += "; Status: Float";
                                    break;
                                case 4:
                                    newText += "; Status: Fixed";
                                    break;
                                default:
                                    break;
                            }

                            // Three decimals in the default locale; for example, 0.0126 is shown
                            // as "0.013".
                            String s_HRMS = String.format("%.3f",TrackService.HRMS);
                            newText += "; " + "HRMS(m): "+s_HRMS;

                            tvSputnik.setTextSize(16);
                            tvGNSS.setTextSize(16);
                        }

                        tvSputnik.setText(newText);

                        // Center the map on the first received location
                        if(!firstLocation)
                        {
                            firstLocation = true;
                            // Centres the map on the first fix and only then shows the connect
                            // button and status, so connecting is offered once a location exists.
                            mMap.move(location);
                            btnConnect.setVisibility(View.VISIBLE);
                            tvConnect.setVisibility(View.VISIBLE);
                        }

                        // While the connect button is visible, every tick forces the map container
                        // visible again, which overrides the graph button's hiding.
                        if(btnConnect.getVisibility() == View.VISIBLE) {
                            findViewById(R.id.fragmentContainerViewMap).setVisibility(View.VISIBLE);

                        }
                    }
                });

                // Cleared after posting, so the next tick skips work until TrackService sets the
                // flag again.
                TrackService.isUpdate = false;
            }
        }
    }

}

/*
 * Shows one or more stored tracks on a map and a graph, with the map built on Google Maps or
 * Yandex MapKit by the type_map setting. The activity is the view side of PresenterTrack: it hosts
 * the map and graph fragments, hands their views to the presenter through the fragments'
 * callbacks, and turns presenter requests into dialogs, menu state and distance text. GPS updates
 * run only while navigator mode is on.
 */
package radio_service.ru.ViewTrack;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.jjoe64.graphview.GraphView;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.mapview.MapView;

import java.util.ArrayList;

import radio_service.ru.Database.DatabaseSQLite;
import radio_service.ru.Graph.IGraph;
import radio_service.ru.Maps.GoogleFragment;
import radio_service.ru.Maps.IMaps;
import radio_service.ru.Maps.MapGoogle;
import radio_service.ru.Maps.MapYandex;
import radio_service.ru.Maps.YandexFragment;
import radio_service.ru.R;
import radio_service.ru.Track.TrackPoint;
import radio_service.ru.Tracker.WriteActivity;

/**
 * Map and graph of the tracks whose ids come in the "ID_TRACK" extra.
 */
public class TrackActivity extends AppCompatActivity implements ContractTrack.ViewTrack, IGraph.FragmentGraph, IMaps.MapFragmet {
    /**
     * Receives the track ids right after creation, before the title is read from it.
     */
    PresenterTrack presenter;
    /**
     * Set by onCreateOptionsMenu; showItemMenu needs it, so it is only usable once the options
     * menu has been created.
     */
    Menu menu;
    SharedPreferences sharedPreferences;
    /**
     * For Yandex this is built in onCreate and receives its view later; for Google it is built
     * only when the map fragment reports its view.
     */
    private IMaps mMap;
    private IMaps.IFragment fragment;
    private MapView mapView;
    /**
     * Read once in onCreate; the prefix Google or Yandex decides which fragment is added and
     * whether MapKit gets lifecycle calls.
     */
    private String typeMap = "";
    private LocationManager locationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new PresenterTrack(this, this);
        // The caller passes a serializable list of track ids; the cast assumes it is an ArrayList
        // of Integer.
        presenter.idSelectTrack = (ArrayList<Integer>) getIntent().getSerializableExtra("ID_TRACK");

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        PreferenceManager.setDefaultValues(this, R.xml.root_preferences, false);
        typeMap = sharedPreferences.getString("type_map", "Yandex");

        if (typeMap.startsWith("Google")) {
            // The Google map wrapper is made later, in onCreatedFragmentMapView, once the fragment
            // has a map to give.
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainerViewMap, GoogleFragment.class, null).commit();
        } else {
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainerViewMap, YandexFragment.class, null).commit();
            // The flag is passed as it stands and then set true, so any Yandex map built after
            // this one receives true.
            mMap = new MapYandex(this, WriteActivity.haveApiKey);
            WriteActivity.haveApiKey = true;
        }

        // Commit above only schedules the transaction, so the container it targets exists in this
        // layout by the time it runs.
        setContentView(R.layout.activity_track);
        setTitle(presenter.getNameTrack());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // mapView is set in onCreatedFragmentMapView, which the Yandex fragment must have called
        // before the activity starts; MapKit is started before its view.
        if (typeMap.startsWith("Yandex")) {
            MapKitFactory.getInstance().onStart();
            mapView.onStart();
        }
    }

    @Override
    protected void onStop() {
        // Stopped in the reverse order of onStart, view first, before the superclass call.
        if (typeMap.startsWith("Yandex")) {
            mapView.onStop();
            MapKitFactory.getInstance().onStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Called whether or not updates were ever requested, so a navigator left on stops
        // reporting once the screen is gone.
        locationManager.removeUpdates(locationListener);
        presenter.onDestroy();
    }

    /**
     * Callback from the map fragment once its view exists; it completes the map wrapper and hands
     * it to the presenter.
     */
    @Override
    public void onCreatedFragmentMapView() {
        if (typeMap.startsWith("Google")) {
            fragment = (GoogleFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainerViewMap);
            // The Google wrapper gets the fragment's map fragment; onInitMap is not called here.
            mMap = new MapGoogle(this, fragment.getMapFragment());
            presenter.initMap(mMap);
        } else {
            fragment = (YandexFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainerViewMap);
            mapView = fragment.getMapView();
            ((MapYandex) mMap).setMapView(mapView);
            presenter.initMap(mMap);
            // MapKit has no ready callback: its map is ready once the view is set.
            presenter.onInitMap();
        }
    }

    /**
     * The map's zoom control toggles the graph panel between VISIBLE and GONE, so a second press
     * restores it; onButtonGraphClick does the same for the map panel.
     */
    @Override
    public void onClickZoom() {
        View graph = findViewById(R.id.fragmentContainerViewGraph);
        graph.setVisibility(graph.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClickNavigator() {
        // NAVIGATOR is true while GPS updates are on; this method sets it on start, and on stop
        // leaves the flag to the presenter's StopLocation.
        if (presenter.NAVIGATOR) {
            locationManager.removeUpdates(locationListener);
            presenter.StopLocation();
        } else {
            // Without fine location permission the press does nothing: no request is made here, as
            // MainActivity asks for the permissions at start.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            presenter.NAVIGATOR = true;
            // GPS fixes with a 1000 ms interval and no minimum distance, delivered on this
            // thread's looper.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
        }
    }

    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(@NonNull Location location) {
            // A negative direction keeps the marker's previous one.
            presenter.UpdateLocation(new LatLng(location.getLatitude(), location.getLongitude()),
                    location.hasBearing() ? location.getBearing() : -1);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
        @Override
        public void onProviderEnabled(@NonNull String provider) {
        }
        @Override
        public void onProviderDisabled(@NonNull String provider) {
        }
    };

    @Override
    public void onSelectTypeMap(int idType) {
        presenter.setTypeMap(idType);
    }

    /**
     * Called by GraphFragment at the end of its onViewCreated, with its button and spinner already
     * wired.
     */
    @Override
    public void onCreateGraphView(GraphView graphView) {
        presenter.initGraph(graphView);
    }

    @Override
    public void onButtonGraphClick() {
        View map = findViewById(R.id.fragmentContainerViewMap);
        map.setVisibility(map.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onSelectTypeMeas(int idTypeGraph) {
        presenter.updateGraph(idTypeGraph);
    }

    /**
     * The panel's close button ends the measurement and hides the panel.
     */
    private void setDistanceText(String text) {
        // A new back-press callback is passed on each call; inside it, getInstance is called again
        // with the callback itself to reach the panel's view.
        DistanceFragment distanceFragment = DistanceFragment.getInstance(new IOnBackPressed() {
            @Override
            public boolean onBackPressed() {
                presenter.StopMeasDistance();
                DistanceFragment.getInstance(this).view.setVisibility(View.GONE);
                return true;
            }
        });
        distanceFragment.setTvDistance(text);
    }

    @Override
    public void showDistance(float allDistance, float trackDistance) {
        // String.format uses the default locale, which MainActivity sets from lang, so with ru a
        // distance of 1234.5 reads 1234,50 m.
        setDistanceText("- " + getString(R.string.distance_line) + ": " + String.format("%.2f", allDistance) + " m\n"
                + "- " + getString(R.string.distance_track) + ": " + String.format("%.2f", trackDistance) + " m");
    }

    @Override
    public void showNavigationDistanse(LatLng fromPosition, LatLng toPosition) {
        // The straight distance in metres between the two positions on a spherical Earth, not
        // along the track.
        setDistanceText(getString(R.string.distance_point) + ": "
                + String.format("%.2f", SphericalUtil.computeDistanceBetween(fromPosition, toPosition)) + " m");
    }

    @Override
    public String showInfoPoint(String info, TrackPoint trackPoint) {
        // Kept final for the delete callback, which runs after this method has returned.
        final int idPoint = trackPoint.idPoint;
        LayoutInflater li = LayoutInflater.from(this);
        View dialogView = li.inflate(R.layout.dialog_note_point, null);
        TextView tvTextInfo = dialogView.findViewById(R.id.tvInfoText);
        final EditText tvTextNote = dialogView.findViewById(R.id.tvNoteText);
        tvTextInfo.setText(trackPoint.getInfo());
        // A short-lived connection of its own, closed as soon as the note is read; GetNotePoint
        // gives empty for a missing or null note, so the comparison below always has a string.
        DatabaseSQLite dataBaseSQLite = new DatabaseSQLite(this);
        final String sNotePoint = dataBaseSQLite.GetNotePoint(idPoint);
        dataBaseSQLite.close();
        tvTextNote.setText(sNotePoint);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Unchanged text closes the dialog without asking; any change asks before saving
                // through the presenter.
                if (tvTextNote.getText().toString().contentEquals(sNotePoint)) {
                    return;
                }
                new AlertDialog.Builder(TrackActivity.this)
                        .setCancelable(false)
                        .setMessage(getString(R.string.msg_save))
                        .setNegativeButton(getString(R.string.no), null)
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int id) {
                                presenter.updateNotePoint(tvTextNote.getText().toString());
                            }
                        })
                        .create().show();
            }
        });
        // The dialog's negative button is Delete, and it also asks for confirmation before the
        // presenter removes the point by id.
        builder.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new AlertDialog.Builder(TrackActivity.this)
                        .setCancelable(false)
                        .setMessage(getString(R.string.msg_delete_point))
                        .setNegativeButton(getString(R.string.no), null)
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int id) {
                                presenter.DeletePoint(idPoint);
                            }
                        })
                        .create().show();
            }
        });
        builder.create().show();
        // Returns the note as read on opening; edits made in the dialog happen later and are not
        // reflected here.
        return sNotePoint;
    }

    @Override
    public void showItemMenu(boolean state) {
        menu.setGroupVisible(R.id.groupPoint, state);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        getMenuInflater().inflate(R.menu.menu_track, m);
        menu = m;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.itemPointInfo:
                // selectPoint is -1 while no point is selected, so these items do nothing then.
                if (presenter.selectPoint > -1) {
                    showInfoPoint("", presenter.trackPointArrayList.get(presenter.selectPoint));
                }
                return true;
            case R.id.itemMenuDistance:
                if (presenter.selectPoint > -1) {
                    presenter.StartMeasDistance();
                }
                return true;
            case R.id.itemMenuRename:
                View promptsView = LayoutInflater.from(this).inflate(R.layout.dialog_edit_note, null);
                ((TextView) promptsView.findViewById(R.id.tv)).setText(getString(R.string.renaming));
                final EditText userInput = promptsView.findViewById(R.id.input_text);
                // The field starts with the current name; the title is re-read from the presenter
                // after the update, so it shows what was stored.
                userInput.setText(presenter.getNameTrack());
                new AlertDialog.Builder(this)
                        .setView(promptsView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                presenter.updateNameTrack(userInput.getText().toString());
                                setTitle(presenter.getNameTrack());
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create().show();
                return true;
            case R.id.itemMenuInfo:
                new AlertDialog.Builder(this)
                        .setMessage(presenter.getInfoTrackDB())
                        .setPositiveButton(R.string.close, null)
                        .create().show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}

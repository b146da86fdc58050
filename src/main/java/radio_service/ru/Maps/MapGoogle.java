/*
 * Implements IMaps on a GoogleMap, which arrives asynchronously; onMapReady sets the hybrid type,
 * registers this class for clicks and calls onInitMap, so addListener must be called before then.
 * Track points added with addMarker become markers whose z-index equals their slot in arrayMarker,
 * and a marker click reports that slot as the track index. The same points feed the track polyline
 * that showAllTrack and updateViewTrack rebuild. showMyLocation keeps a separate own-location
 * marker and a two-point navigator line from the previous position.
 */
package radio_service.ru.Maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;

import radio_service.ru.R;
import radio_service.ru.Track.TrackPoint;

public class MapGoogle implements
        IMaps,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMapLongClickListener,
        GoogleMap.OnMapClickListener,
        OnMapReadyCallback
{


    private static final String TAG = "MapGoogle";
    private Context context;
    private GoogleMap mMap;
    /**
     * Options for the track line; addMarker appends each point to it and draws it again.
     */
    private PolylineOptions line;

    PolylineOptions lineNav;
    Polyline lineNavigator;
    IMaps.MapListener mapListener;
    /**
     * Marker made by the latest addMarker call that had a point; addMarker returns it for a null
     * point as well.
     */
    IMarker marker;
    ArrayList<IMarker> arrayMarker;
    /**
     * Own-location marker from showMyLocation, kept apart from the track markers.
     */
    Marker myMarker;
    boolean visibleMarker=true;
    int selectPoint =-1;

    private ArrayList<TrackPoint> trackPointArrayList;

    /**
     * The map arrives later through onMapReady, so mMap stays null until then.
     */
    public MapGoogle(Context context, SupportMapFragment mapFragment){

        this.context = context;
        mapFragment.getMapAsync(this);

        arrayMarker = new ArrayList<>();
        trackPointArrayList = new ArrayList<>();
        newLine();
    }

    public void addListener(MapListener mapListener){
        this.mapListener = mapListener;
    }

    /**
     * Starts with empty options; polylines already added to the map stay there.
     */
    private void newLine() {
        line = new PolylineOptions();
        line.
                width(4).
                color(context.getColor(R.color.colorLineTrack));
    }



    @Override
    public void setMapType(int type) {
        // Ignored until the map is ready.
        if (mMap!=null)
            mMap.setMapType(type);
    }

    @Override
    public void clear() {
        // mMap.clear removes every marker and polyline on the map, including the location marker
        // and navigator line drawn there, so the next showMyLocation draws them anew.
        arrayMarker.clear();
        if (mMap!=null)
            mMap.clear();
        myMarker = null;
        lineNavigator = null;
        // The next addMarker starts a fresh line.
        newLine();
    }

    @Override
    public void move(Location lc) {
        // Centres on the location at zoom 14; the LatLng overload uses zoom 10.
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(lc.getLatitude(),lc.getLongitude()))
                .zoom(14)
                .build();
        if (mMap!=null)
        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    @Override
    public IMarker addMarker(LatLng p) {

        if (p != null) {
            // Uses mMap directly, so the map must be ready. The z-index is the marker's slot in
            // arrayMarker, and each call adds another polyline with all points so far over the
            // earlier ones.
            marker = new MarkerGoogle( mMap.addMarker(
                    new MarkerOptions()
                    .position(p)
                    .zIndex(arrayMarker.size())));
            arrayMarker.add( marker);
            line.add(p);
            mMap.addPolyline(line);

        } else {

            // A null slot keeps the later z-indices equal to their list positions.
            arrayMarker.add(null);
        }
        return marker;
    }


    public void move(LatLng point) {
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(point)
                .zoom(10) // Sets the zoom
                .build();

        if (mMap!=null)
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        mMap.setOnMarkerClickListener(this);
        mMap.setOnMapLongClickListener(this);
        mMap.setOnMapClickListener(this);

        // Without location permission the my-location layer stays off.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

        } else
            mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setCompassEnabled(false);

        mapListener.onInitMap();

    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // The own-location marker is no track point.
        if (!marker.equals(myMarker)) mapListener.onClickMarkerMap((int) marker.getZIndex());
        // Returning false keeps the map's default marker behaviour: the camera moves and the info
        // window shows.
        return false;
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        mapListener.onLongTapMap();
    }

    @Override
    public void onMapClick(LatLng latLng) {
        mapListener.onTapMap();
    }

    @Override
    public void showAllTrack() {
        // Needs the map to be ready. It redraws the line from the non-null markers and fits the
        // camera to their bounds, using the full screen width, half the height and 10 pixels of
        // padding; the catch also covers the case where every slot is null, since bounds cannot be
        // built from no points.
        LatLngBounds.Builder latLngBuilder  = new LatLngBounds.Builder();
        if (arrayMarker.size()<1){
            return;
        } else {
            newLine();
            for (IMarker marker: arrayMarker
            ) {
                if (marker != null) {
                    latLngBuilder.include(marker.getLatLng());
                    line.add(marker.getLatLng());
                }
            }
            try {
                mMap.addPolyline(line);
                LatLngBounds bounds = latLngBuilder.build();
                LatLng c = bounds.getCenter();
                // Расширение границ вокруг центра трека
                latLngBuilder.include(new LatLng(c.latitude - 0.00100000004749745130, c.longitude - 0.0010000000474974513));
                latLngBuilder.include(new LatLng(c.latitude + 0.00100000004749745130, c.longitude + 0.0010000000474974513));
                LatLngBounds sToBounds = latLngBuilder.build();
                int mapboxPadding = 10;
                int widthPixels = context.getResources().getDisplayMetrics().widthPixels;
                int heightPixels = context.getResources().getDisplayMetrics().heightPixels/2;
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(sToBounds, widthPixels, heightPixels, mapboxPadding));
            } catch (Exception e){
            }
        }
    }

    @Override
    public void updateViewTrack() {
        // Rebuilds the line as showAllTrack does but leaves the camera alone; each call adds
        // another polyline over the earlier ones.
        if (arrayMarker.size()<1){
            return;
        } else {
            newLine();
            for (IMarker marker : arrayMarker
            ) {
                if (marker != null)
                    line.add(marker.getLatLng());
            }
            mMap.addPolyline(line);
        }
    }

    @Override
    public void setCompassEnabled(boolean enable) {
        // Switches the my-location button and the compass together; needs the map to be ready.
        mMap.getUiSettings().setMyLocationButtonEnabled(enable);
        mMap.getUiSettings().setCompassEnabled(enable);
    }

    private void setVisibleMarker(boolean visible){
        for (int i = 0; i < trackPointArrayList.size(); i++){
            if (trackPointArrayList.get(i).marker!=null)
                trackPointArrayList.get(i).marker.setVisible(visible);
        }
    }

    @Override
    public void showMyLocation(LatLng myPoint, LatLng oldPoint, float dir) {

        // Normalises the heading to [0, 360). For example, -90 becomes 270. With no oldPoint there
        // is no heading, and 0 is used.
        float heading = oldPoint == null ? 0 : ((float) SphericalUtil.computeHeading(myPoint, oldPoint)+360)%360;


        // The marker is made once and afterwards only moved, so its rotation carries over between
        // calls.
        if (myMarker==null){
            myMarker = mMap.addMarker(new MarkerOptions().position(myPoint).title("").flat(true));
            myMarker.setTag("myMarker");
        } else {
            myMarker.setPosition(myPoint);
        }
        // The icon is red when the new heading differs from the current rotation by more than 15
        // degrees and blue otherwise; the check runs before dir updates the rotation, e.g. heading
        // 100 against rotation 80 gives 20, so red.
        if (Math.abs(heading - myMarker.getRotation()) >15) {
            myMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_navigation_red));
        } else {
            myMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_navigation_blue));
        }


        // A negative dir keeps the previous rotation.
        if (dir >= 0)
            myMarker.setRotation(dir);

        // Only one navigator segment shows: the old one is removed first, and a new one from
        // oldPoint to myPoint is drawn only when oldPoint exists.
        if (lineNavigator!=null) lineNavigator.remove();
        lineNav = new PolylineOptions();
        lineNav.width(4).color(context.getColor(R.color.colorLineNavigator));

        if (oldPoint == null) {
            return;
        }
        lineNav.add(oldPoint, myPoint);
        lineNavigator = mMap.addPolyline(lineNav);

    }


    @Override
    public void clearMyLocation() {
        // Nulling both makes the next showMyLocation create a new marker and line.
        if (lineNavigator!=null) {
            lineNavigator.remove();
            lineNavigator = null;
        }
        if (myMarker!=null) {
            myMarker.remove();
            myMarker = null;
        }
    }


}

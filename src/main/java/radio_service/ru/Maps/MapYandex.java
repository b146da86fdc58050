/*
 * Implements the app's map interface on MapKit: it draws a track as tappable placemarks joined by
 * a polyline, frames the whole track on screen, and shows the user's position with a direction
 * line. setMapView must run before the drawing and camera methods, because it supplies the map and
 * user-location layer and registers this object for map input. addListener must run before any tap
 * arrives, since the tap callbacks call the listener directly. Each placemark's z-index equals its
 * slot in arrayMarker, which is how a marker tap is turned back into a track index.
 */
package radio_service.ru.Maps;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;
import com.yandex.mapkit.Animation;
import com.yandex.mapkit.MapKit;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.ScreenRect;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Geometry;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.map.InputListener;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.MapObjectTapListener;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.map.PolylineMapObject;
import com.yandex.mapkit.map.RotationType;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.mapkit.user_location.UserLocationLayer;
import com.yandex.runtime.image.ImageProvider;

import java.util.ArrayList;
import java.util.List;

import radio_service.ru.R;
import radio_service.ru.Track.TrackPoint;

public class MapYandex implements IMaps, InputListener {
    Map map;
    MapKit mapKit;
    UserLocationLayer userLocationLayer;
    MapView mapView;
    Context context;
    IMaps.MapListener mapListener;
    /**
     * Last marker created by addMarker; it is returned again when a call gets a null position.
     */
    IMarker marker;
    PlacemarkMapObject myMarker;
    PolylineMapObject polyline;
    PolylineMapObject lineNavigator;
    /**
     * Points of the non-null markers in insertion order; the track polyline is built from this
     * list.
     */
    List<Point> pointList;

    private ArrayList<TrackPoint> trackPointArrayList;
    /**
     * One entry per addMarker call, null when that call had no coordinates, so list positions
     * match the track's point indexes.
     */
    ArrayList<IMarker> arrayMarker;
    boolean visibleMarker=true;
    int selectPoint=-1;

    /**
     * When isOnline is false, the API key is set and MapKit is initialized here, before any
     * MapView can use it.
     */
    public MapYandex(Context context,boolean isOnline){
        this.context=context;
        if (!isOnline) {
            MapKitFactory.setApiKey("YOUR_MAPKIT_API_KEY");
            MapKitFactory.initialize(context);
        }
        arrayMarker=new ArrayList<>();
        pointList=new ArrayList<>();
    }

    @Override
    public void addListener(IMaps.MapListener mapListener) {
        this.mapListener = mapListener;
    }

    @Override
    public void updateViewTrack() {

    }

    /**
     * Takes the map from the given view, creates a visible user-location layer on the same window,
     * and registers this class as input listener so onMapTap and onMapLongTap fire.
     */
    public void setMapView(MapView mapView) {
        this.mapView = mapView;
        map = mapView.getMapWindow().getMap();
        mapKit = MapKitFactory.getInstance();
        userLocationLayer = mapKit.createUserLocationLayer(mapView.getMapWindow());
        userLocationLayer.setVisible(true);
        map.addInputListener(this);
    }

    @Override
    public void clear() {
        arrayMarker.clear();
        map.getMapObjects().clear();
        pointList.clear();
        // The location marker and navigator line went with them; showMyLocation makes new ones.
        myMarker = null;
        lineNavigator = null;

    }

    @Override
    public void move(Location location) {
        // Jumps at once, with duration 0, to zoom 15 with no tilt and north up.
        map.move(
                new CameraPosition(new Point(location.getLatitude(), location.getLongitude()), 15, 0, 0),
                new Animation(Animation.Type.SMOOTH, 0),
                null
        );
    }
    public void move(LatLng latlng) {
        // Same view as move(Location), but animated over one second.
        map.move(
                new CameraPosition(new Point(latlng.latitude, latlng.longitude), 15, 0, 0),
                new Animation(Animation.Type.SMOOTH, 1),
                null
        );
    }
    @Override
    public IMarker addMarker(LatLng latLng) {
        if (latLng!=null) {
            Point point=new Point(latLng.latitude,latLng.longitude);
            PlacemarkMapObject placemarkMapObject = map.getMapObjects().addPlacemark(point);
            // The z-index is the marker's position in arrayMarker before it is appended, so the
            // tap listener can read it back as an index; after two markers and one null entry, the
            // next marker gets z-index 3.
            placemarkMapObject.setZIndex(arrayMarker.size());
            placemarkMapObject.addTapListener(mapObjectTapListener);

            marker = new MarkerYandex(context,placemarkMapObject);
            arrayMarker.add(marker);

            pointList.add(point);
            // A new polyline object is added through every point gathered so far, in the track
            // colour with stroke width 4.
            Polyline polyline_mapkit = new Polyline(pointList);
            polyline = map.getMapObjects().addPolyline(polyline_mapkit);
            polyline.setStrokeWidth(4);
            polyline.setStrokeColor(context.getColor(R.color.colorLineTrack));
        }
        else
            arrayMarker.add(null);
        return marker;
    }

    @Override
    public void onMapTap(Map map, Point point) {
        // The tap is forwarded without its position; mapListener must already be set.
        mapListener.onTapMap();
    }

    @Override
    public void onMapLongTap(Map map, Point point) {
        mapListener.onLongTapMap();
    }
    @Override
    public void showAllTrack() {
        // Only non-null markers are included. With none, build() throws IllegalStateException and
        // the empty catch leaves the camera where it was.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (IMarker m:arrayMarker){
            if (m!=null)
                builder.include(m.getLatLng());
        }
        try {
            builder.build().getCenter();

            LatLngBounds b=builder.build();
            int width=mapView.getMapWindow().width();
            int height=mapView.getMapWindow().height();
            BoundingBox boundingBox=new BoundingBox(new Point(b.southwest.latitude,b.southwest.longitude),new Point(b.northeast.latitude,b.northeast.longitude));
            // The box is fitted into the rectangle from (0,0) to (width, height/2), so the track
            // is framed in the top half of the view.
            CameraPosition cameraPosition=map.cameraPosition(Geometry.fromBoundingBox(boundingBox),new ScreenRect(new ScreenPoint(0,0),new ScreenPoint(width,height/2)));
            // Keeps only target and zoom from the fitted position, resetting tilt and azimuth to 0
            // before the one-second move.
            CameraPosition cameraPosition1=new CameraPosition(cameraPosition.getTarget(),cameraPosition.getZoom(),0,0);
            map.move(cameraPosition1,new Animation(Animation.Type.SMOOTH, 1),null);
        } catch (Exception e){};
    }

    @Override
    public void setCompassEnabled(boolean isEnabled) {
        // Toggles the whole user-location layer.
        userLocationLayer.setVisible(isEnabled);
    }

    private void setVisibleMarker(boolean visible){
        for (int i=0;i<arrayMarker.size();i++)
            arrayMarker.get(i).setVisible(visible);
    }
    @Override
    public void setMapType(int type) {

    }

    @Override
    public void showMyLocation(LatLng latLng, LatLng latLng_2, float direct){
        // This local list shadows the track field and holds just the two ends of the navigator
        // line, from latLng to latLng_2.
        List<Point> pointList = new ArrayList<Point>();
        pointList.add(new Point(latLng.latitude, latLng.longitude));
        pointList.add(new Point(latLng_2.latitude, latLng_2.longitude));
        Polyline polyline_mapkit= new Polyline(pointList);
        // The line and placemark are created once and then moved with setGeometry, so repeated
        // calls don't stack objects; clear and clearMyLocation set them to null to force
        // re-creation.
        if (lineNavigator == null) {
            lineNavigator = map.getMapObjects().addPolyline(polyline_mapkit);
            lineNavigator.setStrokeWidth(4);
            lineNavigator.setStrokeColor(context.getColor(R.color.colorLineNavigator));
        }
        else {
            lineNavigator.setGeometry(polyline_mapkit);
        }
        Point point=new Point(latLng.latitude,latLng.longitude);
        // computeHeading gives -180 to 180 degrees; adding 360 and taking the remainder maps it to
        // 0 to 360, so -90 becomes 270 and 45 stays 45.
        float azimuth=(float)SphericalUtil.computeHeading(latLng,latLng_2);
        azimuth=(azimuth+360)%360;
        if (myMarker == null)
            myMarker = map.getMapObjects().addPlacemark(point);
        else
            myMarker.setGeometry(point);
        // The icon is chosen before direct is applied, so the heading to latLng_2 is compared with
        // the direction from the previous call: 270 against a stored 250 differs by 20 and gives
        // red, within 15 gives blue. The plain difference does not wrap, so 359 against 1 counts
        // as 358.
        if (Math.abs(azimuth-myMarker.getDirection())>15) {
            ImageProvider imageProvider = ImageProvider.fromResource(context, R.drawable.ic_navigation_red);
            myMarker.setIcon(imageProvider);
        }
        else {
            ImageProvider imageProvider = ImageProvider.fromResource(context, R.drawable.ic_navigation_blue);
            myMarker.setIcon(imageProvider);
        }
        // ROTATE lets setDirection turn the icon; a negative direct keeps the previous direction.
        myMarker.setIconStyle(new IconStyle().setRotationType(RotationType.ROTATE));
        if (direct>=0)
            myMarker.setDirection(direct);
    }
    @Override
    public void clearMyLocation() {
        // Removes only the location placemark and navigator line, leaving the track in place.
        if (myMarker!=null){
            map.getMapObjects().remove(myMarker);
            myMarker=null;
        }
        if (lineNavigator!=null){
            map.getMapObjects().remove(lineNavigator);
            lineNavigator=null;
        }
    }
    /**
     * Shared by every track placemark: the z-index set in addMarker is cast back to the marker's
     * index, and returning true marks the tap as handled.
     */
    private MapObjectTapListener mapObjectTapListener = new MapObjectTapListener() {
        @Override
        public boolean onMapObjectTap(MapObject mapObject, Point point) {
            mapListener.onClickMarkerMap((int)mapObject.getZIndex());
            return true;
        }
    };
}

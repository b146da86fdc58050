/* Stand-in for Yandex MapKit, a map renderer that no package registry serves: it keeps what it is
 * given so that it can be read back, calls its listeners, and draws nothing. */
package com.yandex.mapkit.map;

import com.yandex.mapkit.Animation;
import com.yandex.mapkit.ScreenRect;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Geometry;
import com.yandex.mapkit.geometry.Point;

import java.util.ArrayList;
import java.util.List;

public class Map {
    public interface CameraCallback {
        void onMoveFinished(boolean completed);
    }

    private final MapObjectCollection mapObjects = new MapObjectCollection();
    private final List<InputListener> inputListeners = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new Point(0, 0), 1, 0, 0);

    public MapObjectCollection getMapObjects() { return mapObjects; }
    public void addInputListener(InputListener listener) { inputListeners.add(listener); }
    public CameraPosition getCameraPosition() { return cameraPosition; }

    public void move(CameraPosition position, Animation animation, CameraCallback callback) {
        cameraPosition = position;
        if (callback != null) callback.onMoveFinished(true);
    }

    /**
     * The camera that shows the box inside the rect: its centre, and the zoom at which the box's
     * larger side in 256-pixel Web Mercator tiles fits the rect.
     */
    public CameraPosition cameraPosition(Geometry geometry, ScreenRect rect) {
        BoundingBox box = geometry.boundingBox;
        double lat = (box.southWest.getLatitude() + box.northEast.getLatitude()) / 2;
        double lon = (box.southWest.getLongitude() + box.northEast.getLongitude()) / 2;
        double width = rect.bottomRight.x - rect.topLeft.x;
        double height = rect.bottomRight.y - rect.topLeft.y;
        double spanX = (box.northEast.getLongitude() - box.southWest.getLongitude()) / 360;
        double spanY = Math.abs(mercatorY(box.northEast.getLatitude()) - mercatorY(box.southWest.getLatitude()));
        double zoom = 21;
        if (spanX > 0) zoom = Math.min(zoom, log2(width / (256 * spanX)));
        if (spanY > 0) zoom = Math.min(zoom, log2(height / (256 * spanY)));
        return new CameraPosition(new Point(lat, lon), (float) Math.max(0, zoom), cameraPosition.getAzimuth(), cameraPosition.getTilt());
    }

    /** What a finger on the map away from its objects does: the input listeners are told. */
    public void tap(Point point) {
        for (InputListener listener : new ArrayList<>(inputListeners)) listener.onMapTap(this, point);
    }

    public void longTap(Point point) {
        for (InputListener listener : new ArrayList<>(inputListeners)) listener.onMapLongTap(this, point);
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double log2(double x) { return Math.log(x) / Math.log(2); }
}

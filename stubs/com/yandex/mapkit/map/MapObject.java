/* Stand-in for Yandex MapKit, a map renderer that no package registry serves: it keeps what it is
 * given so that it can be read back, calls its listeners, and draws nothing. */
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;

import java.util.ArrayList;
import java.util.List;

public class MapObject {
    private float zIndex;
    private boolean visible = true;
    private final List<MapObjectTapListener> tapListeners = new ArrayList<>();

    public float getZIndex() { return zIndex; }
    public void setZIndex(float zIndex) { this.zIndex = zIndex; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public void addTapListener(MapObjectTapListener listener) { tapListeners.add(listener); }

    /** What a finger on this object does: its tap listeners are asked until one handles it. */
    public boolean tap(Point point) {
        for (MapObjectTapListener listener : tapListeners) {
            if (listener.onMapObjectTap(this, point)) return true;
        }
        return false;
    }
}

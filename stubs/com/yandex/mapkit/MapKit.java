/* Stand-in for Yandex MapKit, a map renderer that no package registry serves: it keeps what it is
 * given so that it can be read back, calls its listeners, and draws nothing. */
package com.yandex.mapkit;

import com.yandex.mapkit.map.MapWindow;
import com.yandex.mapkit.user_location.UserLocationLayer;

public class MapKit {
    public boolean started;

    public UserLocationLayer createUserLocationLayer(MapWindow mapWindow) {
        return new UserLocationLayer();
    }

    public void onStart() { started = true; }
    public void onStop() { started = false; }
}

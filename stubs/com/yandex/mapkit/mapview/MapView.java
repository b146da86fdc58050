/* Stand-in for Yandex MapKit, a map renderer that no package registry serves: it keeps what it is
 * given so that it can be read back, calls its listeners, and draws nothing. */
package com.yandex.mapkit.mapview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.yandex.mapkit.map.MapWindow;

public class MapView extends View {
    private final MapWindow mapWindow = new MapWindow(this);
    public boolean started;

    public MapView(Context context, AttributeSet attrs) { super(context, attrs); }

    public MapWindow getMapWindow() { return mapWindow; }
    public void onStart() { started = true; }
    public void onStop() { started = false; }
}

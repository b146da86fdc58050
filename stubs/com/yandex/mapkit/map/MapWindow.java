/* Stand-in for Yandex MapKit, a map renderer that no package registry serves: it keeps what it is
 * given so that it can be read back, calls its listeners, and draws nothing. */
package com.yandex.mapkit.map;

import android.view.View;

public class MapWindow {
    private final View view;
    private final Map map = new Map();

    public MapWindow(View view) { this.view = view; }

    public Map getMap() { return map; }
    public int width() { return view.getWidth(); }
    public int height() { return view.getHeight(); }
}

/* Stand-in for Yandex MapKit, a map renderer that no package registry serves: it keeps what it is
 * given so that it can be read back, calls its listeners, and draws nothing. */
package com.yandex.mapkit;

public class ScreenPoint {
    public final float x;
    public final float y;

    public ScreenPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}

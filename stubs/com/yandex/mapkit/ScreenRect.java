/* Stand-in for Yandex MapKit, a map renderer that no package registry serves: it keeps what it is
 * given so that it can be read back, calls its listeners, and draws nothing. */
package com.yandex.mapkit;

public class ScreenRect {
    public final ScreenPoint topLeft;
    public final ScreenPoint bottomRight;

    public ScreenRect(ScreenPoint topLeft, ScreenPoint bottomRight) {
        this.topLeft = topLeft;
        this.bottomRight = bottomRight;
    }
}

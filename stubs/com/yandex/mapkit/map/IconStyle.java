/* Stand-in for Yandex MapKit, a map renderer that no package registry serves: it keeps what it is
 * given so that it can be read back, calls its listeners, and draws nothing. */
package com.yandex.mapkit.map;

import android.graphics.PointF;

public class IconStyle {
    public PointF anchor;
    public RotationType rotationType;
    public Float zIndex;
    public Float scale;

    public IconStyle setAnchor(PointF anchor) { this.anchor = anchor; return this; }
    public IconStyle setRotationType(RotationType rotationType) { this.rotationType = rotationType; return this; }
    public IconStyle setZIndex(Float zIndex) { this.zIndex = zIndex; return this; }
    public IconStyle setScale(Float scale) { this.scale = scale; return this; }
}

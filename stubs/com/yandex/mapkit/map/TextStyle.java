/* Stand-in for Yandex MapKit, a map renderer that no package registry serves: it keeps what it is
 * given so that it can be read back, calls its listeners, and draws nothing. */
package com.yandex.mapkit.map;

public class TextStyle {
    public enum Placement { CENTER, LEFT, RIGHT, TOP, BOTTOM }

    public final float size;
    public final Integer color;
    public final Integer outlineColor;
    public final Placement placement;
    public final float offset;
    public final boolean offsetFromIcon;
    public final boolean textOptional;

    public TextStyle(float size, Integer color, Integer outlineColor, Placement placement,
                     float offset, boolean offsetFromIcon, boolean textOptional) {
        this.size = size;
        this.color = color;
        this.outlineColor = outlineColor;
        this.placement = placement;
        this.offset = offset;
        this.offsetFromIcon = offsetFromIcon;
        this.textOptional = textOptional;
    }
}

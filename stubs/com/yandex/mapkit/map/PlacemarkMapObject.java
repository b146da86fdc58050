/* Stand-in for Yandex MapKit, a map renderer that no package registry serves: it keeps what it is
 * given so that it can be read back, calls its listeners, and draws nothing. */
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;
import com.yandex.runtime.image.ImageProvider;

public class PlacemarkMapObject extends MapObject {
    private Point geometry;
    private String text = "";
    private TextStyle textStyle;
    private ImageProvider icon;
    private IconStyle iconStyle = new IconStyle();
    private float direction;

    PlacemarkMapObject(Point geometry) { this.geometry = geometry; }

    public Point getGeometry() { return geometry; }
    public void setGeometry(Point geometry) { this.geometry = geometry; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public TextStyle getTextStyle() { return textStyle; }
    public void setTextStyle(TextStyle textStyle) { this.textStyle = textStyle; }
    public ImageProvider getIcon() { return icon; }
    public void setIcon(ImageProvider icon) { this.icon = icon; }
    public void setIcon(ImageProvider icon, IconStyle style) { this.icon = icon; this.iconStyle = style; }
    public IconStyle getIconStyle() { return iconStyle; }
    public void setIconStyle(IconStyle style) { this.iconStyle = style; }
    public float getDirection() { return direction; }
    public void setDirection(float direction) { this.direction = direction; }
}

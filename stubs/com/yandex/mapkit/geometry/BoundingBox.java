/* Stand-in for Yandex MapKit, a map renderer that no package registry serves: it keeps what it is
 * given so that it can be read back, calls its listeners, and draws nothing. */
package com.yandex.mapkit.geometry;

public class BoundingBox {
    public final Point southWest;
    public final Point northEast;

    public BoundingBox(Point southWest, Point northEast) {
        this.southWest = southWest;
        this.northEast = northEast;
    }
}

/* Stand-in for Yandex MapKit, a map renderer that no package registry serves: it keeps what it is
 * given so that it can be read back, calls its listeners, and draws nothing. */
package com.yandex.mapkit.geometry;

public class Geometry {
    public final BoundingBox boundingBox;

    private Geometry(BoundingBox boundingBox) { this.boundingBox = boundingBox; }

    public static Geometry fromBoundingBox(BoundingBox boundingBox) { return new Geometry(boundingBox); }
}

/* Stand-in for Yandex MapKit, a map renderer that no package registry serves: it keeps what it is
 * given so that it can be read back, calls its listeners, and draws nothing. */
package com.yandex.mapkit;

public class Animation {
    public enum Type { SMOOTH, LINEAR }

    public final Type type;
    public final float duration;

    public Animation(Type type, float duration) {
        this.type = type;
        this.duration = duration;
    }
}

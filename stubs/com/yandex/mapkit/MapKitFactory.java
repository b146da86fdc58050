/* Stand-in for Yandex MapKit, a map renderer that no package registry serves: it keeps what it is
 * given so that it can be read back, calls its listeners, and draws nothing. */
package com.yandex.mapkit;

import android.content.Context;

public class MapKitFactory {
    public static String apiKey;
    private static MapKit instance;

    public static void setApiKey(String key) { apiKey = key; }

    public static void initialize(Context context) { instance = new MapKit(); }

    public static MapKit getInstance() { return instance; }
}

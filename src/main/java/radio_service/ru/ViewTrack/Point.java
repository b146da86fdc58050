/*
 * A plain holder for one point's signal values and its map Marker. Track collects these objects in
 * the order they are added.
 */
package radio_service.ru.ViewTrack;

import com.google.android.gms.maps.model.Marker;

public class Point
{
    int idSignal;
    String metkaSignal;
    String nameSignal;
    int polarSignal;
    double measSignal;
    int napravSignal;
    double maxSignal;
    double minSignal;
    double sensorSignal;
    double glubinaSignal;
    double currentSignal;
    double phasaSignal;
    public Marker marker;
}

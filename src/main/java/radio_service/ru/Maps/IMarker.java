/*
 * Wraps one track marker: its title, icon, visibility, info window, track index and position.
 */
package radio_service.ru.Maps;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;

public interface IMarker {
    void setTitle(String text);
    void setVisible(boolean visible);
    void setIcon(Bitmap bitmap);
    void setIndex(int index);
    void hideInfoWindow();
    void showInfoWindow();
    boolean isInfoWindowShown();
    LatLng getLatLng();

}

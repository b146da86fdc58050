/*
 * Adapts one Google Maps Marker to the IMarker interface, so map code can title, show, hide,
 * restyle and locate markers without the Google type; every method except setIndex passes straight
 * through to the wrapped marker.
 */
package radio_service.ru.Maps;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Wraps one Google map marker behind IMarker.
 */
public class MarkerGoogle implements IMarker {
    Marker marker;
    private int index;

    MarkerGoogle(Marker marker) {
        this.marker = marker;
    }

    @Override
    public void setTitle(String text) {
        marker.setTitle(text);
    }

    @Override
    public void setVisible(boolean visible) {
        marker.setVisible(visible);
    }

    @Override
    public void setIcon(Bitmap bitmap) {
        // Each call builds a new descriptor from the given bitmap.
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
    }

    @Override
    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public void hideInfoWindow() {
        marker.hideInfoWindow();
    }

    @Override
    public void showInfoWindow() {
        marker.showInfoWindow();
    }

    @Override
    public boolean isInfoWindowShown() {
        return marker.isInfoWindowShown();
    }

    @Override
    public LatLng getLatLng() {
        // Read from the wrapped marker on each call, so it follows any later move of the marker.
        return marker.getPosition();
    }
}

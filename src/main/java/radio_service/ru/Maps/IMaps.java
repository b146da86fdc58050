/*
 * Abstracts the map used for a track: markers joined by a line, an own-location marker with a
 * navigator line, camera moves and the map type. IFragment is what the hosting fragment exposes,
 * MapListener carries map taps and marker clicks by track index, and MapFragmet carries the
 * fragment's button and spinner events.
 */
package radio_service.ru.Maps;

import android.location.Location;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.yandex.mapkit.mapview.MapView;

public interface IMaps {

    void addListener(MapListener listener);
    void setCompassEnabled(boolean enable);
    void move(Location lc);
    IMarker addMarker(LatLng p);
    void setMapType(int type);
    void showAllTrack();
    void updateViewTrack();
    void clear();

    void showMyLocation(LatLng myLc, LatLng p, float rot);
    void clearMyLocation();

    interface IFragment {
        MapView getMapView();
        SupportMapFragment getMapFragment();
        void setVisibleButtonZoom(int visibility);
    }

    interface MapListener{
        void onInitMap();
        void onTapMap();
        void onLongTapMap();
        void onClickMarkerMap(int index);
    }

    interface MapFragmet{
        void onCreatedFragmentMapView();
        void onClickZoom();
        void onClickNavigator();
        void onSelectTypeMap(int id);
    }
}

/*
 * Declares the two roles of the track screen: the view that shows distances, point info and the
 * menu item, and the presenter.
 */
package radio_service.ru.ViewTrack;

import com.google.android.gms.maps.model.LatLng;

import radio_service.ru.Track.TrackPoint;

public interface ContractTrack {

    interface ViewTrack {
        void showDistance(float allDistance, float trackDistance);
        void showNavigationDistanse(LatLng fromPosition, LatLng toPosition);
        String showInfoPoint(String info, TrackPoint trackPoint);
        void showItemMenu(boolean state);
    }


    interface PresenterTrack {

    }

}

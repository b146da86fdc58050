/*
 * Declares three roles: the view the presenter drives, the presenter that the Bluetooth service
 * calls back with received lines and link changes, and an empty type the service implements.
 */
package radio_service.ru.Tracker;

import radio_service.ru.Track.TrackPoint;

public interface ContractTracker {

    interface ViewTracker {
        void showItemMenu(boolean b);

        String showInfoPoint(String info, TrackPoint trackPoint);

        void askNewTrack(String pointData);

        void setViewGraph();

        void enableBluetooth();

        void startBluetooth();

        void connectBluetooth();

        void disconnectBluetooth();

        void setVersion(String version);

    }

    interface PresenterTracker {

        /**
         * Receives one raw line starting with "$RS", called from the service's reading thread.
         */
        void addPointTrack(String pointData);

        void connectBluetooth();

        void disconnectBluetooth();

        void setVersion(String version);

    }
    interface BluetoothTracker {



    }
}

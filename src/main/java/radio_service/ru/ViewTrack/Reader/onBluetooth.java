package radio_service.ru.ViewTrack.Reader;

import java.util.ArrayList;

/**
 * Callbacks for a finished or failed connection and for delivering track lists as strings.
 */
interface onBluetooth {
    void onConnected();
    void onConnectFailed();
    void onGetTrack(ArrayList <String> listTrack);
    void onUpdateList(ArrayList<String> listTrack);

}

/*
 * Drives the reading screen: it finds a Bluetooth device by name, connects to it through
 * BluetoothSlave, shows the device's track list and stores downloaded tracks in the local SQLite
 * database. searchBT registers two receivers and starts discovery. When a device whose name has
 * one of four prefixes is found, the discovery receiver starts a BluetoothSlave for it and
 * unregisters both receivers. The onBluetooth listener chains the rest: a connection asks for the
 * list, a list goes to the view, and each finished track is saved before the next one is
 * requested. updateListTrack, downloadTrack and deleteTrack need that connection to exist.
 */
package radio_service.ru.ViewTrack.Reader;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;

import radio_service.ru.Database.DatabaseSQLite;

public class PresenterRead implements ContractViewTrack.PresenterRead{
    private static final String TAG = "ContentValues";
    private String deviceName;
    BluetoothAdapter bluetoothAdapter;
    private ContractViewTrack.ViewRead mView;
    private DatabaseSQLite databaseSQLite;
    private Context context;
    private static final int REQUEST_ENABLE_BT = 1;
    BluetoothSlave threadConnectBTdevice;

    private ArrayList<Integer> trackListDownload;
    private ArrayList<String> trackName;
    private int indexDownloadTrack = 0;
    private long idTrack = 0;
    /**
     * This pin is entered from code when the device asks to pair.
     */
    String BLE_PIN = "5106";

    private BroadcastReceiver broadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The pin is set and createBond is called from code. searchBT registers this receiver
            // at SYSTEM_HIGH_PRIORITY, so it gets the pairing broadcast early.
            if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // the pin in case you need to accept for an specific pin
                btDevice.setPin(BLE_PIN.getBytes()); // shortcut to enter pin
                Log.e(TAG, "Auto-entering pin");
                btDevice.createBond();
                Log.e(TAG, "pin entered and request sent...");
            }
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        // Counts the discovery rounds started during a search.
        int cnt_start = 0;
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Получаем объект BluetoothDevice из интента
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String deviceName = device.getName();
                // A device found without a name is skipped, because matching goes by name prefix.
                if (deviceName == null) return;
                String deviceHardwareAddress = device.getAddress(); // MAC-адрес
                try {
                    if(deviceName.startsWith("PT-") || deviceName.startsWith("PM-") || deviceName.startsWith("PTM-") || deviceName.startsWith("LKO-"))  {
                        threadConnectBTdevice = new BluetoothSlave(device, onBluetooth);
                        threadConnectBTdevice.start();
                        // Discovery is stopped once a device is chosen, because a running
                        // discovery slows down connecting.
                        bluetoothAdapter.cancelDiscovery();
                        context.unregisterReceiver(receiver);
                        context.unregisterReceiver(broadCastReceiver);
                    }
                } catch (Exception e) {}
            }
            else {
                if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                    cnt_start++;
                }
                else {
                    if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                        // Example: after rounds 1 and 2 finish, discovery is restarted; when round
                        // 3 finishes, the counter is 3, so the search ends and notFoundBT is
                        // shown.
                        if(cnt_start < 3)
                          bluetoothAdapter.startDiscovery();
                        else {
                            cnt_start = 0;
                            // The search is over; Connect registers both receivers again.
                            context.unregisterReceiver(receiver);
                            context.unregisterReceiver(broadCastReceiver);
                            mView.notFoundBT();
                        }
                    }
                }
            }
        }
    };

    private onBluetooth onBluetooth = new onBluetooth() {
        @Override
        public void onConnected() {
            // Runs on BluetoothSlave's connect thread; the list request goes out at once, and its
            // reply reaches onUpdateList.
            mView.connected();
            threadConnectBTdevice.getList();
        }

        // context must be an Activity, since the view is updated through its UI thread here.
        @Override
        public void onConnectFailed() {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mView.notFoundBT();
                }
            });
        }

        @Override
        public void onGetTrack(ArrayList<String> stringsPoint) {
            // Runs on the reader thread when an OK line ends a track. It inserts one list row
            // named from the current index, then one point row per received line. Example: for ids
            // [4, 7], track 4 is saved under trackName[0] and track 7 is requested; after track 7
            // the index reaches 2, so finishDownload gets the second row's id.
            idTrack = databaseSQLite.InsertToList(deviceName, trackName.get(indexDownloadTrack),0);
            for(int i = 0; i < stringsPoint.size(); i++)  {
                databaseSQLite.InsertToPoint(idTrack, stringsPoint.get(i));
            }

            indexDownloadTrack++;
            if(indexDownloadTrack < trackListDownload.size())
                threadConnectBTdevice.downloadTrack(trackListDownload.get(indexDownloadTrack));
            else
                mView.finishDownload(idTrack);
        }

        @Override
        public void onUpdateList(ArrayList<String> stringsTrek) {
            // Runs on the reader thread and gets that thread's own list object.
            mView.updateList(stringsTrek);
        }
    };


    public PresenterRead(Context context, ContractViewTrack.ViewRead mView){
        this.context = context;
        this.mView = mView;

        databaseSQLite = new DatabaseSQLite(context);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter, the view is told and the constructor stops, leaving bluetoothAdapter
        // null.
        if(bluetoothAdapter == null) {
            mView.notMuduleBT();
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            // This only asks the system to show its enable dialog; the constructor does not wait
            // for the answer.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            this.context.startActivity(enableBtIntent);
        }
    }

    @Override
    public void searchBT() {
        // Both receivers are registered before discovery starts, so the STARTED broadcast of the
        // first round is counted.
        IntentFilter i = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
        i.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        context.registerReceiver(broadCastReceiver, i);
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // добавить фильтр для Discovery BroadcastReceiver
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // зарегистрировать BroadcastReceiver
        context.registerReceiver(receiver, filter);

        // запустить на поиск
        bluetoothAdapter.startDiscovery();
    }

    @Override
    public void updateListTrack() {
        // Sends a new list request, which needs a connected slave.
        threadConnectBTdevice.getList();
    }

    @Override
    public void onDestroy() {
        databaseSQLite.close();
        // A search still running and the link to the locator end with the screen.
        try {
            // In this class the two receivers are always registered and unregistered together, so
            // when the first call throws, neither receiver is registered.
            context.unregisterReceiver(receiver);
            context.unregisterReceiver(broadCastReceiver);
        } catch (IllegalArgumentException notRegistered) {
        }
        // cancel closes the socket only if a connection was made.
        if (threadConnectBTdevice != null) threadConnectBTdevice.cancel();
    }

    @Override
    public void downloadTrack(String deviceName, ArrayList<String> trackName, ArrayList<Integer> trackListDownload) {
        this.deviceName = deviceName;
        this.trackName = trackName;

        // Tracks download one after another: only the first id is requested here, and onGetTrack
        // requests each next one. The list needs at least one id, since get(0) on an empty list
        // throws IndexOutOfBoundsException.
        indexDownloadTrack = 0;
        this.trackListDownload = trackListDownload;
        threadConnectBTdevice.downloadTrack(trackListDownload.get(indexDownloadTrack));
    }

    @Override
    public void deleteTrack(ArrayList<Integer> trackListDownload) {
        // One delete command goes out per id; the reader collects the device's replies but does
        // not report them.
        threadConnectBTdevice.deleteTrack(trackListDownload);
    }
}

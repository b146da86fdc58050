/*
 * Lets the user find a locator over Bluetooth, list the tracks stored on it, and either download
 * them into the local SQLite database or delete them on the device. Discovery results reach a
 * broadcast receiver. It picks the first device whose name has one of the known prefixes and
 * starts ThreadConnectBTdevice, which connects an RFCOMM socket, starts ThreadConnected and sends
 * the list command. ThreadConnected reads the reply byte by byte into lines and files each line
 * according to the shared state field. It then posts a handler to the UI thread, which on an "OK"
 * line fills the track list, stores downloaded points or sends the next command. The selection
 * lists, state, line buffer and current database row id are shared between the UI thread and the
 * reader thread, and the ContractViewTrack.ViewRead callbacks here are also reached from those
 * threads and the receiver.
 */
package radio_service.ru.ViewTrack.Reader;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

import radio_service.ru.CustomAdapterTracks;
import radio_service.ru.Database.DatabaseSQLite;
import radio_service.ru.MainActivity;
import radio_service.ru.R;
import radio_service.ru.ViewTrack.DB.DataBaseActivity;

public class ReadActivity extends AppCompatActivity implements ContractViewTrack.ViewRead {
    PresenterRead presenter;
    public ArrayList<String> listT;
    /**
     * Static, so the last GPS check result outlives this activity; clickBtnConnect reads it right
     * after checkLocationServiceEnabled sets it.
     */
    public static boolean geolocationEnabled;
    /**
     * Overwritten in onCreate with the "lang" preference, which falls back to "ru" when unset.
     */
    public static String lang ="en-US";
    Locale locale;
    SharedPreferences sharedPreferences;
    ProgressBar progressBar;
    public CustomAdapterTracks adapterTracks;
    private LocationManager locationManager;
    Button buttonDownload;
    Button buttonDelete;
    Button buttonUpdate;
    TextView tvDevice;
    ListView listTracks;
    BluetoothAdapter bluetoothAdapter;
    private static final int REQUEST_ENABLE_BT = 1;
    ThreadConnectBTdevice myThreadConnectBTdevice;
    ThreadConnected myThreadConnected;
    DatabaseSQLite databaseSQLite;
    /**
     * Values of state, which tells the reader thread how to file each incoming line and which
     * reply handler to run; the initial 0 matches no case, so lines arriving before any command
     * are neither stored nor handled.
     */
    public final int STATE_LIST = 1;
    public final int STATE_DOWNLOAD_TRACK = 2;
    public final int STATE_DELETE_TRACK = 3;
    private int state = 0;
    /**
     * Collects incoming bytes until a CR LF arrives; the reader thread appends to it and empties
     * it after each complete or empty line.
     */
    private StringBuilder sb = new StringBuilder();
    String deviceName = "";
    /**
     * Parallel lists in which index i of each refers to the same selected track, by parsed number
     * and by row text; the download and delete handlers take both from index 0 in step.
     */
    ArrayList<Integer> arraySelectNumber = new ArrayList();
    ArrayList<String> arraySelectString = new ArrayList();
    /**
     * Database row of the track being downloaded, set by InsertToList when a track command is sent
     * and used for the point lines that follow.
     */
    long id;

    // Extracts the track number from a line like "track <n> ..."; -1 if it does not match
    private int parserNumberTrek(String Str){
        int number = -1;
        if(Str.startsWith("track")){
            String[] parser = Str.split(" ");
            // For "track 5 12.03" the split gives three parts and the result is 5; "track 5" has
            // only two parts and stays -1; a non-numeric second word makes parseInt throw
            // NumberFormatException.
            if(parser.length>2) number = Integer.parseInt(parser[1]);
        }
        return number;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale is applied before setContentView so the layout and the title are loaded with
        // the chosen language's strings.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // With readAgain false, defaults from the XML are written only if they were never applied
        // before, so saved choices are kept.
        PreferenceManager.setDefaultValues(this, R.xml.root_preferences, false);
        lang = sharedPreferences.getString("lang", "ru");
        locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, null);

        setContentView(R.layout.read_activity);
        setTitle(getString(R.string.name_activityRead));
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        buttonDownload = (Button)findViewById(R.id.buttonDownload);
        buttonDelete = (Button)findViewById(R.id.buttonDelete);
        buttonUpdate = (Button)findViewById(R.id.buttonUbdate);
        tvDevice = (TextView)findViewById(R.id.textViewDevice);
        listTracks = (ListView)findViewById(R.id.listTracks);
        listT = new ArrayList<>();
        // Rows are multiple-choice; the checked state lives in the ListView and is read back from
        // it on each click.
        adapterTracks = new CustomAdapterTracks(this, android.R.layout.simple_list_item_multiple_choice, listT);
        listTracks.setAdapter(adapterTracks);

        listTracks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Both selection lists are rebuilt on every click; SparseBooleanArray keeps keys
                // in ascending order, so selections follow list order, and positions still stored
                // as false are skipped.
                SparseBooleanArray sbArray = ((ListView)parent).getCheckedItemPositions();
                arraySelectNumber.clear();
                arraySelectString.clear();

                for(int i=0; i<sbArray.size();i++){
                    if(sbArray.valueAt(i)) {
                        arraySelectNumber.add(parserNumberTrek((String) listTracks.getItemAtPosition(sbArray.keyAt(i))));
                        arraySelectString.add((String) listTracks.getItemAtPosition(sbArray.keyAt(i)));

                    }

                }
            }
        });
        databaseSQLite = new DatabaseSQLite(this);
        presenter = new PresenterRead(this, this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_list_track, menu);
        return true;

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean value = true;
        switch (item.getItemId()) {
            // setItemChecked does not fire onItemClick, so this case and ItemSelectAll keep the
            // selection lists in line by hand.
            case R.id.ItemCancelAll:
                arraySelectNumber.clear();
                arraySelectString.clear();
                for(int i =0; i<listTracks.getCount(); i++){
                    listTracks.setItemChecked(i,false);
                }
                return true;
            case R.id.ItemSelectAll:
                arraySelectNumber.clear();
                arraySelectString.clear();
                for(int i =0; i<listTracks.getCount(); i++){
                    listTracks.setItemChecked(i,true);
                    arraySelectNumber.add(parserNumberTrek((String)listTracks.getItemAtPosition(i)));
                    arraySelectString.add((String)listTracks.getItemAtPosition(i));

                }
                return true;
            default:
                value = super.onOptionsItemSelected(item);
        }

        return value;
    }






    private void GetList(){
        // Sends the list command and switches state so the reader files the reply lines as track
        // names; called from the connect thread once the link is up.
        String MessageSend = "list"+"\r\n";
        byte[] bytesToSend = MessageSend.getBytes();
        myThreadConnected.write(bytesToSend);
        state = STATE_LIST;

    }

    public void clickBtnGetList(View view){

        // Rows, checks and selection are cleared before the presenter is asked for a fresh list,
        // so numbers from an old list cannot go out with a later command.
        adapterTracks.clear();
        listTracks.clearChoices();
        arraySelectNumber.clear();
        arraySelectString.clear();
        presenter.updateListTrack();
    }
    public void clickBtnDownloadTrack(View view){
        // Nothing happens while no track is selected.
        if (arraySelectNumber == null)return;
        if (arraySelectNumber.size() < 1)return;
        // The state is set before the presenter is called, so reply lines are already filed as
        // track data; the three buttons are disabled for the transfer.
        state = STATE_DOWNLOAD_TRACK;
        progressBar.setVisibility(View.VISIBLE);
        buttonDownload.setEnabled(false);
        buttonDelete.setEnabled(false);
        buttonUpdate.setEnabled(false);
        presenter.downloadTrack(deviceName, arraySelectString, arraySelectNumber );

    }
    public void clickBtnDeleteTrack(View view){
        if (arraySelectNumber == null)return;
        if (arraySelectNumber.size() < 1)return;
        // Asks for confirmation first; the No button only closes the dialog.
        String  s =  getString(R.string.msg_delete);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false).
                setMessage(s)
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        presenter.deleteTrack(arraySelectNumber);

                        // Rows are removed by their text, using the strings gathered at selection
                        // time.
                        for(int i = 0; i<arraySelectString.size(); i++){
                            adapterTracks.remove(arraySelectString.get(i));
                        }
                        listTracks.clearChoices();
                        // deleteTrack sent "delete" for every selected track, so both lists are
                        // emptied together.
                        arraySelectNumber.clear();
                        arraySelectString.clear();

                    }
                });
        AlertDialog alert1 = builder.create();
        alert1.show();
    }
    public void clickBtnJumpDB(View view){
        openActivityDataBase();
    }

    @Override
    public void openActivityDataBase(){
        // Opens the stored-tracks screen.
        startActivity(new Intent(getBaseContext(), DataBaseActivity.class));

    }
    @Override
    public void finishDownload(long id){
        // Called from the reader thread; the views change on the UI thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.INVISIBLE);
                openActivityDataBase();
            }
        });

    }



    /*********************************************************************************************************

                        Методы Bluetooth
     */
    public void clickBtnConnect(View view){
        // Each connect attempt starts with a GPS check; the connect dialog appears only when the
        // GPS provider is on, otherwise the check itself offers the location settings.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        checkLocationServiceEnabled();
        if(geolocationEnabled) {
            // The instruction text is picked by MainActivity.lang: Russian when it equals "ru",
            // English otherwise.
            Spanned Text=MainActivity.lang.equals("ru") ? Html.fromHtml("<p>В \"Меню\" приёмника в пункте \"GPS\" установите \"Соединение с ПК\".</p>"+"<p>При запросе ПИН кода введите<b>5106</b></p>")
                    : Html.fromHtml("<p>On the locator, enter the Menu, select \"GPS\", and then select \"PC connection\".</p><p>Input the <b>confirmation code 5106</b> on your smartphone</p>");


            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setCancelable(false).
                    setMessage(Text)
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setPositiveButton(getString(R.string.next), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // On Next the presenter starts the search, the database and connect
                            // buttons are hidden and a connecting label shows; notFoundBT brings
                            // them back if the search gives up.
                            presenter.searchBT();
                            findViewById(R.id.buttonDB).setVisibility(View.GONE);
                            tvDevice.setText(getText(R.string.connecting_blue));
                            tvDevice.setVisibility(View.VISIBLE);
                            findViewById(R.id.buttonConnect).setVisibility(View.GONE);

                        }
                    });
            AlertDialog alert1 = builder.create();
            alert1.show();

        }

    }

    private boolean checkLocationServiceEnabled() {
        // An exception from isProviderEnabled is swallowed and leaves geolocationEnabled at its
        // previous value.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            geolocationEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
        }

        // Returns true exactly when the enable-GPS dialog was shown.
        return buildAlertMessageNoLocationService(geolocationEnabled);
    }
    private boolean buildAlertMessageNoLocationService(boolean goodProvider) {
        String message=null;
        if(!goodProvider) {
            message = getResources().getString(R.string.gps_on);
        }

        if (message != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false)
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.gps_enable), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            // Opens the system location settings; the user has to press connect
                            // again after turning GPS on.
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, final int id) {

                        }
                    });


            final AlertDialog alert = builder.create();
            alert.show();
            return true;
        }
        return false;

    }
    @Override
    protected void onDestroy(){
        super.onDestroy();
        presenter.onDestroy();
        // The connection thread exists only after a matching device was found; cancelling it
        // closes the socket, which also ends the reader thread's blocked read with an IOException.
        if(myThreadConnectBTdevice!=null){
            myThreadConnectBTdevice.cancel();
            bluetoothAdapter.cancelDiscovery();
        }



        databaseSQLite.close();

    }
    private void unpairDevice(BluetoothDevice device) {
        try {
            // removeBond is not part of the public BluetoothDevice API, so it is looked up and
            // invoked by reflection; any failure is only logged.
            Method m = device.getClass()
                    .getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            Log.e("ContentValues", e.getMessage());
        }
    }
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        // Counts discovery runs started since the last give-up, so discovery is retried until
        // three runs have finished.
        int cnt_start=0;

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String name = device.getName();
                // Devices without a known name are skipped, because matching is by name prefix.
                if(name==null) return;
                String address = device.getAddress();
                try{
                    if(name.startsWith("PT-") || name.startsWith("PM-") || name.startsWith("PTM-") || name.startsWith("LKO-" ) ){
                        // Only the first matching device is used: deviceName stays set afterwards,
                        // so later matches are ignored, and discovery is cancelled before the
                        // connection is opened.
                        if(deviceName.length()<1) {
                            deviceName = name;
                            bluetoothAdapter.cancelDiscovery();
                            myThreadConnectBTdevice = new ThreadConnectBTdevice(device);
                            myThreadConnectBTdevice.start();

                        }
                    }
                }catch (Exception e){
                    // Any failure while starting the connection is shown as a centred toast
                    // instead of ending the receiver.
                    final Toast tst = Toast.makeText(ReadActivity.this, e.getMessage(), Toast.LENGTH_LONG);
                    tst.setGravity(Gravity.CENTER, 0, 0);
                    tst.show();
                }

            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                cnt_start++;


            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

                // Trace: run one starts (count 1), finishes and is restarted; run two (count 2)
                // likewise; when run three finishes the count is 3, so it is reset and notFoundBT
                // reports the failure.
                if(cnt_start < 3) bluetoothAdapter.startDiscovery();
                else {
                    cnt_start = 0;
                    notFoundBT();
                }


            }
        }
    };
    @Override
    public void connected(){
        // Posted to the UI thread because it is reached from the connection thread; it shows the
        // download, delete and update buttons and empties the list before the reply to the list
        // command arrives.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvDevice.setText(getString(R.string.connecting_true));
                findViewById(R.id.buttonDownload).setVisibility(View.VISIBLE);
                findViewById(R.id.buttonDelete).setVisibility(View.VISIBLE);
                findViewById(R.id.buttonUbdate).setVisibility(View.VISIBLE);
                findViewById(R.id.buttonConnect).setVisibility(View.GONE);
                findViewById(R.id.buttonDB).setVisibility(View.GONE);
                tvDevice.setVisibility(View.VISIBLE);
                adapterTracks.clear();
                listTracks.clearChoices();

            }
        });

    }
    @Override
    public void notFoundBT(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCancelable(false).
                setMessage(getString(R.string.connect_fail))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        AlertDialog alert1 = builder.create();
        alert1.show();
        // Brings back the connect and database buttons hidden when the search started.
        findViewById(R.id.buttonConnect).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonDB).setVisibility(View.VISIBLE);
        tvDevice.setVisibility(View.GONE);
    }
    @Override
    public void notMuduleBT(){
        // Ends the activity outright.
        finish();
    }

    @Override
    public void updateList(ArrayList<String> listOfTrack) {
        // The new list and adapter are built on the calling thread, and only attaching them to the
        // ListView runs on the UI thread; listT is replaced too, so Collections.sort in the list
        // handler works on the list this adapter was built with.
        listT = listOfTrack;
        adapterTracks = new CustomAdapterTracks(this, android.R.layout.simple_list_item_multiple_choice, listT);
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapterTracks.notifyDataSetChanged();
                listTracks.setAdapter(adapterTracks);

            }
        });

    }
    /*****************************************************************************************
     * Класс ThreadConnectBTdevice
     *****************************************************************************************/
    public class ThreadConnectBTdevice extends Thread {
        /**
         * Set once the socket is connected and the reader started; cancel closes the socket only
         * while it is true.
         */
        public boolean isStart;
        private BluetoothSocket bluetoothSocket = null;
        private UUID myUUID;
        private  ThreadConnectBTdevice(BluetoothDevice device){
            try{
                // Serial Port Profile UUID
                myUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
                bluetoothSocket = device.createRfcommSocketToServiceRecord(myUUID);

            } catch (IOException e){
                e.printStackTrace();
            }
        }
        @Override
        public void run(){
            boolean success = false;
            try {
                // connect blocks until the link is up or fails; on failure the socket is closed
                // and the thread ends without starting a reader or calling back.
                bluetoothSocket.connect();
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    bluetoothSocket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if(success) {  // Если законнектились, тогда открываем панель с кнопками и запускаем поток приёма и отправки данных
                // Запускаем поток для приема и передачи данных


                myThreadConnected = new ThreadConnected(bluetoothSocket);
                myThreadConnected.start();
                isStart = true;
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        connected(); ///Передем в стату подключен
                    }
                });
                // The ThreadConnected constructor has already set isConnect to true, so the first
                // pass sends the list command at once; the counter caps the wait at 10000 checks.
                int cnt =0;
                while (cnt<10000) {
                    cnt++;
                    if(myThreadConnected.isConnect){
                        GetList();
                        break;
                    }
                }

            }

        }
        private void cancel(){
            try{
                if(isStart) {
                    // Closing the socket also ends ThreadConnected, whose blocked read then throws
                    // an IOException.
                    if(bluetoothSocket.isConnected()) bluetoothSocket.close();
                    isStart = false;
                }
            } catch (IOException e){
                e.printStackTrace();
            }
        }


    }

    /*****************************************************************************************
     * Класс ThreadConnected
     *****************************************************************************************/
    public class ThreadConnected extends Thread{
        /**
         * Set true in the constructor; set false when reading ends through an error or an
         * interrupt.
         */
        public boolean isConnect;
        private InputStream connectedInputStream = null;
        private OutputStream connectedOutputStream = null;
        /**
         * Reply lines collected per command, track names for list and point lines for download or
         * delete; each list ends with the closing OK line, which the handlers leave out.
         */
        ArrayList<String> stringsTrek = new ArrayList<>();
        ArrayList<String> stringsPoint= new ArrayList<>();
        private String sbprint;

        private ThreadConnected(BluetoothSocket socket){
            // If the streams cannot be obtained they stay null, and isConnect is still set.
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try{
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();

            } catch (IOException e){
                e.printStackTrace();
            }
            connectedInputStream = inputStream;
            connectedOutputStream = outputStream;

            isConnect=true;
        }
        @Override
        public void run(){
            byte[] buffer = new byte[1];
            int bytes;
            while(true){
                try{
                    buffer= new byte[1];
                    // The interrupt is checked only between reads; a read already blocked ends
                    // only when the socket closes.
                    if(isInterrupted()) throw new InterruptedException();
                    bytes = connectedInputStream.read(buffer, 0, 1);
                    // -1: the locator closed the link, which ends it as a failed read does.
                    if (bytes < 0) throw new IOException("end of stream");
                    // Bytes arrive one at a time, so a CR LF is found as soon as its second byte
                    // arrives and nothing follows it in sb.
                    String strIncom = new String(buffer, 0, bytes);
                    sb.append(strIncom);
                    int endOfLineIndex = sb.indexOf("\r\n");
                    // Example: bytes O, K, CR, LF leave sb holding "OK\r\n", the index is 2 and
                    // sbprint becomes "OK".
                    if(endOfLineIndex>0){
                        sbprint = sb.substring(0, endOfLineIndex);
                        sb.delete(0, sb.length());
                        // The line is filed on this thread before the handler is posted, so each
                        // handler sees its OK line already at the end of the list.
                        switch (state){
                            case STATE_DELETE_TRACK:
                                stringsPoint.add(sbprint);
                                break;
                            case STATE_DOWNLOAD_TRACK:
                                stringsPoint.add(sbprint);
                                break;
                            case STATE_LIST:
                                stringsTrek.add(sbprint);
                                break;
                        }

                        // The handler touches the adapter, the database and views, so it is posted
                        // to the UI thread, with this line, as sbprint may hold a later one by then.
                        final String line = sbprint;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // state is read again when the handler runs, on the UI thread.
                                switch (state){
                                    case STATE_DELETE_TRACK:
                                        if(line.startsWith("OK")){
                                            sbprint = "";


                                                    stringsPoint.clear();

                                            // Each OK sends delete for the next selected number
                                            // and drops that entry from both lists; after the last
                                            // one nothing more is sent.
                                            if(arraySelectNumber.size()>0){
                                                String MessageSend = "delete "+Integer.toString(arraySelectNumber.get(0))+"\r\n";
                                                byte[] bytesToSend = MessageSend.getBytes();
                                                myThreadConnected.write(bytesToSend);
                                                arraySelectNumber.remove(0); ///удаляем помеченый трек
                                                arraySelectString.remove(0);
                                            }

                                        }
                                        break;
                                    case STATE_DOWNLOAD_TRACK:
                                        // Each OK closes one track: every collected line except
                                        // the final OK is stored as a point under row id, then the
                                        // next number is requested. Example with [4, 7] queued: an
                                        // OK sends "track 4" and creates its row; the next OK
                                        // stores track 4's points and sends "track 7"; the OK
                                        // after that stores track 7's points and, with both lists
                                        // empty, calls finishDownload.
                                        if(line.startsWith("OK")) {
                                            sbprint = "";
                                            for(int i =0; i<stringsPoint.size()-1; i++){
                                               databaseSQLite.InsertToPoint(id, stringsPoint.get(i));
                                            }
                                            stringsPoint.clear();
                                            if(arraySelectNumber.size()>0){
                                                String MessageSend = "track "+Integer.toString(arraySelectNumber.get(0))+"\r\n";
                                                byte[] bytesToSend = MessageSend.getBytes();
                                                myThreadConnected.write(bytesToSend);
                                                 // The row is created right after the command is
                                                 // sent, so id already points at it when that track's
                                                 // closing OK arrives.
                                                 id = databaseSQLite.InsertToList(deviceName,
                                                        arraySelectString.get(0), arraySelectNumber.get(0));
                                                arraySelectNumber.remove(0); ///удаляем загруженый трек
                                                arraySelectString.remove(0);
                                            }
                                            // After the last track the Database screen opens, once.
                                            else finishDownload(id);
                                        }
                                        break;
                                    case STATE_LIST:
                                        if(line.startsWith("OK")){
                                            // size()-1 leaves out the closing OK line; for "track
                                            // 1 …", "track 2 …", "OK" two rows are added.
                                            for(int i =0; i<stringsTrek.size()-1; i++){
                                                adapterTracks.add(stringsTrek.get(i));
                                            }

                                            // Sorts listT, the list the current adapter was built
                                            // with, and then tells the adapter to redraw.
                                            Collections.sort(listT);
                                            adapterTracks.notifyDataSetChanged();
                                            stringsTrek.clear();

                                        }
                                        break;
                                }

                            }});


                    }
                    // An empty line is dropped, so the lines after it still come through.
                    else if (endOfLineIndex == 0) sb.delete(0, sb.length());
                }catch (IOException e) {
                    // A failed read or end of stream closes the socket through the connect thread,
                    // marks the link as lost on the UI thread, and ends the loop.
                    myThreadConnectBTdevice.cancel();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvDevice.setText(getText(R.string.disconnecting_blue));
                            isConnect = false;

                        }
                    });
                    break;
                } catch (InterruptedException e) {
                    // An interrupt ends the loop without touching the socket or the views.
                    isConnect = false;
                    e.printStackTrace();
                    break;
                }
            }

        }
        /**
         * Called from both the UI thread and the connect thread; write errors are only printed, so
         * a lost link shows up through the reader's IOException.
         */
        private void write(byte[] buffer){
            try{
                connectedOutputStream.write(buffer);
            } catch (IOException e){
                e.printStackTrace();
            }
        }
    }

}

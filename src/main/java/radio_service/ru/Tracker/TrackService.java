/*
 * Runs as a started service that listens to the GPS provider and its NMEA sentences while a
 * foreground notification is shown. onCreate builds GPSThread, whose constructor obtains
 * LocationManager and registers both listeners when a location permission is granted. The NMEA
 * listener parses GGA sentences into StatusRTK and GST sentences into HRMS, and forwards selected
 * sentences over PresenterTracker's Bluetooth connection. The location listener stores each fix in
 * the static location field and sets isUpdate. Start and stop arrive as intent actions to
 * onStartCommand; stopping unregisters the listeners, removes the notification and ends the
 * service.
 */
package radio_service.ru.Tracker;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.lang.reflect.Method;

import radio_service.ru.MainActivity;
import radio_service.ru.R;

public class TrackService extends Service {
    private static final String TAG_FOREGROUND_SERVICE = "FOREGROUND_SERVICE";
    public static final String ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE";
    public static final String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE";

    /**
     * Null unless the GPSThread constructor found a location permission, which is why each
     * unregister path checks it first.
     */
    protected LocationManager LM;
    /**
     * These static fields are written from the listener callbacks and hold the latest fix, a flag
     * set true on each fix, the last fix-quality value and the last HRMS figure.
     */
    public static Location location;

    public static boolean isUpdate = false;
    public static int StatusRTK = 0;
    public static float HRMS = 0;
    GpsStatus.NmeaListener listenerNmeaPreNugat = null;

    GPSThread gpsThread;

    public TrackService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an action other than the two constants, does nothing here; the return
        // value comes from Service's default.
        if (intent != null) {
            String action = intent.getAction();

            if (action != null) {
                switch (action) {
                    case ACTION_START_FOREGROUND_SERVICE:
                        // Start foreground service.
                        startForegroundService();
                        break;


                    case ACTION_STOP_FOREGROUND_SERVICE:
                        // Stop foreground service.
                        stopForegroundService();
                        break;

                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // The thread constructor runs on the calling thread, here the main thread, so the location
        // callbacks are delivered on the main looper, and registration happens before start is
        // called.
        gpsThread = new GPSThread(this);
        gpsThread.start();

        // Reflective registration of the legacy NMEA listener; failures are ignored
        try {
            Method method = LocationManager.class.getMethod("addNmeaListener", new Class[]{GpsStatus.NmeaListener.class});
            method.invoke(LM, listenerNmeaPreNugat);
        } catch (Exception e) {
        }

    }

    @Override
    public void onDestroy() {
        // A service that the system ends keeps GPS running no longer either.
        if (LM != null) {
            LM.removeUpdates(locationListener);
            LM.removeNmeaListener(nmeaMessageListener);
        }
        super.onDestroy();
    }



    /**
     * Splits on commas and reads index 6, the fix-quality field of a GGA sentence:
     * "$GPGGA,t,lat,N,lon,E,4,..." gives 4. An empty field yields 0, while a non-numeric field or
     * a sentence with fewer than seven fields throws out of the listener.
     */
    private int getStatusRTK(String nmea){
        String[] nmeaParts = nmea.split(",");
        int StatusRTK;
        String strStatusRTK = nmeaParts[6];
        if (strStatusRTK.length() > 0) {
            StatusRTK = Integer.parseInt(strStatusRTK);
            Log.d("NMEA_RTK", "Status: " + StatusRTK);
        } else {
            StatusRTK = 0;
        }
        return StatusRTK;
    }

    /**
     * Reads comma fields 6 and 7 as a and b and returns 2*sqrt(((a²+b²)/2)*0.5). For a=0.3 and
     * b=0.4: 0.25/2=0.125, times 0.5 is 0.0625, its root is 0.25, and the result is 0.5. Any
     * missing or non-numeric field leaves 0.
     */
    private float getHRMS(String nmea){
        float HRMS = 0;
        try {
            String[] nmeaParts = nmea.split(",");
            String strHDOP = nmeaParts[6];
            String strVDOP = nmeaParts[7];
            float hDOP = Float.parseFloat(strHDOP);
            float vDOP = Float.parseFloat(strVDOP);

            double HRMSD = (Math.pow(hDOP, 2) + Math.pow(vDOP, 2)) / 2;
            HRMSD = Math.sqrt(HRMSD * 0.5);
            HRMS = (float) (HRMSD * 2);
            Log.d("NMEA_RTK", "HRMS: " + HRMS);
        } catch (Exception ignore){}
        return HRMS;
    }


    OnNmeaMessageListener nmeaMessageListener = new OnNmeaMessageListener() {
        @Override
        public void onNmeaMessage(String message, long timestamp) {
            Log.d("NMEA_RTK", "NMEA: " + message);
            // The three talker prefixes for GGA update StatusRTK and those for GST update HRMS, so
            // a sentence can match only one of the two.
            if (message.startsWith("$GNGGA") || message.startsWith("$GLGGA") || message.startsWith("$GPGGA")) {
                Log.d("NMEA_RTK", "location: " + message);
                StatusRTK = getStatusRTK(message);
            }
            if (message.startsWith("$GNGST") || message.startsWith("$GLGST") || message.startsWith("$GPGST")) {
                Log.d("NMEA_RTK", "location: " + message);
                HRMS = getHRMS(message);
            }
            // Matching RMC, GGA and GST sentences are forwarded unchanged as bytes in the default
            // charset, only while a Bluetooth connection exists and reports connected; otherwise
            // they are dropped.
            if (message.startsWith("$GPRMC") || message.startsWith("$GPGGA") ||
                    message.startsWith("$GNRMC") ||
                    message.startsWith("$GNGGA") || message.startsWith("$GNGGA")
                    || message.startsWith("$GLGGA") || message.startsWith("$GPGGA")
                    || message.startsWith("$GNGST") || message.startsWith("$GLGST")
                    || message.startsWith("$GPGST")){
                if (PresenterTracker.mBluetoothConnection != null) {
                    if (PresenterTracker.mBluetoothConnection.isConnect) {
                        byte[] sendArr = message.getBytes();
                        PresenterTracker.mBluetoothConnection.write(sendArr);
                        Log.d("NMEA", "location: " + message);
                    }
                }
            }
        }
    };


    LocationListener locationListener =  new LocationListener() {
        @Override
        public void onLocationChanged(Location locations) {
            // Each fix replaces the static location and sets isUpdate, which nothing in this class
            // clears.
            location = locations;
            isUpdate = true;
            if (PresenterTracker.mBluetoothConnection != null) {
                if (PresenterTracker.mBluetoothConnection.isConnect) {
                    // With a connected device and WriteActivity.version above 0, every fix also
                    // sends the same fixed command string, so the device receives one per GPS
                    // update.
                    if (WriteActivity.version > 0) {
                        String sendString = "$RSST,2,1*05\r\n";
                        byte[] sendArr = sendString.getBytes();
                        PresenterTracker.mBluetoothConnection.write(sendArr);
                    }
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
        @Override
        public void onProviderEnabled(String provider) {
        }
        @Override
        public void onProviderDisabled(String provider) {
        }
    };



    private class GPSThread extends Thread{

        public GPSThread(Context context) {
            // Registration needs either fine or coarse permission; with neither, the constructor
            // returns, LM stays null and the service gets no updates.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            } else {
                LM = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // Zero minimum time and zero minimum distance ask for every fix the GPS provider
                // produces.
                LM.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                LM.addNmeaListener(nmeaMessageListener);
            }
        }

        @Override
        public void run() {
            while(isInterrupted()){

            }
        }
    }

    public void stopUsingGPS(){

    }


    /**
     * From API 26 the channel method builds, posts and promotes the notification. Below API 26, a
     * BigTextStyle notification with a full-screen intent is built here and passed to
     * startForeground under id 1.
     */
    private void startForegroundService() {
        Log.d(TAG_FOREGROUND_SERVICE, "Start foreground service.");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel("my_service", "My Background Service");
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

            Intent notificationIntent = new Intent();
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle("Music player implemented by foreground service.");
            bigTextStyle.bigText("Android foreground service is a android service which can run in foreground always, it can be controlled by user via notification.");

            builder.setStyle(bigTextStyle);
            builder.setWhen(System.currentTimeMillis());
            builder.setPriority(NotificationCompat.PRIORITY_MAX);

            builder.setFullScreenIntent(pendingIntent, true);
            Notification notification = builder.build();

            startForeground(1, notification);
        }
    }

    @TargetApi(26)
    private void createNotificationChannel(String channelId, String channelName){
        NotificationChannel channel =  null;
        Intent backIntent = new Intent(this, radio_service.ru.MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Добавляем родительское Activity в backStack
        stackBuilder.addNextIntentWithParentStack(backIntent);
        PendingIntent resultIntent = stackBuilder.getPendingIntent(
                0, PendingIntent.FLAG_UPDATE_CURRENT);
        channel =  new NotificationChannel(
                channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);

        channel.setLightColor(Color.BLUE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(channel);

        NotificationCompat.Builder notify =
                new NotificationCompat.Builder(this, channelId);
        Notification notification = notify.setOngoing(true)
                .setSmallIcon(R.mipmap.ic_launcher_foreground)
                .setContentTitle(getResources().getString(R.string.notifTitle))
                .setContentText(getResources().getString(R.string.contentText))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentIntent(resultIntent)
                .build();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // The same id 1 is used for notify and for startForeground, so both refer to one
        // notification slot.
        notificationManager.notify(1, notify.build());

        startForeground(1, notification);
    }





    private void stopForegroundService() {
        // Interrupting the thread unregisters nothing, so the removal below is what ends the GPS
        // callbacks.
        gpsThread.interrupt();
        Log.d(TAG_FOREGROUND_SERVICE, "Stop foreground service.");
        // The listeners are unregistered on every API that could register them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (LM != null) {
                LM.removeUpdates(locationListener);
                LM.removeNmeaListener(nmeaMessageListener);
            }
        }
        // stopForeground(true) also removes the notification, and stopSelf leads to onDestroy,
        // whose own removal calls then run with LM still set.
        stopForeground(true);
        stopSelf();
    }
}

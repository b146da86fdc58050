/*
 * Waits for one incoming insecure RFCOMM connection, then reads the link one byte at a time and
 * passes each complete newline-terminated line to the presenter. start() launches an accept thread
 * that waits up to 180000 ms for a client. On success, connected() starts a reading thread and the
 * presenter's connectBluetooth() is called; on failure, disconnectBluetooth() is called. The
 * reading thread sends lines starting with "$RS" to addPointTrack and lines starting with "PT",
 * "LKO" or "PM" to setVersion. The isConnect flag is shared by both threads and close(), and
 * write() goes through the reading thread, so it may only be called once a connection exists.
 */
package radio_service.ru.Tracker;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.UUID;

public class BluetoothConnectionService implements ContractTracker.BluetoothTracker {
    private static final String TAG = "BT";
    private static final String appName = "MYAPP";
    private static final UUID MY_UUID_INSECURE =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final BluetoothAdapter mBluetoothAdapter;
    private ContractTracker.PresenterTracker mTracker;
    Context mContext;
    private AcceptThread mInsecureAcceptThread;
    private ConnectedThread mConnectedThread;
    /**
     * Set true in connected() and cleared by close(), a failed read or a failed write. The reading
     * thread reports a lost link only if it still finds the flag true, so close() clears it first
     * to keep the read error it causes silent.
     */
    public volatile boolean isConnect = false;

    public long idTrack;
    public long idPoint;
    /**
     * Assigned by the ConnectedThread constructor; the connected thread's cancel() closes this
     * shared field.
     */
    public BluetoothSocket mmSocket;
    ProgressDialog mProgressDialog;
    public BluetoothConnectionService(Context context, ContractTracker.PresenterTracker tracker) {
        mContext = context;
        this.mTracker =tracker;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Synchronized with a null check, so repeated calls on one instance start at most one accept
     * thread. The field is never reset, so a second wait for a client takes a new service
     * instance.
     */
    public synchronized void start() {
        Log.d(TAG, "start");
        if (mInsecureAcceptThread == null) {
            mInsecureAcceptThread = new AcceptThread();
            mInsecureAcceptThread.start();
        }
    }

    private class AcceptThread extends Thread {
        private final BluetoothServerSocket mmServerSocket;
        BluetoothSocket socket;
        public AcceptThread() {
            BluetoothServerSocket tmp = null;

            try {
                // If listening fails, mmServerSocket stays null and run() then hits a
                // NullPointerException, which is caught and reported as a disconnect.
                tmp = mBluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord(appName, MY_UUID_INSECURE);
                Log.d(TAG, "AcceptThread: Setting up Server using: " + MY_UUID_INSECURE);
            } catch (IOException e) {
                Log.e(TAG, "AcceptThread: IOException: " + e.getMessage());
            }
            mmServerSocket = tmp;
        }
        public void run() {
            Log.d(TAG, "run: AcceptThread Running.");
            socket = null;
            try {
                // Blocks for at most 180000 ms (three minutes). A timeout, or cancel() closing the
                // server socket, throws IOException.
                socket = mmServerSocket.accept(180000);
                Log.d(TAG, "Пара создана....." + socket);

            } catch (IOException | NullPointerException e) {
                // Also when listening failed and there is no server socket.
                Log.e(TAG, "AcceptThread: IOException: " + e.getMessage());
                mTracker.disconnectBluetooth();

            }
            // socket is non-null only when accept succeeded. connected() runs first, so isConnect
            // is already true when the presenter is told.
            if (socket != null) {
                connected(socket);
                mTracker.connectBluetooth();
            }
            Log.i(TAG, "END mAcceptThread ");
        }
        public void cancel() {
            Log.d(TAG, "cancel: Canceling AcceptThread.");
            try {
                mmServerSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "cancel: Close of AcceptThread ServerSocket failed. " + e.getMessage());
            }
        }
    }
    private void connected(BluetoothSocket mmSocket) {
        Log.d(TAG, "connected: Starting.");
        mConnectedThread = new ConnectedThread(mmSocket);
        mConnectedThread.start();
        isConnect=true;
    }
    private class ConnectedThread extends Thread {
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;
/**
 * Holds the bytes of the line being received until its newline arrives.
 */
private StringBuilder sb = new StringBuilder();
        public ConnectedThread(BluetoothSocket socket) {
            Log.d(TAG, "ConnectedThread: Starting.");
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try {
                mProgressDialog.dismiss();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            try {
                tmpIn = mmSocket.getInputStream();
                tmpOut = mmSocket.getOutputStream();
            } catch (IOException e) { e.printStackTrace(); }
            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }
        public void run() {
            // The one-byte buffer makes the newline check simple: each pass appends exactly one
            // character.
            byte[] buffer = new byte[1];
            int bytes;

            while (true) {
                try {
                    // The interrupt flag is checked only between reads; a read that is already
                    // blocked ends when the socket is closed.
                    if (isInterrupted()) {
                        throw new InterruptedException();
                    }
                    bytes = mmInStream.read(buffer,0,1);
                    // -1: the locator closed the link.
                    if (bytes < 0) throw new IOException("end of stream");
                    String incomingMessage = new String(buffer, 0, bytes);
                    sb.append(incomingMessage);
// Each pass adds one byte, so a found newline is always the last character and clearing the whole
// builder loses nothing. For example, the bytes "$RS,1\n" give index 5 and in = "$RS,1".
int indexTerminator = sb.indexOf("\n");
                    // An empty line is cleared like any other and matches no prefix below.
                    if (indexTerminator >= 0) {
                        String in = sb.substring(0, indexTerminator);
                        sb.delete(0, sb.length());
                        Log.d(TAG, "read: Reading from outputstream: " + in);

                            // Lines matching neither prefix set are logged and dropped.
                            if (in.startsWith("$RS")) {
                                mTracker.addPointTrack(in);
                                                               continue;
                            }
                            if (in.startsWith("PT") || in.startsWith("LKO")|| in.startsWith("PM")) {
                                mTracker.setVersion(in);

                            }

                    }
                } catch (IOException e) {
                    // A failed read (a closed or lost socket) ends the loop; a link that close()
                    // did not end is reported lost.
                    e.printStackTrace();
                    if (isConnect) {
                        isConnect = false;
                        mTracker.disconnectBluetooth();
                    }
                    break;
                    }
                catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }


        /**
         * The catch does not rethrow, so the declared IOException can only come from the close()
         * calls inside it. On failure the writer reports the lost link itself and closes the
         * socket.
         */
        public void write(byte[] bytes) throws IOException {
            String text = new String(bytes, Charset.defaultCharset());
            try {
                mmOutStream.write(bytes);
            } catch (IOException e) {
                mmOutStream.close(); mmInStream.close();
                Log.e(TAG, "write: Error writing to output stream. " + e.getMessage());
                isConnect=false;
                mTracker.disconnectBluetooth();
                cancel();
            }
        }

        /**
         * Close errors are ignored. Closing the socket makes the reading thread's pending read
         * fail, which ends its loop.
         */
        public void cancel() {
            try {
                mmSocket.close(); mmOutStream.close(); mmInStream.close();
            } catch (IOException e) { }
        }
        private void unpairDevice(BluetoothDevice device) {
            try {
                Method m = device.getClass()
                        .getMethod("removeBond", (Class[]) null);
                m.invoke(device, (Object[]) null);
            } catch (Exception e) { Log.e(TAG, e.getMessage()); }
        }
    }
    /**
     * Needs a prior connection, since it goes through mConnectedThread; errors are dropped here.
     */
    public void write(byte[] out) {
        try
        {
            mConnectedThread.write(out);
        }
        catch (IOException e)
        {

        }
    }

    /**
     * Cancelling the accept thread ends any pending wait for a client. isConnect is cleared before
     * cancel(), so the resulting read error is not reported as a disconnect.
     */
    public void close(){
        mInsecureAcceptThread.cancel();
                if(isConnect) {
                    isConnect=false;
                    mConnectedThread.cancel();
                }
    }

    }

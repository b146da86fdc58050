/*
 * Connects to a Bluetooth device over an RFCOMM socket and exchanges text commands ending in CRLF
 * with it. The outer thread opens the socket once in run(). It then starts a ThreadConnected,
 * which owns the socket streams and reads replies line by line. getList, downloadTrack and
 * deleteTrack send commands from the caller's thread and set the shared state field, which tells
 * the reader what the next replies mean. Results go back through the onBluetooth listener, which
 * is called on one of the two worker threads. The command methods need myThreadConnected, which
 * exists only from just before onConnected fires.
 */
package radio_service.ru.ViewTrack.Reader;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

public class BluetoothSlave extends Thread {
    private BluetoothSocket bluetoothSocket = null;
    private UUID myUUID;
    ThreadConnected myThreadConnected;
    /**
     * Set true only after a successful connect; cancel() checks it, so a slave that never
     * connected closes nothing.
     */
    public boolean isStart;
    /**
     * These are the values of ThreadConnected.state; its initial 0 matches none of them, so any
     * line read before the first command falls through the switch and is dropped.
     */
    final int STATE_LIST = 1;
    final int STATE_DOWNLOAD_TRACK = 2;
    final int STATE_DELETE_TRACK = 3;
    onBluetooth onBluetooth;


    public BluetoothSlave(BluetoothDevice device, onBluetooth onBluetooth) {
        this.onBluetooth = onBluetooth;
        try {
            // This is the well-known Serial Port Profile UUID, so the socket carries a plain
            // serial byte stream.
            myUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
            bluetoothSocket = device.createRfcommSocketToServiceRecord(myUUID);
        } catch (IOException e) {
            // If the socket can't be created, bluetoothSocket stays null and run() reports
            // onConnectFailed.
            e.printStackTrace();
        }

    }

    public void run(){
        boolean success = false;
        // Without a socket there is nothing to connect.
        if (bluetoothSocket == null) {
            onBluetooth.onConnectFailed();
            return;
        }
        try {
            // connect() blocks until the link is up or fails, which is why it runs on this thread
            // and not on the caller's.
            bluetoothSocket.connect();
            success = true;
        } catch (
                IOException e) {
            e.printStackTrace();
            try {
                bluetoothSocket.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        if(success)
        {
            // The reader starts before onConnected, so a command sent from inside the listener
            // already has a reader for its reply.
            myThreadConnected = new ThreadConnected(bluetoothSocket);
            myThreadConnected.start();
            isStart = true;
            onBluetooth.onConnected();
        }
        else onBluetooth.onConnectFailed();
    }

    /**
     * Closing the socket makes the reader's blocked read throw IOException, which ends
     * ThreadConnected's loop.
     */
    void cancel() {
        try {
            if(isStart)    {
                if(bluetoothSocket.isConnected()) {
                    bluetoothSocket.close();
                }
                isStart = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * state is set before the request is written, so the reply lines are already routed to
     * stringsTrek when they arrive.
     */
    public void getList() {
        myThreadConnected.state = STATE_LIST;
        byte[] byteOut = "list\r\n".getBytes();
        myThreadConnected.write(byteOut);
    }

    public void deleteTrack(ArrayList<Integer> list) {
        myThreadConnected.state = STATE_DELETE_TRACK;
        // One delete command is sent per id, in list order; an empty list sends nothing but still
        // switches the reader to delete mode.
        for(int i = 0; i < list.size(); i++)   {
            String request = "delete " + Integer.toString(list.get(i)) +"\r\n";
            byte[] byteOut = request.getBytes();
            myThreadConnected.write(byteOut);
        }

    }
    /**
     * Turns incoming bytes into lines; the state set by the outer methods decides what each line
     * means.
     */
    public class ThreadConnected extends Thread {
        public int state = 0;
        private InputStream connectedInputStream;
        private OutputStream connectedOutputStream;
        public boolean isConnect;
        private String sbprint;
        /**
         * Holds the lines of the track listing, handed to onUpdateList when an OK line ends it.
         */
        ArrayList<String> stringsTrek = new ArrayList<>();
        /**
         * Holds the point lines of the track being downloaded; delete replies land here as well.
         */
        ArrayList<String> stringsPoint = new ArrayList<>();


        private ThreadConnected(BluetoothSocket socket) {
            InputStream in = null;
            OutputStream out = null;

            try {
                in = socket.getInputStream();
                out = socket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }

            connectedInputStream = in;
            connectedOutputStream = out;
            isConnect = true;
        }

        @Override
        public void run() {
            // Bytes are read one at a time, so the builder can hold at most one CRLF, and it sits
            // at the end, where indexOf finds the line just completed.
            byte[] buffer = new byte[1];
            int bytes;
            StringBuilder buf = new StringBuilder();

            while (true) {
                try {
                    if (isInterrupted()) throw new InterruptedException();
                    bytes = connectedInputStream.read(buffer, 0, 1);
                    // -1: the locator closed the link.
                    if (bytes < 0) break;
                    buf.append(new String(buffer, 0, bytes));
                    int endOfLineIndex = buf.indexOf("\r\n");
                    if(endOfLineIndex > 0) {
                        sbprint = buf.substring(0, endOfLineIndex);
                        // Clearing the whole builder loses nothing, because nothing can follow the
                        // CRLF when it is found.
                        buf.delete(0, buf.length());
                        switch (state)  {
                            case STATE_DOWNLOAD_TRACK:
                                // Example: the lines "12,34", "56,78", "OK" give onGetTrack a
                                // two-item list. The list is cleared right after the listener
                                // returns, so the listener must use or copy it during the call; no
                                // new reply is read until this thread resumes.
                                if(sbprint.startsWith("OK"))    {
                                    onBluetooth.onGetTrack(stringsPoint);
                                    stringsPoint.clear();
                                }
                                else    {
                                    stringsPoint.add(sbprint);
                                }
                                break;
                            case STATE_LIST:
                                // The OK line itself is not stored, and the listener receives this
                                // thread's own list object.
                                if(sbprint.startsWith("OK")) {
                                    onBluetooth.onUpdateList(stringsTrek);
                                }
                                else {
                                    stringsTrek.add(sbprint);
                                }
                                break;
                            case STATE_DELETE_TRACK:
                                // Delete replies start no callback; they are only collected.
                                stringsPoint.add(sbprint);
                                break;
                        }
                    }
                    // An empty line is dropped, so the lines after it still come through.
                    else if (endOfLineIndex == 0) buf.delete(0, buf.length());
                } catch (IOException e) {
                    break;
                } catch (InterruptedException e) {
                    // Only interruption clears isConnect; a read error or the end of the stream
                    // leaves it true.
                    isConnect = false;
                    e.printStackTrace();
                    break;
                }
            }
        }

        /**
         * Writes run on the caller's thread; a failed write is only logged, and the reader keeps
         * waiting in the state already set.
         */
        private void write(byte[] buffer) {
            try {
                connectedOutputStream.write(buffer);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void downloadTrack(int id) {
        // Replies to delete are collected in stringsPoint too; a track starts without them.
        myThreadConnected.stringsPoint.clear();
        myThreadConnected.state = STATE_DOWNLOAD_TRACK;
        String request = "track " + id + "\r\n";
        byte[] byteOut = request.getBytes();
        myThreadConnected.write(byteOut);
    }
}

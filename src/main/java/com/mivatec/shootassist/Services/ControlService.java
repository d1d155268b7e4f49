/*
 * Started service that links Bluetooth discovery and intent commands with the shared ballistic
 * model. onCreate takes the model, registers discoveryReceiver and starts discovery; each device
 * found gets a ConnectThread that cancels discovery and opens an RFCOMM socket to the Serial Port
 * Profile UUID, after which a ConnectedThread is built to read that socket. Separately,
 * onStartCommand reads numeric extras from ASSIST_ACTION intents into the model and asks it to
 * send corrections. The connect threads use the service's bluetoothAdapter field.
 */
package com.mivatec.shootassist.Services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import unnamed.BallisticModel;
import unnamed.LogHelper;

public class ControlService extends Service {
    private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final String tag = "ControlService";
    BallisticModel state;
    BluetoothAdapter bluetoothAdapter;
    /**
     * Reacts only to ACTION_FOUND; every such broadcast starts its own ConnectThread, so several
     * devices lead to several parallel connect attempts.
     */
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver()
    {
        @Override
        public final void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action))
            {
                // Discovery has found a device.
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String deviceString = device.getName()+"  " + device.getAddress();
                ConnectThread connectThread = new ConnectThread(device);
                // The blocking connect attempt runs on its own thread, not on the one delivering
                // the broadcast.
                connectThread.start();
            }
        }
    };
    public ControlService() {}

    /**
     * Accepts any Number or a numeric String value. Any other type yields 0.
     * An unparseable string throws NumberFormatException, which onStartCommand catches.
     */
    private static float toFloat(Object value){
        // E.g. Integer 300 gives 300.0, the string "12.5" gives 12.5 and a Boolean gives 0.
        if(value instanceof Number)
            return ((Number)value).floatValue();
        else if(value instanceof String)
            return  Float.parseFloat((String)value);
        return 0;
    }



    @Override
    public IBinder onBind(final Intent intent) {
        // Binding is not supported; clients drive the service through start intents only.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        LogHelper.logMessage(tag, "onCreate");
        state = BallisticModel.getInstance(null);
        // Register for broadcasts when a device is discovered.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // On a device without a Bluetooth adapter getDefaultAdapter returns null, so no receiver
        // is registered and no discovery starts.
        if(bluetoothAdapter != null)
        {
            final IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            this.registerReceiver(discoveryReceiver, filter);
            // Start discovery from the BluetoothAdapter.
            bluetoothAdapter.startDiscovery();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogHelper.logMessage(tag, "onStartCommand()");

        // START_STICKY on every path lets the system recreate the service after it is killed; such
        // a restart delivers a null intent, which is ignored here.
        if(intent==null) return START_STICKY;
        // Any exception inside, such as NumberFormatException from toFloat, is logged and the
        // command still returns START_STICKY; values already written to the model before the
        // failure stay.
        try {
            String action = intent.getAction();
            if (action == null) return START_STICKY;
            // Commands are dropped until the model has an activity stack and an active profile.
            if(state.activityStack==null) return START_STICKY;
            if(state.activeProfile==null) return START_STICKY;

            if (action.equals("com.mivatec.shootassist.ControlService.ASSIST_ACTION")) {
                // A repeat extra only resends the current corrections; other extras in the same
                // intent are ignored.
                if (intent.hasExtra("repeat")) {
                    state.onResumeSendCorrections();
                } else {
                    // Only distance, slope and wind set this flag. The environment values below
                    // are written after the corrections are sent, so e.g. an intent with distance
                    // and temperature sends corrections before the new temperature is set.
                    boolean updateRequired = false;
                    if (intent.hasExtra("distance")) {
                        float distance = toFloat(intent.getExtras().get("distance"));
                        state.targetDistance = distance;
                        updateRequired = true;
                    }

                    if (intent.hasExtra("slope")) {
                        float angle = toFloat(intent.getExtras().get("slope"));
                        state.setPitch(angle);
                        updateRequired = true;
                    }
                    // Wind is applied only when both speed and angle are present; one alone is
                    // ignored, and the angle is set before the speed.
                    if (intent.hasExtra("windspeed") && intent.hasExtra("windangle")) {
                        float windspeed = toFloat(intent.getExtras().get("windspeed"));
                        float windangle = toFloat(intent.getExtras().get("windangle"));
                        state.setWindAngle(windangle);
                        state.setWindSpeed(windspeed);
                        updateRequired = true;
                    }
                    if (updateRequired) {
                        state.onResumeSendCorrections();
                    }

                    if (intent.hasExtra("temperature")) {
                        float temperature = toFloat(intent.getExtras().get("temperature"));
                        state.setTemperature(temperature);
                    }
                    if (intent.hasExtra("pressure")) {
                        float pressure = toFloat(intent.getExtras().get("pressure"));
                        state.setPressure(pressure);
                    }
                    if (intent.hasExtra("altitude")) {
                        float altitude = toFloat(intent.getExtras().get("altitude"));
                        state.setAltitude(altitude);
                    }
                    if (intent.hasExtra("humidity")) {
                        float humidity = toFloat(intent.getExtras().get("humidity"));
                        state.setHumidity(humidity);
                    }

                }
            }

        } catch (Exception ex) {LogHelper.logException(ex);}
        return START_STICKY;
    }


    /**
     * Built on the broadcast thread with a socket that is created but not yet connected; if
     * creation throws, socket stays null.
     */
    final class ConnectThread extends Thread {
        private final BluetoothSocket socket;
        private final BluetoothDevice device;

        public ConnectThread(BluetoothDevice device) {
            // Use a temporary object that is later assigned to socket
            // because socket is final
            BluetoothSocket tmp = null;
            this.device = device;

            // Get a BluetoothSocket to connect with the given BluetoothDevice
            try {
                tmp = device.createRfcommSocketToServiceRecord(ControlService.sppUuid);

            } catch (IOException e) {
                // handle exception
            }
            socket = tmp;
        }

        /**
         * Discovery is cancelled before connecting because an ongoing discovery slows down a
         * Bluetooth connection.
         */
        @Override
        public final void run() {
            // Stop discovery before connecting
            bluetoothAdapter.cancelDiscovery();

            try {
                // Connect the device through the socket. This will block
                // until it succeeds or throws an exception
                socket.connect();
            } catch (IOException connectException) {
                // Unable to connect; close the socket and get out
                try {
                    socket.close();
                } catch (IOException closeException) { }
                // A failed connect ends the thread after closing the socket; no retry is made.
                return;
            }

            // Create a reader for the connection (it is not started)
            ControlService.this.new ConnectedThread(socket);
        }
    }

    /**
     * Holds the connected socket and its streams; a stream that cannot be obtained stays null, and
     * run keeps reading the input stream until it throws.
     */
    final class ConnectedThread extends  Thread {
        private final BluetoothSocket socket;
        private final InputStream inputStream;
        private final  OutputStream outputStream;
        private byte[] buffer;

        public ConnectedThread(BluetoothSocket socket) {
            this.socket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the input and output streams, using temp objects because
            // member streams are final
            try {
                tmpIn = socket.getInputStream();
            } catch (IOException e) { }
            try {
                tmpOut = socket.getOutputStream();
            } catch (IOException e) { }

            inputStream = tmpIn;
            outputStream = tmpOut;
        }

        @Override
        public final void run() {

            // The buffer is allocated when the thread runs, and each read overwrites it from index
            // 0.
            buffer = new byte[1024];

            // Keep listening to the InputStream until an exception occurs
            while (true) {
                try {
                    // Read from the InputStream
                    int numBytes = inputStream.read(buffer);
                    String logMessage = String.format("num bytes: %d", numBytes);
                    String bytesText = "";
                    // read returns the byte count, or -1 at end of stream, in which case this loop
                    // runs zero times. Bytes are formatted as signed decimals, e.g. 0xFF gives "-1
                    // ".
                    for(int i=0; i<numBytes;i++)
                    {
                        String byteText = String.format("%d ", buffer[i]);
                        bytesText += byteText;
                    }
                } catch (IOException e) {
                    // An IOException, such as the socket closing, is the only exit from the loop.
                    break;
                }
            }
        }
    }
}

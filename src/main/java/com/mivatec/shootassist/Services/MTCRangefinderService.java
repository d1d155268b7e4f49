/*
 * Runs a started Android service that scans for Bluetooth LE rangefinders, connects to them over
 * GATT and relays data in both directions. Scan callbacks pick devices by advertised service UUIDs
 * or by the configured default address, then call connect, which stops scanning and keeps each
 * address and its GATT handle at the same index of two parallel lists. After connection, service
 * discovery enables notifications, and each notified distance is posted to the shared
 * BallisticModel on the main thread. Broadcasts from the app bring timeout and correction values,
 * which are packed into four-byte frames and written to every connected device. A disconnect
 * restarts scanning while the service is still running.
 */
package com.mivatec.shootassist.Services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;

import com.mivatec.shootassist.ExternalDevicesActivity;
import com.mivatec.shootassist.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import unnamed.BallisticModel;
import unnamed.LogHelper;
import unnamed.NotificationHelper;

/**
 * Shared state between callbacks lives in plain fields, and both Bluetooth callbacks and the
 * broadcast receiver read and change the BallisticModel singleton's flags, so the order of those
 * events matters.
 */
public class MTCRangefinderService extends Service
{
    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    public final class LocalBinder extends Binder { }


    public final static UUID heartRateUuid = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");

    /**
     * Tag passed to LogHelper for every log line in this service.
     */
    private final static String tag = "MTCRangefinderService";

    private final IBinder binder = new LocalBinder();

    /**
     * Obtained lazily in initBluetooth and kept for the service's lifetime.
     */
    private BluetoothManager bluetoothManager;
    /**
     * Refreshed on each initBluetooth call; null means scanning and connecting are refused.
     */
    private BluetoothAdapter bluetoothAdapter;

    // Shows the service's status notifications
    private NotificationManager notificationManager;

    private BluetoothGatt gatt;

    /**
     * Set when a connected device's name starts with "OSD", and cleared when that same GATT
     * disconnects.
     */
    private BluetoothGatt videoGatt;

    /**
     * Singleton model shared with the rest of the app; connection flags and the received distance
     * are written into it.
     */
    BallisticModel config;


    private int mode;

    private double lastDistance;

    private byte[] dataBuffer = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};

    Handler uiHandler = new Handler();

    /**
     * True from a connect attempt until a connection state change or the 20-second timeout, and
     * connect refuses new attempts while it is set.
     */
    boolean connecting;

    /**
     * Set in onStartCommand and cleared first in onDestroy, so disconnect callbacks during
     * teardown do not start a new scan.
     */
    private boolean serviceRunning;

    /**
     * Parallel lists: the GATT handle for the address at index n of connectedAddresses is at index
     * n of gatts. Both are created in onStartCommand, and every lookup depends on that alignment.
     */
    ArrayList<String> connectedAddresses;
    ArrayList<BluetoothGatt> gatts;

    // Defines device discovering behavior
    private final Object scanCallback;

    /**
     * Picks the scan callback type by API level at construction, because the field is final and
     * ScanCallback does not exist before Lollipop.
     */
    public MTCRangefinderService()
    {
        LogHelper.logMessage(tag, "getScanCallback()");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            LogHelper.logMessage(tag, "getScanCallback() -> p1");
            scanCallback = new ScanCallback() {
                // Handles a batch of results. A device advertising the 5770FFEA service is
                // connected and skips the discovery broadcast. A device advertising 0000FFEA is
                // connected and ends processing of the whole remaining batch. Any other device is
                // broadcast as discovered, then connected if discovery is on and the default
                // address is empty or equal to it.
                @Override
                public void onBatchScanResults(List<ScanResult> list) {
                    super.onBatchScanResults(list);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        for (ScanResult scanResult : list) {
                            boolean connected = false;
                            // getScanRecord().getServiceUuids() is iterated directly, with no null
                            // check here.
                            for (ParcelUuid parcelUuid : scanResult.getScanRecord().getServiceUuids()) {
                                if (parcelUuid.toString().equalsIgnoreCase("5770FFEA-47BA-4FA6-BF75-1C36B658F4EE")) {
                                    connect(scanResult.getDevice().getAddress());
                                    connected = true;
                                } else if (parcelUuid.toString().equalsIgnoreCase("0000FFEA-0000-1000-8000-00805F9B34FB")) {
                                    connect(scanResult.getDevice().getAddress());
                                    return;
                                }
                            }
                            if (!connected) {
                                String deviceName = scanResult.getDevice().getAddress();
                                sendDeviceBroadcast("com.mivatec.shootassist.ACTION_DISCOVERED", scanResult.getDevice());
                                if (discoveryEnabled && (config.defaultRfAddress.equals("") || config.defaultRfAddress.equals(scanResult.getDevice().getAddress()))) {
                                    connect(scanResult.getDevice().getAddress());
                                }
                            }

                        }
                    }
                }

                // Only forwards to the base class; a failed scan is not retried from here.
                @Override
                public void onScanFailed(int i) {
                    super.onScanFailed(i);
                }

                // Handles single results. Devices are first filtered by default address (empty
                // means any). A device with no advertised UUIDs is ignored. The first known
                // service UUID found triggers connect and stops processing this result. Otherwise
                // the device is broadcast as discovered and connected when discovery is enabled.
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        super.onScanResult(callbackType, result);
                        if (config.defaultRfAddress.equals("") || config.defaultRfAddress.equals(result.getDevice().getAddress())) {
                            if (result.getScanRecord().getServiceUuids() == null)
                                return;
                            for (ParcelUuid parcelUuid : result.getScanRecord().getServiceUuids()) {
                                if (parcelUuid.toString().equalsIgnoreCase("5770FFEA-47BA-4FA6-BF75-1C36B658F4EE")) {
                                    // The formatted strings in this method are built but never
                                    // logged or sent.
                                    String res = String.format("ScanCallback -> onScanResult() -> res1, ScanCallback: %s", this.toString());
                                    connect(result.getDevice().getAddress());
                                    return;
                                } else if (parcelUuid.toString().equalsIgnoreCase("0000FFEA-0000-1000-8000-00805F9B34FB")) {
                                    String res = String.format("ScanCallback -> onScanResult() -> res2, ScanCallback: %s", this.toString());
                                    connect(result.getDevice().getAddress());
                                    return;
                                }
                            }
                            String deviceName = result.getDevice().getAddress();
                            String res = String.format("ScanCallback -> onScanResult() -> res3, ScanCallback: %s", this.toString());
                            sendDeviceBroadcast("com.mivatec.shootassist.ACTION_DISCOVERED", result.getDevice());
                            if (discoveryEnabled && (config.defaultRfAddress.equals("") || config.defaultRfAddress.equals(result.getDevice().getAddress())))
                                connect(result.getDevice().getAddress());
                        }
                    }
                }
            };
        }
        else {
            LogHelper.logMessage(tag, "getScanCallback() -> p2");
            // The legacy path has no UUID check in the callback itself, because startScan2 filters
            // by UUID when it starts the legacy scan.
            scanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int i, byte[] data) {
                    String deviceName = device.getAddress();
                    sendDeviceBroadcast("com.mivatec.shootassist.ACTION_DISCOVERED", device);

                    if (discoveryEnabled && (config.defaultRfAddress.equals("") || config.defaultRfAddress.equals(device.getAddress()))) {
                        connect(device.getAddress());
                    }
                }
            };
        }
    }

    /**
     * Video screens are recognised only by a device name beginning with "OSD"; a device with no
     * name never counts.
     */
    private static boolean isVideoScreen(BluetoothDevice device) {
        String name = device.getName();
        return name != null && name.startsWith("OSD");
    }

    /**
     * Every device event (discovered, connected, disconnected, services discovered) uses this with
     * the BluetoothDevice as a Parcelable extra, so receivers tell events apart by the action
     * string alone.
     */
    private void sendDeviceBroadcast(String actionDiscovered, BluetoothDevice device) {
        final Intent intent = new Intent();
        intent.setAction(actionDiscovered);
        intent.putExtra("com.mivatec.shootassist.EXTRA_DATA", device);
        sendBroadcast(intent);
    }

    /**
     * Gates auto-connect for devices matched only by address in the scan callbacks; it is set true
     * in onStartCommand, on adapter STATE_ON and in onUnbind.
     */
    private boolean discoveryEnabled = false;

    public BroadcastReceiver receiver = new BroadcastReceiver() {
        // Adapter turning on re-enables discovery and restarts scanning, and turning off stops the
        // whole service. The two app actions push values to devices: the timeout defaults to 10
        // when the extra is missing, and the correction is read as a float extra and widened to
        // double.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch(state){
                    case BluetoothAdapter.STATE_ON:
                        discoveryEnabled = true;
                        if (initBluetooth()) {
                            startScan2();
                        }
                        break;
                    case BluetoothAdapter.ERROR:

                        break;
                    case BluetoothAdapter.STATE_OFF:
                        // Stopping the service leads to onDestroy, which disconnects and closes
                        // every GATT.
                        stopSelf();
                        break;
                }
            }
            else if (intent.getAction().equals("com.mivatec.shootassist.ACTION_TIMEOUT_CHANGED")) {
                int timeout = intent.getIntExtra("timeout",
                        10);
                LogHelper.logMessage(tag, String.format("BroadcastReceiver -> onReceive() -> timeout: %d", timeout));
                pushTimeout2(timeout);
            }
            else if (intent.getAction().equals("com.mivatec.shootassist.ACTION_DATA_AVAILABLE")) {
                double dist = intent.getFloatExtra("correction", 0);
                int units = intent.getIntExtra("units", 0);
                LogHelper.logMessage(tag, String.format("BroadcastReceiver -> onReceive() -> correction: %f, units -> %d", dist, units));
                pushCorrection(dist, units);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Registers the receiver before any Bluetooth work. On API 33 and later it passes
     * RECEIVER_NOT_EXPORTED, so only broadcasts from this app reach it. Scanning does not start
     * here but in onStartCommand.
     */
    @Override
    public void onCreate()
    {
        // init variables
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction("com.mivatec.shootassist.ACTION_TIMEOUT_CHANGED");
        intentFilter.addAction("com.mivatec.shootassist.ACTION_DATA_AVAILABLE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED); //Registers the broadcast receive
        else
            registerReceiver(receiver, intentFilter); //Registers the broadcast receive

        gatt = null;
        lastDistance = 0;
        mode = 0;

        // getInstance(null) returns the model without a context, so it must already exist for this
        // service to work.
        config = BallisticModel.getInstance(null);

        connecting = false;
    }


    /**
     * Looks up the GATT stored under the address and asks it for the service. It returns null when
     * the address is unknown, when services are not yet discovered or when the lookup throws,
     * because exceptions are swallowed.
     */
    public BluetoothGattService getGattService(String address, UUID serviceUUID) {
        BluetoothGattService gattService = null;
        if (connectedAddresses.contains(address)) {
            try {
                BluetoothGatt gatt = gatts.get(connectedAddresses.indexOf(address));
                if (gatt != null)
                    gattService = gatt.getService(serviceUUID);
            } catch (Exception e) {
            }
        }

        return gattService;
    }


    /**
     * Tears down in this order: stop the receiver, stop scanning, disconnect and broadcast for
     * every GATT, reset the model's connection flags, then close and forget all handles.
     */
    @Override
    public void onDestroy()
    {
        LogHelper.logMessage(tag, "onDestroy()");
        // Cleared before disconnecting so onConnectionStateChange sees the service as stopped and
        // does not call startScan2.
        serviceRunning = false;
        unregisterReceiver(receiver);

        stopScan2();

        if (gatts != null)
            for (BluetoothGatt gatt : gatts) {
                gatt.disconnect();
                sendDeviceBroadcast("com.mivatec.shootassist.ACTION_GATT_MTC_DISCONNECTED", gatt.getDevice());
            }

        // Reset here as well as in the disconnect callback, since closing the GATT may prevent
        // that callback from running.
        config.pendingRfAddress = "";
        config.sendMtcCorrectionEnabled = false;

        for (BluetoothGatt gatt : gatts) {
            gatt.close();
        }
        gatts.clear();
        connectedAddresses.clear();
    }

    /**
     * Setup runs only on the first start command, because serviceRunning guards it; later calls
     * just return START_STICKY so the system restarts the service if it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId)
    {
        LogHelper.logMessage(tag, String.format("onStartCommand(): service running : %b", serviceRunning));

        if (!serviceRunning) {
            serviceRunning = true;

            int AndroidAllVersionsNotificationIcon = R.drawable.bluethooth_scan;
            // Notification id 344 is reused by the scan and connected notifications, which replace
            // this foreground notification's text instead of adding new ones.
            NotificationHelper.showForegroundNotification(this, 344, AndroidAllVersionsNotificationIcon, "MTC Rangefinder", "");

            connectedAddresses = new ArrayList<String>();
            gatts = new ArrayList<BluetoothGatt>();

            discoveryEnabled = true;
            if (discoveryEnabled) {
                if (initBluetooth()) {
                    // Turns the adapter on if it is off. The scan started just after may then find
                    // no LE scanner and return; the STATE_ON broadcast starts it again.
                    if (!bluetoothAdapter.isEnabled())
                        bluetoothAdapter.enable();
                    // Automatically starts scanning for devices
                    startScan2();
                }
            }
        }

        return START_STICKY;
    }

    /**
     * Returns true only when both the system BluetoothManager and its default adapter exist. The
     * manager is cached, but the adapter is fetched again on every call.
     */
    public boolean initBluetooth() {
        if (bluetoothManager == null)
        {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null)
                return false;
        }

        // get default BT adapter instance
        bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter != null)
            return true;
        else
            return false;
    }

    /**
     * Stops whichever scan API the constructor chose, using the same callback object, since a scan
     * can only be stopped with the callback it was started with.
     */
    private void stopScan2() {
        LogHelper.logMessage(tag, "stopScan()");

        if (bluetoothAdapter == null)
            return;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            bluetoothAdapter.stopLeScan((BluetoothAdapter.LeScanCallback)scanCallback);
        }
        else {
            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (bluetoothLeScanner != null) {
                bluetoothLeScanner.stopScan((ScanCallback)scanCallback);
                LogHelper.logMessage(tag, "stopScan() -> scan stopped");
                String res = String.format("stopScan() ->  scanCallback: %s", scanCallback.toString());
            }
        }
    }

    /**
     * Starts an LE scan limited to the known service UUIDs. On Lollipop and later, the three
     * filters match a device advertising any one of them, in balanced power mode. After starting,
     * it replaces notification 344 with a scanning notice unless the model's current units name is
     * "NONE_RF".
     */
    public void startScan2() {
        LogHelper.logMessage(tag, "startScan()");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            LogHelper.logMessage(tag, "startScan() -> begin 2");
            // The pre-Lollipop scan filters on a single service UUID only.
            UUID serviceUuids[] = new UUID[] { UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB") };
            bluetoothAdapter.startLeScan(serviceUuids, (BluetoothAdapter.LeScanCallback)scanCallback);
        }
        else {
            if (bluetoothAdapter == null)
                return;
            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (bluetoothLeScanner == null)
                return;

            LogHelper.logMessage(tag, "startScan() -> begin 1");
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                    .build();

            List<ScanFilter> filters = new ArrayList<ScanFilter>();

            ScanFilter filter2 = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB"))).build();
            filters.add(filter2);

            ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UUID.fromString("5770FFEA-47BA-4FA6-BF75-1C36B658F4EE"))).build();
            filters.add(filter);

            ScanFilter filter1 = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UUID.fromString("0000FFEA-0000-1000-8000-00805F9B34FB"))).build();
            filters.add(filter1);

            bluetoothLeScanner.startScan(filters, settings, (ScanCallback)scanCallback);
            String res = String.format("startScan() ->  scanCallback: %s", scanCallback.toString());
            if (config.currentUnitsName.equals("NONE_RF")) {
                LogHelper.logMessage(tag, "showScanNotification() -> wrong RF type");
                return;
            }
            String contentTitle = config.currentUnitsName;
            String contentText = getString(R.string.notification_rf_scan);

            // Tapping the notification opens ExternalDevicesActivity.
            Notification notification =
                    new Notification.Builder(this)
                            .setSmallIcon(R.drawable.bluethooth_scan)
                            .setWhen(System.currentTimeMillis())
                            .setContentTitle(contentTitle)
                            .setContentText(contentText)
                            .setOngoing(true)
                            .setContentIntent(
                                    PendingIntent.getActivity(
                                            this,
                                            0,
                                            new Intent(this, ExternalDevicesActivity.class),
                                            0
                                    )
                            )
                            .build();
            notificationManager.notify(344, notification);
        }
    }

    /**
     * Packs the timeout into four bytes: a fixed first byte of -11 (0xF5), the value as a
     * big-endian 16-bit number, then 0x10. For example, 300 gives F5 01 2C 10. Only the low 16
     * bits are sent, so values above 65535 wrap. The frame is written to every stored GATT.
     */
    public void pushTimeout2(int timeout) {
        LogHelper.logMessage(tag, String.format("pushTimeout() -> %d", timeout));

        int t = timeout;
        byte[] data = new byte[4];
        data[0] = -11;
        data[1] = (byte) ((t & 0xFF00) >> 8);
        data[2] = (byte) (t & 0x00FF);
        data[3] = 0x10; // time

        //write characteristic to all connected rf devices
        for (BluetoothGatt gatt : gatts) {
            BluetoothDevice rfDevice = gatt.getDevice();

            if (rfDevice != null) {
                // Devices expose the write characteristic under either of two service UUIDs, so
                // the first one is tried and the second is the fallback.
                BluetoothGattService gattService = getGattService(rfDevice.getAddress(), UUID.fromString("0000FFE5-0000-1000-8000-00805F9B34FB"));
                if (gattService == null)
                    gattService = getGattService(rfDevice.getAddress(), UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB"));
                if (gattService != null) {
                    BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString("0000FFE9-0000-1000-8000-00805F9B34FB"));
                    if (characteristic != null) {
                        characteristic.setValue(data);
                        writeCharacteristic(rfDevice.getAddress(), characteristic);
                    }
                }
            }
        }
    }

    /**
     * Sends the correction negated and scaled by ten as a 16-bit two's-complement big-endian
     * value, followed by the units byte. For example, 1.23 rounds to 12, giving -12, which is
     * 0xFFF4, so the frame is F5 FF F4 followed by the units.
     */
    private void pushCorrection(double correction, int units) {
        LogHelper.logMessage(tag, "pushCorrection()");
        // Math.round on the scaled value rounds half up, so 0.25 becomes 3 before negation.
        int t = -(int)Math.round(correction*10.0);
        byte[] data = new byte[4];
        data[0] = -11;
        data[1] = (byte) ((t & 0xFF00) >> 8);
        data[2] = (byte) (t & 0x00FF);
        data[3] = (byte)units;

        //write characteristic to all connected rf devices
        for (BluetoothGatt gatt : gatts) {
            LogHelper.logMessage(tag, "pushCorrection() -> next_dev");
            BluetoothDevice rfDevice = gatt.getDevice();

            if (rfDevice != null) {
                BluetoothGattService gattService = getGattService(rfDevice.getAddress(), UUID.fromString("0000FFE5-0000-1000-8000-00805F9B34FB"));
                if (gattService == null)
                    gattService = getGattService(rfDevice.getAddress(), UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB"));
                if (gattService != null) {
                    BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString("0000FFE9-0000-1000-8000-00805F9B34FB"));
                    if (characteristic != null) {
                        characteristic.setValue(data);
                        writeCharacteristic(rfDevice.getAddress(), characteristic);
                        LogHelper.logMessage(tag, "pushCorrection() -> characteristic writed");
                    }
                }
            }
        }
    }

    /**
     * Turns on local notifications for the characteristic, then writes ENABLE_NOTIFICATION_VALUE
     * to its 00002902 descriptor so the device starts sending. Without the descriptor write,
     * onCharacteristicChanged would not fire. Unknown addresses and thrown exceptions are silently
     * ignored.
     */
    public void enableNotification(String address, BluetoothGattCharacteristic gattCharacteristic) {
        if (bluetoothAdapter == null)
            return;
        if (connectedAddresses.contains(address)) {
            try {
                BluetoothGatt gatt = gatts.get(connectedAddresses.indexOf(address));
                if (gatt != null) {
                    gatt.setCharacteristicNotification(gattCharacteristic, true);
                    BluetoothGattDescriptor descriptor = gattCharacteristic
                            .getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"));
                    if (descriptor != null) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descriptor);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Callbacks arrive on a Binder thread, not the main thread, so model updates that touch UI
     * state are posted to the main looper.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback()
    {
        // On connect, clears the connecting flag and uses the model's sendMtcCorrectionEnabled as
        // a single-device latch: a second connection while it is set returns before service
        // discovery. Video screens get discovery and are remembered in videoGatt, but skip the
        // notification and the connected broadcast. On disconnect, the latch and pending address
        // are reset, a disconnected broadcast goes out and scanning resumes while the service
        // runs.
        @Override
        public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState)
        {
            // request services
            LogHelper.logMessage(tag, "onConnectionStateChange()");

            if (newState == BluetoothProfile.STATE_CONNECTED)
            {
                connecting = false;
                if (config.sendMtcCorrectionEnabled) {
                    // prevent two connection for one device
                    LogHelper.logMessage(tag, "onConnectionStateChange() -> Device already connected, exit");
                    return;
                }
                else {
                    config.sendMtcCorrectionEnabled = true;
                }
                config.pendingRfAddress = bluetoothGatt.getDevice().getAddress();

                LogHelper.logMessage(tag, "onConnectionStateChange() -> Device: " + bluetoothGatt.getDevice().getName());
                if (isVideoScreen(bluetoothGatt.getDevice())) {
                    LogHelper.logMessage("Device", "This is a video screen");
                    boolean ret = bluetoothGatt.discoverServices();
                    videoGatt = bluetoothGatt;
                    return;
                }

                // connected to our rangefinder
                LogHelper.logMessage(tag, "onConnectionStateChange() -> Connected to GATT server.");
                // Attempts to discover services after successful connection.
                LogHelper.logMessage(tag, String.format("onConnectionStateChange() -> Attempting to start service discovery: %b", bluetoothGatt.discoverServices()));

                if (config.currentUnitsName.equals("NONE_RF")) {
                    LogHelper.logMessage(tag, "showConnectedNotification() -> wrong RF type");
                }
                else {
                    String contentTitle = config.currentUnitsName;
                    String contentText = getString(R.string.notification_rf_connected);

                    int AndroidAllVersionsNotificationIcon = R.drawable.bluetooth_connected;
                    Notification notification =
                            new Notification.Builder(MTCRangefinderService.this)
                                    .setSmallIcon(AndroidAllVersionsNotificationIcon)
                                    .setWhen(System.currentTimeMillis())
                                    .setContentTitle(contentTitle)
                                    .setContentText(contentText)
                                    .setOngoing(true)
                                    .setContentIntent(
                                            PendingIntent.getActivity(
                                                    MTCRangefinderService.this,
                                                    0,
                                                    new Intent(MTCRangefinderService.this, ExternalDevicesActivity.class),
                                                    0
                                            )
                                    )
                                    .build();
                    notificationManager.notify(344, notification);
                }

                sendDeviceBroadcast("com.mivatec.shootassist.ACTION_GATT_MTC_CONNECTED", bluetoothGatt.getDevice());
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Disconnected from the GATT server
                if (bluetoothGatt == videoGatt)
                    videoGatt = null;
                LogHelper.logMessage(tag, "onConnectionStateChange() -> Disconnected from GATT server.");
                config.pendingRfAddress = "";
                config.sendMtcCorrectionEnabled = false;

                connecting = false;

                sendDeviceBroadcast("com.mivatec.shootassist.ACTION_GATT_MTC_DISCONNECTED", bluetoothGatt.getDevice());

                if (serviceRunning)
                    startScan2();
            }
        }

        // After a successful discovery, looks for characteristic 0000FFE4 under service 0000FFE0,
        // falling back to 0000FFF0, and enables notifications on it. Then, if the model's
        // autoPushMtcRfTimeout is set, it sends the model's timeout to all devices. Lookups go
        // through getGattService, so they depend on connect having stored this GATT under its
        // address.
        @Override
        public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status)
        {
            LogHelper.logMessage(tag, "onServicesDiscovered()");
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                LogHelper.logMessage(tag, String.format("onServicesDiscovered() -> num services: %d", bluetoothGatt.getServices().size()));


                BluetoothGatt gatt = bluetoothGatt;
                sendDeviceBroadcast("com.mivatec.shootassist.ACTION_GATT_SERVICES_DISCOVERED", gatt.getDevice());
                BluetoothDevice rfDevice = gatt.getDevice();
                if (isVideoScreen(rfDevice)) {
                    getGattService(rfDevice.getAddress(), UUID.fromString("5770FFEA-47BA-4FA6-BF75-1C36B658F4EE"));
                }
                BluetoothGattService gattService = getGattService(rfDevice.getAddress(), UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB"));
                if (gattService != null) {
                    String res = String.format("onServicesDiscovered() -> service not null");
                    BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString("0000FFE4-0000-1000-8000-00805F9B34FB"));
                    if (gattCharacteristic != null) {
                        // enable notification
                        enableNotification(rfDevice.getAddress(), gattCharacteristic);
                    }
                } else {
                    String res = String.format("onServicesDiscovered -> service is null");
                    gattService = getGattService(rfDevice.getAddress(), UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB"));
                    if (gattService != null) {
                        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString("0000FFE4-0000-1000-8000-00805F9B34FB"));
                        if (gattCharacteristic != null) {
                            // enable notification
                            enableNotification(rfDevice.getAddress(), gattCharacteristic);
                        }
                    }
                }

                // Runs after the descriptor write is started; Android GATT handles one operation
                // at a time, so a write issued while the descriptor write is pending can be
                // rejected.
                if (config.autoPushMtcRfTimeout)
                    pushTimeout2(config.mtcRfTimeout);
            }
            else
            {
                String res = String.format("onServicesDiscovered status: %d", status);
            }
        }

        // Only checks that at least four bytes arrived; the formatted string is not used further.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic, int status)
        {
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                final byte[] data = characteristic.getValue();
                if (data == null || data.length < 4)
                    return;
                String res = String.format("%d %d %d %d", data[0], data[1], data[2], data[3]);
            }
        }

        // Decodes bytes 1 and 2 as an unsigned big-endian 16-bit value in tenths, and byte 3 as
        // the units code. For example, 04 D2 gives 1234, which is 123.4. Frames shorter than four
        // bytes are dropped, and nothing is posted unless the model's activityStack is non-null.
        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic
                characteristic)
        {
            final byte[] data = characteristic.getValue();
            if (data != null && data.length > 0)
            {
                StringBuilder msg = new StringBuilder("onCharacteristicChanged() -> ");
                for(byte byteChar : data)
                    msg.append(String.format("%02X ", byteChar));
            }

            if (data == null || data.length < 4)
                return;

            int i = (0x000000FF & (int)data[1]) << 8 | (0x000000FF & (int)data[2]);
            double distance = i/10.0;
            String res = String.format("onCharacteristicChanged() -> ");
            res += String.format("calculated distance %f", distance);
            final double finalDistance = distance;
            // data[3] is a signed byte, so codes of 0x80 and above reach setDistanceUnits as
            // negative numbers.
            final int units = data[3];

            if (config.activityStack != null) {
                (new Handler(Looper.getMainLooper())).post(new Runnable(){
                    public void run(){
                        config.targetDistance = (float) finalDistance;
                        config.setDistanceUnits(units);
                        config.onResumeSendCorrections();
                    }
                });
            }
        }
    };


    /**
     * Returns false while another attempt is pending. A known address reuses its stored GATT with
     * connect() and arms a 20-second timeout. A new address gets connectGatt with autoConnect
     * false and is added to both lists. Either way scanning stops first, and the connection state
     * callback resumes it later.
     */
    public boolean connect(final String address)
    {
        LogHelper.logMessage(tag, "connect()");

        // Only logs; the connection attempt continues even when the service is not marked running.
        if (!serviceRunning) {
            LogHelper.logMessage(tag, "connect() -> Something wrong, service stopped");
        }

        if (bluetoothAdapter == null || address == null)
        {
            LogHelper.logMessage(tag, "connect() -> BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Previously connected device.  Try to reconnect.
        String res;
        if (connecting) {
            res = "connect() -> Already connecting, exit";
            LogHelper.logMessage(tag, res);
            return false;
        }
        else if (connectedAddresses.contains(address)) {
            try {
                // connect() on an existing GATT reconnects the same handle, so the lists keep one
                // entry per address.
                if (gatts.get(connectedAddresses.indexOf(address)).connect()) {
                    connecting = true;
                    // we are trying to connect, stop scanning
                    stopScan2();
                    LogHelper.logMessage(tag, "connect() -> connection setup");
                    Handler handler = new Handler();
                    // After 20 seconds, if the attempt is still pending, it drops the flag,
                    // disconnects the stored GATT and restarts scanning, so a device that never
                    // answers does not block later connects. The Handler is bound to the calling
                    // thread's looper.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (connecting) {
                                LogHelper.logMessage(tag, "connect() -> connection timeout");
                                if (connectedAddresses.contains(address)) {
                                    try {
                                        LogHelper.logMessage(tag, "disconnecting");
                                        connecting = false;
                                        gatts.get(connectedAddresses.indexOf(address)).disconnect();
                                    } catch (Exception e) {
                                    }
                                }
                                startScan2();
                            }
                        }
                    }, 20000);
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
            }
            return false;
        }

        // This is a new device
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);

        if (device == null)
        {
            res = "connect() -> Device not found.  Unable to connect";
            LogHelper.logMessage(tag, res);
            return false;
        }
        // We want to directly connect to the device, so we are setting the autoConnect parameter to false.
        connecting = true;
        stopScan2();
        BluetoothGatt gatt = device.connectGatt(this, false, gattCallback);

        // Always true here, because known addresses returned earlier; it keeps both lists the same
        // length.
        if (!connectedAddresses.contains(address)) {
            connectedAddresses.add(address);
            gatts.add(gatt);
        }

        LogHelper.logMessage(tag, "connect() -> trying to create a new connection");
        return true;
    }


    /**
     * Write to a given characteristic
     *
     * @param characteristic The characteristic to write to
     */
    public void writeCharacteristic(String address, BluetoothGattCharacteristic characteristic)
    {
        // Looks up the GATT stored for the address. Unknown addresses, a missing adapter and
        // exceptions all result in no write, and the result of writeCharacteristic is not checked.
        if (bluetoothAdapter == null)
            return;
        if (connectedAddresses.contains(address)) {
            try {
                BluetoothGatt gatt = gatts.get(connectedAddresses.indexOf(address));
                if (gatt != null) {
                    gatt.writeCharacteristic(characteristic);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returning true asks the system to call onRebind on a later bind. Since discoveryEnabled is
     * set true just before the check, scanning keeps running after clients unbind.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        discoveryEnabled = true;
        if (!discoveryEnabled) {
            stopScan2();
        }
        super.onUnbind(intent);
        return true;
    }
}

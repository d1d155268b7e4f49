/*
 * Runs as a sticky foreground service that keeps one Bluetooth LE link to a rangefinder.
 * onStartCommand switches Bluetooth on and scans, the first accepted scan result is connected, and
 * service discovery turns on reading notifications. Readings arrive on a Binder thread and are
 * posted to the main looper before they touch the shared model. Corrections come in through a
 * broadcast receiver and are written to a second GATT service. The gatt field is the connection
 * state: null while scanning or idle, and it is cleared on disconnect so scanning restarts while
 * serviceRunning is set.
 */
package com.mivatec.shootassist.Services;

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
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;

import com.mivatec.shootassist.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import unnamed.BallisticModel;
import unnamed.LogHelper;
import unnamed.NotificationHelper;

/**
 * The Nohawk rangefinders (HP, H/mini, P), the counterpart of MTCRangefinderService: scans for the
 * rangefinder, connects to it, hands each distance it sends to the model and writes back the
 * two-axis correction that BallisticModel.sendHawkCorrectionBroadcast sends.
 * A reading is [0, distance*10 high, low, units]; a Nohawk P adds its compass azimuth*10 (high,
 * low), which, while the devices screen waits for a wind azimuth, sets the wind direction instead.
 * A correction written back is [-11, y*10 high, low, x*10 high, low, units].
 */
public class HawkEyeRangefinderService extends Service
{
    private final static String tag = "HawkEyeRangefinderService";

    // readings are notified on readingUuid, corrections written to correctionUuid
    public final static UUID serviceUuid = UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB");
    public final static UUID readingUuid = UUID.fromString("0000FFE4-0000-1000-8000-00805F9B34FB");
    /**
     * Corrections go to a different service from the one the scan filters on, so pushCorrection
     * looks it up separately.
     */
    public final static UUID correctionServiceUuid = UUID.fromString("0000FFE5-0000-1000-8000-00805F9B34FB");
    public final static UUID correctionUuid = UUID.fromString("0000FFE9-0000-1000-8000-00805F9B34FB");

    /**
     * Set in onCreate; the scan, GATT and receiver callbacks read and write its fields.
     */
    BallisticModel config;

    /**
     * Stays null when the device has no Bluetooth manager or adapter; then no scan starts and
     * stopScan returns early.
     */
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Non-null from connectGatt until disconnect; the scan callback and pushCorrection both check
     * it, so only one connection is opened at a time.
     */
    private BluetoothGatt gatt;

    /**
     * Guards onStartCommand against repeated starts and tells the disconnect handler whether to
     * scan again.
     */
    private boolean serviceRunning;

    // The scan filter passes only Nohawk rangefinders; a default address leaves out the others.
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String address = result.getDevice().getAddress();
            // With no default address, the first rangefinder seen is connected; the gatt check
            // ignores results that still arrive after a connection has begun.
            if (gatt == null && (config.defaultRfAddress.equals("") || config.defaultRfAddress.equals(address)))
                connect(result.getDevice());
        }
    };

    // Only the two-axis correction; MTCRangefinderService's one-axis broadcast carries "correction".
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only intents carrying correction_y are handled; a missing x or units extra becomes
            // 0.
            if (intent.hasExtra("correction_y")) {
                pushCorrection(intent.getFloatExtra("correction_y", 0), intent.getFloatExtra("correction_x", 0),
                        intent.getIntExtra("units", 0));
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound, so no binder is offered.
        return null;
    }

    @Override
    public void onCreate()
    {
        // From API 33 a receiver flag is passed; RECEIVER_NOT_EXPORTED limits the receiver to
        // broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, new IntentFilter("com.mivatec.shootassist.ACTION_DATA_AVAILABLE"), Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, new IntentFilter("com.mivatec.shootassist.ACTION_DATA_AVAILABLE"));
        config = BallisticModel.getInstance(null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        LogHelper.logMessage(tag, String.format("onStartCommand(): service running : %b", serviceRunning));

        // A second start while running only logs and returns, so a live scan or connection is not
        // restarted.
        if (!serviceRunning) {
            serviceRunning = true;
            NotificationHelper.showForegroundNotification(this, 346, R.drawable.bluethooth_scan, config.currentUnitsName, getString(R.string.notification_rf_scan));

            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
            if (bluetoothAdapter != null) {
                if (!bluetoothAdapter.isEnabled())
                    bluetoothAdapter.enable();
                startScan();
            }
        }
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        LogHelper.logMessage(tag, "onDestroy()");
        // Cleared first, so a disconnect callback arriving during teardown does not restart the
        // scan.
        serviceRunning = false;
        unregisterReceiver(receiver);
        stopScan();
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            // The device is read from gatt before the field is nulled, because the broadcast
            // carries it.
            sendDeviceBroadcast("com.mivatec.shootassist.ACTION_GATT_HE_DISCONNECTED", gatt.getDevice());
            gatt = null;
        }
        // Both fields are reset exactly as on a disconnect.
        config.pendingRfAddress = "";
        config.sendHawkCorrectionEnabled = false;
    }

    private void sendDeviceBroadcast(String action, BluetoothDevice device) {
        final Intent intent = new Intent();
        intent.setAction(action);
        // BluetoothDevice is Parcelable, so receivers get the device itself as the extra.
        intent.putExtra("com.mivatec.shootassist.EXTRA_DATA", device);
        sendBroadcast(intent);
    }

    private void startScan() {
        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (bluetoothLeScanner == null)
            return;
        List<ScanFilter> filters = new ArrayList<ScanFilter>();
        filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(serviceUuid)).build());
        // Balanced mode is used because the scan runs for as long as no rangefinder is connected.
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
        bluetoothLeScanner.startScan(filters, settings, scanCallback);
    }

    private void stopScan() {
        // Null when onDestroy runs without onStartCommand having found an adapter.
        if (bluetoothAdapter == null)
            return;
        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (bluetoothLeScanner != null)
            bluetoothLeScanner.stopScan(scanCallback);
    }

    private void connect(BluetoothDevice device)
    {
        LogHelper.logMessage(tag, "connect() -> " + device.getAddress());
        // The scan stops before connecting, so no more results arrive for this connection.
        stopScan();
        // autoConnect false makes a direct attempt; the outcome arrives in
        // onConnectionStateChange.
        gatt = device.connectGatt(this, false, gattCallback);
    }

    private void pushCorrection(float correctionY, float correctionX, int units) {
        LogHelper.logMessage(tag, String.format("pushCorrection() -> %f %f units: %d", correctionY, correctionX, units));
        // Nothing is written while unconnected or before discovery has found the correction
        // service.
        if (gatt == null)
            return;
        BluetoothGattService gattService = gatt.getService(correctionServiceUuid);
        if (gattService == null)
            return;
        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(correctionUuid);
        if (characteristic == null)
            return;
        // the horizontal correction is shown on the rangefinder only when the devices screen asks for it
        int y = Math.round(correctionY * 10);
        int x = config.showHorizontalCorrectionRf ? Math.round(correctionX * 10) : 0;
        // Each value is a signed 16-bit big-endian count of tenths: y = 1.25 rounds 12.5 to 13,
        // sent as 0x00, 0x0D; y = -0.3 gives -3, sent as 0xFF, 0xFD. Values outside -3276.8 to
        // 3276.7 keep only their low 16 bits.
        characteristic.setValue(new byte[] {-11, (byte) (y >> 8), (byte) y, (byte) (x >> 8), (byte) x, (byte) units});
        gatt.writeCharacteristic(characteristic);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState)
        {
            LogHelper.logMessage(tag, String.format("onConnectionStateChange() -> %d", newState));
            // The address and the enable flag are set as soon as the link is up, before service
            // discovery, so a correction arriving earlier is dropped by pushCorrection.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                config.sendHawkCorrectionEnabled = true;
                config.pendingRfAddress = bluetoothGatt.getDevice().getAddress();
                // The result arrives in onServicesDiscovered, which turns on reading
                // notifications.
                bluetoothGatt.discoverServices();
                NotificationHelper.showForegroundNotification(HawkEyeRangefinderService.this, 346, R.drawable.bluetooth_connected,
                        config.currentUnitsName, getString(R.string.notification_rf_connected));
                sendDeviceBroadcast("com.mivatec.shootassist.ACTION_GATT_HE_CONNECTED", bluetoothGatt.getDevice());
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                config.pendingRfAddress = "";
                config.sendHawkCorrectionEnabled = false;
                // Nulling the field after close lets the next scan result connect again.
                bluetoothGatt.close();
                gatt = null;
                sendDeviceBroadcast("com.mivatec.shootassist.ACTION_GATT_HE_DISCONNECTED", bluetoothGatt.getDevice());
                // During onDestroy serviceRunning is already false, so no new scan starts.
                if (serviceRunning) {
                    NotificationHelper.showForegroundNotification(HawkEyeRangefinderService.this, 346, R.drawable.bluethooth_scan,
                            config.currentUnitsName, getString(R.string.notification_rf_scan));
                    startScan();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status)
        {
            BluetoothGattService gattService = bluetoothGatt.getService(serviceUuid);
            // Notifications are enabled only when discovery succeeded and the reading
            // characteristic exists; otherwise the link stays up and no readings arrive.
            if (status == BluetoothGatt.GATT_SUCCESS && gattService != null && gattService.getCharacteristic(readingUuid) != null) {
                // This only enables local delivery; the device starts sending once the standard
                // client characteristic configuration descriptor (0x2902) is written below.
                bluetoothGatt.setCharacteristicNotification(gattService.getCharacteristic(readingUuid), true);
                BluetoothGattDescriptor descriptor = gattService.getCharacteristic(readingUuid)
                        .getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"));
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    bluetoothGatt.writeDescriptor(descriptor);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic)
        {
            final byte[] data = characteristic.getValue();
            // Packets shorter than the 4-byte distance reading are ignored.
            if (data == null || data.length < 4)
                return;

            // Bytes 1 and 2 are read unsigned and big-endian in tenths: 0x01, 0xF4 is 500, giving
            // 50.0.
            final double distance = ((0xFF & data[1]) << 8 | (0xFF & data[2])) / 10.0;
            // units keeps the byte's sign, so a byte value above 127 arrives negative.
            final int units = data[3];
            // A 6-byte packet sets the wind only while magnetometerReady is set; otherwise it
            // counts as a distance reading.
            final boolean windAzimuth = data.length >= 6 && config.magnetometerReady;
            final float azimuth = data.length >= 6 ? ((0xFF & data[4]) << 8 | (0xFF & data[5])) / 10f : 0f;

            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                public void run() {
                    if (windAzimuth) {
                        config.absoluteWindAngle = azimuth;
                        // Cleared so only the first azimuth after the request sets the wind; later
                        // readings set the distance again.
                        config.magnetometerReady = false;
                        sendBroadcast(new Intent("com.mivatec.shootassist.ACTION_WIND_AZIMUTH"));
                        return;
                    }
                    config.targetDistance = distance;
                    config.setDistanceUnits(units);
                    // Distance and units are stored first, so onResumeSendCorrections works from
                    // the new reading.
                    config.onResumeSendCorrections();
                }
            });
        }
    };
}

/*
 * Drives the devices and info screens and checks their effects on the BallisticModel from setUp.
 * Tests chain the helpers in order: inRange queues a rangefinder for the scan, connectType picks a
 * type and starts its service, connected completes the link, and send feeds reading frames.
 * Expected holds are recomputed with BallisticMath from the model's targetCache, and the frames
 * written back are read through hold. Each step that queues work idles the main looper, so that
 * work is done before the assertions.
 */
package com.mivatec.shootassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.mivatec.shootassist.Services.ControlService;
import com.mivatec.shootassist.Services.HawkEyeRangefinderService;
import com.mivatec.shootassist.Services.MTCRangefinderService;
import com.mivatec.shootassist.Services.UtteranceService;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import unnamed.BallisticMath;
import unnamed.BallisticModel;

/**
 * The devices screen with its rangefinder, speech and control services, and the info screen.
 * Robolectric's Bluetooth shadows stand in for the adapter and the rangefinder: it is found by a
 * scan, connects, and its readings arrive as notifications of its reading characteristic.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    /**
     * Readings arrive on READING (notify) under READING_SERVICE; corrections are written to WRITE
     * under WRITE_SERVICE.
     */
    private static final UUID READING_SERVICE = UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB");
    private static final UUID READING = UUID.fromString("0000FFE4-0000-1000-8000-00805F9B34FB");
    private static final UUID WRITE_SERVICE = UUID.fromString("0000FFE5-0000-1000-8000-00805F9B34FB");
    private static final UUID WRITE = UUID.fromString("0000FFE9-0000-1000-8000-00805F9B34FB");

    private Application app;
    private BallisticModel model;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Called with the app and the Bluetooth scan and connect permission names before the model
        // is initialised.
        HostDevice.mountStorage(app, "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
        // Screens and services change this model, so tests assert on its fields.
        model = BallisticModel.initialize(app);
        model.updateBaseCache(); // as the main screen's scope view does on start
    }

    private ExternalDevicesActivity openDevices() {
        return Robolectric.buildActivity(ExternalDevicesActivity.class).setup().get();
    }

    /** Picks the rangefinder type and presses connect; returns the service the screen started. */
    private <T extends Service> T connectType(ExternalDevicesActivity screen, int type, Class<T> serviceClass) {
        ((Spinner) screen.findViewById(R.id.deviceTypeSpinner)).setSelection(type);
        screen.findViewById(R.id.establishButton).performClick();
        return startNext(serviceClass);
    }

    private <T extends Service> T startNext(Class<T> serviceClass) {
        // Robolectric records started service intents without running them, so each call takes the
        // next start.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        // Built from the recorded intent and run through onCreate and onStartCommand with start id
        // 1.
        return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
    }

    /** A rangefinder in range, advertising its service; a scan started later finds it. */
    private BluetoothDevice inRange(String address, String name, int advertisedUuid) {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // One advertising structure: length 3, a type byte, then the 16-bit UUID low byte first,
        // so 0xFFF0 becomes 0xF0, 0xFF.
        byte[] advertisement = {3, 0x03, (byte) advertisedUuid, (byte) (advertisedUuid >> 8)};
        // Queued on the shadow scanner with RSSI -50, so it must be added before connectType
        // starts the scan.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(advertisement), -50, 0));
        return device;
    }

    /** The rangefinder accepts the connection the service asked for and offers its services. */
    private BluetoothGatt connected(BluetoothDevice device) {
        // The first GATT client opened on the device, the one the started service made; so this
        // must follow connectType.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // Services are made discoverable before the connection is reported, so discovery on
        // connect finds both.
        shadowOf(gatt).addDiscoverableService(service(READING_SERVICE, READING, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        shadowOf(gatt).addDiscoverableService(service(WRITE_SERVICE, WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE));
        shadowOf(gatt).notifyConnection(device.getAddress());
        // Runs the callbacks the connection posted, so the status text is set before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        return gatt;
    }

    private static BluetoothGattService service(UUID uuid, UUID characteristic, int property) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(characteristic, property, 0));
        return service;
    }

    /** The rangefinder notifies a reading. */
    private static void send(BluetoothGatt gatt, byte... frame) {
        BluetoothGattCharacteristic reading = gatt.getService(READING_SERVICE).getCharacteristic(READING);
        reading.setValue(frame);
        // The shadow's callback is called directly, as a device notification would reach it.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, reading, frame);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int hold(byte[] written, int at) {
        // Reads two bytes big-endian as a signed 16-bit value: 0x00, 0x2A gives 42; 0xFF, 0xF6
        // gives -10.
        return (short) ((written[at] & 0xFF) << 8 | (written[at + 1] & 0xFF));
    }

    @Test
    public void devicesScreenConnectsRangefinderAndItsDistanceComesBackAsHold() {
        ExternalDevicesActivity screen = openDevices();
        Spinner types = screen.findViewById(R.id.deviceTypeSpinner);
        assertEquals(5, types.getAdapter().getCount());
        assertEquals("MTC Rapier", types.getAdapter().getItem(0));
        // MOA units, so the expected hold is trajectoryDrop's value unconverted.
        screen.findViewById(R.id.rf_udrlUnits_moaRadioButton).performClick();

        BluetoothDevice rangefinder = inRange("00:11:22:33:44:55", "RF1000", 0xFFF0);
        connectType(screen, 0, MTCRangefinderService.class);
        BluetoothGatt gatt = connected(rangefinder);
        assertEquals("Connected: MTC Rapier 00:11:22:33:44:55",
                ((TextView) screen.findViewById(R.id.statusTextView)).getText().toString());

        // 0x0B, 0xB8 form 3000 tenths, 300.0; the last byte 0 marks metres, as 1 marks yards
        // below.
        send(gatt, (byte) 0, (byte) 0x0B, (byte) 0xB8, (byte) 0); // 300.0 m

        assertEquals(300.0, model.targetDistance, 1e-9);
        byte[] written = shadowOf(gatt).getLatestWrittenBytes();
        assertEquals(-11, written[0]);
        // The hold at bytes 1 and 2 is in tenths, so the drop is scaled by 10; a tolerance of 1
        // allows for rounding.
        assertEquals(BallisticMath.trajectoryDrop(model.targetCache[0][0], 300f) * 10, hold(written, 1), 1);
        assertEquals(4, written[3]);
    }

    @Test
    public void correctionBroadcastReachesNohawkWithWindageOnlyWhenAsked() {
        ExternalDevicesActivity screen = openDevices();
        // Milliradian units: the expected holds divide by 3.4377, the MOA in one milliradian.
        screen.findViewById(R.id.rf_udrlUnits_mradRadioButton).performClick();
        BluetoothDevice rangefinder = inRange("00:11:22:33:44:66", "Nohawk", 0xFFE0);
        connectType(screen, 2, HawkEyeRangefinderService.class);
        BluetoothGatt gatt = connected(rangefinder);
        assertTrue(model.sendHawkCorrectionEnabled);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.horizontalCorrectionRFCheckBox).getVisibility());

        // 0x07, 0xD0 form 2000 tenths, 200.0; the last byte 1 marks yards, so 200 × 0.9144 =
        // 182.88 m.
        send(gatt, (byte) 0, (byte) 0x07, (byte) 0xD0, (byte) 1); // 200.0 yd
        assertEquals(182.88, model.targetDistance, 1e-9);
        byte[] written = shadowOf(gatt).getLatestWrittenBytes();
        float drop = (float) BallisticMath.trajectoryDrop(model.targetCache[0][0], 182.88f) / 3.4377f;
        assertEquals(Math.round(drop * 10), hold(written, 1));
        // Bytes 3 and 4 hold the windage, zero while the windage checkbox is unchecked.
        assertEquals(0, hold(written, 3));
        assertEquals(2, written[5]);

        // A 5 crosswind at 90° gives a non-zero windage, checked below, so the new frame can be
        // told apart.
        model.setWindSpeed(5f);
        model.setWindAngle(90f);
        screen.findViewById(R.id.horizontalCorrectionRFCheckBox).performClick();
        // Resends corrections for the current distance; idling delivers the write before it is
        // read.
        model.onResumeSendCorrections();
        shadowOf(Looper.getMainLooper()).idle();
        float windage = (float) BallisticMath.trajectoryWindage(model.targetCache[0][0], 182.88f) / 3.4377f;
        assertTrue(Math.round(windage * 10) != 0);
        assertEquals(Math.round(windage * 10), hold(shadowOf(gatt).getLatestWrittenBytes(), 3));
    }

    @Test
    public void nohawkReadingTakenForWindAzimuthSetsWindNotDistance() {
        ExternalDevicesActivity screen = openDevices();
        BluetoothDevice rangefinder = inRange("00:11:22:33:44:77", "Nohawk", 0xFFE0);
        connectType(screen, 3, HawkEyeRangefinderService.class);
        BluetoothGatt gatt = connected(rangefinder);
        TextView azimuth = screen.findViewById(R.id.windAzimuthTextView);
        double distance = model.targetDistance;

        // The next reading is taken as the wind azimuth rather than a distance.
        screen.findViewById(R.id.windAzimuthButton).performClick();
        assertEquals("Wind azimuth: aim into the wind and measure", azimuth.getText().toString());
        // 0x01, 0xF4 form 500 tenths, 50.0 m; 0x03, 0x6A form 874 tenths of a degree, 87.4°.
        send(gatt, (byte) 0, (byte) 0x01, (byte) 0xF4, (byte) 0, (byte) 0x03, (byte) 0x6A); // 50 m, 87.4°

        assertEquals("Wind azimuth: 87°", azimuth.getText().toString());
        assertEquals(87.4f, model.absoluteWindAngle, 1e-4);
        assertEquals(distance, model.targetDistance, 1e-9);
        // Only the first reading after the press is taken as azimuth, so the same frame sent again
        // sets 50 m.
        send(gatt, (byte) 0, (byte) 0x01, (byte) 0xF4, (byte) 0, (byte) 0x03, (byte) 0x6A);
        assertEquals(50.0, model.targetDistance, 1e-9);
    }

    @Test
    public void emptyTimeoutIsNotPushed() {
        ExternalDevicesActivity screen = openDevices();
        // Pushing an empty field must leave the timeout read here unchanged.
        int timeout = model.mtcRfTimeout;
        ((EditText) screen.findViewById(R.id.timeoutEditText)).setText("");
        screen.findViewById(R.id.pushTimeoutButton).performClick();

        assertEquals(timeout, model.mtcRfTimeout);
    }

    @Test
    public void bluetoothOffStopsTheRangefinderAndUnlocksTheTypes() {
        ExternalDevicesActivity screen = openDevices();
        connectType(screen, 0, MTCRangefinderService.class);
        assertFalse(screen.findViewById(R.id.deviceTypeSpinner).isEnabled());

        // Robolectric delivers the broadcast to registered receivers only when the main looper is
        // next idled.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(((ToggleButton) screen.findViewById(R.id.establishButton)).isChecked());
        // The next stopped-service intent Robolectric recorded must be the rangefinder service
        // started above.
        assertEquals(MTCRangefinderService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(screen.findViewById(R.id.deviceTypeSpinner).isEnabled());
        assertEquals(model.defaultRfTypeName, model.currentUnitsName);
    }

    @Test
    public void speechServiceSpeaksTheHoldsForADistance() {
        ExternalDevicesActivity screen = openDevices();
        screen.findViewById(R.id.utt_udrlUnits_clicksRadioButton).performClick();
        screen.findViewById(R.id.startUtteranceButton).performClick();
        startNext(UtteranceService.class);
        // Lets the speech service finish creating its TextToSpeech, so the last shadowed instance
        // is the service's.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());

        model.targetDistance = 250;
        model.onResumeSendCorrections();

        double drop = BallisticMath.getDrop(model.targetCache[0][0], 250);
        // Clicks are the drop over the click value, rounded and negated: a drop of -5.3 with
        // clicks of 0.25 gives -(-21) = 21, spoken with вниз; a negative count gives вверх.
        long clicks = -Math.round(drop / model.verticalClickValue);
        String direction = clicks < 0 ? "вверх " : "вниз ";
        // A zero count would leave the direction word untested.
        assertTrue(clicks != 0);
        assertEquals(direction + Math.abs(clicks) + " клик", tts.getLastSpokenText());
        // Each phrase is queued behind any being spoken rather than replacing it.
        assertEquals(TextToSpeech.QUEUE_ADD, tts.getQueueMode());

        // with the windage spoken too, the unit word is still the clicks' one
        model.setWindSpeed(5f);
        model.setWindAngle(90f);
        screen.findViewById(R.id.horizontalCorrectionCheckBox).performClick();
        model.onResumeSendCorrections();
        // With windage the phrase becomes vertical direction and count, a comma, horizontal
        // direction and count, an optional second count after и, then one unit word.
        assertTrue(tts.getLastSpokenText(), tts.getLastSpokenText().matches("(вверх|вниз) \\d+ ,(влево|вправо) \\d+( и \\d+)? клик"));
    }

    @Test
    public void controlServiceCommandsChangeTheModel() {
        // Other apps send the commands: the action reaches the exported service.
        Intent command = new Intent("com.mivatec.shootassist.ControlService.ASSIST_ACTION")
                .setPackage(app.getPackageName())
                .putExtra("distance", 275.0).putExtra("windspeed", "4.5").putExtra("windangle", 30f)
                .putExtra("temperature", -5f);
        // Resolving the implicit intent shows the action is declared for ControlService and that
        // other apps may start it.
        android.content.pm.ServiceInfo target = app.getPackageManager().resolveService(command, 0).serviceInfo;
        assertEquals(ControlService.class.getName(), target.name);
        assertTrue(target.exported);
        // windspeed arrives as text and the others as numbers of different types; all must reach
        // the model.
        Robolectric.buildService(ControlService.class, command).create().startCommand(0, 1);

        assertEquals(275, model.targetDistance, 1e-9);
        assertEquals(4.5f, model.windSpeed, 0);
        assertEquals(30f, model.windAngle, 0);
        assertEquals(-5, model.temperature, 1e-6);
    }

    @Test
    public void infoScreenShowsAboutAndAcknowledgmentTabs() {
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        TabLayout tabs = info.findViewById(R.id.tabLayout);
        ViewPager pager = info.findViewById(R.id.viewPager);

        assertEquals(2, tabs.getTabCount());
        assertEquals("About", tabs.getTabAt(0).getText().toString());
        assertEquals("Acknowledgment", tabs.getTabAt(1).getText().toString());
        assertEquals("2.1.4  (build 280)", ((TextView) info.findViewById(R.id.appVersionTextView)).getText().toString());
        assertEquals(model.workDir.getAbsolutePath(), ((TextView) info.findViewById(R.id.workDirTextView)).getText().toString());

        // Selecting the second tab must move the pager; idling lets the page change settle.
        tabs.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(((TextView) pager.getChildAt(1)).getText().toString().startsWith("Thanks to"));
    }
}

package unnamed;

import com.mivatec.shootassist.HostDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import com.mivatec.shootassist.DynamicActivity;
import com.mivatec.shootassist.SensorScreensTest;

/**
 * The compass's readings as its listeners take them: attitude from the rotation vector, and the
 * magnetometer calibration fitted from raw samples.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorCompassTest {

    private Application app;
    private BallisticModel model;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        HostDevice.mountStorage(app, Manifest.permission.CAMERA);
        model = BallisticModel.initialize(app);
    }

    private static SensorEvent reading(int type, float... values) {
        return SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(type))
                .setValues(values).setTimestamp(System.nanoTime()).build();
    }

    @Test
    public void rotationReadingReachesTheModelAndTheOverlay() {
        DynamicActivity screen = Robolectric.buildActivity(DynamicActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The listener that the rotation-vector mode registers for the screen, fed the device
        // raised 80 degrees from lying flat: the sight looks 10 degrees down, not canted.
        float half = (float) Math.toRadians(40);
        new RemappedRotationVectorListener(screen.reticle)
                .onSensorChanged(reading(Sensor.TYPE_ROTATION_VECTOR, (float) Math.sin(half), 0, 0));
        assertEquals(-10, model.pitchAngle, 0.01);
        assertEquals(0, model.tiltAngle, 0.01);
        assertTrue(new SensorScreensTest.TextRecorder(screen.reticle).texts.contains("P: -10.0  R: -0.0  Y: -0.0"));
    }

    @Test
    public void magnetometerCalibrationFitsTheFieldEllipsoidAndSavesIt() {
        // Raw field readings on an ellipsoid: centre (12, -7, 25), semi-axes 30, 45 and 60, the
        // first two turned 30 degrees about z, as soft iron turns them.
        SensorCompass.calibrationIdle = false;
        SensorCompass.updateCount = 0;
        SensorCompass.calibrationText = new TextView(app);
        UncalibratedMagnetometerListener listener = new UncalibratedMagnetometerListener();
        float[][] samples = new float[200][];
        for (int i = 0; i < samples.length; i++) {
            double theta = Math.acos(1 - 2 * (i + 0.5) / samples.length);
            double phi = i * 2.39996;
            double x = 30 * Math.sin(theta) * Math.cos(phi);
            double y = 45 * Math.sin(theta) * Math.sin(phi);
            double turn = Math.toRadians(30);
            samples[i] = new float[] {(float) (12 + x * Math.cos(turn) - y * Math.sin(turn)),
                    (float) (-7 + x * Math.sin(turn) + y * Math.cos(turn)), (float) (25 + 60 * Math.cos(theta))};
            listener.onSensorChanged(reading(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED, samples[i]));
        }
        assertEquals(12, SensorCompass.zeroX, 0.01);
        assertEquals(-7, SensorCompass.zeroY, 0.01);
        assertEquals(25, SensorCompass.zeroZ, 0.01);
        // Corrected readings lie on the unit sphere.
        for (float[] sample : samples) {
            float[] c = SensorCompass.calibrate(sample);
            assertEquals(1, Math.sqrt(c[0] * c[0] + c[1] * c[1] + c[2] * c[2]), 1e-4);
        }
        // A fit this good ends the calibration by itself and saves it.
        assertTrue(SensorCompass.calibrationIdle);
        SharedPreferences saved = app.getSharedPreferences("MagPref", Context.MODE_PRIVATE);
        assertEquals(25, saved.getFloat("mag_bias_z", 0), 0.01);
        assertEquals(60, saved.getFloat("mag_scale_z", 0), 0.01);
    }
}

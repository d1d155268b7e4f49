/*
 * Passes raw three-axis samples from the uncalibrated magnetometer to
 * SensorCompass.buildCovariance. It writes nothing to the model and redraws nothing.
 */
package unnamed;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public final class UncalibratedMagnetometerListener implements SensorEventListener {
	BallisticModel prefs = BallisticModel.getInstance(null);

	public long lastUpdateNanos = 1;

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) { }

	@Override
	public final void onSensorChanged(SensorEvent event) {
		if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED) {
			// Only the first three values are used; any further values in the event are ignored.
			float[] uncalibrated = new float[]{event.values[0], event.values[1], event.values[2]};

			// Samples are dropped while SensorCompass.calibrationIdle is set.
			if (!SensorCompass.calibrationIdle)
				SensorCompass.buildCovariance(uncalibrated[0], uncalibrated[1], uncalibrated[2]);
		}
	}
}

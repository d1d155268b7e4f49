/*
 * Turns accelerometer readings into two angles for the shared BallisticModel. Each sample is first
 * smoothed per axis by VectorLowPassFilter. It is then rotated into the frame chosen by angleMode,
 * multiplied by the active preset and converted to angles by SensorCompass.angleFromGravity. Each
 * angle is filtered again before being stored in degrees. Events from other sensor types are
 * ignored, and the view is redrawn at most about ten times a second.
 */
package unnamed;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.view.View;

public final class LowPassOrientationListener implements SensorEventListener {
	BallisticModel prefs = BallisticModel.getInstance(null);

	View view;
	public long lastUpdateNanos = 1;

	private float[] orientation = new float[2];
	float[] filtered;

	VectorLowPassFilter lowPass = new VectorLowPassFilter();
	SensorCompass.LowPassFilter yawFilter = new SensorCompass.LowPassFilter();
	SensorCompass.LowPassFilter pitchFilter = new SensorCompass.LowPassFilter();

	public LowPassOrientationListener(View view) {
		this.view = view;
	}

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) { }

	@Override
	public final void onSensorChanged(SensorEvent event) {
		if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

			// exponential smoothing of the raw accelerometer values
			for (int i = 0; i < event.values.length; i++) {
				// Each stored value moves 80% of the way toward the new sample; from 0 with
				// samples of 10 it goes 8, then 9.6.
				lowPass.values[i] += lowPass.smoothing * (event.values[i] - lowPass.values[i]);
			}
			// This aliases lowPass.values rather than copying it, so filtered changes whenever the
			// next accelerometer event arrives.
			filtered = lowPass.values;

			// orientation
			float[] filtPrefs = SensorCompass.angleFromGravity(SensorCompass.multiplyVector3(
					SensorCompass.rotateFrame(prefs.angleMode, filtered),
					prefs.activeAnglePreset));
			// If the previous pitch is below -π/2 and the new one is positive, the reading has
			// crossed the ±π seam. Shifting it by -2π lets the filter blend across the seam
			// instead of sweeping through zero. For example, previous -3.1 and new 3.1 gives
			// -3.18, and any result below -π is wrapped back by +2π.
			if (orientation[1] < -Math.PI/2 && filtPrefs[1] > 0) {
				orientation[1] = (float) pitchFilter.filterWithPrevious(filtPrefs[1] - (float) (2*Math.PI), orientation[1]);
				orientation[1] += orientation[1] < -Math.PI ? (2*Math.PI) : 0;
			}
			else if (filtPrefs[1] < -Math.PI/2 && orientation[1] > 0) {
				orientation[1] = (float) pitchFilter.filterWithPrevious(filtPrefs[1] + (float) (2*Math.PI), orientation[1]);
				orientation[1] -= orientation[1] > Math.PI ? (2*Math.PI) : 0;
			}
			else {
				orientation[1] = (float) pitchFilter.filterWithPrevious(filtPrefs[1], orientation[1]);
			}
			orientation[0] = (float) yawFilter.filter(filtPrefs[0]);
			// orientation[1] goes to tiltAngle negated and orientation[0] to pitchAngle; both are
			// converted from radians to degrees.
			prefs.tiltAngle = -orientation[1] * (float)(180/Math.PI);
			prefs.pitchAngle  = orientation[0] * (float)(180/Math.PI);

			if (!SensorCompass.accelDirty)
				SensorCompass.onAccelSample(-filtPrefs[0]);
			if (!SensorCompass.gyroDirty)
				SensorCompass.onGyroSample(-filtPrefs[1]);



			if (System.nanoTime() - lastUpdateNanos > 100000000F) { // 10Hz
				view.invalidate();
				lastUpdateNanos = System.nanoTime();
			}
		}
	}

	static final class VectorLowPassFilter {
		float smoothing = 0.8F;
		float[] values = new float[3];

		public VectorLowPassFilter() { }
	}
}

/*
 * Copies the three values of the orientation sensor, which are already in degrees, into the model.
 * Azimuth goes to rollAngle, pitch negated to pitchAngle, and roll to tiltAngle. The view is
 * invalidated at most once per 100 ms.
 */
package unnamed;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.view.View;

public final class OrientationSensorListener implements SensorEventListener {
	BallisticModel prefs = BallisticModel.getInstance(null);

	View view;
	public long lastUpdateNanos = 1;

	LineBuffer benchmark = new LineBuffer("Sensor benchmark");

	public OrientationSensorListener(View view) {
		this.view = view;
	}

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) { }

	@Override
	public final void onSensorChanged(SensorEvent event) {
		if(event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			prefs.rollAngle	  =  event.values[0];
			prefs.pitchAngle  = -event.values[1];
			prefs.tiltAngle   =  event.values[2];

			if (System.nanoTime() - lastUpdateNanos > 100000000F) { // ~10Hz
				view.invalidate();
				lastUpdateNanos = System.nanoTime();
			}
		}
	}
}

/*
 * Derives angles from the rotation vector sensor. It multiplies the raw rotation by stored pitch
 * and roll corrections and remaps the axes according to angleMode. The resulting azimuth, pitch
 * and roll are written in degrees to the model. Clear SensorCompass flags make the next sample
 * capture new corrections from the raw rotation.
 */
package unnamed;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;

public final class RemappedRotationVectorListener implements SensorEventListener {
	BallisticModel prefs = BallisticModel.getInstance(null);

	View view;
	public long lastUpdateNanos = 1;

	LineBuffer benchmark = new LineBuffer("Sensor benchmark");
	/**
	 * The three matrices are row-major 3x3 identities until a correction is first captured.
	 */
	private float[] combinedRotation = { 1,0,0, 0,1,0, 0,0,1 };
	private float[] pitchCorrection = { 1,0,0, 0,1,0, 0,0,1 };
	private float[] rollCorrection = { 1,0,0, 0,1,0, 0,0,1 };

	public RemappedRotationVectorListener(View view) {
		this.view = view;
	}


	/**
	 * Returns a new row-major product left·right; neither input is changed.
	 */
	static private float[] multiplyMatrices(float[] left, float[] right) {
		return new float[] {
				left[0] * right[0] + left[1] * right[3] + left[2] * right[6],
				left[0] * right[1] + left[1] * right[4] + left[2] * right[7],
				left[0] * right[2] + left[1] * right[5] + left[2] * right[8],
				left[3] * right[0] + left[4] * right[3] + left[5] * right[6],
				left[3] * right[1] + left[4] * right[4] + left[5] * right[7],
				left[3] * right[2] + left[4] * right[5] + left[5] * right[8],
				left[6] * right[0] + left[7] * right[3] + left[8] * right[6],
				left[6] * right[1] + left[7] * right[4] + left[8] * right[7],
				left[6] * right[2] + left[7] * right[5] + left[8] * right[8],
		};
	}


	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) { }

	@Override
	public final void onSensorChanged(SensorEvent event) {
		if(event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {


			float[] fusedRotation = new float[9];
			SensorManager.getRotationMatrixFromVector(fusedRotation, event.values);

			// combine pitch and roll corrections
			combinedRotation = multiplyMatrices(pitchCorrection, rollCorrection);
			// The corrections used here are those captured on earlier events, so a correction
			// taken on this event applies from the next one.
			float[] coordinateRebasedRotation = multiplyMatrices(fusedRotation, combinedRotation); // rebase to observer frame

			// Transform rotation matrix into azimuth/pitch/roll
			float[] orientation = new float[3];
			float[] Rout = new float[9];

			// remap axes according to the angle mode
			int fX = SensorManager.AXIS_MINUS_Z;
			int fY = SensorManager.AXIS_MINUS_X;
			// Mode 1 maps to (Z, -X), mode 2 to (-X, -Z) and mode 3 to (-Z, X). Mode 0 and any
			// other value map to (X, Z).
			if (prefs.angleMode == 1) {
				fX = SensorManager.AXIS_Z;
			} else if(prefs.angleMode == 2) {
				fX = SensorManager.AXIS_MINUS_X;
				fY = SensorManager.AXIS_MINUS_Z;
			} else if(prefs.angleMode == 3) {
				fY = SensorManager.AXIS_X;
			} else {
				fX = SensorManager.AXIS_X;
				fY = SensorManager.AXIS_Z;
			}


			SensorManager.remapCoordinateSystem(coordinateRebasedRotation, fX, fY, Rout);
			SensorManager.getOrientation(Rout, orientation);


			prefs.rollAngle = orientation[0] * (float)(180/Math.PI);
			prefs.pitchAngle = - orientation[1] * (float)(180/Math.PI);
			prefs.tiltAngle =  orientation[2] * (float)(180/Math.PI);
			// Captures the raw pitch once, then sets the flag so the correction stays fixed until
			// the flag is cleared elsewhere.
			if (!SensorCompass.accelDirty) {
				float accelRotateHeading[] = new float[3];
				SensorManager.getOrientation(fusedRotation, accelRotateHeading);

				// rotation about the X axis that cancels the current pitch
				float pitch = (float) Math.sin(accelRotateHeading[1]);
				float cosW = (float) Math.cos(accelRotateHeading[1]);
				// A rotation about X by the captured pitch; a pitch of 0 gives the identity.
				pitchCorrection = new float[]{
						1, 0, 0,
						0, cosW, -pitch,
						0, pitch, cosW,
				};

				SensorCompass.accelDirty = true;
			}
			if (!SensorCompass.gyroDirty) {
				float accelTiltRotate[] = new float[3];
				SensorManager.getOrientation(fusedRotation, accelTiltRotate);

				// rotation about the Y axis that cancels the current roll
				float roll = (float) Math.sin(-accelTiltRotate[2]);
				float cosT = (float) Math.cos(-accelTiltRotate[2]);
				// A rotation about Y by the negated raw roll; a roll of 0 gives the identity.
				rollCorrection = new float[]{
						cosT, 0, roll,
						0, 1, 0,
						-roll, 0, cosT,
				};

				SensorCompass.gyroDirty = true;
			}



			if (System.nanoTime() - lastUpdateNanos > 100000000F) { // ~10Hz
				view.invalidate();
				lastUpdateNanos = System.nanoTime();
			}
		}
	}
}

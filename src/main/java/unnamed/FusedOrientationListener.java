package unnamed;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;

/**
 * Fuses accelerometer and magnetometer readings into azimuth, pitch and roll, smooths them and
 * writes degrees into the shared model. The view is redrawn at most every 100 ms.
 */
public final class FusedOrientationListener implements SensorEventListener {
	BallisticModel prefs = BallisticModel.getInstance(null);

	View view;
	public long lastUpdateNanos = 1;

	private float[] rotationMatrix;



	/**
	 * Seeded with non-zero vectors so the fusion below has input before both sensors have
	 * reported.
	 */
	private float[] gravity = {0,0,9.81F};
	private float[] magnetic = {20.4F,-55.5F,-6.06F}; // initialize to typical magnetic values of 60 mkT
	private float[] orientation = new float[3];
	private float[] smoothedOrientation = new float[3];

	//gets methods to smooth sensor data
	SensorCompass.LowPassFilter pitchFilter = new SensorCompass.LowPassFilter();
	SensorCompass.LowPassFilter rollFilter  = new SensorCompass.LowPassFilter();
	SensorCompass.LowPassFilter yawFilter   = new SensorCompass.LowPassFilter();
	SensorCompass.ArrayLowPassFilter magneticFilter = new SensorCompass.ArrayLowPassFilter();
	SensorCompass.ArrayLowPassFilter spareFilter    = new SensorCompass.ArrayLowPassFilter();
	SensorCompass.ArrayLowPassFilter accelFilter    = new SensorCompass.ArrayLowPassFilter();

	public FusedOrientationListener(View view) {
		this.view = view;
	}

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) { }

	@Override
	public final void onSensorChanged(SensorEvent event) {


		//read sensor
		if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			// Each event replaces only its own vector. The fusion below then runs on every event,
			// using the latest stored gravity and magnetic values.
			magnetic = magneticFilter.filter(event.values.clone());
		}
		if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED) {
			// Uncalibrated readings skip magneticFilter and go through SensorCompass.calibrate
			// instead.
			magnetic = SensorCompass.calibrate(new float[]{event.values[0], event.values[1], event.values[2]});
		}
		if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			gravity = accelFilter.filter(event.values.clone());
		}


		// align raw gravity and magnetic vectors to current coordsys
		float[] zeroedGravity = SensorCompass.rotateFrame(prefs.angleMode, gravity);
		float[] zeroedMagnetic = SensorCompass.rotateFrame(prefs.angleMode, magnetic);

		// preset-calibration linear transform
		float[] calibratedGravity = SensorCompass.multiplyVector3(zeroedGravity, prefs.activeAnglePreset);
		float[] calibratedMagnetic = SensorCompass.multiplyVector3(zeroedMagnetic, prefs.activeAnglePreset);

		// fuse sensor inputs to orientation matrix
		rotationMatrix = new float[9];
		SensorManager.getRotationMatrix(rotationMatrix, null, calibratedGravity, calibratedMagnetic);

		//converts Rotation Matrix to Euler Angles
		SensorManager.getOrientation(rotationMatrix, orientation);


		// filter sensor noise


		//filters Yaw Angle
		//if the smoothed angle was under -90° and the new orientation is over 0°, we assume it jumped from -180 to 180
		if (smoothedOrientation[0] < -Math.PI/2 && orientation[0] > 0) {
			// Example: smoothed -3.1, new 3.1 rad. The filter sees 3.1 - 2π ≈ -3.18, so the
			// average moves across -π instead of swinging through 0. A result below -π is then
			// wrapped back by +2π.
			smoothedOrientation[0] = (float) yawFilter.filterWithPrevious(orientation[0] - (float) (2*Math.PI), smoothedOrientation[0]);
			smoothedOrientation[0] += smoothedOrientation[0] < -Math.PI ? (2*Math.PI) : 0;
			// normalize angle to continuous field (-pi, pi]
		}
		//if the new orientation is under -90° and the smoothed angle is over 0°, we assume it jumped from 180 to -180
		else if (orientation[0] < -Math.PI/2 && smoothedOrientation[0] > 0) {
			smoothedOrientation[0] = (float) yawFilter.filterWithPrevious(orientation[0] + (float) (2*Math.PI), smoothedOrientation[0]);
			smoothedOrientation[0] -= smoothedOrientation[0] > Math.PI ? (2*Math.PI) : 0;
		}
		//if we don't anticipate a jump, we work with the orientation data and filter it.
		else {
			smoothedOrientation[0] = (float) yawFilter.filterWithPrevious(orientation[0], smoothedOrientation[0]);
		}


		//filter Roll Angle
		if (smoothedOrientation[2] < -Math.PI/2 && orientation[2] > 0) {
			smoothedOrientation[2] = (float) rollFilter.filterWithPrevious(orientation[2] - (float) (2*Math.PI), smoothedOrientation[2]);
			smoothedOrientation[2] += smoothedOrientation[2] < -Math.PI ? (2*Math.PI) : 0;
			// normalize angle to continuous field (-pi, pi]
		}
		else if (orientation[2] < -Math.PI/2 && smoothedOrientation[2] > 0) {
			smoothedOrientation[2] = (float) rollFilter.filterWithPrevious(orientation[2] + (float) (2*Math.PI), smoothedOrientation[2]);
			smoothedOrientation[2] -= smoothedOrientation[2] > Math.PI ? (2*Math.PI) : 0;
		}
		else {
			smoothedOrientation[2] = (float) rollFilter.filterWithPrevious(orientation[2], smoothedOrientation[2]);
		}


		//filter Pitch Angle
		smoothedOrientation[1] = (float) pitchFilter.filter(orientation[1]);


		//write filtered angles in degrees to the model
		prefs.rollAngle   = smoothedOrientation[0] * (float)(180/Math.PI);
		prefs.pitchAngle = -smoothedOrientation[1] * (float)(180/Math.PI);
		prefs.tiltAngle	 =  smoothedOrientation[2] * (float)(180/Math.PI);

		// RemappedRotationVectorListener sets these flags after taking a correction. While a flag
		// is set, no sample is passed on here.
		if (!SensorCompass.accelDirty)
			SensorCompass.onAccelSample(orientation[1]);
		if (!SensorCompass.gyroDirty)
			SensorCompass.onGyroSample(orientation[2]);


		// 100,000,000 ns is 100 ms, so there are at most about 10 redraws per second however fast
		// events arrive.
		if (System.nanoTime() - lastUpdateNanos > 100000000F) { // 10Hz
			view.invalidate();
			lastUpdateNanos = System.nanoTime();
		}
	}


}

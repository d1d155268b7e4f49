package unnamed;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;

/**
 * Integrates gyroscope rates into fusedRotation, then on every event blends the result 98:2 with
 * the accelerometer/magnetometer orientation.
 */
public final class ComplementaryOrientationListener implements SensorEventListener {
	BallisticModel prefs = BallisticModel.getInstance(null);

	View view;
	public long lastUpdateNanos = 1;

	private float[] accelerometer = {0,0,9.81F};//initialise to approx. g
	private float[] magnetometer = {20.4F,-55.5F,-6.06F}; //initialise to typical magnetic field values of 60µT

	private float[] gyroRate; // measured in rad/s
	private float[] fusedRotation;
	private float[] fusedAngles;
	private float[] smoothedAngles;
	private float[] tiltAngles;
	private float[] rotationMatrix;

	private long lastTimestamp = 0;

	private static final float gyroFilterH = 0.98F;
	/**
	 * Weight of the accelerometer/magnetometer angles. Example: gyro angle 1.0, tilt 0.5 gives
	 * 0.98 + 0.01 = 0.99 rad.
	 */
	private static final float gyroFilterA = 1 - gyroFilterH;
	private boolean firstSample = true;

	private static boolean initialized = false;

	public ComplementaryOrientationListener(View view) {
		this.view = view;
		gyroRate      = new float[3];
		fusedRotation = new float[9];
		fusedAngles   = new float[3];
		smoothedAngles= new float[3];
		rotationMatrix= new float[9];

		// fusedRotation starts as identity; the first gyro sample sets it to
		// initialRotation.
		fusedAngles[0] = 0; fusedAngles[1] = 0; fusedAngles[2] = 0;
		fusedRotation[0] = 1; fusedRotation[1] = 0; fusedRotation[2] = 0;
		fusedRotation[3] = 0; fusedRotation[4] = 1; fusedRotation[5] = 0;
		fusedRotation[6] = 0; fusedRotation[7] = 0; fusedRotation[8] = 1;
	}

	/** Creates rotation matrix from euler angles */
	private static float[] eulerToMatrix(float[] eulerAngles) {

		// Index 1 drives the X rotation, index 2 the Y rotation and index 0 the Z rotation. The
		// result is Z·(X·Y).
		float[] matrixX = new float[9];
		float[] matrixY = new float[9];
		float[] matrixZ = new float[9];

		float sinY = (float) Math.sin(eulerAngles[1]);
		float cosY = (float) Math.cos(eulerAngles[1]);

		float sinP = (float) Math.sin(eulerAngles[2]);
		float cosP = (float) Math.cos(eulerAngles[2]);

		float sinR = (float) Math.sin(eulerAngles[0]);
		float cosR = (float) Math.cos(eulerAngles[0]);

		matrixX[0] = 1;matrixX[1] = 0;   matrixX[2] = 0;
		matrixX[3] = 0;matrixX[4] = cosY;matrixX[5] = sinY;
		matrixX[6] = 0;matrixX[7]=-sinY; matrixX[8] = cosY;

		matrixY[0] = cosP; matrixY[1] = 0; matrixY[2] = sinP;
		matrixY[3] = 0;    matrixY[4] = 1; matrixY[5] = 0;
		matrixY[6] = -sinP;matrixY[7] = 0; matrixY[8] = cosP;

		matrixZ[0] = cosR;matrixZ[1] = sinR;matrixZ[2] = 0;
		matrixZ[3] =-sinR;matrixZ[4] = cosR;matrixZ[5] = 0;
		matrixZ[6] = 0;   matrixZ[7] = 0;   matrixZ[8] = 1;

		float[] matrixXY;

		// multiply X and Y rotation matrices
		matrixXY = SensorCompass.multiplyMatrix3(matrixX, matrixY);

		// multiply and return matrices XY and Z
		return SensorCompass.multiplyMatrix3(matrixZ, matrixXY);
	}

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) { }

	@Override
	public final void onSensorChanged(SensorEvent event) {

		if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			magnetometer = event.values.clone();
		}
		if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED) {
			magnetometer = SensorCompass.calibrate(new float[]{event.values[0], event.values[1], event.values[2]});
		}
		if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			accelerometer = event.values.clone();
		}

		// Skipped on the very first event only; after that, tiltAngles has been set by the fusion
		// further down.
		if(event.sensor.getType() == Sensor.TYPE_GYROSCOPE && tiltAngles != null) {



			if (firstSample) {
				// initialize on first gyro sample from the accelerometer/magnetometer angles
				float[] initialRotation = eulerToMatrix(tiltAngles);
				SensorManager.getOrientation(initialRotation, new float[3]);
				fusedRotation = initialRotation;
				firstSample = false;
			}

			// This timestep's delta rotation as rotation vector, computed from the gyro sample data.
			float[] deltaRotationVector = new float[4];
			// The first gyro event only records its timestamp. The all-zero quaternion becomes an
			// identity matrix below, so fusedRotation is unchanged.
			if (lastTimestamp != 0) {
				// Difference of event timestamps, in nanoseconds.
				final double dT = (event.timestamp - lastTimestamp);

				System.arraycopy(event.values, 0, gyroRate, 0, 3);
				gyroRate = SensorCompass.rotateFrame(prefs.angleMode, gyroRate);

				gyroRate = SensorCompass.multiplyVector3(gyroRate, prefs.activeAnglePreset);

				// half of the timestep in seconds
				double halfTimeStep = dT * 1.0E-9F / 2.0;
				// Example: dT 5,000,000 ns gives halfTimeStep 0.0025 s. At 2 rad/s, θ/2 is then
				// 0.005 rad.
				float[] rotationAxis = new float[3];
				float omegaMagnitude = (float) Math.sqrt(gyroRate[0] * gyroRate[0] + gyroRate[1] * gyroRate[1] + gyroRate[2] * gyroRate[2]);
				// normalize the rotation axis unless the rotation is negligible
				if (omegaMagnitude > 1e-9F) {
					rotationAxis[0] = gyroRate[0] / omegaMagnitude;
					rotationAxis[1] = gyroRate[1] / omegaMagnitude;
					rotationAxis[2] = gyroRate[2] / omegaMagnitude;
				}
				// With a zero axis the quaternion is (0, 0, 0, cos θ/2), which is still the
				// identity rotation.
				double thetaOverTwo = (float) (omegaMagnitude * halfTimeStep);
				float sinThetaOverTwo = (float) Math.sin(thetaOverTwo);
				float cosThetaOverTwo = (float) Math.cos(thetaOverTwo);
				// Unit quaternion with w last, the order getRotationMatrixFromVector reads for a
				// 4-element vector.
				deltaRotationVector[0] = rotationAxis[0] * sinThetaOverTwo;
				deltaRotationVector[1] = rotationAxis[1] * sinThetaOverTwo;
				deltaRotationVector[2] = sinThetaOverTwo * rotationAxis[2];
				deltaRotationVector[3] = cosThetaOverTwo;
			}
			lastTimestamp = event.timestamp;

			float[] deltaRotationMatrix = new float[9];
			SensorManager.getRotationMatrixFromVector(deltaRotationMatrix, deltaRotationVector);

			// concatenate the delta rotation with the current rotation
			fusedRotation = SensorCompass.multiplyMatrix3(fusedRotation, deltaRotationMatrix);
			SensorManager.getOrientation(fusedRotation, fusedAngles);

		}


		// align raw gravity and magnetic vectors to current coordsys
		float[] zeroedGravity = SensorCompass.rotateFrame(prefs.angleMode, accelerometer);
		float[] zeroedMagnetic = SensorCompass.rotateFrame(prefs.angleMode, magnetometer);

		// preset-calibration linear transform
		float[] calibratedGravity = SensorCompass.multiplyVector3(zeroedGravity, prefs.activeAnglePreset);
		float[] calibratedMagnetic = SensorCompass.multiplyVector3(zeroedMagnetic, prefs.activeAnglePreset);

		// fuse sensor inputs to orientation matrix
		rotationMatrix = new float[9];
		// Runs for gyro events too, using the last stored accelerometer and magnetometer values.
		SensorManager.getRotationMatrix(rotationMatrix, null, calibratedGravity, calibratedMagnetic);

		//converts Rotation Matrix to Euler Angles
		tiltAngles = new float[3];
		SensorManager.getOrientation(rotationMatrix, tiltAngles);

		prefs.lastErrorMessage = "";



		//the complementary filter
		//#########################

		if (fusedAngles[0] < -Math.PI/2 && tiltAngles[0] > 0) {
			// The gyro angle is shifted by +2π before blending. Example: fused -3.1, tilt 3.1
			// gives 3.183·0.98 + 0.062 ≈ 3.182 > π, which wraps to ≈ -3.10.
			smoothedAngles[0] = (float) ((fusedAngles[0] + 2 * Math.PI) * (1 - gyroFilterA) + gyroFilterA * tiltAngles[0]);
			smoothedAngles[0] -= (smoothedAngles[0] > Math.PI) ? (2*Math.PI) : 0;
			// normalize angle to continuous field (-pi, pi]
		}
		//if the fused angle was over 0° and the new orientation is under -90°, we assume it jumped from 180 to -180
		else if (tiltAngles[0] < -Math.PI/2 && fusedAngles[0] > 0) {
			smoothedAngles[0] = (float) ((1 - gyroFilterA) * fusedAngles[0] + gyroFilterA * (tiltAngles[0] + 2 * Math.PI));
			smoothedAngles[0] -= (smoothedAngles[0] > Math.PI) ? (2*Math.PI) : 0;
		}
		//if we don't anticipate a jump, we work with the orientation data and filter it.
		else {
			smoothedAngles[0] = (1 - gyroFilterA) * fusedAngles[0] + gyroFilterA * tiltAngles[0];
		}


		//filter Roll Angle
		if (fusedAngles[2] < -Math.PI/2 && tiltAngles[2] > 0) {
			smoothedAngles[2] = (float) ((fusedAngles[2] + 2 * Math.PI) * (1 - gyroFilterA) + gyroFilterA * tiltAngles[2]);
			smoothedAngles[2] -= (smoothedAngles[2] > Math.PI) ? (2*Math.PI) : 0;
			// normalize angle to continuous field (-pi, pi]
		}
		else if (tiltAngles[2] < -Math.PI/2 && fusedAngles[2] > 0) {
			smoothedAngles[2] = (float) ((1 - gyroFilterA) * fusedAngles[2] + gyroFilterA * (tiltAngles[2] + 2 * Math.PI));
			smoothedAngles[2] -= (smoothedAngles[2] > Math.PI) ? (2*Math.PI) : 0;
		}
		else {
			smoothedAngles[2] = (1 - gyroFilterA) * fusedAngles[2] + gyroFilterA * tiltAngles[2];
		}


		//filter Pitch Angle
		smoothedAngles[1] = (1 - gyroFilterA) * fusedAngles[1] + gyroFilterA * tiltAngles[1];

		//overwrite fusedRotation & fusedAngles with filtered values
		fusedRotation= eulerToMatrix(smoothedAngles);
		// The next gyro step then integrates from the blended attitude. Because this runs on every
		// event, accelerometer and magnetometer events also pull the state 2% toward tiltAngles.
		System.arraycopy(smoothedAngles,0,fusedAngles,0,3);

		//write filtered angles in degrees to the model
		prefs.pitchAngle = -smoothedAngles[1] * (float)(180/Math.PI);
		// Mapping matches FusedOrientationListener: azimuth to rollAngle, roll to tiltAngle, pitch
		// negated.
		prefs.rollAngle   = smoothedAngles[0] * (float)(180/Math.PI);
		prefs.tiltAngle 	=  smoothedAngles[2] * (float)(180/Math.PI);

		// Pitch feeds rotateHeading and roll feeds rotateTilt, only while the flags are clear.
		if (!SensorCompass.accelDirty)
			SensorCompass.rotateHeading((float) smoothedAngles[1]);
		if (!SensorCompass.gyroDirty)
			SensorCompass.rotateTilt((float) smoothedAngles[2]);


		if (System.nanoTime() - lastUpdateNanos > 100000000F) { // 10Hz
			view.invalidate();
			lastUpdateNanos = System.nanoTime();
		}
	}
}

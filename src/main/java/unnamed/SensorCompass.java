/*
 * Chooses and registers an orientation sensor listener, corrects raw three-axis magnetometer
 * readings, and nudges the ballistic model's active angle preset by averaged angles. A calibration
 * run goes startCalibration, then one buildCovariance call per magnetometer sample, then
 * finishCalibration, which is called from buildCovariance when the fit is good enough or from the
 * dialog button. buildCovariance writes to the dialog text that startCalibration creates, so it
 * needs startCalibration to have run first. calibrate reads the offsets, scales and correction
 * matrix that the fit leaves behind. onAccelSample and onGyroSample collect ten values at a time,
 * then rotate and save the preset for the model's current angleMode.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mivatec.shootassist.App;
import com.mivatec.shootassist.R;

import java.util.Locale;

/**
 * Shared state for orientation sensing and magnetometer calibration. Everything is static, so only
 * one registration set and one calibration run can exist at a time. The sensor service is looked up
 * by a hidden name (StringDecoder); where that lookup finds nothing, the device is taken to have no
 * sensors: nothing is registered and detectSensorMode gives -1.
 */
public final class SensorCompass {
	public static final String tag = StringDecoder.decodeString(178);
	/**
	 * Ten-slot batches: their length sets how many samples onAccelSample and onGyroSample average
	 * before each rotation.
	 */
	public static double[] accelSamples = new double[10];
	public static double[] gyroSamples = new double[10];
	/**
	 * accelIndex and gyroIndex are the next slot to fill in their batch and go back to 0 after the
	 * tenth sample.
	 */
	public static int gyroIndex = 0, accelIndex = 0, frameCount = 0, frameLimit = 0;
	public static double gyroAverage = 0, accelAverage = 0;
	/**
	 * calibrationIdle is true when no calibration is running. startCalibration sets it to false, and
	 * finishCalibration sets it back to true.
	 */
	public static boolean sensorReady = true, accelDirty = true, gyroDirty = true, calibrationIdle = true, stableFlag = true;
	/**
	 * zero* and scale* are written by buildCovariance and read by calibrate; startCalibration
	 * leaves them as they are, so a new run starts from the last fit's values.
	 */
	public static float zeroX = 0f, zeroY = 0f, zeroZ = 0f, scaleX = 1f, scaleY = 1f, scaleZ = 1f, accuracy = 10000000F;
	/**
	 * startCalibration resets this to identity; buildCovariance replaces it with the fitted
	 * matrix, each row divided by its diagonal entry.
	 */
	public static Matrix correctionMatrix = new DenseMatrix(3, 3);
	/**
	 * startCalibration zeroes gyroCovariance and gyroState.
	 */
	public static Matrix gyroCovariance = new DenseMatrix(6, 6), processNoise = new DenseMatrix(6, 6);
	public static Vector gyroState = new DenseVector(6), gyroEstimate = new DenseVector(6);
	/**
	 * Running 9x9 sum of outer products of each sample's design row; inverseCovariance holds its
	 * inverse from the latest buildCovariance call.
	 */
	public static Matrix stateCovariance = new DenseMatrix(9, 9), inverseCovariance = new DenseMatrix(9, 9);
	/**
	 * measurementVector is the running sum of the design rows; solutionVector holds the nine
	 * fitted quadric coefficients.
	 */
	public static Vector measurementVector = new DenseVector(9), solutionVector = new DenseVector(9);
	/**
	 * Number of buildCovariance calls since startCalibration; a count above 10000 can end the run.
	 */
	public static long updateCount = 0;
	/**
	 * Singular values of stateCovariance; the first divided by the last gives the condition number
	 * used for accuracy.
	 */
	public static double[] eigenValues = new double[2];
	/**
	 * While activeListener is non-null, registerSensors does nothing; unregisterSensors clears all
	 * three.
	 */
	static SensorEventListener activeListener, secondaryListener, calibrationListener;
	static boolean mainRegistered, auxRegistered, gyroRegistered;
	/**
	 * Set by startCalibration and written on every buildCovariance call.
	 */
	static TextView calibrationText;

	/**
	 * Sum divided by length; an empty array would give 0.0/0.0, which is NaN, but both callers
	 * pass the ten-slot batches.
	 */
	private static double mean(final double[] values) {
		double sum = 0;
		for (final double v : values) {
			sum += v;
		}
		return sum / values.length;
	}

	/**
	 * Gives the sensorMode code that registerSensors accepts for the hardware found: 0 for
	 * accelerometer, magnetometer and gyroscope, 3 without a gyroscope, 4 for the accelerometer
	 * alone, and -1 otherwise. It never gives 1 or 2.
	 */
	public static int detectSensorMode() {
		final SensorManager sensorManager = (SensorManager) App.getAppContext().getSystemService(StringDecoder.decodeString(156));
		if (sensorManager == null) {
			return -1;
		}
		sensorManager.getSensorList(Sensor.TYPE_ROTATION_VECTOR).size();
		int hasAccel = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() > 0 ? 1 : 0;
		int hasMagnet = sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD).size() > 0 ? 1 : 0;
		int hasGyro = sensorManager.getSensorList(Sensor.TYPE_GYROSCOPE).size() > 0 ? 1 : 0;
		sensorManager.getSensorList(Sensor.TYPE_ORIENTATION).size();
		// The checks go from most to fewest sensors. For example, an accelerometer with a
		// gyroscope but no magnetometer fails the first two tests and gives 4.
		if (hasAccel != 0 && hasMagnet != 0 && hasGyro != 0) {
			return 0;
		}
		if (hasAccel != 0 && hasMagnet != 0) {
			return 3;
		}
		if (hasAccel != 0) {
			return 4;
		}
		return -1;
	}

	/**
	 * Turns the preset for the current angleMode by angle radians about its first axis, makes it
	 * the active preset and saves. If angleMode is not 0 to 3, no preset changes but the save
	 * still happens.
	 */
	public static void rotateHeading(final double angle) {
		accelDirty = true;
		final float sin = (float) Math.sin(angle);
		final float cos = (float) Math.cos(angle);
		// Row-major rotation about the first axis. An angle of 0 gives the identity, which leaves
		// the preset as it was.
		final float[] rotation = new float[] { 1, 0, 0, 0, cos, -sin, 0, sin, cos };
		final BallisticModel model = BallisticModel.getInstance(null);
		if (model.angleMode == 0) {
			model.anglePresetZero = multiplyMatrix3(model.anglePresetZero, rotation);
			model.activeAnglePreset = model.anglePresetZero;
		} else if (model.angleMode == 1) {
			model.anglePresetOne = multiplyMatrix3(model.anglePresetOne, rotation);
			model.activeAnglePreset = model.anglePresetOne;
		} else if (model.angleMode == 2) {
			model.anglePresetTwo = multiplyMatrix3(model.anglePresetTwo, rotation);
			model.activeAnglePreset = model.anglePresetTwo;
		} else if (model.angleMode == 3) {
			model.anglePresetThree = multiplyMatrix3(model.anglePresetThree, rotation);
			model.activeAnglePreset = model.anglePresetThree;
		}
		model.saveAnglePresets();
	}

	// Adds one magnetometer sample to the ellipsoid fit and recomputes offsets and scales
	public static void
	buildCovariance(final float field0, final float gradX, final float gradY) {
		// The three arguments are used as the coordinates of one sample point (f, x, y). The lines
		// below add r·rᵀ to the normal matrix, where r = [f², x², y², 2fx, 2fy, 2xy, 2f, 2x, 2y].
		// For example, entry (3,3) is (2fx)² = 4f²x².
		final float x = gradX;
		final float y = gradY;
		final float f = field0;
		// Only the upper triangle is summed here. The lower triangle is copied from it after every
		// call, not summed.
		stateCovariance.addToEntry(0, 0, f * f * f * f);
		stateCovariance.addToEntry(0, 1, f * f * x * x);
		stateCovariance.addToEntry(0, 2, f * f * y * y);
		stateCovariance.addToEntry(0, 3, 2 * f * f * f * x);
		stateCovariance.addToEntry(0, 4, 2 * f * f * f * y);
		stateCovariance.addToEntry(0, 5, 2 * f * f * x * y);
		stateCovariance.addToEntry(0, 6, 2 * f * f * f);
		stateCovariance.addToEntry(0, 7, 2 * f * f * x);
		stateCovariance.addToEntry(0, 8, 2 * f * f * y);
		stateCovariance.addToEntry(1, 1, x * x * x * x);
		stateCovariance.addToEntry(1, 2, x * x * y * y);
		stateCovariance.addToEntry(1, 3, 2 * f * x * x * x);
		stateCovariance.addToEntry(1, 4, 2 * f * x * x * y);
		stateCovariance.addToEntry(1, 5, 2 * x * x * x * y);
		stateCovariance.addToEntry(1, 6, 2 * f * x * x);
		stateCovariance.addToEntry(1, 7, 2 * x * x * x);
		stateCovariance.addToEntry(1, 8, 2 * x * x * y);
		stateCovariance.addToEntry(2, 2, y * y * y * y);
		stateCovariance.addToEntry(2, 3, 2 * f * x * y * y);
		stateCovariance.addToEntry(2, 4, 2 * f * y * y * y);
		stateCovariance.addToEntry(2, 5, 2 * x * y * y * y);
		stateCovariance.addToEntry(2, 6, 2 * y * y * f);
		stateCovariance.addToEntry(2, 7, 2 * y * y * x);
		stateCovariance.addToEntry(2, 8, 2 * y * y * y);
		stateCovariance.addToEntry(3, 3, 4 * f * f * x * x);
		stateCovariance.addToEntry(3, 4, 4 * f * f * x * y);
		stateCovariance.addToEntry(3, 5, 4 * f * x * x * y);
		stateCovariance.addToEntry(3, 6, 4 * f * f * x);
		stateCovariance.addToEntry(3, 7, 4 * f * x * x);
		stateCovariance.addToEntry(3, 8, 4 * f * x * y);
		stateCovariance.addToEntry(4, 4, 4 * f * f * y * y);
		stateCovariance.addToEntry(4, 5, 4 * f * x * y * y);
		stateCovariance.addToEntry(4, 6, 4 * f * f * y);
		stateCovariance.addToEntry(4, 7, 4 * f * x * y);
		stateCovariance.addToEntry(4, 8, 4 * f * y * y);
		stateCovariance.addToEntry(5, 5, 4 * x * x * y * y);
		stateCovariance.addToEntry(5, 6, 4 * f * x * y);
		stateCovariance.addToEntry(5, 7, 4 * x * x * y);
		stateCovariance.addToEntry(5, 8, 4 * x * y * y);
		stateCovariance.addToEntry(6, 6, 4 * f * f);
		stateCovariance.addToEntry(6, 7, 4 * f * x);
		stateCovariance.addToEntry(6, 8, 4 * f * y);
		stateCovariance.addToEntry(7, 7, 4 * x * x);
		stateCovariance.addToEntry(7, 8, 4 * x * y);
		stateCovariance.addToEntry(8, 8, 4 * y * y);
		// Mirror the upper triangle into the lower one
		for (int i = 1; i < 9; i++) {
			for (int j = 0; j < i; j++) {
				stateCovariance.setEntry(i, j, stateCovariance.get(j, i));
			}
		}
		// The target value is 1 for every sample, so the right-hand side gains r itself. Solving
		// the sums then gives a least-squares fit of r·s = 1 over all samples so far, not just the
		// new one.
		measurementVector.addToEntry(0, field0 * field0);
		measurementVector.addToEntry(1, x * x);
		measurementVector.addToEntry(2, y * y);
		measurementVector.addToEntry(3, 2 * x * field0);
		measurementVector.addToEntry(4, 2 * y * field0);
		measurementVector.addToEntry(5, 2 * x * y);
		measurementVector.addToEntry(6, 2 * field0);
		measurementVector.addToEntry(7, 2 * x);
		measurementVector.addToEntry(8, 2 * y);
		// s = (Σ r rᵀ)⁻¹ Σ r holds the coefficients a, b, c, d, e, f2, g, h, j of the quadric a f²
		// + b x² + c y² + 2d fx + 2e fy + 2f2 xy + 2g f + 2h x + 2j y = 1.
		final Decomposer decomposer = new Decomposer(stateCovariance);
		final Decomposition evd = decomposer.decompose();
		inverseCovariance = evd.inverse();
		solutionVector = inverseCovariance.multiply(measurementVector);
		final double a = solutionVector.get(0);
		final double b = solutionVector.get(1);
		final double c = solutionVector.get(2);
		final double d = solutionVector.get(3);
		final double e = solutionVector.get(4);
		final double f2 = solutionVector.get(5);
		final double g = solutionVector.get(6);
		final double h = solutionVector.get(7);
		final double j = solutionVector.get(8);
		// matrixA holds the quadratic terms and vectorB the linear ones. The centre solves
		// matrixA·p = -vectorB, so the negated product below is the centre, and it becomes the
		// offset.
		final Matrix matrixA = new DenseMatrix(3, 3);
		matrixA.setRow(0, new double[] { a, d, e });
		matrixA.setRow(1, new double[] { d, b, f2 });
		matrixA.setRow(2, new double[] { e, f2, c });
		final Vector vectorB = new DenseVector(new double[] { g, h, j });
		final Decomposer evd2 = new Decomposer(matrixA);
		final Decomposition evdResult2 = evd2.decompose();
		final Matrix inv = evdResult2.inverse();
		final Vector center = inv.multiply(vectorB);
		zeroX = (float) -center.get(0);
		zeroY = (float) -center.get(1);
		zeroZ = (float) -center.get(2);
		// In homogeneous form, T·Q·Tᵀ with T's last row set to the centre makes the top-right
		// block A·centre + B, which is zero. The quadric is then written about its centre with no
		// linear terms.
		final Matrix x1 = new DenseMatrix(4, 4);
		x1.setRow(0, new double[] { a, d, e, g });
		x1.setRow(1, new double[] { d, b, f2, h });
		x1.setRow(2, new double[] { e, f2, c, j });
		x1.setRow(3, new double[] { g, h, j, -1 });
		final Matrix x2 = new DenseMatrix(4, 4);
		x2.setRow(0, new double[] { 1, 0, 0, 0 });
		x2.setRow(1, new double[] { 0, 1, 0, 0 });
		x2.setRow(2, new double[] { 0, 0, 1, 0 });
		x2.setRow(3, new double[] { zeroX, zeroY, zeroZ, 1 });
		final Matrix converted = x2.multiply(x1).multiply(x2.transpose());
		final Matrix adjunct = converted.adjugate();
		// The adjugate is scaled by -1 over the new constant term. The square roots of the first
		// three singular values of the result become the scales for now.
		final Matrix lambda = adjunct.scale(-1.0 / converted.get(3, 3));
		final Svd matSvd = new Svd(lambda);
		scaleX = (float) Math.sqrt(matSvd.getSigma().get(0, 0));
		scaleY = (float) Math.sqrt(matSvd.getSigma().get(1, 1));
		scaleZ = (float) Math.sqrt(matSvd.getSigma().get(2, 2));
		final Matrix sigma = MatrixFactory.diagonal(new double[] { scaleX, scaleY, scaleZ });
		// Build and cache the matrix with the vectors as columns
		if (matSvd.cachedU == null) {
			final int length = matSvd.vectors.length;
			matSvd.cachedU = MatrixFactory.create(length, length);
			for (int i = 0; i < length; i++) {
				matSvd.cachedU.setColumn(i, matSvd.vectors[i]);
			}
		}
		final Matrix matU = matSvd.cachedU;
		// Build and cache the matrix with the vectors as rows
		if (matSvd.cachedV == null) {
			final int length = matSvd.vectors.length;
			matSvd.cachedV = MatrixFactory.create(length, length);
			for (int i = 0; i < length; i++) {
				matSvd.cachedV.setRow(i, matSvd.vectors[i]);
			}
		}
		final Matrix matV = matSvd.cachedV;
		// The U columns and V rows are the same vectors, so this is U·diag(scales)·Uᵀ, a symmetric
		// 3x3 matrix.
		correctionMatrix = matU.multiply(sigma).multiply(matV);
		// The diagonal is moved into the scales: each whole row is divided by its diagonal, which
		// becomes 1. For example, C00 = 2 gives scaleX = 0.5 and row 0 halved. calibrate then
		// divides row 0 by 0.5, which restores the whole row.
		scaleX = (float) (1 / correctionMatrix.get(0, 0));
		scaleY = (float) (1 / correctionMatrix.get(1, 1));
		scaleZ = (float) (1 / correctionMatrix.get(2, 2));
		for (int column = 0; column < 3; column++) {
			correctionMatrix.multiplyEntry(0, column, scaleX);
			correctionMatrix.multiplyEntry(1, column, scaleY);
			correctionMatrix.multiplyEntry(2, column, scaleZ);
		}
		// Accuracy is 1e-6 times the condition number of the normal matrix. For example, singular
		// values from 1e4 down to 1 give 1e4·1e-6 = 0.01. NaN, for example from 0/0, is replaced
		// by 100000, while a positive value divided by zero stays infinite.
		final Svd calMatSvd = new Svd(stateCovariance);
		eigenValues = calMatSvd.getSingularValues();
		final double condNum = eigenValues[0] / eigenValues[eigenValues.length - 1];
		final double var_x = 0.000001;
		final double var_y = 1.0;
		accuracy = (float) (condNum * var_x / var_y);
		if (Float.isNaN(accuracy)) {
			accuracy = 100000F;
		}
		// Needs calibrationText from startCalibration; the format string is decoded at run time.
		calibrationText.setText(String.format(Locale.ENGLISH, StringDecoder.decodeString(136), accuracy));
		// Ends the run when accuracy is under 0.1 or after more than 10000 updates, but never
		// while accuracy is zero or negative. The count is raised after this check, so the check
		// sees the count from before this sample.
		if ((accuracy < 0.1 || updateCount > 10000) && accuracy > 0f) {
			finishCalibration();
		}
		updateCount++;
	}

	// --- Unified orientation sensor registration ---
	public static void registerSensors(final int sensorMode, final int uiId, final View view) {
		// Returns at once while a listener is registered, so a new mode takes effect only after
		// unregisterSensors. If the requested mode's sensors are missing, no branch runs and
		// activeListener stays null.
		if (activeListener != null) {
			return;
		}
		final SensorManager sensorManager = (SensorManager) App.getAppContext().getSystemService(StringDecoder.decodeString(157));
		if (sensorManager == null) {
			return;
		}
		final boolean hasRotationVector = sensorManager.getSensorList(Sensor.TYPE_ROTATION_VECTOR).size() > 0;
		final boolean hasAccel = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() > 0;
		final boolean hasMagnet = sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD).size() > 0;
		final boolean hasGyroscope = sensorManager.getSensorList(Sensor.TYPE_GYROSCOPE).size() > 0;
		final boolean hasOrientation = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION).size() > 0;
		// Each branch needs both the matching mode code and its hardware. Modes 1 and 2 select the
		// rotation-vector and orientation sensors, which detectSensorMode never proposes.
		if (hasRotationVector && sensorMode == 1) {
			LogHelper.logMessage(StringDecoder.decodeString(158), StringDecoder.decodeString(159));
			activeListener = new RemappedRotationVectorListener(view);
			final Sensor rotationVec = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
			mainRegistered = sensorManager.registerListener(activeListener, rotationVec, SensorManager.SENSOR_DELAY_NORMAL);
		} else if (hasOrientation && sensorMode == 2) {
			LogHelper.logMessage(StringDecoder.decodeString(160), StringDecoder.decodeString(161));
			activeListener = new OrientationSensorListener(view);
			final Sensor orientation = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
			mainRegistered = sensorManager.registerListener(activeListener, orientation, SensorManager.SENSOR_DELAY_NORMAL);
		} else if (hasGyroscope && hasAccel && hasMagnet && sensorMode == 0) {
			LogHelper.logMessage(StringDecoder.decodeString(162), StringDecoder.decodeString(163));
			// One listener gets accelerometer, magnetometer and gyroscope events. uiId 10 picks
			// the calibrated magnetic field and 11 the uncalibrated one. Any other uiId registers
			// no magnetometer and leaves auxRegistered unchanged.
			activeListener = new ComplementaryOrientationListener(view);
			final Sensor accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			mainRegistered = sensorManager.registerListener(activeListener, accel, SensorManager.SENSOR_DELAY_NORMAL);
			if (uiId == 10) {
				final Sensor magneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
				auxRegistered = sensorManager.registerListener(activeListener, magneticField, SensorManager.SENSOR_DELAY_NORMAL);
			}
			if (uiId == 11) {
				final Sensor uncalibratedMagneto = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
				auxRegistered = sensorManager.registerListener(activeListener, uncalibratedMagneto, SensorManager.SENSOR_DELAY_NORMAL);
				LogHelper.logMessage(StringDecoder.decodeString(164), Boolean.toString(auxRegistered));
			}
			final Sensor gyro = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
			gyroRegistered = sensorManager.registerListener(activeListener, gyro, SensorManager.SENSOR_DELAY_NORMAL);
		} else if (hasAccel && hasMagnet && sensorMode == 3) {
			LogHelper.logMessage(StringDecoder.decodeString(165), StringDecoder.decodeString(166));
			// The same as mode 0 without the gyroscope registration.
			activeListener = new FusedOrientationListener(view);
			final Sensor accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			mainRegistered = sensorManager.registerListener(activeListener, accel, SensorManager.SENSOR_DELAY_NORMAL);
			if (uiId == 10) {
				final Sensor magnetSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
				auxRegistered = sensorManager.registerListener(activeListener, magnetSensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
			if (uiId == 11) {
				final Sensor uncalibratedMagnetSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
				auxRegistered = sensorManager.registerListener(activeListener, uncalibratedMagnetSensor, SensorManager.SENSOR_DELAY_NORMAL);
				LogHelper.logMessage(StringDecoder.decodeString(167), Boolean.toString(auxRegistered));
			}
		} else if (hasAccel && sensorMode == 4) {
			LogHelper.logMessage(StringDecoder.decodeString(168), StringDecoder.decodeString(169));
			// Registers the accelerometer alone.
			activeListener = new LowPassOrientationListener(view);
			final Sensor simpleAccel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			mainRegistered = sensorManager.registerListener(activeListener, simpleAccel, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	// --- Frame rotation for compass ---
	public static float[] rotateFrame(final int displayRotation, final float[] input) {
		// Remaps axes for display rotations 0 to 3. For example, rotation 0 turns (a, b, c) into
		// (a, -c, b). Any other value returns the new array's zeros.
		final float[] output = new float[3];
		final int[][] axisMap = { { 1, -1, 0, 1 }, { -1, -1, 1, 0 }, { -1, 1, 0, 1 }, { 1, 1, 1, 0 } };
		if (displayRotation == 0) {
			output[0] = input[0];
			output[1] = -input[2];
			output[2] = input[1];
		} else if (displayRotation == 1) {
			output[0] = -input[1];
			output[1] = -input[2];
			output[2] = input[0];
		} else if (displayRotation == 2) {
			output[0] = -input[0];
			output[1] = -input[2];
			output[2] = -input[1];
		} else if (displayRotation == 3) {
			output[0] = input[1];
			output[1] = -input[2];
			output[2] = -input[0];
		}
		return output;
	}

	// --- Gravity vector to Euler angles ---
	public static float[] angleFromGravity(final float[] gravityVec) {
		// For gravity (0, 0, 9.81), zNeg is -9.81 and zShift is -9.81, so both angles are atan2(0,
		// 9.81) = 0. A zNeg of exactly 0 counts as positive.
		final double zNeg = -gravityVec[2];
		final double zW = zNeg < 0 ? -1.0 : 1.0;
		final double zShift = zW * Math.sqrt(zNeg * zNeg + (double) gravityVec[0] * gravityVec[0]);
		final double pitch = Math.atan2(gravityVec[1], -zShift);
		final double roll = Math.atan2(gravityVec[0], -zNeg);
		double adjustedPitch = pitch;
		// Folds the first angle into [-π/2, π/2]. For example, 3π/4 becomes π/4 and -3π/4 becomes
		// -π/4; the second angle is returned as atan2 gives it.
		if (pitch < -Math.PI / 2) {
			adjustedPitch = -(adjustedPitch + Math.PI);
		}
		if (pitch > Math.PI / 2) {
			adjustedPitch = Math.PI - pitch;
		}
		return new float[] { (float) adjustedPitch, (float) roll };
	}

	// --- 3x3 matrix multiply ---
	public static float[] multiplyMatrix3(final float[] m1, final float[] m2) {
		// Row-major product m1·m2. Order matters: the rotate methods pass the preset first, so the
		// rotation is applied on the right.
		return new float[] { m1[0] * m2[0] + m1[1] * m2[3] + m1[2] * m2[6], m1[0] * m2[1] + m1[1] * m2[4] + m1[2] * m2[7],
				m1[0] * m2[2] + m1[1] * m2[5] + m1[2] * m2[8], m1[3] * m2[0] + m1[4] * m2[3] + m1[5] * m2[6],
				m1[3] * m2[1] + m1[4] * m2[4] + m1[5] * m2[7], m1[3] * m2[2] + m1[4] * m2[5] + m1[5] * m2[8],
				m1[6] * m2[0] + m1[7] * m2[3] + m1[8] * m2[6], m1[6] * m2[1] + m1[7] * m2[4] + m1[8] * m2[7],
				m1[6] * m2[2] + m1[7] * m2[5] + m1[8] * m2[8] };
	}

	// --- Unregister all sensor listeners ---
	public static void unregisterSensors() {
		// Clears each listener field after removing it, so the next registerSensors call gets past
		// its guard. The *Registered flags are left as they are.
		final SensorManager sensorManager = (SensorManager) App.getAppContext().getSystemService(StringDecoder.decodeString(174));
		if (sensorManager == null) {
			return;
		}
		if (activeListener != null) {
			sensorManager.unregisterListener(activeListener);
			activeListener = null;
		}
		if (secondaryListener != null) {
			sensorManager.unregisterListener(secondaryListener);
			secondaryListener = null;
		}
		if (calibrationListener != null) {
			sensorManager.unregisterListener(calibrationListener);
			calibrationListener = null;
		}
	}

	public static void rotateTilt(double angle) {
		// The same preset update as rotateHeading, but about the second axis, with rows (cos, 0,
		// -sin), (0, 1, 0), (sin, 0, cos).
		gyroDirty = true;
		float sin = (float) Math.sin(angle);
		float cos = (float) Math.cos(angle);
		final float[] rot = new float[] { cos, 0, -sin, 0, 1, 0, sin, 0, cos };
		final BallisticModel model = BallisticModel.getInstance(null);
		if (model.angleMode == 0) {
			model.anglePresetZero = multiplyMatrix3(model.anglePresetZero, rot);
			model.activeAnglePreset = model.anglePresetZero;
		} else if (model.angleMode == 1) {
			model.anglePresetOne = multiplyMatrix3(model.anglePresetOne, rot);
			model.activeAnglePreset = model.anglePresetOne;
		} else if (model.angleMode == 2) {
			model.anglePresetTwo = multiplyMatrix3(model.anglePresetTwo, rot);
			model.activeAnglePreset = model.anglePresetTwo;
		} else if (model.angleMode == 3) {
			model.anglePresetThree = multiplyMatrix3(model.anglePresetThree, rot);
			model.activeAnglePreset = model.anglePresetThree;
		}
		model.saveAnglePresets();
	}

	public static float[] calibrate(final float[] rawVector) {
		// Subtracts the offset, applies correctionMatrix, then divides by the scales. For example,
		// with an identity matrix, zeroX 2 and scaleX 0.5, a raw 5 becomes (5-2)/0.5 = 6.
		final double[] corrected = new double[] { rawVector[0] - zeroX, rawVector[1] - zeroY, rawVector[2] - zeroZ };
		final double[] applied = correctionMatrix.multiply(corrected);
		final float[] result = new float[3];
		result[0] = (float) (applied[0] / scaleX);
		result[1] = (float) (applied[1] / scaleY);
		result[2] = (float) (applied[2] / scaleZ);
		return result;
	}

	// --- Row vector (first three entries of the first array) times 3x3 matrix ---
	public static float[] multiplyVector3(final float[] matrix, final float[] vec) {
		// Passing [1, 0, 0] returns the first row of the nine-entry matrix.
		return new float[] { matrix[0] * vec[0] + matrix[1] * vec[3] + matrix[2] * vec[6],
				matrix[0] * vec[1] + matrix[1] * vec[4] + matrix[2] * vec[7],
				matrix[0] * vec[2] + matrix[1] * vec[5] + matrix[2] * vec[8] };
	}

	// --- Start magnetometer calibration ---
	public static void startCalibration() {
		// The reset happens before the service lookup, so it takes effect and calibrationIdle
		// becomes false even when the method returns early.
		for (int i = 0; i < 6; i++)
			for (int j = 0; j < 6; j++)
				gyroCovariance.setEntry(i, j, 0);
		for (int i = 0; i < 6; i++)
			gyroState.setEntry(i, 0);
		for (int i = 0; i < 9; i++)
			for (int j = 0; j < 9; j++)
				stateCovariance.setEntry(i, j, 0);
		for (int i = 0; i < 9; i++)
			measurementVector.setEntry(i, 0);
		correctionMatrix.setColumn(0, new double[] { 1, 0, 0 });
		correctionMatrix.setColumn(1, new double[] { 0, 1, 0 });
		correctionMatrix.setColumn(2, new double[] { 0, 0, 1 });
		updateCount = 0;
		calibrationIdle = false;
		final SensorManager sensorManager = (SensorManager) App.getAppContext().getSystemService(StringDecoder.decodeString(170));
		if (sensorManager == null) {
			return;
		}
		sensorManager.getSensorList(Sensor.TYPE_ROTATION_VECTOR).size();
		sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size();
		sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD).size();
		sensorManager.getSensorList(Sensor.TYPE_GYROSCOPE).size();
		sensorManager.getSensorList(Sensor.TYPE_ORIENTATION).size();
		LogHelper.logMessage(StringDecoder.decodeString(171), StringDecoder.decodeString(172));
		// Removes any earlier calibration listener first, so only one is registered. Calibration
		// uses SENSOR_DELAY_FASTEST, while registerSensors uses SENSOR_DELAY_NORMAL.
		unregisterCalibrationListener();
		calibrationListener = new UncalibratedMagnetometerListener();
		final Sensor s = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
		auxRegistered = sensorManager.registerListener(calibrationListener, s, SensorManager.SENSOR_DELAY_FASTEST);
		LogHelper.logMessage(StringDecoder.decodeString(173), Boolean.toString(auxRegistered));
		final String msg = StringDecoder.decodeString(176);
		final BallisticModel bModel = BallisticModel.getInstance(null);
		// The model's context must be an Activity for the casts and the dialog.
		final AlertDialog.Builder builder = new AlertDialog.Builder((Activity) bModel.context);
		final LayoutInflater inflater = (LayoutInflater) ((Activity) bModel.context).getSystemService(StringDecoder.decodeString(177));
		final View view = inflater.inflate(R.layout.dialog_compas_calibration, null);
		builder.setView(view);
		final Dialog dialog = builder.create();
		final Button btn = view.findViewById(R.id.dialog_compasCalibration_Button);
		calibrationText = view.findViewById(R.id.dialog_compasCalibration_TextView);
		// The button may be pressed after buildCovariance has already finished the run; the
		// calibrationIdle check in finishCalibration makes the second call do nothing.
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View v) {
				finishCalibration();
				dialog.cancel();
			}
		});
		// Shown until the first sample arrives, when buildCovariance replaces it with the
		// accuracy.
		calibrationText.setText(msg);
		calibrationText.setTextColor(Color.WHITE);
		dialog.show();
	}

	// --- Inner class: LowPassFilter ---
	public static final class LowPassFilter {
		float filtered;
		float alpha = 0.8F;

		public final float filter(final float value) {
			// Exponential smoothing from 0 with alpha 0.8. For example, inputs 10, 10 give 8, then
			// 9.6. filterWithPrevious does the same step with no stored state.
			filtered += alpha * (value - filtered);
			return filtered;
		}

		public final float filterWithPrevious(final float value, final float previous) {
			return previous + alpha * (value - previous);
		}
	}

	// --- Inner class: ArrayLowPassFilter ---
	public static final class ArrayLowPassFilter {
		float alpha = 0.8F;
		float[] filtered = new float[3];

		/**
		 * Filters each component in place and returns the stored array itself, so callers see
		 * later updates. Input longer than three values throws ArrayIndexOutOfBoundsException.
		 */
		public final float[] filter(final float[] values) {
			for (int i = 0; i < values.length; i++) {
				filtered[i] += alpha * (values[i] - filtered[i]);
			}
			return filtered;
		}
	}

	public static void onAccelSample(final double value) {
		// After the tenth value the batch mean is applied as one heading rotation. For example,
		// ten samples of 0.01 give rotateHeading(0.01), and the next value goes back to slot 0.
		accelSamples[accelIndex] = value;
		accelIndex++;
		if (accelIndex >= accelSamples.length) {
			accelAverage = mean(accelSamples);
			accelDirty = true;
			accelIndex = 0;
			rotateHeading(accelAverage);
		}
	}

	public static void finishCalibration() {
		// Runs only once per calibration run: it unregisters the listener and saves the fit. It
		// does not close the dialog.
		if (calibrationIdle != true) {
			calibrationIdle = true;
			unregisterCalibrationListener();
			final BallisticModel model = BallisticModel.getInstance(null);
			model.saveMagnetometerCalibrationPrefs();
		}
	}

	public static void onGyroSample(final double value) {
		// Batches ten values like onAccelSample, but applies the mean through rotateTilt.
		gyroSamples[gyroIndex] = value;
		gyroIndex++;
		if (gyroIndex >= gyroSamples.length) {
			gyroAverage = mean(gyroSamples);
			gyroDirty = true;
			gyroIndex = 0;
			rotateTilt(gyroAverage);
		}
	}

	private static void unregisterCalibrationListener() {
		// Touches only the calibration listener; the orientation listeners stay registered.
		final SensorManager sensorManager = (SensorManager) App.getAppContext().getSystemService(StringDecoder.decodeString(175));
		if (sensorManager == null) {
			return;
		}
		if (calibrationListener != null) {
			sensorManager.unregisterListener(calibrationListener);
			calibrationListener = null;
		}
	}

}

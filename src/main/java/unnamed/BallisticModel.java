/*
 * Keeps the app-wide ballistic state in one lazily created instance: atmosphere, active profile,
 * drag tables, reticle markers, angle presets, rangefinder preferences and a cache of computed
 * trajectories. initialize builds it in a fixed order: preferences, storage folders and bundled
 * assets, the drag list, display metrics, units, reticle list, presets, atmosphere, profile names,
 * the active profile, the cache, the zero solution and finally magnetometer calibration. Each
 * profile is a folder under profilesDir holding a JSON .abpr file, per-screen settings files and
 * optionally a drag curve, a reticle and a bullet database. Loading renames these files to match
 * the folder name. Setters for environment and angles clear cacheUpToDate, and getCachedState
 * serves trajectories keyed by rounded pitch and roll from a fixed-size ring of reusable entries.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mivatec.shootassist.App;
import com.mivatec.shootassist.DynamicActivity;
import com.mivatec.shootassist.Services.HawkEyeRangefinderService;
import com.mivatec.shootassist.Services.MTCRangefinderService;
import com.mivatec.shootassist.UDRLActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public final class BallisticModel {

	/**
	 * Assigned only by initialize; getInstance creates it on the first call and returns the same
	 * object afterwards.
	 */
	private static BallisticModel instance;
	
	/**
	 * Codes stored in BallisticProfile.dragFuncType and NameIndexPair.index: 0 is a .drag file in
	 * the profile folder, 1 a file in customDragsDir, 2 a bundled file in dragsBaseDir, and 3 a
	 * Mach/Cd table carried by a bullet-base entry.
	 */
	private final static int DRAG_TYPE_PROFILE = 0;
	private final static int DRAG_TYPE_CUSTOM = 1;
	private final static int DRAG_TYPE_BASE = 2;
	private final static int DRAG_TYPE_INBULLET = 3;

    public final String RECOIL_COMPENSATION_MIL = "[*]";
    public final String RECOIL_COMPENSATION_MOA = "[+]";

    public final String RECOIL_COMPENSATION_MIL_COPY = "[*]";
    public final String RECOIL_COMPENSATION_MOA_COPY = "[+]";

	public Context context;
	
	/**
	 * Filled from the sub-folder names of profilesDir and sorted there; createNewProfile,
	 * duplicateActiveProfile and buildDefaultBallisticProfiles2 append at the end without
	 * re-sorting, and refreshProfile2 replaces a renamed entry in place so its position stays the
	 * same.
	 */
	public ArrayList<String> profileNames = new ArrayList<String>();

    /**
     * Set by initialize when the stored version name differs from the running one, including on
     * first start when nothing is stored; extractAssetsToDirs then re-extracts the bundled
     * reticles and drags even if their folders exist.
     */
    public boolean profileJustUpgraded = false;
	
	public BallisticProfile activeProfile;
	public String activeProfileName;

    public boolean reticleDeveloperMode = false;

	/**
	 * Current ambient conditions, as opposed to the profile's own reference conditions read by
	 * recalcBallistics; loadAtmosphere overwrites them from preferences and falls back to these
	 * same defaults for out-of-range values.
	 */
	public double altitude = 0.0, pressure = 750.0, temperature = 15.0;
	/**
	 * Key into the active profile's temperatureTable/velocityTable; it follows temperature only
	 * when the profile has thermoEnvBind set, otherwise it keeps its own value.
	 */
	public double temperatureForVelocity = 15.0;
	public double humidity = 70.0;

    /**
     * Overwritten by loadReticleFile from the reticle's data; the rangefinder broadcasts divide
     * the drop or windage by these to get a click count in units mode 3.
     */
    public double horizontalClickValue = 0.25;
	public double verticalClickValue = 0.25;
	
	/**
	 * Zero angles solved by recalcBallistics; they are passed through Math.toRadians, so they are
	 * held in degrees, and solveAngles, recalcAngles and every trajectory computation read them.
	 */
	public double elevationCorrection = 0f;
	public double windageCorrection = 0f;
	/**
	 * Zero offsets copied from an advanced profile (zero otherwise); they are converted with
	 * BallisticMath.offsetToRadians or offsetToDegrees before being combined with the zero angles.
	 */
	public double zeroOffsetX, zeroOffsetY;

    /**
     * Results of recalcZero, shown in buildDetailedInfo; they come from a trajectory with no
     * pitch, wind, roll or optional effects.
     */
    public float zeroElevation = 0f;
    public float zeroWindage = 0f;

    /**
     * Sparse table of trajectories, allocated by initCache as 181 pitch rows by 365 roll columns;
     * at most cacheCapacity cells are filled by getCachedState at one time, and cell [0][0] is
     * also written by updateBaseCache.
     */
    public TrajectoryData targetCache[][];
	/**
	 * Ring of cacheCapacity slots recording which targetCache cell each cached trajectory
	 * currently occupies, so the oldest one can be found and moved when the ring wraps.
	 */
	public CacheSlot cacheSlots[];
	
	public final int cacheCapacity = 400;
	/**
	 * Index of the next ring slot to fill or reuse; getCachedState advances it modulo
	 * cacheCapacity after each cache miss, for example from 399 back to 0.
	 */
	public int cacheCursor = 0;

	/**
	 * The targetCache key a ring slot serves: width is the pitch row, height the roll bucket.
	 */
	public static final class CacheSlot {
		public int width;
		public int height;

		public CacheSlot(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

    /**
     * Distance used by the rangefinder broadcasts; recalcBallistics resets it to the profile's
     * zero range, and setDistanceUnits converts a yard reading in place.
     */
    public double targetDistance = 30.0;
    /**
     * Accepted by setWindSpeed only within 0 to 100; a value of 0 with Coriolis off lets
     * getCachedState share one roll column for every roll angle.
     */
    public float windSpeed = 0f;
	public float windAngle = 0f;
	// wind direction independent of the roll angle
	public float absoluteWindAngle = 0f;
    /**
     * Accepted by setRoll only within -360 to 360; getCachedState maps it to a roll bucket and
     * setWindAngle adds it to windAngle to form absoluteWindAngle.
     */
    public float rollAngle;
    public float pitchAngle;
	/**
	 * Cleared by every environment or angle setter and set by updateBaseCache and initCache; the
	 * broadcast methods recompute the base trajectory when it is false, while getCachedState does
	 * not read it.
	 */
	public boolean cacheUpToDate;
	/**
	 * Read only by solveAngles, where it is converted with Math.toRadians, so it is held in
	 * degrees.
	 */
	public float tiltAngle;

    /**
     * Each preset is a 3x3 identity matrix stored row by row as nine floats; loadAnglePresets
     * replaces them from preferences keyed "0" to "3".
     */
    public float anglePresetZero[] = {1, 0, 0, 0, 1, 0, 0, 0, 1};
    public float anglePresetTwo[] = {1, 0, 0, 0, 1, 0, 0, 0, 1};
    public float anglePresetOne[] = {1, 0, 0, 0, 1, 0, 0, 0, 1};
    public float anglePresetThree[] = {1, 0, 0, 0, 1, 0, 0, 0, 1};
    /**
     * setAngleMode and setUdrlAngleMode point this at one of the four preset arrays rather than
     * copying it, so writes through it change the selected preset, and saveAnglePresets stores it
     * under the current angleMode key.
     */
    public float activeAnglePreset[] = {1, 0, 0, 0, 1, 0, 0, 0, 1};
	
	/**
	 * Per-profile settings loaded by setActiveBallisticProfile2 from files ending .dynamic,
	 * .static, .udrl and .tables, and default-constructed when the file is missing or unreadable.
	 */
	public AssistSettings dynamicSettings;
    public ReticleSettings staticSettings;
    public UdrlMarkSettings udrlSettings;
	public RangeSettings tablesSettings;

    public float screenWidth;

    public int markerCount = 10;

    public int reticleColorMain = Color.GREEN;
    public int reticleColorBlue = Color.parseColor("#5599FF");
    public int reticleColorBackground = Color.parseColor("#70232323");

    public float stepSmall = 0.05f;
    public float stepUnit = 1.0f;
    public float stepFine = 0.1f;

	/**
	 * Speed used for trajectories; setActiveBallisticProfile2 takes velocity2 for advanced
	 * profiles and velocity otherwise, and the two velocity setters overwrite it.
	 */
	public double muzzleVelocity;
	/**
	 * Product of BallisticMath.formFactor, velocityScale and pressureFactor; every writer
	 * recomputes all three factors from scratch instead of adjusting the old product.
	 */
	public double scaleFactor;
	/**
	 * Set from BallisticMath.effectiveBallisticCoefficient with the current atmosphere and passed
	 * as the fourth argument of every computeTrajectory call.
	 */
	public double airDensity;

    /**
     * Sorted (name, rank) list where rank 2 marks a bundled reticle, rank 1 a custom one and rank
     * 0 the reticle stored in the active profile, which refreshReticleNames2 keeps at index 0.
     */
    public ArrayList<NameRankPair> reticleEntries = new ArrayList<NameRankPair>();
    /**
     * Marker records read by ReticleHelper.readReticle2; each is a list whose first element is an
     * Integer code and, for codes 2000 and 2001, whose second is a Float position.
     */
    public ArrayList<ArrayList> reticleMarkerData = new ArrayList<ArrayList>();

    public final ArrayList<String> udrlMarkNames = new ArrayList<String>() {{
        add("UDRL mark 1");
        add("UDRL mark 2");
        add("UDRL mark 3");
        add("UDRL mark 4");
    }};
	
	/**
	 * Filled by ReticleHelper.readReticle2 alongside the markers; its longitude and latitude
	 * become the vertical and horizontal click values, and setActiveBallisticProfile2 derives
	 * exposureTime from its other fields.
	 */
	public ExposureInfo rangefinderState = new ExposureInfo();
	
	public ArrayList<ArrayList> markerDataBuffer = new ArrayList<ArrayList>();
	
	/**
	 * Parallel Mach and Cd arrays of the active drag curve; null in either means no drag is
	 * loaded, and recalcBallistics then returns before solving anything.
	 */
	public double dragMachTable[] = new double[2];
	public double dragCdTable[] = new double[2];

    /**
     * The list offered for selection: baseDragFunctions, with the profile's own drag prepended at
     * index 0 when loadBallisticProfile2 finds a profile-folder or in-bullet curve.
     */
    public ArrayList<NameIndexPair> activeDragFunctions = new ArrayList<NameIndexPair>();
    /**
     * Custom drags first and bundled drags after, as built once by getDragsNames2 during
     * initialize.
     */
    public ArrayList<NameIndexPair> baseDragFunctions = new ArrayList<NameIndexPair>();

    public ArrayList<RankedName2> reticleImages = new ArrayList<RankedName2>();
	
	/**
	 * Geometry set by recalcBallistics: slantRange is the hypotenuse of sightHeight and
	 * targetHeight, and elevationAngle the angle whose cosine is sightHeight/slantRange.
	 */
	public double elevationAngle, slantRange;
    public double targetHeight;
    public double sightHeight;
    /**
     * Sign of the profile's twist rate, -1, 0 or 1, passed to every trajectory computation.
     */
    public double windSign;
    /**
     * Set to the profile's length divided by its diameter, not a mass ratio; passed to every
     * trajectory computation.
     */
    public double massRatio;
    public boolean derivationEnabled;
    public boolean aerojumpEnabled;
    public boolean coriolisEnabled;
    public double latitude;
    /**
     * Derived from the zero angles by recalcBallistics and recalcAngles; solveAngles uses them in
     * its two arcsine terms.
     */
    public double lineFactor, lineAngle;

    public String lastErrorMessage = "";

	/**
	 * Values 0 to 3 select an angle preset and a repeatCount or markStyle; saveAnglePresets uses
	 * the number as the preferences key.
	 */
	public int angleMode = 0;
	public int windInputMethod = 2;

    /**
     * Set by initialize to the average of the horizontal and vertical screen dpi divided by 294;
     * for 441 dpi on both axes it is 1.5.
     */
    public float dpiScale = 1;
    public float densityScale = 1;

    /**
     * All set by setWorkDirsForStorage; when external storage is unmounted or permission is
     * missing only workDir and profilesDir are set, under the app data folder, and the custom
     * folders and targetsDir stay null.
     */
    public File tempDir;
    public File workDir;
    public File profilesDir;
    public File targetsDir;
    public File dragsBaseDir;
    public File customDragsDir;
    public File customBulletsDir;
    public File bulletsBaseDir;
    public File customReticlesDir;
    public File reticlesBaseDir;

    public boolean reticleDrawPending = false;
    /**
     * Open screens with the top one last; setPitch and setRoll ignore input while a
     * DynamicActivity or UDRLActivity is on top, and onResumeSendCorrections walks it from the top
     * down.
     */
    public ArrayList<Refreshable> activityStack = new ArrayList<Refreshable>();

    public boolean sendMtcCorrectionEnabled = false;
    public boolean sendHawkCorrectionEnabled = false;

    public String defaultRfAddress = "", pendingRfAddress = "";
    public String selectedRfAddress;
    /**
     * Read from "rf_udrl_units"; -1 means no correction is broadcast, and other values choose how
     * the broadcasts convert drop and windage.
     */
    public int rangefinderUnitsMode = -1;
    public boolean autoRfConnect = false, autoUttStart = false, pronounceHorizontalCorrection = false;
    public int uttUdrlUnits;

    public final String defaultRfTypeName = "NONE_RF";
    public String defaultRfType;
    // the type name of the rangefinder being connected, one of rfTypeNames, or NONE_RF
    public String currentUnitsName = defaultRfTypeName;

    /**
     * Five names; rfServiceClasses below also holds five entries, so one index can address both
     * arrays.
     */
    public final String[] rfTypeNames = new String[] { "MTC Rapier", "Nohawk HP", "Nohawk H/mini", "Nohawk P", "SHR RF1000"};

    public final Class[] rfServiceClasses = new Class[] {
        MTCRangefinderService.class,
        HawkEyeRangefinderService.class,
        HawkEyeRangefinderService.class,
        HawkEyeRangefinderService.class,
        MTCRangefinderService.class
    };

    public boolean showHorizontalCorrectionRf;

    public int magnetometerStatus;
    public boolean magnetometerReady = false;

    public boolean atmosphereLoaded = false;

	/**
	 * Sorted, duplicate-free marker positions built by calcAxisMarkers; each list contains 0.0,
	 * whose index the label and index methods treat as the zero mark.
	 */
	public ArrayList<Float> elevationMarkers = new ArrayList<Float>();
	public ArrayList<Float> windageMarkers = new ArrayList<Float>();

	public int mtcRfTimeout;

	public boolean autoPushMtcRfTimeout;
	
	public int bulletBaseFirstUse;
	
	/**
	 * Opened by loadBallisticProfile2 when the profile folder holds a .db file, and set back to
	 * null when reading the bullet from it fails.
	 */
	public BulletBaseHelper bulletBase;
	
	
	/**
	 * Private so that initialize is the only place an instance is created.
	 */
	private BallisticModel() {
		
	}

	/**
	 * Stores activeProfile.name rather than activeProfileName; it runs after the fallback loop in
	 * setActiveBallisticProfile2, so the stored name is the profile that actually loaded, and
	 * commit writes synchronously.
	 */
	private void saveActiveProfileName() {
		SharedPreferences.Editor editor = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit();
		editor.putString("activeBallisticProfileName", activeProfile.name);
		editor.commit();
	}


    /**
     * Keys "0" to "3" match the angleMode numbers saveAnglePresets writes under; an empty string
     * means the preset was never saved, so the identity default stays.
     */
    private void loadAnglePresets() {

        SharedPreferences prefs = context.getSharedPreferences("AnglePref", Context.MODE_PRIVATE);

        JsonCodec json = new JsonCodec();
        Type floatMatrix = new TypeCapture<float[]>(){}.type;

        String savedZero = prefs.getString(Integer.toString(0), "");
        if (!savedZero.isEmpty()) {
            anglePresetZero = (float[]) json.fromJson(savedZero, floatMatrix);
        }
        String savedOne = prefs.getString(Integer.toString(1), "");
        if (!savedOne.isEmpty()) {
            anglePresetOne = (float[]) json.fromJson(savedOne, floatMatrix);
        }
        String savedTwo = prefs.getString(Integer.toString(2), "");
        if (!savedTwo.isEmpty()) {
            anglePresetTwo = (float[]) json.fromJson(savedTwo, floatMatrix);
        }
        String savedThree = prefs.getString(Integer.toString(3), "");
        if (!savedThree.isEmpty()) {
            anglePresetThree = (float[]) json.fromJson(savedThree, floatMatrix);
        }
    }
	
	/**
	 * Reads what saveMagnetometerCalibrationPrefs wrote: a JSON double[][] under "R" loaded into
	 * SensorCompass.correctionMatrix, then biases and scales that default to 0 and 1.
	 */
	private void loadMagnetometerCalibration2() {

		LogHelper.logMessage("Model", "loadMagnetometerCalibration()");

		SharedPreferences prefs = context.getSharedPreferences("MagPref", Context.MODE_PRIVATE);

		JsonCodec json = new JsonCodec();
		Type doubleMatrix = new TypeCapture<double[][]>(){}.type;

		String savedMatrix = prefs.getString("R", "");

		if (!savedMatrix.isEmpty()) {

			try {

				// A parse or load failure is caught below and leaves correctionMatrix as it was;
				// the biases and scales after the block are still read.
				double[][] matrix = (double[][]) json.fromJson(savedMatrix, doubleMatrix);
				SensorCompass.correctionMatrix.load(matrix, 0, 0);
				
			} catch (Exception ex) {

				LogHelper.logMessage("Model", "loadMagnetometerCalibration() error");
				LogHelper.logException(ex);

			}
		}

		SensorCompass.zeroX = prefs.getFloat("mag_bias_x", 0);
		SensorCompass.zeroY = prefs.getFloat("mag_bias_y", 0);
		SensorCompass.zeroZ = prefs.getFloat("mag_bias_z", 0);
		SensorCompass.scaleX = prefs.getFloat("mag_scale_x", 1);
		SensorCompass.scaleY = prefs.getFloat("mag_scale_y", 1);
		SensorCompass.scaleZ = prefs.getFloat("mag_scale_z", 1);	

	}
	
	/**
	 * Values are stored as raw double bits by saveAtmosphere, so getDoubleFromPrefs restores them
	 * exactly; anything outside the accepted ranges is replaced by the field defaults, so a stored
	 * pressure of 1200 becomes 750.
	 */
	private void loadAtmosphere() {

		SharedPreferences prefs = context.getSharedPreferences("AtmoPref", Context.MODE_PRIVATE);

		temperature = getDoubleFromPrefs(prefs, "temperature", 15);
		pressure = getDoubleFromPrefs(prefs, "pressure", 750.0f);
		altitude = getDoubleFromPrefs(prefs, "altitude", 0.0f);
		humidity = getDoubleFromPrefs(prefs, "humidity", 70);
        latitude = getDoubleFromPrefs(prefs, "latitude", 55.0f);

		// Accepted here: pressure 200 to 1100, temperature -100 to 150, altitude -2000 to 10000,
		// humidity 0 to 100, latitude -90 to 90, each inclusive.
		if (pressure < 200 || pressure > 1100)
			pressure = 750;

		if (temperature < -100 || temperature > 150)
			temperature = 15;

		if (altitude < -2000 || altitude > 10000)
			altitude = 0;

		if (humidity < 0 || humidity > 100) {
			humidity = 70;
		}

        if (latitude < -90 || latitude > 90) {
            latitude = 55;
        }
		
	}

	
	/**
	 * Reads rangefinder behaviour from "MyPref"; every key has a default, so a fresh install gets
	 * no default address, units mode -1, both auto-start switches off and a timeout of 10.
	 */
	private void loadRfPreferences() {

		SharedPreferences prefs = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);

        defaultRfAddress = prefs.getString("default_rf_address", "");

        // SharedPreferences.getString throws ClassCastException when the key holds another type;
        // the catch then falls back to defaultRfTypeName.
        try {

            defaultRfType = prefs.getString("default_rf_type", defaultRfTypeName);

        } catch (Exception e) {

            defaultRfType = defaultRfTypeName;

        }

        rangefinderUnitsMode = prefs.getInt("rf_udrl_units", -1);
        uttUdrlUnits = prefs.getInt("utt_udrl_units", 0);

        autoRfConnect = prefs.getBoolean("auto_rf_connect", false);
        autoUttStart = prefs.getBoolean("auto_utt_start", false);

        pronounceHorizontalCorrection = prefs.getBoolean("pronounce_horizontal_correction", false);
        showHorizontalCorrectionRf = prefs.getBoolean("show_horizontal_correction_rf", false);


		mtcRfTimeout = prefs.getInt("mtc_rf_timeout", 10);

		autoPushMtcRfTimeout = prefs.getBoolean("auto_push_mtc_rf_timeout", false);
	}
	
	/**
	 * Doubles are kept as long bits because SharedPreferences has no double type; the default is
	 * converted the same way, so a missing key returns it unchanged, and a key stored with another
	 * type throws and also yields the default.
	 */
	private static double getDoubleFromPrefs(SharedPreferences prefs, String key, double defaultValue) {

		double value;

		try {

			long longValue = prefs.getLong(key, Double.doubleToLongBits(defaultValue));
			value = Double.longBitsToDouble(longValue);

		} catch (Exception ex) {

			value = defaultValue;

		}

		return value;
	}

	/**
	 * Uses doubleToRawLongBits, the inverse of the longBitsToDouble read above; it returns the
	 * editor and leaves commit to the caller.
	 */
	private static SharedPreferences.Editor putDoubleToPrefs(SharedPreferences.Editor editor, String key, double value) {

		long longValue = Double.doubleToRawLongBits(value);
		return editor.putLong(key, longValue);

	}

	/**
	 * Reads the first regular file in the active profile folder whose name ends with extension,
	 * renaming it to folder name plus extension if needed, and deserializes its JSON into c; it
	 * returns null when no such file exists or reading fails.
	 */
	private <T> T loadSettingsFromFile2(Class<T> c, String extension) {
		
		LogHelper.logMessage("Model", String.format("loadSettingsFromFile(), ext: %s", extension));

        String profileName = activeProfile.name;

        File profileDir = new File(profilesDir, profileName);

		try {
			
			// listFiles returns null for a missing folder, and the loop then throws
			// NullPointerException, which the IOException catch below does not handle, so it
			// reaches the caller.
			for (File currentFile : profileDir.listFiles()) {
				
				if (currentFile.isFile() && currentFile.getName().endsWith(extension)) {

                    File startFile;

                    String currentName = currentFile.getName();
                    // Removes the extension to compare the base name; "Rifle.dynamic" with
                    // ".dynamic" gives "Rifle", which is then compared with the folder name.
                    currentName = currentName.substring(0, currentName.length() - extension.length());
					
					if (!currentName.equals(profileDir.getName())) {
						
						File newFile = new File(profileDir, profileDir.getName() + extension);
						currentFile.renameTo(newFile);
						startFile = newFile;
						
					} else {
						
						startFile = currentFile;
						
					}
					
		    		BufferedReader br = new BufferedReader(new FileReader(startFile));
		    		// Lines are joined without separators, so the JSON text must not depend on
		    		// line breaks.
		    		StringBuilder sb = new StringBuilder();
		    		
		    		while (true) {

		    			String line = br.readLine();

		    			if (line == null) {
		    				break;
		    			}

		    			sb.append(line);

		    		}
		
		    		br.close();
				
		    		JsonCodec json = new JsonCodec();
		    		Object settings = json.fromJson(sb.toString(), c);
		    		
		    		return ClassUtils.wrap(c).cast(settings);
		    		
				}
				
			}
	
			return null;

		} catch (IOException e) {

    		LogHelper.logMessage("Model", "Exception in loadSettingsFromFile()");
    		LogHelper.logException(e);
			
		}
		
		return null;
	}
	
	/**
	 * Reads a drag curve written as a header line followed by "cd mach" pairs, and returns a
	 * two-element list with the Mach table at index 0 and the Cd table at index 1.
	 */
	public static ArrayList<double[]> loadDragCurve2(File f) {

		ArrayList<Double> machs = new ArrayList<Double>();
		ArrayList<Double> cds = new ArrayList<Double>();

		try {
			
            BufferedReader br = new BufferedReader(new FileReader(f));

            try {

            // Discards the first line unread, matching the empty header writeDragToFile2 writes.
            br.readLine();

            while (true) {

                String line = br.readLine();

                if (line == null) {
                    break;
                }

                // A line with leading whitespace splits into an empty first token plus two values,
                // so it has three parts and is skipped like any line that is not exactly two
                // tokens.
                String[] parts = line.split("\\s+");

                if (parts.length != 2) {
                    continue;
                }

                // Column order is Cd then Mach: "0.263 0.5" yields Mach 0.5 and Cd 0.263. A token
                // that is not a number throws NumberFormatException out of the method, since only
                // IOException is caught.
                double mach = Double.parseDouble(parts[1]);
                double cd = Double.parseDouble(parts[0]);

                machs.add(mach);
                cds.add(cd);

            }

            } finally {
                br.close();
            }

		} catch (IOException e) {

    		LogHelper.logMessage("Model", "Exception in loadDragCurve()");
    		LogHelper.logException(e);
			
		}
		
		// After an IOException the arrays hold whatever was parsed before it, possibly nothing, so
		// callers can receive two empty tables rather than null.
		double[] machTable = new double[machs.size()];
		
		for (int i = 0; i < machs.size(); i++) {
			machTable[i] = machs.get(i);
		}
		
		double[] cdTable = new double[cds.size()];
		
		for (int i = 0; i < cds.size(); i++) {
			cdTable[i] = cds.get(i);
		}
		
		ArrayList<double[]> result = new ArrayList<double[]>();
		
		result.add(machTable);
		result.add(cdTable);
		
		return result;
	}
	
	/**
	 * Errors while opening the target, copying or closing are logged and propagate as an
	 * IOException, so callers can detect a failed copy. read returns -1 at end
	 * of stream, which ends the loop.
	 */
	public static void copyFile(File fromFile, File toFile) throws IOException {

		// The source is opened outside both try blocks, so a missing source throws
		// FileNotFoundException without the log lines; the inner finally closes the output before
		// the outer one closes the input.
		InputStream in = new FileInputStream(fromFile);

		try {
			
			OutputStream out = new FileOutputStream(toFile);

			try {
				
				byte[] buf = new byte[1024];
				int len;
				
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				
			} catch (Exception ex) {
	    		
	    		LogHelper.logMessage("Model", "Exception in copy()");
	    		LogHelper.logException(ex);
	    		
				throw ex;
			} finally {
				out.close();
			}
			
		} catch (Exception e) {
			
    		LogHelper.logMessage("Model", "Exception in copy()");
    		LogHelper.logException(e);
    		
    		throw e;
    		
		} finally {
			in.close();
		}
	}

    /**
     * Normalises the bullet databases of a profile folder: a single .db is renamed to the profile
     * name, and with several, the one named after currentUnitsName is kept under the profile name
     * and the rest are deleted.
     */
    public static void sanityCheckProfileDir(File profileDir, String currentUnitsName) {

        LogHelper.logMessage("Model", "profileDirectorySanityCheck()");

        if (!profileDir.isDirectory()) {
            return;
        }

        String profileName = profileDir.getName();

        File[] files = profileDir.listFiles();

        ArrayList<File> profileFiles = new ArrayList<File>();
        ArrayList<File> baseFiles = new ArrayList<File>();
        ArrayList<File> dragFiles = new ArrayList<File>();
        ArrayList<File> settingsFiles = new ArrayList<File>();

        // Only the .db files are used afterwards; anything that is neither .abpr nor .db is
        // grouped together regardless of type.
        for(File file: files) {
            if (file.isFile() && file.getName().endsWith(".abpr")) {
                profileFiles.add(file);
            } else if (file.isFile() && file.getName().endsWith(".db")) {
                baseFiles.add(file);
            } else {
                settingsFiles.add(file);
            }
        }

        if (baseFiles.size() == 1) {

            LogHelper.logMessage("Model", "profileDirectorySanityCheck() -> found one bullet base in profile");

            File currentFile = baseFiles.get(0);

            String currentName = currentFile.getName();
            // Strips the three characters of ".db": "Old.db" becomes "Old", and the file is
            // renamed only when that differs from the folder name.
            currentName = currentName.substring(0, currentName.length() - 3);

            if (!currentName.equals(profileName)) {

                File newFile = new File(profileDir, profileName + ".db");
                currentFile.renameTo(newFile);

            }

        } else if (baseFiles.size() > 1) {

            LogHelper.logMessage("Model", String.format("profileDirectorySanityCheck() -> found %d bullet bases in profile", baseFiles.size()));

            // Without a name to pick by, nothing is renamed or deleted, so several databases
            // remain.
            if (currentUnitsName == null || currentUnitsName.isEmpty()) {

                LogHelper.logMessage("Model", "Cannot find any proper bullet base in profile");
                return;

            }

            File properBaseFile = new File(profileDir, currentUnitsName + ".db");

            if (!properBaseFile.exists()) {

                LogHelper.logMessage("Model", "Cannot find any proper bullet base in profile");
                return;

            }

            // Removing the kept file from the list before renaming it keeps it out of the deletion
            // loop; File equality compares paths, which match because both come from the same
            // folder listing.
            baseFiles.remove(properBaseFile);
            properBaseFile.renameTo(new File(profileDir, profileName + ".db"));

            for (File finalFile : baseFiles) {

                finalFile.delete();

            }

        }


    }
	
	/**
	 * Writes an empty header line, which loadDragCurve2 skips, then "cd mach" per line using
	 * Locale.ENGLISH, so the decimal point parses back with
	 * Double.parseDouble. cds must be at least as long as machs.
	 */
	private static void writeDragToFile2(File f, float[] machs, float[] cds) {

		try {
			
			FileWriter fw = new FileWriter(f);

			fw.write("\n");
			
			for (int i = 0; i < machs.length; i++) {
				// Locale.ENGLISH keeps a decimal point, and %f writes six decimals, so Cd 0.263
				// and Mach 0.5 become the line "0.263000 0.500000".
				fw.write(String.format(Locale.ENGLISH, "%f %f\n", cds[i], machs[i]));
			}
			
			fw.close();
			
		} catch (IOException e) {
			
			LogHelper.logMessage("Exception in writeDragToFile()", "File write failed: " + e.toString());
			
		}
	}
	
	/**
	 * Copies until read returns -1 and closes neither stream; each caller closes both.
	 */
	public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }
	
	/**
	 * Copies each field declared on from's class into the same-named field declared on to's class;
	 * inherited fields are not visited, and a field that is absent on the target or not accessible
	 * from this class is skipped after printing the stack trace.
	 */
	public static void copyFieldValues(Object from, Object to) {
		
		for (Field f : from.getClass().getDeclaredFields()) {

			try {
				Object value = from.getClass().getDeclaredField(f.getName()).get(from);
				to.getClass().getDeclaredField(f.getName()).set(to, value);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Collects the second element of every marker record with code 2000 into targetElevation and
	 * code 2001 into targetWindage, adds 0.0 to both and sorts; elevation values 2.0, 1.0, 2.0 end
	 * up as [0.0, 1.0, 2.0].
	 */
	private static void calcAxisMarkers(ArrayList<ArrayList> markers, ArrayList<Float> targetElevation, ArrayList<Float> targetWindage) {
		
		LogHelper.logMessage("Model", String.format("calcAxisMarkersMOA()"));
		
		targetElevation.clear();
		targetWindage.clear();
		
		for (int i = 0; i < markers.size(); i++) {
			
			ArrayList o = markers.get(i);
			
			int first = (Integer)o.get(0);
			
			// The Integer and Float casts mean a record whose first two elements have other types
			// throws ClassCastException to the caller.
			if (first == 2000) {
				
				targetElevation.add((Float)o.get(1));
				
			} else if (first == 2001) {
				
				targetWindage.add((Float)o.get(1));
				
			}
		}
		
		// Adding zero guarantees the indexOf(0.0f) lookups in the label and index methods find a
		// zero mark.
		targetWindage.add(0.0f);
		targetElevation.add(0.0f);

		Collections.sort(targetElevation);
		Collections.sort(targetWindage);

		// removeDuplicates returns a new list and leaves its input as it was.
		ArrayList<Float> elevation = ArrayUtils.removeDuplicates(targetElevation);
		ArrayList<Float> windage = ArrayUtils.removeDuplicates(targetWindage);
		targetElevation.clear();
		targetElevation.addAll(elevation);
		targetWindage.clear();
		targetWindage.addAll(windage);
		
	}
	
	/**
	 * Returns true below API 23 or for a null context; otherwise both storage permissions must be
	 * granted, and any nonzero check result counts as not granted.
	 */
	public static boolean hasStoragePermission(Context c) {

		String[] perms = new String[] {
				"android.permission.WRITE_EXTERNAL_STORAGE",
				"android.permission.READ_EXTERNAL_STORAGE"
		};

        if (Build.VERSION.SDK_INT >= 23 && c != null) {

            for (int i = 0; i < perms.length; i++) {

                int result = PermissionHelper.check(c, perms[i]);

                if (result != 0) {
                    return false;
                }

            }

        }

		return true;
	}
	
   /**
    * Together with copyDirectory this walks a tree depth-first, copying regular files byte for
    * byte with copyFile.
    */
   private void copyRecursive(File src, File dest) throws IOException {

        if (src.isDirectory()) {
            copyDirectory(src, dest);
        } else {
            copyFile(src, dest);
        }
    }

    /**
     * Runtime permission checks exist only from API 23, so older versions report the camera as
     * permitted.
     */
    public static boolean hasCameraPermission(Context c) {

        if (Build.VERSION.SDK_INT < 23) {
        	return true;
        }
    	
    	return PermissionHelper.check(c, "android.permission.CAMERA") == 0;
    }
    
    /**
     * Compares every declared field of first's class except those marked RuntimeMarker, using the
     * second object's value's equals, and returns false at the first difference or on an
     * inaccessible field.
     */
    public static boolean fieldsEqual(Object first, Object second) {

    	for (Field f : first.getClass().getDeclaredFields()) {
			
    		// Fields carrying this annotation are left out of the comparison.
    		if (f.isAnnotationPresent(RuntimeMarker.class)) {
    			continue;
    		}
    		
    		try {
    		
				Object firstValue = f.get(first);
				Object secondValue = f.get(second);
				
				// Primitive fields are boxed by Field.get, so equals compares their values; the
				// Field objects come from first's class, so second must be an instance of that
				// class for get to succeed.
				if (!secondValue.equals(firstValue)) {
					return false;
				}

			} catch (IllegalAccessException e) {

				e.printStackTrace();
				
				return false;
				
			}
		}
		
		return true;
		
    }
	

	/**
	 * Copies every file of the old profile folder into the new one except the .abpr, which
	 * saveBallisticProfileToFile writes separately; any exception, including a missing old folder,
	 * returns false, possibly after some files were copied.
	 */
	private boolean copyProfileDir2(BallisticProfile oldProfile, BallisticProfile newProfile) {


        File oldProfileDir = new File(profilesDir, oldProfile.name);
        File newProfileDir = new File(profilesDir, newProfile.name);

		try {

			if (!newProfileDir.isDirectory()) {
				newProfileDir.mkdirs();
			}

			for (File fromFile : oldProfileDir.listFiles()) {


                File toFile;


				// Known per-profile files are renamed to the new folder name, so "Old/Old.dynamic"
				// becomes "New/New.dynamic", while drags, reticles and other files keep their
				// names.
				if (fromFile.getName().endsWith(".abpr")) continue;

				if (fromFile.getName().endsWith(".dynamic")) {

					toFile = new File(newProfileDir, newProfileDir.getName() + ".dynamic");

				} else if (fromFile.getName().endsWith(".udrl")) {

					toFile = new File(newProfileDir, newProfileDir.getName() + ".udrl");

				} else if (fromFile.getName().endsWith(".static")) {

					toFile = new File(newProfileDir, newProfileDir.getName() + ".static");

				} else if (fromFile.getName().endsWith(".tables")) {

					toFile = new File(newProfileDir, newProfileDir.getName() + ".tables");

				} else if (fromFile.getName().endsWith(".db")) {

					toFile = new File(newProfileDir, newProfileDir.getName() + ".db");

				} else if (fromFile.getName().endsWith(".dbback")) {

					toFile = new File(newProfileDir, newProfileDir.getName() + ".dbback");

				} else {

					toFile = new File(newProfileDir, fromFile.getName());

				}

				copyFile(fromFile, toFile);

			}

			return true;

		} catch (Exception e) {

    		LogHelper.logMessage("Model", "Exception in copyProfileDir()");
    		LogHelper.logException(e);

			return false;
		}
		
	}

    /**
     * Places the work folder inside the app-specific external files folder, which needs no storage
     * permission.
     */
    public static File externalWorkDir(Context c) {

        File externalPath;

        externalPath = c.getExternalFilesDir(null);

        return new File(externalPath, "ShootAssist");
    }

	/**
	 * Order matters: the markers must be read before calcAxisMarkers builds the axis lists, and
	 * the click values are copied only after readReticle2 has filled rangefinderState.
	 */
	private void loadReticleFile(File reticleFile) {

		ReticleHelper.readReticle2(reticleFile, reticleMarkerData, rangefinderState);

		// Rebuilds elevationMarkers and windageMarkers, which every label and index method reads.
		calcAxisMarkers(reticleMarkerData, elevationMarkers, windageMarkers);

		staticSettings.opacity = ReticleHelper.averageDistance(reticleMarkerData);

		verticalClickValue = rangefinderState.longitude;
		horizontalClickValue = rangefinderState.latitude;

	}
	
	/**
	 * mkdir creates only the last level, so the parent of targetLocation must already exist;
	 * nested folders are created one level at a time as copyRecursive descends.
	 */
	private void copyDirectory(File sourceLocation , File targetLocation) throws IOException {

        if (!targetLocation.exists()) {
        	targetLocation.mkdir();
        }

        for (String filename : sourceLocation.list()) {

            File sourceFile = new File(sourceLocation, filename);
            File destFile = new File(targetLocation, filename);

            copyRecursive(sourceFile, destFile);

        }
    }

    /**
     * Loads the first .drag file listFiles returns for the profile folder into the drag tables and
     * returns its name without ".drag"; with none it returns "" and leaves the tables as they
     * were.
     */
    private String setDragFromProfile2(String profileName) {
		
		LogHelper.logMessage("Model", "setDragFromProfile()");
		
		// listFiles has no defined order, so with several .drag files the one loaded is not
		// predictable.
		for (File f : new File(profilesDir, profileName).listFiles()) {

			if (f.getName().endsWith(".drag")) {

				ArrayList<double[]> curve = loadDragCurve2(f);

                dragMachTable = curve.get(0);
				dragCdTable = curve.get(1);

				return f.getName().substring(0, f.getName().length() - 5);

			}
		}

		return "";
	}
	
	/**
	 * initialize returns null for a null context, so calling this with null before the first
	 * initialization returns null.
	 */
	public static BallisticModel getInstance(Context context) {

		if (instance == null) {
			initialize(context);
		}
		
		return instance;
	}
	
	/**
	 * Deletes the contents of dir but keeps dir itself; a path that is not a directory is left
	 * alone.
	 */
	private void cleanDir2(File dir) {
		
		LogHelper.logMessage("Model", "cleanDir()");

		if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            for (File child : children) {
            	deleteRecursive2(child);
            }
		}
	}

	/**
	 * Finds the folder named profileName, reads its .abpr JSON, fills missing values and picks a
	 * drag source: the bullet database when a .db exists, else a .drag file in the folder. It
	 * returns null when the folder or its .abpr is missing or anything throws.
	 */
	private BallisticProfile loadBallisticProfile2(String profileName) {


		LogHelper.logMessage("Model", String.format("loadBallisticProfile()"));

        try {

			for (File dir : profilesDir.listFiles()) {

				File profileFile = null;
                File bulletBaseFile = null;

				if (dir.isDirectory() && dir.getName().equals(profileName)) {

					String currentName = dir.getName();

					// With several .abpr or .db files the last one listed wins, and listing order
					// is not defined.
					for (File f : dir.listFiles()) {
						
						if (f.isFile() && f.getName().endsWith(".abpr")) {

							profileFile = new File(f.getAbsolutePath());
							
						} else if (f.isFile() && f.getName().endsWith(".db")) {

							bulletBaseFile = new File(f.getAbsolutePath());
							
						}
						
					}
					
					if (profileFile == null) {
						return null;
					}
		
					File startFile;
					
					String storedName = profileFile.getName();
					// Strips the five characters of ".abpr": "Old.abpr" in folder "New" gives
					// "Old", so the file is renamed to "New.abpr" before reading.
					storedName = storedName.substring(0, storedName.length() - 5);
					
					if (!storedName.equals(currentName)) {
						
						File newFile = new File(dir, currentName + ".abpr");
						profileFile.renameTo(newFile);
						startFile = newFile;
						
					} else {
						
						startFile = profileFile;
						
					}
					
		    		BufferedReader br = new BufferedReader(new FileReader(startFile));
		    		StringBuilder sb = new StringBuilder();
		    		
		    		while (true) {

		    			String line = br.readLine();

		    			if (line == null) {
		    				break;
		    			}

		    			sb.append(line);

		    		}
		
		    		br.close();
                    
		    		JsonCodec json = new JsonCodec();
		    		Type ballisticProfileType = new TypeCapture<BallisticProfile>(){}.type;

		    		BallisticProfile result = (BallisticProfile) json.fromJson(sb.toString(), ballisticProfileType);
                    // The name always comes from the folder, not from the JSON, so renaming the
                    // folder renames the profile.
                    result.name = currentName;

                    // A velocity2 of 0 is treated as not stored and copied from velocity, so the
                    // advanced speed starts equal to the base speed.
                    if (result.velocity2 == 0) {
                        result.velocity2 = result.velocity;
                    }

					// The bullet id is used as the lookup key in the bullet database below; values
					// of 0 or less are replaced by 1.
					if (result.bulletId <= 0) {
						result.bulletId = 1;
					}

					if (result.bulletName == null) {
						result.bulletName = "-";
					}

					// Clearing these means only the branches below set the drag; if none does,
					// type -1 matches no case in the final selection, which then returns without
					// touching activeDragFunctions.
					result.dragFunc = "";
					result.dragFuncType = -1;

					// load drag from in-profile bullet base, if exists,
					// or else set drag function from profile folder drags

                    if (bulletBaseFile != null) {

                        LogHelper.logMessage("Model", "loadBallisticProfile() -> try to load active bullet from in-profile base");

                        // Removes ".db"; a database named differently from the folder is renamed
                        // so later loads find it under the profile name.
                        String baseStoredName = bulletBaseFile.getName();
                        baseStoredName = baseStoredName.substring(0, baseStoredName.length() - 3);

                        File bFile;

                        if (!baseStoredName.equals(currentName)) {

                            LogHelper.logMessage("Model", "loadBallisticProfile() -> in-profile base name not equal profile name, renaming bullet base");

                            bFile = new File(dir, currentName + ".db");
                            bulletBaseFile.renameTo(bFile);

                        } else {

                            bFile = bulletBaseFile;

                        }

                        try {

                            // Reads the selected bullet and copies its data into the profile; an
                            // exception anywhere here is caught below and leaves bulletBase null.
                            bulletBase = new BulletBaseHelper(context, bFile.getAbsolutePath(), 1);

                            Ammunition bullet = bulletBase.readBullet2(result.bulletId);
                            BulletBaseHelper.fillProfileFromBullet(bullet, result);

                            LogHelper.logMessage("Model", "loadBallisticProfile() -> bullet loaded from in-profile bullet base");

                            // Type 3 on the bullet uses its own Mach and Cd tables; otherwise type
                            // 2 on the profile loads a bundled curve through
                            // setActiveDragFunction2; any other combination, or a type 3 bullet
                            // without tables, clears the drag.
                            if (bullet.dragFuncType == 3) {

                                if (bullet.machTable != null && bullet.cdTable != null) {

                                    dragMachTable = ArrayUtils.toDoubleArray(bullet.machTable);
                                    dragCdTable = ArrayUtils.toDoubleArray(bullet.cdTable);

                                    LogHelper.logMessage("Model", "loadBallisticProfile() -> setted custom drag function from bullet");

                                } else {

                                    LogHelper.logMessage("Model", "loadBallisticProfile() -> drag table in bullet is empty, something wrong");

                                    // Null tables make recalcBallistics return early, so the
                                    // profile loads but no zero is solved until a drag is chosen
                                    // from the base-only list set here.
                                    result.dragFunc = "";
                                    dragMachTable = null;
                                    dragCdTable = null;
                                    activeDragFunctions.clear();
                                    activeDragFunctions.addAll(baseDragFunctions);

                                    return result;

                                }

                            } else if (result.dragFuncType == 2) {

                                // set standard drag from profile and bullet

                                this.activeProfile = result;
                                // With type 2 this loads dragsBaseDir/name.drag; if that file is
                                // missing it sets both tables to null.
                                setActiveDragFunction2(new NameIndexPair(result.dragFunc, result.dragFuncType));

                                LogHelper.logMessage("Model", "loadBallisticProfile() -> setted standart drag function from bullet");

                            } else {

                                LogHelper.logMessage("Model", "loadBallisticProfile() -> wrong drag type in bullet");

                                result.dragFunc = "";
                                dragMachTable = null;
                                dragCdTable = null;
                                activeDragFunctions.clear();
                                activeDragFunctions.addAll(baseDragFunctions);

                                return result;

                            }

                        } catch (Exception ex) {

                            // After a failed read the tables keep their previous contents, and the
                            // final selection decides from whatever type fillProfileFromBullet may
                            // already have set.
                            bulletBase = null;

                            LogHelper.logMessage("Model", "Exception in loading active bullet from in-profile base");
                            LogHelper.logException(ex);

                        }

                    } else {

                        // Without a database the drag comes from the profile folder; an empty name
                        // means no curve was found, so the tables are cleared and only base drags
                        // are offered.
                        String dragFuncName = setDragFromProfile2(result.name);

                        if (dragFuncName.equals("")) {

                            LogHelper.logMessage("Model", String.format("loadBallisticProfile() -> no drag in profile"));

                            dragMachTable = null;
                            dragCdTable = null;

                            activeDragFunctions.clear();
                            activeDragFunctions.addAll(baseDragFunctions);

                            return result;

                        }

						// Recorded as a profile-folder drag so the final selection below places it
						// first in activeDragFunctions.
						result.dragFuncType = DRAG_TYPE_PROFILE;
						result.dragFunc = dragFuncName;

                        LogHelper.logMessage("Model", "loadBallisticProfile() -> setted drag function from profile");

                    }
						
					LogHelper.logMessage("Model", String.format("loadBallisticProfile() -> final:  dragName: %s  dragFuncType: %d", result.dragFunc, result.dragFuncType));
					
					String nowUsingDragName = result.dragFunc;
					int nowUsingDragType = result.dragFuncType;
					
					// A base drag already appears in baseDragFunctions, so the list is copied
					// unchanged; profile and in-bullet drags are prepended, so with G7 of type 0
					// and base [A(1), G1(2)] the list becomes [G7(0), A(1), G1(2)].
					if (nowUsingDragType == DRAG_TYPE_BASE) {
						
						activeDragFunctions.clear();
						activeDragFunctions.addAll(baseDragFunctions);
						
					} else if (nowUsingDragType == DRAG_TYPE_PROFILE || nowUsingDragType == DRAG_TYPE_INBULLET) {
						
						activeDragFunctions.clear();
						activeDragFunctions.add(new NameIndexPair(nowUsingDragName, nowUsingDragType));
						activeDragFunctions.addAll(baseDragFunctions);
						
					} else {
						
						return result;
						
					}

					return result;
				}
			}
			
			return null;
        
        } catch (Exception e) {

    		LogHelper.logMessage("Model", "Exception in ballistic profile loading");
    		LogHelper.logException(e);
			
        }
		
		return null;
	}
	
	/**
	 * Creates a new instance on every call, replacing any existing one, and runs the loading steps
	 * in the order the overview gives.
	 */
	public static BallisticModel initialize(Context c) {

        // A null context returns null without touching the current instance.
        if (c == null) {
            return null;
        }

		// The instance is published first, so each step below works on BallisticModel.instance.
		BallisticModel.instance = new BallisticModel();
        HookStateNotifier.notifyIfEnabled();
        BallisticModel.instance.context = c;

        Units.appContext = c;
		
		SharedPreferences p = c.getSharedPreferences("MyPref", 0);

		String lastCrash = p.getString("last_crash", "");
		
		// Shows the low-memory message once, then clears the flag so the next start does not show
		// it again.
		if (lastCrash.equals("OOME")) {
			
			BallisticModel.instance.showNoReticleDialog(c.getString(com.mivatec.shootassist.R.string.message_low_memory));

    		SharedPreferences.Editor ed = p.edit();
    		ed.putString("last_crash", "");
    		ed.commit();		
		}

		BallisticModel.instance.activeProfileName = p.getString("activeBallisticProfileName", "Default profile");

		BallisticModel.instance.windInputMethod = p.getInt("windInputMethod", 2);
		
		BallisticModel.instance.reticleDeveloperMode = p.getBoolean("reticleDeveloper", false);

		BallisticModel.instance.bulletBaseFirstUse = p.getInt("bulletBaseFirstUse", 0);

		Units.setWindSpeedUnit(p.getInt("windSpeedUnits", 0));
		Units.setPressureUnit(p.getInt("pressureUnits", 0));

        String ver = "2.1.4";

        // An empty stored value also differs, so the first start counts as an upgrade; the new
        // name is stored at once, so only this start sees profileJustUpgraded.
        if (!ver.equals(p.getString("version_name", ""))) {

            BallisticModel.instance.profileJustUpgraded = true;

            SharedPreferences.Editor ed = p.edit();

            ed.putString("version_name", ver);
            ed.commit();

        }

		BallisticModel.instance.loadRfPreferences();

		// The folders must be set before the drag list is built, because getDragsNames2 lists
		// customDragsDir and dragsBaseDir.
		BallisticModel.instance.setWorkDirsForStorage();
		BallisticModel.instance.refreshDragListAndWidget();

        DisplayMetrics metrics = BallisticModel.instance.context.getResources().getDisplayMetrics();

        // Example: xdpi 441 and ydpi 441 give (441 + 441) * 0.5 / 294 = 1.5.
        BallisticModel.instance.dpiScale = (metrics.xdpi + metrics.ydpi) * 0.5f / 294.0f;
        BallisticModel.instance.screenWidth = (float) metrics.widthPixels;
        BallisticModel.instance.densityScale = metrics.density;

        String unitsSystem = p.getString("unitsSystem", "metric");

        // Any stored value other than "imperial", including a missing one, selects metric.
        if (unitsSystem.equals("imperial")) {

            BallisticMath.useImperial();
            Units.useImperialUnits();

        } else {

            BallisticMath.useMetric();
            Units.useMetricUnits();

        }
		
		// Both lists read the folders set by setWorkDirsForStorage, so they must come after it.
		BallisticModel.instance.reticleEntries = BallisticModel.instance.getReticleList();
		
		BallisticModel.instance.reticleImages = BallisticModel.instance.loadReticleImages();

        BallisticModel.instance.magnetometerStatus = SensorCompass.detectSensorMode();

		BallisticModel.instance.loadAnglePresets();

		BallisticModel.instance.loadAtmosphere();

		// Names are loaded first, creating a default profile if none exists, because
		// setActiveBallisticProfile2 falls back through profileNames when the stored name fails to
		// load.
		BallisticModel.instance.loadBallisticProfileNames();
        BallisticModel.instance.setActiveBallisticProfile2(BallisticModel.instance.activeProfileName);

		// The cache arrays must exist before anything calls getCachedState, and recalcBallistics
		// needs the active profile and drag tables loaded above.
		BallisticModel.instance.initCache();
		BallisticModel.instance.recalcBallistics();
		
		BallisticModel.instance.loadMagnetometerCalibration2();

		return BallisticModel.instance;
	}

    /**
     * Shows the message at once in the no-reticle dialog layout with white text; the button only
     * cancels the dialog, and the dialog is also returned.
     */
    private Dialog showNoReticleDialog(String message) {

        final Dialog dialog;

        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View view = inflater.inflate(com.mivatec.shootassist.R.layout.dialog_no_reticle, null);

        builder.setView(view);

        dialog = builder.create();

        Button okButton = (Button) view.findViewById(com.mivatec.shootassist.R.id.dialog_no_reticle_okButton);

        TextView messageText = (TextView) view.findViewById(com.mivatec.shootassist.R.id.dialog_no_reticle_TextView);

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.cancel();

            }

        });

        messageText.setText(message);
        messageText.setTextColor(Color.WHITE);

        dialog.show();

        return dialog;

    }

    /**
     * Lists ".drag" files as (name without extension, type) pairs, custom ones first with type 1,
     * then bundled ones with type 2; "G7.drag" in the bundled folder becomes ("G7", 2).
     */
    private ArrayList<NameIndexPair> getDragsNames2() {

		LogHelper.logMessage("Model", "getDragsNames()");

		ArrayList<NameIndexPair> result = new ArrayList<NameIndexPair>();

		try {

			// customDragsDir is null when only the app data folder is used, and the empty array
			// skips the custom drags in that case.
			for (File f : customDragsDir != null ? customDragsDir.listFiles() : new File[0]) {

				if (f.isFile()) {

                    String name = f.getName();

                    if (name.endsWith(".drag")) {

                        result.add(new NameIndexPair(name.substring(0, name.length() - 5), DRAG_TYPE_CUSTOM));

                    }

				}
			}
			
			// An exception part way through is logged and the pairs gathered so far are returned.
			for (File f : dragsBaseDir.listFiles()) {

				if (f.isFile()) {

                    String name = f.getName();

                    if (name.endsWith(".drag")) {

                        result.add(new NameIndexPair(name.substring(0, name.length() - 5), DRAG_TYPE_BASE));

                    }

				}
			}

		} catch (Exception e) {

    		LogHelper.logMessage("Model", "Exception in getDragsNames()");
    		LogHelper.logException(e);
			
		}

		return result;
	}

	private void refreshDragListAndWidget() {

        // Appends without clearing; it runs once from initialize on a fresh instance, where both
        // lists start empty.
        baseDragFunctions.addAll(getDragsNames2());
        activeDragFunctions.addAll(baseDragFunctions);

        App.rotationLockFlag = com.mivatec.shootassist.R.layout.activity_main;

        ApkIntegrityChecker.verifyAppIntegrity(context);

	}

    /**
     * Computes the base trajectory at targetDistance and broadcasts one vertical correction,
     * negated, with a units code chosen by rangefinderUnitsMode; modes not listed leave the
     * correction 0 with code 2.
     */
    private void sendCorrectionBroadcast() {

        float distance = (float) targetDistance;

        // The base trajectory in targetCache[0][0] is recomputed only when a setter has cleared
        // cacheUpToDate.
        if (!cacheUpToDate) {
            updateBaseCache();
        }

        TrajectoryData cache = targetCache[0][0];

        double correction_y = BallisticMath.trajectoryDrop(cache, distance);
        double correction_x = BallisticMath.trajectoryWindage(targetCache[0][0], distance);

        float corr = 0f;
        int units = 2;

        // Mode 0 sends the fractional reticle-mark index, mode 1 the raw drop and mode 2 the drop
        // divided by 3.4377, all with units code 4.
        if (rangefinderUnitsMode == 0) {

            corr = getElevationMarkerIndex(targetDistance, targetCache[0][0]);
            getWindageMarkerIndex(targetDistance, targetCache[0][0]);

            units = 4;

        } else if (rangefinderUnitsMode == 1) {

            corr = (float) correction_y;
            units = 4;

        } else if (rangefinderUnitsMode == 2) {

            corr = (float) correction_y / 3.4377f;
            units = 4;

        } else if (rangefinderUnitsMode == 3) {

            // Mode 3 counts whole clicks and scales by 0.1: a drop of 1.0 with a 0.25 click gives
            // round(4) * 0.1 = 0.4, sent as -0.4 with code 2.
            corr = Math.round((float)(correction_y / verticalClickValue)) * 0.1f;
            Math.round((float)(correction_x / horizontalClickValue));

        } else if (rangefinderUnitsMode == 5) {

            // Modes 5 and 6 turn the angle into a linear offset at the distance: at 100 with a
            // sine of 0.001, mode 5 gives 10.0 and mode 6 gives 10.0 / 2.54 = 3.94.
            double mil_y = Math.sin(BallisticMath.offsetToRadians(correction_y));
            corr = (float) (distance * mil_y * 100 / 1.0);

            Math.sin(BallisticMath.offsetToRadians(correction_x));

            units = 5;

        } else if (rangefinderUnitsMode == 6) {

            double mil_y = Math.sin(BallisticMath.offsetToRadians(correction_y));
            corr = (float) (distance * mil_y * 100 / 2.54);

            Math.sin(BallisticMath.offsetToRadians(correction_x));

            units = 6;

        }

        Intent i = new Intent();

        i.setAction("com.mivatec.shootassist.ACTION_DATA_AVAILABLE");
        // The value is negated before sending, so a positive drop goes out as a negative
        // correction.
        i.putExtra("correction", -corr);
        i.putExtra("units", units);

        context.sendBroadcast(i);
    }

    /**
     * Like sendCorrectionBroadcast but sends both vertical and horizontal corrections, with its
     * own units codes per mode; only mode 3 is negated here.
     */
    private void sendHawkCorrectionBroadcast() {

        float distance = (float) targetDistance;

        if (!cacheUpToDate) {
            updateBaseCache();
        }

        TrajectoryData cache = targetCache[0][0];

        double correction_y = BallisticMath.trajectoryDrop(cache, distance);
        double correction_x = BallisticMath.trajectoryWindage(targetCache[0][0], distance);

        float corr_y = 0f, corr_x;
        int units;

        if (rangefinderUnitsMode == 0) {

            corr_y = getElevationMarkerIndex(targetDistance, targetCache[0][0]);
            corr_x = getWindageMarkerIndex(targetDistance, targetCache[0][0]);

            units = 6;

        } else if (rangefinderUnitsMode == 1) {

            corr_y = (float) correction_y;
            corr_x = (float) correction_x;
            units = 1;

        } else if (rangefinderUnitsMode == 2) {

            corr_y = (float) correction_y / 3.4377f;
            corr_x = (float) correction_x / 3.4377f;
            units = 2;

        } else if (rangefinderUnitsMode == 3) {

            // Whole clicks, negated: a windage of 0.6 with a 0.25 horizontal click gives
            // round(2.4) = 2, sent as -2.0 with units code 3.
            corr_y = -Math.round((float)(correction_y / verticalClickValue)) * 1.0f;
            corr_x = -Math.round((float)(correction_x / horizontalClickValue)) * 1.0f;

            units = 3;

        } else if (rangefinderUnitsMode == 5) {

            double mil_y = Math.sin(BallisticMath.offsetToRadians(correction_y));
            corr_y = (float) (mil_y * distance * 100 / 1.0);

            double mil_x = Math.sin(BallisticMath.offsetToRadians(correction_x));
            corr_x = (float) (distance * mil_x * 100 / 1.0);

            units = 4;

        } else if (rangefinderUnitsMode == 6) {

            double mil_y = Math.sin(BallisticMath.offsetToRadians(correction_y));
            corr_y = (float) (mil_y * distance * 100 / 2.54);

            double mil_x = Math.sin(BallisticMath.offsetToRadians(correction_x));
            corr_x = (float) (distance * mil_x * 100 / 2.54);

            units = 5;

        } else {

            // Unknown modes send 0 on both axes with units code 2, as corr_y keeps its initial 0.
            corr_x = 0f;
            units = 2;

        }

        String.format(
                "calcCorrection_HAWK_RF() -> corr_y: %f corr_x: %f  units: %d",
                corr_y, corr_x, units);

        Intent i = new Intent();

        i.setAction("com.mivatec.shootassist.ACTION_DATA_AVAILABLE");

        i.putExtra("correction_y", corr_y);
        i.putExtra("correction_x", corr_x);
        i.putExtra("units", units);

        context.sendBroadcast(i);

    }
	
	/**
	 * Returns the .png file names in targetsDir in RankedName2 order; targetsDir is null when only
	 * the app data folder is used, and the exception is caught, giving an empty list.
	 */
	private ArrayList<RankedName2> loadReticleImages() {

		ArrayList<RankedName2> result = new ArrayList<RankedName2>();
		
		try {
			
			for (File f : targetsDir.listFiles()) {

				if (f.isFile()) {

                    String name = f.getName();

                    if (name.endsWith(".png")) {

                        result.add(new RankedName2(name));

                    }

				}
			}
			
		} catch (Exception e) {
			
			LogHelper.logException(e);
			
		}
		
		
		Collections.sort(result);
		
		return result;
		
	}

	/**
	 * Copies the bundled reticles and drags into the app data folder only when their folder is
	 * missing or profileJustUpgraded is set, but empties and re-extracts the bullets on every
	 * call.
	 */
	private void extractAssetsToDirs() {

        String dataPath = context.getApplicationInfo().dataDir;

        reticlesBaseDir = new File(dataPath, "reticles");

		// cleanDir2 first removes files that may have been dropped from the assets, then mkdirs
		// recreates the folder if it did not exist.
		if (!reticlesBaseDir.isDirectory() || profileJustUpgraded) {
			
    		LogHelper.logMessage("Model", "Refreshing reticles base");

			cleanDir2(reticlesBaseDir);
			reticlesBaseDir.mkdirs();

			AssetManager assets = context.getAssets();

			try {

				for (String filename : assets.list("reticles")) {

					InputStream in = assets.open("reticles/" + filename);
					File outFile = new File(reticlesBaseDir, filename);
					OutputStream out = new FileOutputStream(outFile);

					copyStream(in, out);
					out.close();
					in.close();

				}

			} catch (Exception e) {

				LogHelper.logException(e);

			}
		}
		
		dragsBaseDir = new File(dataPath, "drags");
		
		if (!dragsBaseDir.isDirectory() || profileJustUpgraded) {
			
    		LogHelper.logMessage("Model", "Refreshing drags base");

			cleanDir2(dragsBaseDir);
			dragsBaseDir.mkdirs();

			AssetManager assets = context.getAssets();

			try {

				for (String filename : assets.list("drags")) {

					InputStream in = assets.open("drags/" + filename);
					File outFile = new File(dragsBaseDir, filename);
					OutputStream out = new FileOutputStream(outFile);

					copyStream(in, out);
					out.close();
					in.close();

				}

			} catch (Exception e) {

				LogHelper.logException(e);

			}
		}
		
		bulletsBaseDir = new File(dataPath, "bullets");
		bulletsBaseDir.isDirectory();
			
		LogHelper.logMessage("Model", "Refreshing bullets base");

		// Unlike the two groups above, this runs unconditionally, so bundled bullet files are
		// rewritten on every start.
		cleanDir2(bulletsBaseDir);
		bulletsBaseDir.mkdirs();

		AssetManager assets = context.getAssets();

		try {

			for (String filename : assets.list("bullets")) {

				InputStream in = assets.open("bullets/" + filename);
				File outFile = new File(bulletsBaseDir, filename);
				OutputStream out = new FileOutputStream(outFile);

				copyStream(in, out);
				out.close();
				in.close();

			}

		} catch (Exception e) {

			LogHelper.logException(e);

		}
	}

	/**
	 * Falls back to private app storage for workDir and profilesDir only; the custom drag, bullet
	 * and reticle folders and targetsDir are not assigned here.
	 */
	private void setWorkDirToAppDir2() {

		LogHelper.logMessage("Model", String.format("setWorkDirToAppDir()"));
		
		String dataPath = context.getApplicationInfo().dataDir;
		
		workDir = new File(dataPath, "ShootAssist");
		
		if (!workDir.isDirectory()) {
			workDir.mkdirs();
		}
		
		profilesDir = new File(dataPath, "profiles");
		
		if (!profilesDir.isDirectory()) {
			profilesDir.mkdirs();
		}

	}

	/**
	 * Prepares the temp folder and bundled assets, then chooses the work folder: private app
	 * storage when external storage is unmounted or permission is missing, otherwise the
	 * app-specific external folder after moving an old top-level work folder into it.
	 */
	private void setWorkDirsForStorage() {

		try {

			tempDir = new File(context.getFilesDir(), "temp");

			if (!tempDir.isDirectory()) {

				LogHelper.logMessage("Model", String.format("checkDirectoriesExist() : creating temp dir"));
				tempDir.mkdirs();

			}

			// The temp folder is emptied on every start, so nothing placed there survives a
			// restart.
			cleanDir2(tempDir);

			extractAssetsToDirs();

			// The unmounted case also shows the storage error dialog, while missing permission
			// falls back silently.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				
				showNoReticleDialog(context.getString(com.mivatec.shootassist.R.string.message_error_external_storage_acess));
				setWorkDirToAppDir2();
				
			} else {
				
				if (!hasStoragePermission(context)) {

					setWorkDirToAppDir2();
					
				} else {

                    LogHelper.logMessage("Model", String.format("moveWorkDirToScopedStorage()"));

                    try {

                        File external = Environment.getExternalStorageDirectory();
                        File oldPath = new File(external, "ShootAssist");
                        File newPath = externalWorkDir(context);

                        // A top-level work folder from external storage is copied into the
                        // app-specific folder when the target is absent or empty.
                        if (oldPath.isDirectory()) {

                            LogHelper.logMessage("Model", String.format("moveWorkDirToScopedStorage() -> workdir in external storage root found"));

                            // A target that exists but already holds files is not overwritten.
                            if ((!newPath.isDirectory())
                                    || ((newPath.isDirectory()) && (newPath.listFiles().length == 0))) {

                                LogHelper.logMessage("Model", String
                                        .format("moveWorkDirToScopedStorage() -> workdir in scoped storage not found or empty -> start workdir copy"));

                                copyDirectory(oldPath, newPath);

                            }

                            // The old folder is deleted whether or not the copy above ran.
                            deleteRecursive2(oldPath);

                        }

                    } catch (Exception e) {

                        LogHelper.logMessage("Model", "Exception in moveWorkDirToScopedStorage()");
                        LogHelper.logException(e);

                    }

					LogHelper.logMessage("Model", String.format("setWorkDirToExternalStorage()"));

                    // Each sub-folder is created only if missing, so files already there are kept.
                    workDir = externalWorkDir(context);
					
					if (!workDir.isDirectory()) {
						LogHelper.logMessage("Model", String.format("setWorkDirToExternalStorage() : creating work dir"));
						workDir.mkdirs();
					}
					
					customReticlesDir = new File(workDir, "reticles"); 
					
					if (!customReticlesDir.isDirectory()) {
						LogHelper.logMessage("Model", String.format("setWorkDirToExternalStorage() : creating reticles dir"));
						customReticlesDir.mkdirs();
					}
					
					profilesDir = new File(workDir, "profiles"); 
					
					if (!profilesDir.isDirectory()) {
						LogHelper.logMessage("Model", String.format("setWorkDirToExternalStorage() : creating profiles dir"));
						profilesDir.mkdirs();
					}
					
					customDragsDir = new File(workDir, "drags"); 
					
					if (!customDragsDir.isDirectory()) {
						LogHelper.logMessage("Model", String.format("setWorkDirToExternalStorage() : creating custom drags dir"));
						customDragsDir.mkdirs();
					}

					customBulletsDir = new File(workDir, "bullets"); 
					
					if (!customBulletsDir.isDirectory()) {
						LogHelper.logMessage("Model", String.format("setWorkDirToExternalStorage() : creating custom bullets dir"));
						customBulletsDir.mkdirs();
					}
					
					// targetsDir is assigned but not created here, so loadReticleImages handles a
					// missing folder through its catch.
					targetsDir = new File(workDir, "targets"); 
					
				}
				
			}

		} catch (Exception e) {

			showNoReticleDialog(context.getString(com.mivatec.shootassist.R.string.message_error_external_storage_acess));
			setWorkDirToAppDir2();
			
		}

	}

	/**
	 * Writes a profile named "Default profile" with drag name "G1", copies its drag into the
	 * folder through refreshDragInProfile2 and appends the name to profileNames.
	 */
	private void buildDefaultBallisticProfiles2() {
		
		LogHelper.logMessage("Model", "buildDefaultBallisticProfiles()");

		BallisticProfile p = new BallisticProfile("G1", "Default profile");
		saveBallisticProfileToFile(p);
		refreshDragInProfile2(p, null, null);
		
		profileNames.add("Default profile");
		
	}

	/**
	 * Both name and type must match, so a custom and a bundled drag with the same name stay
	 * distinct; returns -1 when absent.
	 */
	public final int getDragFunctionIndex(String name, int type) {

		for (int i = 0; i < activeDragFunctions.size(); i++) {

			NameIndexPair func = activeDragFunctions.get(i);

			if (func.name.equals(name) && func.index == type) {
				return i;
			}

		}

		return -1;
	}

    /**
     * Turns the drop at range into a fractional count of reticle marks from the zero mark:
     * positive values read "D:", negative "U:", and a star marks an extrapolated value; fewer than
     * two marks or a NaN drop give "---".
     */
    public final String getElevationLabel(double range, TrajectoryData cache) {

        int marks = elevationMarkers.size();

        if (marks > 1) {

            double drop = BallisticMath.trajectoryDrop(cache, range);

            if (Double.isNaN(drop)) {
                return "---";
            }

            int index = 1;

            // Marks are scaled into drop units by magnification times 3.4377; the loop stops at
            // the first mark the drop does not exceed, and at the last mark so that index stays
            // valid.
            while (index < marks - 1 && drop > elevationMarkers.get(index)
                    * staticSettings.magnification * 3.4377f) {
                index++;
            }

            double minVal = elevationMarkers.get(index - 1) * staticSettings.magnification
                    * 3.4377f;

            double maxVal = elevationMarkers.get(index) * staticSettings.magnification
                    * 3.4377f;

            // Example with marks [0, 1, 2] and magnification 1: the scaled marks are [0, 3.4377,
            // 6.8754], a drop of 5.1566 stops at index 2, and delta = (5.1566 - 3.4377) / 3.4377 =
            // 0.5.
            double delta = (drop - minVal) / (maxVal - minVal);

            // Finds the zero mark, which calcAxisMarkers always adds.
            int zeroPos = elevationMarkers.indexOf(0.0f);

            // Interpolates between mark positions counted from zero: with delta 0.5, index 2 and
            // zeroPos 0 the result is 0.5 * 1 + 0.5 * 2 = 1.5, giving "D:1.5".
            double result = (1 - delta) * (index - 1 - zeroPos) + delta * (index - zeroPos);

            String label = "";

            if (result > 0) {
                label = String.format(Locale.ENGLISH, "D:%.1f", result);
            }

            if (result < 0) {
                label = String.format(Locale.ENGLISH, "U:%.1f", -result);
            }

            if (result == 0) {
                label = String.format("0");
            }

            // a star marks values outside the reticle marker range
            if ((drop > maxVal) || (drop < minVal)) {
                // Beyond the first or last pair delta falls outside 0 to 1, so the value is
                // extrapolated and flagged.
                label += "*";
            }

            return label;

        } else {

            return "---";

        }

    }

	/**
	 * Lists bundled reticles with rank 2 and custom ones with rank 1 by name without ".aret", then
	 * sorts them with NameRankPair's own ordering.
	 */
	public final ArrayList<NameRankPair> getReticleList() {

		ArrayList<NameRankPair> result = new ArrayList<NameRankPair>();

		try {

			for (File f : reticlesBaseDir.listFiles()) {

				if (f.isFile()) {

                    String name = f.getName();

                    if (name.endsWith(".aret")) {

                        result.add(new NameRankPair(name.substring(0, name.length() - 5), 2));

                    }

				}
			}

		} catch (Exception e) {

			LogHelper.logException(e);

		}

		// Each folder has its own try, so a null customReticlesDir loses only the custom entries
		// and the bundled ones are still returned.
		try {

			for (File f : customReticlesDir.listFiles()) {

				if (f.isFile()) {

                    String name = f.getName();

                    if (name.endsWith(".aret")) {

                        result.add(new NameRankPair(name.substring(0, name.length() - 5), 1));

                    }

				}
			}

		} catch (Exception e) {

			LogHelper.logException(e);

		}

		Collections.sort(result);

		return result;
	}
	
	/**
	 * Does nothing when the speed is unchanged; otherwise it stores the speed in the profile as
	 * velocity2, recomputes scaleFactor with the current temperature and pressure, and writes the
	 * profile file.
	 */
	public final void setVelocityV3(double velocity) {
		
		if (muzzleVelocity == velocity) {
			return;
		}

        activeProfile.velocity2 = velocity;
		
		muzzleVelocity = velocity;
		
		scaleFactor = BallisticMath.formFactor(activeProfile.mass, activeProfile.twistRate, activeProfile.diameter, activeProfile.length);
		scaleFactor *= BallisticMath.velocityScale(muzzleVelocity);
		scaleFactor *= BallisticMath.pressureFactor(temperature, pressure);

		saveBallisticProfileToFile(activeProfile);
	}
	
	/**
	 * Interpolates the velocity from the profile table, with temperatureTable as the lookup axis and the
	 * temperature as the key. Unlike setVelocityV3, this does not write the profile to disk.
	 */
	public final void setTemperatureForVelocity(float velocityTemperature) {

		// The float argument is widened before comparing, so repeating the same temperature
		// returns early and keeps the current speed and scaleFactor.
		if (temperatureForVelocity == (double) velocityTemperature) {
			return;
		}

		temperatureForVelocity = velocityTemperature;

		muzzleVelocity = ArrayUtils.interpolate(activeProfile.temperatureTable, activeProfile.velocityTable, (float) temperatureForVelocity);
        activeProfile.velocity2 = muzzleVelocity;
		
		scaleFactor = BallisticMath.formFactor(activeProfile.mass, activeProfile.twistRate, activeProfile.diameter, activeProfile.length);
		scaleFactor *= BallisticMath.velocityScale(muzzleVelocity);
		scaleFactor *= BallisticMath.pressureFactor(temperature, pressure);

	}

	/**
	 * Modes 0 to 3 set repeatCount to 1, 0, 9 and 8 and point activeAnglePreset at the matching
	 * preset; any other value changes only angleMode.
	 */
	public final void setAngleMode(int angleMode) {
		
		this.angleMode = angleMode;
		
		if (angleMode == 0) {
			
			dynamicSettings.repeatCount = 1;
			activeAnglePreset = anglePresetZero;
			
		} else if (angleMode == 1) {
			
			dynamicSettings.repeatCount = 0;
			activeAnglePreset = anglePresetOne;
			
		} else if (angleMode == 2) {
			
			dynamicSettings.repeatCount = 9;
			activeAnglePreset = anglePresetTwo;
			
		} else if (angleMode == 3) {
			
			dynamicSettings.repeatCount = 8;
			activeAnglePreset = anglePresetThree;
			
		}

	}
	
	/**
	 * Writes settings as JSON to profile/profile+extension, replacing any existing file;
	 * loadSettingsFromFile2 reads the same name back.
	 */
	public final <T> void saveSettingsToFile2(T settings, String extension) {
		
		LogHelper.logMessage("Model", String.format("saveSettingsToFile(), ext: %s", extension));

		String activeName = activeProfile.name;
		File activeDir = new File(profilesDir, activeName);
		
        try {

			JsonCodec json = new JsonCodec();
			String result = json.toJson(settings);

			File file = new File(activeDir, activeName + extension);

			// FileWriter does not create folders, so the profile folder must exist; a failure is
			// logged and the settings stay unsaved.
			BufferedWriter bw = new BufferedWriter(new FileWriter(file));
			bw.write(result);

			bw.close();

		} catch (Exception e) {

    		LogHelper.logMessage("Model", "Exception in saveSettingsToFile()");
    		LogHelper.logException(e);			

		}
	}

	/**
	 * Keeps the rank-0 entry at the head of reticleEntries in step with the .aret file in the
	 * profile folder: removed when there is none, otherwise replaced or inserted at index 0.
	 */
	public final void refreshReticleNames2(String profileName) {

        LogHelper.logMessage("Model", "refreshReticleNames()");

        File profileDir = new File(profilesDir, profileName);

        String profileReticleName = "";

        for (File f : profileDir.listFiles()) {

            String currentName = f.getName();

            if (currentName.endsWith(".aret")) {

                profileReticleName = currentName.substring(0, currentName.length() - 5);

            }

        }

        // reticleEntries must not be empty, since get(0) on an empty list throws
        // IndexOutOfBoundsException.
        if (profileReticleName.equals("")) {

            if (reticleEntries.get(0).rank == 0) {

                reticleEntries.remove(0);

            }

        } else {

            if (reticleEntries.get(0).rank == 0) {

                reticleEntries.set(0, new NameRankPair(profileReticleName, 0));

            } else {

                reticleEntries.add(0, new NameRankPair(profileReticleName, 0));

            }

        }
	}

	/**
	 * Puts the profile's drag into its folder as name.drag: copied from the custom folder for type
	 * 1, from the bundled folder for type 2, or written from the given arrays for type 3; type 0,
	 * and type 3 without both arrays, change nothing.
	 */
	public final void refreshDragInProfile2(BallisticProfile p, float[] machs, float[] cds) {
		
		String name = p.dragFunc;
		int type = p.dragFuncType;
		
		File profileDir;

		if (type == DRAG_TYPE_CUSTOM) {
			
			try {
				
				File fromFile = new File(customDragsDir, name + ".drag");
				File toFile = new File(new File(profilesDir, p.name), name + ".drag");
				
				profileDir = new File(profilesDir, p.name);
				
				File oldFile = null;
				
				for (File f : profileDir.listFiles()) {
					
					if (f.getName().endsWith(".drag")) {
						oldFile = f;
					}
				}
				
				// The new file is written before the old one is deleted, so when copyFile throws,
				// the exception skips the deletion and the old drag stays.
				copyFile(fromFile, toFile);

                if (oldFile != null && !oldFile.getName().equals(toFile.getName())) {
                    oldFile.delete();
                }

			} catch (Exception e) {
				
				LogHelper.logMessage("Model", "Exception in refreshDragInProfile() -> DRAG_TYPE_CUSTOM");
				LogHelper.logException(e);
				
			}
			
		} else if (type == DRAG_TYPE_BASE) {
			
			try {

				File fromFile = new File(dragsBaseDir, name + ".drag");
				File toFile = new File(new File(profilesDir, p.name), name + ".drag");
				
				profileDir = new File(profilesDir, p.name);
				
				File oldFile = null;
				
				for (File f : profileDir.listFiles()) {
					
					if (f.getName().endsWith(".drag")) {
						oldFile = f;
					}
				}
				
				copyFile(fromFile, toFile);

                if (oldFile != null && !oldFile.getName().equals(toFile.getName())) {
                    oldFile.delete();
                }

			} catch (Exception e) {
				
				LogHelper.logMessage("Model", "Exception in refreshDragInProfile() -> DRAG_TYPE_BASE");
				LogHelper.logException(e);
				
			}
			
		} else if (type == DRAG_TYPE_INBULLET && machs != null && cds != null) {

			try {
				
				File newFile = new File(new File(profilesDir, p.name), name + ".drag");
				
				profileDir = new File(profilesDir, p.name);
				
				File oldFile = null;
				
				for (File f : profileDir.listFiles()) {
					
					if (f.getName().endsWith(".drag")) {
						oldFile = f;
					}
				}

                writeDragToFile2(newFile, machs, cds);

                if (oldFile != null && !oldFile.getName().equals(newFile.getName())) {
                    oldFile.delete();
                }
				
			} catch (Exception e) {
				
				LogHelper.logMessage("Model", "Exception in refreshDragInProfile() -> DRAG_TYPE_INBULLET");
				LogHelper.logException(e);
				
			}
			
		}
	}

	/**
	 * Loads the curve for a selected list entry: type 0 reloads from the profile folder, types 1
	 * and 2 from the custom or bundled folder; a missing file clears the tables.
	 */
	public final void setActiveDragFunction2(NameIndexPair func) {

        LogHelper.logMessage("Model", "setActiveDragFunction()");

        if (func == null) {
            LogHelper.logMessage("Model", "setActiveDragFunction() -> drag func is null, exit");
            return;
        }

        LogHelper.logMessage("Model", String.format("setActiveDragFunction() -> drag_type: %d", func.index));

        // In-bullet curves are set only by loadBallisticProfile2, so a type 3 request leaves the
        // tables unchanged.
        if (func.index == DRAG_TYPE_INBULLET) {

            LogHelper.logMessage("Model", String.format("setActiveDragFunction() -> DRAG_TYPE_INBULLET, something wrong"));

            return;

        }

        // For a profile drag the folder's own .drag file is loaded, whatever name func carries.
        if (func.index == DRAG_TYPE_PROFILE) {

            String dragName = setDragFromProfile2(activeProfile.name);

            if (dragName.equals("")) {

                LogHelper.logMessage("Model", String.format("setActiveDragFunction() : no drag in profile"));

                dragMachTable = null;
                dragCdTable = null;

                return;

            }

            dragName.equals(func.name);

            return;

        }

        String dragFileName = func.name + ".drag";

        File dragFile = null;

        // A type outside 0 to 3 leaves dragFile null; the exception it causes below is caught and
        // clears both tables.
        if (func.index == DRAG_TYPE_CUSTOM)
            dragFile = new File(customDragsDir, dragFileName);
        if (func.index == DRAG_TYPE_BASE)
            dragFile = new File(dragsBaseDir, dragFileName);

        try {

            if (!dragFile.exists() || !dragFile.isFile()) {

                LogHelper.logMessage("Model", String.format("setActiveDragFunction() : drag %s not found in base", func.name));

                dragMachTable = null;
                dragCdTable = null;

                return;
            }

            ArrayList<double[]> arrays = loadDragCurve2(dragFile);
            dragMachTable = arrays.get(0);
            dragCdTable = arrays.get(1);


        } catch (Exception e) {

            LogHelper.logException(e);

            LogHelper.logMessage("Model", String.format("setActiveDragFunction() : error. Drag type : %d", func.index));

            dragMachTable = null;
            dragCdTable = null;

        }

    }
	
	/**
	 * Creates the profile folder if needed and writes the profile as JSON to name/name.abpr;
	 * returns false after logging any failure.
	 */
	public final boolean saveBallisticProfileToFile(BallisticProfile p) {
		

		LogHelper.logMessage("Model", "saveBallicticProfileToFile()");
		
        try {
			
            File profileDir = new File(profilesDir, p.name);

            if (!profileDir.isDirectory()) {
                profileDir.mkdirs();
            }

			JsonCodec json = new JsonCodec();
			String result = json.toJson(p);

			File file = new File(profileDir, p.name + ".abpr");

			BufferedWriter bw = new BufferedWriter(new FileWriter(file));
			bw.write(result);

			bw.close();
            
			return true;
			
        } catch (Exception e) {

    		LogHelper.logMessage("Model", "Exception in saveBallicticProfileToFile()");
    		LogHelper.logException(e);
    		
			return false;
        }
	}
	

    /**
     * Saves newProfile under its name first; on a rename it copies the remaining files from the
     * old folder, deletes the old folder and replaces the name in profileNames at the same
     * position.
     */
    public final boolean refreshProfile2(BallisticProfile oldProfile, BallisticProfile newProfile) {

        try {

            if (!saveBallisticProfileToFile(newProfile))
                return false;

            // copy the profile directory under the new name and delete the old one
            if (!oldProfile.name.equals(newProfile.name)) {

                // A failed copy returns false before anything is deleted, so the old folder is
                // kept.
                if (!copyProfileDir2(oldProfile, newProfile)) {
                    return false;
                }

                deleteProfileDir2(oldProfile.name);
                // indexOf returns -1 for a name not in the list, and remove(-1) then throws; the
                // catch below turns that into false.
                int index = profileNames.indexOf(oldProfile.name);
                profileNames.remove(index);
                profileNames.add(index, newProfile.name);
            }

            return true;

        } catch (Exception e) {

            LogHelper.logMessage("Model", "Exception in refreshProfile()");
            LogHelper.logException(e);

            return false;

        }

    }

	/**
	 * Loads a reticle by rank: 0 from the profile folder, 2 from the bundled folder, 1 from the
	 * custom folder, and sets staticSettings.lineWidth to the same rank number; other ranks return
	 * false.
	 */
	public final boolean setActiveReticle2(NameRankPair info) {

        LogHelper.logMessage("Model", String.format("setActiveReticle() -> type: %d", info.rank));

        try {

            // The markers are cleared first, so a failed load leaves an empty marker list rather
            // than the previous reticle.
            reticleMarkerData.clear();

			// Rank 0 returns false when the folder holds no .aret file, which lets
			// setActiveBallisticProfile2 fall back to a bundled reticle.
			if (info.rank == 0) {
				
	            File[] existingFiles = new File(profilesDir, activeProfile.name).listFiles();

	            boolean updated = false;

	            for (File reticleFile : existingFiles) {

	                if (reticleFile.getName().endsWith(".aret")) {

	        			LogHelper.logMessage("Model", String.format("setReticleFromProfile() -> found reticle in profile"));

	                    loadReticleFile(reticleFile);
	                    staticSettings.reticleName = reticleFile.getName().substring(0, reticleFile.getName().length() - 5);
	                    staticSettings.lineWidth = 0;
	                    updated = true;
	                    
	                    break;
	                }
	            }

	            if (!updated) {

        			LogHelper.logMessage("Model", "setReticleFromProfile() -> no reticle in profile");

	            }
	            
	            return updated;

			} else {

	            if (info.rank == 2) {

	                loadReticleFile(new File(reticlesBaseDir, info.name + ".aret"));
	                staticSettings.reticleName = info.name;
	                staticSettings.lineWidth = 2;

	            } else if (info.rank == 1) {

	                loadReticleFile(new File(customReticlesDir, info.name + ".aret"));
	                staticSettings.reticleName = info.name;
	                staticSettings.lineWidth = 1;
	                
	            } else {

                    return false;

                }

	            return true;

			}


        } catch (Exception e) {

    		LogHelper.logMessage("Model", "Exception in setActiveReticle()");
    		LogHelper.logException(e);

            return false;

        }

    }

    /**
     * Converts a reticle offset (y, x) at range into two normalised angles, adding the
     * target-height geometry and the inclination from the zero solution, then rotating by the
     * tilt; slantRange, elevationAngle, lineFactor and lineAngle must already be set by
     * recalcBallistics.
     */
    public final double[] solveAngles(double y, double x, double range) {

        double tiltRadians = Math.toRadians(tiltAngle);

        // The slant geometry is rotated by elevationAngle plus the tilt before being divided by
        // range below, so a range of 0 gives an infinite or NaN angle.
        double deltaHeight = slantRange*Math.cos(elevationAngle + tiltRadians) - sightHeight;
        double deltaRange = targetHeight - slantRange*Math.sin(elevationAngle + tiltRadians);

        // nonlinear gun to target angle
        double gunToTargetAngleX = Math.atan(Math.tan(BallisticMath.offsetToRadians(x)) + 0.01*deltaRange/range);
        // nonlinear gun to target angle
        double gunToTargetAngleY = Math.atan(Math.tan(BallisticMath.offsetToRadians(y)) + 0.01*deltaHeight/range);

        // With tilt equal to lineAngle the sine is 0, so the X arcsine term vanishes and the Y
        // term becomes asin(1 / sqrt(lineFactor + 1)).
        double cosTiltLineAngle = Math.cos(tiltRadians - lineAngle);
        double sinTiltLineAngle = Math.sin(tiltRadians - lineAngle);

        // linear gun inclination angle
        double inclinationAngleX = Math.toRadians(windageCorrection - BallisticMath.offsetToDegrees(this.zeroOffsetX)) + Math.asin(sinTiltLineAngle/Math.sqrt(lineFactor + sinTiltLineAngle*sinTiltLineAngle));
        // When lineFactor is positive infinity the arcsine arguments are 0, so both inclination
        // terms reduce to the zero corrections minus the offsets.
        double inclinationAngleY = Math.toRadians(elevationCorrection - BallisticMath.offsetToDegrees(this.zeroOffsetY)) - Math.asin(cosTiltLineAngle/Math.sqrt(lineFactor + cosTiltLineAngle*cosTiltLineAngle));

        double resultAngleX = gunToTargetAngleX + inclinationAngleX;
        double resultAngleY = gunToTargetAngleY + inclinationAngleY;

        // Rotates the pair by the tilt angle; with tilt 0 the cosine is 1 and the sine 0, so the
        // values pass through unchanged.
        double normalizedX = Math.cos(tiltRadians)*resultAngleX + Math.sin(tiltRadians)*resultAngleY;
        double normalizedY = -Math.sin(tiltRadians)*resultAngleX + Math.cos(tiltRadians)*resultAngleY;

        double outputAngle[] = new double[2];
        outputAngle[0] = normalizedX;
        outputAngle[1] = normalizedY;

        outputAngle[0] = BallisticMath.normalizeAngle(outputAngle[0]);
        outputAngle[1] = BallisticMath.normalizeAngle(outputAngle[1]);

        return outputAngle;

    }

    /**
     * Reads from the trajectory cached for the current rounded pitch and roll, computing it first
     * on a cache miss.
     */
    public final double getTrajectoryDrop(double range) {

        TrajectoryData state = getCachedState();

        return BallisticMath.trajectoryDrop(state, range);

    }

    /**
     * Name and rank must both match, since the same name can exist as bundled, custom and profile
     * entries; returns -1 when absent.
     */
    public final int getReticleIndex(String name, int rank) {

        LogHelper.logMessage("Model", "getReticleNumByName()");

        for (int i = 0; i < reticleEntries.size(); i++) {

            NameRankPair rdi = reticleEntries.get(i);

            if (rdi.name.equals(name) && rdi.rank == rank) {

                LogHelper.logMessage("Model", "getReticleNumByName() -> reticle num = " + Integer.toString(i));

                return i;

            }

        }

        LogHelper.logMessage("Model", "getReticleNumByName() -> reticle num = -1");

        return -1;

    }

    /**
     * Same interpolation as getElevationLabel but for windage, labelled "R:" for positive and "L:"
     * for negative values, with a star when extrapolated.
     */
    public final String getWindageLabel(double range, TrajectoryData cache) {

        int marks = windageMarkers.size();

        if (marks > 1) {

            double windage = BallisticMath.trajectoryWindage(cache, range);

            if (Double.isNaN(windage)) {
                return "---";
            }

            int index = 1;

            // Example with marks [-1, 0, 1] and magnification 1: a windage of 1.71885 stops at
            // index 2, delta is 0.5 and zeroPos is 1, giving 0.5 * 0 + 0.5 * 1 = 0.5, or "R:0.5".
            while (index < marks - 1 && windage > windageMarkers.get(index)
                    * staticSettings.magnification * 3.4377f) {
                index++;
            }

            double minVal = windageMarkers.get(index - 1) * staticSettings.magnification
                    * 3.4377f;

            double maxVal = windageMarkers.get(index) * staticSettings.magnification
                    * 3.4377f;

            double delta = (windage - minVal) / (maxVal - minVal);

            int zeroPos = windageMarkers.indexOf(0.0f);

            double result = (1 - delta) * (index - 1 - zeroPos) + delta * (index - zeroPos);

            String label = "";

            if (result > 0) {
                label = String.format(Locale.ENGLISH, "R:%.1f", result);
            }

            if (result < 0) {
                label = String.format(Locale.ENGLISH, "L:%.1f", -result);
            }

            if (result == 0) {
                label = String.format("0");
            }

            if ((windage > maxVal) || (windage < minVal)) {
                label += "*";
            }

            return label;

        } else {

            return "---";

        }

    }

    /**
     * Solves the zero angles from the profile's own reference atmosphere, then sets airDensity and
     * scaleFactor for the current atmosphere, rebuilds the line geometry, resets distance, wind
     * and angles, and finally recomputes the zero values.
     */
    public final void recalcBallistics() {

        if (activeProfile == null) {
            return;
        }

        BallisticProfile p = activeProfile;

        if ((dragMachTable == null)) {
            return;
        }

        if ((dragCdTable == null)) {
            return;
        }

        if (p.velocity < 1) {
            return;
        }

        // This factor uses the profile velocity and reference conditions and feeds only the
        // windage solution; scaleFactor below is recomputed from velocity2 and the current
        // conditions.
        double sf = BallisticMath.formFactor(activeProfile.mass, activeProfile.twistRate, activeProfile.diameter, activeProfile.length)
                * BallisticMath.velocityScale(activeProfile.velocity)
                * BallisticMath.pressureFactor(p.temperature, p.pressure);

        // Humidity is divided by 100, so a value of 70 is passed as 0.7.
        double effectiveBc = BallisticMath.effectiveBallisticCoefficient(p.ballisticCoefficient, p.altitude,
                p.pressure, p.temperature, p.humidity / 100.0);

        // The elevation is solved first because the windage solution takes it as an input.
        elevationCorrection = BallisticMath.solveZeroElevation(dragMachTable, dragCdTable, effectiveBc, p.velocity,
                p.sightHeight, p.zeroRange, p.temperature);

        windageCorrection = BallisticMath.solveZeroWindage(dragMachTable, dragCdTable, effectiveBc, p.velocity,
                p.sightHeight, p.sightOffset, p.zeroRange, elevationCorrection, p.temperature,
                sf, Math.signum(activeProfile.twistRate), activeProfile.length/activeProfile.diameter, derivationEnabled);

        if (p.bulletName == null) {
            p.bulletName = "";
        }
        
        // The current atmosphere, not the profile's reference values, drives the live
        // trajectories.
        airDensity = BallisticMath.effectiveBallisticCoefficient(p.ballisticCoefficient, altitude,
                pressure, temperature, humidity / 100.0);

        scaleFactor = BallisticMath.formFactor(activeProfile.mass, activeProfile.twistRate, activeProfile.diameter, activeProfile.length);
        scaleFactor *= BallisticMath.velocityScale(activeProfile.velocity2);
        scaleFactor *= BallisticMath.pressureFactor(temperature, pressure);
        
        // Example: a sightHeight of 0.05 and targetHeight of 0 give slantRange 0.05 and
        // elevationAngle acos(1) = 0; both 0 give 0/0 and a NaN angle.
        slantRange = Math.sqrt(sightHeight*sightHeight + targetHeight*targetHeight);
        elevationAngle = Math.acos(sightHeight/slantRange);

        double tA = Math.tan(Math.toRadians(elevationCorrection) - BallisticMath.offsetToRadians(zeroOffsetY));
        double tC = Math.tan(Math.toRadians(windageCorrection) - BallisticMath.offsetToRadians(zeroOffsetX));

        // When the zero angles equal their offsets, tA and tC are 0 and lineFactor becomes
        // positive infinity, which solveAngles reduces to zero arcsine terms.
        lineFactor = 1.0/(tA*tA + tC*tC);
        lineAngle = Math.atan2(tC, tA);

        // Distance returns to the zero range and wind and angles to zero, so the first trajectory
        // after a recalculation is the zero condition.
        this.targetDistance = p.zeroRange;
        windAngle = 0.0f;
        windSpeed = 0.0f;
        pitchAngle = 0.0f;
        rollAngle = 0.0f;

        recalcZero();

    }

    /**
     * Accepts -360 to 360 inclusive and ignores other values without changing cacheUpToDate.
     */
    public final void setWindAngle(float degs) {

        if (degs < -360f || degs > 360f) {
            return;
        }

        windAngle = degs;
        // Storing wind plus roll lets getCachedState rebuild windAngle from absoluteWindAngle when
        // the roll later changes.
        absoluteWindAngle = rollAngle + windAngle;
        cacheUpToDate = false;

    }

    /**
     * Same mapping as setAngleMode, but the values 1, 0, 9 and 8 go into udrlSettings.markStyle.
     */
    public final void setUdrlAngleMode(int angleMode) {

        this.angleMode = angleMode;

        if (angleMode == 0) {

            udrlSettings.markStyle = 1;
            activeAnglePreset = anglePresetZero;

        } else if (angleMode == 1) {

            udrlSettings.markStyle = 0;
            activeAnglePreset = anglePresetOne;

        } else if (angleMode == 2) {

            udrlSettings.markStyle = 9;
            activeAnglePreset = anglePresetTwo;

        } else if (angleMode == 3) {

            udrlSettings.markStyle = 8;
            activeAnglePreset = anglePresetThree;

        }

    }

    /**
     * Deletes children before the folder because File.delete fails on a non-empty directory; the
     * results of delete are not checked.
     */
    public final void deleteRecursive2(File fileOrDirectory) {

		LogHelper.logMessage("Model", String.format("deleteRecursive() -> %s", "_"));
		
		if (fileOrDirectory.isDirectory()) {
			
			for (File child : fileOrDirectory.listFiles()) {
				
				deleteRecursive2(child);
				
			}
		}
		
		fileOrDirectory.delete();
		
	}
	
	/**
	 * Loads the named profile, falling back through profileNames in order, then loads its settings
	 * and reticle and copies profile values into the model's working fields; any exception is
	 * logged and stops the remaining steps.
	 */
	public final void setActiveBallisticProfile2(String name) {
	
		LogHelper.logMessage("Model", String.format("setActiveBallisticProfile()"));
		
        try {
			activeProfileName = name;

			activeProfile = loadBallisticProfile2(activeProfileName);

			// If every profile fails, activeProfile stays null, the first settings load then
			// throws, and the catch leaves the settings and derived fields as they were.
			for (int i = 0; activeProfile == null && i < profileNames.size(); i++) {
				activeProfileName = profileNames.get(i);
				activeProfile = loadBallisticProfile2(activeProfileName);
			}

            // Missing or unreadable settings files produce default-constructed objects, so these
            // four fields are not null after this point.
            dynamicSettings = loadSettingsFromFile2(AssistSettings.class, ".dynamic");

            if (dynamicSettings == null) {
                dynamicSettings = new AssistSettings();
            }

            udrlSettings = loadSettingsFromFile2(UdrlMarkSettings.class, ".udrl");

            if (udrlSettings == null) {
                udrlSettings = new UdrlMarkSettings();
            }

            staticSettings = loadSettingsFromFile2(ReticleSettings.class, ".static");

            if (staticSettings == null) {
                staticSettings = new ReticleSettings();
            }

            tablesSettings = loadSettingsFromFile2(RangeSettings.class, ".tables");

            if (tablesSettings == null) {
                tablesSettings = new RangeSettings();
            }

            // Prefers the reticle stored in the profile and falls back to a named bundled reticle.
            if (!setActiveReticle2(new NameRankPair("", 0))) {

                setActiveReticle2(new NameRankPair("MilDot Classic", 2));

            }

            refreshReticleNames2(activeProfile.name);
            
			// isoValue 0 copies exposureBias, while isoValue 1 scales it by yaw over the reticle
			// distance: bias 2, yaw 10 and distance 4 give 5.0.
			if (rangefinderState.isoValue == 0) {
				
				rangefinderState.exposureTime = rangefinderState.exposureBias;
				
			} else if (rangefinderState.isoValue == 1) {
				
				rangefinderState.exposureTime = (float) (rangefinderState.exposureBias
						* rangefinderState.yaw / (double) staticSettings.distance);
				
			}

			// The temperature-to-velocity table is used only when thermo is on, the table has at
			// least two points and the profile is advanced.
			if (activeProfile.thermoOn && activeProfile.temperatureTable != null && activeProfile.temperatureTable.length > 1  && activeProfile.isAdvanced) {

				if (activeProfile.thermoEnvBind) {
					temperatureForVelocity = temperature;
				}

				activeProfile.velocity2 = ArrayUtils.interpolate(activeProfile.temperatureTable, activeProfile.velocityTable, (float) temperatureForVelocity);

            }

			muzzleVelocity = activeProfile.isAdvanced ? activeProfile.velocity2 : activeProfile.velocity;

            sightHeight = activeProfile.sightHeight;
            // The profile's sightOffset becomes targetHeight, one leg of the slant-range triangle
            // in recalcBallistics.
            targetHeight = activeProfile.sightOffset;

            // Zero offsets and the three optional effects apply only to advanced profiles; for
            // simple ones they are forced to 0 or false.
            zeroOffsetX = activeProfile.isAdvanced ? activeProfile.zeroOffsetX : 0;
            zeroOffsetY = activeProfile.isAdvanced ? activeProfile.zeroOffsetY : 0;

            derivationEnabled = activeProfile.calcDerivation && activeProfile.isAdvanced;
            aerojumpEnabled = activeProfile.calcAeroJump && activeProfile.isAdvanced;
            coriolisEnabled = activeProfile.calcCoriolis && activeProfile.isAdvanced;

            windSign = Math.signum(activeProfile.twistRate);
            massRatio = activeProfile.length / activeProfile.diameter;

            rollAngle = 0f;

			saveActiveProfileName();
        
			LogHelper.logMessage("Model", "setActiveBallisticProfile(), ballistic profile has been setted");

		} catch (Exception e) {

    		LogHelper.logMessage("Model", "setActiveBallisticProfile(), error");
    		LogHelper.logException(e);
			
		}
	}
	
	/**
	 * Makes the given reticle the profile's own: rank 0 only records the name, any other rank
	 * copies the .aret into the profile folder, deletes the previous one and records it with
	 * lineWidth 0.
	 */
	public final void setReticleToActiveProfile2(NameRankPair nameInfo) {
		
		LogHelper.logMessage("Model", "setReticleToActiveProfile()");
		
		if (nameInfo == null) {

			LogHelper.logMessage("Model", "setReticleToActiveProfile() -> reticle is null ");
			
			return;
			
		}
		
		LogHelper.logMessage("Model", String.format("setReticleToActiveProfile() -> reticle type: %d", nameInfo.rank));
		
		// lineWidth receives the rank, so a rank-0 entry stores 0, the same value the copy branch
		// below sets.
		if (nameInfo.rank == 0) {

            staticSettings.reticleName = nameInfo.name;
            staticSettings.lineWidth = nameInfo.rank;
			
		} else {
				
			File fromFile = new File(reticlesBaseDir, nameInfo.name + ".aret");
			
			// Ranks other than 1 are read from the bundled folder.
			if (nameInfo.rank == 1) {
				fromFile = new File(customReticlesDir, nameInfo.name + ".aret");
			}
				
			File toFile = new File(new File(profilesDir, activeProfile.name), nameInfo.name + ".aret");
			
			File[] files = new File(profilesDir, activeProfile.name).listFiles();
	
			File oldReticleFile = null;
			
			for (File f : files) {
			
				if (f.getName().endsWith(".aret")) {
					oldReticleFile = f;
				}
			}
			
			try {
                // The copy runs before the deletion, so a failed copy keeps the old reticle file;
                // the names are recorded even after a failure.
                copyFile(fromFile, toFile);
				if (oldReticleFile != null && !oldReticleFile.getName().equals(toFile.getName())) {
					oldReticleFile.delete();
				}

			} catch (Exception ex) {
				LogHelper.logMessage("Model", "Exception in setReticleToActiveProfile()");
				LogHelper.logException(ex);
			}

            staticSettings.reticleName = nameInfo.name;
            staticSettings.lineWidth = 0;	        
			
		}
		
	}

    /**
     * Windage from the cached trajectory for the current rounded pitch and roll.
     */
    public final double getWindageAt(double range) {

        TrajectoryData state = getCachedState();

        return BallisticMath.trajectoryWindage(state, range);

    }

    /**
     * Returns the same fractional mark count that getElevationLabel formats, as a number without
     * label or star; fewer than two marks or a NaN drop give NaN.
     */
    public final float getElevationMarkerIndex(double range, TrajectoryData cache) {

        int marks = elevationMarkers.size();

        if (marks > 1) {

            double drop = BallisticMath.trajectoryDrop(cache, range);

            if (Double.isNaN(drop)) {
                return Float.NaN;
            }

            int index = 1;

            while (index < marks - 1 && drop > elevationMarkers.get(index) * staticSettings.magnification * 3.4377f) {
                index++;
            }

            double minVal = elevationMarkers.get(index - 1) * staticSettings.magnification * 3.4377f;
            double step = elevationMarkers.get(index) * staticSettings.magnification * 3.4377f - minVal;

            // Dividing by the step between neighbouring scaled marks extrapolates beyond the end
            // marks instead of clamping.
            double delta = (drop - minVal) / step;

            int zeroPos = elevationMarkers.indexOf(0.0f);

            double result = (1 - delta) * (index - 1 - zeroPos) + delta * (index - zeroPos);

            return (float) result;

        } else {

            return Float.NaN;

        }

    }

    /**
     * Repeats the line-geometry step of recalcBallistics, for when only the zero angles or offsets
     * changed.
     */
    public final void recalcAngles() {

        double zeroA = Math.tan(Math.toRadians(elevationCorrection) - BallisticMath.offsetToRadians(zeroOffsetY));
        double zeroC = Math.tan(Math.toRadians(windageCorrection) - BallisticMath.offsetToRadians(zeroOffsetX));

        lineFactor = 1.0/(zeroA*zeroA + zeroC*zeroC);
        lineAngle = Math.atan2(zeroC, zeroA);

    }

    /**
     * Accepts 0 to 100 inclusive; other values are ignored and keep the cache state.
     */
    public final void setWindSpeed(float speed) {

        if (speed > 100f || speed < 0f) {
            return;
        }

        windSpeed = speed;
        cacheUpToDate = false;

    }

    /**
     * The units of a targetDistance just read from a rangefinder: 1 is yards, converted to the
     * metres the model keeps; any other value is metres already.
     */
    public final void setDistanceUnits(int units) {

        // Any value other than 1 leaves the distance unchanged.
        if (units == 1) {
            // a yard is 0.9144 m whatever units the screens show (Units.metersPerYard is 1 in metric)
            targetDistance *= 0.9144;
        }

    }

    /**
     * Deletes the whole profile folder if it exists; a failure is logged, leaving whatever was not
     * deleted.
     */
    public final void deleteProfileDir2(String profileName) {
		
		LogHelper.logMessage("Model", "deleteProfileDir()");

		File toDeleteDir = new File(profilesDir, profileName);
		
		try {


			if (toDeleteDir.exists()) {
				deleteRecursive2(toDeleteDir);
			}
			
		} catch (Exception e) {

    		LogHelper.logMessage("Model", "Exception in deleteProfileDir()");
    		LogHelper.logException(e);
			
		}
		
	}

    /**
     * Flight time from the cached trajectory for the current rounded pitch and roll.
     */
    public final double getTimeAt(double range) {

        TrajectoryData state = getCachedState();

        return BallisticMath.trajectoryTime(state, range);

    }

    /**
     * Windage counterpart of getElevationMarkerIndex: the fractional count of windage marks from
     * the zero mark, or NaN when there are fewer than two marks or the windage is NaN.
     */
    public final float getWindageMarkerIndex(double range, TrajectoryData cache) {

        int marks = windageMarkers.size();

        if (marks > 1) {

            double windage = BallisticMath.trajectoryWindage(cache, range);

            if (Double.isNaN(windage)) {
                return Float.NaN;
            }

            int index = 1;

            while (index < marks - 1 && windage > windageMarkers.get(index)
                    * staticSettings.magnification * 3.4377f) {
                index++;
            }

            double minVal = windageMarkers.get(index - 1) * staticSettings.magnification
                    * 3.4377f;

            double step = windageMarkers.get(index) * staticSettings.magnification
                    * 3.4377f - minVal;

            double delta = (windage - minVal) / step;

            int zeroPos = windageMarkers.indexOf(0.0f);

            double result = (1 - delta) * (index - 1 - zeroPos) + delta * (index - zeroPos);

            return (float) result;

        } else {

            return Float.NaN;

        }

    }

    /**
     * Recomputes airDensity for the current atmosphere, then scaleFactor either through
     * setTemperatureForVelocity when the velocity follows ambient temperature or directly from
     * velocity2.
     */
    public final void updateEnvironment() {

        airDensity = BallisticMath.effectiveBallisticCoefficient(activeProfile.ballisticCoefficient, altitude,
                pressure, temperature, humidity / 100.0);

        // setTemperatureForVelocity returns early when its key is unchanged, so scaleFactor is
        // recomputed on that path only when the temperature moved.
        if (activeProfile.thermoOn && activeProfile.thermoEnvBind && activeProfile.isAdvanced) {

            setTemperatureForVelocity((float) temperature);

        } else {

	        scaleFactor = BallisticMath.formFactor(activeProfile.mass, activeProfile.twistRate, activeProfile.diameter, activeProfile.length);
	        scaleFactor *= BallisticMath.velocityScale(activeProfile.velocity2);
	        scaleFactor *= BallisticMath.pressureFactor(temperature, pressure);

        }

    }

    /**
     * Accepts -90 to 90 degrees and ignores input while a DynamicActivity or UDRLActivity is on
     * top.
     */
    public final void setPitch(float e) {

        // Only the topmost screen is checked; such screens lower in the stack do not block
        // updates.
        if (!activityStack.isEmpty()) {

            Refreshable topActivity = activityStack.get(activityStack.size() - 1);

            if (topActivity instanceof DynamicActivity || topActivity instanceof UDRLActivity) {
                return;
            }

        }

        if (e > 90f || e < -90f) {
            return;
        }

        pitchAngle = e;
        cacheUpToDate = false;

    }

    /**
     * 181 rows cover rounded pitches -90 to 90, and 365 columns exceed the 364 roll buckets
     * getCachedState uses at level pitch.
     */
    public final void initCache() {

        // Replacing the arrays drops every cached trajectory, including the base one in [0][0].
        int pitchCount = (90 - (-90) + 1);
        int yawCount = 365;

        targetCache = new TrajectoryData[pitchCount][yawCount];
        cacheSlots = new CacheSlot[cacheCapacity];

        cacheUpToDate = true;

    }

    /**
     * Accepts -360 to 360 inclusive and ignores input while a DynamicActivity or UDRLActivity is
     * on top.
     */
    public final void setRoll(float a) {

        if (!activityStack.isEmpty()) {

            Refreshable topActivity = activityStack.get(activityStack.size() - 1);

            if (topActivity instanceof DynamicActivity || topActivity instanceof UDRLActivity) {
                return;
            }

        }

        if (a >= -360f && a <= 360f) {

            rollAngle = a;
            cacheUpToDate = false;

        }

    }

    /**
     * Uses a fresh TrajectoryData with zero pitch, wind and roll and all optional effects off, so
     * the cache is untouched.
     */
    public final void recalcZero() {

        TrajectoryData temp = new TrajectoryData();

        BallisticMath.computeTrajectory(temp, dragMachTable, dragCdTable, airDensity, muzzleVelocity,
                sightHeight, targetHeight, 0.0, elevationCorrection, windageCorrection, 0.0, 0.0, zeroOffsetX,
                zeroOffsetY, temperature, false, false, false, scaleFactor, windSign, massRatio, latitude, 0.0);

        // The results are narrowed to float for display in buildDetailedInfo.
        zeroElevation = (float) BallisticMath.zeroElevationOf(temp);
        zeroWindage = (float) BallisticMath.zeroWindageOf(temp);

    }

    /**
     * Accepts -80 up to but not including 150. Rejected values leave cacheUpToDate unchanged.
     */
    public final void setTemperature(float rt) {

        if (rt < -80f || rt >= 150f) {
            return;
        }

        temperature = rt;
        updateEnvironment();

        cacheUpToDate = false;

    }

    /**
     * Returns the trajectory for the current pitch rounded to a degree and a roll bucket,
     * computing it on a miss into a slot taken from the ring; a hit returns the stored object
     * without recomputing, regardless of cacheUpToDate.
     */
    public final TrajectoryData getCachedState() {

        int p = Math.round(pitchAngle);
        // Fewer roll buckets near vertical: pitch 0 gives 89 * 4 + 8 = 364, pitch 89 gives 8 and
        // pitch 90 gives 4.
        int yawRes = (89 - Math.abs(p)) * 4 + 8;
        int pIndex = p + 90;
        // Shifts roll by 180 and scales to buckets; the double modulo keeps negative rolls in
        // range. At pitch 0, roll 0 gives 182, roll -180 gives 0 and roll 200 gives round(384.2) %
        // 364 = 20.
        int rIndex = ((Math.round((rollAngle + 180.0f)*(yawRes)/(360.0f)) % yawRes) + yawRes) % yawRes;

        // Without wind or Coriolis every roll shares column 0, so rolling the device computes no
        // new entries.
        if (windSpeed == 0 && !coriolisEnabled) {
            rIndex = 0;
        }

        // Roll buckets are used only when dynamicSettings.mirrored is set.
        if (!dynamicSettings.mirrored) {
            rIndex = 0;
        }

        if (targetCache[pIndex][rIndex] == null) {

            double computePitch = p;
            // The bucket is turned back into degrees without the 180 offset: bucket 182 of 364
            // gives 180.0.
            double computeRoll = ((double)(rIndex)) * 360.0/((double)(yawRes));

            // Re-deriving windAngle from the stored absolute direction keeps the wind fixed in
            // world terms while the roll changes.
            if (dynamicSettings.mirrored) {
                windAngle = absoluteWindAngle - rollAngle;
            }

            // the slots form a ring buffer: reuse the oldest cached trajectory
            if (cacheSlots[cacheCursor] != null) {

                // Moves the TrajectoryData object of the oldest entry to the new key and clears
                // its old cell, so at most cacheCapacity cells are filled and the object is reused
                // instead of reallocated.
                CacheSlot index = cacheSlots[cacheCursor];

                int oldPitch = index.width;
                int oldRoll = index.height;

                targetCache[pIndex][rIndex] = targetCache[oldPitch][oldRoll];
                targetCache[oldPitch][oldRoll] = null;

            } else {

                // Until the ring first wraps, every miss allocates a new object and a new slot.
                targetCache[pIndex][rIndex] = new TrajectoryData();
                cacheSlots[cacheCursor] = new CacheSlot(pIndex, rIndex);

            }

            BallisticMath.computeTrajectory(targetCache[pIndex][rIndex], dragMachTable, dragCdTable,
                    airDensity, muzzleVelocity, sightHeight, targetHeight, computePitch, elevationCorrection,
                    windageCorrection, windSpeed, windAngle, zeroOffsetX, zeroOffsetY, temperature,
                    derivationEnabled, aerojumpEnabled, coriolisEnabled, scaleFactor, windSign, massRatio,
                    latitude, computeRoll);

            // Records the new key so this slot's entry can be found and evicted when the cursor
            // comes back round.
            cacheSlots[cacheCursor].width = pIndex;
            cacheSlots[cacheCursor].height = rIndex;
            // After 400 misses the cursor returns to 0, and the next miss evicts the first entry
            // cached.
            cacheCursor = (cacheCursor + 1) % cacheCapacity;

        }

        // Returned without copying, so changes to it alter the cached entry.
        return targetCache[pIndex][rIndex];
    }

    /**
     * Accepts 150 inclusive to 950 exclusive, a narrower range than loadAtmosphere allows for
     * stored values.
     */
    public final void setPressure(float rp) {

        if (rp < 150f || rp >= 950f) {
            return;
        }

        pressure = rp;
        updateEnvironment();

        cacheUpToDate = false;

    }

    /**
     * Computes the trajectory for the exact pitch and roll, without rounding or bucketing, into
     * targetCache[0][0] and marks the cache current; the broadcast methods read this entry.
     */
    public final void updateBaseCache() {

        // [0][0] is allocated on first use, or again after initCache replaced the arrays.
        if (targetCache[0][0] == null) {
            targetCache[0][0] = new TrajectoryData();
        }

        BallisticMath.computeTrajectory(targetCache[0][0], dragMachTable, dragCdTable, airDensity,
                muzzleVelocity, sightHeight, targetHeight, pitchAngle, elevationCorrection, windageCorrection,
                windSpeed, windAngle, zeroOffsetX, zeroOffsetY, temperature, derivationEnabled,
                aerojumpEnabled, coriolisEnabled, scaleFactor, windSign, massRatio, latitude, rollAngle);

        // Only this method and initCache set the flag back to true, so getCachedState entries do
        // not count as refreshing it.
        cacheUpToDate = true;

    }

    /**
     * Accepts 0 to 100 inclusive; updateEnvironment recomputes airDensity with the new value.
     */
    public final void setHumidity(float hum) {

        if (hum < 0f || hum > 100f) {
            return;
        }

        humidity = hum;
        updateEnvironment();

        cacheUpToDate = false;

    }

    /**
     * Calls onReset on each screen from the top down; reaching a DynamicActivity or UDRLActivity
     * resets it and returns without broadcasting.
     */
    public final void onResumeSendCorrections() {

        // Broadcasts happen only when no such screen is in the stack.
        for (int i = activityStack.size() - 1; i >= 0; i--) {

            Refreshable k = activityStack.get(i);
            k.onReset();

            if (k instanceof DynamicActivity || k instanceof UDRLActivity) {
                return;
            }

        }

        // Both broadcasts may be sent, each only when its switch is on and a units mode is set.
        if (rangefinderUnitsMode != -1 && sendMtcCorrectionEnabled) {
            sendCorrectionBroadcast();
        }

        if (rangefinderUnitsMode != -1 && sendHawkCorrectionEnabled) {
            sendHawkCorrectionBroadcast();
        }

    }

    /**
     * Accepts -1500 to 10000 inclusive, narrower at the low end than the -2000 loadAtmosphere
     * allows.
     */
    public final void setAltitude(float alt) {

        if ( (alt < -1500f) || (alt > 10000f)) {
            return;
        }

        altitude = alt;
        updateEnvironment();

        cacheUpToDate = false;

    }

    /**
     * Builds the on-screen summary from the model's working values: bullet name, speed,
     * coefficient with drag name, zero values and magnification, feature icons, then the current
     * atmosphere.
     */
    public final Spanned buildDetailedInfo() {

        BallisticProfile p = activeProfile;

        SpannableStringBuilder str = new SpannableStringBuilder();

        if (p.bulletName != null && !p.bulletName.isEmpty()) {
            str.append(p.bulletName + "\n");
        }

        // Locale.ENGLISH fixes the decimal point in the %.03f magnification; the other values are
        // formatted by Units helpers.
        str.append(String.format(Locale.ENGLISH, "\tV : %s%s\nBC : %s(%s)\nZR : %s/%s %s\nRC : %.03f",
                    Units.formatFeet(muzzleVelocity), Units.velocityUnit, p.ballisticCoefficient, activeProfile.dragFunc,
                    Units.formatYardsOneDecimal(zeroWindage), Units.formatYardsOneDecimal(zeroElevation), Units.distanceUnit, staticSettings.magnification));

        // A blank line is added only when at least one icon follows, keeping the atmosphere block
        // directly after the numbers otherwise.
        if (zeroOffsetX != 0 || zeroOffsetY != 0 || derivationEnabled || coriolisEnabled || aerojumpEnabled) {

            str.append("\n\n");

        }

        if (zeroOffsetX != 0 || zeroOffsetY != 0) {

            Drawable img = ColorResources.getDrawable(context, com.mivatec.shootassist.R.drawable.zero_offsets);

            // The zero-offset icon is wider: at densityScale 2 its bounds are 51 by 30 pixels,
            // while the square icons are 30 by 30.
            img.setBounds(0, 0, (int) (densityScale*25.625), (int) (densityScale*15));
            CenteredImageSpan span = new CenteredImageSpan(img);

            str.append(" ");
            // Each icon replaces a single appended space, since an image span needs a character to
            // cover; the two spaces after it separate the icons.
            str.setSpan(span, str.length() - 1, str.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            str.append("  ");

        }

        if (p.calcDerivation && p.isAdvanced) {

            Drawable img = ColorResources.getDrawable(context, com.mivatec.shootassist.R.drawable.derivation);
            img.setBounds(0, 0, (int) (densityScale*15), (int) (densityScale*15));
            CenteredImageSpan span = new CenteredImageSpan(img);

            str.append(" ");
            str.setSpan(span, str.length() - 1, str.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            str.append("  ");

        }

        if (p.calcCoriolis && p.isAdvanced) {

            Drawable img =ColorResources.getDrawable(context, com.mivatec.shootassist.R.drawable.coriolis);
            img.setBounds(0, 0, (int) (densityScale*15), (int) (densityScale*15));
            CenteredImageSpan span = new CenteredImageSpan(img);

            str.append(" ");
            str.setSpan(span, str.length() - 1, str.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            str.append("  ");

        }

        if (p.calcAeroJump && p.isAdvanced) {

            Drawable img = ColorResources.getDrawable(context, com.mivatec.shootassist.R.drawable.aerojump);
            img.setBounds(0, 0, (int) (densityScale*15), (int) (densityScale*15));
            CenteredImageSpan span = new CenteredImageSpan(img);

            str.append(" ");
            str.setSpan(span, str.length() - 1, str.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            str.append("  ");

        }

        if (p.thermoOn && p.isAdvanced) {

            Drawable img = ColorResources.getDrawable(context, com.mivatec.shootassist.R.drawable.thermo);
            img.setBounds(0, 0, (int) (densityScale*15), (int) (densityScale*15));
            CenteredImageSpan span = new CenteredImageSpan(img);

            str.append(" ");
            str.setSpan(span, str.length() - 1, str.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            str.append("  ");

        }

        // The current atmosphere is shown here, while buildSummaryText shows the profile's
        // reference values.
        str.append(String.format(Locale.ENGLISH, "\n\nT : %s%s\nP : %s%s\nA : %s%s\nH : %s%s",
                    Units.formatCelsiusToFahrenheit(temperature), Units.temperatureUnit,
                    Units.formatPressureFactor(pressure), Units.pressureUnit,
                    Units.formatDistanceFeet(altitude), Units.altitudeUnit, Units.formatPlain(humidity), "%"));

        return str;

    }

	/**
	 * Adds without bounds, so repeated negative offsets can take textSize below zero.
	 */
	public final void addDynamicOffset(float offset) {
		dynamicSettings.textSize += offset;
	}
	
	/**
	 * Builds the profile summary from stored profile values rather than the model's working ones;
	 * with no active profile it returns a fixed error text.
	 */
	public final Spanned buildSummaryText() {

        if (activeProfile == null) {

            return  Html.fromHtml("Error in profile");

        }

        BallisticProfile p = activeProfile;

        SpannableStringBuilder str = new SpannableStringBuilder();

        if (p.bulletName != null && !p.bulletName.isEmpty()) {
            str.append(p.bulletName + "\n");
        }

        // An advanced profile whose velocity2 differs shows both speeds joined by an arrow;
        // otherwise only the base speed appears.
        if (p.velocity2 != p.velocity && p.isAdvanced) {

            str.append(String.format("%s\u279e%s%s |  ",
                        Units.formatFeet(p.velocity), Units.formatFeet(p.velocity2), Units.velocityUnit));

        } else {

            str.append(String.format("%s%s |  ",
                        Units.formatFeet(p.velocity), Units.velocityUnit));

        }

        String massUnit = Units.massUnitName(context, p.massUnits);

        str.append(String.format("%s(%s) |  %s%s | %s%s\n%s%s |  %s%s |  %s%s |  %s%s",
                p.ballisticCoefficient, activeProfile.dragFunc, Units.formatMassUnit(p.mass, p.massUnits), massUnit, Units.formatMetersToYards(p.zeroRange), Units.zeroRangeUnit,
                    Units.formatCelsiusToFahrenheit(p.temperature), Units.temperatureUnit, Units.formatPressureFactor(p.pressure), Units.pressureUnit,
                    Units.formatDistanceFeet(p.altitude), Units.altitudeUnit, Units.formatPlain(p.humidity), "%"));

        // Icons appear only for advanced profiles, matching what setActiveBallisticProfile2
        // applies.
        if ((p.zeroOffsetX != 0 || p.zeroOffsetY != 0 || p.calcDerivation || p.calcCoriolis || p.calcAeroJump) && p.isAdvanced) {

            str.append("\n");

        }

        if ((p.zeroOffsetX != 0 || p.zeroOffsetY != 0) && p.isAdvanced) {

            Drawable img = ColorResources.getDrawable(context, com.mivatec.shootassist.R.drawable.zero_offsets);
            img.setBounds(0, 0, (int) (densityScale*25.625), (int) (densityScale*15));
            CenteredImageSpan span = new CenteredImageSpan(img);

            str.append(" ");
            str.setSpan(span, str.length() - 1, str.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            str.append("  ");

        }

        if (p.calcDerivation && p.isAdvanced) {

            Drawable img =ColorResources.getDrawable(context, com.mivatec.shootassist.R.drawable.derivation);
            img.setBounds(0, 0, (int) (densityScale*15), (int) (densityScale*15));
            CenteredImageSpan span = new CenteredImageSpan(img);

            str.append(" ");
            str.setSpan(span, str.length() - 1, str.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            str.append("  ");

        }

        if (p.calcCoriolis && p.isAdvanced) {

            Drawable img = ColorResources.getDrawable(context, com.mivatec.shootassist.R.drawable.coriolis);
            img.setBounds(0, 0, (int) (densityScale*15), (int) (densityScale*15));
            CenteredImageSpan span = new CenteredImageSpan(img);

            str.append(" ");
            str.setSpan(span, str.length() - 1, str.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            str.append("  ");

        }

        if (p.calcAeroJump && p.isAdvanced) {

            Drawable img = ColorResources.getDrawable(context, com.mivatec.shootassist.R.drawable.aerojump);
            img.setBounds(0, 0, (int) (densityScale*15), (int) (densityScale*15));
            CenteredImageSpan span = new CenteredImageSpan(img);

            str.append(" ");
            str.setSpan(span, str.length() - 1, str.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            str.append("  ");

        }

        if (p.thermoOn && p.isAdvanced) {

            Drawable img = ColorResources.getDrawable(context, com.mivatec.shootassist.R.drawable.thermo);
            img.setBounds(0, 0, (int) (densityScale*15), (int) (densityScale*15));
            CenteredImageSpan span = new CenteredImageSpan(img);

            str.append(" ");
            str.setSpan(span, str.length() - 1, str.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            str.append("  ");

        }

        return str;

    }

	/**
	 * Same unbounded adjustment as addDynamicOffset, applied to the UDRL settings.
	 */
	public final void addUdrlOffset(float offset) {
		udrlSettings.textSize += offset;
	}

    /**
     * Rebuilds profileNames from the sub-folders of profilesDir, sorted; a listing failure or an
     * empty result creates the default profile.
     */
    public final void loadBallisticProfileNames() {

        LogHelper.logMessage("Model", "loadBallisticProfilesNames()");

        profileNames.clear();

        try {

            for (File f : profilesDir.listFiles()) {

                if (f.isDirectory()) {

                    String currentName = f.getName();

                    profileNames.add(currentName);

                }

            }

            Collections.sort(profileNames);

        } catch (Exception e) {

            LogHelper.logMessage("Model", "Exception in ballistic profiles names loading, creating default ballistic profile");
            LogHelper.logException(e);

            buildDefaultBallisticProfiles2();

        }

        // After the exception path the default's name is already in the list, so this check sees
        // one entry and the default is built only once.
        if (profileNames == null || profileNames.size() == 0) {

            LogHelper.logMessage("Model", "There is no ballistic profiles, creating default ballistic profile");

            buildDefaultBallisticProfiles2();

        }

    }

    /**
     * Creates a profile with the constructor's default name, adding 2, 3 and so on while the name
     * is taken (with a default of "X" and "X" taken, "X2" is tried next), saves it with its drag
     * and returns its index, the last in profileNames.
     */
    public final int createNewProfile() {

        BallisticProfile p = new BallisticProfile();

        String newName = p.name;
        int number = 2;

        // The suffix is appended to the original default name each time, so names go "X2", "X3",
        // not "X23".
        while (profileNames.contains(p.name)) {

            p.name = newName + Integer.toString(number++);

        }

        profileNames.add(p.name);
        saveBallisticProfileToFile(p);
        // The new profile's drag goes into its folder, as the default profile's does.
        refreshDragInProfile2(p, null, null);

        // The name was appended above, so the last index is the new profile.
        return profileNames.size() - 1;

    }

    /**
     * Copies the active profile under the first free name "name-2", "name-3" and so on, saves its
     * .abpr and copies the other folder files, whose per-profile settings are renamed to the new
     * name.
     */
    public final void duplicateActiveProfile() {

        BallisticProfile p = new BallisticProfile(activeProfile);

        int index = 2;

        while (profileNames.contains(p.name)) {

            p.name = activeProfile.name + "-" + Integer.toString(index++);

        }

        profileNames.add(p.name);
        saveBallisticProfileToFile(p);
        // copyProfileDir2 skips .abpr files, so the file just saved for the copy is not
        // overwritten.
        copyProfileDir2(activeProfile, p);

    }

    /**
     * Saves only the active preset, under the current angleMode key; the other three presets are
     * left as last saved.
     */
    public final void saveAnglePresets() {

        SharedPreferences.Editor prefs = context.getSharedPreferences("AnglePref", Context.MODE_PRIVATE)
                .edit();

        JsonCodec json = new JsonCodec();

        String result = json.toJson(activeAnglePreset);

        // activeAnglePreset is the selected preset array itself, so changes made through it are
        // what get stored.
        prefs.putString(Integer.toString(angleMode), result);

        prefs.commit();

    }
	
	/**
	 * Writes the calibration read by loadMagnetometerCalibration2; if reading it fails, identity
	 * matrix, zero biases and unit scales are written instead, and commit runs either way.
	 */
	public final void saveMagnetometerCalibrationPrefs() {

		LogHelper.logMessage("Model", "saveMagnetometerCalibration()");

		SharedPreferences.Editor editor = context.getSharedPreferences("MagPref", Context.MODE_PRIVATE).edit();

		JsonCodec json = new JsonCodec();

		try {
			
			String result = json.toJson(SensorCompass.correctionMatrix.toArray());
			editor.putString("R", result);
			
			LogHelper.logMessage("Model", "saveMagnetometerCalibration(), calibMatrix : " + result);

			editor.putFloat("mag_bias_x", SensorCompass.zeroX);
			editor.putFloat("mag_bias_y", SensorCompass.zeroY);
			editor.putFloat("mag_bias_z", SensorCompass.zeroZ);
			editor.putFloat("mag_scale_x", SensorCompass.scaleX);
			editor.putFloat("mag_scale_y", SensorCompass.scaleY);
			editor.putFloat("mag_scale_z", SensorCompass.scaleZ);

			LogHelper.logMessage("Model", String.format(Locale.ENGLISH, "saveMagnetometerCalibration(), b: %f %f %f  s: %f %f %f",
					SensorCompass.zeroX, SensorCompass.zeroY, SensorCompass.zeroZ, SensorCompass.scaleX, SensorCompass.scaleY, SensorCompass.scaleZ));

			LogHelper.logMessage("Model", "saveMagnetometerCalibration() -> ok");

		} catch (Exception ex) {

			// On failure the stored calibration is reset to neutral values rather than left partly
			// written.
			String result = json.toJson(new double[][] {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}});
			editor.putString("R", result);

			editor.putFloat("mag_bias_x", 0);
			editor.putFloat("mag_bias_y", 0);
			editor.putFloat("mag_bias_z", 0);
			editor.putFloat("mag_scale_x", 1);
			editor.putFloat("mag_scale_y", 1);
			editor.putFloat("mag_scale_z", 1);

			LogHelper.logMessage("Model", "saveMagnetometerCalibration() -> error");
			LogHelper.logException(ex);

        }

        editor.commit();

    }
	
	/**
	 * Stores each value as raw double bits so loadAtmosphere restores it exactly; commit writes
	 * synchronously.
	 */
	public final void saveAtmosphere() {

		SharedPreferences.Editor editor = context.getSharedPreferences("AtmoPref", Context.MODE_PRIVATE).edit();

		putDoubleToPrefs(editor, "temperature", temperature);
		putDoubleToPrefs(editor, "pressure", pressure);
		putDoubleToPrefs(editor, "altitude", altitude);
		putDoubleToPrefs(editor, "humidity", humidity);
        putDoubleToPrefs(editor, "latitude", latitude);

		editor.commit();
	}
}

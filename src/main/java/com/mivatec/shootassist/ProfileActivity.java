/*
 * Lets the user edit a working copy of the active ballistic profile through a form, and manage the
 * bullets stored in that profile's bullet database. onCreate copies the active profile into
 * editedProfile, backs up the profile's database file, fills the form and wires the listeners.
 * Those listeners recompute the gyroscopic stability value whenever a field that feeds it loses
 * focus or is confirmed. The bullet dialog and the thermo dialog change the database or
 * editedProfile directly. onBackPressed parses the form with readFormIntoProfile and compares the
 * result with the active profile. If anything differs, it asks whether to save: yes validates and
 * commits the copy, and no restores the database from the backup.
 */
package com.mivatec.shootassist;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.mivatec.shootassist.mySpinner.mySpinner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import unnamed.Ammunition;
import unnamed.ArrayUtils;
import unnamed.BallisticMath;
import unnamed.BallisticModel;
import unnamed.BallisticProfile;
import unnamed.BulletBaseHelper;
import unnamed.ItemListAdapter;
import unnamed.LocaleHelper;
import unnamed.LogHelper;
import unnamed.NameIndexPair;
import unnamed.PrefixedSpinnerAdapter;
import unnamed.RankedName;
import unnamed.RankedNameAdapter;
import unnamed.Units;
import unnamed.ViewUtils;

/**
 * Activity holding the editor state. A null editedProfile is the shared signal that the form could
 * not be parsed, so every path that uses the copy after readFormIntoProfile checks it first.
 */
public class ProfileActivity extends Activity {
	/**
	 * Shared model from BallisticModel.getInstance. It supplies the active profile, the
	 * drag-function lists the spinner shows, the profile directory and dpiScale for popup sizing.
	 */
	BallisticModel appState;
	/**
	 * Working copy edited by this screen; it replaces appState.activeProfile only through the save
	 * dialog. readFormIntoProfile sets it to null on any parse failure or an empty bullet name.
	 */
	BallisticProfile editedProfile;
	/**
	 * Helper over the profile's bullet database. It stays null until the bullet dialog or
	 * saveProfileToDatabase opens it. Each open of the bullet dialog and each successful save
	 * closes the previous helper and reopens it.
	 */
	BulletBaseHelper bulletDatabase;
	/**
	 * Both paths are built in onCreate from the active profile's name. backupFile is the snapshot
	 * that the "no" button of the save dialog copies back over databaseFile.
	 */
	File databaseFile, backupFile;
	
	/**
	 * The selected positions of these spinners are stored directly as unit or direction codes in
	 * the profile, so their item order must match those codes.
	 */
	mySpinner twistDirectionSpinner, dragFuncSpinner, twistUnitsSpinner, offsetUnitsSpinner, massUnitsSpinner;
	EditText twistRateEditText, bulletLengthEditText, bulletDiameterEditText, 
		temperatureEditText, pressureEditText, altitudeEditText, humidityEditText, 
		zeroOffsetXEditText, zeroOffsetYEditText;
	public TextView gyroLabelTextView, gyroResultTextView, twistRateUnitsTextView, twistRateTextView, twistDirectionTextView, 
		bulletLengthTextView, bulletDiameterTextView,  
		zeroOffsetXTextView, zeroOffsetYTextView, offsetUnitsTextView;
	public Button thermoButton;
	/**
	 * Last stability value computed by updateGyroValue; when parsing fails it keeps its previous
	 * value and only the label is reset.
	 */
	double gyroValue;
	
	public ScrollView scrollView;
	
	public CheckBox calculateCoriolisCheckBox,
		calculateAeroJumpCheckBox,
		calculateDerivationCheckBox,
		advancedCheckBox,
		velocityDiffCheckBox,
		thermoCheckBox,
		thermoEnvBindingCheckBox;
    
	public TableRow currentVelocityTableRow;
	
	public EditText bulletNameEditText;
	/**
	 * Views shown only in advanced mode, toggled together by updateViewVisibility.
	 */
	ArrayList<View> dependentViews;
	/**
	 * Set when the bullet database is changed from the bullet dialog (clone, delete, new zeroing,
	 * add). It forces the save prompt on back even if every form field still equals the active
	 * profile.
	 */
	public boolean profileChanged;

	
	/**
	 * Applies the visibility rules for the advanced, thermo and velocity-difference options. For
	 * example, advanced=true and thermo=true shows the thermo button and the binding checkbox, and
	 * hides the velocity-difference checkbox and the current-velocity row whatever vdiff is.
	 */
	private void updateViewVisibility(boolean advaced, boolean thermo, boolean vdiff)
	{
		ViewUtils.setVisibility(dependentViews,
		    advaced ? View.VISIBLE : View.GONE);
		// The second-velocity row needs all three conditions: advanced on, the difference box
		// ticked, and thermo off.
		currentVelocityTableRow.setVisibility(vdiff && advaced && !thermo ? View.VISIBLE : View.GONE);
		
		// velocityDiffCheckBox is also in dependentViews, so this line must run after the bulk
		// update to override it when thermo is on.
		velocityDiffCheckBox.setVisibility(advaced && !thermo ? View.VISIBLE : View.GONE);
		thermoButton.setVisibility(advaced && thermo ? View.VISIBLE : View.GONE);
		thermoEnvBindingCheckBox.setVisibility(advaced && thermo ? View.VISIBLE : View.GONE);
	}  
	
	/**
	 * Unboxes the list into a new array of the same length; an empty list gives a zero-length
	 * array, and a null element would throw NullPointerException on unboxing.
	 */
	public static float[] toFloatArray(ArrayList<Float> list)
	{
		float[] retval = new float[list.size()];
		for (int i = 0; i < list.size(); i++)
			retval[i] = list.get(i);
		
		return retval;
	}
	
	/**
	 * Parses the current form into internal units and computes the stability value. The base value
	 * comes from mass, twist rate, diameter and length, and is then scaled by a velocity factor
	 * and an air-density factor. Any parse or compute exception just shows "-", so partly filled
	 * forms are harmless.
	 */
	public final void updateGyroValue()
	{		
		try {
			// When the velocity-difference box is ticked, the second (current) velocity is used
			// instead of the first.
			double bullet_velocity = Units.parseFeetToMeters(velocityDiffCheckBox.isChecked() ? velocity2EditText.getText().toString() : velocityEditText.getText().toString());
			int mass_units = massUnitsSpinner.getSelectedItemPosition();
			double bullet_mass = Units.parseMassUnit(massEditText.getText().toString(), mass_units);
			double temperature = Units.parseTemperatureToCelsius(temperatureEditText.getText().toString());
			double pressure = Units.parsePressureUnit(pressureEditText.getText().toString());
			double bullet_diameter = Double.parseDouble(bulletDiameterEditText.getText().toString());
			double bullet_length = Double.parseDouble(bulletLengthEditText.getText().toString());
			int twist_rate_units = twistUnitsSpinner.getSelectedItemPosition();
			// The twist rate is taken as shown in the form, which holds the unsigned value;
			// direction plays no part in the result.
			gyroValue = BallisticMath.computeGyroValue(bullet_mass, 
					Units.parseLengthUnit(twistRateEditText.getText().toString(), twist_rate_units), 
					bullet_diameter, 
					bullet_length);
			
			gyroValue *= BallisticMath.velocityFactor(bullet_velocity);
			gyroValue *= BallisticMath.densityFactor(temperature, pressure);
			
			// R.id.gyroEditText is the same view held in gyroResultTextView.
			TextView text = (TextView)findViewById(R.id.gyroEditText);
			// Locale.ENGLISH keeps a period as the decimal separator whatever the device locale;
			// for example, 1.5 is shown as "1.500".
			text.setText(String.format(Locale.ENGLISH, "%.3f", gyroValue));
		}
		catch (Exception e)
		{
			gyroResultTextView.setText("-");
			
		}
	}	
	
	/**
	 * Inflates one temperature/velocity row, appends it to the table and records its two fields.
	 * Because both lists grow together, index i in temperatures and in velocities always belongs
	 * to the same row.
	 */
	public final void addThermoRow(TableLayout table, ArrayList<EditText> temperatures, ArrayList<EditText> velocities)
	{
		LayoutInflater inflater = getLayoutInflater();
		TableRow row = new TableRow(this);
		inflater.inflate(R.layout.layout_thermo_tablerow, row);
	    table.addView(row);
	    
	    temperatures.add((EditText)row.findViewById(R.id.tempEditText));
		velocities.add((EditText)row.findViewById(R.id.velEditText));		
	}
	
	/**
	 * Copies a stored bullet into the form and into editedProfile. It resets the velocity
	 * difference, rebuilds the drag-function list and fills only the environment fields the bullet
	 * actually carries. It ends by recomputing stability.
	 */
	public final void loadBullet(Ammunition bullet)
	{
		LogHelper.logMessage("ProfileActivity", String.format("setBullet() -> bullet_id : %d", bullet.sourceId));
		
		velocityEditText.setText(Units.formatFeet(bullet.velocity));
		velocity2EditText.setText(Units.formatFeet(bullet.velocity));
		// Both velocity fields were just set to the same value, so the difference option is
		// cleared. The row is hidden directly rather than through updateViewVisibility.
		velocityDiffCheckBox.setChecked(false);
		findViewById(R.id.currentVelocityTableRow).setVisibility(View.GONE);
		
		bcEditText.setText(Double.toString(bullet.ballisticCoefficient));
		
		bulletDiameterEditText.setText(Units.formatZeroRange(bullet.diameter));
		bulletLengthEditText.setText(Units.formatHeight(bullet.length));
		massEditText.setText(Units.formatMassUnit(bullet.weight, bullet.weightUnits));
		massUnitsSpinner.setSelection(bullet.weightUnits);
		
		// A bullet with drag type 3 carries its own drag function, which is put at the front of
		// the list. For other types the list is reset to the base functions alone.
		if (bullet.dragFuncType == 3)
		{
			appState.activeDragFunctions.clear();
			appState.activeDragFunctions.add(new NameIndexPair(bullet.dragFunc, 3));
		}
		else
		{
			appState.activeDragFunctions.clear();
		}
		// The base functions are appended after any custom entry, so a type-3 function always sits
		// at index 0.
		appState.activeDragFunctions.addAll(appState.baseDragFunctions);

		((PrefixedSpinnerAdapter)dragFuncSpinner.getAdapter()).notifyDataSetChanged();			
		// Selection must come after notifyDataSetChanged, because getDragFunctionIndex refers to
		// the rebuilt list.
		dragFuncSpinner.setSelection(appState.getDragFunctionIndex(bullet.dragFunc, bullet.dragFuncType));
		
		// The bullet's zero offsets are in the unit given by zeroOffsetUnit, as the zeroing
		// shift in the bullet list also uses them. Angular units
		// depend on range, so the zero range currently in the form is used.
		zeroOffsetXEditText.setText(Units.formatAngularDistance(bullet.zeroOffsetX, bullet.zeroOffsetUnit, Units.parseYardsToMeters(zeroRangeEditText.getText().toString())));
		zeroOffsetYEditText.setText(Units.formatAngularDistance(bullet.zeroOffsetY, bullet.zeroOffsetUnit, Units.parseYardsToMeters(zeroRangeEditText.getText().toString())));
		
		offsetUnitsSpinner.setSelection(bullet.zeroOffsetUnit);
		
		// NaN marks a value the bullet does not store; in that case the form keeps whatever it
		// already shows.
		if (!Float.isNaN(bullet.temperature))
			temperatureEditText.setText(Units.formatCelsiusToFahrenheit(bullet.temperature)); 
		
		if (!Float.isNaN(bullet.pressure))
			pressureEditText.setText(Units.formatPressureFactor(bullet.pressure)); 
		
		if (!Float.isNaN(bullet.altitude))
			altitudeEditText.setText(Units.formatDistanceFeet(bullet.altitude)); 
		
		if (!Float.isNaN(bullet.humidity))
			humidityEditText.setText(Units.formatPlain(bullet.humidity)); 
		
		if (!Float.isNaN(bullet.zeroRange))
			zeroRangeEditText.setText(Units.formatMetersToYards(bullet.zeroRange)); 
		
		// Trimming removes the separator when the vendor is empty: vendor "" and name "X" give "
		// X", which becomes "X".
		editedProfile.bulletName = (bullet.vendor + " " + bullet.name).trim();
		bulletNameEditText.setText(editedProfile.bulletName);
		
		// These assign the bullet's array references, so the profile and the bullet share the same
		// table arrays afterwards.
		editedProfile.velocityTable = bullet.velocityTable;
		editedProfile.temperatureTable = bullet.temperatureTable;
		// bulletId ties the profile to this database row; saveProfileToDatabase and the bullet
		// dialog's selection both rely on it.
		editedProfile.bulletId = bullet.sourceId;
		
		updateGyroValue();
	}		
	
	@Override
	protected void attachBaseContext(Context newBase) {
		// The wrapped context is passed before anything else runs, so resources this activity
		// loads resolve through it.
		super.attachBaseContext(LocaleHelper.wrapContext(newBase));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The theme is applied before super.onCreate and setContentView so that the inflated views
		// pick it up.
		App.applyTheme(this);
		
		super.onCreate(savedInstanceState);
		appState = BallisticModel.getInstance(getApplicationContext());
		
		setContentView(R.layout.activity_profile);

		// Edits go to a copy, so appState.activeProfile stays untouched until the save dialog
		// commits. onBackPressed compares the two to detect changes.
		editedProfile = new BallisticProfile(appState.activeProfile);	
		profileChanged = false;
		
		// The database lives at profilesDir/<name>/<name>.db; for a profile named "Rifle" that is
		// Rifle/Rifle.db, with the backup at Rifle/Rifle.dbback.
		File dir = new File(appState.profilesDir, appState.activeProfile.name);
		databaseFile = new File(dir, appState.activeProfile.name + ".db");
		backupFile = new File(dir, appState.activeProfile.name + ".dbback");
		
		// The snapshot is taken once per editor session, before any bullet change, so "no" in the
		// save dialog can undo every database change made here. A failure is only logged.
		try {
			// A leftover backup from an earlier session is removed before the new copy is made.
			if (backupFile.isFile())
				backupFile.delete();
			
			BallisticModel.copyFile(databaseFile, backupFile);
		} catch (Exception e) {
			LogHelper.logMessage("ProfileActivity", "Cannot copy bullet base to backup");
			LogHelper.logException(e);
		}
		
		velocityEditText = (EditText)findViewById(R.id.velocityEditText);
		velocity2EditText = (EditText)findViewById(R.id.velocity2EditText);		
		bcEditText = (EditText)findViewById(R.id.bcEditText);
		sightHeightEditText = (EditText)findViewById(R.id.SightHeightEditText);
		sightOffsetEditText = (EditText)findViewById(R.id.sightOffsetEditText);
		zeroRangeEditText = (EditText)findViewById(R.id.zerorangeEditText);
		profileNameEditText = (EditText)findViewById(R.id.profileNameEditText);
		massEditText = (EditText)findViewById(R.id.massEditText);
		annotationEditText = (EditText)findViewById(R.id.annotationEditText);
		
		massUnitsSpinner = (mySpinner)findViewById(R.id.massUnitsSpinner);
		dragFuncSpinner = (mySpinner)findViewById(R.id.dragFuncSpinner);
		twistUnitsSpinner = (mySpinner)findViewById(R.id.twistUnitsSpinner);
		offsetUnitsSpinner = (mySpinner)findViewById(R.id.offsetUnitsSpinner);
		twistDirectionSpinner = (mySpinner)findViewById(R.id.twistDirectionSpinner);
		
		temperatureEditText = (EditText)findViewById(R.id.temperatureEditText);
		pressureEditText = (EditText)findViewById(R.id.pressureEditText);
		altitudeEditText = (EditText)findViewById(R.id.altitudeEditText);
		humidityEditText = (EditText)findViewById(R.id.humidityEditText);
		twistRateEditText = (EditText)findViewById(R.id.twistRateEditText);
		bulletLengthEditText = (EditText)findViewById(R.id.bulletLengthEditText);
		bulletDiameterEditText = (EditText)findViewById(R.id.bulletDiameterEditText);
		zeroOffsetXEditText = (EditText)findViewById(R.id.zeroOffsetXEditText);
		zeroOffsetYEditText = (EditText)findViewById(R.id.zeroOffsetYEditText);
		
		velocityTextView = (TextView)findViewById(R.id.velocityTextView);
		massTextView = (TextView)findViewById(R.id.massTextView);
		sightHeightTextView = (TextView)findViewById(R.id.SightHeightTextView);
		sightOffsetTextView = (TextView)findViewById(R.id.sightOffsetTextView);
		zeroRangeTextView = (TextView)findViewById(R.id.zerorangeTextView);
		temperatureTextView = (TextView)findViewById(R.id.temperatureTextView);
		pressureTextView = (TextView)findViewById(R.id.pressureTextView);
		altitudeTextView = (TextView)findViewById(R.id.altitudeTextView);

		
		bulletLengthTextView  = (TextView)findViewById(R.id.bulletLengthTextView);
		bulletDiameterTextView  = (TextView)findViewById(R.id.bulletDiameterTextView);
		twistRateTextView = (TextView)findViewById(R.id.twistRateTextView);
		twistRateUnitsTextView = (TextView)findViewById(R.id.twistRateUnitsTextView);
		twistDirectionTextView = (TextView)findViewById(R.id.twistDirectionTextView);
		gyroLabelTextView = (TextView)findViewById(R.id.gyroTextView);
		gyroResultTextView = (TextView)findViewById(R.id.gyroEditText);
		
		zeroOffsetYTextView = (TextView)findViewById(R.id.zeroOffsetYTextView);
		zeroOffsetXTextView = (TextView)findViewById(R.id.zeroOffsetXTextView);
		offsetUnitsTextView = (TextView)findViewById(R.id.offsetUnitsTextView);
		
		bulletNameEditText = (EditText)findViewById(R.id.bulletNameEditText);
		
		calculateDerivationCheckBox = (CheckBox)findViewById(R.id.profileEditor_calculateDerivationCheckBox);		
		calculateAeroJumpCheckBox = (CheckBox)findViewById(R.id.profileEditor_calculateAeroJumpCheckBox);		
		calculateCoriolisCheckBox = (CheckBox)findViewById(R.id.profileEditor_calculateCoriolisCheckBox);
		advancedCheckBox = (CheckBox)findViewById(R.id.profileEditor_advancedCheckBox);
		velocityDiffCheckBox = (CheckBox)findViewById(R.id.profileEditor_velocityDiffCheckBox);
		thermoCheckBox = (CheckBox)findViewById(R.id.profileEditor_thermoCheckBox);				
		thermoEnvBindingCheckBox = (CheckBox)findViewById(R.id.profileEditor_thermoEnvBindingCheckBox);
		thermoButton = (Button)findViewById(R.id.thermoButton);
    
		currentVelocityTableRow = (TableRow)findViewById(R.id.currentVelocityTableRow);
		
		scrollView = (ScrollView)findViewById(R.id.scrollView);
		
		// Views listed here appear only in advanced mode; adding a new advanced-only view means
		// adding it to this list.
		dependentViews = new ArrayList<View>();
		dependentViews.add(sightOffsetEditText);
		dependentViews.add(sightOffsetTextView);
		dependentViews.add(twistUnitsSpinner);
		dependentViews.add(offsetUnitsSpinner);
		dependentViews.add(twistDirectionSpinner);
		dependentViews.add(twistRateEditText);
		dependentViews.add(bulletLengthEditText);
		dependentViews.add(bulletDiameterEditText);
		dependentViews.add(zeroOffsetXEditText);
		dependentViews.add(zeroOffsetYEditText);
		dependentViews.add(calculateDerivationCheckBox);
		dependentViews.add(calculateAeroJumpCheckBox);
		dependentViews.add(calculateCoriolisCheckBox);
		dependentViews.add(velocityDiffCheckBox);
		dependentViews.add(bulletLengthTextView);
		dependentViews.add(bulletDiameterTextView);
		dependentViews.add(twistRateTextView);		
		dependentViews.add(twistRateUnitsTextView);
		dependentViews.add(twistDirectionTextView);
		dependentViews.add(gyroLabelTextView);
		dependentViews.add(gyroResultTextView);
		dependentViews.add(zeroOffsetYTextView);
		dependentViews.add(zeroOffsetXTextView);
		dependentViews.add(offsetUnitsTextView);
		dependentViews.add(thermoCheckBox);		
				
		// The adapter is built over appState.activeDragFunctions itself, which is why loadBullet
		// changes that list in place and then notifies the adapter.
		PrefixedSpinnerAdapter adapter = new PrefixedSpinnerAdapter(this, appState.activeDragFunctions);
		adapter.dropDownLayoutId = R.layout.spinner_dropdown_item;
		dragFuncSpinner.setAdapter(adapter);
		
		dragFuncSpinner.setSelection(appState.getDragFunctionIndex(editedProfile.dragFunc, editedProfile.dragFuncType));
		
		// Positions 0 to 3 are the zeroOffsetUnit codes passed to the angular format and parse
		// calls.
		String[] spinnerArray = new String[] {
				"MOA", "MRAD", "cm", "inch"
		};
		ArrayAdapter<String> s_adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, spinnerArray); 
		s_adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		offsetUnitsSpinner.setAdapter(s_adapter);
		offsetUnitsSpinner.setSelection(editedProfile.zeroOffsetUnit);
	
		
		String[] spinnerArray3 = new String[] {
				getString(R.string.barrel_twist_direction_left), getString(R.string.barrel_twist_direction_right)
		};
		s_adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, spinnerArray3); 	
		s_adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		twistDirectionSpinner.setAdapter(s_adapter);
		// A positive twist rate selects position 1 (right); zero or negative selects position 0
		// (left). readFormIntoProfile maps position 1 back to +1 and anything else to -1.
		twistDirectionSpinner.setSelection(editedProfile.twistRate > 0 ? 1 : 0);
		
		spinnerArray = new String[] {
				"inch", "mm"
		};
		
		s_adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, spinnerArray); 		
		s_adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		twistUnitsSpinner.setAdapter(s_adapter);
		twistUnitsSpinner.setSelection(editedProfile.twistUnits);
		
		spinnerArray = new String[] {
				getString(R.string.mass_dim_metric), getString(R.string.mass_dim_imperial)
		};
		
		s_adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, spinnerArray); 		
		s_adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		massUnitsSpinner.setAdapter(s_adapter);
		massUnitsSpinner.setSelection(editedProfile.massUnits);
	
				
		// The form is filled from editedProfile from here on.
		LogHelper.logMessage("ProfileActivity", "syncView()");		
		
        velocityEditText.setText(Units.formatFeet(editedProfile.velocity));
        velocity2EditText.setText(Units.formatFeet(editedProfile.velocity2));
        bcEditText.setText(Double.toString(editedProfile.ballisticCoefficient));
        
        sightHeightEditText.setText(Units.formatCmAsInches(editedProfile.sightHeight));
        sightOffsetEditText.setText(Units.formatCmAsInches(editedProfile.sightOffset));
        zeroRangeEditText.setText(Units.formatMetersToYards(editedProfile.zeroRange));
        
        massEditText.setText(Units.formatMassUnit(editedProfile.mass, editedProfile.massUnits));
        
        profileNameEditText.setText(editedProfile.name);      
        annotationEditText.setText(editedProfile.annotation);
        
        temperatureEditText.setText(Units.formatCelsiusToFahrenheit(editedProfile.temperature));
        pressureEditText.setText(Units.formatPressureFactor(editedProfile.pressure));
        altitudeEditText.setText(Units.formatDistanceFeet(editedProfile.altitude));
        humidityEditText.setText(Units.formatPlain(editedProfile.humidity));
        
        bulletDiameterEditText.setText(Units.formatZeroRange(editedProfile.diameter));
        bulletLengthEditText.setText(Units.formatHeight(editedProfile.length));
        twistRateEditText.setText(Double.toString(Math.abs(editedProfile.twistRate)));
        // Angular units depend on distance, so the offsets are converted using the profile's zero
        // range.
        zeroOffsetXEditText.setText(Units.formatAngularDistance(editedProfile.zeroOffsetX, editedProfile.zeroOffsetUnit, editedProfile.zeroRange));
        zeroOffsetYEditText.setText(Units.formatAngularDistance(editedProfile.zeroOffsetY, editedProfile.zeroOffsetUnit, editedProfile.zeroRange));
        twistRateEditText.setText(Units.formatLengthUnit(Math.abs(editedProfile.twistRate), editedProfile.twistUnits));                
        
        velocityTextView.setText(String.format("%s (%s)", getString(R.string.velocity), Units.velocityUnit));          
        sightHeightTextView.setText(String.format("%s (%s)", getString(R.string.sightHeight), Units.sightHeightUnit));
        sightOffsetTextView.setText(String.format("%s (%s)", getString(R.string.sight_offset), Units.sightHeightUnit));
        zeroRangeTextView.setText(String.format("%s (%s)", getString(R.string.zeroRange), Units.zeroRangeUnit));        
        temperatureTextView.setText(String.format("%s (%s)", getString(R.string.temperature), Units.temperatureUnit)); 
        pressureTextView.setText(String.format("%s (%s)", getString(R.string.pressure), Units.pressureUnit)); 
        altitudeTextView.setText(String.format("%s (%s)", getString(R.string.altitude), Units.altitudeUnit)); 
        
        calculateCoriolisCheckBox.setChecked(editedProfile.calcCoriolis);
        calculateAeroJumpCheckBox.setChecked(editedProfile.calcAeroJump);
        calculateDerivationCheckBox.setChecked(editedProfile.calcDerivation);
        advancedCheckBox.setChecked(editedProfile.isAdvanced);
        thermoCheckBox.setChecked(editedProfile.thermoOn);
        thermoEnvBindingCheckBox.setChecked(editedProfile.thermoEnvBind);
        // The box is ticked exactly when the two stored velocities differ; readFormIntoProfile
        // keeps this true by copying velocity into velocity2 when the box is clear.
        velocityDiffCheckBox.setChecked(editedProfile.velocity != editedProfile.velocity2);
                
        bulletLengthTextView.setText(String.format("%s (%s)", getString(R.string.profile_activity_bullet_length), getString(R.string.dim_millimeter)));
        bulletDiameterTextView.setText(String.format("%s (%s)", getString(R.string.profile_activity_bullet_diameter), getString(R.string.dim_millimeter)));
                
        // A null or empty bullet name is shown as "-". Read back, it is non-empty, so
        // readFormIntoProfile does not reject the form for it.
        bulletNameEditText.setText(editedProfile.bulletName == null || editedProfile.bulletName.equals("") ? "-" : editedProfile.bulletName);
        
        
        // Initial visibility is taken from the stored profile, not from the checkboxes, although
        // both were just set to the same values.
        updateViewVisibility(editedProfile.isAdvanced, editedProfile.thermoOn, editedProfile.velocity != editedProfile.velocity2);
        
        updateGyroValue();				
		
		// Recomputes stability when the keyboard's search or done action fires, or on an Enter
		// key-down without Shift. Returning false lets the default editor action still run.
		TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || 
	               (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

	                if (event == null || !event.isShiftPressed()) {
	                	updateGyroValue();
	                } 
	            }
	            return false;
	        }
	    };

		// Losing focus also triggers a recompute, covering fields left by tapping elsewhere
		// instead of confirming.
		View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
	        @Override
	        public void onFocusChange(View v, boolean hasFocus) {
	            if (!hasFocus) {
	            	updateGyroValue();
	            }
	        }
	    };		
	    
		// The listeners are attached to the eight fields that updateGyroValue reads; a new input
		// to the stability formula needs both listeners here.
		massEditText.setOnEditorActionListener(editorListener);
		velocityEditText.setOnEditorActionListener(editorListener);		
		velocity2EditText.setOnEditorActionListener(editorListener);
		bulletLengthEditText.setOnEditorActionListener(editorListener);
		twistRateEditText.setOnEditorActionListener(editorListener);
		bulletDiameterEditText.setOnEditorActionListener(editorListener);
		pressureEditText.setOnEditorActionListener(editorListener);
		temperatureEditText.setOnEditorActionListener(editorListener);
		
		massEditText.setOnFocusChangeListener(focusListener);
		velocityEditText.setOnFocusChangeListener(focusListener);		
		velocity2EditText.setOnFocusChangeListener(focusListener);
		bulletLengthEditText.setOnFocusChangeListener(focusListener);
		twistRateEditText.setOnFocusChangeListener(focusListener);
		bulletDiameterEditText.setOnFocusChangeListener(focusListener);
		pressureEditText.setOnFocusChangeListener(focusListener);
		temperatureEditText.setOnFocusChangeListener(focusListener);				
		
		// Changing the twist or mass unit changes how the entered number is parsed, so stability
		// is recomputed.
		twistUnitsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

		    @Override
		    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		       updateGyroValue();
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> parent) {
		        // can leave this empty
		    }

		});
		
		massUnitsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

		    @Override
		    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		       updateGyroValue();
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> parent) {
		        // can leave this empty
		    }

		});		
	
		// Opens the bullet list for this profile's database. The form is parsed and written into
		// the database first, so the profile's own bullet row reflects the current form before the
		// list is read. Invalid form data stops the action with a toast.
		Button buton = (Button)findViewById(R.id.bulletBaseButton);			
		buton.setOnClickListener(new View.OnClickListener() {
			final ProfileActivity activity = ProfileActivity.this;
			
			@Override
			public void onClick(View v) {				
					readFormIntoProfile();
					
					if (editedProfile == null)
					{
						Toast toast = Toast.makeText(ProfileActivity.this, getString(R.string.message_profile_editor_incorrect_data), Toast.LENGTH_LONG);
						toast.show();
						return;
					}
				
					saveProfileToDatabase();
					
					LayoutInflater inflater = getLayoutInflater();
					View dialogLayout = inflater.inflate(R.layout.dialog_bullet_selection, null);
					
					final Dialog dialog = new Dialog(activity, R.style.CustomDialog);
					dialog.setContentView(dialogLayout);
					
					final ArrayList<Ammunition> bullets = new ArrayList<Ammunition>();
					
					// Any helper left open from an earlier dialog is closed before a new one is
					// opened on the same file. Exceptions are swallowed, leaving the list empty.
					try {
						if (bulletDatabase != null)
							bulletDatabase.close();
						bulletDatabase = new BulletBaseHelper(activity, databaseFile.getAbsolutePath(), 1);
						bulletDatabase.loadAllBullets(bullets);
					} catch (Exception e) {
					}
					
					final ListView listView = (ListView)dialogLayout.findViewById(R.id.bulletsListView);
					
					final ItemListAdapter adapter = new ItemListAdapter(activity, bullets);					
					// The adapter receives the profile's bullet id and the stored main-bullet id
					// to mark rows in the list.
					adapter.selectedIndex = editedProfile.bulletId;
					adapter.zeroIndex = bulletDatabase.readMainBulletId();
					
					listView.setAdapter(adapter);
					
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
						
						@Override
						public void onItemClick(AdapterView<?> parent, final View view,
								final int position, long id) {
							
							// Tapping a bullet opens a small options popup anchored at that row.
							final Ammunition selected = adapter.itemAt(position);
							
							bulletDatabase.readExtraParams(selected);
							
							// The order of these items defines the case numbers in the switch
							// below.
							final String[] optionItems = {
									activity.getString(R.string.profile_activity_load_bullet),
									activity.getString(R.string.profile_activity_clone_bullet),
									activity.getString(R.string.profile_activity_delete_bullet),
									activity.getString(R.string.profile_activity_set_zeroing),
									activity.getString(R.string.profile_activity_copy_to_another_base)
							};
													    									
							LayoutInflater inflater = getLayoutInflater();
							View dialogLayout = inflater.inflate(R.layout.custom_listview, null);			
							
							final Dialog optionsDialog = new Dialog(activity, R.style.CustomDialog);
							optionsDialog.setContentView(dialogLayout);
							ListView optionsListView = (ListView)optionsDialog.findViewById(R.id.listView1);							
							optionsListView.setAdapter(new ArrayAdapter<String>(activity, R.layout.profile_options_item, 
									optionItems));
										
							
							optionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									switch (position) {
									case 0: // Load
										// Extra parameters are read again before loading, then
										// both the options popup and the bullet list are closed.
										bulletDatabase.readExtraParams(selected);
										
										loadBullet(selected);
										optionsDialog.cancel();
										dialog.cancel();
										break;
									case 1: // Clone
										// After a database change, the shared list is cleared and
										// refilled from the database, and the adapter is notified
										// so the dialog shows the new rows.
										bulletDatabase.cloneBullet2(selected);
										profileChanged = true;
										
										bullets.clear();
										bullets.addAll(bulletDatabase.readAllBullets());
										
										((ItemListAdapter)listView.getAdapter()).notifyDataSetChanged();
										
										break;
									case 2: // Delete
										// Deleting is refused while one bullet or fewer remains,
										// so the list is never emptied and bullets.get(0) below
										// always exists.
										if (bullets.size() <= 1)
											break;
									
										bulletDatabase.deleteBullet2(selected);
										profileChanged = true;
										
										bullets.clear();
										bullets.addAll(bulletDatabase.readAllBullets());
										
										((ItemListAdapter)listView.getAdapter()).notifyDataSetChanged();
										// If the deleted bullet was the profile's own, the first
										// remaining bullet is loaded in its place, and the list
										// marks that one as selected.
										if (selected.sourceId == editedProfile.bulletId)
										{
											Ammunition firstBullet = bullets.get(0);
											bulletDatabase.readExtraParams(firstBullet);
											loadBullet(firstBullet);
											
											((ItemListAdapter)listView.getAdapter()).selectedIndex = editedProfile.bulletId;
										}
										
										break;

									// Makes the tapped bullet the reference zero. It stores its id
									// as main_bullet_id in the params table, updating the existing
									// row or inserting one when the update matched none. It then
									// shifts every bullet's zero offsets by the tapped bullet's
									// offsets.
									case 3: // Set other zeroing
									{
										LogHelper.logMessage("BulletBase", String.format("writeMainBulletID(): bulletID: %d", selected.sourceId));
										SQLiteDatabase db = bulletDatabase.getWritableDatabase();
										
										ContentValues values = new ContentValues();
										values.put("param_value", Integer.toString(selected.sourceId));
										if (db.update("params", values, "param_name= ?", new String[]{"main_bullet_id"}) == 0)
										{
											ContentValues newValues = new ContentValues();
											newValues.put("param_name", "main_bullet_id");
											newValues.put("param_value", Integer.toString(selected.sourceId));
											db.insert("params", null, newValues);
										}
										
										// Shift all zero offsets so that the selected bullet becomes the zero
										db.execSQL(String.format(Locale.ENGLISH, "UPDATE %s SET %s = %s + %f", "bullets",
												"zero_offset_x", "zero_offset_x", -selected.zeroOffsetX));
										db.execSQL(String.format(Locale.ENGLISH, "UPDATE %s SET %s = %s + %f", "bullets",
												"zero_offset_y", "zero_offset_y", -selected.zeroOffsetY));
										db.close();
									}
										profileChanged = true;
										
										bulletDatabase.loadAllBullets(bullets);
										
										((ItemListAdapter)listView.getAdapter()).notifyDataSetChanged();
										
										((ItemListAdapter)listView.getAdapter()).zeroIndex = bulletDatabase.readMainBulletId();
										break;
									case 4:  // Copy to another base
										// Lets the user pick another bullet base and copies the
										// tapped bullet into it. The dialog, listView and adapter
										// declared in this case shadow the outer ones, so
										// cancelling here closes only this picker.
										final ArrayList<RankedName> zones = BulletBaseHelper.listBulletBases(appState);					
										
										LayoutInflater inflater = getLayoutInflater();
										View dialogLayout = inflater.inflate(R.layout.custom_listview, null);
										
										final Dialog dialog = new Dialog(activity, R.style.CustomDialog);
										dialog.setContentView(dialogLayout);
										ListView listView = (ListView)dialog.findViewById(R.id.listView1);
										
										RankedNameAdapter adapter = new RankedNameAdapter(activity, R.layout.spinner_dropdown_item, zones);
										listView.setAdapter(adapter);
										
										listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					
											@Override
											public void onItemClick(AdapterView<?> parent,
													View view, int position, long id) {
												RankedName option = zones.get(position);
										
												bulletDatabase.copyBulletTo(selected, option, activity);
												
												dialog.cancel();
												
											}
										});
										
										dialog.setCanceledOnTouchOutside(true);
										dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
										dialog.getWindow().setGravity(Gravity.TOP|Gravity.LEFT);
										dialog.show();		

										
										optionsDialog.cancel();
										break;
									default:
										break;									
									}
									optionsDialog.cancel();
								}
								
							});					
							
							optionsDialog.setCanceledOnTouchOutside(true);
							
							// The popup is 480 units scaled by dpiScale; a dpiScale of 2 gives 960
							// px.
							int popupWidth = (int)(480 * appState.dpiScale);		
					
							optionsDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
							optionsDialog.getWindow().setGravity(Gravity.TOP|Gravity.LEFT);
							WindowManager.LayoutParams params = optionsDialog.getWindow().getAttributes();
							
							int[] location = new int[2];
							view.getLocationOnScreen(location);
							
							// x lines up the popup's right edge with the row's right edge. y
							// places it 20 px below the row's middle. Example: a row at (0, 500)
							// that is 1080 wide and 100 high, with width 960, gives x=120 and
							// y=570.
							params.x = location[0] - popupWidth + view.getMeasuredWidth();
							params.y = (int)(location[1] + view.getMeasuredHeight() * 0.5f + 20);				
							// The size and position are applied after show, once the window
							// exists.
							optionsDialog.show();		
							optionsDialog.getWindow().setLayout(popupWidth, WindowManager.LayoutParams.WRAP_CONTENT);
							optionsDialog.getWindow().setAttributes(params);
						}
						
					});
					
					Button buton = (Button)dialogLayout.findViewById(R.id.bulletBaseButton);
					buton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
							// Opens BulletBaseActivity in mode 0; the chosen bullet comes back to
							// onActivityResult under request code 1.
							Intent intent = new Intent(activity, BulletBaseActivity.class);
						    
							Bundle bundle = new Bundle();		    
							bundle.putInt("mode", 0);
							intent.putExtras(bundle);
					        
							startActivityForResult(intent, 1);
							dialog.cancel();							

						}
					});					
					
					buton = (Button)dialogLayout.findViewById(R.id.addBulletButton);
					buton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
							// Adds a bullet with reset default values to the database and
							// refreshes the list; it is not loaded into the form.
							Ammunition bullet = new Ammunition();
							bullet.reset();
							
							bulletDatabase.insertBullet(bullet, false);
							profileChanged = true;
							
							bullets.clear();
							bullets.addAll(bulletDatabase.readAllBullets());
							
							((ItemListAdapter)listView.getAdapter()).notifyDataSetChanged();
						}
					});						
					
					dialog.show();

			}
		});
		
		final ProfileActivity activity = this;
		buton = thermoButton; 
		buton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens an editor for the temperature-to-velocity table. The changes reach
				// editedProfile only through the accept button; cancelling the dialog leaves the
				// tables as they were.
				LayoutInflater inflater = getLayoutInflater();
				View dialogLayout = inflater.inflate(R.layout.dialog_thermo, null);
				
				final Dialog dialog = new Dialog(activity, R.style.CustomDialog);
				dialog.setContentView(dialogLayout);
				
				TextView textView = (TextView)dialogLayout.findViewById(R.id.dialog_thermo_tempTextView);
				textView.setText(String.format("%s (%s)", getString(R.string.thermo_temperature), Units.temperatureUnit));
				
				textView = (TextView)dialogLayout.findViewById(R.id.dialog_thermo_velocityTextView);
				textView.setText(String.format("%s (%s)", getString(R.string.thermo_velocity), Units.velocityUnit));
				
				TableLayout table = (TableLayout)dialogLayout.findViewById(R.id.thermoTable);
				
				final ArrayList<EditText> temperatures = new ArrayList<EditText>();
				final ArrayList<EditText> velocities = new ArrayList<EditText>();
				
				// The dialog always has five rows; stored table entries fill them from the top by
				// index.
				addThermoRow(table, temperatures, velocities);
				addThermoRow(table, temperatures, velocities);
				addThermoRow(table, temperatures, velocities);
				addThermoRow(table, temperatures, velocities);
				addThermoRow(table, temperatures, velocities);
				
				if (editedProfile.velocityTable != null)
					for (int i = 0; i < editedProfile.velocityTable.length; i++)
					{
						// temperatureTable pairs with velocityTable by index.
						temperatures.get(i).setText(Units.formatCelsiusToFahrenheit(editedProfile.temperatureTable[i]));
						velocities.get(i).setText(Units.formatFeet(editedProfile.velocityTable[i]));						
					}					
				
				Button buton = (Button)dialogLayout.findViewById(R.id.dialog_thermo_acceptButton);
				buton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Rows are read in table order. Any row whose velocity or temperature
						// fails to parse is dropped as a pair, so the two lists stay aligned. For
						// example, with rows 2 and 4 blank, three pairs remain.
						ArrayList<Float> velocities_f = new ArrayList<Float>();
						ArrayList<Float> temperatures_f = new ArrayList<Float>();						

						for (int i = 0; i < temperatures.size(); i++)
						{
							try {
								float data = (float) Units.parseFeetToMeters(velocities.get(i).getText().toString());	
								
								float temp = (float) Units.parseTemperatureToCelsius(temperatures.get(i).getText().toString());
								velocities_f.add(data);
								temperatures_f.add(temp);
							}  catch (Exception e) {
								continue;
							}

						}

						// Both tables are replaced by the parsed rows, then sorted together by
						// temperature so each velocity stays with its own temperature.
						editedProfile.velocityTable = toFloatArray(velocities_f);
						editedProfile.temperatureTable = toFloatArray(temperatures_f);
						
						// temperatureTable is passed as the key array, with velocityTable alongside.
						ArrayUtils.sortByKey(editedProfile.temperatureTable, editedProfile.velocityTable);						

						dialog.cancel();
					}
				});						
				
				
				dialog.show();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    
	    // Request code 1 comes from the bullet base button in the bullet dialog; a cancelled
	    // activity returns no data and is ignored.
	    if (requestCode == 1) {
	    	if (data == null)
	    		return;
	    	
	        Bundle b = data.getExtras();
	        Ammunition bullet = b.getParcelable("bullet");	
	        if (bullet != null)
	        {
	        	// The returned bullet takes the profile's current bullet id, so loading it
	        	// overwrites the form values but keeps the link to the same database row.
	        	bullet.sourceId = editedProfile.bulletId;
	        	loadBullet(bullet);
	        }
	    }
	}	
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Recreates the activity if the theme was changed while this screen was in the background.
		App.recreateIfThemeChanged(this);
	}	
	
	@Override
	public void onPause()
	{
		super.onPause();
	}		

	@Override
	public void onBackPressed()	{
		// Parses the form. Then it asks to save when the result differs from the active profile,
		// when the database was changed, or when the form could not be parsed at all.
		readFormIntoProfile();
		
		// Starting at true means invalid form data still opens the dialog, where "yes" reports the
		// error.
		boolean modified = true;
		
		if (editedProfile == null)
		{
			// Invalid form data is reported by the save dialog
		} else
		{
		
			BallisticProfile a = appState.activeProfile;
			BallisticProfile p = editedProfile;
			// Most fields must match exactly. The zero offsets may differ by up to 0.001 and still
			// count as unchanged; for example, 0.5000 and 0.5004 match. Arrays.equals also treats
			// two null tables as equal.
			modified = !(a.name.equals(p.name) &&
			a.annotation.equals(p.annotation) &&
			a.dragFunc.equals(p.dragFunc) &&
			a.velocity == p.velocity &&
			a.velocity2 == p.velocity2 &&
			a.mass == p.mass &&
			a.massUnits == p.massUnits &&
			a.ballisticCoefficient == p.ballisticCoefficient &&
			a.zeroRange == p.zeroRange &&

			a.sightHeight == p.sightHeight &&
			a.sightOffset == p.sightOffset &&
			a.dragFuncType == p.dragFuncType &&

			a.temperature == p.temperature &&
			a.pressure == p.pressure &&
			a.altitude == p.altitude &&
			a.humidity == p.humidity &&					

			Math.abs(a.zeroOffsetX - p.zeroOffsetX) <= 0.001 &&
			Math.abs(a.zeroOffsetY - p.zeroOffsetY) <= 0.001 &&
			a.zeroOffsetUnit == p.zeroOffsetUnit &&
			a.isAdvanced == p.isAdvanced &&
			a.calcDerivation == p.calcDerivation &&
			a.calcAeroJump == p.calcAeroJump &&
			a.calcCoriolis == p.calcCoriolis &&
			a.twistRate == p.twistRate &&
			a.twistUnits == p.twistUnits &&
			a.diameter == p.diameter &&
			a.length == p.length &&
			Arrays.equals(a.temperatureTable, p.temperatureTable) &&
			Arrays.equals(a.velocityTable, p.velocityTable) &&
			a.bulletName.equals(p.bulletName) &&
			a.bulletId == p.bulletId &&
			a.thermoOn == p.thermoOn &&
			a.thermoEnvBind == p.thermoEnvBind);
		}	

	    
	    // Either a form change or a database change from the bullet dialog leads to the save
	    // prompt; otherwise the activity closes at once.
	    if (modified || profileChanged)
	    {
			View optionsView = null;
	    
			final Dialog dialog = new Dialog(this, R.style.CustomDialog);

		    LayoutInflater inflater = this.getLayoutInflater();
		    optionsView = inflater.inflate(R.layout.dialog_delete_profile, null);		    
		    dialog.setContentView(optionsView);	
		    
		    TextView textView = (TextView) optionsView.findViewById(R.id.dialog_delete_profile_TextView);
			textView.setText(getString(R.string.message_save_changes));
			
			Button buton = (Button) optionsView.findViewById(R.id.dialog_delete_profile_yes_button);
			// Save runs its checks in order, and the first failure shows a toast and keeps the
			// editor open: characters in the name, then a clash with another profile's name, then
			// value ranges, then the model's own refresh.
			buton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.cancel();
					
					if (editedProfile == null)
						Toast.makeText(ProfileActivity.this, 
								getString(R.string.message_profile_editor_incorrect_data), Toast.LENGTH_LONG).show();
					else
					{
						String errString = "";
										
						
						String testString = editedProfile.name;
						// Characters that cannot appear in the profile name, which is also used as
						// a folder and file name.
						char[] symbols = new char[]{'/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':', '\u007f'};
						// On Android the default charset is UTF-8. Every listed character is below
						// 0x80 and so encodes as a single identical byte. Bytes of multi-byte
						// characters are negative as Java bytes and can never match one.
						byte[] bytes = testString.getBytes();
						
						boolean hasIncorrectSymbols = false;
						
						testing:
						for (byte b : bytes)
						{
							for (char c : symbols)
							{
					            if ((byte)c == b)
					            {
					                hasIncorrectSymbols = true;
					                break testing;
					            }
							}
						}						
						
						if (hasIncorrectSymbols)
	    					Toast.makeText(ProfileActivity.this, 
			    					getString(R.string.message_profile_editor_wrong_profilename), Toast.LENGTH_LONG).show();	
						else
						{
							// Check name of profile
							if (!appState.activeProfileName.equals(editedProfile.name) && 
								appState.profileNames.contains(editedProfile.name))
								Toast.makeText(ProfileActivity.this, 
				    					getString(R.string.message_profile_editor_already_exists), Toast.LENGTH_LONG).show();
							else
							{		
								// Check data validity
								BallisticProfile profile = editedProfile;
								// Holds the string resource of the first field out of range, or 0
								// if all pass. Ranges are in the profile's stored units. Example:
								// velocity 800 with coefficient 0 reports the coefficient, because
								// velocity is checked first and passes.
								int invalidField = 0;
								
								if (profile.velocity < 1.0 || profile.velocity > 5000.0)
									invalidField = R.string.velocity;
								else if (profile.ballisticCoefficient < 0.0001 || profile.ballisticCoefficient > 3.0)
									invalidField = R.string.bc;
								else if (profile.temperature < -100.0 || profile.temperature > 150.0)
									invalidField = R.string.temperature;
								else if (profile.pressure < 300.0 || profile.pressure > 1500.0)
									invalidField = R.string.pressure;
								else if (profile.humidity < 0.0 || profile.humidity > 100.0)
									invalidField = R.string.humidity;
								else if (profile.altitude < -1500.0 || profile.altitude > 15000.0)
									invalidField = R.string.altitude;
								else if (profile.isAdvanced && (profile.length < 1.0 || profile.length > 1000.0))
									invalidField = R.string.profile_activity_bullet_length;
								else if (profile.isAdvanced && (profile.diameter < 1.0 || profile.diameter > 100.0))
									invalidField = R.string.profile_activity_bullet_diameter;
								else if (profile.zeroRange < 0.1)
									invalidField = R.string.zeroRange;
								
								errString = invalidField == 0 ? null :
										appState.context.getString(R.string.message_profile_editor_incorrect_data)
										+ ":\n" + appState.context.getString(invalidField);
								
								if (errString != null)
									Toast.makeText(ProfileActivity.this, 
					    					errString, Toast.LENGTH_LONG).show();	    			
								else						
					    		{
					    			// On success, the database is reopened at the folder for the
					    			// possibly new name and the profile row is saved. That name is
					    			// then made the active profile, and the activity finishes
					    			// through super.onBackPressed. Calling onBackPressed on this
					    			// class would open this dialog again.
					    			if (appState.refreshProfile2(appState.activeProfile, editedProfile))
					    			{
					    				// A renamed profile's base was moved into its new folder.
					    				File dir = new File(appState.profilesDir, editedProfile.name);
					    				if (bulletDatabase != null)
					    					bulletDatabase.close();
					    				bulletDatabase = new BulletBaseHelper(ProfileActivity.this, new File(dir, editedProfile.name + ".db").getAbsolutePath(), 1);
					    				saveProfileToDatabase();
					    				appState.setActiveBallisticProfile2(editedProfile.name);	
					    				
					    				ProfileActivity.super.onBackPressed();
					    			}
					    			else
					    				Toast.makeText(ProfileActivity.this, 
					    						getString(R.string.message_profile_editor_incorrect_data),
					    						Toast.LENGTH_LONG).show();			    				
					    		}
							}
						}			    		
					}					
				}

			});
			
			// Discarding deletes the database and copies the backup taken in onCreate back over
			// it. This undoes every bullet change from this session, including those from
			// saveProfileToDatabase. Errors are logged and the activity still closes.
			buton = (Button) optionsView.findViewById(R.id.dialog_delete_profile_no_button);
			buton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.cancel();
					
					try {																		
						databaseFile.delete();
						
						BallisticModel.copyFile(backupFile, databaseFile);
					} catch (Exception e) {
						LogHelper.logMessage("ProfileActivity", "Cannot restore bullet base from backup");
						LogHelper.logException(e);
					}
					
					ProfileActivity.super.onBackPressed();
				}

			});
			
			
			// The prompt sits near the bottom center, raised by 200 units scaled by dpiScale; a
			// dpiScale of 1.5 gives 300 px.
			Window window = dialog.getWindow();
			window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			WindowManager.LayoutParams params = window.getAttributes();
		    params.x = 0;
		    params.y = (int)(200.0f * appState.dpiScale);
	
		    window.setAttributes(params);		    
		    		    
			dialog.show();
	    } else
	    	super.onBackPressed();
	}
	
	/**
	 * Parses every form field into editedProfile, creating a new profile if the previous parse had
	 * set it to null. Any exception, or an empty bullet name, leaves editedProfile null. Fields
	 * not on the form (tables, bulletId) keep their earlier values, or the defaults of a new
	 * BallisticProfile after a null.
	 */
	public final void readFormIntoProfile()
	{
		try
		{
			if (editedProfile == null)
				editedProfile = new BallisticProfile();

			editedProfile.velocity = Units.parseFeetToMeters(velocityEditText.getText().toString());
			// Without the difference box, velocity2 copies velocity; equal velocities in turn
			// leave the box unticked when the form is refilled.
			editedProfile.velocity2 = velocityDiffCheckBox.isChecked() ? 
					Units.parseFeetToMeters(velocity2EditText.getText().toString()) : editedProfile.velocity;
	        
			editedProfile.massUnits = massUnitsSpinner.getSelectedItemPosition();
	        editedProfile.mass = Units.parseMassUnit(massEditText.getText().toString(), editedProfile.massUnits);
	        editedProfile.ballisticCoefficient = Double.parseDouble(bcEditText.getText().toString());
	        editedProfile.sightHeight = Units.parseInchesToCm(sightHeightEditText.getText().toString());
	        editedProfile.sightOffset = Units.parseInchesToCm(sightOffsetEditText.getText().toString());
	        // The zero range must be parsed before the zero offsets, because their angular
	        // conversion depends on it.
	        editedProfile.zeroRange = Units.parseYardsToMeters(zeroRangeEditText.getText().toString());
	        editedProfile.name =  profileNameEditText.getText().toString();
	        editedProfile.name = editedProfile.name.trim();
	        editedProfile.annotation =  annotationEditText.getText().toString();
	        
	        // The spinner position indexes appState.activeDragFunctions, the list its adapter
	        // shows. With no selection the position is -1, get throws, and the profile becomes
	        // null.
	        int pos = dragFuncSpinner.getSelectedItemPosition();
	        NameIndexPair pair = appState.activeDragFunctions.get(pos);	
	        
	    	editedProfile.dragFunc = pair.name;
	    	editedProfile.dragFuncType = pair.index;
	        editedProfile.temperature = Units.parseTemperatureToCelsius(temperatureEditText.getText().toString());
	        editedProfile.pressure = Units.parsePressureUnit(pressureEditText.getText().toString());
	        editedProfile.altitude = Units.parseAltitudeToMeters(altitudeEditText.getText().toString());
	        editedProfile.humidity = Double.parseDouble(humidityEditText.getText().toString());
	        
	        editedProfile.zeroOffsetUnit = offsetUnitsSpinner.getSelectedItemPosition();
	        editedProfile.zeroOffsetX = Units.parseAngularDistance(zeroOffsetXEditText.getText().toString(), editedProfile.zeroOffsetUnit, editedProfile.zeroRange); 
	        editedProfile.zeroOffsetY = Units.parseAngularDistance(zeroOffsetYEditText.getText().toString(), editedProfile.zeroOffsetUnit, editedProfile.zeroRange);
	        // Direction is stored as the twist rate's sign. For example, a left twist of 10 in the
	        // selected unit is stored as the negative of that converted length.
	        double twistDirectionSign = twistDirectionSpinner.getSelectedItemPosition() == 1 ? 1.0 : -1.0;
	        
	        // Advanced
	        editedProfile.diameter = Units.parseZeroRangeToMeters(bulletDiameterEditText.getText().toString());	        	        
	        editedProfile.length = Units.parseHeight(bulletLengthEditText.getText().toString());
			editedProfile.twistUnits = twistUnitsSpinner.getSelectedItemPosition();
	        editedProfile.twistRate = twistDirectionSign * Units.parseLengthUnit(twistRateEditText.getText().toString(), editedProfile.twistUnits);
	        editedProfile.isAdvanced = advancedCheckBox.isChecked();

	        editedProfile.calcDerivation = calculateDerivationCheckBox.isChecked();
	        editedProfile.calcAeroJump = calculateAeroJumpCheckBox.isChecked();
	        editedProfile.calcCoriolis = calculateCoriolisCheckBox.isChecked();
	        
	        // Thermo
	        editedProfile.thermoOn = thermoCheckBox.isChecked();
	        editedProfile.thermoEnvBind = thermoEnvBindingCheckBox.isChecked();
	        editedProfile.bulletName = bulletNameEditText.getText().toString().trim();
	        // An empty bullet name also counts as invalid, even when every number parsed.
	        if (editedProfile.bulletName.equals(""))
	        	editedProfile = null;
		} catch (Exception ex)
		{
			LogHelper.logException(ex);
			editedProfile = null;
		}		
	}
	
	/**
	 * Writes editedProfile into its bullet row, opening the active profile's database first if no
	 * helper exists yet. The local databaseFile shadows the field but points to the same path.
	 * Callers must check editedProfile for null before calling.
	 */
	public final void saveProfileToDatabase()
	{
		if (bulletDatabase == null)
		{
			File dir = new File(appState.profilesDir, appState.activeProfile.name);
			File databaseFile = new File(dir, appState.activeProfile.name + ".db");
			bulletDatabase = new BulletBaseHelper(this, databaseFile.getAbsolutePath(), 1);
		}
			
	    bulletDatabase.updateBulletFromBallisticProfile(editedProfile);
	}
	
    /**
     * Each of the three checkbox handlers recomputes visibility from the current state of all
     * three boxes, so clicking them in any order gives the same result.
     */
    public void onAdvancedCheckBoxClick(View v)	    
    {
    	updateViewVisibility(advancedCheckBox.isChecked(), thermoCheckBox.isChecked(), velocityDiffCheckBox.isChecked());
    }
    	
    public void onThermoCheckBoxClick(View v)
    {
    	updateViewVisibility(advancedCheckBox.isChecked(), thermoCheckBox.isChecked(), velocityDiffCheckBox.isChecked());
    }

	public void onVelocityDiffCheckBoxClick(View v) {
		updateViewVisibility(advancedCheckBox.isChecked(), thermoCheckBox.isChecked(), velocityDiffCheckBox.isChecked());
	}
	
    /**
     * These views are assigned from the layout in onCreate, alongside the fields declared at the
     * top.
     */
    public TextView velocityTextView;
    public EditText velocityEditText;
    public EditText velocity2EditText;
    public TextView massTextView;
    public EditText massEditText;
    
    public EditText bcEditText;
    public TextView sightHeightTextView;
    public EditText sightHeightEditText;
    public TextView sightOffsetTextView;
    public EditText sightOffsetEditText;
    public TextView zeroRangeTextView;
    public EditText zeroRangeEditText;
    
    public EditText profileNameEditText;
    public EditText annotationEditText;
 	public TextView temperatureTextView;
	public TextView pressureTextView;
	public TextView altitudeTextView;   

}

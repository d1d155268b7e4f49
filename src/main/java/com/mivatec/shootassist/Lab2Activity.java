/*
 * Screen that compares two shots and builds a range table one column at a time. The fields without
 * a 2 suffix, with their own environment and drag tables, fix the zero angle, and the fields
 * suffixed 2 are flown from that angle by BallisticMath.calculateTrajectory. Each Calc press
 * followed by a quantity choice appends one TrajectoryData, its quantity code, click values and
 * name to parallel lists. buildTableData turns those lists into a string grid kept in tableCells,
 * and renderTable draws it with a separate range column and a header copy that appears once the
 * header scrolls away. onDestroy writes the lists and panel states into a DataFragment, and
 * onCreate reads them back.
 */
package com.mivatec.shootassist;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.mivatec.shootassist.mySpinner.mySpinner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.BallisticMath;
import unnamed.ItemListAdapter;
import unnamed.PrefixedSpinnerAdapter;
import unnamed.GridOverlayView;
import unnamed.LocaleHelper;
import unnamed.ViewUtils;
import unnamed.ArrayUtils;
import unnamed.BallisticProfile;
import unnamed.TrajectoryData;
import unnamed.Ammunition;
import unnamed.BulletBaseHelper;
import unnamed.NameIndexPair;
import unnamed.LogHelper;
import unnamed.BallisticModel;
import unnamed.DataFragment;
import unnamed.ReticleHelper;
import unnamed.Units;

// Activity Class
public class Lab2Activity extends Activity {
	/**
	 * Found under the tag "data" in onCreate and filled in onDestroy, so the column lists and
	 * panel states outlive a recreation of the activity.
	 */
	DataFragment retainedState;
	/**
	 * Shared model supplying the profile, drag tables, table range and text size, and labels.
	 * onCalcButtonClick overwrites its dragMachTable and dragCdTable for each shot it computes.
	 */
	BallisticModel settings;
	/**
	 * Taken from settings.activeProfile in onCreate and used only to fill the form there.
	 */
	private BallisticProfile currentProfile;
	/**
	 * Reassigned by each showBulletSelection call to the active profile's bullet file; the list's
	 * click handler reads extra bullet parameters through it.
	 */
	BulletBaseHelper bulletDatabase;
	/**
	 * Shown alternately with labScrollView: Show table brings this up and hides the form, while
	 * Back and onBackPressed do the reverse.
	 */
	ViewGroup labTableView;
	ScrollView labScrollView;
	
	/**
	 * Fields without a 2 suffix describe the first shot, whose inputs produce the zero angle.
	 * columnNameEditText supplies the text appended to a new column's header.
	 */
	public EditText velocityEditText, bcEditText, angleEditText, sightHeightEditText, zeroRangeEditText, massEditText, columnNameEditText;
	EditText sightOffsetEditText, windSpeedEditText, windAngleEditText;
	public TextView velocityTextView, massTextView, sightHeightTextView, zeroRangeTextView, temperatureTextView, pressureTextView, altitudeTextView, windSpeedTextView;
	
	/**
	 * Fields with a 2 suffix describe the second shot, whose trajectory fills each new column.
	 */
	public EditText velocity2EditText, bc2EditText, mass2EditText;
	public TextView velocity2TextView, mass2TextView, temperature2TextView, pressure2Label, altitude2Label;
	
	/**
	 * Unsuffixed environment fields feed the first shot's air density and stability; the fields
	 * suffixed 2 feed the second shot's.
	 */
	EditText temperatureEditText, pressureEditText, altitudeEditText, humidityEditText;
	EditText temperature2EditText, pressure2EditText, altitude2EditText, humidity2EditText;
	EditText bulletLengthEditText, bulletDiameterEditText;
	EditText bulletLength2EditText, bulletDiameter2EditText;
	/**
	 * One twist rate, unit and direction serve both shots. latitudeEditText and azimuthEditText
	 * reach the trajectory call; the fields suffixed 2 are only parsed.
	 */
	EditText twistRateEditText, latitudeEditText, azimuthEditText, latitude2EditText, azimuth2EditText;
	/**
	 * Zero offsets written in the unit chosen in offsetUnitsSpinner and converted with the zero
	 * range when read or written.
	 */
	EditText zeroOffsetXEditText, zeroOffsetYEditText;
	/**
	 * Click values in the unit chosen in clickUnitsSpinner; each added column keeps the pair that
	 * was in force when Calc was pressed.
	 */
	EditText xClickEditText, yClickEditText;
	
	/**
	 * dragFuncSpinner lists dragFunctionsA and dragFunc2Spinner lists dragFunctionsB, so the two
	 * shots can use different drag functions.
	 */
	public mySpinner dragFuncSpinner, dragFunc2Spinner, clickUnitsSpinner, offsetUnitsSpinner;

	/**
	 * The three calculate boxes are passed as flags to the zero and trajectory math; the other
	 * three toggle visibility of form panels.
	 */
	public CheckBox calculateDerivationCheckBox, calculateAeroJumpCheckBox, calculateCoriolisCheckBox, advancedCheckBox;
	public CheckBox currentParamsCheckBox, zeroingParamsCheckBox;

	mySpinner twistDirectionSpinner;
	mySpinner twistUnitsSpinner;
	
	/**
	 * Every view that advancedCheckBox shows or hides together.
	 */
	ArrayList<View> advancedViews;
	/**
	 * True for 2000 ms after a first Back press on the form; a second press inside that window
	 * lets the activity finish.
	 */
	boolean exitPending;
	/**
	 * Stability of the first and second shot, recomputed by updateGyroOne, updateGyroTwo and
	 * onCalcButtonClick, and handed on to the zero angle and the trajectory.
	 */
	double gyroResult, gyro2Result;
	/**
	 * Starts at 0 for the form and is re-read from angleEditText on each Calc press.
	 */
	private double launchAngle = 0;
	
	/**
	 * Parallel lists with one entry per table column in the order added: entry q of each describes
	 * column q+1. dragModels holds the quantity position picked in the dialog, 0 to 12.
	 */
	List<TrajectoryData> shotResults = new ArrayList<TrajectoryData>();
	List<Integer> dragModels = new ArrayList<Integer>();
	List<String> columnNames = new ArrayList<String>();
	// mach / drag coefficient tables of the selected bullets: 4 and 3 for the first shot, 2 and 1 for the second
	float[] primaryCurve4, primaryCurve3, primaryCurve2, primaryCurve1;
	/**
	 * Set from the wind fields on each Calc press and passed to the trajectory of the column being
	 * added.
	 */
	float windSpeed = 0;
	float windAngle = 0;
	ArrayList<Double> xClickValues = new ArrayList<Double>();
	ArrayList<Double> yClickValues = new ArrayList<Double>();
	
	/**
	 * Defaults that onCreate replaces with the theme's table colour attributes.
	 */
	public int tableTextColor = 0xFFFFFFFF;
	public int tableLineColor = 0xFFFFFFFF;
	public int tableBackground2Color = 0x44FFFFFF;
	public int tableBackground1Color = 0xFF252526;
	public int tableHeadBackgroundColor = 0xFF662526;
	
	/**
	 * Header of the range column; onCreate rebuilds it with the distance unit on a second line.
	 */
	public String rangeLabel = "RANGE";
	
	/**
	 * Labels of the quantity dialog. A label's position is the quantity code stored in dragModels
	 * and switched on in buildTableData and the click handler, so their order must match both.
	 */
	public String[] quantityNames = new String[] {"MOA", "MRAD", "POI", "Velocity", "Time", "Energy", "WMOA", "WMRAD", "WPOI", "Click", "WClick", "Y dashes", "X dashes"};
	/**
	 * Header prefixes indexed by the same quantity code; buildTableData appends the column's own
	 * name to the prefix.
	 */
	public String[] columnUnitNames = new String[] {"MOA", "MRAD", "POI", "Velocity", "Time", "Energy", "WMOA", "WMRAD", "WPOI", "Click", "WClick", "Y dashes", "X dashes"};

	/**
	 * Bound to the same layout id as labScrollView.
	 */
	ScrollView labScrollViewAlt;
	
	/**
	 * Begin as copies of settings.activeDragFunctions; the applyBullet methods rebuild them, so
	 * each spinner's list can change on its own.
	 */
	ArrayList<NameIndexPair> dragFunctionsA = new ArrayList<NameIndexPair>();
	ArrayList<NameIndexPair> dragFunctionsB = new ArrayList<NameIndexPair>();
	
	/**
	 * Window y of the table view, taken in renderTable; the vertical scroll listener subtracts it
	 * from the static header's screen y.
	 */
	int scrollOffset = 0;
	
	/**
	 * The static header scrolls with the table, and the float header is an identical copy shown
	 * over it once the static one has left view.
	 */
	ViewGroup staticHeadLayout, floatHeadLayout;
	HorizontalScrollView floatHeadScroll, staticHeadScroll;
	TableLayout floatHeadTable;
	FrameLayout tableViewPane;
	GridOverlayView tableView;
	/**
	 * Kept so the next renderTable can remove the previous listener before adding a new one,
	 * leaving one of each registered however often the table is redrawn.
	 */
	ViewTreeObserver.OnScrollChangedListener verticalScrollListener, horizontalScrollListener;
	
	
	/**
	 * Super receives the context wrapped by LocaleHelper, so resources of this activity resolve
	 * through that wrapper.
	 */
	@Override protected void attachBaseContext(Context newBase) { super.attachBaseContext(LocaleHelper.wrapContext(newBase)); }
	/**
	 * App.recreateIfThemeChanged runs on each resume; a recreation passes through onDestroy and
	 * onCreate, which carry the table over in the DataFragment.
	 */
	@Override public void onResume() { super.onResume(); App.recreateIfThemeChanged(this); }
	/**
	 * Back first closes the table view and returns to the form; only from the form does it count
	 * toward leaving the screen.
	 */
	@Override public void onBackPressed() {
		if (labTableView.getVisibility() == View.VISIBLE) {
			labTableView.setVisibility(View.INVISIBLE);
			labScrollView.setVisibility(View.VISIBLE);
			return; 
		}
		
		// Two presses within 2000 ms are needed to leave: the first only arms exitPending and
		// shows a message.
		if (exitPending) {
			super.onBackPressed();
		} else {
			exitPending = true;
			Toast toast = Toast.makeText(this, getResources().getText(R.string.mainmenu_exit_message), Toast.LENGTH_SHORT);
			toast.show();
			// The flag is cleared after 2000 ms, so a later single press shows the message again.
			new Handler().postDelayed(new Runnable() {
				@Override public void run() {
					exitPending = false;
				}	
			}, 2000);
		}	
	}
	
	/**
	 * Shows or hides one parameter panel to match the box; onDestroy records the box state so a
	 * recreation restores the panel.
	 */
	public void onCurrentParamsCheckBoxClick(View view) {
		CheckBox checkBox = (CheckBox)view;
		findViewById(R.id.currentParamsLayout).setVisibility(checkBox.isChecked()? View.VISIBLE: View.GONE);
	}

	public void onZeroingParamsCheckBoxClick(View view) {
		CheckBox checkBox = (CheckBox)view;
		findViewById(R.id.zeroingParamsLayout).setVisibility(checkBox.isChecked()? View.VISIBLE: View.GONE);
	}

	/**
	 * Applies the box state to every view in advancedViews at once.
	 */
	public void onAdvancedCheckBoxClick(View view) {
		CheckBox checkBox = (CheckBox)view;
		ViewUtils.setVisibility(advancedViews, checkBox.isChecked()? View.VISIBLE: View.GONE);
	}
		
	@Override protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView, so the inflated layout
		// and the attribute lookups below see it.
		App.applyTheme(this);
		super.onCreate(savedInstanceState);
		settings = BallisticModel.getInstance(getApplicationContext());
		
		// Each spinner gets its own copy of the active drag functions, because applyBulletToFirst
		// and applyBulletToSecond clear and refill one list without touching the other.
		dragFunctionsA.addAll(settings.activeDragFunctions);
		dragFunctionsB.addAll(settings.activeDragFunctions);
		// Both shots start with the model's current mach and drag coefficient tables; a bullet
		// chosen later replaces the pair of its own shot.
		primaryCurve4 = ArrayUtils.toFloatArray(settings.dragMachTable);
		primaryCurve3 = ArrayUtils.toFloatArray(settings.dragCdTable);
		primaryCurve2 = ArrayUtils.toFloatArray(settings.dragMachTable);
		primaryCurve1 = ArrayUtils.toFloatArray(settings.dragCdTable);
		
		// Header labels put the unit on a second line for table cells and in parentheses for the
		// dialog list.
		rangeLabel = String.format("%s\n(%s)", getString(R.string.range_column_name), Units.distanceUnit);
		
		// Entries are replaced by index, so each stays under the quantity code that buildTableData
		// and the click handler use for it.
		columnUnitNames[0] = getString(R.string.moa_column_name);
		columnUnitNames[1] = getString(R.string.mrad_column_name);
		columnUnitNames[2] = String.format("%s\n(%s)", getString(R.string.poi_column_name), Units.sightHeightUnit);
		columnUnitNames[3] = String.format("%s\n(%s)", getString(R.string.velocity_column_name), Units.velocityUnit);
		columnUnitNames[4] = getString(R.string.time_column_name);
		columnUnitNames[5] = String.format("%s\n(%s)", getString(R.string.energy_column_name), Units.energyUnit);
		columnUnitNames[6] = getString(R.string.wmoa_column_name);
		columnUnitNames[7] = getString(R.string.wmrad_column_name);
		columnUnitNames[8] = String.format("%s\n(%s)", getString(R.string.wpoi_column_name), Units.sightHeightUnit);
		columnUnitNames[9] = getString(R.string.clicks_column_name);
		columnUnitNames[10] = getString(R.string.wclicks_column_name);
		columnUnitNames[11] = getString(R.string.ydash_column_name);
		columnUnitNames[12] = getString(R.string.xdash_column_name);
		
		quantityNames[0] = getString(R.string.moa_quantity_name); 
		quantityNames[1] = getString(R.string.mrad_quantity_name); 
		quantityNames[2] = String.format("%s (%s)", getString(R.string.poi_quantity_name), Units.sightHeightUnit); 
		quantityNames[3] = String.format("%s", getString(R.string.velocity_quantity_name)); 
		quantityNames[4] = getString(R.string.time_quantity_name); 
		quantityNames[5] = String.format("%s", getString(R.string.energy_quantity_name)); 
		quantityNames[6] = getString(R.string.wmoa_quantity_name); 
		quantityNames[7] = getString(R.string.wmrad_quantity_name);
		quantityNames[8] = String.format("%s (%s)", getString(R.string.wpoi_quantity_name), Units.sightHeightUnit);
		quantityNames[9] = getString(R.string.clicks_quantity_name);
		quantityNames[10] = getString(R.string.wclicks_quantity_name);
		quantityNames[11] = getString(R.string.ydashes_quantity_name);
		quantityNames[12] = getString(R.string.xdashes_quantity_name);
		
		setContentView(R.layout.activity_lab2);

		// Before API level O_MR1 the window flag keeps the screen visible over the lock screen;
		// from O_MR1 on the Activity method does the same.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		} else {
			setShowWhenLocked(true);
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// theme
		TypedValue resolvedAttr = new TypedValue();
		Resources.Theme currentTheme = getTheme();
		
		// The same TypedValue is reused for each attribute; its data field holds the resolved
		// colour value copied into the matching field.
		currentTheme.resolveAttribute(R.attr.TableTextColor, resolvedAttr, true);
		tableTextColor = resolvedAttr.data;
		currentTheme.resolveAttribute(R.attr.TableLineColor, resolvedAttr, true);
		tableLineColor = resolvedAttr.data;
		currentTheme.resolveAttribute(R.attr.TableBackground1Color, resolvedAttr, true);
		tableBackground1Color = resolvedAttr.data;
		currentTheme.resolveAttribute(R.attr.TableBackground2Color, resolvedAttr, true);
		tableBackground2Color = resolvedAttr.data;
		currentTheme.resolveAttribute(R.attr.TableHeadBackgroundColor, resolvedAttr, true);
		tableHeadBackgroundColor = resolvedAttr.data;
		
		tableViewPane = (FrameLayout)findViewById(R.id.tableViewPane);
		// The overlay is created in code and added on top of the pane; renderTable later sets its
		// row count and paint colours.
		tableView = new GridOverlayView(getApplicationContext());
		tableViewPane.addView(tableView);

		labScrollView = (ScrollView)findViewById(R.id.lab2ScrollView);
		labTableView = (ViewGroup)findViewById(R.id.lab2_table_view);
		
		currentProfile = settings.activeProfile;
		
		velocityEditText = (EditText)findViewById(R.id.velocityEditText);
		bcEditText = (EditText)findViewById(R.id.bcEditText);
		angleEditText  = (EditText)findViewById(R.id.angleEditText);
		sightHeightEditText = (EditText)findViewById(R.id.SightHeightEditText);
		zeroRangeEditText = (EditText)findViewById(R.id.zerorangeEditText);
		massEditText = (EditText)findViewById(R.id.massEditText);
		windSpeedEditText = (EditText)findViewById(R.id.windSpeedEditText);
		windAngleEditText = (EditText)findViewById(R.id.windAngleEditText);
		columnNameEditText = (EditText)findViewById(R.id.columnNameEditText);
		
		temperatureEditText = (EditText)findViewById(R.id.temperatureEditText);
		pressureEditText = (EditText)findViewById(R.id.pressureEditText);
		altitudeEditText = (EditText)findViewById(R.id.altitudeEditText);
		humidityEditText = (EditText)findViewById(R.id.humidityEditText);
		
		temperature2EditText = (EditText)findViewById(R.id.temperature2EditText);
		pressure2EditText  = (EditText)findViewById(R.id.pressure2EditText);
		altitude2EditText = (EditText)findViewById(R.id.altitude2EditText);
		humidity2EditText  = (EditText)findViewById(R.id.humidity2EditText);

		velocity2EditText = (EditText)findViewById(R.id.velocity2EditText);
		bc2EditText = (EditText)findViewById(R.id.bc2EditText);
		mass2EditText = (EditText)findViewById(R.id.mass2EditText);
		
		zeroOffsetXEditText = (EditText)findViewById(R.id.zeroOffsetXEditText);
		zeroOffsetYEditText = (EditText)findViewById(R.id.zeroOffsetYEditText);
		sightOffsetEditText = (EditText)findViewById(R.id.sightOffsetEditText);
		xClickEditText  = (EditText)findViewById(R.id.xClickEditText);
		yClickEditText  = (EditText)findViewById(R.id.yClickEditText);
		
		twistRateEditText = (EditText)findViewById(R.id.twistRateEditText);
		bulletLengthEditText = (EditText)findViewById(R.id.bulletLengthEditText);
		bulletDiameterEditText = (EditText)findViewById(R.id.bulletDiameterEditText);
		latitudeEditText = (EditText)findViewById(R.id.latitudeEditText);
		azimuthEditText = (EditText)findViewById(R.id.azimuthEditText);
		bulletLength2EditText = (EditText)findViewById(R.id.bulletLength2EditText);
		bulletDiameter2EditText = (EditText)findViewById(R.id.bulletDiameter2EditText);
		latitude2EditText = (EditText)findViewById(R.id.latitude2EditText);
		azimuth2EditText = (EditText)findViewById(R.id.azimuth2EditText);

		velocityTextView = (TextView)findViewById(R.id.velocityTextView);
		massTextView = (TextView)findViewById(R.id.massTextView);
		sightHeightTextView = (TextView)findViewById(R.id.SightHeightTextView);
		zeroRangeTextView = (TextView)findViewById(R.id.zerorangeTextView);
		temperatureTextView = (TextView)findViewById(R.id.temperatureTextView);
		pressureTextView = (TextView)findViewById(R.id.pressureTextView);
		altitudeTextView = (TextView)findViewById(R.id.altitudeTextView);
		windSpeedTextView = (TextView)findViewById(R.id.dialog_table_settings_windSpeedTextView);
		
		velocity2TextView = (TextView)findViewById(R.id.velocity2TextView);
		mass2TextView = (TextView)findViewById(R.id.mass2TextView);
		temperature2TextView = (TextView)findViewById(R.id.temperature2TextView);
		pressure2Label = (TextView)findViewById(R.id.pressure2TextView);
		altitude2Label = (TextView)findViewById(R.id.altitude2TextView);
		
		calculateDerivationCheckBox = (CheckBox)findViewById(R.id.lab2_calculateDerivationCheckBox);
		calculateAeroJumpCheckBox   = (CheckBox)findViewById(R.id.lab2_calculateAeroJumpCheckBox);
		calculateCoriolisCheckBox   = (CheckBox)findViewById(R.id.lab2_calculateCoriolisCheckBox);
		advancedCheckBox = (CheckBox)findViewById(R.id.lab2_advancedCheckBox);
		currentParamsCheckBox = (CheckBox)findViewById(R.id.lab2_currentParamsCheckBox);
		zeroingParamsCheckBox = (CheckBox)findViewById(R.id.lab2_zeroingParamsCheckBox);
		
		// Same layout id as labScrollView, so both fields refer to one view.
		labScrollViewAlt = (ScrollView)findViewById(R.id.lab2ScrollView);
		dragFuncSpinner  = (mySpinner)findViewById(R.id.dragFuncSpinner);
		// The adapter is built over dragFunctionsA, and the applyBullet methods call
		// notifyDataSetChanged on it after changing that list.
		PrefixedSpinnerAdapter adpt = new PrefixedSpinnerAdapter(this, dragFunctionsA);
		adpt.dropDownLayoutId = R.layout.spinner_dropdown_item;
		dragFuncSpinner.setAdapter(adpt);
		
		dragFunc2Spinner = (mySpinner)findViewById(R.id.dragFunc2Spinner);
		PrefixedSpinnerAdapter adpt2 = new PrefixedSpinnerAdapter(this, dragFunctionsB);
		adpt2.dropDownLayoutId = R.layout.spinner_dropdown_item;
		dragFunc2Spinner.setAdapter(adpt2);
				
		clickUnitsSpinner = (mySpinner)findViewById(R.id.clickUnitsSpinner);
		// Click unit positions are passed as unit codes to Units.parseSpeedUnit and
		// formatSpeedUnit, and settings.rangefinderState.focusMode selects one of them.
		ArrayAdapter<String> spinnerAdapter2 = new ArrayAdapter<String>(this, R.layout.spinner_item, ReticleHelper.clickUnitNames);
		spinnerAdapter2.setDropDownViewResource(R.layout.spinner_dropdown_item);
		clickUnitsSpinner.setAdapter(spinnerAdapter2);
		
		// Position is the unit code for Units.parseAngularDistance and is set from the profile's
		// zeroOffsetUnit, so this order must match those codes.
		String[] offsetUnits = new String[] {"MOA", "MRAD", "cm", "inch"};
		offsetUnitsSpinner = (mySpinner)findViewById(R.id.offsetUnitsSpinner);
		spinnerAdapter2 = new ArrayAdapter<String>(this, R.layout.spinner_item, offsetUnits);
		spinnerAdapter2.setDropDownViewResource(R.layout.spinner_dropdown_item);
		offsetUnitsSpinner.setAdapter(spinnerAdapter2);
		
		// Left is position 0 and right position 1; onCalcButtonClick maps 1 to a twist factor of 1
		// and 0 to -1.
		String[] twistDirections = new String[] {getString(R.string.barrel_twist_direction_left), getString(R.string.barrel_twist_direction_right)};
		twistDirectionSpinner = (mySpinner)findViewById(R.id.twistDirectionSpinner);
		spinnerAdapter2 = new ArrayAdapter<String>(this, R.layout.spinner_item, twistDirections);
		spinnerAdapter2.setDropDownViewResource(R.layout.spinner_dropdown_item);
		twistDirectionSpinner.setAdapter(spinnerAdapter2);
		
		twistUnitsSpinner = (mySpinner)findViewById(R.id.twistUnitsSpinner);
		// Position is the unit code for Units.parseLengthUnit and is set from the profile's
		// twistUnits.
		String[] twistUnits = new String[] {"inch", "mm"};
		spinnerAdapter2 = new ArrayAdapter<String>(this, R.layout.spinner_item, twistUnits);
		spinnerAdapter2.setDropDownViewResource(R.layout.spinner_dropdown_item);
		twistUnitsSpinner.setAdapter(spinnerAdapter2);
				
		// The list holds labels, fields, spinners and check boxes of the advanced inputs for both
		// shots, toggled together.
		advancedViews = new ArrayList<View>();
		advancedViews.add(sightOffsetEditText); 
		advancedViews.add(findViewById(R.id.bulletLengthTextView));
		advancedViews.add(findViewById(R.id.bulletDiameterTextView));
		advancedViews.add(findViewById(R.id.zeroOffsetYTextView));
		advancedViews.add(findViewById(R.id.zeroOffsetXTextView));
		advancedViews.add(findViewById(R.id.offsetUnitsTextView));
		advancedViews.add(findViewById(R.id.twistRateTextView));
		advancedViews.add(findViewById(R.id.barrel_twist_rate_unitsTextView));
		advancedViews.add(findViewById(R.id.twistDirectionTextView));
		advancedViews.add(findViewById(R.id.gyroTextView));
		advancedViews.add(findViewById(R.id.gyroEditText));
				
		advancedViews.add(findViewById(R.id.sightOffsetTextView));
		advancedViews.add(findViewById(R.id.latitudeTextView));
		advancedViews.add(findViewById(R.id.azimuthTextView));
		advancedViews.add(findViewById(R.id.latitude2TextView));
		advancedViews.add(findViewById(R.id.azimuth2TextView));
		
		advancedViews.add(findViewById(R.id.gyro2TextView));
		advancedViews.add(findViewById(R.id.gyro2EditText));
		
		advancedViews.add(twistUnitsSpinner);
		advancedViews.add(offsetUnitsSpinner);
		advancedViews.add(twistDirectionSpinner);
		advancedViews.add(twistRateEditText);
		advancedViews.add(bulletLengthEditText);
		advancedViews.add(bulletDiameterEditText);
		advancedViews.add(zeroOffsetXEditText);
		advancedViews.add(zeroOffsetYEditText);
		advancedViews.add(calculateDerivationCheckBox);
		advancedViews.add(calculateAeroJumpCheckBox);
		advancedViews.add(calculateCoriolisCheckBox);
		advancedViews.add(latitudeEditText);
		advancedViews.add(azimuthEditText);
		advancedViews.add(latitude2EditText);
		advancedViews.add(azimuth2EditText);
		
		// Both shots start from the active profile's bullet and environment, formatted into the
		// units shown on the labels.
		velocityEditText.setText(Units.formatFeet(currentProfile.velocity));
		bcEditText.setText(Double.toString(currentProfile.ballisticCoefficient));
		angleEditText.setText(Double.toString(launchAngle));
		sightHeightEditText.setText(Units.formatCmAsInches(currentProfile.sightHeight));
		zeroRangeEditText.setText(Units.formatMetersToYards(currentProfile.zeroRange));
		massEditText.setText(Units.formatGramsToGrains(currentProfile.mass));		
		windSpeedEditText.setText(Units.formatWindSpeed(windSpeed));	
		windAngleEditText.setText(Double.toString(windAngle));
		
		temperatureEditText.setText(Units.formatCelsiusToFahrenheit(currentProfile.temperature));		
		pressureEditText.setText(Units.formatPressureFactor(currentProfile.pressure));
		altitudeEditText.setText(Units.formatDistanceFeet(currentProfile.altitude));
		humidityEditText.setText(Units.formatPlain(currentProfile.humidity));
		
		bulletDiameterEditText.setText(Double.toString(currentProfile.diameter));
		bulletLengthEditText.setText(Double.toString(currentProfile.length));
		bulletDiameter2EditText.setText(Double.toString(currentProfile.diameter));
		bulletLength2EditText.setText(Double.toString(currentProfile.length));
		// Azimuth starts at 0 and latitude at settings.latitude for both shots.
		azimuthEditText.setText(Double.toString(0));
		latitudeEditText.setText(Double.toString(settings.latitude));
		azimuth2EditText.setText(Double.toString(0));
		latitude2EditText.setText(Double.toString(settings.latitude));
		sightOffsetEditText.setText(Units.formatCmAsInches(currentProfile.sightOffset));

		velocityTextView.setText(String.format("%s (%s)", getString(R.string.velocity), Units.velocityUnit));
		massTextView.setText(String.format("%s (%s)", getString(R.string.mass), Units.massUnit));
		sightHeightTextView.setText(String.format("%s (%s)", getString(R.string.sightHeight), Units.sightHeightUnit));
		zeroRangeTextView.setText(String.format("%s (%s)", getString(R.string.zeroRange), Units.zeroRangeUnit));
		temperatureTextView.setText(String.format("%s (%s)", getString(R.string.temperature), Units.temperatureUnit));
		pressureTextView.setText(String.format("%s (%s)", getString(R.string.pressure), Units.pressureUnit));
		altitudeTextView.setText(String.format("%s (%s)", getString(R.string.altitude), Units.altitudeUnit));
		windSpeedTextView.setText(String.format("%s (%s)", getString(R.string.wind_speed), Units.windSpeedUnit));

		velocity2TextView.setText(String.format("%s (%s)", getString(R.string.velocity), Units.velocityUnit));
		mass2TextView.setText(String.format("%s (%s)", getString(R.string.mass), Units.massUnit));
		temperature2TextView.setText(String.format("%s (%s)", getString(R.string.temperature), Units.temperatureUnit));
		pressure2Label.setText(String.format("%s (%s)", getString(R.string.pressure), Units.pressureUnit));
		altitude2Label.setText(String.format("%s (%s)", getString(R.string.altitude), Units.altitudeUnit));
		
		((TextView)findViewById(R.id.bulletLengthTextView)).setText(String.format("%s (%s)", getString(R.string.profile_activity_bullet_length), getString(R.string.dim_millimeter)));
		((TextView)findViewById(R.id.bulletDiameterTextView)).setText(String.format("%s (%s)", getString(R.string.profile_activity_bullet_diameter), getString(R.string.dim_millimeter)));
		((TextView)findViewById(R.id.bulletLength2TextView)).setText(String.format("%s (%s)", getString(R.string.profile_activity_bullet_length), getString(R.string.dim_millimeter)));
		((TextView)findViewById(R.id.bulletDiameter2TextView)).setText(String.format("%s (%s)", getString(R.string.profile_activity_bullet_diameter), getString(R.string.dim_millimeter)));
		((TextView)findViewById(R.id.sightOffsetTextView)).setText(String.format("%s (%s)", getString(R.string.sight_offset), Units.sightHeightUnit));
					
		// The second shot's bullet fields are filled from the same profile values as the first.
		velocity2EditText.setText(Units.formatFeet(currentProfile.velocity));
		bc2EditText.setText(Double.toString(currentProfile.ballisticCoefficient));
		mass2EditText.setText(Units.formatGramsToGrains(currentProfile.mass));
		
		temperature2EditText.setText(Units.formatCelsiusToFahrenheit(currentProfile.temperature));		
		pressure2EditText.setText(Units.formatPressureFactor(currentProfile.pressure));
		altitude2EditText.setText(Units.formatDistanceFeet(currentProfile.altitude));
		humidity2EditText.setText(Units.formatPlain(currentProfile.humidity));
		
		twistRateEditText.setText(Units.formatLengthUnit(currentProfile.twistRate, currentProfile.twistUnits));
		
		// Click values are formatted in the unit given by focusMode, and clickUnitsSpinner selects
		// that same position below, so text and unit agree.
		xClickEditText.setText(Units.formatSpeedUnit(settings.horizontalClickValue, settings.rangefinderState.focusMode));
		yClickEditText.setText(Units.formatSpeedUnit(settings.verticalClickValue, settings.rangefinderState.focusMode));
		// The profile's offsets are written in its zeroOffsetUnit, converted with its zeroRange.
		zeroOffsetXEditText.setText(Units.formatAngularDistance(currentProfile.zeroOffsetX, currentProfile.zeroOffsetUnit, currentProfile.zeroRange));
		zeroOffsetYEditText.setText(Units.formatAngularDistance(currentProfile.zeroOffsetY, currentProfile.zeroOffsetUnit, currentProfile.zeroRange));
		
		// Both spinners select the entry equal to a pair built from the profile's dragFunc and
		// dragFuncType.
		NameIndexPair key = new NameIndexPair(currentProfile.dragFunc, currentProfile.dragFuncType);
		dragFuncSpinner.setSelection(dragFunctionsA.indexOf(key));
		dragFunc2Spinner.setSelection(dragFunctionsB.indexOf(key));  
		
		clickUnitsSpinner.setSelection(settings.rangefinderState.focusMode);
		offsetUnitsSpinner.setSelection(currentProfile.zeroOffsetUnit);
		// A positive twist rate selects right (1); zero or negative selects left (0).
		twistDirectionSpinner.setSelection(currentProfile.twistRate > 0? 1: 0);  
		twistUnitsSpinner.setSelection(currentProfile.twistUnits);
		calculateCoriolisCheckBox.setChecked(currentProfile.calcCoriolis);
		
		calculateAeroJumpCheckBox.setChecked(currentProfile.calcAeroJump);
		calculateDerivationCheckBox.setChecked(currentProfile.calcDerivation);
		advancedCheckBox.setChecked(currentProfile.isAdvanced);
		
		// Advanced views first follow the profile; a restored DataFragment below overrides this.
		ViewUtils.setVisibility(advancedViews, currentProfile.isAdvanced? View.VISIBLE: View.GONE);
		
		// Fills both stability fields from the values just placed in the form.
		updateGyroOne();
		updateGyroTwo();
			
		// Same step as the first branch of onBackPressed.
		Button backButton = (Button) findViewById(R.id.backButton_lab2);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { labTableView.setVisibility(View.INVISIBLE); labScrollView.setVisibility(View.VISIBLE); }
		});
		
		
		Button tableSettingsButton = (Button) findViewById(R.id.tableSettingsButton_lab2);
		tableSettingsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { onTableSettingsButtonClick(v); }
		});
		
		
		// tableCells is null until a column is added, so an empty table only shows a message
		// instead of being drawn.
		Button showTableButton_lab2 = (Button) findViewById(R.id.showTableButton);
		showTableButton_lab2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				if (tableCells != null) {
					labTableView.setVisibility(View.VISIBLE);
					labTableView.bringToFront();
					
					labScrollView.setVisibility(View.INVISIBLE);
					renderTable(tableCells);
				}
				
				else {
					Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.message_lab_table_empty), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
					toast.show();
				}
			}
		});
		
		Button cleanTableButton = (Button) findViewById(R.id.cleanTableButton);
		cleanTableButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				if (tableCells != null) {
					// Clears the parallel column lists together and empties the drawn body.
					shotResults.clear();
					xClickValues.clear();
					yClickValues.clear();
					dragModels.clear();	
					columnNames.clear();	
					tableCells = null;
					TableLayout tableLayout = (TableLayout)findViewById(R.id.ballisticTable_lab2);
					tableLayout.removeAllViews();
					
					Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.message_lab_table_cleaned), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
					toast.show();
				}
			}
		});

		Button removeLastColumnButton = (Button) findViewById(R.id.removeLastColumnButton);
		removeLastColumnButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				if (tableCells != null) {
					// Removes the last column from the parallel lists. tableCells becomes
					// null when none remain, so Show table then reports an empty table. The drawn
					// table is not redrawn here.
					shotResults.remove(shotResults.size()-1);
					xClickValues.remove(xClickValues.size()-1);
					yClickValues.remove(yClickValues.size()-1);
					dragModels.remove(dragModels.size()-1);
					columnNames.remove(columnNames.size()-1);
					tableCells = shotResults.size() > 0? buildTableData(shotResults, dragModels): null;
										
					Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.message_lab_column_deleted), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
					toast.show();
				}
			}
		});
				
		// With no usable DataFragment a fresh one is added under "data"; otherwise its lists
		// replace the activity's own.
		FragmentManager fm = getFragmentManager();
		
		retainedState = (DataFragment) fm.findFragmentByTag("data");
		// A fragment counts only when its items and selectedIndices are set, which onDestroy
		// always does.
		if ((retainedState == null) || (retainedState.items == null) || (retainedState.selectedIndices == null)) {
			retainedState = new DataFragment();
			fm.beginTransaction().add(retainedState, "data").commit();
		} else {
			// The lists are taken over by reference, so later column edits change the very lists
			// the fragment holds, and the grid is rebuilt from them.
			dragModels = retainedState.selectedIndices;
			columnNames = retainedState.labels;
			shotResults = retainedState.items;
			xClickValues = retainedState.xValues;
			yClickValues = retainedState.yValues;
			tableCells = buildTableData(shotResults, dragModels);
			// Each curve returns from the fragment slot onDestroy stored it in.
			primaryCurve3 = retainedState.widths;
			primaryCurve4 = retainedState.heights;
			primaryCurve1 = retainedState.startX;
			primaryCurve2 = retainedState.startY;
			dragFunctionsA.clear();
			dragFunctionsA.addAll(retainedState.namedPoints);
			dragFunctionsB.clear();
			dragFunctionsB.addAll(retainedState.selectedPoints);
			
			// Reopens the table if it was showing; the click handler draws tableCells.
			if (retainedState.retained) showTableButton_lab2.callOnClick();
			
			// The saved panel states replace those taken from the profile above.
			advancedCheckBox.setChecked(retainedState.loaded);
			ViewUtils.setVisibility(advancedViews, retainedState.loaded? View.VISIBLE: View.GONE);
			
			findViewById(R.id.currentParamsLayout).setVisibility(retainedState.visible? View.VISIBLE: View.GONE);
			currentParamsCheckBox.setChecked(retainedState.visible);
			
			findViewById(R.id.zeroingParamsLayout).setVisibility(retainedState.dirty? View.VISIBLE: View.GONE);
			zeroingParamsCheckBox.setChecked(retainedState.dirty);
		}
		
		
		// The twist rate is parsed in the selected unit, so changing the unit recomputes both
		// stabilities.
		twistUnitsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { 
				updateGyroOne();
				updateGyroTwo();
			}
			@Override public void onNothingSelected(AdapterView<?> parent) {}
		});
		 
		
		// One listener serves every field that feeds the stability values.
		TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
			@Override public boolean onEditorAction( TextView v, int actionId, KeyEvent event )
				{
					// Java binds && tighter than ||, so the Enter test needs a non-null key-down
					// event, while Search and Done pass without one.
					if ( actionId == EditorInfo.IME_ACTION_SEARCH ||
						 actionId == EditorInfo.IME_ACTION_DONE ||
						 event != null &&
						 event.getAction() == KeyEvent.ACTION_DOWN &&
						 event.getKeyCode() == KeyEvent.KEYCODE_ENTER )
					{
						// Shift+Enter is excluded; a null event, as from the IME actions, always
						// recomputes.
						if ( event == null || !event.isShiftPressed() )
						{
							   updateGyroOne();
							   updateGyroTwo();
							// the user is done typing.                            
						}
						
					}
					return false; // pass on to other listeners. 
				}
		};
		
		// These are the fields read by updateGyroOne and updateGyroTwo; fields that do not affect
		// stability get no listener.
		massEditText.setOnEditorActionListener(onEditorActionListener);
		velocityEditText.setOnEditorActionListener(onEditorActionListener);
		bulletLengthEditText.setOnEditorActionListener(onEditorActionListener);
		twistRateEditText.setOnEditorActionListener(onEditorActionListener);
		bulletDiameterEditText.setOnEditorActionListener(onEditorActionListener);
		pressureEditText.setOnEditorActionListener(onEditorActionListener);
		temperatureEditText.setOnEditorActionListener(onEditorActionListener);
		mass2EditText.setOnEditorActionListener(onEditorActionListener);
		velocity2EditText.setOnEditorActionListener(onEditorActionListener);
		bulletLength2EditText.setOnEditorActionListener(onEditorActionListener);
		bulletDiameter2EditText.setOnEditorActionListener(onEditorActionListener);
		pressure2EditText.setOnEditorActionListener(onEditorActionListener);
		temperature2EditText.setOnEditorActionListener(onEditorActionListener);
	}
	
	
	/**
	 * Writes references to the live lists and curves plus four view states into the fragment, for
	 * the next onCreate that finds it under "data".
	 */
	@Override public void onDestroy() {
		retainedState.items = shotResults;
		retainedState.selectedIndices = dragModels;
		retainedState.labels = columnNames;
		// Records whether the table was open, so onCreate can reopen it through the Show table
		// button.
		retainedState.retained = labTableView.getVisibility() == View.VISIBLE;
		retainedState.xValues = xClickValues;
		retainedState.yValues = yClickValues;
		retainedState.widths = primaryCurve3;
		retainedState.heights = primaryCurve4;
		retainedState.startX = primaryCurve1;
		retainedState.startY = primaryCurve2;
		retainedState.namedPoints = dragFunctionsA;
		retainedState.selectedPoints = dragFunctionsB;
		retainedState.loaded = advancedCheckBox.isChecked();
		retainedState.visible = currentParamsCheckBox.isChecked();
		retainedState.dirty = zeroingParamsCheckBox.isChecked();
		super.onDestroy();
	}
	
	
	/**
	 * Copies a chosen bullet into the first shot: its fields, drag function list, zero offsets and
	 * mach and drag coefficient tables, then recomputes the first stability.
	 */
	public final void applyBulletToFirst(Ammunition bullet) {
		LogHelper.logMessage("Lab2", String.format("setBullet0() -> bullet_id : %d", bullet.sourceId));
		velocityEditText.setText(Units.formatFeet(bullet.velocity));
		bcEditText.setText(Double.toString(bullet.ballisticCoefficient));
		bulletDiameterEditText.setText(Units.formatZeroRange(bullet.diameter));
		bulletLengthEditText.setText(Units.formatHeight(bullet.length));
		massEditText.setText(Units.formatMassUnit(bullet.weight, bullet.weightUnits));
		// For a bullet of drag type 3 its own drag function is put first in the list, before the
		// base functions; other bullets leave only the base functions.
		if (bullet.dragFuncType == 3) {
			dragFunctionsA.clear();
			dragFunctionsA.add(new NameIndexPair(bullet.dragFunc, bullet.dragFuncType));			
		} else dragFunctionsA.clear();
		dragFunctionsA.addAll(settings.baseDragFunctions);
		((PrefixedSpinnerAdapter)dragFuncSpinner.getAdapter()).notifyDataSetChanged();
		
		// Selects the entry equal to the bullet's drag function pair in the rebuilt list.
		int key = dragFunctionsA.indexOf(new NameIndexPair(bullet.dragFunc, bullet.dragFuncType));
		dragFuncSpinner.setSelection(key);		
		// Offsets are converted with the zero range currently typed in the form, not the bullet's.
		zeroOffsetXEditText.setText(Units.formatAngularDistance(bullet.zeroOffsetX, bullet.zeroOffsetUnit, Units.parseYardsToMeters(zeroRangeEditText.getText().toString())));
		zeroOffsetYEditText.setText(Units.formatAngularDistance(bullet.zeroOffsetY, bullet.zeroOffsetUnit, Units.parseYardsToMeters(zeroRangeEditText.getText().toString())));
		offsetUnitsSpinner.setSelection(bullet.zeroOffsetUnit);
				
		// A selected drag function whose index is 3 makes onCalcButtonClick use these tables for
		// the first shot.
		primaryCurve4 = bullet.machTable;
		primaryCurve3 = bullet.cdTable;

		updateGyroOne();
	}

	
	/**
	 * Same as applyBulletToFirst for the second shot, except that the zero offsets, which belong
	 * to the first shot, are left as they are.
	 */
	public final void applyBulletToSecond(Ammunition bullet) {
		LogHelper.logMessage("Lab2", String.format("setBullet1() -> bullet_id : %d", bullet.sourceId));
		velocity2EditText.setText(Units.formatFeet(bullet.velocity));
		bc2EditText.setText(Double.toString(bullet.ballisticCoefficient));
		bulletDiameter2EditText.setText(Units.formatZeroRange(bullet.diameter));
		bulletLength2EditText.setText(Units.formatHeight(bullet.length));
		mass2EditText.setText(Units.formatMassUnit(bullet.weight, bullet.weightUnits));
		if (bullet.dragFuncType == 3) { 
			dragFunctionsB.clear();
			dragFunctionsB.add(new NameIndexPair(bullet.dragFunc, bullet.dragFuncType));
		} else dragFunctionsB.clear();
		dragFunctionsB.addAll(settings.baseDragFunctions);
		((PrefixedSpinnerAdapter)dragFunc2Spinner.getAdapter()).notifyDataSetChanged();
		
		int key = dragFunctionsB.indexOf(new NameIndexPair(bullet.dragFunc, bullet.dragFuncType));
		dragFunc2Spinner.setSelection(key);
		
		// Used by onCalcButtonClick when the second spinner's pair has index 3.
		primaryCurve2 = bullet.machTable;
		primaryCurve1 = bullet.cdTable;
		
		updateGyroTwo();
	}

	
	/**
	 * The request code is the actionMode that showBulletSelection passed to
	 * startActivityForResult: 0 fills the first shot, 1 the second.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data == null) return;
		Bundle extras = data.getExtras();
		Ammunition bullet = extras.getParcelable("bullet");
		if (bullet != null) {
			if (requestCode == 0) applyBulletToFirst(bullet);
			if (requestCode == 1) applyBulletToSecond(bullet);
		}
	}
	
	
	/**
	 * Opens a dialog listing the bullets stored for the active profile; picking one fills the shot
	 * chosen by actionMode, 0 for the first and 1 for the second.
	 */
	private void showBulletSelection(final int actionMode) {
		View itemView = getLayoutInflater().inflate(R.layout.dialog_bullet_selection, null);
		
		final Dialog dialog = new Dialog(this, R.style.CustomDialog);
		dialog.setContentView(itemView);

		ArrayList<Ammunition> buffer = new ArrayList<Ammunition>();
		// The bullet file sits in a folder named after the active profile and carries that name
		// plus ".db".
		try {
			File profilesFile = new File(settings.profilesDir, settings.activeProfile.name);
			File bulletsFile  = new File(profilesFile, settings.activeProfile.name + ".db");
			// Items enter the list only through loadAllBullets, which runs after this assignment,
			// so any listed item was read through the bulletDatabase used below.
			bulletDatabase = new BulletBaseHelper(this, bulletsFile.getAbsolutePath(), 1);				
			bulletDatabase.loadAllBullets(buffer);
		} catch (Exception e) { 
			// an unreadable bullet base leaves the list empty
		}
				
		ListView listView = (ListView)itemView.findViewById(R.id.bulletsListView);
		final ItemListAdapter bulletListAdapter = new ItemListAdapter(this, buffer);
		listView.setAdapter(bulletListAdapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Extra parameters are read only for the picked bullet, just before it is applied.
				Ammunition bullet = bulletListAdapter.itemAt(position);
				bulletDatabase.readExtraParams(bullet);
				
				if (actionMode == 0) applyBulletToFirst(bullet);
				if (actionMode == 1) applyBulletToSecond(bullet);
				dialog.cancel();						
			}
		});
	
		Button bulletBaseButton = (Button)itemView.findViewById(R.id.bulletBaseButton);
		bulletBaseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View item) {
				// Opens the bullet base in mode 1, and the result comes back through
				// onActivityResult with actionMode as its request code.
				Intent intent = new Intent(Lab2Activity.this, BulletBaseActivity.class);
				Bundle extras = new Bundle();
				extras.putInt("mode", 1);
				intent.putExtras(extras);
				startActivityForResult(intent, actionMode);
				dialog.cancel();
			}
		});

		Button addBulletButton = (Button)itemView.findViewById(R.id.addBulletButton);
		addBulletButton.setVisibility(View.GONE);

		dialog.show();
	}
	
	
	/**
	 * Opens the bullet list for the second shot.
	 */
	public void onBulletBase1ButtonClick(View view) {
		showBulletSelection(1);
	}
	
	

	/**
	 * Opens the bullet list for the first shot.
	 */
	public void onBulletBaseButtonClick(View view) {
		showBulletSelection(0);
	}

	
	/**
	 * Last grid built by buildTableData, or null when the table has no columns; Show table draws
	 * it.
	 */
	String [][] tableCells;
	
	/**
	 * Draws a grid from buildTableData: row 0 holds headers and column 0 the ranges. Each body
	 * column is one TextView holding every value joined by newlines, inside a single row. Needs at
	 * least two rows, because row 1 is read directly.
	 */
	public final void renderTable(String [][] drawLines) {
		int linesCount = drawLines.length;
		int cellCount  = drawLines[0].length;
		// Width example: text size 12 and dpiScale 2 give 240 px per cell.
		int cellWidth = Math.max(1, (int)(10*settings.tablesSettings.textSize*settings.dpiScale));
		
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// If every column fits, cells widen to fill the screen: on a 1080 px screen 1080 / 240 = 4
		// > 2 with three columns, so each cell becomes (1080 - 5) / 3 = 358 px. With six columns
		// the width stays 240 and the table scrolls sideways.
		if (((int)displayMetrics.widthPixels / cellWidth) > (cellCount - 1))
			cellWidth = (int) ((displayMetrics.widthPixels-5) / (float)cellCount);

		// Joins each column from row 1 down, e.g. ranges 0.0 and 100.0 become "0.0\n100.0".
		String [] allChars = new String[cellCount];
		for (int i = 0; i < cellCount; i++) allChars[i] = "";
		for (int i = 0; i < cellCount; i++) allChars[i] += drawLines[1][i];
		for (int i = 2; i < linesCount; i++) 
			for (int j = 0; j < cellCount; j++) allChars[j] += "\n" + drawLines[i][j];

		TableLayout tableLayout = (TableLayout)findViewById(R.id.ballisticTable_lab2);
		tableLayout.removeAllViews();

		// The row's background is the line colour and every cell has a 1 px margin, so that colour
		// shows between cells as grid lines.
		TableRow tableRow = new TableRow(this);
		tableRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
		tableRow.setBackgroundColor(tableLineColor);

		TableRow.LayoutParams tableParams = new TableRow.LayoutParams(cellWidth, TableRow.LayoutParams.WRAP_CONTENT);
		tableParams.setMargins(1, 1, 1, 1);

		TextView [] cellTextViews0 = new TextView[cellCount];
		for (int i = 0; i < cellCount; i++) {
			cellTextViews0[i] = new TextView(this);
			cellTextViews0[i].setLayoutParams(tableParams);
			cellTextViews0[i].setBackgroundColor(tableBackground1Color);
			cellTextViews0[i].setTextColor(tableTextColor);
			cellTextViews0[i].setGravity(Gravity.CENTER);
			cellTextViews0[i].setText(allChars[i]);
			cellTextViews0[i].setTextSize(settings.tablesSettings.textSize);
			tableRow.addView(cellTextViews0[i], tableParams);
		} 

		tableLayout.addView(tableRow);

		// Header loops start at column 1 because the range header goes into a separate text view
		// below.
		TableLayout tableHeaderLayout = (TableLayout)findViewById(R.id.staticTableHeadLayout2);
		tableHeaderLayout.removeAllViews();

		TableRow tableHeaderRow = new TableRow(this);

		TableRow.LayoutParams tableHeaderParams = new TableRow.LayoutParams(cellWidth, TableRow.LayoutParams.MATCH_PARENT);
		tableHeaderParams.setMargins(1, 1, 1, 1);
		
		TextView [] cellTextViews = new TextView[cellCount];
		for (int i = 1; i < cellCount; i++) {
			cellTextViews[i] = new TextView(this);
			cellTextViews[i].setLayoutParams(tableHeaderParams);
			cellTextViews[i].setBackgroundColor(tableHeadBackgroundColor);
			cellTextViews[i].setTextColor(tableTextColor);
			cellTextViews[i].setGravity(Gravity.CENTER);
			cellTextViews[i].setText(drawLines[0][i]);
			cellTextViews[i].setTextSize(settings.tablesSettings.textSize);
			tableHeaderRow.addView(cellTextViews[i]);
		}
		
		tableHeaderLayout.addView(tableHeaderRow);
		// The range header is sized like a cell, so it lines up with the range column drawn later.
		TextView tableTextView = (TextView)findViewById(R.id.staticRangeTextView); 
		tableTextView.setText(rangeLabel);
		
		LinearLayout.LayoutParams tableTextViewLayoutParams = new LinearLayout.LayoutParams(cellWidth, LinearLayout.LayoutParams.MATCH_PARENT);
		tableTextViewLayoutParams.setMargins(1, 1, 1, 1);
		
		tableTextView.setLayoutParams(tableTextViewLayoutParams);
		tableTextView.setBackgroundColor(tableHeadBackgroundColor);
		tableTextView.setTextColor(tableTextColor);
		tableTextView.setGravity(Gravity.CENTER);
		tableTextView.setTextSize(settings.tablesSettings.textSize);
		
		staticHeadLayout = (ViewGroup)findViewById(R.id.staticTableHeadLayout);
		staticHeadLayout.setBackgroundColor(tableLineColor);
		staticHeadScroll = (HorizontalScrollView)findViewById(R.id.staticTableHeadScroll);
		
		// the header only follows the table's own scrolling
		staticHeadScroll.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}});
		
		// The float header is built exactly like the static one, so switching between them does
		// not shift the columns.
		floatHeadTable = (TableLayout)findViewById(R.id.floatTableHeadLayout2);
		floatHeadTable.removeAllViews();
		
		TableRow floatHeadTableRow = new TableRow(this);
		TableRow.LayoutParams floatHeadTableParams = new TableRow.LayoutParams(cellWidth, TableRow.LayoutParams.MATCH_PARENT);
		floatHeadTableParams.setMargins(1, 1, 1, 1);

		TextView [] floatHeadCells = new TextView[cellCount];
		for (int i = 1; i < cellCount; i++) {
			floatHeadCells[i] = new TextView(this);
			floatHeadCells[i].setLayoutParams(floatHeadTableParams);
			floatHeadCells[i].setBackgroundColor(tableHeadBackgroundColor);
			floatHeadCells[i].setTextColor(tableTextColor);
			floatHeadCells[i].setGravity(Gravity.CENTER);
			floatHeadCells[i].setText(drawLines[0][i]);
			floatHeadCells[i].setTextSize(settings.tablesSettings.textSize);
			floatHeadTableRow.addView(floatHeadCells[i]);
		}
		
		floatHeadTable.addView(floatHeadTableRow);

		TextView floatTableTextView = (TextView)findViewById(R.id.floatRangeTextView);
		floatTableTextView.setText(rangeLabel);
		
		LinearLayout.LayoutParams floatTableTextViewParams = new LinearLayout.LayoutParams(cellWidth, LinearLayout.LayoutParams.MATCH_PARENT);
		floatTableTextViewParams.setMargins(1, 1, 1, 1);
		
		floatTableTextView.setLayoutParams(floatTableTextViewParams);
		floatTableTextView.setBackgroundColor(tableHeadBackgroundColor);
		floatTableTextView.setTextColor(tableTextColor);
		floatTableTextView.setGravity(Gravity.CENTER);
		floatTableTextView.setTextSize(settings.tablesSettings.textSize);

		floatHeadLayout = (ViewGroup)findViewById(R.id.floatTableHeadLayout);
		floatHeadLayout.setBackgroundColor(tableLineColor);
		
		// The table view's window y becomes scrollOffset, the line the float header is measured
		// against.
		int[] values = new int[2];
		FrameLayout lab2ResultView = (FrameLayout)findViewById(R.id.lab2_table_view);
		lab2ResultView.getLocationInWindow(values);
		 
		scrollOffset = values[1];
		
		floatHeadScroll = (HorizontalScrollView)findViewById(R.id.floatTableHeadScroll);
		floatHeadScroll.bringToFront();
		floatHeadScroll.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}});
		
		// Column 0 is drawn again in its own table, which is brought to the front of the body.
		TableLayout rangeColumnTable = (TableLayout)findViewById(R.id.rangeColumn);
		rangeColumnTable.removeAllViews();
		
		TableRow rangeColumnRow = new TableRow(this);
		rangeColumnRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
		rangeColumnRow.setBackgroundColor(tableLineColor);

		TextView cellTextView = new TextView(this);
		cellTextView.setLayoutParams(tableParams);
		cellTextView.setBackgroundColor(tableBackground1Color);
		cellTextView.setTextColor(tableTextColor);
		cellTextView.setGravity(Gravity.CENTER);
		cellTextView.setText(allChars[0]);
		cellTextView.setTextSize(settings.tablesSettings.textSize);

		rangeColumnRow.addView(cellTextView);
		rangeColumnTable.addView(rangeColumnRow);
		rangeColumnRow.setVisibility(View.VISIBLE);
		rangeColumnTable.bringToFront();
		
		// The previous listener is removed first, so repeated renders do not pile up listeners;
		// the float header is visible only while the static header's top is above scrollOffset.
		ScrollView parentScroller = (ScrollView)findViewById(R.id.textAreaScroller);	
		ViewTreeObserver vto = parentScroller.getViewTreeObserver();
		vto.removeOnScrollChangedListener(verticalScrollListener);
		vto.addOnScrollChangedListener(verticalScrollListener = new ViewTreeObserver.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				int[] staticTableHeadLayoutValues = new int[2];
				staticHeadLayout.getLocationOnScreen(staticTableHeadLayoutValues);

				// show the floating header once the static one has scrolled out of view
				floatHeadLayout.setVisibility(staticTableHeadLayoutValues[1] - scrollOffset < 0 ? View.VISIBLE: View.INVISIBLE);
			}});
		
		// Both header strips copy the body's horizontal scroll, keeping header cells over their
		// columns.
		final HorizontalScrollView horizontalScrollView = (HorizontalScrollView)findViewById(R.id.tableHorizontalScroll);
		horizontalScrollView.getViewTreeObserver().removeOnScrollChangedListener(horizontalScrollListener);
		horizontalScrollView.getViewTreeObserver().addOnScrollChangedListener(horizontalScrollListener = new ViewTreeObserver.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {		
				int scrollX = horizontalScrollView.getScrollX();
				floatHeadScroll.setScrollX(scrollX);
				staticHeadScroll.setScrollX(scrollX);
			}});
		
		// The float header starts hidden and appears only after a vertical scroll.
		floatHeadLayout.bringToFront();
		floatHeadLayout.setVisibility(View.INVISIBLE);
		
		// Gets the number of data rows, without the header, and the grid and alternate line
		// colours.
		tableView.lineCount = linesCount - 1;
		tableView.linePaint.setColor(tableLineColor);
		tableView.halfLinePaint.setColor(tableBackground2Color);
		tableView.bringToFront();
		
		tableView.invalidate();
	}
	
		
	/**
	 * Builds the grid that renderTable draws. Header cells come from the quantity codes in
	 * columnTypes; values are chosen by the dragModels field, and callers pass that same list, so
	 * both agree.
	 */
	public final String [][] buildTableData(List<TrajectoryData> items, List<Integer> columnTypes) {
		// The row count is the number of range steps, plus one for the start range, plus one
		// header row. Example: start 0, end 1000, step 100 gives 10 + 2 = 12 rows, with ranges 0
		// to 1000. The settings dialog refuses a step that is not positive and an end below the
		// start, which would give no valid array size.
		int index = ((int)((settings.tablesSettings.distanceEnd - settings.tablesSettings.distanceStart) / settings.tablesSettings.distanceStep) + 2);
		String[][] cells = new String[index][items.size()+1]; 

		cells[0][0] = rangeLabel;
		// Header example: quantity 0 with the name "308" gives the MOA header text followed by
		// "308".
		for (int j = 0; j < items.size(); j++) cells[0][j+1] = columnUnitNames[columnTypes.get(j)] + columnNames.get(j);

		for (int j = 1; j < index; j++) {
			double tX = settings.tablesSettings.distanceStart + (j-1)*settings.tablesSettings.distanceStep; 
			// Locale.ENGLISH keeps a dot as the decimal mark in the range column whatever the
			// device locale.
			cells[j][0] = String.format(Locale.ENGLISH, "%.01f", tX);
		}

		for (int q = 0; q < items.size(); q++) {
			for (int j = 1; j < index; j++) {
				// The range is scaled by Units.metersPerYard before it is passed to BallisticMath
				// and the label methods.
				double tX = (settings.tablesSettings.distanceStart + (j-1)*settings.tablesSettings.distanceStep) * Units.metersPerYard;
				String value = "";
				
				// Exactly one branch matches each code 0 to 12, the positions of the 13-item
				// dialog list.
				if (dragModels.get(q) == 0)
					value = Units.formatSignedWithPatterns(BallisticMath.elevationMoa(items.get(q), tX), "U:%.01f", "D:%.01f");
				if (dragModels.get(q) == 1)
					value = Units.formatSignedWithPatterns(BallisticMath.elevationMrad(items.get(q), tX), "U:%.01f", "D:%.01f");
				if (dragModels.get(q) == 2)
					value = Units.formatSignedWithPatterns(BallisticMath.elevationPoi(items.get(q), tX), "U:%.01f", "D:%.01f");
				if (dragModels.get(q) == 3)
					value = Units.formatWithPattern(BallisticMath.velocityAt(items.get(q), tX), "%.01f");
				if (dragModels.get(q) == 4)
					value = Units.formatWithPattern(BallisticMath.timeAt(items.get(q), tX), "%.03f");
				if (dragModels.get(q) == 5)
					value = Units.formatWithPattern(BallisticMath.energyAt(items.get(q), tX), "%.01f");
				if (dragModels.get(q) == 6)
					value = Units.formatSignedWithPatterns(BallisticMath.windageMoa(items.get(q), tX), "L:%.01f", "R:%.01f");
				if (dragModels.get(q) == 7)
					value = Units.formatSignedWithPatterns(BallisticMath.windageMrad(items.get(q), tX), "L:%.01f", "R:%.01f");
				if (dragModels.get(q) == 8)
					value = Units.formatSignedWithPatterns(BallisticMath.windagePoi(items.get(q), tX), "L:%.01f", "R:%.01f");
				// Click columns divide the MOA value by the stored click value, e.g. 4.0 MOA with
				// a 0.25 click gives 16.0. A stored 0 gives an infinite or NaN double, not an
				// exception.
				if (dragModels.get(q) == 9)
					value = Units.formatSignedWithPatterns(BallisticMath.elevationMoa(items.get(q), tX)/yClickValues.get(q), "U:%.01f", "D:%.01f");
				if (dragModels.get(q) == 10)
					value = Units.formatSignedWithPatterns(BallisticMath.windageMoa(items.get(q), tX)/xClickValues.get(q), "L:%.01f", "R:%.01f");
				// Dash columns take their text whole from the model's label methods.
				if (dragModels.get(q) == 11)
					value = settings.getElevationLabel(tX, items.get(q)); 
				if (dragModels.get(q) == 12)
					value = settings.getWindageLabel(tX, items.get(q)); 

				cells[j][q+1] = value;
			}
		}

		return cells;
	}
	
	
	/**
	 * Recomputes the first shot's stability from the form: gyroStability of mass, twist, diameter
	 * and length, scaled by velocityFactor and atmosphereFactor.
	 */
	public final void updateGyroOne() {
		// Every parse runs before gyroResult changes, so a bad field leaves both the value and the
		// text showing the earlier result.
		try {
			double velocity0 = Units.parseFeetToMeters(velocityEditText.getText().toString());
			double mass = Units.parseGrainsToGrams(massEditText.getText().toString());	
			double temperature = Units.parseTemperatureToCelsius(temperatureEditText.getText().toString());
			double pressure = Units.parsePressureUnit(pressureEditText.getText().toString());
			double diameter = Double.parseDouble(bulletDiameterEditText.getText().toString());
			double length = Double.parseDouble(bulletLengthEditText.getText().toString());
			// The twist rate shares the one twist field and unit spinner with the second shot.
			int units = twistUnitsSpinner.getSelectedItemPosition();
			double twistRate = Units.parseLengthUnit(twistRateEditText.getText().toString(), units);
			
			gyroResult = BallisticMath.gyroStability(mass, twistRate, diameter, length);
			gyroResult = gyroResult * BallisticMath.velocityFactor(velocity0);
			gyroResult = gyroResult * BallisticMath.atmosphereFactor(temperature, pressure);
			
			((TextView)findViewById(R.id.gyroEditText)).setText(String.format(Locale.ENGLISH, "%.3f", gyroResult));
		} catch (Exception e) { 
			// incomplete input leaves the previous value
		}
	}
	
	
	/**
	 * Second-shot stability reads the fields suffixed 2; the twist is shared with the first shot.
	 */
	public final void updateGyroTwo() {
		// Same chain as updateGyroOne over the second shot's fields; only the twist rate and unit
		// come from the shared controls.
		try {
			double velocity0 = Units.parseFeetToMeters(velocity2EditText.getText().toString());
			double mass = Units.parseGrainsToGrams(mass2EditText.getText().toString());	
			double temperature = Units.parseTemperatureToCelsius(temperature2EditText.getText().toString());
			double pressure = Units.parsePressureUnit(pressure2EditText.getText().toString());
			double diameter = Double.parseDouble(bulletDiameter2EditText.getText().toString());
			double length = Double.parseDouble(bulletLength2EditText.getText().toString());
			int units = twistUnitsSpinner.getSelectedItemPosition();
			double twistRate = Units.parseLengthUnit(twistRateEditText.getText().toString(), units);
					
			gyro2Result = BallisticMath.gyroStability(mass, twistRate, diameter, length);
			gyro2Result = gyro2Result * BallisticMath.velocityFactor(velocity0);
			gyro2Result = gyro2Result * BallisticMath.atmosphereFactor(temperature, pressure);
			
			((TextView)findViewById(R.id.gyro2EditText)).setText(String.format(Locale.ENGLISH, "%.3f", gyro2Result));
		} catch (Exception e) { 
			// incomplete input leaves the previous value
		}
	}
	

	/**
	 * Parses both shots, checks them, recomputes both stabilities, then opens the quantity list.
	 * Picking a quantity computes one trajectory and appends it as a new column.
	 */
	public void onCalcButtonClick(View view) {		 
		// Any parse failure reaches the outer catch, which shows the message and opens no dialog.
		try {
			
		final double velocity0 = Units.parseFeetToMeters(velocityEditText.getText().toString());
		final double ballisticCoefficient0 = Double.parseDouble(bcEditText.getText().toString());
		final double sightHeight = Units.parseInchesToCm(sightHeightEditText.getText().toString());
		final double sightOffset = Units.parseInchesToCm(sightOffsetEditText.getText().toString());
		final double zeroRange = Units.parseYardsToMeters(zeroRangeEditText.getText().toString());
		double mass0 = Units.parseGrainsToGrams(massEditText.getText().toString());
		
		final double velocity1 = Units.parseFeetToMeters(velocity2EditText.getText().toString());
		final double ballisticCoefficient1 = Double.parseDouble(bc2EditText.getText().toString());
		final double mass1 = Units.parseGrainsToGrams(mass2EditText.getText().toString());
		
		// The values suffixed 0 here come from the fields suffixed 2, and those suffixed 1 from
		// the unsuffixed fields; the air density and trajectory calls below depend on this
		// crossing.
		final double temperature0 = Units.parseTemperatureToCelsius(temperature2EditText.getText().toString()); 
		final double pressure0 = Units.parsePressureUnit(pressure2EditText.getText().toString());
		final double altitude0 = Units.parseAltitudeToMeters(altitude2EditText.getText().toString());
		final double humidity0 = Double.parseDouble(humidity2EditText.getText().toString());
		
		final double temperature1 = Units.parseTemperatureToCelsius(temperatureEditText.getText().toString());
		final double pressure1 = Units.parsePressureUnit(pressureEditText.getText().toString());
		final double altitude1 = Units.parseAltitudeToMeters(altitudeEditText.getText().toString());
		final double humidity1 = Double.parseDouble(humidityEditText.getText().toString());

		launchAngle = Double.parseDouble(angleEditText.getText().toString());
				
		windSpeed = (float)Units.parseWindSpeedToMps(windSpeedEditText.getText().toString());
		windAngle = Float.parseFloat(windAngleEditText.getText().toString());
		
		
		// Click values are read in the selected click unit and captured for the column.
		int units = clickUnitsSpinner.getSelectedItemPosition();
		final double xValue = Units.parseSpeedUnit(xClickEditText.getText().toString(), units);
		final double yValue = Units.parseSpeedUnit(yClickEditText.getText().toString(), units);
		
		// Offsets are read in the selected offset unit and converted with the zero range just
		// parsed.
		units = offsetUnitsSpinner.getSelectedItemPosition();		
		final double zoffsetX = Units.parseAngularDistance(zeroOffsetXEditText.getText().toString(), units, zeroRange);
		final double zoffsetY = Units.parseAngularDistance(zeroOffsetYEditText.getText().toString(), units, zeroRange);
		
		final boolean calcDerivation = calculateDerivationCheckBox.isChecked();
		final boolean calcAeroJump = calculateAeroJumpCheckBox.isChecked();
		final boolean calcCoriolis = calculateCoriolisCheckBox.isChecked();
		
		// Right twist (position 1) gives 1; left gives -1.
		final double clockwiseTwist = twistDirectionSpinner.getSelectedItemPosition() == 1? 1: -1;
		final double bulletLength = Double.parseDouble(bulletLengthEditText.getText().toString());
		final double bulletDiameter = Double.parseDouble(bulletDiameterEditText.getText().toString());
		final double latitude0 = Double.parseDouble(latitudeEditText.getText().toString());
		final double azimuth0 = Double.parseDouble(azimuthEditText.getText().toString());
		
		final double bulletLength1 = Double.parseDouble(bulletLength2EditText.getText().toString());
		final double bulletDiameter1 = Double.parseDouble(bulletDiameter2EditText.getText().toString());
		// only checked for valid numbers
		Double.parseDouble(latitude2EditText.getText().toString());
		Double.parseDouble(azimuth2EditText.getText().toString());
				
		units = twistUnitsSpinner.getSelectedItemPosition();
		double twistRate = Units.parseLengthUnit(twistRateEditText.getText().toString(), units);
		
		LogHelper.logMessage("Lab2", String.format("onCalcButtonClick() -> params:%f %f  %f %f  %f %f  %f  %f %f  %f %f  %f", velocity0, velocity1, mass0, ballisticCoefficient0, sightHeight, sightOffset, zeroRange, temperature1, pressure1, temperature0, pressure0, launchAngle));
		
		// Needs both velocities of at least 1 after conversion and a first BC between 0.0001 and
		// 3; for example, a BC of 0 or 3.5 is refused.
		if (velocity0 < 1 || velocity1 < 1 || ballisticCoefficient0 < 0.0001 || ballisticCoefficient0 > 3) {
			Toast.makeText(this, getString(R.string.message_profile_editor_incorrect_data), Toast.LENGTH_LONG).show();
			
			return;
		}
				
		// Both stabilities are recomputed from this press's values, since the update methods run
		// only on editor actions and twist unit changes.
		gyroResult = BallisticMath.gyroStability(mass0, twistRate, bulletDiameter, bulletLength);
		gyroResult = gyroResult * BallisticMath.velocityFactor(velocity0);
		gyroResult = gyroResult * BallisticMath.atmosphereFactor(temperature1, pressure1);

		gyro2Result = BallisticMath.gyroStability(mass1, twistRate, bulletDiameter1, bulletLength1);
		gyro2Result = gyro2Result * BallisticMath.velocityFactor(velocity1);
		gyro2Result = gyro2Result * BallisticMath.atmosphereFactor(temperature0, pressure0);
		
		View allcustomView = getLayoutInflater().inflate(R.layout.custom_listview,null);
		
		ListView listView = (ListView)allcustomView.findViewById(R.id.listView1);
		// List positions are the quantity codes, in quantityNames order.
		listView.setAdapter(new ArrayAdapter(this, R.layout.spinner_dropdown_item, quantityNames));
			
		final Dialog dialog = new Dialog(this, R.style.CustomDialog);
		dialog.setContentView(allcustomView);
		dialog.setCanceledOnTouchOutside(true);
		
		// A transparent inset background leaves a 15 px side margin and a 50 px top and bottom
		// margin around the dialog.
		ColorDrawable color = new ColorDrawable(0);
		InsetDrawable insetColor = new InsetDrawable(color, 15, 50, 15, 50);
		dialog.getWindow().setBackgroundDrawable(insetColor);
		
			// The handler uses the values captured at this press, so later form edits do not reach
			// a column until Calc is pressed again. The dialog closes only after a column is
			// added.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

					// Each flag is true for one quantity code and is passed to
					// calculateTrajectory.
					boolean isMRAD = position == 1? true : false;
					boolean isPOI = position == 2? true : false;
					boolean isVelocity = position == 3? true : false;
					boolean isTime = position == 4? true : false;
					boolean isEnergy = position == 5? true : false;
					boolean isWindageMRAD = position == 7? true : false;
					boolean isWindagePOI = position == 8? true : false;
					// click and dash columns are computed from the MOA elevation / windage data
					boolean isMOA = position == 11? true : position == 9? true : position == 0;
					boolean isWindageMOA = position == 12? true : position == 10? true : position == 6;
		
					try {										
						// The model's tables are loaded with the first shot's drag before the zero
						// angle and with the second's before the trajectory; after a press they
						// hold the second shot's.
						NameIndexPair df0 = (NameIndexPair)dragFuncSpinner.getSelectedItem();
						
						// Index 3 uses the bullet curves kept in primaryCurve4 and primaryCurve3;
						// any other pair goes to setActiveDragFunction2.
						if (df0.index == 3) {
							settings.dragMachTable = ArrayUtils.toDoubleArray(primaryCurve4);
							settings.dragCdTable   = ArrayUtils.toDoubleArray(primaryCurve3);
						} else {
							settings.setActiveDragFunction2(df0);
						}

						// First shot's air density: humidity is passed as a fraction, so 50
						// becomes 0.5.
						double airDensity0 = BallisticMath.airDensity(ballisticCoefficient0, altitude1, pressure1, temperature1,  (double) (humidity1/100.0));	
						
						// The plain zero angle is computed first and then refined with sight
						// offset, stability, twist direction, length to diameter ratio and the
						// derivation flag; e.g. 31 / 7.8 gives a ratio of about 3.97.
						double arcAngleRadians1 = BallisticMath.zeroAngle(settings.dragMachTable, settings.dragCdTable, airDensity0, velocity0, sightHeight, zeroRange, temperature1);
						double arcAngleRadians = BallisticMath.correctedZeroAngle(settings.dragMachTable, settings.dragCdTable, airDensity0, velocity0, sightHeight, sightOffset, zeroRange, arcAngleRadians1, temperature1, gyroResult, clockwiseTwist, (bulletLength/bulletDiameter), calcDerivation);						
						// The drag tables are switched only after both zero angles exist;
						// switching earlier would zero with the second shot's drag.
						NameIndexPair df1 = (NameIndexPair)dragFunc2Spinner.getSelectedItem();
						if (df1.index == 3) {
							settings.dragMachTable = ArrayUtils.toDoubleArray(primaryCurve2);
							settings.dragCdTable   = ArrayUtils.toDoubleArray(primaryCurve1);							
						} else {
							settings.setActiveDragFunction2(df1);
						}
						
						double airDensity1 = BallisticMath.airDensity(ballisticCoefficient1, altitude0, pressure0, temperature0, (double) (humidity0/100.0));

						// The second shot's density, velocity and mass fly from both zero angles
						// with shared sight values, wind, zero offsets, the effect flags,
						// gyro2Result and the first shot's latitude and azimuth.
						TrajectoryData trajectoryData = BallisticMath.calculateTrajectory(settings.dragMachTable, settings.dragCdTable, airDensity1, velocity1, mass1, sightHeight, sightOffset, launchAngle,
								arcAngleRadians1, arcAngleRadians, windSpeed, windAngle, isMOA, isMRAD, isPOI, isVelocity, isTime, isEnergy, isWindageMOA, isWindageMRAD, isWindagePOI, zoffsetX, zoffsetY,
								temperature0, calcDerivation, calcAeroJump, calcCoriolis, gyro2Result, clockwiseTwist, (bulletLength1/bulletDiameter1), latitude0, azimuth0);
				
						// The lists are appended together, so index q in each describes
						// table column q+1. The remove-last and clean buttons rely on them staying
						// the same length.
						shotResults.add(trajectoryData);
						// One click value pair is stored per added column. buildTableData reads
						// entry q of these lists for click columns 9 and 10.
						xClickValues.add(xValue);
						yClickValues.add(yValue);
						// The quantity code picked in the dialog is stored, and buildTableData
						// formats the column by it.
						dragModels.add(position);
						columnNames.add(columnNameEditText.getText().toString());

						// Rebuilds the whole grid with the new column; it is drawn the next time
						// Show table is pressed.
						tableCells = buildTableData(shotResults, dragModels);
						
						dialog.cancel();
						
						Toast toast = Toast.makeText(getApplicationContext(), getText(R.string.message_lab_column_added), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
						toast.show();
					} catch (Exception e) { 
						LogHelper.logException(e);
						Toast.makeText(Lab2Activity.this, getString(R.string.message_profile_editor_incorrect_data), Toast.LENGTH_LONG).show();
					}
				}
			});			
		
		dialog.show();
		
		} catch (Exception e) { Toast.makeText(this, getString(R.string.message_profile_editor_incorrect_data), Toast.LENGTH_LONG).show();
		}
	}
	
	
	/**
	 * Calls onCreateDialog directly, so each press builds a new dialog from the current table
	 * settings.
	 */
	public void onTableSettingsButtonClick(View v) {
		onCreateDialog(0).show();
    }

	
	EditText distanceStartEditText, distanceEndEditText, distanceStepEditText, textSizeEditText;
	TextView distanceStartTextView, distanceEndTextView, distanceStepTextView;
	Button acceptButton, cancelButton;
	
	/**
	 * The id is not read. Each call inflates a new layout and rebinds the dialog fields to its
	 * views.
	 */
	@Override protected Dialog onCreateDialog(int id) {
		View view0 = getLayoutInflater().inflate(R.layout.dialog_lab_settings, null);
		distanceStartEditText = (EditText)view0.findViewById(R.id.dialog_table_settings_distanceStartEditText);
		distanceEndEditText = (EditText)view0.findViewById(R.id.dialog_table_settings_distanceEndEditText);
		distanceStepEditText = (EditText)view0.findViewById(R.id.dialog_table_settings_distanceStepEditText);
		textSizeEditText = (EditText)view0.findViewById(R.id.dialog_table_settings_textSizeEditText);
		distanceStartTextView = (TextView)view0.findViewById(R.id.dialog_table_settings_distanceStartTextView);
		distanceEndTextView = (TextView)view0.findViewById(R.id.dialog_table_settings_distanceEndTextView);
		distanceStepTextView = (TextView)view0.findViewById(R.id.dialog_table_settings_distanceStepTextView);
			
		distanceStartTextView.setText(String.format("%s (%s)", getString(R.string.distance_start), Units.distanceUnit));
		distanceEndTextView.setText(String.format("%s (%s)", getString(R.string.distance_end), Units.distanceUnit));
		distanceStepTextView.setText(String.format("%s (%s)", getString(R.string.distance_step), Units.distanceUnit));
		
		// Fields start with the stored table range, step and text size.
		distanceStartEditText.setText(Float.toString(settings.tablesSettings.distanceStart));
		distanceEndEditText.setText(Float.toString(settings.tablesSettings.distanceEnd));
		distanceStepEditText.setText(Float.toString(settings.tablesSettings.distanceStep));
		textSizeEditText.setText(Float.toString(settings.tablesSettings.textSize));
		
		acceptButton = (Button)view0.findViewById(R.id.dialog_lab2_settings_acceptButton);
		cancelButton = (Button)view0.findViewById(R.id.dialog_lab2_settings_cancelButton);
		
		final Dialog dialog0 = new Dialog(this, R.style.CustomDialog);
		dialog0.setContentView(view0);
		dialog0.setCanceledOnTouchOutside(true);
		
		// A transparent inset background leaves a 30 px side margin and a 50 px top and bottom
		// margin.
		ColorDrawable colorDrawable = new ColorDrawable(0);
		InsetDrawable insetDrawable = new InsetDrawable(colorDrawable, 30, 50, 30, 50);
		dialog0.getWindow().setBackgroundDrawable(insetDrawable);		
		
		acceptButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				try {					
					// Every value is parsed and checked before any is stored: a step that is not
					// positive or an end below the start is refused. Any failure shows the message
					// and leaves the dialog open.
					float distanceStart = Float.parseFloat(distanceStartEditText.getText().toString());
					float distanceEnd = Float.parseFloat(distanceEndEditText.getText().toString());
					float distanceStep = Float.parseFloat(distanceStepEditText.getText().toString());
					float textSize = Float.parseFloat(textSizeEditText.getText().toString());
					if (!(distanceStep > 0) || distanceEnd < distanceStart)
						throw new NumberFormatException();
					settings.tablesSettings.distanceStart = distanceStart;
					settings.tablesSettings.distanceEnd = distanceEnd;
					settings.tablesSettings.distanceStep = distanceStep;
					settings.tablesSettings.textSize = textSize;
					
					// Rebuilds and redraws with the new range at once, even when the table view is
					// hidden; tableCells then becomes non-null even with no columns, holding just
					// the range column.
					String[][] cells = buildTableData(shotResults, dragModels);
					renderTable(cells);
					tableCells = cells;
					
					// Settings are saved only after rendering; if rendering or saving throws, the
					// message shows and the dialog stays open, while the new values already sit in
					// tablesSettings.
					settings.saveSettingsToFile2(settings.tablesSettings, ".tables");
					dialog0.cancel();
					return;
					
				} catch (Exception e) { Toast.makeText(Lab2Activity.this, getString(R.string.message_profile_editor_incorrect_data), Toast.LENGTH_LONG).show(); }
			}
		});
		
		// Cancel closes the dialog without changing any setting.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {				
				dialog0.cancel();
			}
		});
		
		return dialog0;
	}
		
}

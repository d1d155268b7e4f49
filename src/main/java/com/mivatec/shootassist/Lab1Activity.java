/*
 * Lets the user enter bullet, sight and weather inputs, solve a trajectory for one chosen output
 * quantity at a time, and collect each result as a new column of a range table. onCalcButtonClick
 * parses the inputs and opens a picker. Picking a quantity solves a trajectory and appends the
 * result, the quantity index and the typed column name to three parallel lists, then rebuilds
 * tableData with buildTableData. renderTable turns that string grid into views: a scrolling body,
 * a range column, a header that stays in place and a copy of the header that floats over the body
 * once the first one scrolls away. The lists are handed to a DataFragment tagged "data" in
 * onDestroy and read back in onCreate. The range span and text size come from the shared
 * tablesSettings, which the settings dialog edits.
 */
package com.mivatec.shootassist;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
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
import unnamed.BallisticProfile;
import unnamed.BulletBaseHelper;
import unnamed.DataFragment;
import unnamed.Units;
import unnamed.GridOverlayView;
import unnamed.LocaleHelper;
import unnamed.NameIndexPair;
import unnamed.PrefixedSpinnerAdapter;
import unnamed.TrajectoryData;
import unnamed.BallisticModel;

public class Lab1Activity extends Activity {
	/**
	 * Inputs of the table settings dialog; onCreateDialog binds them again each time it inflates a
	 * new dialog view, so they always point at the newest dialog.
	 */
	EditText distanceStartEditText;
	EditText distanceEndEditText;
	EditText distanceStepEditText;
	EditText textSizeEditText;
	/**
	 * Начальная дальность
	 */
	TextView distanceStartTextView;
	/**
	 * Конечная дальность
	 */
	TextView distanceEndTextView;
	TextView distanceStepTextView;
	Button acceptButton;
	Button cancelButton;

	Spinner quantitySpinner;
	FrameLayout tableViewPane;
	/**
	 * Overlay added on top of the table pane in onCreate; renderTable sets its row count and paint
	 * colours and redraws it after each render.
	 */
	GridOverlayView tableGridView;
	ViewGroup tableContainer;
	ScrollView mainScrollView;
	/**
	 * String grid built by buildTableData: row 0 holds headers and column 0 holds ranges. Null
	 * means no column has been added yet, which the show and clean buttons check.
	 */
	String[][] tableData;
	ViewGroup staticTableHeadLayout, floatTableHeadLayout;
	HorizontalScrollView floatTableHeadScroll, staticTableHeadScroll;
	TableLayout floatTableHeadTable;
	BallisticModel appSettings;
	DataFragment dataFragment;
	/**
	 * True for two seconds after the first back press on the input form; a second press inside
	 * that window closes the activity.
	 */
	boolean exitPending;
	private BallisticProfile profile;
	public EditText velocityEditText, bcEditText, angleEditText, sightHeightEditText, zeroRangeEditText,
			massEditText, columnNameEditText;

	public TextView velocityTextView, massTextView, sightHeightTextView, zeroRangeTextView, temperatureTextView,
			pressureTextView, altitudeTextView, windSpeedTextView;
	public mySpinner dragFuncSpinner;
	EditText temperatureEditText, pressureEditText, altitudeEditText, humidityEditText, windSpeedEditText,
			windAngleEditText;
	double shotAngle = 0;
	/**
	 * shots, columnTypes and columnNames are parallel: entry i of each describes table column i +
	 * 1. They must stay the same length, because buildTableData reads all three by the index of
	 * shots.
	 */
	List<TrajectoryData> shots = new  ArrayList<>();
	/**
	 * Each entry is a quantity code 0 to 12, an index into quantityNames and columnHeaders.
	 */
	List<Integer> columnTypes = new  ArrayList<>();
	List<String> columnNames = new  ArrayList<>();
	/**
	 * Values parsed by the last onCalcButtonClick; onCreate shows them as the starting inputs, so
	 * they are 0 on a fresh start.
	 */
	float windSpeed = 0.0f;
	float windAngle = 0.0f;
	/**
	 * Default table colours; onCreate overwrites all five with the current theme's attribute
	 * values.
	 */
	public int tableTextColor = 0xFFFFFFFF;
	public int tableLineColor = 0xFFFFFFFF;
	public int tableBackground1Color = 0xFF252526;
	public int tableBackground2Color = 0x44FFFFFF;
	public int tableHeadBackgroundColor = 0xFF662526;
	/**
	 * Replaced in onCreate by the localized title plus the distance unit on a second line.
	 */
	public String rangeColumnName = "RANGE";
	/**
	 * Positions 0 to 12 of this array and of columnHeaders must match the quantity codes tested in
	 * buildTableData and the picker positions in onCalcButtonClick. onCreate replaces every entry
	 * with localized text, so only the order matters.
	 */
	public String[] quantityNames = new String[]{"MOA", "MRAD", "POI", "Velocity", "Time", "Energy", "WMOA", "WMRAD", "WPOI", "Click", "WClick", "Y dashes", "X dashes"};
	public String[] columnHeaders = new String[]{"MOA", "MRAD", "POI", "Velocity", "Time", "Energy", "WMOA", "WMRAD", "WPOI", "Click", "WClick", "Y dashes", "X dashes"};
	/**
	 * Window Y of the table pane, measured in renderTable. The vertical scroll listener compares
	 * the static header's screen Y with it to decide when the floating header shows.
	 */
	int tableTopOffset = 0;
	/**
	 * Kept as fields so renderTable can remove the previous listener before adding a new one;
	 * otherwise every render would add one more listener.
	 */
	private ViewTreeObserver.OnScrollChangedListener verticalScrollListener;
	private ViewTreeObserver.OnScrollChangedListener horizontalScrollListener;


	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context with LocaleHelper before the activity uses it, so every resource
		// lookup made by this activity goes through the wrapped context.
		super.attachBaseContext(LocaleHelper.wrapContext(newBase));
	}

	@Override
	public void onBackPressed() {
		// While the table is on screen, back returns to the input form instead of starting the
		// exit sequence.
		if (tableContainer.getVisibility() == View.VISIBLE) {
			tableContainer.setVisibility(View.INVISIBLE);
			mainScrollView.setVisibility(View.VISIBLE);

		} else {
			if (exitPending) {
				super.onBackPressed();
			} else {
				exitPending = true;
				Toast.makeText(this, getResources().getText(R.string.mainmenu_exit_message), Toast.LENGTH_SHORT).show();
				// The Handler posts to the thread that creates it, here the UI thread; after 2000
				// ms it clears exitPending, so a later press shows the message again.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						exitPending = false;
					}
				}, 2000);
			}
		}
	}


	/**
	 * Each column is drawn as one TextView whose text joins all row values with newlines, rather
	 * than one view per cell; the grid overlay draws the row lines. data needs at least two rows,
	 * since row 1 is read unconditionally, and at least one column.
	 */
	public final void renderTable(final String[][] data) {
		final int rowCount = data.length;
		final int columnCount = data[0].length;
		// Base column width is textSize × 10 × dpiScale pixels, clamped to at least 1 so the
		// division below cannot divide by zero. Example: textSize 14 and dpiScale 2 give 280.
		int columnWidth = Math.max(1, (int) (appSettings.tablesSettings.textSize * 10 * appSettings.dpiScale));
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// If all columns fit on screen, widen them to share the full width. Example: width 1080,
		// column width 280 and 3 columns: 1080 / 280 = 3 is more than 2, so the width becomes
		// (1080 − 5) / 3 = 358.
		if (metrics.widthPixels / columnWidth > columnCount - 1)
			columnWidth = (int) ((metrics.widthPixels - 5.0f) / columnCount);
		String[] columnValues = new String[columnCount];
		for (int i = 0; i < columnCount; i++) columnValues[i] = "";
		// Row 1 is added without a separator and each later row is prefixed with "\n", so no
		// column text starts with a blank line.
		for (int k = 0; k < columnCount; k++) {
			columnValues[k] += data[1][k];
		}
		for (int j = 2; j < rowCount; j++)
			for (int k = 0; k < columnCount; k++) {
				columnValues[k] += ("\n" + data[j][k]);
			}
		TableLayout table = (TableLayout) findViewById(R.id.ballisticTable_lab2);
		table.removeAllViews();
		TableRow row = new TableRow(this);
		TableRow.LayoutParams rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		row.setLayoutParams(rowParams);

		// The row background uses the line colour, and the 1-pixel cell margins let it show
		// through as lines between the columns.
		row.setBackgroundColor(tableLineColor);

		TableRow.LayoutParams cellParams = new TableRow.LayoutParams(columnWidth, TableRow.LayoutParams.WRAP_CONTENT);
		cellParams.setMargins(1, 1, 1, 1);
		TextView[] cellViews = new TextView[columnCount];
		for (int i = 0; i < columnCount; i++) {
			cellViews[i] = new TextView(this);
			cellViews[i].setLayoutParams(cellParams);
			cellViews[i].setBackgroundColor(tableBackground1Color);
			cellViews[i].setTextColor(tableTextColor);
			cellViews[i].setGravity(Gravity.CENTER);
			cellViews[i].setText(columnValues[i]);
			cellViews[i].setTextSize(appSettings.tablesSettings.textSize);
			row.addView(cellViews[i], cellParams);
		}
		table.addView(row);

		TableLayout staticTableHead = (TableLayout) findViewById(R.id.staticTableHeadLayout2);
		staticTableHead.removeAllViews();
		final TableRow headRow = new TableRow(this);
		TableRow.LayoutParams cellParams1 = new TableRow.LayoutParams(columnWidth, TableRow.LayoutParams.MATCH_PARENT);
		cellParams1.setMargins(1, 1, 1, 1);
		TextView[] headCellViews = new TextView[columnCount];
		// The loop starts at 1 because the range header is a separate TextView outside this row,
		// so headCellViews[0] stays null.
		for (int i = 1; i < columnCount; i++) {
			headCellViews[i] = new TextView(this);
			headCellViews[i].setLayoutParams(cellParams1);
			headCellViews[i].setBackgroundColor(tableHeadBackgroundColor);
			headCellViews[i].setTextColor(tableTextColor);
			headCellViews[i].setGravity(Gravity.CENTER);
			headCellViews[i].setText(data[0][i]);
			headCellViews[i].setTextSize(appSettings.tablesSettings.textSize);
			headRow.addView(headCellViews[i]);
		}
		staticTableHead.addView(headRow);

		TextView staticRangeTextView = (TextView) findViewById(R.id.staticRangeTextView);
		staticRangeTextView.setText(rangeColumnName);
		final ViewGroup.LayoutParams tvhParams = new LinearLayout.LayoutParams(columnWidth, TableRow.LayoutParams.MATCH_PARENT);
		((LinearLayout.LayoutParams) tvhParams).setMargins(1, 1, 1, 1);
		staticRangeTextView.setLayoutParams(tvhParams);
		staticRangeTextView.setBackgroundColor(tableHeadBackgroundColor);
		staticRangeTextView.setTextColor(tableTextColor);
		staticRangeTextView.setGravity(Gravity.CENTER);
		staticRangeTextView.setTextSize(appSettings.tablesSettings.textSize);
		staticTableHeadLayout = (ViewGroup) findViewById(R.id.staticTableHeadLayout);
		staticTableHeadLayout.setBackgroundColor(tableLineColor);
		staticTableHeadScroll = (HorizontalScrollView) findViewById(R.id.staticTableHeadScroll);
		// Consuming every touch keeps the user from scrolling the header directly; only the body's
		// horizontal scroll listener moves it.
		staticTableHeadScroll.setOnTouchListener(new View.OnTouchListener() { //recipient of touch events
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true; //disables user interaction
			}
		});

		// A second copy of the same header row; the vertical scroll listener shows it only when
		// the static header has scrolled above the pane.
		floatTableHeadTable = (TableLayout) findViewById(R.id.floatTableHeadLayout2);
		floatTableHeadTable.removeAllViews();
		final TableRow floatTableHeadRow = new TableRow(this);
		TableRow.LayoutParams floatHeadCellParams = new TableRow.LayoutParams(columnWidth, TableRow.LayoutParams.MATCH_PARENT);
		floatHeadCellParams.setMargins(1, 1, 1, 1);
		TextView[] floatHeadCellViews = new TextView[columnCount];
		for (int i = 1; i < columnCount; i++) {
			floatHeadCellViews[i] = new TextView(this);
			floatHeadCellViews[i].setLayoutParams(floatHeadCellParams);
			floatHeadCellViews[i].setBackgroundColor(tableHeadBackgroundColor);
			floatHeadCellViews[i].setTextColor(tableTextColor);
			floatHeadCellViews[i].setGravity(Gravity.CENTER);
			floatHeadCellViews[i].setText(data[0][i]);
			floatHeadCellViews[i].setTextSize(appSettings.tablesSettings.textSize);
			floatTableHeadRow.addView(floatHeadCellViews[i]);
		}
		floatTableHeadTable.addView(floatTableHeadRow);

		TextView floatRangeTextView = (TextView) findViewById(R.id.floatRangeTextView);
		floatRangeTextView.setText(rangeColumnName);
		ViewGroup.LayoutParams frParams = new LinearLayout.LayoutParams(columnWidth, TableRow.LayoutParams.MATCH_PARENT);
		((LinearLayout.LayoutParams) frParams).setMargins(1, 1, 1, 1);
		floatRangeTextView.setLayoutParams(frParams);
		floatRangeTextView.setBackgroundColor(tableHeadBackgroundColor);
		floatRangeTextView.setTextColor(tableTextColor);
		floatRangeTextView.setGravity(Gravity.CENTER);
		floatRangeTextView.setTextSize(appSettings.tablesSettings.textSize);
		floatTableHeadLayout = (ViewGroup) findViewById(R.id.floatTableHeadLayout);
		floatTableHeadLayout.setBackgroundColor(tableLineColor);

		int[] location = new int[2];
		FrameLayout parent = (FrameLayout) findViewById(R.id.lab1_table_view);
		parent.getLocationInWindow(location);
		// Stores the pane's Y in the window as the threshold for the floating header.
		tableTopOffset = location[1];
		floatTableHeadScroll = (HorizontalScrollView) findViewById(R.id.floatTableHeadScroll);
		floatTableHeadScroll.bringToFront();
		floatTableHeadScroll.setOnTouchListener(new View.OnTouchListener() { //recipient of touch events
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true; //disables user interaction
			}
		});

		// A separate one-cell table shows the range values again, with the same width as the body
		// cells, and is brought to the front over the body.
		TableLayout rangeColumn = (TableLayout) findViewById(R.id.rangeColumn);
		rangeColumn.removeAllViews();
		TableRow rangeRow = new TableRow(this);
		rangeRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
		rangeRow.setBackgroundColor(tableLineColor);
		TextView rangeTextView = new TextView(this);
		rangeTextView.setLayoutParams(cellParams);
		rangeTextView.setBackgroundColor(tableBackground1Color);
		rangeTextView.setTextColor(tableTextColor);
		rangeTextView.setGravity(Gravity.CENTER);
		rangeTextView.setText(columnValues[0]);
		rangeTextView.setTextSize(appSettings.tablesSettings.textSize);
		rangeRow.addView(rangeTextView);
		rangeColumn.addView(rangeRow);
		rangeRow.setVisibility(View.VISIBLE);
		rangeColumn.bringToFront();

		ScrollView tableVerticalScroll = (ScrollView) findViewById(R.id.textAreaScroller);
		tableVerticalScroll.getViewTreeObserver().removeOnScrollChangedListener(verticalScrollListener);
		verticalScrollListener = new ViewTreeObserver.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				int[] location = new int[2];
				staticTableHeadLayout.getLocationOnScreen(location);
				// Example: tableTopOffset 200 and the static header at Y 150 give −50, so the
				// floating header shows; at Y 250 it hides.
				floatTableHeadLayout.setVisibility(location[1] - tableTopOffset < 0 ? View.VISIBLE : View.INVISIBLE);
			}
		};
		tableVerticalScroll.getViewTreeObserver().addOnScrollChangedListener(verticalScrollListener);
		final HorizontalScrollView tableHorizontalScroll = (HorizontalScrollView) findViewById(R.id.tableHorizontalScroll);
		tableHorizontalScroll.getViewTreeObserver().removeOnScrollChangedListener(horizontalScrollListener);
		horizontalScrollListener = new ViewTreeObserver.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				// Copies the body's horizontal offset to both header rows so their columns stay
				// aligned with the body.
				int x = tableHorizontalScroll.getScrollX();
				floatTableHeadScroll.setScrollX(x);
				staticTableHeadScroll.setScrollX(x);
			}
		};
		tableHorizontalScroll.getViewTreeObserver().addOnScrollChangedListener(horizontalScrollListener);
		floatTableHeadLayout.bringToFront();
		// The floating header starts hidden; it appears only after a vertical scroll event moves
		// the static header above the pane.
		floatTableHeadLayout.setVisibility(View.INVISIBLE);
		// The grid needs one line per data row, which is rowCount minus the header row.
		tableGridView.lineCount = rowCount - 1;
		tableGridView.linePaint.setColor(tableLineColor);
		tableGridView.halfLinePaint.setColor(tableBackground2Color);
		tableGridView.bringToFront();
		tableGridView.invalidate();
	}


	/**
	 * Builds a grid with one header row, one row per range step and one column per solved shot
	 * after the range column. Column i + 1 shows the quantity chosen by columnTypes entry i,
	 * computed from shot i at that row's range.
	 */
	public final String[][] buildTableData(List<TrajectoryData> shots, List<Integer> columnTypes) {
		// Row count is the number of steps, truncated, plus one for the first range and one for
		// the header. Example: start 100, end 500, step 100 gives 4 + 2 = 6 rows: the header and
		// 100, 200, 300, 400, 500. The settings dialog keeps step above 0 and end at or above
		// start.
		final int rowCount = (int) ((appSettings.tablesSettings.distanceEnd - appSettings.tablesSettings.distanceStart) / appSettings.tablesSettings.distanceStep) + 2;
		final int columnCount = shots.size() + 1;
		String[][] result = new String[rowCount][columnCount];
		result[0][0] = rangeColumnName;
		for (int i = 0; i < columnCount - 1; i++) {
			int type = columnTypes.get(i);
			// The user's column name is appended directly after the localized quantity header,
			// with no separator.
			result[0][i + 1] = columnHeaders[type] + columnNames.get(i);
		}
		for (int j = 1; j < rowCount; j++) {
			double distance = appSettings.tablesSettings.distanceStart + (j - 1) * appSettings.tablesSettings.distanceStep;
			// Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale; 100
			// becomes "100.0".
			result[j][0] = String.format(Locale.ENGLISH, "%.01f", distance);
		}
		for (int i = 0; i < columnCount - 1; i++) {
			for (int j = 1; j < rowCount; j++) {
				// The range shown in column 0 is multiplied by Units.metersPerYard before it goes
				// to BallisticMath; the displayed label stays unconverted.
				double distance = (appSettings.tablesSettings.distanceStart + (j - 1) * appSettings.tablesSettings.distanceStep) * Units.metersPerYard;
				int type = this.columnTypes.get(i);
				// Codes outside 0 to 12 leave the cell empty.
				String value = "";
				// formatSignedWithPatterns picks one of two patterns by the value's sign, giving
				// U/D prefixes for elevation and L/R prefixes for windage.
				if (type == 0)
					value = Units.formatSignedWithPatterns(BallisticMath.elevationMoaAt(shots.get(i), distance), "U:%.01f", "D:%.01f");
				if (type == 1)
					value = Units.formatSignedWithPatterns(BallisticMath.elevationMradAt(shots.get(i), distance), "U:%.01f", "D:%.01f");
				if (type == 2)
					value = Units.formatSignedWithPatterns(BallisticMath.dropAt(shots.get(i), distance), "U:%.01f", "D:%.01f");
				if (type == 3)
					value = Units.formatWithPattern(BallisticMath.velocityAt(shots.get(i), distance), "%.01f");
				if (type == 4)
					value = Units.formatWithPattern(BallisticMath.timeAt(shots.get(i), distance), "%.03f");
				if (type == 5)
					value = Units.formatWithPattern(BallisticMath.energyAt(shots.get(i), distance), "%.01f");
				if (type == 6)
					value = Units.formatSignedWithPatterns(BallisticMath.windageMoaAt(shots.get(i), distance), "L:%.01f", "R:%.01f");
				if (type == 7)
					value = Units.formatSignedWithPatterns(BallisticMath.windageMradAt(shots.get(i), distance), "L:%.01f", "R:%.01f");
				if (type == 8)
					value = Units.formatSignedWithPatterns(BallisticMath.windageDriftAt(shots.get(i), distance), "L:%.01f", "R:%.01f");
				// Click counts divide the angle by the click value from settings. Example: 2.0 MOA
				// with a 0.25 click value gives 8.0.
				if (type == 9)
					value = Units.formatSignedWithPatterns(BallisticMath.elevationMoaAt(shots.get(i), distance) / appSettings.verticalClickValue, "U:%.01f", "D:%.01f");
				if (type == 10)
					value = Units.formatSignedWithPatterns(BallisticMath.windageMoaAt(shots.get(i), distance) / appSettings.horizontalClickValue, "L:%.01f", "R:%.01f");
				// Dash labels are produced by the model itself from the range and the shot.
				if (type == 11)
					value = appSettings.getElevationLabel(distance, shots.get(i));
				if (type == 12)
					value = appSettings.getWindageLabel(distance, shots.get(i));
				result[j][i + 1] = value;
			}
		}
		return result;
	}


	/**
	 * Клик на кнопке рассчитать результаты
	 * @param view
	 */
	public void onCalcButtonClick(View view) {
		try {
			final double velocity = Units.parseFeetToMeters(velocityEditText.getText().toString());
			final double ballisticCoefficient = Double.parseDouble(bcEditText.getText().toString());
			final double sightHeight = Units.parseInchesToCm(sightHeightEditText.getText().toString());
			final double zeroRange = Units.parseYardsToMeters(zeroRangeEditText.getText().toString());
			final double mass = Units.parseGrainsToGrams(massEditText.getText().toString());

			NameIndexPair selectedFunc = ((NameIndexPair) dragFuncSpinner.getSelectedItem());
			// Index 3 loads a custom drag curve for the profile's bullet from the database file
			// named after the profile inside its folder under profilesDir; any other choice sets
			// one of the model's drag functions.
			if (selectedFunc.index == 3) {
				File profileDir = new File(appSettings.profilesDir, appSettings.activeProfile.name);
				File databaseFile = new File(profileDir, appSettings.activeProfile.name + ".db");
				BulletBaseHelper bulletBaseHelper = new BulletBaseHelper(this, databaseFile.getAbsolutePath(), 1);
				bulletBaseHelper.readDragToModel(appSettings.activeProfile.bulletId);
			} else
				appSettings.setActiveDragFunction2(selectedFunc);
			final double temperature = Units.parseTemperatureToCelsius(temperatureEditText.getText().toString());
			final double pressure = Units.parsePressureUnit(pressureEditText.getText().toString());
			final double altitude = Units.parseAltitudeToMeters(altitudeEditText.getText().toString());
			final double humidity = Double.parseDouble(humidityEditText.getText().toString());
			shotAngle = Double.parseDouble(angleEditText.getText().toString());
			windSpeed = (float) Units.parseWindSpeedToMps(windSpeedEditText.getText().toString());
			windAngle = Float.parseFloat(windAngleEditText.getText().toString());
			final double stabilityCoefficient = BallisticMath.computeStabilityFactor(mass, 17, 5.5, 7.5);
			final double averageLag = BallisticMath.computeVelocityFactor(velocity);
			final double dragCorrectionFactor = BallisticMath.computeAtmosphereFactor(temperature, pressure);
			// The product of the three factors is passed to solveTrajectory as its drag
			// multiplier.
			final double dragMultiplier = stabilityCoefficient * averageLag * dragCorrectionFactor;

			// The picker lists quantityNames, so a clicked position is the quantity code used by
			// buildTableData.
			final View lv = getLayoutInflater().inflate(R.layout.custom_listview, null);
			ListView listView = (ListView) lv.findViewById(R.id.listView1);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(Lab1Activity.this, R.layout.spinner_dropdown_item, quantityNames);
			listView.setAdapter(adapter);
			final Dialog dialog = new Dialog(Lab1Activity.this, R.style.CustomDialog);
			dialog.setContentView(lv);
			dialog.setCanceledOnTouchOutside(true);
			ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
			final int insetLeftRight = 15;
			final int insetTopBottom = 50;
			// The transparent inset drawable leaves 15 pixel side margins and 50 pixel top and
			// bottom margins around the dialog content.
			InsetDrawable inset = new InsetDrawable(colorDrawable, insetLeftRight, insetTopBottom, insetLeftRight, insetTopBottom);
			dialog.getWindow().setBackgroundDrawable(inset);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
					// MOA output also feeds the click and Y dash columns
					final boolean moaOutput = position == 11 || position == 9 || position == 0;
					final boolean mradOutput = position == 1;
					final boolean poiOutput = position == 2;
					final boolean velocityOutput = position == 3;
					final boolean timeOutput = position == 4;
					final boolean energyOutput = position == 5;
					// windage MOA output also feeds the windage click and X dash columns
					final boolean wMoaOutput = position == 12 || position == 10 || position == 6;
					final boolean wMradOutput = position == 7;
					final boolean wPoiOutput = position == 8;
					// Humidity is entered as a percentage and passed as a fraction; 50 becomes
					// 0.5.
					final double dragDensity = BallisticMath.computeDragDensity(ballisticCoefficient, altitude, pressure, temperature, humidity / 100);
					// The zero angle is solved from the current drag tables so the trajectory
					// passes through the sight line at the zero range.
					final double zeroDragAngle = BallisticMath.computeZeroAngle(appSettings.dragMachTable, appSettings.dragCdTable, dragDensity, velocity, sightHeight, zeroRange, temperature);
					final boolean dispersionX = false;
					final boolean dispersionY = false;
					final double rho0 = 17;
					final double l0 = 7.5;
					final double d0 = 5.5;
					final double v0 = 55;
					final double dispersionAngle = 0;
					TrajectoryData foundShot = BallisticMath.solveTrajectory(appSettings.dragMachTable, appSettings.dragCdTable, dragDensity, velocity, mass, sightHeight, 0, shotAngle, zeroDragAngle, 0, windSpeed, windAngle,
							moaOutput,
							mradOutput,
							poiOutput,
							velocityOutput,
							timeOutput,
							energyOutput,
							wMoaOutput,
							wMradOutput,
							wPoiOutput,
							0,
							0,
							temperature,
							dispersionX,
							dispersionY, false,
							dragMultiplier, Math.signum(rho0), l0 / d0, v0, dispersionAngle);
					// All three lists are appended together to keep them parallel; the column name
					// is read when the quantity is picked, not when the button was pressed.
					shots.add(foundShot);
					columnTypes.add(position);
					columnNames.add(columnNameEditText.getText().toString());
					// Only the data grid is rebuilt here; the table views are refreshed when the
					// show button is pressed.
					tableData = buildTableData(shots, columnTypes);
					dialog.cancel();
					Toast toast = Toast.makeText(getApplicationContext(), getText(R.string.message_lab_column_added), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
					toast.show();
				}
			});

			dialog.show();
		} catch (Exception ex) {
			Toast.makeText(this, getString(R.string.message_profile_editor_incorrect_data), Toast.LENGTH_LONG)
					.show();
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView, so every view inflated
		// afterwards uses it.
		App.applyTheme(this);
		super.onCreate(savedInstanceState);
		appSettings = BallisticModel.getInstance(getApplicationContext());
		// Headers and picker names combine localized strings with the current display units held
		// by Units.
		rangeColumnName = String.format("%s\n(%s)", getString(R.string.range_column_name), Units.distanceUnit);
		columnHeaders[0] = getString(R.string.moa_column_name);
		columnHeaders[1] = getString(R.string.mrad_column_name);
		columnHeaders[2] = String.format("%s\n(%s)", getString(R.string.poi_column_name), Units.sightHeightUnit);
		columnHeaders[3] = String.format("%s\n(%s)", getString(R.string.velocity_column_name), Units.velocityUnit);
		columnHeaders[4] = getString(R.string.time_column_name);
		columnHeaders[5] = String.format("%s\n(%s)", getString(R.string.energy_column_name), Units.energyUnit);
		columnHeaders[6] = getString(R.string.wmoa_column_name);
		columnHeaders[7] = getString(R.string.wmrad_column_name);
		columnHeaders[8] = String.format("%s\n(%s)", getString(R.string.wpoi_column_name), Units.sightHeightUnit);
		columnHeaders[9] = getString(R.string.clicks_column_name);
		columnHeaders[10] = getString(R.string.wclicks_column_name);
		columnHeaders[11] = getString(R.string.ydash_column_name);
		columnHeaders[12] = getString(R.string.xdash_column_name);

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
		setContentView(R.layout.activity_lab1);

		// API level 27 and later use setShowWhenLocked; older versions use the window flag. Either
		// way the activity can show over the lock screen, and the screen is kept on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			setShowWhenLocked(true);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// One TypedValue is reused; each colour is copied out right after its attribute is
		// resolved, before the next call overwrites it.
		TypedValue v = new TypedValue();
		Resources.Theme theme = this.getTheme();

		theme.resolveAttribute(R.attr.TableTextColor, v, true);
		tableTextColor = v.data;
		theme.resolveAttribute(R.attr.TableLineColor, v, true);
		tableLineColor = v.data;
		theme.resolveAttribute(R.attr.TableBackground1Color, v, true);
		tableBackground1Color = v.data;
		theme.resolveAttribute(R.attr.TableBackground2Color, v, true);
		tableBackground2Color = v.data;
		theme.resolveAttribute(R.attr.TableHeadBackgroundColor, v, true);
		tableHeadBackgroundColor = v.data;

		tableViewPane = (FrameLayout) findViewById(R.id.tableViewPane);
		tableGridView = new GridOverlayView(getApplicationContext());
		tableViewPane.addView(tableGridView);

		mainScrollView = (ScrollView) findViewById(R.id.lab1ScrollView);
		tableContainer = (ViewGroup) findViewById(R.id.lab1_table_view);

		profile = appSettings.activeProfile;
		velocityEditText = (EditText) findViewById(R.id.velocityEditText);
		bcEditText = (EditText) findViewById(R.id.bcEditText);
		angleEditText = (EditText) findViewById(R.id.angleEditText);
		sightHeightEditText = (EditText) findViewById(R.id.SightHeightEditText);
		zeroRangeEditText = (EditText) findViewById(R.id.zerorangeEditText);
		massEditText = (EditText) findViewById(R.id.massEditText);
		windSpeedEditText = (EditText) findViewById(R.id.windSpeedEditText);
		windAngleEditText = (EditText) findViewById(R.id.windAngleEditText);

		temperatureEditText = (EditText) findViewById(R.id.temperatureEditText);
		pressureEditText = (EditText) findViewById(R.id.pressureEditText);
		altitudeEditText = (EditText) findViewById(R.id.altitudeEditText);
		humidityEditText = (EditText) findViewById(R.id.humidityEditText);

		columnNameEditText = (EditText) findViewById(R.id.columnNameEditText);

		velocityTextView = (TextView) findViewById(R.id.velocityTextView);
		massTextView = (TextView) findViewById(R.id.massTextView);
		sightHeightTextView = (TextView) findViewById(R.id.SightHeightTextView);
		zeroRangeTextView = (TextView) findViewById(R.id.zerorangeTextView);
		temperatureTextView = (TextView) findViewById(R.id.temperatureTextView);
		pressureTextView = (TextView) findViewById(R.id.pressureTextView);
		altitudeTextView = (TextView) findViewById(R.id.altitudeTextView);
		windSpeedTextView = (TextView) findViewById(R.id.dialog_table_settings_windSpeedTextView);

		// Starting inputs come from the active profile, converted to display units; angle and wind
		// come from the fields instead.
		velocityEditText.setText(Units.formatFeet(profile.velocity));
		bcEditText.setText(Double.toString(profile.ballisticCoefficient));
		angleEditText.setText(Double.toString(shotAngle));
		sightHeightEditText.setText(Units.formatCmAsInches(profile.sightHeight));
		zeroRangeEditText.setText(Units.formatMetersToYards(profile.zeroRange));
		massEditText.setText(Units.formatGramsToGrains(profile.mass));
		windSpeedEditText.setText(Units.formatWindSpeed(windSpeed));
		windAngleEditText.setText(Double.toString(windAngle));

		temperatureEditText.setText(Units.formatCelsiusToFahrenheit(profile.temperature));
		pressureEditText.setText(Units.formatPressureFactor(profile.pressure));
		altitudeEditText.setText(Units.formatDistanceFeet(profile.altitude));
		humidityEditText.setText(Units.formatPlain(profile.humidity));
		velocityTextView.setText(String.format("%s (%s)", getString(R.string.velocity), Units.velocityUnit));
		massTextView.setText(String.format("%s (%s)", getString(R.string.mass), Units.massUnit));
		sightHeightTextView.setText(String.format("%s (%s)", getString(R.string.sightHeight), Units.sightHeightUnit));
		zeroRangeTextView.setText(String.format("%s (%s)", getString(R.string.zeroRange), Units.zeroRangeUnit));
		temperatureTextView.setText(String.format("%s (%s)", getString(R.string.temperature), Units.temperatureUnit));
		pressureTextView.setText(String.format("%s (%s)", getString(R.string.pressure), Units.pressureUnit));
		altitudeTextView.setText(String.format("%s (%s)", getString(R.string.altitude), Units.altitudeUnit));
		windSpeedTextView.setText(String.format("%s (%s)", getString(R.string.wind_speed), Units.windSpeedUnit));
		quantitySpinner = (Spinner) findViewById(R.id.spinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, quantityNames);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		quantitySpinner.setAdapter(adapter);
		dragFuncSpinner = (mySpinner) findViewById(R.id.dragFuncSpinner);
		PrefixedSpinnerAdapter dragFuncSpinnerAdapter = new PrefixedSpinnerAdapter(this, appSettings.activeDragFunctions);
		dragFuncSpinnerAdapter.dropDownLayoutId = R.layout.spinner_dropdown_item;
		dragFuncSpinner.setAdapter(dragFuncSpinnerAdapter);
		// Selects the spinner entry matching the profile's drag function and type.
		int functionIndex = appSettings.getDragFunctionIndex(profile.dragFunc, profile.dragFuncType);
		dragFuncSpinner.setSelection(functionIndex);
		Button backButton = (Button) findViewById(R.id.backButton_lab2);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tableContainer.setVisibility(View.INVISIBLE);
				mainScrollView.setVisibility(View.VISIBLE);
			}
		});

		Button prefsButton = (Button) findViewById(R.id.tableSettingsButton_lab2);
		prefsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onTableSettingsButtonClick(v);
			}
		});

		Button showTableButton = (Button) findViewById(R.id.showTableButton);
		showTableButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The table is shown only when at least one column exists; otherwise a toast
				// explains it is empty.
				if(tableData != null) {
					tableContainer.setVisibility(View.VISIBLE);
					tableContainer.bringToFront();
					mainScrollView.setVisibility(View.INVISIBLE);
					renderTable(tableData);
				}
				else {
					Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.message_lab_table_empty), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
					toast.show();
				}
			}
		});

		Button cleanTableButton = (Button) findViewById(R.id.cleanTableButton);
		cleanTableButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears all three lists together and empties only the body table; the header and
				// range views are rebuilt on the next render.
				if(tableData != null) {
					shots.clear();
					columnTypes.clear();
					columnNames.clear();
					tableData = null;
					TableLayout table = (TableLayout) findViewById(R.id.ballisticTable_lab2);
					table.removeAllViews();
					Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.message_lab_table_cleaned), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
					toast.show();
				}
			}
		});


		FragmentManager fragmentManager = getFragmentManager();
		dataFragment = (DataFragment) fragmentManager.findFragmentByTag("data");
		// A missing fragment, or one whose lists were never filled, starts a fresh session.
		// Otherwise the fragment's lists become this activity's lists, so later additions go into
		// the same objects.
		if (dataFragment == null || dataFragment.items == null || dataFragment.selectedIndices == null) {
			dataFragment = new DataFragment();
			fragmentManager.beginTransaction().add(dataFragment, "data").commit();
		} else {
			columnTypes = dataFragment.selectedIndices;
			columnNames = dataFragment.labels;
			shots = dataFragment.items;
			if (!shots.isEmpty())
				tableData = buildTableData(shots, columnTypes);
			// If the table was visible when the previous instance was destroyed, it is shown again
			// by running the show button's click handler.
			if (dataFragment.retained)
				showTableButton.callOnClick();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Called directly by onTableSettingsButtonClick, so each call inflates and wires a new
		// dialog rather than reusing a cached one.
		View v = getLayoutInflater().inflate(R.layout.dialog_lab_settings, null);
		distanceStartEditText = (EditText) v.findViewById(R.id.dialog_table_settings_distanceStartEditText);
		distanceEndEditText = (EditText) v.findViewById(R.id.dialog_table_settings_distanceEndEditText);
		distanceStepEditText = (EditText) v.findViewById(R.id.dialog_table_settings_distanceStepEditText);
		textSizeEditText = (EditText) v.findViewById(R.id.dialog_table_settings_textSizeEditText);
		distanceStartTextView = (TextView) v.findViewById(R.id.dialog_table_settings_distanceStartTextView);
		distanceEndTextView = (TextView) v.findViewById(R.id.dialog_table_settings_distanceEndTextView);
		distanceStepTextView = (TextView) v.findViewById(R.id.dialog_table_settings_distanceStepTextView);
		distanceStartTextView.setText(String.format("%s (%s)", getString(R.string.distance_start), Units.distanceUnit));
		distanceEndTextView.setText(String.format("%s (%s)", getString(R.string.distance_end), Units.distanceUnit));
		distanceStepTextView.setText(String.format("%s (%s)", getString(R.string.distance_step), Units.distanceUnit));
		distanceStartEditText.setText(Float.toString(appSettings.tablesSettings.distanceStart));
		distanceEndEditText.setText(Float.toString(appSettings.tablesSettings.distanceEnd));
		distanceStepEditText.setText(Float.toString(appSettings.tablesSettings.distanceStep));
		textSizeEditText.setText(Float.toString(appSettings.tablesSettings.textSize));
		acceptButton = (Button) v.findViewById(R.id.dialog_lab2_settings_acceptButton);
		cancelButton = (Button) v.findViewById(R.id.dialog_lab2_settings_cancelButton);
		final Dialog dialog = new Dialog(Lab1Activity.this, R.style.CustomDialog);
		dialog.setContentView(v);
		dialog.setCanceledOnTouchOutside(true);
		ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
		int margin = 30;
		int topBottomMargin = 50;
		InsetDrawable inset = new InsetDrawable(colorDrawable, margin, topBottomMargin, margin, topBottomMargin);
		dialog.getWindow().setBackgroundDrawable(inset);

		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					float distanceStart = Float.parseFloat(distanceStartEditText.getText().toString());
					float distanceEnd = Float.parseFloat(distanceEndEditText.getText().toString());
					float distanceStep = Float.parseFloat(distanceStepEditText.getText().toString());
					float textSize = Float.parseFloat(textSizeEditText.getText().toString());
					// Throwing NumberFormatException sends bad ranges through the same error toast
					// as unparsable text. A step of 0, a negative step or NaN fails !(step > 0);
					// an end below the start, such as 500 to 100, is also rejected.
					if (!(distanceStep > 0) || distanceEnd < distanceStart)
						throw new NumberFormatException();
					// The settings are assigned only after all four values parse and pass the
					// check, so bad input leaves them unchanged.
					appSettings.tablesSettings.distanceStart = distanceStart;
					appSettings.tablesSettings.distanceEnd = distanceEnd;
					appSettings.tablesSettings.distanceStep = distanceStep;
					appSettings.tablesSettings.textSize = textSize;
				} catch (NumberFormatException ex) {
					Toast.makeText(Lab1Activity.this, getString(R.string.message_profile_editor_incorrect_data), Toast.LENGTH_LONG)
							.show();
					return;
				}
				// The table is rebuilt and rendered at once with the new range, then the settings
				// are saved under the ".tables" suffix.
				tableData = buildTableData(shots, columnTypes);
				renderTable(tableData);
				appSettings.saveSettingsToFile2(appSettings.tablesSettings, ".tables");
				dialog.cancel();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		return dialog;

	}

	@Override
	public void onDestroy() {
		// Hands the current lists to the fragment, and records whether the table is visible so
		// onCreate can show it again.
		dataFragment.items = shots;
		dataFragment.selectedIndices = columnTypes;
		dataFragment.labels = columnNames;
		dataFragment.retained = tableContainer.getVisibility() == View.VISIBLE;
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Lets App recreate the activity when the theme has changed while it was in the
		// background.
		App.recreateIfThemeChanged(this);
	}

	/**
	 * Клик на миниатюре настроек таблицы
	 * @param view
	 */
	public void onTableSettingsButtonClick(View view) {
		// Each tap creates a new dialog through onCreateDialog, so the inputs always show the
		// current table settings.
		Dialog d = onCreateDialog(0);
		d.show();
	}
}

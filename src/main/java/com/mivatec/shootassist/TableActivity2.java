/*
 * Shows a ballistic range table: it computes one trajectory from the shared BallisticModel, turns
 * it into a grid of formatted strings and lays that grid out as views. onCreate and the settings
 * dialog's accept button both run the same chain: refreshShotParams fills shotParams,
 * buildTableData reads it into a String[][] whose row 0 holds headers, and showTable renders that
 * array. The table has a static header, a floating copy of the header and a separate range column.
 * Scroll listeners set in onWindowFocusChanged keep both headers in step with the table's
 * horizontal scroll, and show the floating header only once the static one has scrolled above the
 * table. Table settings live in model.tablesSettings and are saved to a file. Wind, shot angle and
 * azimuth live only in this activity's fields.
 */
package com.mivatec.shootassist;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import unnamed.BallisticMath;
import unnamed.BallisticModel;
import unnamed.BallisticProfile;
import unnamed.GridOverlayView;
import unnamed.LocaleHelper;
import unnamed.TrajectoryData;
import unnamed.Units;

/**
 * The fields below are shared between onCreate, the settings dialog and the three table-building
 * methods. Most view fields are filled either by showTable or by onCreateDialog, not in the
 * constructor.
 */
public class TableActivity2 extends Activity {
	/**
	 * The dialog check boxes are looked up again each time onCreateDialog runs. They always refer
	 * to the most recently inflated dialog, which is the one whose accept handler reads them.
	 */
	CheckBox ydashCheckBox;
	CheckBox wmoaCheckBox;
	CheckBox wmradCheckBox;
	CheckBox wpoiCheckBox;
	CheckBox wclicksCheckBox;
	CheckBox relativeWclicksCheckBox;
	CheckBox xdashCheckBox;
	CheckBox velocityCheckBox;
	CheckBox energyCheckBox;
	CheckBox timeCheckBox;
	
	Button acceptButton;
	Button cancelButton;
	
	/**
	 * Shared instance from BallisticModel.getInstance. Its tablesSettings object is read by
	 * buildTableData and showTable and written by the dialog.
	 */
	BallisticModel model;
	/**
	 * Set to model.activeProfile in onCreate. refreshShotParams reads the mass and the
	 * advanced-calculation switches from it.
	 */
	BallisticProfile tableSettings;
	/**
	 * Trajectory result from the last refreshShotParams call. buildTableData takes it as an
	 * argument.
	 */
	TrajectoryData shotParams;
	
	FrameLayout tableViewPane;
	
	EditText distanceStartEditText;
	EditText distanceEndEditText;
	EditText distanceStepEditText;
	EditText windSpeedEditText;
	EditText windAngleEditText;
	EditText textSizeEditText;
	EditText shootAngleEditText;
	
	TableRow azimuthRow;
	
	TextView distanceStartTextView;
	TextView distanceEndTextView;
	TextView distanceStepTextView;
	TextView windSpeedTextView;
	
	CheckBox moaCheckBox;
	CheckBox mradCheckBox;
	CheckBox poiCheckBox;
	CheckBox clicksCheckBox;
	CheckBox relativeClicksCheckBox;
	/**
	 * Kept in metres per second: the dialog converts the typed text with Units.parseWindSpeedToMps
	 * and shows it back with Units.formatWindSpeed.
	 */
	float windSpeed = 0;
	float windAngle = 90;
	/**
	 * Reset to 0 in onCreate, so a new activity instance starts level whatever was entered before.
	 */
	double shootAngle;
	/**
	 * Editable only through the azimuth row, which the dialog shows only when
	 * model.coriolisEnabled. It is still parsed from its prefilled text when the row is hidden.
	 */
	double azimuth = 0;
	
	/**
	 * Window y position of the table's FrameLayout. The vertical scroll listener subtracts it from
	 * the static header's y to tell whether that header has scrolled above the table.
	 */
	int tableTopOffset = 0;
	
	double ambientTemperature;
	double ambientPressure;
	double ambientAltitude;
	double ambientHumidity;
	
	TableLayout floatHeadLayout;
	ViewGroup floatHeadLayoutGroup;
	ViewGroup staticHeadLayout;
	
	HorizontalScrollView floatHeadScroll;
	HorizontalScrollView staticHeadScroll;
    /**
     * Added to tableViewPane in onCreate before the first showTable call. showTable writes to it
     * directly, so it must exist by then.
     */
    GridOverlayView tableOverlay;
    
    /**
     * Defaults only. onCreate overwrites all five colours from the theme's table attributes before
     * anything is drawn.
     */
    public int textColor = Color.WHITE;
    public int lineColor = Color.WHITE;
    public int background1Color = 0xFF252526;
    public int background2Color = 0x44FFFFFF;
    public int headBackgroundColor = 0xFF662526;
    
    /**
     * Defaults only. onCreate replaces them with localized strings, some with a unit line added,
     * before buildTableData copies them into row 0.
     */
    public String rangeHeader    = "RANGE";
    public String moaHeader      = "MOA";
    public String mradHeader     = "MRAD";
    public String poiHeader      = "POI";
    public String clicksHeader   = "Clicks";
    public String relativeClicksHeader = "Rel. clicks";
    public String wmoaHeader     = "WMOA";
    public String wmradHeader    = "WMRAD";
    public String wpoiHeader     = "WPOI";
    public String wclicksHeader  = "WClicks";
    public String relativeWclicksHeader  = "Rel. wclicks";
    public String velocityHeader = "V";
    public String energyHeader   = "E";
    public String timeHeader     = "TIME";
    public String ydashHeader    = "Y dash";
    public String xdashHeader    = "X dash";  
	
	/**
	 * Always passes the current field values (shot angle, wind, azimuth, ambient temperature) and
	 * the model's drag tables and sight data, so each call reflects the latest dialog input.
	 */
	public final void refreshShotParams(){
		double mass = tableSettings.mass;
		// Derivation, aerodynamic jump and Coriolis are each passed as on only when the profile
		// enables both that effect and isAdvanced.
		boolean calcDerivation = tableSettings.calcDerivation && tableSettings.isAdvanced;
		boolean calcAeroJump = tableSettings.calcAeroJump && tableSettings.isAdvanced;
		boolean calcCoriolis = tableSettings.calcCoriolis && tableSettings.isAdvanced;
			
		shotParams = BallisticMath.calculateTrajectory(
			model.dragMachTable, model.dragCdTable, model.airDensity, 
			model.muzzleVelocity, mass, 
			model.sightHeight, model.targetHeight,
			shootAngle, 
			model.elevationCorrection, model.windageCorrection, 
			windSpeed, windAngle,
			true, true, true, true,
			true, true, true, true, 
			true, 
			model.zeroOffsetX, model.zeroOffsetY,
			ambientTemperature,
			calcDerivation, calcAeroJump, calcCoriolis,
			model.scaleFactor,
			model.windSign,
			model.massRatio,
			model.latitude, azimuth
		);
	};
	
	/**
	 * Expects data from buildTableData, with headers in row 0 and at least one value row. Each
	 * column becomes a single TextView holding all its values joined by newlines, not one view per
	 * cell. The method clears and refills four table layouts on each call: the main table, the
	 * static header, the floating header and the range column.
	 */
	public final void showTable(String[][] data){
		
		int columnCount = data[0].length;
		int rowCount    = data.length;
		// Cell width in pixels, at least 1 for the integer division below.
		int size        = Math.max(1, (int)(10 * model.tablesSettings.textSize * model.dpiScale));
		
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
	
		// Integer division: when the screen fits at least columnCount cells of the default width,
		// cells are widened to share the width evenly. For example, width 1080 and size 150 give
		// 7, which is more than 4 for five columns, so size becomes 1075 / 5 = 215. With ten
		// columns, 7 is not more than 9, so size stays 150 and the table scrolls horizontally.
		if (displayMetrics.widthPixels / (size) > columnCount - 1){
			size = (int)((float)(displayMetrics.widthPixels - 5)/ columnCount);
		}
		
		// Starts each column text as an empty string so the concatenation below does not begin
		// with "null".
		String[] textDataColumn = new String[columnCount];
		
		for (int column = 0; column < columnCount; column++){
			textDataColumn[column] = "";
		}
		
		// Row 1 goes in without a leading newline and every later row adds "\n" first, so a column
		// with values 1.0, 2.0 and 3.0 reads "1.0\n2.0\n3.0".
		for (int column = 0; column < columnCount; column++){
			String str = data[1][column];
			textDataColumn[column] += str;
		}
		
		for (int row = 2; row < rowCount; row++){
			for (int column = 0; column < columnCount; column++){
				String str = data[row][column];
				textDataColumn[column] += "\n" + str;
			}
		}
		
		TableLayout t = (TableLayout)findViewById(R.id.ballisticTable);
		t.removeAllViews();
		
        TableRow.LayoutParams rangeCellParams = new TableRow.LayoutParams(
			TableRow.LayoutParams.WRAP_CONTENT,
			TableRow.LayoutParams.WRAP_CONTENT
		);
		
        TableRow testTableRow = new TableRow(this);
        testTableRow.setLayoutParams(rangeCellParams);
		// The row background is the line colour. Together with the 1-pixel cell margins set below,
		// it shows through as 1-pixel borders between the cells.
		testTableRow.setBackgroundColor(lineColor);
		
        TableRow.LayoutParams dataCellParams = new TableRow.LayoutParams(size, TableRow.LayoutParams.WRAP_CONTENT);
        dataCellParams.setMargins(1,1,1,1);
		
		TextView[] cells = new TextView[columnCount];		
		
		for (int column = 0; column<columnCount; column++){	
			cells[column] = new TextView(this);
			cells[column].setLayoutParams(dataCellParams);
			cells[column].setBackgroundColor(background1Color); 
			cells[column].setTextColor(textColor);
			cells[column].setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
			
			cells[column].setText(textDataColumn[column]);
			
			cells[column].setTextSize(model.tablesSettings.textSize); 
			
			testTableRow.addView(cells[column], dataCellParams);
		}
		// Column 0 is also drawn here, so the main table keeps its full width under the separate
		// range column added later.
		t.addView(testTableRow);
        
        
		t = (TableLayout)findViewById(R.id.staticTableHeadLayout2);
		t.removeAllViews();
		
        testTableRow = new TableRow(this);

        TableRow.LayoutParams cellParams = new TableRow.LayoutParams(size, TableRow.LayoutParams.MATCH_PARENT);
        cellParams.setMargins(1,1,1,1);
		
		cells = new TextView[columnCount];	
		
		// Starts at column 1 because the range header is its own TextView beside this table. Slot
		// 0 of cells stays null and is never added.
		for (int column = 1; column <columnCount; column++){	
			cells[column] = new TextView(this);
			cells[column].setLayoutParams(cellParams);
			cells[column].setBackgroundColor(headBackgroundColor);
			cells[column].setTextColor(textColor);
			cells[column].setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
			cells[column].setText(data[0][column]);
			cells[column].setTextSize(model.tablesSettings.textSize); 
			testTableRow.addView(cells[column]);
		}
		
		t.addView(testTableRow);
        
		// Uses the same width as the data cells so the range header lines up with the range column
		// below it.
		TextView t2 = (TextView)findViewById(R.id.staticRangeTextView);
        t2.setText(rangeHeader);
        LinearLayout.LayoutParams tableTextHeadParams = new LinearLayout.LayoutParams(
            size,LinearLayout.LayoutParams.MATCH_PARENT
        );
        tableTextHeadParams.setMargins(1,1,1,1);
        t2.setLayoutParams(tableTextHeadParams);
        t2.setBackgroundColor(headBackgroundColor);
        t2.setTextColor(textColor);
        t2.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        t2.setTextSize(model.tablesSettings.textSize); 
		
        staticHeadLayout = ((ViewGroup)findViewById(R.id.staticTableHeadLayout));
        staticHeadLayout.setBackgroundColor(lineColor);
        staticHeadScroll = ((HorizontalScrollView)findViewById(R.id.staticTableHeadScroll));
        
        // The head is scrolled only together with the table, not by touch
        staticHeadScroll.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View p1, MotionEvent p2){
                return true;
            }
        });
		
		// Built the same way as the static header. The copy is needed so a header can stay visible
		// after the static one scrolls away.
		floatHeadLayout = ((TableLayout)findViewById(R.id.floatTableHeadLayout2));
		floatHeadLayout.removeAllViews();
		testTableRow = new TableRow(this);

		cellParams = new TableRow.LayoutParams(size, TableRow.LayoutParams.MATCH_PARENT);
		cellParams.setMargins(1,1,1,1);

		cells = new TextView[columnCount];		

		for (int column = 1; column < columnCount; column++){	
			cells[column] = new TextView(this);
			cells[column].setLayoutParams(cellParams);
			cells[column].setBackgroundColor(headBackgroundColor);
			cells[column].setTextColor(textColor);
			cells[column].setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
			cells[column].setText(data[0][column]);
			cells[column].setTextSize(model.tablesSettings.textSize); 
			testTableRow.addView(cells[column]);
		}
		
		floatHeadLayout.addView(testTableRow);
        
		
        t2 = (TextView)findViewById(R.id.floatRangeTextView);
        t2.setText(rangeHeader);
        tableTextHeadParams = new LinearLayout.LayoutParams(
            size,LinearLayout.LayoutParams.MATCH_PARENT
        );
        tableTextHeadParams.setMargins(1,1,1,1);
        t2.setLayoutParams(tableTextHeadParams);
        t2.setBackgroundColor(headBackgroundColor);
        t2.setTextColor(textColor);
        t2.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        t2.setTextSize(model.tablesSettings.textSize); 
		
		floatHeadLayoutGroup = (ViewGroup)findViewById(R.id.floatTableHeadLayout);
		floatHeadLayoutGroup.setBackgroundColor(lineColor);
		
		int[] absolutePosition = new int[2];
		FrameLayout l = (FrameLayout)findViewById(R.id.table_layout_activity_table);
		l.getLocationInWindow(absolutePosition);
		// Measured here and measured again in onWindowFocusChanged, where layout has finished and
		// the position is final.
		tableTopOffset = absolutePosition[1];
		floatHeadScroll = ((HorizontalScrollView)findViewById(R.id.floatTableHeadScroll));
		floatHeadScroll.bringToFront();
		
        // Touches are consumed here too. Like the static head, the floating head moves only
        // through the table scroll listener.
        floatHeadScroll.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View p1, MotionEvent p2){
                return true;
            }
        });

		// A separate copy of the range column, placed in its own layout and raised in z-order with
		// bringToFront. It reuses dataCellParams, so its width matches the table's first column.
		TableLayout tt = (TableLayout)findViewById(R.id.rangeColumn);
		tt.removeAllViews();
		testTableRow = new TableRow(this);
		testTableRow.setLayoutParams(new TableRow.LayoutParams(
			TableRow.LayoutParams.WRAP_CONTENT,
			TableRow.LayoutParams.WRAP_CONTENT
		));
		testTableRow.setBackgroundColor(lineColor);

		TextView cell = new TextView(this);
		cell.setLayoutParams(dataCellParams);
		cell.setBackgroundColor(background1Color); 
		cell.setTextColor(textColor);
		cell.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);

		cell.setText(textDataColumn[0]);

		cell.setTextSize(model.tablesSettings.textSize); 

		testTableRow.addView(cell);

		tt.addView(testTableRow);
		
		testTableRow.setVisibility(View.VISIBLE);
		
		tt.bringToFront();
		floatHeadLayoutGroup.bringToFront();
		// Starts hidden. The vertical scroll listener in onWindowFocusChanged makes it visible
		// once the static header has scrolled above the table top.
		floatHeadLayoutGroup.setVisibility(View.INVISIBLE);
        
		// Given the number of value rows (rowCount minus the header) and the line colours, then
		// raised and redrawn so it matches the new table.
		tableOverlay.lineCount = rowCount - 1;

		tableOverlay.linePaint.setColor(lineColor);
		tableOverlay.halfLinePaint.setColor(background2Color);
		tableOverlay.bringToFront();
		tableOverlay.invalidate();

		
	}
	
	/**
	 * Columns are counted first, then row 0 gets the headers, then each range row gets its values
	 * in the same fixed order as the headers: elevation columns, Y dash, windage columns, X dash,
	 * velocity, energy and time. The header loop and the value loop must keep the same order and
	 * conditions, or values end up under the wrong header. The counting block may use any order,
	 * because it only adds up flags.
	 */
	public final String[][] buildTableData(TrajectoryData shotParams){
		// Row 0 holds the headers, and rows 1.. hold one range each. For example, start 100, end
		// 500 and step 100 give (400 / 100) + 2 = 6 rows: the header plus 100, 200, 300, 400 and
		// 500. A remainder is truncated, so with step 150 the last range is 400. The settings
		// dialog keeps the step positive and the end not below the start, so there is always at
		// least one data row, as showTable needs.
		int rowCount = (int)((model.tablesSettings.distanceEnd - model.tablesSettings.distanceStart)/model.tablesSettings.distanceStep) + 2;
		// Starts at 1 for the range column, which is always present. With only MOA and velocity
		// enabled, the table has 3 columns.
		int columnCount = 1;
		
		if (model.tablesSettings.showMoa){
			columnCount++;
		}
		
		if (model.tablesSettings.showMrad){
			columnCount++;
		}
		
		if (model.tablesSettings.showPoi){
			columnCount++;
		}
		
		if (model.tablesSettings.showClicks){
			columnCount++;
		}
		
		if (model.tablesSettings.showRelativeClicks){
			columnCount++;
		}
		
		if (model.tablesSettings.showWmoa){
			columnCount++;
		}
		
		if (model.tablesSettings.showWmrad){
			columnCount++;
		}
		
		if (model.tablesSettings.showWpoi){
			columnCount++;
		}
		
		if (model.tablesSettings.showWclicks){
			columnCount++;
		}
		
		if (model.tablesSettings.showRelativeWclicks){
			columnCount++;
		}
		
		if (model.tablesSettings.showVelocity){
			columnCount++;
		}
		
		if (model.tablesSettings.showEnergy){
			columnCount++;
		}
		
		if (model.tablesSettings.showYDash){
			columnCount++;
		}
		
		if (model.tablesSettings.showXDash){
			columnCount++;
		}
		
		if (model.tablesSettings.showTime){
			columnCount++;
		}
		
		
		String[][] data = new String[rowCount][columnCount];
		
		// col moves forward only for enabled columns, so the enabled headers are packed with no
		// gaps. col ends equal to columnCount.
		data[0][0] = rangeHeader;
		int col = 1;
		
		if (model.tablesSettings.showMoa){
			data[0][col] = moaHeader;
			col++;
		}
		
		if (model.tablesSettings.showMrad){
			data[0][col] = mradHeader;
			col++;
		}
		
		if (model.tablesSettings.showPoi){
			data[0][col] = poiHeader;
			col++;
		}	

		if (model.tablesSettings.showClicks){
			data[0][col] = clicksHeader;
			col++;
		}
		
		if (model.tablesSettings.showRelativeClicks){
			data[0][col] = relativeClicksHeader;
			col++;
		}
		
		if (model.tablesSettings.showYDash){
			data[0][col] = ydashHeader;
			col++;
		}
		
		if (model.tablesSettings.showWmoa){
			data[0][col] = wmoaHeader;
			col++;
		}
		
		if (model.tablesSettings.showWmrad){
			data[0][col] = wmradHeader;
			col++;
		}
		
		if (model.tablesSettings.showWpoi){
			data[0][col] = wpoiHeader;
			col++;
		}	
		
		if (model.tablesSettings.showWclicks){
			data[0][col] = wclicksHeader;
			col++;
		}
		
		if (model.tablesSettings.showRelativeWclicks){
			data[0][col] = relativeWclicksHeader;
			col++;
		}
		
		if (model.tablesSettings.showXDash){
			data[0][col] = xdashHeader;
			col++;
		}		
		
		if (model.tablesSettings.showVelocity){
			data[0][col] = velocityHeader;
			col++;
		}
		
		if (model.tablesSettings.showEnergy){
			data[0][col] = energyHeader;
			col++;
		}
		
		if (model.tablesSettings.showTime){
			data[0][col] = timeHeader;
			col++;
		}
		
		// Clicks of the previous row; relative clicks are counted from them
		double previousElevationClicks = Double.NaN;
		// NaN makes the first row's relative clicks NaN, because no earlier row exists to count
		// from.
		double previousWindageClicks   = Double.NaN;
		
		for (int row = 1; row < rowCount; row++){
			// Ranges are computed from the row index rather than summed, so float step error does
			// not build up down the table. The settings hold display units; lookups take metres.
			double range = (model.tablesSettings.distanceStart + (row-1) * model.tablesSettings.distanceStep) * Units.metersPerYard;
			
			double elevationDash   = BallisticMath.getElevationMoa(shotParams, range);
			double elevationMRad   = BallisticMath.getElevationMrad(shotParams, range);
			double elevationPoi    = BallisticMath.getElevationPoi(shotParams, range);
			double velocity        = BallisticMath.getVelocity(shotParams, range);
			double energy          = BallisticMath.getEnergy(shotParams, range);
			double flightTime      = BallisticMath.getFlightTime(shotParams, range);
			double windageDash     = BallisticMath.getWindageMoa(shotParams, range);
			double windageMRad     = BallisticMath.getWindageMrad(shotParams, range);
			double windagePoi      = BallisticMath.getWindagePoi(shotParams, range);
			// Clicks are whole numbers taken from the MOA figure: 5.3 MOA with a vertical click
			// value of 0.25 gives 21.2, which rounds to 21. Math.round returns a long, which is
			// widened back to double here.
			double elevationClicks = Math.round(elevationDash / model.verticalClickValue);
			double windageClicks   = Math.round(windageDash / model.horizontalClickValue);
			// The difference from the previous row's click count. If the previous row needed 18
			// clicks and this one needs 21, the cell shows 3.
			double relativeElevationClicks = elevationClicks - previousElevationClicks;
			String yDash          = model.getElevationLabel(range, shotParams);
			double relativeWindageClicks = windageClicks - previousWindageClicks;
			String xDash          =  model.getWindageLabel(range, shotParams);
			
			// Converted back from metres, so the first column repeats start + (row - 1) * step.
			// For example, start 100 and step 50 give 200.0 on row 3.
			data[row][0] = String.format(Locale.ENGLISH, "%.01f", range / Units.metersPerYard);
			col = 1;
			
			if (model.tablesSettings.showMoa){
				// Elevation values use the U/D pattern pair and windage values use the L/R pair.
				// Each number gets one decimal.
				data[row][col] = Units.formatSignedWithPatterns(elevationDash, "U:%.01f", "D:%.01f");
				col++;				
			}

			if (model.tablesSettings.showMrad){
				data[row][col] = Units.formatSignedWithPatterns(elevationMRad, "U:%.01f","D:%.01f");
				col++;
			}

			if (model.tablesSettings.showPoi){
				data[row][col] = Units.formatSignedWithPatterns(elevationPoi, "U:%.01f","D:%.01f");
				col++;
			}
			
			if (model.tablesSettings.showClicks){
				data[row][col] = Units.formatSignedWithPatterns(elevationClicks, "U:%.01f","D:%.01f");
				col++;
			}
			
			if (model.tablesSettings.showRelativeClicks){
				data[row][col] = Units.formatSignedWithPatterns(relativeElevationClicks, "U:%.01f","D:%.01f");
				col++;
			}
			
			if (model.tablesSettings.showYDash){
				data[row][col] = yDash;
				col++;
			}
			
			if (model.tablesSettings.showWmoa){
				data[row][col] = Units.formatSignedWithPatterns(windageDash, "L:%.01f","R:%.01f");
				col++;
			}

			if (model.tablesSettings.showWmrad){
				data[row][col] = Units.formatSignedWithPatterns(windageMRad, "L:%.01f","R:%.01f");
				col++;
			}

			if (model.tablesSettings.showWpoi){
				data[row][col] = Units.formatSignedWithPatterns(windagePoi, "L:%.01f","R:%.01f");
				col++;
			}
			
			if (model.tablesSettings.showWclicks){
				data[row][col] = Units.formatSignedWithPatterns(windageClicks, "L:%.01f","R:%.01f");
				col++;
			}
			
			if (model.tablesSettings.showRelativeWclicks){
				data[row][col] = Units.formatSignedWithPatterns(relativeWindageClicks, "L:%.01f","R:%.01f");
				col++;
			}
			
			if (model.tablesSettings.showXDash){
				data[row][col] = xDash;
				col++;
			}
			
			if (model.tablesSettings.showVelocity){
				data[row][col] = Units.formatWithPattern(velocity, "%.01f");
				col++;
			}
			
			if (model.tablesSettings.showEnergy){
				data[row][col] = Units.formatWithPattern(energy, "%.01f");
				col++;
			}
			
			if (model.tablesSettings.showTime){
				// Flight time gets three decimals, while the other plain numbers get one.
				data[row][col] = Units.formatWithPattern(flightTime, "%.03f");
				col++;
			}
			
			// Updated after the row is written, so the next row's relative values count from this
			// row's rounded clicks.
			previousWindageClicks   = windageClicks;
			previousElevationClicks = elevationClicks;
		}		
		
		return data;
	}
	
	@Override
	protected void attachBaseContext(Context newBase){
		super.attachBaseContext(LocaleHelper.wrapContext(newBase));
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		App.applyTheme(this);
        super.onCreate(savedInstanceState);
        model = BallisticModel.getInstance(getApplicationContext());
		model.recalcBallistics();
        setContentView(R.layout.activity_table2);
		
		// API 27 and later use setShowWhenLocked. Older versions set the equivalent window flag,
		// so the table can be shown over the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			setShowWhenLocked(true);
		} else {
			Window window = this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}
 
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// A single TypedValue is reused. Each resolveAttribute call overwrites value.data, so each
		// colour is copied out right after it is resolved.
		final TypedValue value = new TypedValue();
		Resources.Theme theme = getTheme();
		theme.resolveAttribute(R.attr.TableTextColor, value, true);
		textColor = value.data;
		theme.resolveAttribute(R.attr.TableLineColor, value, true);
		lineColor = value.data;
		theme.resolveAttribute(R.attr.TableBackground1Color, value, true);
		background1Color = value.data;
		theme.resolveAttribute(R.attr.TableBackground2Color, value, true);
		background2Color = value.data;
		theme.resolveAttribute(R.attr.TableHeadBackgroundColor, value, true);
		headBackgroundColor = value.data;
		tableSettings = model.activeProfile;
		
		shootAngle = 0;
		
			
		// Copied once from the model. Only ambientTemperature is passed on to the trajectory
		// calculation.
		ambientTemperature =model.temperature;
		ambientPressure = model.pressure;
		ambientAltitude = model.altitude;
		ambientHumidity = model.humidity;
		
		tableViewPane = (FrameLayout)findViewById(R.id.tableViewPane);
		
		tableOverlay = new GridOverlayView(getApplicationContext());
		
		tableViewPane.addView(tableOverlay);
		
		// Units are read from Units at this point, so the headers show whichever units are set
		// when the activity is created.
		rangeHeader    = String.format("%s\n(%s)" ,getString(R.string.range_column_name), Units.distanceUnit);
		moaHeader      = getString(R.string.moa_column_name);
		mradHeader     = getString(R.string.mrad_column_name);
		poiHeader      =  String.format("%s\n(%s)" ,getString(R.string.poi_column_name), Units.sightHeightUnit);
		clicksHeader   = getString(R.string.clicks_column_name);
		relativeClicksHeader = getString(R.string.column_name_relative_clicks);
		wmoaHeader     = getString(R.string.wmoa_column_name);
		wmradHeader    = getString(R.string.wmrad_column_name);
		wpoiHeader     = String.format("%s\n(%s)" ,getString(R.string.wpoi_column_name), Units.sightHeightUnit);
		wclicksHeader  = getString(R.string.wclicks_column_name);
		relativeWclicksHeader  = getString(R.string.column_name_relative_wclicks);
		velocityHeader = String.format("%s\n(%s)" ,getString(R.string.velocity_column_name), Units.velocityUnit);
		energyHeader   = String.format("%s\n(%s)" ,getString(R.string.energy_column_name), Units.energyUnit);
		timeHeader     = getString(R.string.time_column_name);
		ydashHeader    = getString(R.string.ydash_column_name);
    	xdashHeader    = getString(R.string.xdash_column_name);
		
		// Same three-step chain as the dialog's accept handler: compute, build, render.
		refreshShotParams();
		String[][] dataTable = buildTableData(shotParams);
		showTable(dataTable);
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		LayoutInflater dialogInflater = getLayoutInflater();
		View tableSettingsDialogView = dialogInflater.inflate(R.layout.dialog_table_settings, null);
		distanceStartEditText = (EditText)tableSettingsDialogView.findViewById(R.id.dialog_table_settings_distanceStartEditText);
		distanceEndEditText = (EditText)tableSettingsDialogView.findViewById(R.id.dialog_table_settings_distanceEndEditText);
		distanceStepEditText = (EditText)tableSettingsDialogView.findViewById(R.id.dialog_table_settings_distanceStepEditText);
		windSpeedEditText = (EditText)tableSettingsDialogView.findViewById(R.id.dialog_table_settings_windSpeedEditText);
		windAngleEditText = (EditText)tableSettingsDialogView.findViewById(R.id.dialog_table_settings_windAngleEditText);
		EditText azimuthEditText = (EditText)tableSettingsDialogView.findViewById(R.id.dialog_table_settings_azimuthEditText);
		textSizeEditText = (EditText)tableSettingsDialogView.findViewById(R.id.dialog_table_settings_textSizeEditText);
		shootAngleEditText = (EditText)tableSettingsDialogView.findViewById(R.id.dialog_table_settings_shootAngleEditText);
		
		moaCheckBox = (CheckBox)tableSettingsDialogView.findViewById(R.id.dialog_table_settings_moaCheckBox);
		mradCheckBox = (CheckBox)tableSettingsDialogView.findViewById(R.id.dialog_table_settings_mradCheckBox);
		poiCheckBox = (CheckBox)tableSettingsDialogView.findViewById(R.id.dialog_table_settings_poiCheckBox);
		clicksCheckBox = (CheckBox)tableSettingsDialogView.findViewById(R.id.dialog_table_settings_clicksCheckBox);
		relativeClicksCheckBox = (CheckBox)tableSettingsDialogView.findViewById(R.id.dialog_table_settings_relativeClicksCheckBox);
		ydashCheckBox = (CheckBox)tableSettingsDialogView.findViewById(R.id.dialog_table_settings_ydashCheckBox);
		wmoaCheckBox = (CheckBox)tableSettingsDialogView.findViewById(R.id.dialog_table_settings_wmoaCheckBox);
		wmradCheckBox = (CheckBox)tableSettingsDialogView.findViewById(R.id.dialog_table_settings_wmradCheckBox);
		wpoiCheckBox = (CheckBox)tableSettingsDialogView.findViewById(R.id.dialog_table_settings_wpoiCheckBox);
		wclicksCheckBox = (CheckBox)tableSettingsDialogView.findViewById(R.id.dialog_table_settings_wclicksCheckBox);
		relativeWclicksCheckBox = (CheckBox)tableSettingsDialogView.findViewById(R.id.dialog_table_settings_relativeWclicksCheckBox);
        xdashCheckBox = (CheckBox)tableSettingsDialogView.findViewById(R.id.dialog_table_settings_xdashCheckBox);
		velocityCheckBox = (CheckBox)tableSettingsDialogView.findViewById(R.id.dialog_table_settings_velocityCheckBox);
		energyCheckBox = (CheckBox)tableSettingsDialogView.findViewById(R.id.dialog_table_settings_energyCheckBox);
		timeCheckBox = (CheckBox)tableSettingsDialogView.findViewById(R.id.dialog_table_settings_timeCheckBox);

		// Distances and text size are shown with Float.toString in the units the settings hold,
		// and the labels below add Units.distanceUnit.
		distanceStartEditText.setText(Float.toString(model.tablesSettings.distanceStart));
		distanceEndEditText.setText(Float.toString(model.tablesSettings.distanceEnd));
		distanceStepEditText.setText(Float.toString(model.tablesSettings.distanceStep));
		windSpeedEditText.setText(Units.formatWindSpeed(windSpeed));
		windAngleEditText.setText(Float.toString(windAngle));
		textSizeEditText.setText(Float.toString(model.tablesSettings.textSize));
		shootAngleEditText.setText(Double.toString(shootAngle));
			
		// The azimuth text is always filled in even when the row is gone, so parsing it on accept
		// does not fail.
		azimuthRow: {
			azimuthRow = (TableRow)tableSettingsDialogView.findViewById(R.id.azimuthTableRow);
			int visibility = model.coriolisEnabled ? View.VISIBLE: View.GONE;
			azimuthRow.setVisibility(visibility);
			azimuthEditText.setText(Double.toString(azimuth));
		}
		
		moaCheckBox.setChecked(model.tablesSettings.showMoa);
		mradCheckBox.setChecked(model.tablesSettings.showMrad);
		poiCheckBox.setChecked(model.tablesSettings.showPoi);
		clicksCheckBox.setChecked(model.tablesSettings.showClicks);
		relativeClicksCheckBox.setChecked(model.tablesSettings.showRelativeClicks);
		ydashCheckBox.setChecked(model.tablesSettings.showYDash);
		wmoaCheckBox.setChecked(model.tablesSettings.showWmoa);
		wmradCheckBox.setChecked(model.tablesSettings.showWmrad);
		wpoiCheckBox.setChecked(model.tablesSettings.showWpoi);
		wclicksCheckBox.setChecked(model.tablesSettings.showWclicks);
		relativeWclicksCheckBox.setChecked(model.tablesSettings.showRelativeWclicks);
		xdashCheckBox.setChecked(model.tablesSettings.showXDash);
		velocityCheckBox.setChecked(model.tablesSettings.showVelocity);
		energyCheckBox.setChecked(model.tablesSettings.showEnergy);
		timeCheckBox.setChecked(model.tablesSettings.showTime);
		
		distanceStartTextView = (TextView)tableSettingsDialogView.findViewById(R.id.dialog_table_settings_distanceStartTextView);
		distanceEndTextView = (TextView)tableSettingsDialogView.findViewById(R.id.dialog_table_settings_distanceEndTextView);
		distanceStepTextView = (TextView)tableSettingsDialogView.findViewById(R.id.dialog_table_settings_distanceStepTextView);
		windSpeedTextView = (TextView)tableSettingsDialogView.findViewById(R.id.dialog_table_settings_windSpeedTextView);
		
		distanceStartTextView.setText(String.format("%s (%s)", getString(R.string.distance_start), Units.distanceUnit));
		distanceEndTextView.setText(String.format("%s (%s)", getString(R.string.distance_end), Units.distanceUnit));
		distanceStepTextView.setText(String.format("%s (%s)", getString(R.string.distance_step), Units.distanceUnit));
		windSpeedTextView.setText(String.format("%s (%s)", getString(R.string.wind_speed), Units.windSpeedUnit));
		
		// The POI check box labels add the sight-height unit, because those columns are measured
		// in that unit.
		poiCheckBox = (CheckBox)tableSettingsDialogView.findViewById(R.id.dialog_table_settings_poiCheckBox);
		wpoiCheckBox = (CheckBox)tableSettingsDialogView.findViewById(R.id.dialog_table_settings_wpoiCheckBox);	
		poiCheckBox.setText(String.format("%s, %s", getString(R.string.dialog_table_poi),Units.sightHeightUnit));
		wpoiCheckBox.setText(String.format("%s, %s", getString(R.string.dialog_table_wind_poi),Units.sightHeightUnit));

		acceptButton = (Button)tableSettingsDialogView.findViewById(R.id.dialog_table_settings_acceptButton);
		cancelButton = (Button)tableSettingsDialogView.findViewById(R.id.dialog_table_settings_cancelButton);
		
		final Dialog newDialog = new Dialog(this, R.style.CustomDialog);
		newDialog.setContentView(tableSettingsDialogView);
		newDialog.setCanceledOnTouchOutside(true);
		ColorDrawable dialogBackground = new ColorDrawable(Color.TRANSPARENT);
		// Transparent insets of 30 pixels at the sides and 50 at the top and bottom keep the
		// dialog content away from the screen edges.
		InsetDrawable inset = new InsetDrawable(dialogBackground, 30, 50, 30, 50);
		newDialog.getWindow().setBackgroundDrawable(inset);

		acceptButton.setOnClickListener(new View.OnClickListener(){

				public void onClick(View p1){
					// Every field is parsed before any is stored. A text that fails to parse, a step
					// that is not positive or an end below the start keeps the dialog open with a
					// message and changes nothing.
					try {
						float distanceStart = Float.parseFloat(distanceStartEditText.getText().toString());
						float distanceEnd = Float.parseFloat(distanceEndEditText.getText().toString());
						float distanceStep = Float.parseFloat(distanceStepEditText.getText().toString());
						float textSize = Float.parseFloat(textSizeEditText.getText().toString());
						float newWindSpeed = (float)Units.parseWindSpeedToMps(windSpeedEditText.getText().toString());
						float newWindAngle = Float.parseFloat(windAngleEditText.getText().toString());
						double newShootAngle = Double.parseDouble(shootAngleEditText.getText().toString());
						double newAzimuth = Double.parseDouble(azimuthEditText.getText().toString());
						// Written as !(distanceStep > 0) so that a step parsed from "NaN" is
						// rejected along with zero and negative steps. A step of 0 would otherwise
						// divide by zero in buildTableData's row count.
						if (!(distanceStep > 0) || distanceEnd < distanceStart)
							throw new NumberFormatException();
						model.tablesSettings.distanceStart = distanceStart;
						model.tablesSettings.distanceEnd = distanceEnd;
						model.tablesSettings.distanceStep = distanceStep;
						model.tablesSettings.textSize = textSize;
						windSpeed = newWindSpeed;
						windAngle = newWindAngle;
						shootAngle = newShootAngle;
						azimuth = newAzimuth;
					} catch (NumberFormatException ex) {
						Toast.makeText(TableActivity2.this, getString(R.string.message_profile_editor_incorrect_data), Toast.LENGTH_LONG)
								.show();
						return;
					}
					// Check box states cannot fail to parse, so they are stored only after the
					// numeric fields have passed.
					model.tablesSettings.showMoa = moaCheckBox.isChecked();
					model.tablesSettings.showMrad = mradCheckBox.isChecked();
					model.tablesSettings.showPoi = poiCheckBox.isChecked();
					model.tablesSettings.showClicks = clicksCheckBox.isChecked();
					model.tablesSettings.showRelativeClicks = relativeClicksCheckBox.isChecked();
					model.tablesSettings.showYDash = ydashCheckBox.isChecked();
					model.tablesSettings.showWmoa = wmoaCheckBox.isChecked();
					model.tablesSettings.showWmrad = wmradCheckBox.isChecked();
					model.tablesSettings.showWpoi = wpoiCheckBox.isChecked();
					model.tablesSettings.showWclicks = wclicksCheckBox.isChecked();
					model.tablesSettings.showRelativeWclicks = relativeWclicksCheckBox.isChecked();
					model.tablesSettings.showXDash = xdashCheckBox.isChecked();
					model.tablesSettings.showVelocity = velocityCheckBox.isChecked();
					model.tablesSettings.showEnergy = energyCheckBox.isChecked();
					model.tablesSettings.showTime = timeCheckBox.isChecked();

					// The table is rebuilt before saving, so the new settings show on screen even
					// if writing the file does not work.
					refreshShotParams();
					String[][] dataTable = buildTableData(shotParams);
					showTable(dataTable);
					// Only model.tablesSettings is written to the file. Wind, shot angle and
					// azimuth stay in this activity's fields.
					model.saveSettingsToFile2(model.tablesSettings, ".tables");
					newDialog.cancel();
				}
			});

		cancelButton.setOnClickListener(new View.OnClickListener(){ 

				public void onClick(View p1){
					newDialog.cancel();
				}
			});

		dialog = newDialog;

		return dialog;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		App.recreateIfThemeChanged(this);
	}
	
	/**
	 * Calls onCreateDialog directly, so each tap inflates and shows a new dialog.
	 */
	public void onTableSettingsButtonClick(View view){
		Dialog dialog = onCreateDialog(0);
		dialog.show();
	}
	
	@Override
	public void onWindowFocusChanged (boolean hasFocus){
		int[] absolutePosition = new int[2];
		FrameLayout l = (FrameLayout)findViewById(R.id.table_layout_activity_table);
		l.getLocationInWindow(absolutePosition);
		tableTopOffset = absolutePosition[1];
		final ScrollView sw = (ScrollView) findViewById(R.id.textAreaScroller);
		sw.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener(){
				@Override
				public void onScrollChanged(){
					int[] absolutePosition = new int[2];
					staticHeadLayout.getLocationOnScreen(absolutePosition);
					// Negative once the static header's top has moved above the table's top,
					// measured from the same window reference.
					int staticHeadY = absolutePosition[1] - tableTopOffset;
					// Show the floating head once the static one scrolls out of view
					floatHeadLayoutGroup.setVisibility(   staticHeadY < 0 ? View.VISIBLE :  View.INVISIBLE);
				}

			});

		// Copies the table's horizontal offset to both header scroll views. This is how the
		// headers stay aligned, since both ignore touches.
		final HorizontalScrollView horizontalScroll = (HorizontalScrollView)findViewById(R.id.tableHorizontalScroll);

		horizontalScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener(){
				@Override
				public void onScrollChanged(){
					int x = horizontalScroll.getScrollX();	
					floatHeadScroll.setScrollX(x);
					staticHeadScroll.setScrollX(x);
				}
			});
	}
	
}

/*
 * Activity that estimates a ballistic coefficient from velocities measured at several distances.
 * The user fills table rows of distance and measured velocity plus atmosphere fields.
 * onCalcBCButtonClick parses them into parallel lists, keeping rowIndices so each accepted point
 * can be traced back to its table row, and sets the reference velocity and zero distance.
 * solveBallisticCoefficient then runs a golden-section search whose objective, calculateError,
 * simulates one trajectory per candidate and compares predicted with measured velocities. The best
 * coefficient is shown, and each row receives its mean-removed residual.
 */
package com.mivatec.shootassist;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.mivatec.shootassist.mySpinner.mySpinner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import unnamed.BallisticMath;
import unnamed.BallisticModel;
import unnamed.BulletBaseHelper;
import unnamed.LocaleHelper;
import unnamed.NameIndexPair;
import unnamed.PrefixedSpinnerAdapter;
import unnamed.TrajectoryData;
import unnamed.Units;

public class BCTool2Activity extends Activity {

    TableLayout dataTable;
    public TextView temperatureLabel;
    public TextView pressureLabel;
    public TextView altitudeLabel;
    EditText temperatureEdit;
    EditText pressureEdit;
    EditText altitudeEdit;
    EditText humidityEdit;
    double temperature,pressure,altitude,humidity;
    int dragModelIndex;
    String dragModelName;

    mySpinner dragFuncSpinner;
    BallisticModel profile;
    /**
     * Copy of the accepted measured values, filled by onCalcBCButtonClick before the search;
     * calculateError and solveBallisticCoefficient compare every prediction against it.
     */
    float[] measuredVelocities;

    /**
     * True for two seconds after a first back press; a second press in that window closes the
     * activity.
     */
    boolean exitPending;

    /**
     * One entry per table row, in row order, appended by onAddRowButtonClick; the same index
     * addresses the row's distance field, value field and error cell.
     */
    ArrayList<EditText> distanceEdits = new ArrayList<EditText>();
    ArrayList<EditText> dropEdits = new ArrayList<EditText>();
    ArrayList<TextView> errorViews = new ArrayList<TextView>();
    /**
     * One entry per accepted row only, rebuilt on every calculation; rowIndices gives the table
     * row each entry came from.
     */
    ArrayList<Float> distances= new ArrayList<Float>();
    ArrayList<Float> drops= new ArrayList<Float>();
    ArrayList<Integer> rowIndices = new ArrayList<Integer>();

    /**
     * Start velocity passed to every simulated trajectory, derived from the largest measured
     * value.
     */
    float referenceVelocity=0;
    /**
     * Smallest accepted distance; it is subtracted from every distance so the nearest measurement
     * sits at trajectory position 0.
     */
    float minDistance=0;

    /**
     * Returns the sum of squared deviations of the pointwise differences from their mean, not
     * divided by the count, so a constant offset between the series adds nothing. Example: m1 =
     * {10, 20} and m2 = {8, 19} give differences 2 and 1, mean 1.5, result 0.25 + 0.25 = 0.5.
     * Empty arrays give 0/0 = NaN rather than an exception; callers ensure at least two points.
     */
    private static float residualVariance(float[] m1, float[] m2)
    {
        float sum = 0;


        for (int i=0; i<m1.length; i++)
            sum += m1[i] - m2[i];
        float avg = sum/m1.length;

        float sd=0;
        for (int i=0; i<m1.length; i++)
            sd+= (m1[i] - m2[i] - avg) * (m1[i] - m2[i] - avg);

        return sd;
    }


    /**
     * Objective for the search: simulates one trajectory with the candidate coefficient, starting
     * at referenceVelocity with the current temperature and fixed constants for every other
     * argument, samples the predicted velocity at each shifted distance and scores it against
     * measuredVelocities.
     */
    private double calculateError(double bc) {
        TrajectoryData td = BallisticMath.calculateTrajectory(
                profile.dragMachTable,
                profile.dragCdTable, bc, referenceVelocity, 1,
                5, 0, 0,
                0.35, 0, 0, 0,
                false, false, false, true,
                false, false, false, false, false,
                0, 0, this.temperature,
                false, false, false,
                1.4, 1, 2, 45,0);


        float[] drops = new float[distances.size()];

        for (int i=0; i < distances.size(); i++)
        {
            // Example: accepted distances of 100 and 300 m with minDistance 100 are sampled at 0
            // and 200 m.
            double distance = distances.get(i) - minDistance;
            double drop = BallisticMath.velocityAt(td, distance);
            drops[i] = (float)(drop);
        }

        float error = residualVariance(measuredVelocities, drops);

        return error;
    }



    private void solveBallisticCoefficient() {
        // golden-section search over the BC; every probe is corrected for the atmosphere before it is evaluated
        double INVPHI = (Math.sqrt(5) - 1) * 0.5;
        // INVPHI is about 0.618 and INVPHI2 is (3 - √5)/2, about 0.382, which equals 1 - INVPHI;
        // the two probes therefore sit symmetrically inside the bracket.
        double INVPHI2 = 1 * -.5 * (Math.sqrt(5) - 3);

        // The search bracket for the uncorrected coefficient runs from 0.001 to 1.1, so a result
        // can only fall inside it.
        double a = 0.001;
        double b = 1.1;
        double tol = 1.0e-5;
        double h = b - a;

        // With h = 1.099 the first probes are bc0 ≈ 0.001 + 0.382·1.099 ≈ 0.421 and bc1 ≈ 0.001 +
        // 0.618·1.099 ≈ 0.680.
        double bc0 = (a + INVPHI2 * h);
        double bc1 = (a + INVPHI * h);

        double f1 = calculateError(BallisticMath.correctBcForAtmosphere(bc1, altitude, pressure, this.temperature, humidity/100));
        double f0 = calculateError(BallisticMath.correctBcForAtmosphere(bc0, altitude, pressure, this.temperature, humidity/100));

        // Each pass keeps the part of the bracket around the lower error and shrinks h by a factor
        // of 0.618. One old probe is reused, so each pass calls calculateError once; going from
        // 1.099 to below 1e-5 takes 25 passes. The search assumes a single minimum in the bracket.
        while (h > tol) {
            // Higher error at the upper probe moves the minimum into [a, bc1]; the old lower probe
            // becomes the new upper one and keeps its already computed error.
            if (f1 > f0) {
                String s = String.format("f1 > f0,  f0=%f f1=%f", f0,f1);
                b = bc1;
                bc1 = bc0;
                f1 = f0;
                h = b - a;
                bc0 = a + INVPHI2 * h;
                f0 = calculateError(BallisticMath.correctBcForAtmosphere(bc0, altitude, pressure, this.temperature, humidity/100));
                s = String.format("recalc,  f0=%f f1=%f   bc_a=%f, bc0=%f, bc1=%f, bc_b=%f ",f0,f1,a,bc0,bc1,b);
            } else {

                String s = String.format("f1 < f0,  f0=%f f1=%f", f0,f1);
                // Otherwise the minimum lies in [bc0, b]; the old upper probe becomes the lower
                // one and only the new upper probe is evaluated.
                a = bc0;
                bc0 = bc1;
                f0 = f1;
                h = b - a;
                bc1 = a + INVPHI * h;
                f1 = calculateError(BallisticMath.correctBcForAtmosphere(bc1, altitude, pressure, this.temperature, humidity/100));
                s = String.format("recalc,  f0=%f f1=%f   bc_a=%f, bc0=%f, bc1=%f, bc_b=%f ",f0,f1,a,bc0,bc1,b);
            }
        }

        // x is the midpoint of the final bracket in the uncorrected scale; it is the value
        // displayed, while the confirming trajectory below uses its atmosphere-corrected form.
        double x = 0.5 * (a + b);
        double bc = BallisticMath.correctBcForAtmosphere(x, altitude, pressure, this.temperature, humidity/100);

        TrajectoryData td = BallisticMath.calculateTrajectory(
                profile.dragMachTable,
                profile.dragCdTable, bc, referenceVelocity, 1,
                5, 0, 0,
                0.35, 0, 0, 0,
                false, false, false, true,
                false, false, false, false, false,
                0, 0, this.temperature,
                false, false, false,
                1.4, 1, 2, 45, 0);


        // Predictions at the final coefficient, sampled exactly as in calculateError so the
        // residuals match what the search minimised.
        float[] drops = new float[distances.size()];

        for (int i=0; i < distances.size(); i++)
        {
            double distance = distances.get(i) - minDistance;
            double drop = BallisticMath.velocityAt(td, distance);
            drops[i] = (float)(drop);
        }


        float[] m1 = measuredVelocities;
        float[] m2 = drops;

        float s0 = 0;

        for (int i=0; i<m1.length; i++)
            s0 += m1[i] - m2[i];

        float avg = s0/m1.length;

        float[] ss = new float[m1.length];

        // ss keeps each point's residual minus the mean residual, the per-point terms that
        // residualVariance squares and sums.
        for (int i=0; i<m1.length; i++)
            ss[i] = m1[i] - m2[i] - avg;



        TextView bcTextView = (TextView)findViewById(R.id.calculatedBcTextView);
        // Locale.ENGLISH fixes a dot as decimal separator for the coefficient, whereas the row
        // errors below use the device locale.
        bcTextView.setText(String.format(Locale.ENGLISH, "%s %f",getString(R.string.bc_tool_calculated_bc), x));



        // ss[i] belongs to the i-th accepted point, and rowIndices routes it to its original row;
        // rows skipped during parsing keep the empty text set in onCalcBCButtonClick.
        for (int i=0; i<rowIndices.size();i++) {

            String error = String.format("%.2f",ss[i]);
            TextView tv = errorViews.get(rowIndices.get(i));
            tv.setText(error);

        }


    }



    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.wrapContext(base));
    }


    /**
     * Inflates the row layout into a fresh TableRow, appends it to the table and registers its
     * three views at the same index of the parallel lists; onCreate calls it with a null view.
     */
    public void onAddRowButtonClick(View v) {


        LayoutInflater ltInflater = getLayoutInflater();

        TableRow tableRowTemplate = new TableRow(this);

        ltInflater.inflate(R.layout.layout_bc_tool_tablerow, tableRowTemplate);

        dataTable.addView(tableRowTemplate);

        EditText distanceEditText = (EditText) tableRowTemplate.findViewById(R.id.distanceEditText_tableRow);
        EditText dropEditText = (EditText) tableRowTemplate.findViewById(R.id.dropEditText_tableRow);
        TextView errorTextView = (TextView) tableRowTemplate.findViewById(R.id.errorTextView_tableRow);

        this.distanceEdits.add(distanceEditText);
        this.dropEdits.add(dropEditText);
        this.errorViews.add(errorTextView);

    }

    @Override
    public void onBackPressed() {

        // The first press shows a toast and arms exitPending, and a Handler on the UI thread
        // disarms it after 2000 ms; only a press inside that window reaches the default back
        // handling.
        if (exitPending)
            super.onBackPressed();
        else {
            exitPending = true;
            Toast.makeText(this, getResources().getText(R.string.mainmenu_exit_message), Toast.LENGTH_SHORT).show();

            new Handler().postDelayed(new Runnable() {

                public void run() {
                    exitPending = false;
                }
            }, 2000);
        }


    }


    public void onCalcBCButtonClick(View v) {
        NameIndexPair p = (NameIndexPair) dragFuncSpinner.getSelectedItem();
        // Index 3 loads the drag table from the active profile's database file,
        // profilesDir/<name>/<name>.db, through readDragToModel; every other choice goes through
        // setActiveDragFunction2. Either way the profile's drag tables used by the search are set
        // before solving.
        if (p.index == 3)
        {
            File dir = new File(profile.profilesDir, profile.activeProfile.name);
            File dbFile = new File(dir, profile.activeProfile.name + ".db");
            //create sqlite helper
            BulletBaseHelper h = new BulletBaseHelper(this, dbFile.getAbsolutePath(), 1);
            h.readDragToModel(profile.activeProfile.bulletId);
        }
        else
            profile.setActiveDragFunction2(p);

        this.temperature = Units.parseTemperatureToCelsius(temperatureEdit.getText().toString());
        this.pressure = Units.parsePressureUnit(pressureEdit.getText().toString());
        this.altitude = Units.parseAltitudeToMeters(altitudeEdit.getText().toString());
        // An unparseable humidity keeps the previous value and writes it back into the field
        // instead of aborting.
        try {
            this.humidity = Double.parseDouble(humidityEdit.getText().toString());
        } catch (NumberFormatException e) {
            humidityEdit.setText(Units.formatPlain(this.humidity));
        }


        // The accepted-point lists are rebuilt from the table on every click.
        this.distances.clear();
        this.drops.clear();
        this.rowIndices.clear();


        for (int i=0;i<this.distanceEdits.size(); i++) {

            // The error cell is cleared first; a row whose distance or value fails to parse throws
            // before anything is added, so it is skipped whole and no partial pair enters the
            // lists.
            try {
                this.errorViews.get(i).setText("");
                EditText editDistance = this.distanceEdits.get(i);
                EditText editDrop = this.dropEdits.get(i);
                float distance = (float) Units.parseYardsToMeters(editDistance.getText().toString());
                float drop = Float.parseFloat(editDrop.getText().toString());
                this.distances.add(distance);
                this.drops.add(drop);
                this.rowIndices.add(i);
            } catch (Exception ex)
            {}
        }

        // Fewer than two accepted rows shows a message and stops before any search.
        if (this.distances.size() < 2) {
            Toast.makeText(this, getString(R.string.message_bc_tool_nodata), Toast.LENGTH_LONG).show();
            return;
        }

        double maxDrop = Collections.max(this.drops);


        // Example: entries of 2800 and 2500 give maxDrop = 2800, and the start velocity is 2800
        // times BallisticMath.velocityScale.
        this.referenceVelocity =  (float)(maxDrop * BallisticMath.velocityScale);

        this.minDistance = Collections.min(distances);


        measuredVelocities = new float[drops.size()];
        for (int i = 0; i < drops.size(); i++)
            measuredVelocities[i] = drops.get(i);

        // If solving throws, the previous result is cleared and the error is shown.
        try {
            solveBallisticCoefficient();
        } catch (Exception e) {
            ((TextView)findViewById(R.id.calculatedBcTextView)).setText("");
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }


    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView for the inflated layout
        // to use it.
        App.applyTheme(this);
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_bctool2);


        dataTable = (TableLayout)findViewById(R.id.dataTable);

        // Two empty rows are created up front, matching the two-point minimum the calculation
        // needs.
        onAddRowButtonClick(null);
        onAddRowButtonClick(null);



        profile = BallisticModel.getInstance(null);





        temperatureEdit = (EditText)findViewById(R.id.temperatureEditText);
        pressureEdit = (EditText)findViewById(R.id.pressureEditText);
        altitudeEdit = (EditText)findViewById(R.id.altitudeEditText);
        humidityEdit = (EditText)findViewById(R.id.humidityEditText);

        temperatureLabel = (TextView)findViewById(R.id.temperatureTextView);
        pressureLabel = (TextView)findViewById(R.id.pressureTextView);
        altitudeLabel = (TextView)findViewById(R.id.altitudeTextView);


        // These are local copies of the profile's atmosphere and drag selection; a calculation
        // overwrites the copies, not these profile fields.
        this.temperature = profile.temperature;
        this.pressure = profile.pressure;
        this.altitude = profile.altitude;
        this.humidity = profile.humidity;
        dragModelIndex = profile.activeProfile.dragFuncType;
        dragModelName = profile.activeProfile.dragFunc;






        dragFuncSpinner = (mySpinner) findViewById(R.id.dragFuncSpinner);
        PrefixedSpinnerAdapter dragFuncsAdapter = new PrefixedSpinnerAdapter(this, profile.activeDragFunctions);
        dragFuncsAdapter.dropDownLayoutId = R.layout.spinner_dropdown_item;

        dragFuncSpinner.setAdapter(dragFuncsAdapter);
        // Preselects the profile's drag function by its name and type.
        dragFuncSpinner.setSelection(profile.getDragFunctionIndex(dragModelName,dragModelIndex));




        // Values are shown through Units formatters; onCalcBCButtonClick reads them back with the
        // matching Units parsers.
        temperatureEdit.setText(Units.formatCelsiusToFahrenheit(this.temperature));
        pressureEdit.setText(Units.formatPressureFactor(this.pressure));
        altitudeEdit.setText(Units.formatDistanceFeet(this.altitude));
        humidityEdit.setText(Units.formatPlain(this.humidity));


        temperatureLabel.setText(String.format("%s (%s)", getString(R.string.temperature), Units.temperatureUnit));
        pressureLabel.setText(String.format("%s (%s)", getString(R.string.pressure), Units.pressureUnit));
        altitudeLabel.setText(String.format("%s (%s)", getString(R.string.altitude), Units.altitudeUnit));

        TextView tv = (TextView)findViewById(R.id.rangesTextView);
        tv.setText(String.format("%s\n(%s)", getString(R.string.bc_tool_distances), Units.distanceUnit));

        tv = (TextView)findViewById(R.id.velsTextView);
        tv.setText(String.format("%s\n(%s)", getString(R.string.bc_tool2_velocities), Units.velocityUnit));

        tv = (TextView)findViewById(R.id.errorsTextView);
        tv.setText(String.format("%s\n(%s)", getString(R.string.bc_tool2_errors), Units.velocityUnit));


    }


    @Override
    public void onResume() {
        super.onResume();


    }



}

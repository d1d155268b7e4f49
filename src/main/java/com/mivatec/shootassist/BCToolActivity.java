/*
 * Activity that estimates a ballistic coefficient from bullet drops measured at several distances,
 * given the muzzle velocity, the sight-height field and atmosphere. onCalcBCButtonClick parses the
 * inputs and the table rows and converts each drop to an angle, the arctangent of drop over
 * distance. solveBallisticCoefficient then golden-section searches for the coefficient whose
 * simulated drop angles, from calculateError, have the least spread against those measured angles.
 * The result is displayed, and each angular residual is converted back into a drop for its row.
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
import java.util.Locale;

import unnamed.BallisticMath;
import unnamed.BallisticModel;
import unnamed.BulletBaseHelper;
import unnamed.LocaleHelper;
import unnamed.NameIndexPair;
import unnamed.PrefixedSpinnerAdapter;
import unnamed.TrajectoryData;
import unnamed.Units;

public class BCToolActivity extends Activity {

    TableLayout dataTable;
    public TextView velocityLabel;
    public TextView sightHeightLabel;
    public TextView temperatureLabel;
    public TextView pressureLabel;
    public TextView altitudeLabel;
    EditText velocityEdit;
    EditText temperatureEdit;
    EditText pressureEdit;
    EditText altitudeEdit;
    EditText sightHeightEdit;
    EditText humidityEdit;
    /**
     * ballisticScale holds the sight-height field's value after parseInchesToCm and is passed to
     * every trajectory call.
     */
    double temperature,pressure,altitude,humidity,velocity,ballisticScale;
    int dragModelIndex;
    String dragModelName;

    mySpinner dragFuncSpinner;
    BallisticModel profile;
    /**
     * Measured drop angles, one per accepted row, built in onCalcBCButtonClick; calculateError and
     * the final residuals compare simulated angles against them.
     */
    float[] measuredAngles;

    /**
     * True for two seconds after a first back press; a second press in that window closes the
     * activity.
     */
    boolean exitPending;

    /**
     * One entry per table row, added by onAddRowButtonClick, so index i addresses the same row in
     * all three lists.
     */
    ArrayList<EditText> distanceEdits = new ArrayList<EditText>();
    ArrayList<EditText> dropEdits = new ArrayList<EditText>();
    ArrayList<TextView> errorViews = new ArrayList<TextView>();
    /**
     * Rebuilt on each calculation from rows that parsed; rowIndices stores the table row each
     * accepted pair came from.
     */
    ArrayList<Float> distances= new ArrayList<Float>();
    ArrayList<Float> drops= new ArrayList<Float>();
    ArrayList<Integer> rowIndices = new ArrayList<Integer>();

    /**
     * Returns the sum of squared deviations of the differences from their mean, without dividing
     * by the count, so only the shape of the mismatch matters. Example: m1 = {3, 5} and m2 = {1,
     * 4} give differences 2 and 1, mean 1.5, result 0.5. Empty arrays give NaN from 0/0; callers
     * pass at least two points.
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
     * Objective for the search: one simulated trajectory at the candidate coefficient, starting at
     * velocity with ballisticScale and the current temperature, sampled as a drop angle at each
     * raw accepted distance and scored against measuredAngles.
     */
    private double calculateError(double bc) {
        TrajectoryData td = BallisticMath.calculateTrajectory(
                profile.dragMachTable,
                profile.dragCdTable, bc, velocity, 1,
                ballisticScale, 0, 0,
                0.35, 0, 0, 0,
                true, false, false, false,
                false, false, false, false, false,
                0, 0, this.temperature,
                false, false, false,
                1.4, 1, 2, 45,0);


        float[] angles = new float[distances.size()];

        for (int i=0; i < distances.size(); i++)
        {
            double distance = distances.get(i);
            double angle = BallisticMath.dropAngleAt(td, distance);
            angles[i] = (float)(angle);
        }

        float error = residualVariance(measuredAngles, angles);

        return error;
    }



    /**
     * Same golden-section scheme as the velocity tool: bracket [0.001, 1.1], tolerance 1e-5, one
     * new objective evaluation per pass and about 25 passes.
     */
    private void solveBallisticCoefficient() {
        // golden-section search over the BC; every probe is corrected for the atmosphere before it is evaluated
        double INVPHI = (Math.sqrt(5) - 1) * 0.5;
        // INVPHI ≈ 0.618 and INVPHI2 = 1 - INVPHI ≈ 0.382, which keeps the two probes symmetric in
        // the bracket.
        double INVPHI2 = 1 * -.5 * (Math.sqrt(5) - 3);

        double a = 0.001;
        double b = 1.1;
        double tol = 1.0e-5;
        double h = b - a;

        // Starting probes are bc0 ≈ 0.421 and bc1 ≈ 0.680 for h = 1.099.
        double bc0 = (a + INVPHI2 * h);
        double bc1 = (a + INVPHI * h);

        double f1 = calculateError(BallisticMath.correctBcForAtmosphere(bc1, altitude, pressure, this.temperature, humidity/100));
        double f0 = calculateError(BallisticMath.correctBcForAtmosphere(bc0, altitude, pressure, this.temperature, humidity/100));

        // Loops until the bracket is narrower than tol, shrinking h by 0.618 each pass, from 1.099
        // to under 1e-5 in 25 passes.
        while (h > tol) {
            // If the upper probe scores worse, the bracket becomes [a, bc1]; the lower probe and
            // its error move up and only a new lower probe is evaluated.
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
                // Otherwise the bracket becomes [bc0, b] and only a new upper probe is evaluated.
                a = bc0;
                bc0 = bc1;
                f0 = f1;
                h = b - a;
                bc1 = a + INVPHI * h;
                f1 = calculateError(BallisticMath.correctBcForAtmosphere(bc1, altitude, pressure, this.temperature, humidity/100));
                s = String.format("recalc,  f0=%f f1=%f   bc_a=%f, bc0=%f, bc1=%f, bc_b=%f ",f0,f1,a,bc0,bc1,b);
            }
        }

        // The displayed coefficient is the uncorrected bracket midpoint; only the confirming
        // trajectory uses the atmosphere-corrected value.
        double x = 0.5 * (a + b);
        double bc = BallisticMath.correctBcForAtmosphere(x, altitude, pressure, this.temperature, humidity/100);

        // This call differs from the one in calculateError in its third boolean argument, so
        // changing one call does not change the other.
        TrajectoryData td = BallisticMath.calculateTrajectory(
                profile.dragMachTable,
                profile.dragCdTable, bc, velocity, 1,
                ballisticScale, 0, 0,
                0.35, 0, 0, 0,
                true, false, true, false,
                false, false, false, false, false,
                0, 0, this.temperature,
                false, false, false,
                1.4, 1, 2, 45,0);

        // Angles at the final coefficient, sampled at the same raw distances as in calculateError.
        float[] angles = new float[distances.size()];

        for (int i=0; i < distances.size(); i++)
        {
            double distance = distances.get(i);
            double angle = BallisticMath.dropAngleAt(td, distance);
            angles[i] = (float)(angle);
        }

        float[] m1 = measuredAngles;
        float[] m2 = angles;

        float s0 = 0;

        for (int i=0; i<m1.length; i++)
            s0 += m1[i] - m2[i];

        float avg = s0/m1.length;

        float[] ss = new float[m1.length];

        // Per-point residual minus the mean residual, the terms that residualVariance squares and
        // sums.
        for (int i=0; i<m1.length; i++)
            ss[i] = m1[i] - m2[i] - avg;

        // angular residuals converted back to drop at each distance
        float[] drops = new float[ss.length];

        // Inverts the conversion in onCalcBCButtonClick: a drop d at distance D gives the angle
        // atan(d / (D·dropUnitFactor)), and tan of that angle times D·dropUnitFactor returns d.
        // Each angular residual therefore comes back as a drop in the units of the entered drops.
        for (int i=0; i < drops.length; i++)
        {
            double angle = BallisticMath.angleToRadians(ss[i]);
            double distance = distances.get(i);
            double drop = Math.tan(angle) * distance * BallisticMath.dropUnitFactor;
            drops[i] = (float)(drop);
        }



        TextView bcTextView = (TextView)findViewById(R.id.calculatedBcTextView);
        // Locale.ENGLISH fixes a dot as decimal separator for the coefficient regardless of device
        // language.
        bcTextView.setText(String.format(Locale.ENGLISH, "%s %f",getString(R.string.bc_tool_calculated_bc), x));



        // rowIndices maps the i-th accepted point back to its table row, so the drop error lands
        // beside the inputs it came from.
        for (int i=0; i<rowIndices.size();i++) {

            String error = String.format("%.2f",drops[i]);
            TextView tv = errorViews.get(rowIndices.get(i));
            tv.setText(error);

        }


    }



    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.wrapContext(base));
    }


    /**
     * Inflates one data row into a new TableRow, appends it to the table and adds its views at
     * matching indexes of the three view lists; onCreate calls it with a null view.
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

        // The first press only warns and arms exitPending, and a Handler on the UI thread clears
        // it after 2000 ms; a second press inside that window exits.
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


    /**
     * All numeric fields are parsed from their display units before the drag table is chosen and
     * the rows are read.
     */
    public void onCalcBCButtonClick(View v) {

        this.velocity = Units.parseFeetToMeters(velocityEdit.getText().toString());
        this.ballisticScale = Units.parseInchesToCm(sightHeightEdit.getText().toString());
        this.temperature = Units.parseTemperatureToCelsius(temperatureEdit.getText().toString());
        this.pressure = Units.parsePressureUnit(pressureEdit.getText().toString());
        this.altitude = Units.parseAltitudeToMeters(altitudeEdit.getText().toString());
        try {
            // An unparseable humidity keeps the last value and restores it into the field, so the
            // calculation still proceeds.
            this.humidity = Double.parseDouble(humidityEdit.getText().toString());
        } catch (NumberFormatException e) {
            humidityEdit.setText(Units.formatPlain(this.humidity));
        }


        NameIndexPair p = (NameIndexPair) dragFuncSpinner.getSelectedItem();

        // Index 3 reads the drag table from the active profile's database at
        // profilesDir/<name>/<name>.db through readDragToModel; other choices use
        // setActiveDragFunction2.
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



        // The lists are rebuilt from the table on every click.
        this.distances.clear();
        this.drops.clear();
        this.rowIndices.clear();


        for (int i=0;i<this.distanceEdits.size(); i++) {

            // A row whose distance or drop fails to parse throws before anything is added and is
            // skipped; error cells are not cleared in this loop, so a skipped row keeps any text
            // it had.
            try {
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

        // At least two accepted rows are required before solving.
        if (this.distances.size() < 2) {
            Toast.makeText(this, getString(R.string.message_bc_tool_nodata), Toast.LENGTH_LONG).show();
            return;
        }

        measuredAngles = new float[drops.size()];
        for (int i = 0; i < drops.size(); i++)
            measuredAngles[i] = (float)(BallisticMath.radiansToAngle(Math.atan(drops.get(i) / (this.distances.get(i)  * BallisticMath.dropUnitFactor))));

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
        // The theme is applied before super.onCreate so the layout inflates with the right style.
        App.applyTheme(this);
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_bctool);


        dataTable = (TableLayout)findViewById(R.id.dataTable);

        // Two blank rows are created, the minimum the calculation accepts.
        onAddRowButtonClick(null);
        onAddRowButtonClick(null);



        profile = BallisticModel.getInstance(null);


        velocityEdit = (EditText)findViewById(R.id.velocityEditText);
        temperatureEdit = (EditText)findViewById(R.id.temperatureEditText);
        pressureEdit = (EditText)findViewById(R.id.pressureEditText);
        altitudeEdit = (EditText)findViewById(R.id.altitudeEditText);
        humidityEdit = (EditText)findViewById(R.id.humidityEditText);
        sightHeightEdit = (EditText)findViewById(R.id.SightHeightEditText);
        velocityLabel = (TextView)findViewById(R.id.velocityTextView);
        sightHeightLabel = (TextView)findViewById(R.id.SightHeightTextView);
        temperatureLabel = (TextView)findViewById(R.id.temperatureTextView);
        pressureLabel = (TextView)findViewById(R.id.pressureTextView);
        altitudeLabel = (TextView)findViewById(R.id.altitudeTextView);


        // Inputs are seeded from the profile and its active load; a calculation overwrites these
        // copies, not the profile's fields.
        this.temperature = profile.temperature;
        this.pressure = profile.pressure;
        this.altitude = profile.altitude;
        this.humidity = profile.humidity;
        this.velocity = profile.activeProfile.velocity;
        dragModelIndex = profile.activeProfile.dragFuncType;
        dragModelName = profile.activeProfile.dragFunc;
        this.ballisticScale = profile.activeProfile.sightHeight;






        dragFuncSpinner = (mySpinner) findViewById(R.id.dragFuncSpinner);
        PrefixedSpinnerAdapter dragFuncsAdapter = new PrefixedSpinnerAdapter(this, profile.activeDragFunctions);
        dragFuncsAdapter.dropDownLayoutId = R.layout.spinner_dropdown_item;

        dragFuncSpinner.setAdapter(dragFuncsAdapter);
        // Preselects the profile's drag function by its name and type.
        dragFuncSpinner.setSelection(profile.getDragFunctionIndex(dragModelName,dragModelIndex));

        // Fields are filled through Units formatters whose units match the parsers used in
        // onCalcBCButtonClick.
        velocityEdit.setText(Units.formatFeet(this.velocity));
        sightHeightEdit.setText(Units.formatCmAsInches(this.ballisticScale));
        temperatureEdit.setText(Units.formatCelsiusToFahrenheit(this.temperature));
        pressureEdit.setText(Units.formatPressureFactor(this.pressure));
        altitudeEdit.setText(Units.formatDistanceFeet(this.altitude));
        humidityEdit.setText(Units.formatPlain(this.humidity));

        velocityLabel.setText(String.format("%s (%s)", getString(R.string.velocity), Units.velocityUnit));
        sightHeightLabel.setText(String.format("%s (%s)", getString(R.string.sightHeight), Units.sightHeightUnit));
        temperatureLabel.setText(String.format("%s (%s)", getString(R.string.temperature), Units.temperatureUnit));
        pressureLabel.setText(String.format("%s (%s)", getString(R.string.pressure), Units.pressureUnit));
        altitudeLabel.setText(String.format("%s (%s)", getString(R.string.altitude), Units.altitudeUnit));

        TextView tv = (TextView)findViewById(R.id.rangesTextView);
        tv.setText(String.format("%s\n(%s):", getString(R.string.bc_tool_distances), Units.distanceUnit));

        tv = (TextView)findViewById(R.id.dropsTextView);
        // Drop entries and errors are both labelled with the sight-height unit, the unit the
        // residual conversion returns.
        tv.setText(String.format("%s\n(%s):", getString(R.string.bc_tool_drops), Units.sightHeightUnit));

        tv = (TextView)findViewById(R.id.errorsTextView);
        tv.setText(String.format("%s\n(%s)", getString(R.string.bc_tool2_errors), Units.sightHeightUnit));


    }


    @Override
    public void onResume() {
        super.onResume();


    }
}

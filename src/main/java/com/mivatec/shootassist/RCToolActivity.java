/*
 * Calibrates the angular scale of a ReticleView. The view holds two marker positions; the user
 * enters a target distance and the real size those markers span, and onCalcButtonClick turns that
 * into milliradians per unit of marker separation, stored in the view's unitScale. onCreate starts
 * from the saved settings.magnification and prefills the size field with what that scale spans at
 * a distance of 100. onAcceptRCButtonClick copies unitScale back into the shared BallisticModel
 * static settings and saves them.
 */
package com.mivatec.shootassist;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

import unnamed.BallisticModel;
import unnamed.LocaleHelper;
import unnamed.LogHelper;
import unnamed.MathUtils;
import unnamed.ReticleSettings;
import unnamed.ReticleView;
import unnamed.Units;

public class RCToolActivity extends Activity {

    public ViewGroup viewPane;
    public ReticleView rcView;

    ViewGroup inputsPanel;

    public EditText rcText;
    public EditText distanceText;
    public EditText sizeText;

    public BallisticModel appState;

    ReticleSettings settings;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale wrapper has to be in place before any resources, such as the unit label
        // strings, are read through this context.
        super.attachBaseContext(LocaleHelper.wrapContext(newBase));
    }

    public void onAcceptRCButtonClick(View v) {
        // settings in onCreate refers to this same staticSettings object, so the next onCreate
        // starts from the accepted value.
        appState.staticSettings.magnification = rcView.unitScale;
        appState.saveSettingsToFile2(appState.staticSettings, ".static");
    }

    public void onCalcButtonClick(View v) {
        double targetDistance = Units.parseYardsToMeters(distanceText.getText().toString());
        double targetSize = Units.parseInchesToCm(sizeText.getText().toString());
        // Distance in metres times 100 and size in centimetres share a unit, so atan2 gives the
        // angle in radians and times 1000 gives milliradians. Example: 100 m and 10 cm give
        // atan2(10, 10000) ≈ 0.001 rad, about 1.0.
        double mils = Math.atan2(targetSize, targetDistance * 100) * 1000;

        float distX = rcView.firstX - rcView.secondX;
        float distY = rcView.firstY - rcView.secondY;
        double distance = Math.sqrt(distX * distX + distY * distY);

        // Angle per unit of marker separation: 1.0 over markers 50 units apart gives 0.02. Markers
        // on the same point give a zero distance, so the result becomes infinite or NaN.
        rcView.unitScale = (float) (mils / distance);
        rcView.unitScale = MathUtils.round(rcView.unitScale, 5);

        rcText.setText(Float.toString(rcView.unitScale));

        rcView.invalidate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogHelper.logMessage("RCActivity", "OnCreate()");

        // The theme is applied before super.onCreate and setContentView so the inflated layout is
        // styled by it.
        App.applyTheme(this);
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        appState = BallisticModel.getInstance(getApplicationContext());
        settings = appState.staticSettings;
        setContentView(R.layout.activity_rctool);

        viewPane = (ViewGroup) findViewById(R.id.ar_view_pane2);

        // This activity reads and writes the view's marker fields and unitScale directly, then
        // calls invalidate so the view redraws.
        rcView = new ReticleView(this.getApplicationContext(), this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        viewPane.addView(rcView, layoutParams);
        viewPane.setBackgroundColor(settings.shadowColor);

        rcText = (EditText) findViewById(R.id.rcEditText);
        distanceText = (EditText) findViewById(R.id.distEditText);
        sizeText = (EditText) findViewById(R.id.sizeEditText);

        inputsPanel = (ViewGroup) findViewById(R.id.inputsPanel);
        // Moves the inputs panel to the top of its parent's drawing order so other children do not
        // cover it.
        inputsPanel.bringToFront();

        TextView distTextView = (TextView) findViewById(R.id.distTextView);
        distTextView.setText(String.format(Locale.ENGLISH, "%s (%s)", getString(R.string.rctool_distance), Units.distanceUnit));

        TextView sizeTextView = (TextView) findViewById(R.id.sizeTextView);
        sizeTextView.setText(String.format(Locale.ENGLISH, "%s (%s)", getString(R.string.rctool_markers_distance), Units.sightHeightUnit));

        Switch freeSwitch = (Switch) findViewById(R.id.freeMarkerMoovementSwitch);
        freeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean newValue) {
                rcView.manualMode = compoundButton.isChecked();
            }
        });

        rcText.setText(Float.toString(settings.magnification));
        rcView.unitScale = settings.magnification;

        distanceText.setText("100");
        // Markers one unit apart vertically make the separation exactly 1, so distance below
        // equals unitScale, the angle of a single unit.
        rcView.firstX = 0;
        rcView.firstY = 0;
        rcView.secondX = 0;
        rcView.secondY = 1;
        float distX = rcView.firstX - rcView.secondX;
        float distY = rcView.firstY - rcView.secondY;

        double distance = (double) rcView.unitScale * Math.sqrt(distX * distX + distY * distY);

        // The reverse of onCalcButtonClick for the prefilled distance of 100: tan of the angle in
        // radians times the distance in centimetres is the size one scale unit spans, converted
        // back to the shown size unit. Metric, with unitScale 0.1, tan(0.0001) * 10000 ≈ 1.0.
        double prefillMeters = Units.parseYardsToMeters(distanceText.getText().toString());
        float mils = (float) (Math.tan((float) distance / 1000.0f) * prefillMeters * 100.0 / Units.cmPerInch);
        mils = MathUtils.round(mils, 2);
        sizeText.setText(Float.toString(mils));
        rcView.invalidate();
    }

    @Override
    public void onResume() {
        App.recreateIfThemeChanged(this);
        LogHelper.logMessage("RCActivity", "OnResume()");
        super.onResume();
    }
}

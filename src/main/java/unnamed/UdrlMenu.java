/*
 * Builds the settings menu for the reticle screen. It inflates a layout, hides the sub-panels, and
 * seeds switches, radio groups and a spinner from the shared BallisticModel instance. Listeners
 * are attached only after that, so seeding runs no handler. The listeners write into
 * settings.udrlSettings (also held as reticle) or into settings itself, then redraw the activity's
 * reticleView or re-register the sensor compass. Sub-panel buttons swap mainPanel for one panel.
 * Changes stay in memory until the exit button or an orientation change saves udrlSettings; the
 * magnification dialog saves staticSettings when it closes.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;

import java.util.List;

import com.mivatec.shootassist.R;
import com.mivatec.shootassist.UDRLActivity;
import com.mivatec.shootassist.mySpinner.mySpinner;

/**
 * A FrameLayout whose whole behavior is set up in the constructor; the public fields keep the
 * views and the activity it drives.
 */
public final class UdrlMenu extends FrameLayout {
    /**
     * Same object as settings.udrlSettings, assigned in the constructor; the code uses both names
     * for it.
     */
    public UdrlMarkSettings reticle;
    public ScrollView menuScroll;
    public ViewGroup mainPanel;
    public ViewGroup cameraLayout;
    public UDRLActivity activity;
    public ColorPickerView reticleColorPicker;
    public ColorPickerView backgroundColorPicker;
    public Button controlColorButton;
    public Button exitButton;
    public Button controlGridButton;
    public Button controlOrientationButton;
    public mySpinner reticleSpinner;
    public LinearLayout controlsLayout1;
    public LinearLayout colorsLayout;
    public ViewGroup orientationMenu;
    public ViewGroup unitsMenu;
    public ViewGroup sensorLayout;
    public ViewGroup floatingDashLayout;
    public Switch floatingMarkerSwitch;
    public Switch reticleSwitch;
    public Switch reticleDistancesSwitch;
    public Switch realtimeWindSwitch;
    public Switch showCameraSwitch;
    Context context;
    /**
     * Shared model from BallisticModel.getInstance; the listeners read and write it directly.
     */
    public BallisticModel settings;

    public UdrlMenu(Context context, UDRLActivity activityIn) {
        super(context);
        this.context = context;
        settings = BallisticModel.getInstance(context);
        reticle = settings.udrlSettings;
        activity = activityIn;
        // Inflating with attachToRoot true makes this view the parent, so the findViewById calls
        // below search the inflated children.
        LayoutInflater.from(activity).inflate(R.layout.layout_udrl_menu, this, true);
        mainPanel = (LinearLayout) findViewById(R.id.main_panel_udrl);
        menuScroll = (ScrollView) findViewById(R.id.menu_scroll);
        controlsLayout1 = (LinearLayout) findViewById(R.id.contolsLayout1);
        colorsLayout = (LinearLayout) findViewById(R.id.colorsContolLayout);
        orientationMenu = (ViewGroup) findViewById(R.id.orientationMenu_udrl);
        unitsMenu = (ViewGroup) findViewById(R.id.udrlUnitsMenu);
        cameraLayout = (ViewGroup) findViewById(R.id.contolsLayout3);
        sensorLayout = (ViewGroup) findViewById(R.id.contolsLayout5);
        floatingDashLayout = (ViewGroup) findViewById(R.id.floatingDashLayout);
        // The sub-panels start hidden; the panel buttons further down reveal one and hide
        // mainPanel.
        controlsLayout1.setVisibility(View.GONE);
        colorsLayout.setVisibility(View.GONE);
        orientationMenu.setVisibility(View.GONE);
        unitsMenu.setVisibility(View.GONE);
        cameraLayout.setVisibility(View.GONE);
        sensorLayout.setVisibility(View.GONE);
        // Both pickers are created in code and added to colorsLayout, the background picker first.
        reticleColorPicker = new ColorPickerView(this.context, activity);
        reticleColorPicker.title.setText(activity.getString(R.string.dynamic_menu_colors_reticle));
        backgroundColorPicker = new ColorPickerView(this.context, activity);
        backgroundColorPicker.title.setText(activity.getString(R.string.dynamic_menu_colors_background));
        colorsLayout.addView((View) backgroundColorPicker);
        colorsLayout.addView((View) reticleColorPicker);
        realtimeWindSwitch = (Switch) findViewById(R.id.realtimeWindSwitch);
        floatingMarkerSwitch = (Switch) findViewById(R.id.switch1);
        reticleSwitch = (Switch) findViewById(R.id.switch7);
        reticleDistancesSwitch = (Switch) findViewById(R.id.switch8);
        showCameraSwitch = (Switch)findViewById(R.id.dynamic_menu_showCameraCheckBox);
        // Switch states are set before their listeners exist, so these calls run no handler.
        realtimeWindSwitch.setChecked(reticle.showTop);
        floatingMarkerSwitch.setChecked(settings.udrlSettings.showLabels);
        reticleSwitch.setChecked(settings.udrlSettings.showGrid);
        reticleDistancesSwitch.setChecked(settings.udrlSettings.showNumbers);
        showCameraSwitch.setChecked(settings.udrlSettings.showBottom);
        reticleSpinner = (mySpinner) findViewById(R.id.udrlReticleSpinner);
        // The spinner lists settings.udrlMarkNames, using the custom item and drop-down layouts.
        ArrayAdapter<String> adapter = new ArrayAdapter(activity, R.layout.spinner_item, settings.udrlMarkNames);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        reticleSpinner.setAdapter(adapter);
        // A saved name missing from the list gives -1, and the code falls back to the first entry;
        // with names [A, B] and markName C, A is selected.
        int selectedPosition = settings.udrlMarkNames.indexOf(reticle.markName);
        if (selectedPosition == -1) {
            selectedPosition = 0;
        }
        reticleSpinner.setSelection(selectedPosition);
        RadioButton udrlPOIButton =  (RadioButton) findViewById(R.id.udrlUnits_poiRadioButton);
        // The point-of-impact option is labelled with the current sight height unit.
        udrlPOIButton.setText(Units.sightHeightUnit);
        final RadioGroup rb = (RadioGroup) findViewById(R.id.sensorTypeRadioGroup);
        SensorManager sMgr = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);

        //check available sensors and disable options
        {

            // A sensor type counts as present when getSensorList returns at least one entry for
            // it.
            List<Sensor> sl = sMgr.getSensorList(Sensor.TYPE_ROTATION_VECTOR);
            boolean hasRvm = (sl.size() > 0);
            sl = sMgr.getSensorList(Sensor.TYPE_ACCELEROMETER);
            boolean hasAccel = (sl.size() > 0);
            sl = sMgr.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
            boolean hasMagnetometer = (sl.size() > 0);
            sl = sMgr.getSensorList(Sensor.TYPE_GYROSCOPE);
            boolean hasGyro = (sl.size() > 0);
            sl = sMgr.getSensorList(Sensor.TYPE_ORIENTATION);
            boolean hasOrientation = (sl.size() > 0);
            // A missing rotation-vector sensor leaves its option visible but not clickable, with
            // red text.
            if (!hasRvm) {
                RadioButton r = (RadioButton) findViewById(R.id.rotationVectorRadioButton);
                r.setActivated(false);
                r.setClickable(false);
                r.setTextColor(Color.parseColor("#FFFF0000"));
            }
            // Both the fusion option and the accelerometer–magnetometer option need a
            // magnetometer; fusion is also disabled below when there is no gyroscope, so it needs
            // both sensors.
            if (!hasMagnetometer) {
                RadioButton r = (RadioButton) findViewById(R.id.fusionRadioButton);
                r.setActivated(false);
                r.setClickable(false);
                r.setTextColor(Color.parseColor("#FFFF0000"));
                r = (RadioButton) findViewById(R.id.accelerometerMagnetometerRadioButton);
                r.setActivated(false);
                r.setClickable(false);
                r.setTextColor(Color.parseColor("#FFFF0000"));
            }
            if (!hasGyro) {
                RadioButton r = (RadioButton) findViewById(R.id.fusionRadioButton);
                r.setActivated(false);
                r.setClickable(false);
                r.setTextColor(Color.parseColor("#FFFF0000"));
            }
            // Restores the saved choice. The codes 0, 1, 3 and 4 map to the four buttons, and any
            // other value leaves the group unchecked.
            if (settings.magnetometerStatus == 0) {
                rb.check(R.id.fusionRadioButton);
            }
            if (settings.magnetometerStatus == 1) {
                rb.check(R.id.rotationVectorRadioButton);
            }
            if (settings.magnetometerStatus == 3) {
                rb.check(R.id.accelerometerMagnetometerRadioButton);
            }
            if (settings.magnetometerStatus == 4) {
                rb.check(R.id.accelerometerRadioButton);
            }
        }

        // A new choice stores its code in magnetometerStatus. The old sensor registration is then
        // dropped, and a new one is made with the new status, the current markerCount and the
        // reticle view.
        rb.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup p1, int p2) {
                switch (p2) {

                    case R.id.fusionRadioButton:
                        settings.magnetometerStatus = 0;
                        break;
                    case R.id.rotationVectorRadioButton:
                        settings.magnetometerStatus = 1;
                        break;
                    case R.id.accelerometerMagnetometerRadioButton:
                        settings.magnetometerStatus = 3;
                        break;
                    case R.id.accelerometerRadioButton:
                        settings.magnetometerStatus = 4;
                        break;
                }
                SensorCompass.unregisterSensors();
                SensorCompass.registerSensors(settings.magnetometerStatus, settings.markerCount, activity.reticleView);
            }
        });
        // markerCount 10 turns the switch off and 11 turns it on; any other value leaves the
        // layout default.
        Switch magnetometerCalibSwitch = (Switch) findViewById(R.id.magnetometerCalibModeSwitch);
        if (settings.markerCount == 10) magnetometerCalibSwitch.setChecked(false);
        if (settings.markerCount == 11) magnetometerCalibSwitch.setChecked(true);
        // An OnClickListener fires only on user taps, not on setChecked. Like the sensor radio
        // group, it re-registers the sensors, here with the new markerCount.
        magnetometerCalibSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((Switch)v).isChecked()) settings.markerCount = 11;
                else settings.markerCount = 10;
                SensorCompass.unregisterSensors();
                SensorCompass.registerSensors(settings.magnetometerStatus, settings.markerCount, activity.reticleView);
            }
        });
        {
            // Without an uncalibrated magnetometer, the calibration-mode switch and the calibrate
            // button are disabled and shown in red.
            List<Sensor> sl = sMgr.getSensorList(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
            boolean hasUncalibratedMagnetometer = (sl.size() > 0);
            if (!hasUncalibratedMagnetometer) {
                magnetometerCalibSwitch.setEnabled(false);
                magnetometerCalibSwitch.setTextColor(Color.RED);
                findViewById(R.id.calibrateButton).setEnabled(false);
                Button calibButton = (Button)findViewById(R.id.calibrateButton);
                calibButton.setTextColor(Color.RED);
            }
        }
        // showTop follows the switch, and settings.initCache runs after the flag changes so it
        // sees the new value.
        realtimeWindSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isChecked())
                    reticle.showTop = true;
                else reticle.showTop = false;
                settings.initCache();
            }
        });
        findViewById(R.id.markSizePlusButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View p1) {
                // Each tap adds settings.stepUnit; unlike the stroke-width buttons, no paint is
                // touched here.
                reticle.markSpacing = reticle.markSpacing + settings.stepUnit;
            }
        });
        findViewById(R.id.markSizeMinusButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View p1) {
                reticle.markSpacing = reticle.markSpacing - settings.stepUnit;
                // Clamped to 1: spacing 3 with stepUnit 5 gives -2, which is stored as 1.
                if (reticle.markSpacing < 1) reticle.markSpacing = 1;
            }
        });
        findViewById(R.id.markSizeZeroButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View p1) {
                // Reset value for spacing is 10.
                reticle.markSpacing = (float) 10;
            }
        });
        findViewById(R.id.markStrokeWidthPlusButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View p1) {
                // markScale is also the paint's stroke width, so the paint is updated on every
                // tap; each tap adds settings.stepFine.
                reticle.markScale = reticle.markScale + settings.stepFine;
                activity.reticleView.lineStrokePaint.setStrokeWidth(reticle.markScale);
            }
        });
        findViewById(R.id.markStrokeWidthMinusButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View p1) {
                reticle.markScale = reticle.markScale - settings.stepFine;
                // Clamped to 1 like spacing, then pushed to the paint.
                if (reticle.markScale < 1) reticle.markScale = 1;
                activity.reticleView.lineStrokePaint.setStrokeWidth(reticle.markScale);
            }
        });
        findViewById(R.id.markStrokeWidthZeroButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View p1) {
                // Reset value for the stroke width is 1.
                reticle.markScale = (float) 1;
                activity.reticleView.lineStrokePaint.setStrokeWidth(reticle.markScale);
            }
        });
        // The saved spacingMode picks the starting dash-type button; the codes 0 to 5 each map to
        // one button.
        RadioGroup rb1 = (RadioGroup) findViewById(R.id.floatingDashTypeRadioGroup);
        if (reticle.spacingMode == 1) {
            rb1.check(R.id.dashTypeCheckRadioButton);
        }
        if (reticle.spacingMode == 3) {
            rb1.check(R.id.dashTypeCircleRadioButton);
        }
        if (reticle.spacingMode == 0) {
            rb1.check(R.id.dashTypeCrossRadioButton);
        }
        if (reticle.spacingMode == 2) {
            rb1.check(R.id.dashTypeXRadioButton);
        }
        if (reticle.spacingMode == 4) {
            rb1.check(R.id.dashTypePredatorRadioButton);
        }
        if (reticle.spacingMode == 5) {
            rb1.check(R.id.dashTypeSectorRadioButton);
        }
        rb1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup p1, int p2) {
                // Modes 4 and 5 set the line paint to FILL and the other four set STROKE, so
                // switching back restores outline drawing.
                switch (p2) {
                    case R.id.dashTypeCheckRadioButton:
                        reticle.spacingMode = 1;
                        activity.reticleView.lineStrokePaint.setStyle(Paint.Style.STROKE);
                        break;
                    case R.id.dashTypeCircleRadioButton:
                        reticle.spacingMode = 3;
                        activity.reticleView.lineStrokePaint.setStyle(Paint.Style.STROKE);
                        break;
                    case R.id.dashTypeCrossRadioButton:
                        reticle.spacingMode = 0;
                        activity.reticleView.lineStrokePaint.setStyle(Paint.Style.STROKE);
                        break;
                    case R.id.dashTypeXRadioButton:
                        reticle.spacingMode = 2;
                        activity.reticleView.lineStrokePaint.setStyle(Paint.Style.STROKE);
                        break;
                    case R.id.dashTypePredatorRadioButton:
                        reticle.spacingMode = 4;
                        activity.reticleView.lineStrokePaint.setStyle(Paint.Style.FILL);
                        break;
                    case R.id.dashTypeSectorRadioButton:
                        reticle.spacingMode = 5;
                        activity.reticleView.lineStrokePaint.setStyle(Paint.Style.FILL);
                        break;
                }
            }
        });
        ((Button) findViewById(R.id.markTextSizePlusButton)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View p1) {
                // markOffset moves by ten times settings.stepSmall per tap; stepSmall 0.5 changes
                // it by 5.
                reticle.markOffset = reticle.markOffset + (10 * settings.stepSmall);
            }
        });
        ((Button) findViewById(R.id.markTextSizeMinusButton)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View p1) {
                reticle.markOffset = reticle.markOffset - (10 * settings.stepSmall);
                // Never below 1: offset 3 with stepSmall 0.5 gives -2, which is stored as 1.
                if (reticle.markOffset < 1) reticle.markOffset = 1;
            }
        });
        ((Button) findViewById(R.id.markTextSizeZeroButton)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View p1) {
                // Reset value for the offset is 20.
                reticle.markOffset = (float) 20;
            }
        });
        // Each panel button shows its panel, hides mainPanel and then calls
        // activity.layoutMenuPanel after the visibility swap.
        controlGridButton = (Button) findViewById(R.id.controlGridButton);
        controlGridButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View p1) {
                controlsLayout1.setVisibility(View.VISIBLE);
                mainPanel.setVisibility(View.GONE);
                activity.layoutMenuPanel();
            }
        });

        ((Button) findViewById(R.id.controlCameraButton_udrl)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View p1) {
                cameraLayout.setVisibility(View.VISIBLE);
                mainPanel.setVisibility(View.GONE);
                activity.layoutMenuPanel();
            }
        });
        controlColorButton = (Button) findViewById(R.id.controlColorButton);
        controlColorButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View p1) {
                colorsLayout.setVisibility(View.VISIBLE);
                mainPanel.setVisibility(View.GONE);
                activity.layoutMenuPanel();
            }
        });
        // Exit saves udrlSettings with the ".udrl" suffix, clears reticleDrawPending and finishes
        // the activity, in that order.
        exitButton = (Button) findViewById(R.id.exitButton);
        exitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View p1) {
                settings.saveSettingsToFile2(settings.udrlSettings, ".udrl");
                settings.reticleDrawPending = false;
                activity.finish();
            }
        });
        controlOrientationButton = (Button) findViewById(R.id.controlOrientationButton);
        controlOrientationButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View p1) {
                orientationMenu.setVisibility(View.VISIBLE);
                mainPanel.setVisibility(View.GONE);
                activity.layoutMenuPanel();
            }
        });
        ((Button) findViewById(R.id.udrlUnitsButton)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View p1) {
                unitsMenu.setVisibility(View.VISIBLE);
                mainPanel.setVisibility(View.GONE);
                activity.layoutMenuPanel();
            }
        });
        ((Button) findViewById(R.id.controlSensorButton_udrl)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View p1) {
                sensorLayout.setVisibility(View.VISIBLE);
                mainPanel.setVisibility(View.GONE);
                activity.layoutMenuPanel();
            }
        });
        findViewById(R.id.magnificationButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View p1) {
                // A fresh dialog is built on each tap, and its two fields start from
                // staticSettings.magnification and staticSettings.distance.
                activity.showMenu();
                LayoutInflater myLayout = activity.getLayoutInflater();
                View dialogView = myLayout.inflate(R.layout.dialog_magnification_menu, null);
                Dialog cMenu = new Dialog(activity, R.style.CustomDialog);
                cMenu.setContentView(dialogView);
                cMenu.setCanceledOnTouchOutside(true);
                final EditText rcText = (EditText) dialogView.findViewById(R.id.dialog_calibration_menu_rcEditText);
                final EditText magnificationText = (EditText) dialogView.findViewById(R.id.dialog_calibration_menu_magnificationEditText);
                rcText.setText(Float.toString(settings.staticSettings.magnification));
                magnificationText.setText(Units.flexFormat.format(settings.staticSettings.distance));

                // Each field's listener writes its own value and can refresh the other field, so
                // editing either one keeps the pair in step.
                rcText.setOnEditorActionListener(new RcEditorActionListener(UdrlMenu.this, rcText, magnificationText));
                magnificationText.setOnEditorActionListener(new MagnificationEditorActionListener(UdrlMenu.this, magnificationText, rcText));
                // Cancelling by back or by a touch outside also dismisses, so staticSettings are
                // saved however the dialog closes.
                cMenu.setOnDismissListener(new StaticSettingsDismissListener(UdrlMenu.this));
                cMenu.show();
            }
        });
        ((Button) findViewById(R.id.calibrateButton)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View p1) {
                // One button toggles calibration: it finishes a running one when calibrationIdle
                // is false, and otherwise starts one.
                if (!SensorCompass.calibrationIdle) {
                    SensorCompass.finishCalibration();
                } else {
                    SensorCompass.startCalibration();
                }
            }
        });
        ((Button) findViewById(R.id.calibrateRollButton)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View p1) {
                // Clears SensorCompass.gyroDirty; the pitch button below does the same for
                // accelDirty.
                SensorCompass.gyroDirty = false;
            }
        });
        ((Button) findViewById(R.id.calibratePitchButton)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View p1) {
                SensorCompass.accelDirty = false;
            }
        });

        ((Button) findViewById(R.id.zoomPlusButton_udrl)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View p1) {
                // cameraView is null while the preview is off, because the show-camera switch sets
                // it to null, so the camera buttons do nothing then.
                if (activity.cameraView != null) {
                    // The value returned by adjustZoom is kept in udrlSettings.fontStyle.
                    settings.udrlSettings.fontStyle = activity.cameraView.adjustZoom(1);
                }
            }
        });
        ((Button) findViewById(R.id.zoomMinusButton_udrl)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View p1) {
                if (activity.cameraView != null) {
                    settings.udrlSettings.fontStyle = activity.cameraView.adjustZoom(-1);
                }
            }
        });
        ((Button) findViewById(R.id.gridPlusButton_udrl)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View p1) {
                // Shifts the offset by half a unit per tap and then redraws the overlay; the minus
                // button below subtracts the same amount.
                settings.addUdrlOffset(0.5f);
                activity.reticleView.drawOverlayForMode();
            }
        });
        ((Button) findViewById(R.id.gridMinusButton_udrl)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View p1) {
                settings.addUdrlOffset(-0.5f);
                activity.reticleView.drawOverlayForMode();
            }
        });
        /////////Camera
        ((Button) findViewById(R.id.lockFocusButton)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View p1) {
                if (activity.cameraView != null) {
                    // Lock calls enableAutoFocus and unlock calls enableContinuousFocus.
                    activity.cameraView.enableAutoFocus();
                }
            }
        });
        ((Button) findViewById(R.id.unlockFocusButton)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View p1) {
                if (activity.cameraView != null) {
                    activity.cameraView.enableContinuousFocus();
                }
            }
        });
        ((Button) findViewById(R.id.makeFocusButton)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View p1) {
                if (activity.cameraView != null) {
                    activity.cameraView.triggerAutoFocus();
                }
            }
        });
        ((Button) findViewById(R.id.lockExposureButton)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View p1) {
                if (activity.cameraView != null) {
                    activity.cameraView.lockAutoExposure();
                }
            }
        });
        ((Button) findViewById(R.id.unlockExposureButton)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View p1) {
                if (activity.cameraView != null) {
                    activity.cameraView.unlockAutoExposure();
                }
            }
        });
        ((Button) findViewById(R.id.exposurePlusButton)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View p1) {
                if (activity.cameraView != null) {
                    // Exposure steps by one in each direction; the zero button below sets the
                    // compensation to 0 directly instead of stepping.
                    activity.cameraView.adjustExposure(1);
                }
            }
        });
        ((Button) findViewById(R.id.exposureMinusButton)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View p1) {
                if (activity.cameraView != null) {
                    activity.cameraView.adjustExposure(-1);
                }
            }
        });
        ((Button) findViewById(R.id.exposureZeroButton)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View p1) {
                if (activity.cameraView != null) {
                    activity.cameraView.setExposureCompensation(0);
                }
            }
        });
        ///////////////floating marker
        ((Button) findViewById(R.id.floatingMarkerSettingsButton)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View p1) {
                // Swaps the grid panel for the floating-dash panel.
                controlsLayout1.setVisibility(View.GONE);
                floatingDashLayout.setVisibility(View.VISIBLE);
            }
        });
        floatingMarkerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                reticle.showLabels = buttonView.isChecked();
                LogHelper.logMessage("UDRLMenu", String.format("UDRL floating marker drawing changed: %b", reticle.showLabels));
            }
        });
        reticleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Of the three flag switches, only this one redraws; the floating-marker and
                // distances switches just store their flag and log it.
                reticle.showGrid = buttonView.isChecked();
                activity.reticleView.drawOverlayForMode();
                LogHelper.logMessage("UDRLMenu", String.format("UDRL reticle drawing changed: %b", reticle.showGrid));
            }
        });
        reticleDistancesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                reticle.showNumbers = buttonView.isChecked();
                LogHelper.logMessage("UDRLMenu", String.format("UDRL reticle distances drawing changed: %b", reticle.showNumbers));
            }
        });
        showCameraSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isChecked()) {
                    try {
                        // The preview gets !reticleDrawPending and continuous-picture focus mode.
                        activity.cameraView = new CameraPreview(activity.getApplicationContext(), activity, !settings.reticleDrawPending, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                        FrameLayout.LayoutParams layoutParams =
                                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                        FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
                        // In angleMode 0 or 2 the preview is moved up by half of panelWidth:
                        // panelWidth 300 gives a top margin of -150.
                        if (settings.angleMode == 0 || settings.angleMode == 2) {
                            int margin = -(int) (activity.panelWidth * 0.5f);
                            layoutParams.setMargins(0, margin, 0, 0);
                        }
                        // Index 0 puts the preview behind the other children of baseFrameLayout,
                        // which draw over it.
                        activity.baseFrameLayout.addView(activity.cameraView, 0, layoutParams);
                        activity.layoutMenuPanel();
                        activity.reticleView.clearPaint = new Paint();
                        // The CLEAR transfer mode makes clearPaint erase pixels to transparent, so
                        // the camera shows through the overlay.
                        activity.reticleView.clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                        activity.reticleView.drawOverlayForMode();
                        // showBottom is set last, so it stays unchanged if any step above throws;
                        // the exception is only logged.
                        settings.udrlSettings.showBottom = true;
                    } catch (Exception e) {
                        LogHelper.logException(e);
                    }
                } else {
                    try {
                        // Turning the camera off removes the preview and nulls cameraView so the
                        // camera buttons skip it. clearPaint becomes a plain paint in shadowColor.
                        activity.baseFrameLayout.removeView((View) activity.cameraView);
                        activity.cameraView = null;
                        activity.reticleView.clearPaint = new Paint();
                        activity.reticleView.clearPaint.setColor(reticle.shadowColor);
                        activity.reticleView.drawOverlayForMode();
                        settings.udrlSettings.showBottom = false;
                    } catch (Exception e) {
                        LogHelper.logException(e);
                    }
                }
            }
        });
        reticleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> spinnerView, View selectedView,
                                       int position, long id) {
                String sn = (String) reticleSpinner.getSelectedItem();
                // Null, empty or unchanged names are ignored, so re-selecting the current mark,
                // including the spinner's initial selection callback, does not redraw.
                if ((sn == null) || (sn.isEmpty()) || (sn.equals(reticle.markName))) return;
                reticle.markName = sn;
                activity.reticleView.drawOverlayForMode();
            }

            @Override
            public void onNothingSelected(AdapterView<?> spinnerView) {
            }
        });
        reticleColorPicker.setOnColorChangeEventListener(new ColorChangeListener() {
            @Override
            public void onColorChanged(int aRgb) {
                // The reticle color goes to outlineColor, and applyColors runs before the redraw.
                reticle.outlineColor = aRgb;
                activity.applyColors();
                activity.reticleView.drawOverlayForMode();
            }
        });
        backgroundColorPicker.setOnColorChangeEventListener(new ColorChangeListener() {
            @Override
            public void onColorChanged(int aRgb) {
                // The background color is applied to both the base layout and clearPaint, so the
                // camera-off fill matches it.
                reticle.shadowColor = aRgb;
                activity.baseFrameLayout.setBackgroundColor(reticle.shadowColor);
                activity.reticleView.clearPaint.setColor(reticle.shadowColor);
                activity.reticleView.drawOverlayForMode();
            }
        });
        // markStyle is passed to setRequestedOrientation below, so the codes 1, 0, 9 and 8 checked
        // here are Android's portrait, landscape, reverse-portrait and reverse-landscape
        // constants.
        RadioGroup rg3 = (RadioGroup) findViewById(R.id.orientationMenu_udrl);
        if (reticle.markStyle == 1) {
            rg3.check(R.id.portraitRadioButton);
        }
        if (reticle.markStyle == 0) {
            rg3.check(R.id.landscapeRadioButton);
        }
        if (reticle.markStyle == 9) {
            rg3.check(R.id.reversePortraitRadioButton);
        }
        if (reticle.markStyle == 8) {
            rg3.check(R.id.reverseLandscapeRadioButton);
        }
        rg3.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup p1, int p2) {
                switch (p2) {
                    case R.id.portraitRadioButton:
                        // setUdrlAngleMode takes 0 to 3, a different numbering from the markStyle
                        // codes used to seed the group.
                        settings.setUdrlAngleMode(0);
                        break;
                    case R.id.landscapeRadioButton:
                        settings.setUdrlAngleMode(1);
                        break;
                    case R.id.reversePortraitRadioButton:
                        settings.setUdrlAngleMode(2);
                        break;
                    case R.id.reverseLandscapeRadioButton:
                        settings.setUdrlAngleMode(3);
                        break;
                }
                int r = activity.getWindowManager().getDefaultDisplay().getRotation();
                // markStyle is read after setUdrlAngleMode, so the requested orientation is
                // whatever that call left in it.
                activity.setRequestedOrientation(reticle.markStyle);
                // An open preview is told to update its display orientation.
                if (activity.cameraView != null) {
                    activity.cameraView.updateDisplayOrientation();
                }
                // Orientation changes are saved at once, not only on exit.
                settings.saveSettingsToFile2(settings.udrlSettings, ".udrl");
                activity.reticleView.drawOverlayForMode();
            }
        });
        // alignment codes 0 to 4 pick the units button; the listener stores the same codes back.
        RadioGroup rg4 = (RadioGroup) findViewById(R.id.udrlUnitsMenu);
        if (reticle.alignment == 0) {
            rg4.check(R.id.udrlUnits_dashRadioButton);
        }
        if (reticle.alignment == 1) {
            rg4.check(R.id.udrlUnits_moaRadioButton);
        }
        if (reticle.alignment == 2) {
            rg4.check(R.id.udrlUnits_mradRadioButton);
        }
        if (reticle.alignment == 3) {
            rg4.check(R.id.udrlUnits_clicksRadioButton);
        }
        if (reticle.alignment == 4) {
            rg4.check(R.id.udrlUnits_poiRadioButton);
        }
        rg4.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup p1, int p2) {
                switch (p2) {
                    case R.id.udrlUnits_dashRadioButton:
                        reticle.alignment = 0;
                        break;
                    case R.id.udrlUnits_moaRadioButton:
                        reticle.alignment = 1;
                        break;
                    case R.id.udrlUnits_mradRadioButton:
                        reticle.alignment = 2;
                        break;
                    case R.id.udrlUnits_clicksRadioButton:
                        reticle.alignment = 3;
                        break;
                    case R.id.udrlUnits_poiRadioButton:
                        reticle.alignment = 4;
                        break;
                }
                LogHelper.logMessage("UDRLMenu", String.format("UDRL units type selected: %d", reticle.alignment));
                // Refreshes the shown shooting info for the new unit after logging the code.
                activity.updateShootInfo();

            }
        });
    }

}

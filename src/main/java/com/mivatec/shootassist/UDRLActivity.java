/*
 * Shows a camera preview under a reticle overlay drawn from the shared BallisticModel, with keypad
 * panels for distance and wind and a settings menu, all stacked in one FrameLayout. onCreate
 * builds the views only once the display rotation matches the orientation chosen in the settings.
 * Panel accept callbacks write into the model and call onReset to rebuild its cache and the info
 * line. The model's reticleDrawPending flag is the angle lock: single taps toggle it, the
 * lifecycle and tap handlers start or stop compass sensors and preview to match, and double taps
 * toggle a dark sleep state.
 */
package com.mivatec.shootassist;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import unnamed.BallisticModel;
import unnamed.CameraPreview;
import unnamed.ColorResources;
import unnamed.DistanceInputView;
import unnamed.DistanceKeypad;
import unnamed.DistanceListener;
import unnamed.InputPanel;
import unnamed.LocaleHelper;
import unnamed.LogHelper;
import unnamed.Refreshable;
import unnamed.SensorCompass;
import unnamed.UdrlMarkSettings;
import unnamed.UdrlMenu;
import unnamed.UdrlOverlayView;
import unnamed.Units;
import unnamed.WindAngleInputView;
import unnamed.WindCompassView;
import unnamed.WindDirectionPad;
import unnamed.WindDragInputView;

public class UDRLActivity extends Activity implements Refreshable {
    /**
     * Set from BallisticModel.getInstance in onCreate; stays null when the camera permission check
     * fails and onCreate returns early.
     */
    public BallisticModel profile;
    /**
     * Same object as profile.udrlSettings: markStyle is used as the requested screen orientation,
     * fontStyle as the stored camera zoom level, and its color fields feed applyColors.
     */
    public UdrlMarkSettings settings;
    public CameraPreview cameraView;
    public UdrlOverlayView reticleView;
    public ViewGroup baseFrameLayout;
    // Buttons
    public Button distanceButton;
    public Button windButton;
    public Button menuButton;
    public Button distanceButton2;
    public Button windButton2;
    public Button makeFocusButton;
    public TextView profileInfoTextView;
    public TextView shootInfoTextView;
    // Panels
    public DistanceKeypad distanceInputView;
    public InputPanel windInputView;
    public View lockIndicator;
    public FrameLayout menuPanel;
    // constants
    public float portraitPanelWidth = 150.0f;
    public float landscapePanelWidth = 90.0f;
    public float landscapePanelHeight = 300.0f;
    // variables
    public float panelWidth;
    public float panelHeight;
    /**
     * Created in onResume with a TapListener, so touches are handled only after the first
     * onResume.
     */
    private GestureDetector gestureDetector;
    /**
     * True for two seconds after a first back press; a second press inside that window leaves the
     * activity.
     */
    private boolean exitPending = false;
    /**
     * True while the double-tap sleep state has the backlight off and sensors and preview stopped.
     */
    public boolean sleepMode = false;

    /**
     * Builds the screen in a fixed order: permission check, orientation check, model
     * recalculation, then views added bottom to top (input panels, camera, overlay, menu) and
     * finally the buttons and labels raised above them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate; applyColors later resolves its panel colors from the
        // activity theme.
        App.applyTheme(this);

        LogHelper.logMessage("UDRLActivity", "onCreate()");
        super.onCreate(savedInstanceState);

        // Without camera permission the activity finishes with profile still null and no views
        // built.
        if (!BallisticModel.hasCameraPermission(this)) {
            LogHelper.logMessage("UDRLActivity","onCreate() -> no camera permission, exit");
            this.finish();
            return;
        }

        this.profile = BallisticModel.getInstance(this);
        this.settings = this.profile.udrlSettings;

        LogHelper.logMessage("UDRLActivity","UDRL settings: draw floating mark: " + this.settings.showLabels);
        LogHelper.logMessage("UDRLActivity","UDRL settings: draw reticle: " + this.settings.showGrid);
        LogHelper.logMessage("UDRLActivity","UDRL settings: draw reticle distances: " + this.settings.showNumbers);
        LogHelper.logMessage("UDRLActivity","UDRL settings: UDRL units: " + this.settings.alignment);

        // markStyle is passed straight to setRequestedOrientation, so it holds an ActivityInfo
        // screen-orientation value; 0 (landscape) and 8 (reverse landscape) count as landscape
        // here and every other value, including 9 (reverse portrait), as portrait.
        int preferredOrientation = this.settings.markStyle;
        boolean landscape = this.settings.markStyle == 0;

        if (this.settings.markStyle == 9)
            landscape = false;

        if (this.settings.markStyle == 8)
            landscape = true;

        // Folds the four Surface rotations into two classes: ROTATION_0 and ROTATION_180 become 0,
        // ROTATION_90 and ROTATION_270 become 1. The tests run in order on the rewritten value,
        // and since 0 and 1 map to themselves a later test never alters an earlier result.
        int orientation = this.getWindowManager().getDefaultDisplay().getRotation();
        if (orientation == Surface.ROTATION_0)
            orientation = 0;
        if (orientation == Surface.ROTATION_90)
            orientation = 1;
        if (orientation == Surface.ROTATION_180)
            orientation = 0;
        if (orientation == Surface.ROTATION_270)
            orientation = 1;

        // When the rotation class differs from the wanted one, the orientation is requested and
        // onCreate returns with no views built, leaving baseFrameLayout and reticleView null;
        // onResume and onPause skip their view work in that case. Example: markStyle 0 with the
        // device upright gives class 0 against the wanted 1.
        if (orientation != (landscape ? 1 : 0)) {
            this.setRequestedOrientation(preferredOrientation);
            return;
        }

        // Ballistics are recomputed and the cache rebuilt before any view that reads the model is
        // created.
        this.profile.recalcBallistics();
        this.profile.initCache();

        // Receives the raw Surface rotation (0 to 3); the angleMode tests below then pick portrait
        // sizes for 0 and 2 and landscape sizes for 1 and 3.
        this.profile.setUdrlAngleMode(this.getWindowManager().getDefaultDisplay().getRotation());

        this.setContentView(R.layout.activity_udrl);

        // butttons & labels
        this.baseFrameLayout = this.findViewById(R.id.base_frame_layout);
        this.menuButton = this.findViewById(R.id.menuButton);
        this.distanceButton = this.findViewById(R.id.distanceButton);
        this.windButton = this.findViewById(R.id.windButton);
        this.distanceButton2 = this.findViewById(R.id.distanceButton2);
        this.windButton2 = this.findViewById(R.id.windButton2);
        this.makeFocusButton = this.findViewById(R.id.makeFocusButton);
        this.profileInfoTextView = this.findViewById(R.id.profileInfoTextView);
        this.shootInfoTextView = this.findViewById(R.id.shootInfoTextView);

        // input views
        this.distanceInputView = new DistanceKeypad(this.getApplicationContext(), this);
        // Input panels are added before the camera and overlay, so they sit beneath those views in
        // the stacking order, and they start invisible.
        this.baseFrameLayout.addView(this.distanceInputView);
        this.distanceInputView.setVisibility(View.INVISIBLE);

        // The panel class is chosen by profile.windInputMethod (1, 2, 4, 5 or 6); onResume
        // rebuilds the panel the same way when its focusedIndex no longer equals that value.
        if (this.profile.windInputMethod == 1) {
            this.windInputView = (DistanceInputView) (new DistanceInputView(this.getApplicationContext(), this));
        }
        if (this.profile.windInputMethod == 2) {
            this.windInputView = (WindDirectionPad) (new WindDirectionPad(this.getApplicationContext(), this));
        }
        if (this.profile.windInputMethod == 4) {
            this.windInputView = (WindCompassView) (new WindCompassView(this.getApplicationContext(), this));
        }
        if (this.profile.windInputMethod == 5) {
            this.windInputView = (WindAngleInputView) (new WindAngleInputView(this.getApplicationContext(), this));
        }
        if (this.profile.windInputMethod == 6) {
            this.windInputView = (WindDragInputView) (new WindDragInputView(this.getApplicationContext(), this));
        }

        this.baseFrameLayout.addView(this.windInputView);
        this.windInputView.setVisibility(View.INVISIBLE);

        // Example with densityScale 2: portrait panelWidth is 300 px; landscape panelWidth is 180
        // px and panelHeight 600 px.
        if (this.profile.angleMode == 0 || this.profile.angleMode == 2) {
            LogHelper.logMessage("UDRLActivity","calcUDRLPanelSizes(): portrait");
            this.panelWidth = this.portraitPanelWidth * this.profile.densityScale;
        }
        if (this.profile.angleMode == 1 || this.profile.angleMode == 3) {
            LogHelper.logMessage("UDRLActivity","calcUDRLPanelSizes(): landscape");
            this.panelWidth = this.landscapePanelWidth * this.profile.densityScale;
            this.panelHeight = this.landscapePanelHeight * this.profile.densityScale;
        }

        // The camera preview exists only when udrlSettings.showBottom is set, and every later
        // camera use checks cameraView for null; the third argument is true while angles are
        // unlocked.
        if (this.profile.udrlSettings.showBottom) {
            this.cameraView = new CameraPreview(this.getApplicationContext(), this, !this.profile.reticleDrawPending, "continuous-picture");

            // Replaced later by layoutMenuPanel and layoutCrosshairPanel; with a 300 px panel the
            // portrait top margin set here is -150 px, the same value layoutCrosshairPanel sets.
            FrameLayout.LayoutParams cameraLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);

            // in portrait the preview is shifted up by half the panel
            if (orientation == 0 || orientation == 2)
                cameraLayoutParams.setMargins(0, -(int) (this.panelWidth * 0.5f), 0, 0);

            this.baseFrameLayout.addView(this.cameraView, cameraLayoutParams);
        }

        // Raised now, before the overlay and menu are added, so those end up above it until
        // onDoubleTap raises it again for sleep.
        this.lockIndicator = this.findViewById(R.id.lockIndicator);
        this.lockIndicator.bringToFront();

        // Added after the camera so it draws over the preview; applyColors sets its paints, which
        // is why colors are applied only after this point.
        this.reticleView = new UdrlOverlayView(this.getApplicationContext(), this);
        this.baseFrameLayout.addView(this.reticleView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        this.menuPanel = new UdrlMenu(this.getApplicationContext(), this);
        this.baseFrameLayout.addView(this.menuPanel);
        this.menuPanel.setVisibility(View.INVISIBLE);

        // default zoom
        if (this.cameraView != null)
            this.cameraView.setZoom(this.settings.fontStyle);

        // default orientation
        this.setRequestedOrientation(this.settings.markStyle);

        // colors
        this.applyColors();

        // The screen stays on while this window shows; the sleep toggle keeps this flag and
        // changes only brightness.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Raised last, after every added view, so the buttons and labels sit above the camera,
        // overlay and menu.
        this.menuButton.bringToFront();
        this.distanceButton.bringToFront();
        this.windButton.bringToFront();
        this.distanceButton2.bringToFront();
        this.windButton2.bringToFront();
        this.makeFocusButton.bringToFront();
        this.profileInfoTextView.bringToFront();
        this.shootInfoTextView.bringToFront();

        this.profileInfoTextView.setText(this.profile.activeProfile.name);
        this.updateShootInfo();

        // Same pair of calls onResume makes after it swaps the wind panel.
        this.setupPanelListeners();
        this.layoutInputPanels();

        // lockIndicator consumes all its touches and feeds them to the gesture detector, so taps
        // on the black sleep cover still reach onDoubleTap and onSingleTapConfirmed.
        this.lockIndicator.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                UDRLActivity.this.gestureDetector.onTouchEvent(event);
                return true;
            }
        });

        // Tapping the profile name opens an info dialog anchored top-left at x 10 and y 30 ×
        // dpiScale (dpiScale 2 gives y 60); tapping the info text closes it and opens the
        // atmosphere editor.
        this.profileInfoTextView.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Activity activity = UDRLActivity.this;
                LayoutInflater inflater1 = activity.getLayoutInflater();

                View infoLayout = inflater1.inflate(R.layout.dialog_micro_info, null);
                TextView paramsText = infoLayout.findViewById(R.id.dialog_reticle_params_TextView);
                paramsText.setText(UDRLActivity.this.profile.buildDetailedInfo());

                final Dialog dialog1 = new Dialog(activity, R.style.ProfileInfoDialog);
                dialog1.setContentView(infoLayout);

                paramsText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The info dialog is cancelled before the editor opens, so only one of the
                        // two is on screen.
                        dialog1.cancel();
                        final UDRLActivity activity = UDRLActivity.this;
                        final BallisticModel model = BallisticModel.getInstance(null);
                        LayoutInflater inflater = activity.getLayoutInflater();

                        View dialogLayout = inflater.inflate(R.layout.dialog_change_profile, null);
                        final Dialog dialog = new Dialog(activity, R.style.CustomDialog);
                        dialog.setContentView(dialogLayout);

                        // Temperature, pressure, altitude and powder fields are filled with Units
                        // formatters here and read back with the matching Units parsers on accept;
                        // velocity and humidity are read back with Double.parseDouble.
                        final EditText MuzzleVelocityEditText = dialogLayout.findViewById(R.id.dialog_change_profile_velocityEditText);
                        MuzzleVelocityEditText.setText(Units.formatFeet(model.muzzleVelocity));
                        final EditText TemperatureEditText = dialogLayout.findViewById(R.id.dialog_change_profile_temperatureEditText);
                        TemperatureEditText.setText(Units.formatCelsiusToFahrenheit(model.temperature));
                        final EditText PressureEditText = dialogLayout.findViewById(R.id.dialog_change_profile_pressureEditText);
                        PressureEditText.setText(Units.formatPressureFactor(model.pressure));
                        final EditText AltitudeEditText = dialogLayout.findViewById(R.id.dialog_change_profile_altitudeEditText);
                        AltitudeEditText.setText(Units.formatDistanceFeet(model.altitude));
                        final EditText HumidityEditText = dialogLayout.findViewById(R.id.dialog_change_profile_humidityEditText);
                        HumidityEditText.setText(Units.formatPlain(model.humidity));

                        final EditText powderTempEditText = dialogLayout.findViewById(R.id.dialog_change_profile_powderTempEditText);
                        powderTempEditText.setText(Units.formatCelsiusToFahrenheit(model.temperatureForVelocity));

                        TextView temperatureTextView = dialogLayout.findViewById(R.id.dialog_change_profile_temperatureTextView);
                        TextView pressureTextView = dialogLayout.findViewById(R.id.dialog_change_profile_pressureTextView);
                        TextView altitudeTextView = dialogLayout.findViewById(R.id.dialog_change_profile_altitudeTextView);
                        TextView powderTextView = dialogLayout.findViewById(R.id.dialog_change_profile_powderTempTextView);

                        temperatureTextView.setText(String.format("%s (%s)", activity.getString(R.string.current_temperature), Units.temperatureUnit));
                        pressureTextView.setText(String.format("%s (%s)", activity.getString(R.string.current_pressure), Units.pressureUnit));
                        altitudeTextView.setText(String.format("%s (%s)", activity.getString(R.string.current_altitude), Units.altitudeUnit));
                        powderTextView.setText(String.format("%s (%s)", activity.getString(R.string.current_powder_temperature), Units.temperatureUnit));

                        // The velocity row shows only for advanced profiles with thermoOn off, and
                        // the powder row only for advanced profiles with thermoOn on and
                        // thermoEnvBind off; these are the same cases in which accept uses those
                        // fields.
                        dialogLayout.findViewById(R.id.currentVelocityTableRow).setVisibility(model.activeProfile.thermoOn || !model.activeProfile.isAdvanced ? View.GONE : View.VISIBLE);
                        dialogLayout.findViewById(R.id.powderTempTableRow).setVisibility(!model.activeProfile.thermoOn || !model.activeProfile.isAdvanced || model.activeProfile.thermoEnvBind ? View.GONE : View.VISIBLE);

                        Button acceptButton = dialogLayout.findViewById(R.id.dialog_change_profile_acceptButton);
                        acceptButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                double muzzleVelocity;
                                double humidity;
                                // If velocity or humidity is not a number, accept returns before
                                // any model field changes and the dialog stays open.
                                try {
                                    muzzleVelocity = Double.parseDouble(MuzzleVelocityEditText.getText().toString());
                                    humidity = Double.parseDouble(HumidityEditText.getText().toString());
                                } catch (NumberFormatException ex) {
                                    return;
                                }
                                // Atmosphere values are stored first and updateEnvironment runs
                                // before the velocity step; recalcZero and initCache run after
                                // both, and saveAtmosphere only after the redraw has been
                                // requested.
                                model.temperature = Units.parseTemperatureToCelsius(TemperatureEditText.getText().toString());
                                model.pressure = Units.parsePressureUnit(PressureEditText.getText().toString());
                                model.altitude = Units.parseAltitudeToMeters(AltitudeEditText.getText().toString());
                                model.humidity = humidity;

                                double powderTemp = Units.parseTemperatureToCelsius(powderTempEditText.getText().toString());

                                model.updateEnvironment();

                                if (model.activeProfile.isAdvanced) {
                                    if (model.activeProfile.thermoOn) {
                                        // With thermoEnvBind set, the air temperature just
                                        // entered is used and the powder field is ignored.
                                        double temperatureForVelocity = model.activeProfile.thermoEnvBind ? model.temperature : powderTemp;
                                        model.setTemperatureForVelocity((float) temperatureForVelocity);
                                    } else {
                                        model.setVelocityV3(muzzleVelocity);
                                    }
                                }

                                model.recalcZero();
                                model.initCache();
                                activity.reticleView.invalidate();

                                model.saveAtmosphere();

                                dialog.cancel();
                            }
                        });

                        // Centered without dimming; x 10 and y 30 × dpiScale shift it from the
                        // center, e.g. dpiScale 1.5 gives y 45.
                        Window dialogWindow = dialog.getWindow();

                        dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        dialogWindow.setGravity(Gravity.CENTER);

                        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                        lp.x = 10;
                        lp.y = (int) (model.dpiScale * 30);

                        dialog.getWindow().setAttributes(lp);

                        // Touching outside cancels the editor without writing anything to the
                        // model.
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();
                    }
                });

                Window dialogWindow = dialog1.getWindow();

                dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                dialogWindow.setGravity(Gravity.TOP | Gravity.LEFT);

                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                lp.x = 10;
                lp.y = (int) (UDRLActivity.this.profile.dpiScale * 30);

                dialog1.getWindow().setAttributes(lp);

                dialog1.setCanceledOnTouchOutside(true);
                dialog1.show();
            }
        }));
    }

    /**
     * Every accept and cancel path hides its panel and calls showButtons, undoing the hideButtons
     * done when the panel opened. Called again from onResume after the wind panel is replaced,
     * because a listener is only ever attached here.
     */
    private void setupPanelListeners() {
        distanceInputView.listener = new DistanceListener() {
            @Override
            public void onAccept() {
                try {
                    // Any failure on the typed text (empty, non-numeric or null) leaves
                    // targetDistance unchanged and skips onReset, but the keypad still closes;
                    // "12.5" sets a distance of 12.5.
                    UDRLActivity.this.profile.targetDistance = (float) Double.parseDouble(UDRLActivity.this.distanceInputView.input);
                    UDRLActivity.this.onReset();
                } catch (Exception ignored) {
                }

                UDRLActivity.this.distanceInputView.setVisibility(View.INVISIBLE);
                UDRLActivity.this.showButtons();
            }

            @Override
            public void onCancel() {
                UDRLActivity.this.distanceInputView.setVisibility(View.INVISIBLE);
                UDRLActivity.this.showButtons();
            }
        };

        windInputView.listener = new DistanceListener() {
            @Override
            public void onAccept() {
                // The wind angle is taken from offsetY only when firstOperand holds text, so an
                // empty direction keeps the previous angle; wind speed is always taken from
                // offsetX.
                if (!windInputView.firstOperand.isEmpty())
                    UDRLActivity.this.profile.setWindAngle(windInputView.offsetY);

                UDRLActivity.this.profile.setWindSpeed(windInputView.offsetX);
                onReset();
                windInputView.setVisibility(View.INVISIBLE);
                showButtons();
            }

            @Override
            public void onCancel() {
                windInputView.setVisibility(View.INVISIBLE);
                showButtons();
            }
        };
    }

    /**
     * Sizes both input panels from the screen's physical size in inches, pixels divided by dpi.
     * Screens at least 2.6 inches both ways get a fixed 2.6 by 2.47 inch panel; smaller screens
     * fill the width in portrait or the height in landscape.
     */
    private void layoutInputPanels() {
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();

        float width = (float) metrics.widthPixels / metrics.xdpi;
        float height = (float) metrics.heightPixels / metrics.ydpi;

        FrameLayout.LayoutParams InvisibleLayoutParams;

        // Example at xdpi 400: the panel is 1040 px wide and (int)(2.6 × 0.95 × 400) = 988 px
        // high.
        if (!(width < 2.6f) && !(height < 2.6f)) {
            if (width < height) {
                int pad = (int) (2.6f * 0.95f * metrics.xdpi);
                InvisibleLayoutParams = new FrameLayout.LayoutParams((int) ((double) metrics.xdpi * 2.6f), pad, Gravity.CENTER_VERTICAL);
            } else {
                int pad = (int) (2.6f * 0.95f * metrics.xdpi);
                InvisibleLayoutParams = new FrameLayout.LayoutParams((int) ((double) metrics.xdpi * 2.6f), pad, Gravity.CENTER_VERTICAL);
            }
        } else if (width < height) {
            // Small portrait screen, e.g. 2.4 in wide at xdpi 400: full width and 2.4 × 0.95 × 400
            // = 912 px high.
            int pad = (int) (width * 0.95f * metrics.xdpi);
            InvisibleLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, pad, Gravity.CENTER_VERTICAL);
        } else {
            // Height in inches times ydpi equals heightPixels, so the panel is as wide as the
            // screen is tall and fills the full height.
            int pad = (int) (height * metrics.ydpi);
            InvisibleLayoutParams = new FrameLayout.LayoutParams(pad, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL);
        }

        // One LayoutParams instance is shared by both panels, so they always have the same size.
        this.distanceInputView.setLayoutParams(InvisibleLayoutParams);
        this.windInputView.setLayoutParams(InvisibleLayoutParams);
    }

    /**
     * Builds the one-line summary of distance, wind speed and wind azimuth; Locale.ENGLISH fixes
     * the decimal separator as a dot.
     */
    public final void updateShootInfo() {
        // Truncates the angle to an int and folds it into -180..180: 270 becomes -90, 190 becomes
        // -170, -30 stays -30. The fold covers angles from -540 upward; lower values stay below
        // -180.
        int heading = ((((int) this.profile.absoluteWindAngle) + 360) % 360);
        if (heading > 180)
            heading -= 360;

        String info = String.format(Locale.ENGLISH, "%s: %.1f%s  %s: %.1f%s (az %d°)",
                this.getString(R.string.udrl_info_distance),
                this.profile.targetDistance,
                Units.distanceUnit,
                this.getString(R.string.udrl_info_wind),
                this.profile.windSpeed,
                Units.windSpeedUnit,
                heading);

        this.shootInfoTextView.setText(info);
    }

    /**
     * Resources of this activity, such as the strings used in updateShootInfo, resolve through the
     * context returned by LocaleHelper.wrapContext.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrapContext(newBase));
    }

    /**
     * Settings colors go to the overlay's outline, center and mark paints, model colors to its
     * main, title and background paints, and the last four paints take colors from theme
     * attributes. Needs reticleView, so it runs only after the overlay is created.
     */
    public final void applyColors() {
        this.reticleView.thinStrokePaint.setColor(this.settings.outlineColor);
        this.reticleView.overlayTextPaint.setColor(this.settings.outlineColor);
        this.reticleView.fillPaint.setColor(this.settings.centerColor);
        this.reticleView.centerTextPaint.setColor(this.settings.centerColor);
        this.reticleView.backgroundPaint.setColor(this.profile.reticleColorBackground);
        this.reticleView.strokePaint.setColor(this.profile.reticleColorMain);
        this.reticleView.titleTextPaint.setColor(this.profile.reticleColorMain);
        this.reticleView.lineStrokePaint.setColor(this.settings.markColor);
        this.reticleView.leftTextPaint.setColor(this.settings.markColor);

        this.baseFrameLayout.setBackgroundColor(this.settings.shadowColor);

        // One TypedValue is reused; each color is copied out of tv.data before the next
        // resolveAttribute overwrites it.
        TypedValue tv = new TypedValue();

        Resources.Theme theme = this.getTheme();

        theme.resolveAttribute(R.attr.UDRLTextColor, tv, true);
        int foregroundColor = tv.data;

        theme.resolveAttribute(R.attr.UDRLPanelBackgroudColor, tv, true);
        int backgroundColor = tv.data;

        theme.resolveAttribute(R.attr.UDRLPanelLineColor, tv, true);
        int lineColor = tv.data;

        this.reticleView.valueTextPaint.setColor(foregroundColor);
        this.reticleView.correctionTextPaint.setColor(foregroundColor);
        this.reticleView.dotPaint.setColor(backgroundColor);
        this.reticleView.arrowPaint.setColor(lineColor);
    }

    /**
     * Lays the menu out as a bottom or side panel and shifts the camera preview and overlay touch
     * offset by the same margin. Portrait modes 0 and 2: full width, half the view height at the
     * bottom, shift up by half the menu height, e.g. a 1920 px high view gives a 960 px menu and
     * -480 px. Landscape modes 1 and 3: full height, half the width on the left, shift right by
     * half the menu width, e.g. 1920 wide gives 960 px and +480 px.
     */
    public final void layoutMenuPanel() {
        FrameLayout.LayoutParams menuParams;

        int mode = this.profile.angleMode;
        int height, width;
        int gravity = Gravity.BOTTOM;
        float horizontalMargin = 0.0f;
        float verticalMargin;
        if (mode == 0 || mode == 2) {
            height = (int) (0.5f * this.reticleView.viewHeight);
            width = this.reticleView.viewWidth;
            verticalMargin = -0.5f * (float) height;

            this.reticleView.smoothing = 0.125f;
        } else {
            // Any mode other than 0 and 2 starts with a 1 × 1 px menu and no margin; the landscape
            // branch below overwrites these for modes 1 and 3.
            height = 1;
            width = 1;
            verticalMargin = 0.0f;
        }

        if (mode == 1 || mode == 3) {
            height = this.reticleView.viewHeight;
            width = (int) (0.5f * (float) this.reticleView.viewWidth);
            horizontalMargin = 0.5f * (float) width;
            gravity = Gravity.LEFT;

            this.reticleView.centerRatio = 0.75f;
        }

        menuParams = new FrameLayout.LayoutParams(width, height, gravity);

        this.menuPanel.setLayoutParams(menuParams);

        // extraWidth and extraHeight carry the same shift as the margins, and setTouchOffset hands
        // the overlay the same numbers.
        if (this.cameraView != null) {
            this.cameraView.extraWidth = horizontalMargin;
            this.cameraView.extraHeight = verticalMargin;

            FrameLayout.LayoutParams cameraLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            cameraLayoutParams.setMargins((int) horizontalMargin, (int) verticalMargin, 0, 0);

            this.cameraView.setLayoutParams(cameraLayoutParams);
        }

        this.reticleView.setTouchOffset(horizontalMargin, verticalMargin);
    }

    /**
     * Restores full-screen menu params and the crosshair layout: centerRatio back to 0.5 and the
     * overlay bounds set along the bottom edge. Portrait: a full-width strip panelWidth high, with
     * preview and touches shifted up by half panelWidth. Landscape: a box panelHeight wide and
     * panelWidth high in the bottom-right corner, e.g. densityScale 2 on a 1920 × 1080 view gives
     * left 1320 and top 900.
     */
    private void layoutCrosshairPanel() {
        FrameLayout.LayoutParams menuParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        this.menuPanel.setLayoutParams(menuParams);

        this.reticleView.centerRatio = 0.5f;
        this.reticleView.smoothing = 0.125f;

        float verticalMargin;

        int mode = this.profile.angleMode;

        if (mode == 0 || mode == 2) {
            verticalMargin = -0.5f * this.panelWidth;

            this.reticleView.right = this.reticleView.viewWidth;
            this.reticleView.top = this.reticleView.viewHeight - this.panelWidth;
            this.reticleView.bottom = this.reticleView.viewHeight;
        } else {
            verticalMargin = 0;
        }

        if (mode == 1 || mode == 3) {
            this.reticleView.right = this.reticleView.viewWidth;
            this.reticleView.top = this.reticleView.viewHeight - this.panelWidth;
            this.reticleView.bottom = this.reticleView.viewHeight;
            this.reticleView.left = this.reticleView.viewWidth - this.panelHeight;
        }

        if (this.cameraView != null) {
            this.cameraView.extraWidth = 0;
            this.cameraView.extraHeight = verticalMargin;

            // Here the preview is WRAP_CONTENT and centered with margins (0, extraHeight), unlike
            // the MATCH_PARENT params layoutMenuPanel uses.
            FrameLayout.LayoutParams cameraLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            cameraLayoutParams.setMargins((int) this.cameraView.extraWidth, (int) this.cameraView.extraHeight, 0, 0);

            this.cameraView.setLayoutParams(cameraLayoutParams);
        }

        this.reticleView.setTouchOffset(0, verticalMargin);
    }

    /**
     * Hides every button and label while a panel or the menu covers the screen; showButtons is the
     * exact reverse.
     */
    private void hideButtons() {
        this.distanceButton.setVisibility(View.INVISIBLE);
        this.windButton.setVisibility(View.INVISIBLE);
        this.menuButton.setVisibility(View.INVISIBLE);
        this.profileInfoTextView.setVisibility(View.INVISIBLE);
        this.shootInfoTextView.setVisibility(View.INVISIBLE);
        this.distanceButton2.setVisibility(View.INVISIBLE);
        this.windButton2.setVisibility(View.INVISIBLE);
        this.makeFocusButton.setVisibility(View.INVISIBLE);
    }

    public final void showButtons() {
        this.distanceButton.setVisibility(View.VISIBLE);
        this.windButton.setVisibility(View.VISIBLE);
        this.menuButton.setVisibility(View.VISIBLE);
        this.profileInfoTextView.setVisibility(View.VISIBLE);
        this.shootInfoTextView.setVisibility(View.VISIBLE);
        this.distanceButton2.setVisibility(View.VISIBLE);
        this.windButton2.setVisibility(View.VISIBLE);
        this.makeFocusButton.setVisibility(View.VISIBLE);
    }

    /**
     * Closes the menu: restores the crosshair layout, hides menuPanel and shows the buttons;
     * onBackPressed calls it from the menu's main page.
     */
    public final void showMenu() {
        layoutCrosshairPanel();
        this.menuPanel.setVisibility(View.INVISIBLE);
        this.showButtons();
    }

    @Override
    public final void onReset() {
        // The cache is rebuilt only after an input has changed. The reticle is invalidated
        // only while angles are locked.
        if (!this.profile.cacheUpToDate)
            this.profile.initCache();

        if (this.profile.reticleDrawPending)
            this.reticleView.invalidate();

        // The info line is refreshed on every reset, whether or not the cache was rebuilt, so new
        // distance and wind values show at once.
        this.updateShootInfo();
    }

    /**
     * With the menu open, each press calls saveSettingsToFile2 with the ".udrl" suffix and steps
     * the menu back one level; otherwise a first press arms a two-second exit window and a second
     * press inside it exits.
     */
    @Override
    public void onBackPressed() {
        LogHelper.logMessage("UDRLActivity", "onBackPressed()");
        if (this.menuPanel.getVisibility() == View.VISIBLE) {
            // navigate back inside the menu
            UdrlMenu menu = (UdrlMenu) this.menuPanel;
            menu.settings.saveSettingsToFile2(menu.settings.udrlSettings, ".udrl");
            // On the main page, back closes the menu entirely through showMenu.
            if (menu.mainPanel.getVisibility() == View.VISIBLE) {
                menu.activity.showMenu();
                return;
            }
            // The floating-dash page returns to the first controls page rather than the main page.
            if (menu.floatingDashLayout.getVisibility() == View.VISIBLE) {
                menu.floatingDashLayout.setVisibility(View.GONE);
                menu.controlsLayout1.setVisibility(View.VISIBLE);
                return;
            }
            // Any other sub-page: relayout for the orientation (side panel unless mode is 0 or 2),
            // hide every sub-page and show the main page.
            if (menu.settings.angleMode != 0 && menu.settings.angleMode != 2) {
                menu.activity.layoutMenuPanel();
            } else {
                menu.activity.layoutCrosshairPanel();
            }
            menu.controlsLayout1.setVisibility(View.GONE);
            menu.sensorLayout.setVisibility(View.GONE);
            menu.cameraLayout.setVisibility(View.GONE);
            menu.colorsLayout.setVisibility(View.GONE);
            menu.unitsMenu.setVisibility(View.GONE);
            menu.orientationMenu.setVisibility(View.GONE);
            menu.mainPanel.setVisibility(View.VISIBLE);
            return;
        }

        if (this.exitPending) {
            super.onBackPressed();
            return;
        }

        this.exitPending = true;
        Toast.makeText(this, this.getResources().getText(R.string.mainmenu_exit_message), Toast.LENGTH_SHORT).show();
        // The no-argument Handler posts to this thread's looper, so the flag is cleared on the UI
        // thread 2000 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                UDRLActivity.this.exitPending = false;
            }
        }, 2000L);
    }

    @Override
    public void onDestroy() {
        LogHelper.logMessage("UDRLActivity", "OnDestroy()");
        super.onDestroy();
    }

    /**
     * Configures the keypad for distances (decimal point allowed, negativeLocked set) before
     * show(), then hides the buttons; the listener from setupPanelListeners closes it.
     */
    public void onDistanceButtonClick(View view) {
        this.distanceInputView.decimalEnabled = true;
        this.distanceInputView.negativeLocked = true;
        this.distanceInputView.unitPrefix = String.format("%s [%s]: ", this.getString(R.string.input_distance), Units.distanceUnit);
        this.distanceInputView.show();
        this.hideButtons();
    }

    /**
     * Volume keys zoom the preview by a quarter of maxZoom per press and store the returned level
     * in udrlSettings.fontStyle, the field onCreate passes to setZoom; maxZoom 40 gives steps of
     * 10. Both keys return true even without a camera, so the system volume does not change on
     * this screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (this.cameraView != null)
                this.profile.udrlSettings.fontStyle = this.cameraView.adjustZoom(-this.cameraView.maxZoom / 4);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (this.cameraView != null)
                this.profile.udrlSettings.fontStyle = this.cameraView.adjustZoom(this.cameraView.maxZoom / 4);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onMakeFocusButtonClick(View view) {
        if (this.cameraView != null)
            this.cameraView.triggerAutoFocus();
    }

    /**
     * In landscape modes the menu is first laid out as the left side panel; in modes 0 and 2 its
     * current params are kept.
     */
    public void onMenuButtonClick(View view) {
        if (this.profile.angleMode == 1 || this.profile.angleMode == 3)
            this.layoutMenuPanel();
        this.menuPanel.setVisibility(View.VISIBLE);
        this.menuPanel.bringToFront();
        this.hideButtons();
    }

    @Override
    public void onPause() {
        // Matches the add at the end of onResume.
        this.profile.activityStack.remove(this);

        // Restores the system auto-rotate setting to App.autoRotation when writing system settings
        // is allowed: Settings.System.canWrite from API level M on, a permission check equal to 0
        // (PERMISSION_GRANTED) before that. onResume sets it to 1 and onStop restores it again.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : ColorResources.checkPermission(this, Manifest.permission.WRITE_SETTINGS) == 0)) {
            Settings.System.putInt(this.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, App.autoRotation);
        }

        // reticleView is null only when onCreate returned early, and then onResume never
        // registered sensors.
        if (this.reticleView != null) {
            SensorCompass.unregisterSensors();
        }

        LogHelper.logMessage("UDRLActivity", "OnPause()");
        super.onPause();
    }

    @Override
    public void onResume() {
        // The theme check runs before super.onResume.
        App.recreateIfThemeChanged(this);
        super.onResume();

        // Turns system auto-rotate on while this screen is in front, under the same write check as
        // onPause.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : ColorResources.checkPermission(this, Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED)) {
            Settings.System.putInt(this.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        }

        if (this.baseFrameLayout != null) {
            // Replaces the wind panel when windInputMethod has changed: the old view is removed
            // first, and the new one gets listeners and the shared layout params.
            if (this.windInputView.focusedIndex != this.profile.windInputMethod) {
                this.baseFrameLayout.removeView(this.windInputView);

                if (this.profile.windInputMethod == 1) {
                    this.windInputView = (DistanceInputView) (new DistanceInputView(this.getApplicationContext(), this));
                }

                if (this.profile.windInputMethod == 2) {
                    this.windInputView = (WindDirectionPad) (new WindDirectionPad(this.getApplicationContext(), this));
                }

                if (this.profile.windInputMethod == 4) {
                    this.windInputView = (WindCompassView) (new WindCompassView(this.getApplicationContext(), this));
                }

                if (this.profile.windInputMethod == 5) {
                    this.windInputView = (WindAngleInputView) (new WindAngleInputView(this.getApplicationContext(), this));
                }

                if (this.profile.windInputMethod == 6) {
                    this.windInputView = (WindDragInputView) (new WindDragInputView(this.getApplicationContext(), this));
                }

                this.baseFrameLayout.addView(this.windInputView);
                this.windInputView.setVisibility(View.INVISIBLE);

                this.setupPanelListeners();
                this.layoutInputPanels();
            }

            // Recreated on every resume; its TapListener handlers act on this activity.
            this.gestureDetector = new GestureDetector(this.getApplicationContext(), new TapListener());

            // Locked angles keep sensors off, show the lock indicator and disable autofocus;
            // unlocked angles register the compass sensors with the overlay.
            if (this.profile.reticleDrawPending) {
                SensorCompass.unregisterSensors();
                this.lockIndicator.setVisibility(View.VISIBLE);
                if (this.cameraView != null)
                    this.cameraView.autoFocusEnabled = false;
            } else {
                SensorCompass.registerSensors(this.profile.magnetometerStatus, this.profile.markerCount, this.reticleView);
            }
        }
        // Added only after the view work; onPause removes it.
        this.profile.activityStack.add(this);
    }

    /**
     * Restores auto-rotate as onPause does, under the same write check.
     */
    @Override
    public void onStop() {
        LogHelper.logMessage("UDRLActivity", "OnStop()");

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : ColorResources.checkPermission(this, Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED)) {
            Settings.System.putInt(this.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, App.autoRotation);
        }
        super.onStop();
    }

    /**
     * Every touch on the activity goes to the gesture detector and is consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        this.gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Sets the direction and speed labels, calls reset() on the current wind panel and hides the
     * buttons; the panel's listener shows them again on accept or cancel.
     */
    public void onWindButtonClick(View view) {
        this.windInputView.defaultLabel = String.format("%s: ", this.getString(R.string.input_wind_direction));
        this.windInputView.resultText = String.format("%s [%s]: ", this.getString(R.string.input_wind_speed), Units.windSpeedUnit);
        this.windInputView.reset();

        this.hideButtons();
    }

    // listeners
    final class TapListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Double tap toggles sleep. Entering it stops sensors and preview, turns the backlight off
         * while keeping the screen-on flag, and covers everything with the black lockIndicator,
         * whose touch listener still passes taps here. Leaving it restores system brightness and
         * the stacking order.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            LogHelper.logMessage("UDRLActivity", "onDoubleTap()");

            if (UDRLActivity.this.sleepMode) {
                LogHelper.logMessage("UDRLActivity", "sleep mode off");

                // Sensors and preview restart only while angles are unlocked; with a locked
                // reticle they stay stopped.
                if (!UDRLActivity.this.profile.reticleDrawPending) {
                    SensorCompass.registerSensors(UDRLActivity.this.profile.magnetometerStatus, UDRLActivity.this.profile.markerCount, UDRLActivity.this.reticleView);
                    if (UDRLActivity.this.cameraView != null)
                        UDRLActivity.this.cameraView.startPreview();
                }

                UDRLActivity.this.lockIndicator.setVisibility(View.GONE);

                WindowManager.LayoutParams layoutParams = UDRLActivity.this.getWindow().getAttributes();
                layoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                UDRLActivity.this.getWindow().setAttributes(layoutParams);

                // Restores the stacking order set in onCreate, with the menu on top, so no view
                // stays hidden under the overlay.
                UDRLActivity.this.reticleView.bringToFront();
                UDRLActivity.this.menuButton.bringToFront();
                UDRLActivity.this.distanceButton.bringToFront();
                UDRLActivity.this.windButton.bringToFront();
                UDRLActivity.this.distanceButton2.bringToFront();
                UDRLActivity.this.windButton2.bringToFront();
                UDRLActivity.this.makeFocusButton.bringToFront();
                UDRLActivity.this.profileInfoTextView.bringToFront();
                UDRLActivity.this.shootInfoTextView.bringToFront();
                UDRLActivity.this.menuPanel.bringToFront();

                UDRLActivity.this.sleepMode = false;
            } else {
                LogHelper.logMessage("UDRLActivity", "sleep mode on");
                SensorCompass.unregisterSensors();
                if (UDRLActivity.this.cameraView != null)
                    UDRLActivity.this.cameraView.stopPreview();

                // BRIGHTNESS_OVERRIDE_OFF darkens the backlight while FLAG_KEEP_SCREEN_ON keeps
                // the window awake.
                WindowManager.LayoutParams layoutParams = UDRLActivity.this.getWindow().getAttributes();
                layoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
                UDRLActivity.this.getWindow().setAttributes(layoutParams);

                // Raised above every view, so the black cover hides the screen and catches the
                // taps that end sleep.
                UDRLActivity.this.lockIndicator.setBackgroundColor(0xFF000000);
                UDRLActivity.this.lockIndicator.bringToFront();
                UDRLActivity.this.lockIndicator.setVisibility(View.VISIBLE);

                UDRLActivity.this.sleepMode = true;
            }

            return true;
        }

        /**
         * A single tap, confirmed not to be part of a double tap, toggles the angle lock in
         * profile.reticleDrawPending. Unlocking restarts sensors and preview unless sleep mode is
         * on; locking stops both. The overlay is redrawn either way.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            LogHelper.logMessage("UDRLActivity", "onSingleTapConfirmed()");
            if (UDRLActivity.this.profile.reticleDrawPending) {
                LogHelper.logMessage("UDRLActivity", "unlock angles");
                UDRLActivity.this.profile.reticleDrawPending = false;
                if (!UDRLActivity.this.sleepMode) {
                    SensorCompass.registerSensors(UDRLActivity.this.profile.magnetometerStatus, UDRLActivity.this.profile.markerCount, UDRLActivity.this.reticleView);
                    if (UDRLActivity.this.cameraView != null)
                        UDRLActivity.this.cameraView.startPreview();
                }
            } else {
                LogHelper.logMessage("UDRLActivity", "lock angles");
                SensorCompass.unregisterSensors();
                UDRLActivity.this.profile.reticleDrawPending = true;
                if (UDRLActivity.this.cameraView != null)
                    UDRLActivity.this.cameraView.stopPreview();
            }

            UDRLActivity.this.reticleView.invalidate();
            return true;
        }
    }
}

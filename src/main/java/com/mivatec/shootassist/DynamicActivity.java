/*
 * Runs the live aiming screen, which stacks a camera preview, a reticle overlay, distance and wind
 * input panels and a settings menu inside one root frame, all fed by the shared BallisticModel
 * instance. onCreate first checks that the display rotation matches the configured orientation. If
 * it does not, it only requests that orientation and builds no views, so every view field stays
 * null until the recreated activity passes the check. The input panels report back through
 * DistanceListener callbacks that write into the model, refresh its cache and bring back the
 * overlay buttons. The lifecycle methods switch the system auto-rotate setting and register or
 * release compass sensors, and a double tap toggles a dark lock mode.
 */
package com.mivatec.shootassist;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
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
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import unnamed.BallisticModel;
import unnamed.AssistSettings;
import unnamed.CameraPreview;
import unnamed.ColorResources;
import unnamed.DistanceInputView;
import unnamed.DistanceKeypad;
import unnamed.DistanceListener;
import unnamed.DynamicMenuLayout;
import unnamed.ReticleAdapter;
import unnamed.InputPanel;
import unnamed.LocaleHelper;
import unnamed.LogHelper;
import unnamed.NameRankPair;
import unnamed.OverlayView;
import unnamed.Refreshable;
import unnamed.SensorCompass;
import unnamed.Units;
import unnamed.WindAngleInputView;
import unnamed.WindCompassView;
import unnamed.WindDirectionPad;
import unnamed.WindDragInputView;

/**
 * Implements Refreshable so other code can ask it to rebuild the model cache through onReset. It
 * is also listed in profile.activityStack between onResume and onPause.
 */
public class DynamicActivity extends Activity implements Refreshable {

    /**
     * Also serves as the marker that onCreate built the UI: it stays null when onCreate finished
     * early or only requested an orientation, and onResume checks it before touching any view.
     */
    public ViewGroup rootLayout = null;
    /**
     * Always holds a DynamicMenuLayout; onBackPressed casts it back to reach the menu's sub-pages.
     */
    public FrameLayout menuPanel = null;
    public Button menuButton = null;
    public Button distanceButton = null;
    public Button windButton = null;
    public Button makeFocusButton = null;
    public TextView profileInfoText = null;
    /**
     * Set by DoubleTapListener: true while the screen is dimmed and the lock view covers it.
     */
    public boolean nightMode = false;

    public DistanceKeypad distanceInput = null;
    /**
     * The concrete panel class depends on profile.windInputMethod. onResume replaces it when the
     * method no longer matches.
     */
    public InputPanel windInput = null;
    /**
     * Stays null when the camera is disabled in dynamicSettings, so every use checks for null
     * first.
     */
    public CameraPreview zoomOverlay = null;

    public OverlayView reticle = null;
    /**
     * Created in onResume only when the UI exists. It is read both by onTouchEvent and by the lock
     * view's touch listener.
     */
    private GestureDetector gestureDetector;
    public BallisticModel profile = null;

    /**
     * The view that covers the screen in night mode. Its touch listener forwards events to
     * gestureDetector, so a double tap can unlock the screen even while it sits on top.
     */
    public View lockIndicator = null;
    /**
     * True for 2000 ms after a first back press outside the menu. A second press in that window
     * exits.
     */
    private boolean exitPending = false;

    /**
     * Alias of profile.dynamicSettings that supplies the requested orientation (repeatCount), the
     * zoom (offsetX) and the overlay colors.
     */
    AssistSettings settings;

    @Override
    protected void attachBaseContext(Context newBase) {
        Context context = LocaleHelper.wrapContext(newBase);
        super.attachBaseContext(context);
    }

    @Override
    public void onBackPressed() {
        // Press back if menu open
        if (menuPanel.getVisibility() == View.VISIBLE) {
            DynamicMenuLayout menu = (DynamicMenuLayout) menuPanel;

            if (menu.mainPanel.getVisibility() == View.VISIBLE) {
                menu.activity.hideMenuPanel();
            } else {
                // Leaving any sub-page persists both the dynamic settings and the reticle state,
                // before the layout changes below.
                menu.settings.saveSettingsToFile2(menu.settings.dynamicSettings, ".dynamic");
                menu.settings.saveSettingsToFile2(menu.reticleState, ".static");
                // The reticle list is refreshed for the active profile. The index is then looked
                // up again by name and rank, so the spinner stays on the same reticle even if the
                // refresh moved it to another position.
                NameRankPair currentReticle = (NameRankPair) menu.reticleSpinner.getSelectedItem();
                if (currentReticle != null) {
                    menu.settings.setReticleToActiveProfile2(currentReticle);
                    menu.settings.refreshReticleNames2(menu.settings.activeProfile.name);
                    ((ReticleAdapter) menu.reticleSpinner.getAdapter()).notifyDataSetChanged();
                    int position = menu.settings.getReticleIndex(currentReticle.name,
                            currentReticle.rank);
                    menu.reticleSpinner.setSelection(position);
                }
                // Puts the reticle back at the center (0.5), undoing the 0.75 that layoutMenuPanel
                // sets in angle modes 1 and 3.
                menu.activity.reticle.centerRatio = 0.5f;
                // A floating-dashes page always goes back to controlsLayout2.
                if (menu.floatingDashesLayout.getVisibility() == View.VISIBLE) {
                    menu.controlsLayout2.setVisibility(View.VISIBLE);
                    menu.floatingDashesLayout.setVisibility(View.GONE);
                } else if (menu.floatingDashLayout.getVisibility() == View.VISIBLE) {
                    // A single-dash page opened from the floating-dashes page (menuMode set to
                    // that string) goes back there and clears the mode. Otherwise it returns to
                    // controlsLayout2.
                    if (menu.menuMode == "floatingDashesParams") {
                        menu.floatingDashLayout.setVisibility(View.GONE);
                        menu.floatingDashesLayout.setVisibility(View.VISIBLE);
                        menu.menuMode = "";
                    } else {
                        menu.floatingDashLayout.setVisibility(View.GONE);
                        menu.controlsLayout2.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Any other sub-page returns to the main list. Angle modes 0 and 2 restore the
                    // full-screen layout and modes 1 and 3 the half-width side layout, the same
                    // split onMenuButtonClick uses.
                    if (menu.settings.angleMode == 0 || menu.settings.angleMode == 2) {
                        menu.activity.layoutFullScreen();
                    } else {
                        menu.activity.layoutMenuPanel();
                    }
                    menu.controlsLayout1.setVisibility(View.GONE);
                    menu.controlsLayout2.setVisibility(View.GONE);
                    menu.controlsLayout3.setVisibility(View.GONE);
                    menu.controlsLayout5.setVisibility(View.GONE);
                    menu.colorsLayout.setVisibility(View.GONE);
                    menu.orientationLayout.setVisibility(View.GONE);

                    menu.menuScroll.setVisibility(View.VISIBLE);
                    menu.mainPanel.setVisibility(View.VISIBLE);
                    menu.menuTopBorder.setVisibility(View.VISIBLE);
                }
            }

        } else {

            if (exitPending) {
                super.onBackPressed(); // Second press within 2 seconds exits
            } else {
                exitPending = true;
                Toast.makeText(DynamicActivity.this,
                        getResources().getText(R.string.mainmenu_exit_message),
                        Toast.LENGTH_SHORT).show();
                // The reset runs 2000 ms later on the thread that created the Handler, which
                // closes the double-press window.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        exitPending = false;
                    }
                }, 2000);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and before any view is inflated, so the
        // inflated views use it.
        App.applyTheme(this);
        LogHelper.logMessage("DynamicActivity", "onCreate()");
        super.onCreate(savedInstanceState);
        // Without camera permission the activity finishes before the model or any view is set up.
        if (!BallisticModel.hasCameraPermission(this)) {
            LogHelper.logMessage("DynamicActivity",
                    "onCreate() -> no camera permission, exit");
            finish();
            return;
        }

        // Every panel and dialog below reads and writes this shared model.
        profile = BallisticModel.getInstance(this);
        settings = profile.dynamicSettings;

        // Expected display rotation (0 - natural, 1 - turned) for the requested orientation
        int screenOrientation = settings.repeatCount;
        // repeatCount is passed to setRequestedOrientation, where 0 and 8 are the landscape
        // constants and 1 and 9 the portrait ones. The expected rotation class is 1 for 0 and 8
        // and 0 for every other value. Example: repeatCount 8 first gives 0 from the ternary, then
        // the check below sets it to 1.
        int appOrientation = (settings.repeatCount == 0) ? 1 : 0;
        if (settings.repeatCount == 9) {
            appOrientation = 0;
        }
        if (settings.repeatCount == 8) {
            appOrientation = 1;
        }

        // The four Surface rotations collapse into two classes: 0 and 180 degrees give 0, and 90
        // and 270 degrees give 1. Example: ROTATION_270 (3) becomes 1. The checks cannot
        // interfere, because the values they write are only 0 or 1, while the later checks test 2
        // and 3.
        int currentOrientation = getWindowManager().getDefaultDisplay().getRotation();
        if (currentOrientation == Surface.ROTATION_0) {
            currentOrientation = 0;
        }
        if (currentOrientation == Surface.ROTATION_90) {
            currentOrientation = 1;
        }
        if (currentOrientation == Surface.ROTATION_180) {
            currentOrientation = 0;
        }
        if (currentOrientation == Surface.ROTATION_270) {
            currentOrientation = 1;
        }

        // On a mismatch, nothing is built. Because rootLayout stays null, onResume also skips its
        // view work until the activity comes back in the requested orientation.
        if (currentOrientation != appOrientation) {
            // Request the configured orientation; the activity is recreated in it
            setRequestedOrientation(settings.repeatCount);

        } else {
            // Ballistics and the cache are computed before any view that draws from them is
            // created.
            profile.recalcBallistics();
            profile.initCache();

            setContentView(R.layout.activity_dynamic);
            rootLayout = findViewById(R.id.base_frame_layout);

            // Find overlay buttons
            menuButton = findViewById(R.id.menuButton);
            distanceButton = findViewById(R.id.distanceButton);
            windButton = findViewById(R.id.windButton);
            makeFocusButton = findViewById(R.id.makeFocusButton);
            profileInfoText = findViewById(R.id.profileInfoTextView);

            // Create distance input view
            distanceInput = new DistanceKeypad(getApplicationContext(), this);
            // The keypad is added hidden; onDistanceButtonClick shows it.
            rootLayout.addView(distanceInput);
            distanceInput.setVisibility(View.INVISIBLE);

            // Create wind direction view
            if (profile.windInputMethod == 1) {
                windInput = new DistanceInputView(getApplicationContext(), this);
            }
            if (profile.windInputMethod == 2) {
                windInput = new WindDirectionPad(getApplicationContext(), this);
            }
            if (profile.windInputMethod == 4) {
                windInput = new WindCompassView(getApplicationContext(), this);
            }
            if (profile.windInputMethod == 5) {
                windInput = new WindAngleInputView(getApplicationContext(), this);
            }
            if (profile.windInputMethod == 6) {
                windInput = new WindDragInputView(getApplicationContext(), this);
            }
            rootLayout.addView(windInput);
            windInput.setVisibility(View.INVISIBLE);

            // Create zoom overlay, if camera is enabled in settings
            if (profile.dynamicSettings.enabled) {
                zoomOverlay = new CameraPreview(getApplicationContext(), this, true,
                        "");
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
                rootLayout.addView(zoomOverlay, layoutParams);
            }

            // Create black background to screen lock
            lockIndicator = findViewById(R.id.lockIndicator);
            // The reticle and menu added afterwards still sit above the lock view, which is why
            // night mode calls bringToFront on it again.
            lockIndicator.bringToFront();

            // Create reticle overlay
            reticle = new OverlayView(getApplicationContext(), this);
            // Full-size and centered, so its drawing lines up with the centered camera view.
            rootLayout.addView(reticle, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

            // Create menu view
            menuPanel = new DynamicMenuLayout(getApplicationContext(), this);
            // Hidden until onMenuButtonClick raises and shows it.
            rootLayout.addView(menuPanel);
            menuPanel.setVisibility(View.INVISIBLE);

            // Must run after the reticle exists, because applyColors sets its paints and the root
            // background.
            applyZoomAndOrientation();

            // Determine current tilt angle and set layout orientation
            Display currentDisplay = getWindowManager().getDefaultDisplay();

            // Hands the current Surface rotation to the model. layoutMenuPanel and
            // onMenuButtonClick later branch on profile.angleMode.
            profile.setAngleMode(currentDisplay.getRotation());

            // Keep screen on (prevent screensaver)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // The buttons come from the XML layout. They would otherwise lie under the views added
            // in code, so each is raised again.
            menuButton.bringToFront();
            distanceButton.bringToFront();
            windButton.bringToFront();
            makeFocusButton.bringToFront();
            profileInfoText.bringToFront();
            profileInfoText.setText(profile.activeProfile.name);

            // Attach input panel listeners
            setInputListeners();

            // Size the input panels to the screen
            updateLayoutSize();

            // Prepare double tap
            lockIndicator.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // gestureDetector is set in onResume, which the framework always runs before
                    // the view can receive touches.
                    gestureDetector.onTouchEvent(event);
                    return true;
                }
            });

            // Show micro info
            profileInfoText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Activity currentActivity = DynamicActivity.this;
                    // noinspection UnnecessaryLocalVariable
                    final Activity activity = currentActivity;
                    LayoutInflater inflater = activity.getLayoutInflater();
                    @SuppressLint("InflateParams")
                    View layout = inflater.inflate(R.layout.dialog_micro_info, null);
                    TextView detailedTextView = layout
                            .findViewById(R.id.dialog_reticle_params_TextView);
                    // The dialog text comes entirely from the model's buildDetailedInfo.
                    detailedTextView.setText(profile.buildDetailedInfo());
                    final Dialog dialog = new Dialog(activity, R.style.ProfileInfoDialog);
                    dialog.setContentView(layout);
                    detailedTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View infoView) {
                            // The info dialog is cancelled first, so only the editor stays open.
                            dialog.cancel();

                            Activity currentActivity = DynamicActivity.this;
                            // noinspection UnnecessaryLocalVariable
                            final Activity activity = currentActivity;
                            final BallisticModel model = BallisticModel.getInstance(null);
                            LayoutInflater inflater = activity.getLayoutInflater();
                            @SuppressLint("InflateParams")
                            View layout = inflater.inflate(R.layout.dialog_change_profile, null);
                            final Dialog profileDialog = new Dialog(activity, R.style.CustomDialog);
                            profileDialog.setContentView(layout);
                            final EditText velocityEdit = layout
                                    .findViewById(R.id.dialog_change_profile_velocityEditText);
                            // Each field shows the model value formatted through Units in the
                            // display unit. The accept handler parses them back with the matching
                            // Units parsers.
                            velocityEdit.setText(Units.formatFeet(model.muzzleVelocity));
                            final EditText temperatureEdit = layout
                                    .findViewById(R.id.dialog_change_profile_temperatureEditText);
                            temperatureEdit.setText(
                                    Units.formatCelsiusToFahrenheit(model.temperature));
                            final EditText pressureEdit = layout
                                    .findViewById(R.id.dialog_change_profile_pressureEditText);
                            pressureEdit.setText(Units.formatPressureFactor(model.pressure));
                            final EditText altitudeEdit = layout
                                    .findViewById(R.id.dialog_change_profile_altitudeEditText);
                            altitudeEdit.setText(Units.formatDistanceFeet(model.altitude));
                            final EditText humidityEdit = layout
                                    .findViewById(R.id.dialog_change_profile_humidityEditText);
                            humidityEdit.setText(Units.formatPlain(model.humidity));
                            final EditText powderTempEdit = layout
                                    .findViewById(R.id.dialog_change_profile_powderTempEditText);
                            powderTempEdit.setText(
                                    Units.formatCelsiusToFahrenheit(model.temperatureForVelocity));

                            final TextView temperatureTextView = layout
                                    .findViewById(
                                            R.id.dialog_change_profile_temperatureTextView);
                            final TextView pressureTextView = layout
                                    .findViewById(R.id.dialog_change_profile_pressureTextView);
                            final TextView altitudeTextView = layout
                                    .findViewById(R.id.dialog_change_profile_altitudeTextView);
                            final TextView powderTempTextView = layout
                                    .findViewById(
                                            R.id.dialog_change_profile_powderTempTextView);
                            // Each label carries the current unit name in parentheses, such as the
                            // temperature label followed by Units.temperatureUnit.
                            temperatureTextView.setText(String.format("%s (%s)",
                                    activity.getString(R.string.current_temperature),
                                    Units.temperatureUnit));
                            pressureTextView.setText(String.format("%s (%s)",
                                    activity.getString(R.string.current_pressure),
                                    Units.pressureUnit));
                            altitudeTextView.setText(String.format("%s (%s)",
                                    activity.getString(R.string.current_altitude),
                                    Units.altitudeUnit));
                            powderTempTextView.setText(String.format("%s (%s)",
                                    activity.getString(R.string.current_powder_temperature),
                                    Units.temperatureUnit));

                            TableRow currentVelocityTableRow = layout
                                    .findViewById(R.id.currentVelocityTableRow);
                            // The visibility rules mirror the accept handler. The velocity row
                            // shows only for an advanced profile with thermo off. The
                            // powder-temperature row shows only for an advanced profile with
                            // thermo on and thermoEnvBind off, the only case that reads the powder
                            // temperature.
                            currentVelocityTableRow
                                    .setVisibility(
                                            (!model.activeProfile.thermoOn
                                                    && model.activeProfile.isAdvanced)
                                                    ? View.VISIBLE : View.GONE);

                            TableRow powderTempTableRow = layout
                                    .findViewById(R.id.powderTempTableRow);
                            powderTempTableRow
                                    .setVisibility(
                                            (model.activeProfile.thermoOn
                                                    && model.activeProfile.isAdvanced
                                                    && !model.activeProfile.thermoEnvBind)
                                                    ? View.VISIBLE : View.GONE);

                            Button acceptButton = layout
                                    .findViewById(R.id.dialog_change_profile_acceptButton);
                            acceptButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Velocity and humidity are parsed first. If either text is
                                    // not a number, the handler returns with the model unchanged
                                    // and the dialog still open. Example: humidity "abc" saves
                                    // nothing.
                                    double newVelocity;
                                    double newHumidity;
                                    try {
                                        newVelocity = Double.parseDouble(
                                                velocityEdit.getText().toString());
                                        newHumidity = Double.parseDouble(
                                                humidityEdit.getText().toString());
                                    } catch (NumberFormatException e) {
                                        return;
                                    }
                                    // The remaining fields go through the Units parsers, which
                                    // turn display units back into Celsius and meters, before
                                    // updateEnvironment sees them.
                                    model.temperature = Units.parseTemperatureToCelsius(
                                            temperatureEdit.getText().toString());
                                    model.pressure = Units.parsePressureUnit(
                                            pressureEdit.getText().toString());
                                    model.altitude = Units.parseAltitudeToMeters(
                                            altitudeEdit.getText().toString());
                                    model.humidity = newHumidity;
                                    double powderTemp = Units.parseTemperatureToCelsius(
                                            powderTempEdit.getText().toString());
                                    model.updateEnvironment();
                                    // Only advanced profiles change velocity. With thermo on,
                                    // velocity follows a temperature: the air temperature when
                                    // thermoEnvBind is set, otherwise the powder field. With
                                    // thermo off, the typed velocity is applied directly.
                                    if (model.activeProfile.isAdvanced) {
                                        if (model.activeProfile.thermoOn) {
                                            double tempValue = model.activeProfile.thermoEnvBind
                                                    ? model.temperature
                                                    : powderTemp;
                                            model.setTemperatureForVelocity((float) tempValue);
                                        } else {
                                            model.setVelocityV3(newVelocity);
                                        }
                                    }
                                    // Zero, cache, redraw and save run in that order, so the
                                    // reticle is invalidated after the cache it draws from is
                                    // rebuilt, and the atmosphere is stored last.
                                    model.recalcZero();
                                    model.initCache();
                                    reticle.invalidate();
                                    model.saveAtmosphere();
                                    profileDialog.cancel();
                                }
                            });
                            // The editor floats undimmed near the center, shifted 10 px in x and
                            // 30 px times dpiScale in y.
                            Window window = profileDialog.getWindow();
                            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                            window.setGravity(Gravity.CENTER);
                            WindowManager.LayoutParams wlp = window.getAttributes();
                            wlp.x = 10;

                            wlp.y = (int) (model.dpiScale * 30);
                            profileDialog.getWindow().setAttributes(wlp);
                            profileDialog.setCanceledOnTouchOutside(true);
                            profileDialog.show();
                        }
                    });
                    // The info dialog opens without dimming at the top-left, 10 px in and 30 px
                    // times dpiScale down. Example: dpiScale 2.0 gives 60 px.
                    Window window = dialog.getWindow();
                    window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    window.setGravity(Gravity.TOP | Gravity.LEFT);
                    WindowManager.LayoutParams wlp = window.getAttributes();
                    wlp.x = 10;

                    wlp.y = (int) (profile.dpiScale * 30);
                    dialog.getWindow().setAttributes(wlp);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        LogHelper.logMessage("DynamicActivity", "OnDestroy()");
        super.onDestroy();
    }

    public void onDistanceButtonClick(View v) {
        // The keypad allows decimals and keeps negative entry locked. Its prefix shows the current
        // distance unit, and the overlay buttons stay hidden until the distance listener shows
        // them again.
        distanceInput.decimalEnabled = true;
        distanceInput.negativeLocked = true;
        distanceInput.unitPrefix = String.format("%s [%s]: ",
                getString(R.string.input_distance),
                Units.distanceUnit);
        distanceInput.show();
        hideButtons();
    }

    public void onMakeFocusButtonClick(View v) {
        // Without a camera preview there is nothing to focus, so the tap is ignored.
        if (zoomOverlay == null) {
            return;
        }
        zoomOverlay.triggerAutoFocus();
    }

    public void onMenuButtonClick(View v) {
        // Angle modes 1 and 3 shrink the menu to a half-width side panel. Other modes keep the
        // full-screen parameters last set by layoutFullScreen or the inflater.
        if ((profile.angleMode == 1) || (profile.angleMode == 3)) {
            layoutMenuPanel();
        }
        // Raised because the buttons and the lock view were brought forward after the menu was
        // added.
        menuPanel.bringToFront();
        menuPanel.setVisibility(View.VISIBLE);
        hideButtons();
    }

    @Override
    public void onPause() {
        // Leaving the activity stack first means the model no longer reaches this activity while
        // it is paused.
        profile.activityStack.remove(this);
        LogHelper.logMessage("DynamicActivity", "OnPause()");
        // Restore the system auto-rotate setting
        boolean canWriteSettings;
        // From API 23 the WRITE_SETTINGS grant is checked with Settings.System.canWrite. Older
        // versions use a normal permission check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = ColorResources.checkPermission(this,
                    Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED;
        }
        if (canWriteSettings) {
            // Writes back the rotation value kept in App.autoRotation, undoing the value 1 that
            // onResume forced.
            Settings.System.putInt(getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION,
                    App.autoRotation);
        }

        // Release sensors
        if (reticle != null) {
            // The reticle exists only when the UI was built, which is also the only case in which
            // onResume registered the sensors.
            SensorCompass.unregisterSensors();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // Theme changes are checked before super.onResume, so a recreation happens before any
        // further resume work.
        App.recreateIfThemeChanged(this);
        LogHelper.logMessage("DynamicActivity", "OnResume()");
        super.onResume();
        // Enable system auto-rotate while active
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = ColorResources.checkPermission(this,
                    Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED;
        }
        if (canWriteSettings) {
            Settings.System.putInt(getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION, 1);
        }

        // View work is skipped when onCreate built no UI, either because of the orientation
        // request or because it finished early.
        if (rootLayout != null) {
            // The wind panel is rebuilt when its focusedIndex no longer equals
            // profile.windInputMethod. The replacement is added hidden and needs its listeners and
            // size assigned again.
            if (windInput.focusedIndex != profile.windInputMethod) {
                // Recreate input control
                rootLayout.removeView(windInput);
                if (profile.windInputMethod == 1) {
                    windInput = new DistanceInputView(getApplicationContext(), this);
                }
                if (profile.windInputMethod == 2) {
                    windInput = new WindDirectionPad(getApplicationContext(), this);
                }
                if (profile.windInputMethod == 4) {
                    windInput = new WindCompassView(getApplicationContext(), this);
                }
                if (profile.windInputMethod == 5) {
                    windInput = new WindAngleInputView(getApplicationContext(), this);
                }
                if (profile.windInputMethod == 6) {
                    windInput = new WindDragInputView(getApplicationContext(), this);
                }
                rootLayout.addView(windInput);
                windInput.setVisibility(View.INVISIBLE);

                // Reattach input panel listeners
                setInputListeners();

                // Resize input panels
                updateLayoutSize();
            }

            // Restore sensors
            SensorCompass.registerSensors(profile.magnetometerStatus, profile.markerCount,
                    reticle);

            // Init double touch
            gestureDetector = new GestureDetector(getApplicationContext(),
                    new DoubleTapListener());
        }
        // Added last, after all resume work, and even when no UI was built.
        profile.activityStack.add(this);
    }

    @Override
    public void onStop() {
        // Restores the rotation setting a second time. It uses the same write-permission check as
        // onPause.
        LogHelper.logMessage("DynamicActivity", "OnStop()");
        // Restore the system auto-rotate setting
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = ColorResources.checkPermission(this,
                    Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED;
        }
        if (canWriteSettings) {
            Settings.System.putInt(getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION,
                    App.autoRotation);
        }
        super.onStop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return true;
    }

    public void onWindButtonClick(View v) {
        // The labels are rebuilt on every open, so they carry the current wind speed unit. The
        // panel is then reset, and the buttons stay hidden until a wind listener callback shows
        // them.
        windInput.defaultLabel = String.format("%s: ",
                getString(R.string.input_wind_direction));
        windInput.resultText = String.format("%s [%s]: ", getString(R.string.input_wind_speed),
                Units.windSpeedUnit);
        windInput.reset();
        hideButtons();
    }

    public final void applyColors() {
        // Line, fill, label and hint paints take their colors from the dynamic settings. Readout,
        // level and panel paints use the model's reticle colors. Marker, tilt-arc and target
        // paints share gridColor.
        reticle.linePaint.setColor(settings.textColor);
        reticle.fillPaint.setColor(settings.textColor);
        reticle.labelPaint.setColor(settings.strokeColor);
        reticle.hintTextPaint.setColor(settings.strokeColor);
        reticle.readoutPaint.setColor(profile.reticleColorMain);
        reticle.levelPaint.setColor(profile.reticleColorMain);
        reticle.panelPaint.setColor(profile.reticleColorBackground);

        reticle.markerPaint.setColor(settings.gridColor);
        reticle.markerTextPaint.setColor(settings.gridColor);
        reticle.tiltArcPaint.setColor(settings.gridColor);
        reticle.targetPaint.setColor(settings.gridColor);

        // The root background shows wherever no child view draws over it.
        rootLayout.setBackgroundColor(settings.lineColor);
    }

    public final void applyZoomAndOrientation() {
        if (zoomOverlay != null) {
            // The zoom is taken from settings.offsetX, and only when a preview exists. Orientation
            // and colors are applied every time.
            zoomOverlay.setZoom(settings.offsetX);
        }
        setRequestedOrientation(settings.repeatCount);
        applyColors();
    }

    public final void hideMenuPanel() {
        // The full-screen layout is restored before the menu is hidden, which resets the reticle
        // and camera offsets.
        layoutFullScreen();
        menuPanel.setVisibility(View.INVISIBLE);

        showButtons();
    }

    private void hideButtons() {
        distanceButton.setVisibility(View.INVISIBLE);
        windButton.setVisibility(View.INVISIBLE);
        menuButton.setVisibility(View.INVISIBLE);
        profileInfoText.setVisibility(View.INVISIBLE);
        makeFocusButton.setVisibility(View.INVISIBLE);
    }

    public final void layoutFullScreen() {
        // Restore layout FullScreen
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The menu covers the whole frame again.
        menuPanel.setLayoutParams(layoutParams);
        reticle.centerRatio = 0.5f;
        if (zoomOverlay != null) {
            // Extra sizes and margins return to zero, and the camera view shrinks back to its own
            // size, centered.
            zoomOverlay.extraWidth = 0f;
            zoomOverlay.extraHeight = 0f;
            layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            layoutParams.setMargins(0, 0, 0, 0);
            zoomOverlay.setLayoutParams(layoutParams);
        }
        reticle.setOffset(0f, 0f);
        // 0.50 / 4 = 0.125, the same factor layoutMenuPanel sets in angle modes 0 and 2.
        reticle.zoomFactor = 0.50f / 4f;
    }

    public final void layoutMenuPanel() {
        // Set correct size of menu on tilt screen
        int layoutWidthPixels = 1;
        int layoutHeightPixels = 1;
        int layoutGravity = Gravity.BOTTOM;
        float xDesinMargin = 0.0f;
        float yDesignMargin = 0.0f;
        // Modes 0 and 2: a bottom panel half of reticle.y tall and reticle.x wide. The camera and
        // reticle are shifted by minus half the panel height. Example: reticle.y 1000 gives a 500
        // px panel and a -250 offset.
        if ((profile.angleMode == 0) || (profile.angleMode == 2)) {
            layoutHeightPixels = (int) (0.50f * (float) reticle.y);
            layoutWidthPixels = reticle.x;
            layoutGravity = Gravity.BOTTOM;
            yDesignMargin = -0.50f * layoutHeightPixels;
            reticle.zoomFactor = 0.5f / 4f;
        }
        // Modes 1 and 3: a left panel half of reticle.x wide and reticle.y tall. Everything is
        // shifted right by half the panel width, and the reticle center moves to 0.75. Example:
        // reticle.x 1600 gives 800 px and a 400 offset. Any other angleMode leaves a 1x1 bottom
        // panel with zero offsets.
        if ((profile.angleMode == 1) || (profile.angleMode == 3)) {
            layoutHeightPixels = reticle.y;
            layoutWidthPixels = (int) (0.5f * (float) reticle.x);
            layoutGravity = Gravity.LEFT;
            xDesinMargin = 0.50f * layoutWidthPixels;
            reticle.centerRatio = 0.75f;
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                layoutWidthPixels, layoutHeightPixels, layoutGravity);
        menuPanel.setLayoutParams(layoutParams);

        if (zoomOverlay != null) {
            zoomOverlay.extraWidth = xDesinMargin;
            zoomOverlay.extraHeight = yDesignMargin;
            layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);

            // The margins are truncated to whole pixels. A negative top margin moves the preview
            // up.
            layoutParams.setMargins((int) xDesinMargin, (int) yDesignMargin, 0, 0);

            zoomOverlay.setLayoutParams(layoutParams);

        }
        // The reticle takes the same offsets as the preview, so they stay aligned.
        reticle.setOffset(xDesinMargin, yDesignMargin);

    }

    @Override
    public final void onReset() {
        // The cache is rebuilt only after an input has changed.
        if (!profile.cacheUpToDate) {
            profile.initCache();
        }
    }

    private void setInputListeners() {
        // Each call installs new listener objects. It is called from onCreate and again after
        // onResume recreates the wind panel.
        distanceInput.listener = new DistanceListener() {

            @Override
            public final void onAccept() {
                // The keypad text is parsed as a double and narrowed to float. Example: "350.5"
                // becomes 350.5f. Text that is null or not a number throws, and the previous
                // distance is kept. Both accept and cancel hide the keypad and bring the buttons
                // back.
                try {
                    profile.targetDistance =
                            (float) Double.parseDouble(distanceInput.input);
                } catch (Exception e) {
                    // Keep the previous distance on invalid input
                }

                distanceInput.setVisibility(View.INVISIBLE);
                showButtons();
            }

            @Override
            public final void onCancel() {
                distanceInput.setVisibility(View.INVISIBLE);
                showButtons();
            }
        };

        windInput.listener = new DistanceListener() {

            @Override
            public final void onAccept() {
                // The wind angle changes only when firstOperand is non-empty, while the speed is
                // always taken from offsetX. The cache is rebuilt after both setters, so it
                // reflects the new wind. Example: entering only a speed keeps the old angle.
                if (!windInput.firstOperand.equals("")) {
                    profile.setWindAngle(windInput.offsetY);
                }
                profile.setWindSpeed(windInput.offsetX);
                profile.initCache();
                windInput.setVisibility(View.INVISIBLE);
                showButtons();
            }

            @Override
            public final void onCancel() {
                windInput.setVisibility(View.INVISIBLE);
                showButtons();
            }
        };
    }

    public final void showButtons() {
        // Shows exactly the five views that hideButtons hides.
        distanceButton.setVisibility(View.VISIBLE);
        windButton.setVisibility(View.VISIBLE);
        menuButton.setVisibility(View.VISIBLE);
        profileInfoText.setVisibility(View.VISIBLE);
        makeFocusButton.setVisibility(View.VISIBLE);
    }

    private void updateLayoutSize() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Pixels divided by dots per inch gives the screen size in inches. Example: 1080 px at 420
        // xdpi is about 2.57 in.
        float widthDPI = (float) displayMetrics.widthPixels / displayMetrics.xdpi;
        float heightDPI = (float) displayMetrics.heightPixels / displayMetrics.ydpi;
        FrameLayout.LayoutParams layoutParams;

        // A side under 2.6 in counts as small. In portrait the panel then spans the width and is
        // 95% of the width tall, for example 0.95 × 1080 = 1026 px. In landscape it is as wide as
        // the screen height and spans the full height.
        if ((widthDPI < 2.6f) || (heightDPI < 2.6f)) {
            // Too small screen, use full screen
            if (widthDPI < heightDPI) {
                // Portrait mode
                layoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        (int) (widthDPI * 0.95f * displayMetrics.xdpi),
                        Gravity.CENTER_VERTICAL);

            } else {
                // Landscape mode
                layoutParams = new FrameLayout.LayoutParams(
                        (int) (heightDPI * displayMetrics.ydpi),
                        FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL);
            }
        } else {
            // Larger screens get a fixed 2.6 in by 2.47 in panel in both orientations, sized from
            // xdpi. Example: xdpi 320 gives 832 × 790 px.
            if (widthDPI < heightDPI) {
                // Portrait mode
                layoutParams = new FrameLayout.LayoutParams(
                        (int) ((double) displayMetrics.xdpi * 2.6f),
                        (int) (2.47f * displayMetrics.xdpi), Gravity.CENTER_VERTICAL);

            } else {
                // Landscape mode
                layoutParams = new FrameLayout.LayoutParams(
                        (int) ((double) displayMetrics.xdpi * 2.6f),
                        (int) (2.47f * displayMetrics.xdpi), Gravity.CENTER_VERTICAL);
            }
        }
        // Both panels receive the same LayoutParams instance.
        distanceInput.setLayoutParams(layoutParams);
        windInput.setLayoutParams(layoutParams);
    }

    /**
     * Toggles night mode on each double tap, reached through onTouchEvent or the lock view's
     * listener.
     */
    final class DoubleTapListener
            extends GestureDetector.SimpleOnGestureListener {

        private DoubleTapListener() {
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (nightMode) {
                // Leaving night mode restarts sensors and preview. A brightness of -1 returns
                // control of brightness to the system setting, and the lock view is hidden.
                SensorCompass.registerSensors(profile.magnetometerStatus,
                        profile.markerCount, reticle);
                if (zoomOverlay != null) {
                    zoomOverlay.startPreview();
                }
                WindowManager.LayoutParams layoutParams = getWindow()
                        .getAttributes();
                layoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                layoutParams.screenBrightness = -1f;
                getWindow().setAttributes(layoutParams);
                lockIndicator.setVisibility(View.GONE);
                nightMode = false;
            } else {
                // Disable sensors
                SensorCompass.unregisterSensors();
                // Stop surface view
                if (zoomOverlay != null) {
                    zoomOverlay.stopPreview();
                }
                // Dark screen
                WindowManager.LayoutParams layoutParams = getWindow()
                        .getAttributes();
                layoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                layoutParams.screenBrightness = 0.0f; // Black
                getWindow().setAttributes(layoutParams);
                lockIndicator.setBackgroundColor(Color.BLACK);
                lockIndicator.bringToFront();
                lockIndicator.setVisibility(View.VISIBLE);
                nightMode = true;
            }
            // The gesture counts as handled only if the superclass says so; the mode has already
            // changed either way.
            return super.onDoubleTap(e);
        }

    }

}

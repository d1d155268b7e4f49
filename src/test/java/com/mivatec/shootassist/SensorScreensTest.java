/*
 * Opens the two sensor screens, Dynamic and UDRL, shown and laid out, and drives them through
 * their keypads, pads and menus by clicking view ids. TextRecorder captures the text an overlay
 * draws; its positions are compared with the model's drop and windage, turned into pixels by
 * dynamicPixels, and its strings with those values formatted. Some state lives outside the model
 * that setUp builds: the static SensorCompass.calibrationIdle and the unit system set through
 * Units, which the tests set themselves and reset where they change it.
 */
package com.mivatec.shootassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import unnamed.BallisticModel;
import unnamed.DistanceInputView;
import unnamed.DynamicMenuLayout;
import unnamed.SensorCompass;
import unnamed.UdrlMenu;
import unnamed.Units;

/**
 * The two sensor screens as a user drives them: distance and wind entered on their panels, the
 * holds the overlays draw for them, and the menus' units and colours.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorScreensTest {

    private BallisticModel model;

    /** Records the text an overlay draws, with where it draws it. */
    public static final class TextRecorder extends Canvas {
        /**
         * Holds the last position per text, since a repeated string overwrites the earlier one.
         */
        public final Map<String, float[]> drawn = new HashMap<>();
        /**
         * Holds every drawn string in order, repeats included.
         */
        public final List<String> texts = new ArrayList<>();

        public TextRecorder(View v) {
            // Drawing runs in the constructor, so a new recorder gives the current frame. The view
            // must already be laid out, because a bitmap of zero width or height cannot be
            // created.
            super(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
            v.draw(this);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            drawn.put(text, new float[] {x, y});
        }
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        HostDevice.mountStorage(app, Manifest.permission.CAMERA);
        model = BallisticModel.initialize(app);
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> screen) {
        // visible() attaches the window so the views are measured and laid out. The idle then runs
        // what the screen posted while starting.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static void press(View panel, int... ids) {
        // Clicks in order, so the ids spell a key sequence: _3, _0, _0 and then accept enter 300.
        for (int id : ids) {
            panel.findViewById(id).performClick();
        }
    }

    /** Vertical pixels of an angle (MOA) on the dynamic overlay. */
    private float dynamicPixels(double moa) {
        // With textSize 30 and magnification 10, 6.8754 MOA gives 6.8754 × 30 / (10 × 3.4377) =
        // 6.0 pixels.
        return (float) (moa * model.dynamicSettings.textSize / (model.staticSettings.magnification * 3.4377f));
    }

    @Test
    public void dynamicScreenDrawsTheHoldForEnteredDistanceAndWind() {
        DynamicActivity screen = open(DynamicActivity.class).get();

        screen.distanceButton.performClick();
        assertEquals(View.VISIBLE, screen.distanceInput.getVisibility());
        press(screen.distanceInput, R.id._3Button, R.id._0Button, R.id._0Button, R.id.distanceAcceptButton);
        assertEquals(300, model.targetDistance, 0);
        assertEquals(View.VISIBLE, screen.menuButton.getVisibility());

        // The target's distance label sits on the hold: drop below, windage beside the centre.
        float[] calm = new TextRecorder(screen.reticle).drawn.get("300");
        float half = screen.reticle.getHeight() / 2;
        // The label's baseline sits below the centre by the drop in pixels plus 0.34 of the margin
        // size, within half a pixel.
        assertEquals(dynamicPixels(model.getTrajectoryDrop(300)),
                calm[1] - half - model.dynamicSettings.marginSize * 0.34f, 0.5);
        double calmWindage = model.getWindageAt(300);

        // Wind from the east at 10 on the direction pad.
        screen.windButton.performClick();
        // The E key sets the direction and 1, 0 the speed. Accepting hides the pad but keeps its
        // space.
        press(screen.windInput, R.id.eButton, R.id._1Button, R.id._0Button, R.id.distanceAcceptButton);
        assertEquals(View.INVISIBLE, screen.windInput.getVisibility());
        assertTrue(model.windSpeed > 0);
        float[] windy = new TextRecorder(screen.reticle).drawn.get("300");
        // The windage must move by more than 1 MOA, so the label's sideways shift is large enough
        // to measure within the 0.5 pixel tolerance.
        assertTrue(Math.abs(model.getWindageAt(300) - calmWindage) > 1);
        assertEquals(dynamicPixels(model.getWindageAt(300) - calmWindage), windy[0] - calm[0], 0.5);
    }

    @Test
    public void udrlScreenShowsTheCorrectionInTheUnitsChosenInItsMenu() {
        UDRLActivity screen = open(UDRLActivity.class).get();
        screen.distanceButton.performClick();
        press(screen.distanceInputView, R.id._2Button, R.id._0Button, R.id._0Button, R.id.distanceAcceptButton);
        screen.windButton.performClick();
        press(screen.windInputView, R.id.wButton, R.id._4Button, R.id.distanceAcceptButton);
        // The info line shows the distance with one decimal and the wind bearing from W as -90°.
        assertTrue(screen.shootInfoTextView.getText().toString().contains("200.0"));
        assertTrue(screen.shootInfoTextView.getText().toString().contains("(az -90°)"));

        screen.menuButton.performClick();
        UdrlMenu menu = (UdrlMenu) screen.menuPanel;
        press(menu, R.id.udrlUnitsButton, R.id.udrlUnits_moaRadioButton);
        double drop = Math.abs(model.getTrajectoryDrop(200));
        double windage = Math.abs(model.getWindageAt(200));
        List<String> moa = new TextRecorder(screen.reticleView).texts;
        // Locale.ENGLISH keeps a dot as the decimal mark whatever the host's locale is. The drop
        // and windage are compared as absolute values.
        assertTrue(moa.contains(String.format(Locale.ENGLISH, "%.1f", drop)));
        assertTrue(moa.contains(String.format(Locale.ENGLISH, "%.1f", windage)));

        press(menu, R.id.udrlUnits_mradRadioButton);
        List<String> mrad = new TextRecorder(screen.reticleView).texts;
        assertTrue(mrad.contains(String.format(Locale.ENGLISH, "%.1f", drop / 3.4377)));
        // After the switch to mrad the drop appears divided by 3.4377 and its MOA figure no longer
        // appears.
        assertFalse(mrad.contains(String.format(Locale.ENGLISH, "%.1f", drop)));
    }

    @Test
    public void colourMenusRecolourTheOverlays() {
        DynamicActivity dynamic = open(DynamicActivity.class).get();
        dynamic.menuButton.performClick();
        DynamicMenuLayout menu = (DynamicMenuLayout) dynamic.menuPanel;
        press(menu, R.id.controlColorButton);
        assertEquals(View.VISIBLE, menu.colorsLayout.getVisibility());
        // The pickers stand in the order background, reticle, floating markers.
        press(menu.colorsLayout.getChildAt(1), R.id.redButton);
        press(menu.colorsLayout.getChildAt(0), R.id.yellowButton);
        assertEquals(Color.RED, dynamic.reticle.linePaint.getColor());
        assertEquals(Color.RED, model.dynamicSettings.textColor);
        assertEquals(Color.YELLOW, ((ColorDrawable) dynamic.rootLayout.getBackground()).getColor());

        UDRLActivity udrl = open(UDRLActivity.class).get();
        udrl.menuButton.performClick();
        ViewGroup colours = ((UdrlMenu) udrl.menuPanel).colorsLayout;
        press(udrl.menuPanel, R.id.controlColorButton);
        press(colours.getChildAt(1), R.id.blueButton);
        assertEquals(Color.BLUE, udrl.reticleView.thinStrokePaint.getColor());
        assertEquals(Color.BLUE, model.udrlSettings.outlineColor);
    }

    @Test
    public void typedWindTakesDirectionThenSpeedAndDropsAnEntryThatDoesNotParse() {
        ActivityController<DynamicActivity> controller = open(DynamicActivity.class);
        // The settings' second wind panel is the two-step keypad; resuming builds it.
        model.windInputMethod = 1;
        controller.pause().resume();
        DynamicActivity screen = controller.get();
        assertTrue(screen.windInput instanceof DistanceInputView);

        screen.windButton.performClick();
        // The first accept takes the signed direction -45 and the second takes the speed 3, in the
        // current wind speed unit.
        press(screen.windInput, R.id._minusButton, R.id._4Button, R.id._5Button, R.id.distanceAcceptButton,
                R.id._3Button, R.id.distanceAcceptButton);
        assertEquals(-45, model.windAngle, 1e-6);
        assertEquals(Units.parseWindSpeedToMps("3"), model.windSpeed, 1e-6);

        // A lone minus is no direction: the entry is cancelled and the wind stays.
        screen.windButton.performClick();
        // A minus sign alone cancels the entry and hides the pad. The later 7 and accept leave the
        // angle unchanged.
        press(screen.windInput, R.id._minusButton, R.id.distanceAcceptButton, R.id._7Button,
                R.id.distanceAcceptButton);
        assertEquals(View.INVISIBLE, screen.windInput.getVisibility());
        assertEquals(-45, model.windAngle, 1e-6);
    }

    @Test
    public void udrlCalibrateButtonStartsAndThenEndsTheMagnetometerCalibration() {
        // The flag is static and shared between tests, so it is set to idle before the screen
        // opens. The two clicks then toggle it away from idle and back.
        SensorCompass.calibrationIdle = true;
        UDRLActivity screen = open(UDRLActivity.class).get();
        screen.menuButton.performClick();
        View calibrate = screen.menuPanel.findViewById(R.id.calibrateButton);
        calibrate.performClick();
        assertFalse(SensorCompass.calibrationIdle);
        calibrate.performClick();
        assertTrue(SensorCompass.calibrationIdle);
    }

    @Test
    public void udrlMagnetometerModeSwitchStoresTheModeItShows() {
        // The switch shows unchecked with the value 10, and one click stores 11.
        model.markerCount = 10;
        UDRLActivity screen = open(UDRLActivity.class).get();
        screen.menuButton.performClick();
        Switch mode = screen.menuPanel.findViewById(R.id.magnetometerCalibModeSwitch);
        assertFalse(mode.isChecked());
        mode.performClick();
        assertEquals(11, model.markerCount);
    }

    /**
     * The change-profile dialog that a tap on the profile name opens, on both sensor screens, in
     * Fahrenheit: accepted unchanged, it keeps the powder temperature, and it stays open on an
     * empty humidity.
     */
    @Test
    public void changeProfileDialogKeepsThePowderTemperatureAndWaitsForAHumidity() {
        // An advanced profile with temperature-driven velocity not bound to the air temperature,
        // with a table from 0 to 30 mapping to 270 to 290 and 15 as the chosen powder temperature.
        model.activeProfile.isAdvanced = true;
        model.activeProfile.thermoOn = true;
        model.activeProfile.thermoEnvBind = false;
        model.activeProfile.temperatureTable = new float[] {0, 30};
        model.activeProfile.velocityTable = new float[] {270, 290};
        model.setTemperatureForVelocity(15);
        // In imperial units the dialog shows the powder temperature in Fahrenheit, so accepting it
        // unchanged must convert it back to exactly 15. Metric is restored in the finally block
        // because the unit choice is static.
        Units.useImperialUnits();
        try {
            DynamicActivity dynamic = open(DynamicActivity.class).get();
            UDRLActivity udrl = open(UDRLActivity.class).get();
            for (View name : new View[] {dynamic.profileInfoText, udrl.profileInfoTextView}) {
                name.performClick();
                // The profile name opens a dialog whose parameters text opens the change-profile
                // dialog. Both screens are taken through the same path.
                ShadowDialog.getLatestDialog().findViewById(R.id.dialog_reticle_params_TextView).performClick();
                Dialog change = ShadowDialog.getLatestDialog();
                EditText humidity = change.findViewById(R.id.dialog_change_profile_humidityEditText);
                humidity.setText("");
                change.findViewById(R.id.dialog_change_profile_acceptButton).performClick();
                // An empty humidity keeps the dialog open; 40 then closes it and is stored.
                assertTrue(change.isShowing());
                humidity.setText("40");
                change.findViewById(R.id.dialog_change_profile_acceptButton).performClick();
                assertFalse(change.isShowing());
                assertEquals(15, model.temperatureForVelocity, 1e-6);
                assertEquals(40, model.humidity, 0);
            }
        } finally {
            Units.useMetricUnits();
        }
    }
}

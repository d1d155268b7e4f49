/*
 * Tests the main screen's menu after a custom reticle named Copy has been added beside the base
 * reticles, so the reticle list holds at least two entries. setUp builds the screen, opens the
 * menu and finds the StaticMenuView by walking the view tree. model and reticle are the menu's
 * model and its static reticle settings; the tests change them through clicks and typed text, then
 * read them back. click() asserts that a click was handled and runs the main looper, while enter()
 * fires the Done action on an edit field.
 */
package com.mivatec.shootassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import unnamed.BallisticModel;
import unnamed.ColorPickerView;
import unnamed.NameRankPair;
import unnamed.ReticleSettings;
import unnamed.StaticMenuView;

/**
 * The main screen's menu (StaticMenuView) on a new install with a second, custom reticle: its
 * entries change what the main screen draws, and its screen entries start the other screens.
 */
@RunWith(RobolectricTestRunner.class)
public class StaticMenuTest {

    private BallisticModel model;
    private StaticActivity activity;
    private StaticMenuView menu;
    private ReticleSettings reticle;

    @Before
    public void setUp() throws Exception {
        // Makes Spinner selection go through its real path; tearDown clears the property so other
        // test classes are not affected.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        Application app = RuntimeEnvironment.getApplication();
        HostDevice.mountStorage(app);
        HostDevice.installCertificate(app);
        // The model is initialised first to find the reticle folders; the copy must exist before
        // the activity is built so that its menu lists it.
        BallisticModel first = BallisticModel.initialize(app);
        Files.copy(new File(first.reticlesBaseDir, "MilDot Classic.aret").toPath(),
                new File(first.customReticlesDir, "Copy.aret").toPath(), StandardCopyOption.REPLACE_EXISTING);
        activity = Robolectric.buildActivity(StaticActivity.class).setup().get();
        activity.menuButton.performClick();
        // Searches from the decor view, because the menu is a view inside the main screen's
        // window.
        menu = find(activity.getWindow().getDecorView(), StaticMenuView.class);
        assertNotNull("the main screen shows its menu", menu);
        model = menu.settings;
        reticle = model.staticSettings;
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private static <T> T find(View v, Class<T> type) {
        // Searches depth-first in child order and returns the first match, or null when none is
        // found.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void click(int id) {
        // performClick returns true only when a click listener ran, so an entry with no action
        // fails here.
        assertTrue(menu.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void enter(int id, String text) {
        EditText edit = menu.findViewById(id);
        edit.setText(text);
        // Fires the editor action as the keyboard's Done key would.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void screenEntriesStartTheirScreens() {
        Object[][] entries = {
                {R.id.static_menu_profileButton, ProfileActivity.class},
                {R.id.static_menu_tableButton, TableActivity2.class},
                {R.id.static_menu_dynamicButton, DynamicActivity.class},
                {R.id.static_menu_udrlButton, UDRLActivity.class},
                {R.id.static_menu_bcToolButton, BCToolActivity.class},
                {R.id.static_menu_bcTool2Button, BCTool2Activity.class},
                {R.id.static_menu_rcToolButton, RCToolActivity.class},
                {R.id.static_menu_lab1Button, Lab1Activity.class},
                {R.id.static_menu_lab2Button, Lab2Activity.class},
                {R.id.static_menu_slopeButton, CameraSlopeInputActivity.class},
                {R.id.static_menu_devicesButton, ExternalDevicesActivity.class},
                {R.id.static_menu_infoButton, InfoActivity.class},
                {R.id.reticleParamsButton, ScopeEditorActivity.class}};
        // getNextStartedActivity removes the intent it returns, so each check sees only the screen
        // started by its own click.
        for (Object[] entry : entries) {
            click((Integer) entry[0]);
            assertEquals(((Class<?>) entry[1]).getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void importEntryHandsThePickedFileToTheImporter() {
        click(R.id.static_menu_importButton);
        org.robolectric.shadows.ShadowActivity.IntentForResult pick =
                shadowOf(activity).getNextStartedActivityForResult();
        // The import entry asks for a file through a chooser that wraps a GET_CONTENT request.
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT,
                ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        Uri file = Uri.parse("content://files/Copy.aret");
        // The picked file's URI is passed on unchanged to DataImportActivity in a VIEW intent.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(file));
        Intent importer = shadowOf(activity).getNextStartedActivity();
        assertEquals(DataImportActivity.class.getName(), importer.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, importer.getAction());
        assertEquals(file, importer.getData());
    }

    @Test
    public void reticleEntryStepsThroughTheReticlesAndStopsAtTheEnds() {
        click(R.id.reticleControlButton);
        assertEquals(View.VISIBLE, menu.reticleControlLayout.getVisibility());
        assertEquals(View.GONE, menu.mainMenuPanel.getVisibility());
        // Index of the last reticle, at least 1 because of the Copy reticle added in setUp.
        int last = model.reticleEntries.size() - 1;
        assertTrue(last >= 1);

        // last + 1 Prev clicks are enough to reach index 0 from any starting entry.
        for (int i = 0; i <= last; i++) click(R.id.reticlePrevButton);
        NameRankPair first = model.reticleEntries.get(0);
        assertEquals(first.name, reticle.reticleName);
        assertEquals(first.rank, reticle.lineWidth);

        // last + 2 Next clicks are more than the list needs, so the selection must stop at the
        // last entry and not wrap.
        for (int i = 0; i <= last + 1; i++) click(R.id.reticleNextButton);
        NameRankPair end = model.reticleEntries.get(last);
        assertEquals(end, menu.reticleSpinner.getSelectedItem());
        assertEquals(end.name, reticle.reticleName);
        assertEquals(end.rank, reticle.lineWidth);
        // A newly picked reticle starts at the top of its magnification span.
        assertEquals(model.rangefinderState.roll, model.staticSettings.distance, 1e-6);
    }

    @Test
    public void magnificationButtonsStepTheScopeMagnificationWithinItsSpan() {
        click(R.id.rcControlButton);
        model.rangefinderState.isoValue = 0;
        double pitch = model.rangefinderState.pitch;
        double roll = model.rangefinderState.roll;
        assertTrue(roll > pitch);
        // Starts 0.2 above pitch, the low end of the span that roll bounds from above.
        model.staticSettings.distance = pitch + 0.2;

        // Worked example: one step up from pitch + 0.2 gives pitch + 0.3, a step of 0.1; the
        // reticle coefficient follows as yaw / distance, and the edit text shows it through
        // Float.toString.
        click(R.id.rcPlusButton);
        assertEquals(pitch + 0.3, model.staticSettings.distance, 1e-6);
        float rc = (float) (model.rangefinderState.yaw / model.staticSettings.distance);
        assertEquals(rc, reticle.magnification, 1e-4);
        assertEquals(Float.toString(reticle.magnification),
                ((TextView) menu.findViewById(R.id.rcEditText)).getText().toString());

        // Five steps of 0.1 down from pitch + 0.3 would reach pitch - 0.2, but the value stops at
        // pitch and the seek bar at 0.
        for (int i = 0; i < 5; i++) click(R.id.rcMinusButton);
        assertEquals(pitch, model.staticSettings.distance, 1e-9);
        assertEquals(0, ((SeekBar) menu.findViewById(R.id.multiplicitySeekBar)).getProgress());
    }

    @Test
    public void typedMagnificationIsKeptUnclampedAndBadTextIsIgnored() {
        click(R.id.rcControlButton);
        model.rangefinderState.isoValue = 0;
        double over = model.rangefinderState.roll + 10;
        // A value typed 10 above roll is kept as typed, while the seek bar stops at 100.
        enter(R.id.magnifEditText, Double.toString(over));
        assertEquals(over, model.staticSettings.distance, 1e-9);
        assertEquals(100, ((SeekBar) menu.findViewById(R.id.multiplicitySeekBar)).getProgress());
        assertEquals(model.rangefinderState.yaw / over, reticle.magnification, 1e-4);

        // Text that does not parse leaves the distance as it was.
        enter(R.id.magnifEditText, "x");
        assertEquals(over, model.staticSettings.distance, 1e-9);

        // A typed reticle coefficient sets the scope magnification back as yaw / coefficient.
        enter(R.id.rcEditText, "2");
        assertEquals(2f, reticle.magnification, 0);
        assertEquals(model.rangefinderState.yaw / 2, model.staticSettings.distance, 1e-6);
    }

    @Test
    public void coloursEntryRecoloursReticleAndBackground() {
        click(R.id.colorsControlButton);
        assertEquals(View.VISIBLE, menu.colorsControlScroll.getVisibility());
        ViewGroup pickers = menu.findViewById(R.id.colorsControlLayout);
        // Four colour pickers: the first sets the reticle line colour and the second the
        // background, held in shadowColor.
        assertEquals(4, pickers.getChildCount());

        ColorPickerView reticlePicker = (ColorPickerView) pickers.getChildAt(0);
        reticlePicker.findViewById(R.id.redButton).performClick();
        assertEquals(Color.RED, reticle.lineColor);

        ColorPickerView backgroundPicker = (ColorPickerView) pickers.getChildAt(1);
        backgroundPicker.findViewById(R.id.customColorButton).performClick();
        assertEquals(View.VISIBLE, backgroundPicker.findViewById(R.id.layout_colorpicker_ext).getVisibility());
        // Seek bar progress 50 yields a blue of 127, applied both to the setting and to the
        // background view.
        backgroundPicker.blueSeekBar.setProgress(50);
        assertEquals(Color.rgb(0, 0, 127), reticle.shadowColor);
        assertEquals(Color.rgb(0, 0, 127), ((ColorDrawable) activity.backgroundView.getBackground()).getColor());

        // The day/night toggle sets the whole day palette at once.
        click(R.id.dayControlButton);
        assertEquals(Color.BLACK, reticle.lineColor);
        assertEquals(Color.WHITE, reticle.shadowColor);
    }

    @Test
    public void fullTurnCountingIsRefusedForSingleTurnTurrets() {
        click(R.id.clicksControlButton);
        // With sceneMode 1, full-turn counting is refused: the box is unchecked again, smooth
        // stays false and a dialog shows the incorrect-clicks message.
        model.rangefinderState.sceneMode = 1;
        CheckBox fullTurns = menu.findViewById(R.id.accountFullRotationsCheckBox);
        fullTurns.performClick();
        assertFalse(fullTurns.isChecked());
        assertFalse(reticle.smooth);
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertTrue(refusal.isShowing());
        assertEquals(activity.getString(R.string.message_incorrect_clicks_in_turn),
                ((TextView) refusal.findViewById(R.id.dialog_no_reticle_TextView)).getText().toString());

        // With sceneMode 2 the same click is accepted and sets smooth.
        model.rangefinderState.sceneMode = 2;
        fullTurns.performClick();
        assertTrue(reticle.smooth);
    }

    @Test
    public void reticleSearchFiltersTheListAndSelectsThePick() throws Exception {
        click(R.id.reticleControlButton);
        String other = "Copy";
        assertNotEquals(other, reticle.reticleName);
        long now = android.os.SystemClock.uptimeMillis();
        // An ACTION_UP touch on the spinner opens its search dialog.
        menu.reticleSpinner.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now,
                android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog search = menu.reticleSpinner.searchDialog.getDialog();
        assertTrue(search.isShowing());

        ((EditText) search.findViewById(R.id.search)).setText("COP");
        // "COP" must match the "Copy" entry, so the filter ignores case.
        ListView list = search.findViewById(R.id.listItems);
        // Polls up to 100 times, 10 ms apart, until exactly one entry remains, because the
        // filtered list may not be ready after a single idle.
        for (int i = 0; i < 100 && list.getAdapter().getCount() != 1; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, list.getAdapter().getCount());
        // Picking the entry closes the dialog and selects it both in the spinner and in the
        // settings.
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(search.isShowing());
        assertEquals(other, ((NameRankPair) menu.reticleSpinner.getSelectedItem()).name);
        assertEquals(other, reticle.reticleName);
    }
    @Test
    public void backFromTheReticlePanelKeepsTheProfilesCopyInView() {
        click(R.id.reticleControlButton);
        // Prev selects another reticle, whose name and magnification are kept for the checks after
        // Back.
        click(R.id.reticlePrevButton);
        String chosen = reticle.reticleName;
        float magnification = reticle.magnification;
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        // The profile's own copy (rank 0) stays in view and is not reloaded from the base.
        assertEquals(chosen, reticle.reticleName);
        assertEquals(0, reticle.lineWidth);
        NameRankPair shown = (NameRankPair) menu.reticleSpinner.getSelectedItem();
        assertEquals(chosen, shown.name);
        assertEquals(0, shown.rank);
        assertEquals(magnification, reticle.magnification, 0);
    }

    @Test
    public void scopeEditorSaveOfTheProfilesCopySurvivesBackAndALaterStart() {
        click(R.id.reticleControlButton);
        activity.onBackPressed();  // the reticle in view becomes the profile's copy
        // The copy is shown at rank 0; the params button then starts the editor, which is built
        // from the same intent the menu started.
        assertEquals(0, reticle.lineWidth);
        click(R.id.reticleControlButton);
        click(R.id.reticleParamsButton);
        Intent toEditor = shadowOf(activity).getNextStartedActivityForResult().intent;
        ScopeEditorActivity editor = Robolectric.buildActivity(ScopeEditorActivity.class, toEditor).setup().get();
        ((EditText) editor.findViewById(R.id.magnificationMaxEditText)).setText("20");
        ((EditText) editor.findViewById(R.id.magnificationBaseEditText)).setText("12");
        // Back on the edited editor asks for confirmation; yes confirms, and the editor's result
        // is then delivered to the main screen.
        editor.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_delete_profile_yes_button).performClick();
        shadowOf(activity).receiveResult(toEditor, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, ((NameRankPair) menu.reticleSpinner.getSelectedItem()).rank);
        // 10x within the new span of 4x to 20x
        assertEquals(37, ((SeekBar) menu.findViewById(R.id.multiplicitySeekBar)).getProgress());
        // Back saves, and a later build of the screen reads the new maximum of 20 as roll.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(20f, Robolectric.buildActivity(StaticActivity.class).setup().get().profile.rangefinderState.roll, 0);
    }

    @Test
    public void dataAndClickPanelsShowTheHoldsForTheTypedDistanceAndClicks() {
        click(R.id.viewControlButton);
        menu.findViewById(R.id.static_menu_dataPanelSwitch).performClick();
        menu.findViewById(R.id.static_menu_clicksPanelSwitch).performClick();
        // The data panel switch sets locked and the clicks panel switch sets hidden.
        assertTrue(reticle.locked && reticle.hidden);
        activity.onBackPressed();
        click(R.id.clicksControlButton);
        // Types 10 absolute and 25 current vertical clicks; the two Backs below close the clicks
        // panel and the menu before the distance is set to 300.
        enter(R.id.absYClickEditText, "10");
        enter(R.id.currentClicksYEditText, "25");
        activity.onBackPressed();
        activity.onBackPressed();
        model.targetDistance = 300;

        java.util.List<String> texts = new SensorScreensTest.TextRecorder(activity.reticleView).texts;
        double drop = unnamed.BallisticMath.computeDrop(model.targetCache[0][0], 300);
        assertTrue(texts.toString(), texts.contains(String.format(java.util.Locale.ENGLISH, "%.1f", Math.abs(drop))));
        // Worked example: a drop / verticalClickValue of -3.4 rounds to -3, and adding the typed
        // 10 gives 7, shown as "U 7"; a negative total gets "D" instead.
        int clicks = Math.round((float) (drop / model.verticalClickValue)) + 10;
        assertTrue(texts.toString(), texts.contains((clicks < 0 ? "D " : "U ") + Math.abs(clicks)));
        // 15 equals the typed 25 less the typed 10.
        assertEquals(15, reticle.precision);

        // A newly built screen reads the saved settings, with both switch flags set and segments
        // equal to the typed 10.
        ReticleSettings saved = Robolectric.buildActivity(StaticActivity.class).setup().get().settings;
        assertTrue("the switches are saved with the settings", saved.locked && saved.hidden);
        assertEquals(10, saved.segments);
    }
}

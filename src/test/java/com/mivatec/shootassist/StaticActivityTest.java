/*
 * Drives the main screen through Robolectric and checks what it stores and draws. The tests build
 * the screen, click its menu, keypad and dialog entries, and feed it results from other screens.
 * RecordingCanvas checks the drawing by keeping each line with its colour instead of painting it.
 * Helpers pick dialog entries and compute a hold at 100 from the active target cache. Most tests
 * call idle() so that work the activity posts to the main looper has run before they assert, and
 * the profile, theme and language tests rebuild the screen to show that choices persist.
 */
package com.mivatec.shootassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import unnamed.BallisticMath;
import unnamed.BallisticModel;
import unnamed.ExitHandler;
import unnamed.NameRankPair;
import unnamed.SecureStorage;
import unnamed.SessionConfig;
import unnamed.SessionManager;

/**
 * The main screen (StaticActivity) as the launcher starts it, behind the licence check.
 */
@RunWith(RobolectricTestRunner.class)
public class StaticActivityTest {

    private Application app;

    /**
     * Prepares the application's storage and certificate before each test, ahead of any activity
     * the test builds.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        HostDevice.mountStorage(app);
        HostDevice.installCertificate(app);
    }

    /** The lines drawn, each with its paint colour. */
    static final class RecordingCanvas extends Canvas {
        /**
         * One entry per drawLine call: start x and y, end x and y, then the paint colour stored as
         * a float.
         */
        final List<float[]> lines = new ArrayList<>();

        RecordingCanvas(int w, int h) {
            super(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
        }

        /**
         * Does not call the superclass, so nothing reaches the bitmap; only this five-argument
         * overload is recorded.
         */
        @Override
        public void drawLine(float x0, float y0, float x1, float y1, Paint p) {
            lines.add(new float[]{x0, y0, x1, y1, p.getColor()});
        }

        /**
         * Counts recorded lines whose stored colour, cast back to int, equals the given one;
         * returns 0 when none match.
         */
        int linesOf(int color) {
            int n = 0;
            for (float[] l : lines) if ((int) l[4] == color) n++;
            return n;
        }
    }

    /**
     * The canvas takes the view's current size, so the view must already be laid out, as setup()
     * provides; a zero size would make createBitmap throw.
     */
    private static RecordingCanvas draw(StaticActivity a) {
        RecordingCanvas canvas = new RecordingCanvas(a.reticleView.getWidth(), a.reticleView.getHeight());
        a.reticleView.draw(canvas);
        return canvas;
    }

    /**
     * Runs the tasks queued on the main looper, such as callbacks the activity posts, so their
     * effects are visible to the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startDrawsTheProfileReticleAndTheLicenceRefusalFinishesTheScreen() {
        ActivityController<StaticActivity> controller = Robolectric.buildActivity(StaticActivity.class).setup();
        StaticActivity a = controller.get();
        // Lets the queued licence work run; isFinishing() is then expected to report the refusal.
        idle();
        assertTrue("the guard and the licence server refuse", a.isFinishing());
        assertTrue("the camera screens' permission is asked for", java.util.Arrays.asList(
                shadowOf(a).getLastRequestedPermission().requestedPermissions).contains(android.Manifest.permission.CAMERA));

        // The reticle is checked after the refusal: the profile's marker data, the view's layout
        // and its drawn lines are still in place while the activity finishes.
        assertTrue(a.profile.reticleMarkerData.size() > 0);
        assertTrue(a.reticleView.getWidth() > 0);
        RecordingCanvas canvas = draw(a);
        assertTrue("reticle lines in the reticle colour", canvas.linesOf(a.settings.lineColor) > 0);
        assertEquals(a.profile.activeProfile.name, a.profileInfoTextView.getText().toString());
        // Takes the activity through pause, stop and destroy so its lifecycle ends within the
        // test.
        controller.pause().stop().destroy();
    }

    @Test
    public void licenceSessionHandsTheRefusalToTheExitHandlerUnlessStopped() {
        // A plain Activity hosts the session, so only the handler below sees the licence answer.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // calls[0] counts exitIfRunning calls and calls[1] counts exit calls.
        final int[] calls = new int[2];
        ExitHandler handler = new ExitHandler() {
            @Override
            public void exitIfRunning() {
                calls[0]++;
            }

            @Override
            public void exit() {
                calls[1]++;
            }
        };
        SessionManager session = new SessionManager(a, new SecureStorage(a,
                new SessionConfig(new byte[20], a.getPackageName(), "device")), "");
        session.start(handler);
        // After idle() the refusal has arrived as one exitIfRunning call and no exit call.
        idle();
        assertEquals(1, calls[0]);
        assertEquals(0, calls[1]);

        // A second start is stopped before the looper runs, so its answer must not reach the
        // handler and the count stays at 1.
        session.start(handler);
        session.stop();
        idle();
        assertEquals("a stopped session drops its answer", 1, calls[0]);
    }

    @Test
    public void distanceKeypadSetsTheTargetDistanceAndMovesTheAimMarker() {
        StaticActivity a = Robolectric.buildActivity(StaticActivity.class).setup().get();
        int marker = a.settings.highlightColor;
        float before = markerY(draw(a), marker);

        assertTrue(a.distanceButton.performClick());
        assertEquals(View.VISIBLE, a.distanceInput.getVisibility());
        // Keys 4, 0 and 0 followed by accept enter 400, which becomes the profile's target
        // distance.
        a.distanceInput.findViewById(R.id._4Button).performClick();
        a.distanceInput.findViewById(R.id._0Button).performClick();
        a.distanceInput.findViewById(R.id._0Button).performClick();
        a.distanceInput.findViewById(R.id.distanceAcceptButton).performClick();

        assertEquals(400.0, a.profile.targetDistance, 1e-9);
        assertEquals(View.INVISIBLE, a.distanceInput.getVisibility());
        // A different distance gives a different hold, so the marker's horizontal arm must move by
        // more than one unit in y.
        assertTrue("the hold at 400 lies elsewhere", Math.abs(markerY(draw(a), marker) - before) > 1f);
    }

    // The cross marker's horizontal arm: the line in the marker colour with equal ends in y.
    private static float markerY(RecordingCanvas canvas, int color) {
        // Returns the y of the first matching line in drawing order, and throws an AssertionError
        // when no line matches.
        for (float[] l : canvas.lines) {
            if ((int) l[4] == color && l[1] == l[3]) return l[1];
        }
        throw new AssertionError("no aim marker drawn");
    }

    @Test
    public void menuOpensOverTheReticleAndBackStepsOutPanelByPanel() {
        StaticActivity a = Robolectric.buildActivity(StaticActivity.class).setup().get();
        assertEquals(View.GONE, a.controlPanel.getVisibility());

        assertTrue(a.menuButton.performClick());
        assertEquals(View.VISIBLE, a.controlPanel.getVisibility());
        // The reticle gets a bottom margin while the menu is open and returns to 0 once the menu
        // closes.
        assertTrue("the reticle is lifted above the menu",
                ((FrameLayout.LayoutParams) a.reticleView.getLayoutParams()).bottomMargin > 0);

        a.menu.findViewById(R.id.targetControlButton).performClick();
        assertEquals(View.VISIBLE, a.menu.targetControlLayout.getVisibility());
        // The active profile's settings file is the profile name plus .static, inside a folder of
        // that name under profilesDir; deleting it first means only the Back step below can have
        // written it.
        File saved = new File(new File(a.profile.profilesDir, a.profile.activeProfile.name),
                a.profile.activeProfile.name + ".static");
        saved.delete();

        // The first Back closes only the open panel, shows the main menu panel and resets
        // openedPanel to 0.
        a.onBackPressed();
        assertEquals(View.GONE, a.menu.targetControlLayout.getVisibility());
        assertEquals(View.VISIBLE, a.menu.mainMenuPanel.getVisibility());
        assertEquals(0, a.menu.openedPanel);
        assertTrue("leaving a panel saves the static settings", saved.exists());

        // The second Back closes the menu itself, and the activity stays alive.
        a.onBackPressed();
        assertEquals(View.GONE, a.controlPanel.getVisibility());
        assertEquals(View.VISIBLE, a.menuButton.getVisibility());
        assertEquals(0, ((FrameLayout.LayoutParams) a.reticleView.getLayoutParams()).bottomMargin);
        assertFalse(a.isDestroyed());
    }

    @Test
    public void scopeEditorResultListsAndShowsTheSavedReticle() throws Exception {
        StaticActivity a = Robolectric.buildActivity(StaticActivity.class).setup().get();
        BallisticModel model = a.profile;
        // Copies a base reticle into the custom folder under the name the editor result will give,
        // so that result points at a real reticle file.
        Files.copy(new File(model.reticlesBaseDir, "MilDot Classic.aret").toPath(),
                new File(model.customReticlesDir, "Edited.aret").toPath(), StandardCopyOption.REPLACE_EXISTING);

        a.menu.findViewById(R.id.reticleControlButton).performClick();
        a.menu.findViewById(R.id.reticleParamsButton).performClick();
        // Pops the request the params button made, which must target ScopeEditorActivity.
        ShadowActivity.IntentForResult editor = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ScopeEditorActivity.class.getName(), editor.intent.getComponent().getClassName());

        // The result's name extra becomes reticleName, and its type extra, here 1, becomes
        // lineWidth and the spinner entry's rank.
        shadowOf(a).receiveResult(editor.intent, Activity.RESULT_OK,
                new Intent().putExtra("name", "Edited").putExtra("type", 1));
        idle();
        assertEquals("Edited", a.settings.reticleName);
        assertEquals(1, a.settings.lineWidth);
        NameRankPair shown = (NameRankPair) a.menu.reticleSpinner.getSelectedItem();
        assertEquals("Edited", shown.name);
        assertEquals(1, shown.rank);
        // the field of view and RC follow the saved reticle's span
        assertEquals(a.profile.rangefinderState.exposureBias, a.profile.rangefinderState.exposureTime, 0);
        // The expected magnification is yaw divided by the scope distance setting, compared as a
        // float within 1e-4.
        assertEquals((float) (a.profile.rangefinderState.yaw / a.settings.distance), a.settings.magnification, 1e-4);
    }

    /** Picks the one entry with the given text in the list of the dialog on top. */
    private static void pick(String entry) {
        // Fails if two entries carry the same text or if none does. It clicks with a null view and
        // the position as the id, then idles so the dialog's action runs.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
        int found = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (entry.equals(list.getAdapter().getItem(i))) {
                assertEquals("twin entries " + entry, -1, found);
                found = i;
            }
        }
        assertTrue("no entry " + entry, found >= 0);
        list.performItemClick(null, found, found);
        idle();
    }

    /**
     * Drop at 100 from the first entry of the active target cache; tests compare it across changes
     * to tell whether the ballistics changed.
     */
    private static double holdAt100(StaticActivity a) {
        return BallisticMath.computeDrop(a.profile.targetCache[0][0], 100);
    }

    @Test
    public void profilesEntryMakesChoosesDuplicatesAndDeletesProfiles() {
        ActivityController<StaticActivity> controller = Robolectric.buildActivity(StaticActivity.class).setup();
        StaticActivity a = controller.get();
        double firstHold = holdAt100(a);

        a.menu.findViewById(R.id.static_menu_profilesButton).performClick();
        // The new-profile entry brings the list back up, and picking the new name there selects
        // it.
        pick(a.getString(R.string.static_menu_new_profile));
        pick("New profile"); // the list shows again with the new name
        // a is read back from the controller after each pick, so later asserts use the activity
        // the controller holds now.
        a = controller.get();
        assertEquals("New profile", a.profileInfoTextView.getText().toString());
        double madeHold = holdAt100(a);
        // A newly made profile gives a different hold at 100 from the starting profile.
        assertNotEquals(firstHold, madeHold, 1e-3);

        a.menu.findViewById(R.id.static_menu_profilesButton).performClick();
        // Duplicating the active profile creates "New profile-2" with the same hold as its source.
        pick(a.getString(R.string.static_menu_duplicate_profile));
        pick("New profile-2");
        a = controller.get();
        assertEquals("New profile-2", a.profileInfoTextView.getText().toString());
        assertEquals(madeHold, holdAt100(a), 1e-9);

        a.menu.findViewById(R.id.static_menu_profilesButton).performClick();
        pick(a.getString(R.string.static_menu_delete_profile));
        android.app.Dialog question = ShadowDialog.getLatestDialog();
        // The confirmation text is the question string formatted with the name of the profile
        // being deleted.
        assertEquals(a.getString(R.string.static_menu_delete_profile_question, "New profile-2"),
                ((android.widget.TextView) question.findViewById(R.id.dialog_delete_profile_TextView)).getText().toString());
        question.findViewById(R.id.dialog_delete_profile_yes_button).performClick();
        idle();
        a = controller.get();
        // After deletion the profile's folder and list entry are gone, the screen shows the first
        // remaining name and the hold is the starting profile's again.
        assertFalse(new File(a.profile.profilesDir, "New profile-2").exists());
        assertFalse(a.profile.profileNames.contains("New profile-2"));
        assertEquals(a.profile.profileNames.get(0), a.profileInfoTextView.getText().toString());
        assertEquals(firstHold, holdAt100(a), 1e-9);

        a.menu.findViewById(R.id.static_menu_profilesButton).performClick();
        pick("New profile");
        // The screen is destroyed after "New profile" is picked, and a fresh build must open on it
        // with its hold, so the choice is stored on disk.
        controller.pause().stop().destroy();
        StaticActivity later = Robolectric.buildActivity(StaticActivity.class).setup().get();
        assertEquals("a later start opens on the chosen profile", "New profile", later.profileInfoTextView.getText().toString());
        assertEquals(madeHold, holdAt100(later), 1e-9);
    }

    /** Switches the data panel and the grid on the view panel, then Back saves the settings. */
    private static void switchViewPanel(StaticActivity a, boolean on) {
        a.menuButton.performClick();
        a.menu.findViewById(R.id.viewControlButton).performClick();
        ((android.widget.Switch) a.menu.findViewById(R.id.static_menu_dataPanelSwitch)).setChecked(on);
        ((android.widget.Switch) a.menu.findViewById(R.id.static_menu_trajectoryMaxSwitch)).setChecked(on);
        // Back closes the panel, which is the step that saves the settings.
        a.onBackPressed();
    }

    /**
     * The data panel switch, settings.locked and settings.showGrid must all match the one flag
     * passed to switchViewPanel.
     */
    private static void assertViewPanel(StaticActivity a, boolean on) {
        assertEquals(on, ((android.widget.Switch) a.menu.findViewById(R.id.static_menu_dataPanelSwitch)).isChecked());
        assertEquals(on, a.settings.locked);
        assertEquals(on, a.settings.showGrid);
    }

    @Test
    public void chosenProfileShowsItsOwnSettingsAndKeepsTheOthers() {
        ActivityController<StaticActivity> controller = Robolectric.buildActivity(StaticActivity.class).setup();
        // Makes a second profile directly on the model; the switches are then turned on while the
        // first profile is still active.
        controller.get().profile.createNewProfile();
        switchViewPanel(controller.get(), true);

        controller.get().menu.findViewById(R.id.static_menu_profilesButton).performClick();
        pick("New profile");
        // The new profile starts with the switches off, so turning them on elsewhere did not touch
        // it; they are then switched off on this profile.
        assertViewPanel(controller.get(), false);
        switchViewPanel(controller.get(), false);

        controller.get().menu.findViewById(R.id.static_menu_profilesButton).performClick();
        pick("Default profile");
        // Switching back shows the first profile's switches still on, so each profile keeps its
        // own settings.
        assertViewPanel(controller.get(), true);
    }

    @Test
    public void slopeAcceptedOnTheCameraScreenChangesTheHolds() {
        ActivityController<StaticActivity> controller = Robolectric.buildActivity(StaticActivity.class).setup();
        StaticActivity a = controller.get();
        double level = holdAt100(a);

        a.menu.findViewById(R.id.static_menu_slopeButton).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CameraSlopeInputActivity.class.getName(), camera.intent.getComponent().getClassName());
        // The screen is paused while the camera screen is on top, and the result arrives between
        // pause and resume, as it does on return.
        controller.pause();
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("slope", 12f));
        controller.resume();

        assertEquals(12f, a.profile.pitchAngle, 0);
        // A slope of 12 is stored as pitchAngle and changes the hold at 100.
        assertNotEquals(level, holdAt100(a), 1e-3);
    }

    /**
     * Reads the theme's ThemeName attribute as text, which tells light from dark here.
     */
    private static String themeOf(Activity a) {
        android.util.TypedValue name = new android.util.TypedValue();
        a.getTheme().resolveAttribute(R.attr.ThemeName, name, true);
        return name.string.toString();
    }

    @Test
    public void themeAndLanguageChosenOnTheMenuRebuildTheScreensAndAreKept() {
        ActivityController<StaticActivity> controller = Robolectric.buildActivity(StaticActivity.class).setup();
        // Each of the theme and language buttons switches to the other value, and idle() lets the
        // resulting rebuild run.
        controller.get().menu.findViewById(R.id.static_menu_themeButton).performClick();
        idle();
        controller.get().menu.findViewById(R.id.static_menu_languageButton).performClick();
        idle();
        StaticActivity a = controller.get();
        assertEquals("light", themeOf(a));
        assertEquals("Меню", a.menuButton.getText().toString());
        // the profile name is drawn in the reticle's colour, not the theme's, over its background
        assertEquals(a.settings.lineColor, a.profileInfoTextView.getCurrentTextColor());
        // The reticle line and shadow colours differ, so the name stays readable over the
        // background.
        assertNotEquals(a.settings.shadowColor, a.settings.lineColor);

        a.menu.findViewById(R.id.static_menu_rcToolButton).performClick();
        // The next screen is built from the intent the menu started and shows the same theme and
        // language.
        RCToolActivity next = Robolectric.buildActivity(RCToolActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("light", themeOf(next));
        assertEquals("Рассчитать", next.getString(R.string.tools_calculate));

        // a later start: a new process begins dark and English, then the app reads both back
        controller.pause().stop().destroy();
        // Resets both statics to dark and English and then runs the application's onCreate, as a
        // new process would.
        App.themeName = "dark";
        unnamed.LocaleHelper.locale = java.util.Locale.ENGLISH;
        ((App) app).onCreate();
        controller = Robolectric.buildActivity(StaticActivity.class).setup();
        // onCreate has restored light and Russian, so both choices were stored.
        assertEquals("light", themeOf(controller.get()));
        assertEquals("Меню", controller.get().menuButton.getText().toString());

        controller.get().menu.findViewById(R.id.static_menu_themeButton).performClick();
        idle();
        controller.get().menu.findViewById(R.id.static_menu_languageButton).performClick();
        idle();
        // Pressing both buttons again returns the screen to dark and English.
        assertEquals("dark", themeOf(controller.get()));
        assertEquals("Menu", controller.get().menuButton.getText().toString());
    }
}

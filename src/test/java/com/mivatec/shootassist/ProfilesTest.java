/*
 * Drives the app's editing and import screens on a fresh Robolectric install and checks what they
 * leave on disk and in the model. Before each test, setUp mounts storage, grants the camera
 * permission and builds the model. The tests then read the model's directories, profile names and
 * active profile to check the results. The helpers act like a user: a click opens a dialog,
 * dialog() re-reads the newest one, and idle() lets the posted work finish before anything is
 * asserted. Files are read back through BulletBaseHelper or java.io rather than through the
 * screens, so each check sees what was actually written.
 */
package com.mivatec.shootassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import unnamed.Ammunition;
import unnamed.BallisticModel;
import unnamed.BulletBaseHelper;
import unnamed.NameRankPair;
import unnamed.RankedName;
import unnamed.Units;
import unnamed.ZipHelper;

/**
 * The profile editor, the bullet base, the scope editor, the work folder import and the camera
 * slope screen, each driven through its own controls on a new install.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

    private Application app;
    /**
     * Replaced in setUp before every test by BallisticModel.initialize, so no test sees another's
     * profiles or bases.
     */
    private BallisticModel model;

    @Before
    public void setUp() {
        // Spinners report a selection once it changes, as on a device, not on every setSelection.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // Storage is mounted and the permissions granted before initialize runs, so the model
        // starts with them already in place.
        app = RuntimeEnvironment.getApplication();
        HostDevice.mountStorage(app, "android.permission.CAMERA");
        model = BallisticModel.initialize(app);
    }

    @After
    public void tearDown() {
        // System properties are shared by the whole JVM, so the flag is cleared to keep it from
        // reaching other test classes.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private static void idle() {
        // Moves the main looper clock forward 100 ms and runs every task due by then, including
        // delayed posts from click handlers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static Dialog dialog() {
        // Re-read on every call, so after a click that opens a new dialog the next call returns
        // the new one, not the one that was tapped.
        return ShadowDialog.getLatestDialog();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Taps row position of the list, with a real row view as a touch would give. */
    private static void tap(ListView list, int position) {
        // A null convertView makes the adapter inflate a new row, so the item listener gets a real
        // view and the position also serves as the id.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        idle();
    }

    private static void tapOption(int position) {
        // The options list inside the newest dialog; the positions follow its menu order, as the
        // calls in the tests mark (1 edit, 4 copy to another base or send, 5 copy to the profile).
        tap((ListView) dialog().findViewById(R.id.listView1), position);
    }

    private static int indexOfBullet(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A linear scan comparing Ammunition.name exactly; -1 is returned when no row has that
            // name.
            if (((Ammunition) list.getAdapter().getItem(i)).name.equals(name)) return i;
        }
        return -1;
    }

    private static void answerSaveDialog(boolean yes) {
        // Save prompts and import confirmations both use the yes and no buttons that carry the
        // delete-profile ids.
        dialog().findViewById(yes ? R.id.dialog_delete_profile_yes_button : R.id.dialog_delete_profile_no_button).performClick();
        idle();
    }

    private void nameBase(BulletBaseActivity base, int option, String name) {
        // Opens the base menu, picks the option, then types into the string-input dialog that
        // option opens. The tests use 0 to make an empty base and 2 to clone the selected one.
        base.findViewById(R.id.baseOptionsButton).performClick();
        tapOption(option);
        type(dialog().getWindow().getDecorView(), R.id.dialog_string_input_EditText, name);
        dialog().findViewById(R.id.dialog_string_input_acceptButton).performClick();
        idle();
    }

    private static ArrayList<Ammunition> bulletsOf(File base, int rank) {
        // A new helper per call reads the file straight from disk. The rank must match the base's
        // kind: 1 for a profile's base, 3 for a custom one and 5 for a built-in one, as these
        // tests use them.
        return new BulletBaseHelper(RuntimeEnvironment.getApplication(), base.getAbsolutePath(), rank).readAllBullets();
    }

    @Test
    public void editedProfileIsSavedAppliedAndChangesTheTrajectory() {
        // The drop at three times the zero range is captured before editing, so a change in
        // velocity must show up there.
        double zero = model.activeProfile.zeroRange;
        double dropBefore = model.getTrajectoryDrop(3 * zero);

        ProfileActivity editor = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        editor.profileNameEditText.setText("Field");
        editor.velocityEditText.setText("150");
        // Leaving an edited form brings up the save prompt; answering yes saves the profile and
        // ends the editor.
        editor.onBackPressed();
        answerSaveDialog(true);

        assertTrue(editor.isFinishing());
        assertEquals("Field", model.activeProfile.name);
        assertEquals("Field", model.activeProfileName);
        assertEquals(Units.parseFeetToMeters("150"), model.activeProfile.velocity, 1e-9);
        // Renaming saves under the new name and removes the old profile folder; the new folder
        // holds a base named after the profile.
        assertFalse(new File(model.profilesDir, "Default profile").exists());
        assertTrue(new File(new File(model.profilesDir, "Field"), "Field.db").isFile());
        // The trajectory is recalculated and its cache rebuilt before sampling, so the drop comes
        // from the edited profile.
        model.recalcBallistics();  // as the trajectory screens do when they start
        model.initCache();
        assertNotEquals(dropBefore, model.getTrajectoryDrop(3 * zero), 0.01);
        // At the zero range the drop must stay within 0.05 of zero after the velocity changes.
        assertEquals(0, model.getTrajectoryDrop(zero), 0.05);
    }

    @Test
    public void bulletIsEditedCopiedSharedAndLoadedIntoTheProfile() {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.bulletBaseButton).performClick();
        dialog().findViewById(R.id.bulletBaseButton).performClick();
        // The profile's bullet dialog starts the base screen for a result, and its intent is
        // reused so the screen opens as the profile would open it.
        Intent toBase = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(BulletBaseActivity.class.getName(), toBase.getComponent().getClassName());

        BulletBaseActivity base = Robolectric.buildActivity(BulletBaseActivity.class, toBase).setup().get();
        // The screen opens on the built-in Pellets base at rank 5.
        assertEquals(new RankedName("Pellets", 5), base.baseSpinner.getSelectedItem());
        // The built-in base is cloned into an editable one, then an empty base is made beside it.
        nameBase(base, 2, "Mine");
        // The clone comes out as a custom base at rank 3 and becomes the selection.
        assertEquals(new RankedName("Mine", 3), base.baseSpinner.getSelectedItem());
        nameBase(base, 0, "Spare");
        base.baseSpinner.setSelection(base.bulletBases.indexOf(new RankedName("Mine", 3)));
        // With real spinner selection on, setSelection only reports the change once the looper
        // runs.
        idle();
        // The clone carries the three bullets of Pellets.
        assertEquals(3, base.visibleBullets.size());

        tap(base.bulletsListView, 0);
        tapOption(1);  // edit
        View edit = dialog().getWindow().getDecorView();
        type(edit, R.id.bulletEditor_nameEditText, "Match");
        type(edit, R.id.bulletEditor_bcEditText, "");
        edit.findViewById(R.id.bulletEditor_acceptButton).performClick();
        // An empty ballistic coefficient is refused and the editor stays open, so the same views
        // can be refilled.
        assertTrue(dialog().isShowing());
        type(edit, R.id.bulletEditor_bcEditText, "0.04");
        edit.findViewById(R.id.bulletEditor_acceptButton).performClick();
        idle();
        int match = indexOfBullet(base.bulletsListView, "Match");
        assertTrue(match >= 0);

        tap(base.bulletsListView, match);
        tapOption(4);  // copy to another base: the list holds Spare and Pellets
        // Row 0 of the target list is Spare, so the bullet goes to Spare.db, which was empty
        // before.
        tap((ListView) dialog().findViewById(R.id.listView1), 0);
        ArrayList<Ammunition> spare = bulletsOf(new File(model.customBulletsDir, "Spare.db"), 3);
        assertEquals(1, spare.size());
        assertEquals("Match", spare.get(0).name);
        assertEquals(0.04, spare.get(0).ballisticCoefficient, 1e-9);

        tap(base.bulletsListView, match);
        tapOption(5);  // copy to the current profile

        base.findViewById(R.id.baseOptionsButton).performClick();
        tapOption(4);  // send the base
        // Sending wraps ACTION_SEND in a chooser started for a result. The stream is a content URI
        // from the app's file provider, and querying it must report Mine.db's name and byte size.
        Intent chooser = shadowOf(base).getNextStartedActivityForResult().intent;
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.mivatec.shootassist.fileprovider", uri.getAuthority());
        try (Cursor shared = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(shared.moveToFirst());
            assertEquals("Mine.db", shared.getString(shared.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(new File(model.customBulletsDir, "Mine.db").length(), shared.getLong(shared.getColumnIndex(OpenableColumns.SIZE)));
        }
        base.onBackPressed();

        profile.findViewById(R.id.bulletBaseButton).performClick();
        ListView bullets = (ListView) dialog().findViewById(R.id.bulletsListView);
        // The earlier copy put Match into the profile's own base, which the profile's bullet
        // dialog lists.
        tap(bullets, indexOfBullet(bullets, "Match"));
        tapOption(0);  // load
        // Loading fills the form, with the name shown as "Generic Match" and the coefficient as
        // typed.
        assertEquals("Generic Match", profile.bulletNameEditText.getText().toString());
        assertEquals("0.04", profile.bcEditText.getText().toString());
    }

    @Test
    public void editedScopeIsSavedAsCustomAndChosen() {
        // The width of the shipped base reticle, checked first so the later switch to Hunting is
        // seen to replace it.
        assertEquals(2, model.staticSettings.lineWidth);  // the shipped base reticle
        ScopeEditorActivity editor = Robolectric.buildActivity(ScopeEditorActivity.class).setup().get();
        type(editor.getWindow().getDecorView(), R.id.scopeNameEditText, "Hunting");
        type(editor.getWindow().getDecorView(), R.id.magnificationMinEditText, "3");
        editor.onBackPressed();
        answerSaveDialog(true);

        assertTrue(editor.isFinishing());
        Intent result = shadowOf(editor).getResultIntent();
        assertEquals("Hunting", result.getStringExtra("name"));
        // The editor returns the saved name and type 1, the pair that setActiveReticle2 takes to
        // select the custom scope.
        assertEquals(1, result.getIntExtra("type", -1));
        assertTrue(new File(model.customReticlesDir, "Hunting.aret").isFile());

        assertTrue(model.setActiveReticle2(new NameRankPair(result.getStringExtra("name"), result.getIntExtra("type", -1))));
        assertEquals("Hunting", model.staticSettings.reticleName);
        // After selection the rangefinder pitch equals the minimum magnification that was typed,
        // 3, and the scope's nine elevation markers are loaded.
        assertEquals(3f, model.rangefinderState.pitch, 0);
        assertEquals(9, model.elevationMarkers.size());

        // The profile's own copy renamed to a name that cannot be written stays as it was.
        model.setReticleToActiveProfile2(new NameRankPair("Hunting", 1));
        File profileScope = new File(new File(model.profilesDir, model.activeProfile.name), "Hunting.aret");
        editor = Robolectric.buildActivity(ScopeEditorActivity.class).setup().get();
        // A slash makes the name unusable as a file name, so the save is refused, the editor stays
        // open and the profile's copy is left as it was.
        type(editor.getWindow().getDecorView(), R.id.scopeNameEditText, "Hunting/2");
        editor.onBackPressed();
        answerSaveDialog(true);
        assertFalse(editor.isFinishing());
        assertTrue(profileScope.isFile());
    }

    @Test
    public void zippedWorkFolderIsImported() throws Exception {
        // createNewProfile returns an index into profileNames, so this profile exists only in the
        // work folder before it is zipped.
        String name = model.profileNames.get(model.createNewProfile());
        File archive = new File(app.getCacheDir(), "backup.awda");
        ZipHelper.zipProfile(model.workDir, archive, model.workDir.getName());
        // AsyncTasks then run at once on the calling thread, so the import has finished by the
        // time the dialog answer returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // A cut-off archive is refused before the work folder is deleted.
        byte[] whole = Files.readAllBytes(archive.toPath());
        File broken = new File(app.getCacheDir(), "broken.awda");
        // The first half of the archive's bytes makes a cut-off file.
        Files.write(broken.toPath(), Arrays.copyOf(whole, whole.length / 2));
        Robolectric.buildActivity(DataImportActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(broken))).setup();
        answerSaveDialog(true);
        assertEquals(app.getString(R.string.message_profile_editor_incorrect_data), ShadowToast.getTextOfLatestToast());
        // The profile is still there after the refused import, so nothing was deleted.
        assertTrue(new File(new File(model.profilesDir, name), name + ".abpr").isFile());

        model.deleteProfileDir2(name);
        // Reloading the names confirms the profile is gone before the full archive is imported.
        model.loadBallisticProfileNames();
        assertFalse(model.profileNames.contains(name));

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(archive));
        Activity importer = Robolectric.buildActivity(DataImportActivity.class, view).setup().get();
        answerSaveDialog(true);

        assertTrue(importer.isFinishing());
        assertTrue(model.profileNames.contains(name));
        assertTrue(new File(new File(model.profilesDir, name), name + ".abpr").isFile());
        // After the import the first profile name becomes the active profile.
        assertEquals(model.profileNames.get(0), model.activeProfile.name);
    }

    @Test
    public void cameraSlopeScreenReturnsTheSlope() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // Started for a result from a plain activity with request code 7. Building the slope
        // screen from the captured intent gives it a caller to return to.
        caller.startActivityForResult(new Intent(caller, CameraSlopeInputActivity.class), 7);
        Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
        CameraSlopeInputActivity slope = Robolectric.buildActivity(CameraSlopeInputActivity.class, started).setup().get();

        model.pitchAngle = 12.5f;  // as the orientation listener sets it
        // One draw is made with the pitch in place before accepting, as a frame would be drawn on
        // a device.
        slope.overlay.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        slope.acceptButton.performClick();

        assertTrue(slope.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(slope).getResultCode());
        // The pitch comes back unchanged as the float extra "slope", with RESULT_OK.
        assertEquals(12.5f, shadowOf(slope).getResultIntent().getFloatExtra("slope", 0), 0);
    }

    @Test
    public void emptyNamesAreRefused() {
        // A bullet base needs a name.
        Intent intent = new Intent(app, BulletBaseActivity.class).putExtra("mode", 0);
        BulletBaseActivity base = Robolectric.buildActivity(BulletBaseActivity.class, intent).setup().get();
        // A blank name counts as empty. The refusal leaves only the built-in base in the spinner
        // list.
        nameBase(base, 0, "  ");
        assertEquals(app.getString(R.string.message_wrong_bullet_base_name), ShadowToast.getTextOfLatestToast());
        assertEquals(1, base.bulletBases.size());

        // A bullet needs a name: nothing is written.
        nameBase(base, 2, "Mine");
        tap(base.bulletsListView, 0);
        tapOption(1);
        View edit = dialog().getWindow().getDecorView();
        type(edit, R.id.bulletEditor_nameEditText, "");
        edit.findViewById(R.id.bulletEditor_acceptButton).performClick();
        assertEquals(app.getString(R.string.message_wrong_bullet_name), ShadowToast.getTextOfLatestToast());
        // The refused edit leaves the clone's first bullet under its original name on disk.
        assertEquals("Domed 4.5 0.53 g", bulletsOf(new File(model.customBulletsDir, "Mine.db"), 3).get(0).name);

        // A profile needs a bullet name: the form is refused and the profile stays.
        ProfileActivity editor = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        editor.bulletNameEditText.setText(" ");
        editor.velocityEditText.setText("150");
        editor.onBackPressed();
        // Going back does not set editedProfile; the save answer still gets the refusal toast.
        assertNull(editor.editedProfile);
        answerSaveDialog(true);
        assertEquals(app.getString(R.string.message_profile_editor_incorrect_data), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        // The active profile keeps its velocity, so the refused form changed nothing.
        assertNotEquals(Units.parseFeetToMeters("150"), model.activeProfile.velocity, 1e-9);
    }

    @Test
    public void profileEditorRefusesBadNamesAndValuesAndKeepsTheProfile() {
        model.createNewProfile();  // "New profile" beside the active one
        // Each row gives a profile name, a velocity and the toast it must cause: a name with a
        // slash, a name already taken, and a zero velocity, whose message names the velocity field
        // after a colon and line break.
        String[][] cases = {
                {"a/b", "150", app.getString(R.string.message_profile_editor_wrong_profilename)},
                {"New profile", "150", app.getString(R.string.message_profile_editor_already_exists)},
                {"Field", "0", app.getString(R.string.message_profile_editor_incorrect_data) + ":\n" + app.getString(R.string.velocity)},
        };
        for (String[] c : cases) {
            ProfileActivity editor = Robolectric.buildActivity(ProfileActivity.class).setup().get();
            editor.profileNameEditText.setText(c[0]);
            editor.velocityEditText.setText(c[1]);
            editor.onBackPressed();
            answerSaveDialog(true);
            // The profile name is passed as the assertion message, so a failure shows which row
            // broke.
            assertEquals(c[0], c[2], ShadowToast.getTextOfLatestToast());
            assertFalse(c[0], editor.isFinishing());
            assertEquals("Default profile", model.activeProfile.name);
        }
        assertFalse(new File(model.profilesDir, "Field").exists());
    }

    @Test
    public void discardingTheProfileRestoresItsBulletBaseAndLeftTwistSurvivesSaving() {
        File db = new File(new File(model.profilesDir, "Default profile"), "Default profile.db");
        // Writes the active profile's bullet into its base at rank 1, so the base starts with one
        // bullet.
        new BulletBaseHelper(app, db.getAbsolutePath(), 1).updateBulletFromBallisticProfile(model.activeProfile);
        ProfileActivity editor = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        editor.findViewById(R.id.bulletBaseButton).performClick();
        // Adding a bullet writes it to disk at once, making two before any save is chosen.
        dialog().findViewById(R.id.addBulletButton).performClick();
        assertEquals(2, bulletsOf(db, 1).size());
        editor.onBackPressed();
        // Answering no discards the form and also takes the base back to its single bullet.
        answerSaveDialog(false);
        assertTrue(editor.isFinishing());
        assertEquals(1, bulletsOf(db, 1).size());

        // Saving twice with left twist shows that reopening a left-hand profile and saving again
        // keeps the rate negative.
        for (String velocity : new String[] {"150", "160"}) {
            editor = Robolectric.buildActivity(ProfileActivity.class).setup().get();
            editor.twistDirectionSpinner.setSelection(0);  // left
            editor.velocityEditText.setText(velocity);
            editor.onBackPressed();
            answerSaveDialog(true);
            assertTrue(model.activeProfile.twistRate < 0);
        }
    }

    @Test
    public void builtInBasesAreNotEditedAndImportedFilesNeverOverwrite() throws Exception {
        Intent intent = new Intent(app, BulletBaseActivity.class).putExtra("mode", 0);
        BulletBaseActivity base = Robolectric.buildActivity(BulletBaseActivity.class, intent).setup().get();
        tap(base.bulletsListView, 0);
        tapOption(1);
        // A built-in base refuses editing with a toast and opens no editor.
        assertEquals(app.getString(R.string.message_you_cannot_change_builtin_bases), ShadowToast.getTextOfLatestToast());
        tap(base.bulletsListView, 0);
        tapOption(3);
        // Option 3 on a built-in bullet leaves Pellets.db with its three bullets.
        assertEquals(3, bulletsOf(new File(model.bulletsBaseDir, "Pellets.db"), 5).size());

        File scope = new File(app.getCacheDir(), "Mine.aret");
        BallisticModel.copyFile(new File(model.reticlesBaseDir, "MilDot Classic.aret"), scope);
        // The same scope file is imported twice. The second copy takes a "-2" suffix instead of
        // replacing the first, and the importer finishes each time.
        for (String expected : new String[] {"Mine.aret", "Mine-2.aret"}) {
            Activity importer = Robolectric.buildActivity(DataImportActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.fromFile(scope))).setup().get();
            assertTrue(importer.isFinishing());
            assertTrue(expected, new File(model.customReticlesDir, expected).isFile());
        }
        Activity importer = Robolectric.buildActivity(DataImportActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(app.getCacheDir(), "notes.txt")))).setup().get();
        assertTrue(importer.isFinishing());
        // An unsupported extension ends the importer with a toast.
        assertEquals(app.getString(R.string.message_import_file_type_not_support), ShadowToast.getTextOfLatestToast());
    }
}

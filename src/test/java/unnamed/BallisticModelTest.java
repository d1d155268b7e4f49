/*
 * Runs BallisticModel against Robolectric's application with storage mounted. It covers first-run
 * setup, zeroing, saving and renaming a profile, creating, duplicating and deleting profiles,
 * start-up recovery, roll caching, the shipped bullet base and JSON key mapping. Each test builds
 * its model with initialize. A restart is modelled by calling initialize again on the same
 * storage, so every change must round-trip through files.
 */
package unnamed;

import com.mivatec.shootassist.HostDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The model as the screens drive it, on a new install with external storage granted: its work
 * folders, default profile, trajectory, saved profiles and settings, and the shipped bullet base.
 */
@RunWith(RobolectricTestRunner.class)
public class BallisticModelTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Mounted before initialize, so the model places its work folder under externalWorkDir,
        // which the first test checks.
        HostDevice.mountStorage(app);
    }

    @Test
    public void newInstallMakesFoldersDefaultProfileAndReticle() {
        BallisticModel m = BallisticModel.initialize(app);

        assertEquals(BallisticModel.externalWorkDir(app), m.workDir);
        for (File dir : new File[] {m.profilesDir, m.customDragsDir, m.customBulletsDir, m.customReticlesDir}) {
            assertTrue(dir.toString(), dir.isDirectory());
        }
        assertEquals(Arrays.asList("Default profile"), m.profileNames);
        File profileDir = new File(m.profilesDir, "Default profile");
        assertTrue(new File(profileDir, "Default profile.abpr").isFile());
        assertTrue(new File(profileDir, "G1.drag").isFile());
        assertEquals("Default profile", m.activeProfile.name);
        assertEquals("G1", m.activeProfile.dragFunc);

        // The shipped reticle: MOA clicks of 0.25 and marks from -4 to 4 mil on each axis.
        assertEquals("MilDot Classic", m.staticSettings.reticleName);
        assertEquals(0.25, m.verticalClickValue, 1e-9);
        // Marks from -4 to 4 in whole steps give nine on each axis.
        assertEquals(9, m.elevationMarkers.size());
        assertEquals(9, m.windageMarkers.size());
    }

    @Test
    public void recalcBallisticsGivesTrajectoryZeroedAtZeroRange() {
        BallisticModel m = BallisticModel.initialize(app);
        m.recalcBallistics();

        double zero = m.activeProfile.zeroRange;
        // The bore must point up to meet the sight line. The drop is then about zero at zeroRange
        // and clearly off it at twice that range.
        assertTrue(m.elevationCorrection > 0);
        assertEquals(0, m.getTrajectoryDrop(zero), 0.05);
        assertTrue(Math.abs(m.getTrajectoryDrop(2 * zero)) > 1);
        // Flight time to the zero exceeds range / muzzle velocity because the bullet slows down.
        assertTrue(m.getTimeAt(zero) > zero / m.activeProfile.velocity);
    }

    @Test
    public void changedProfileAndSettingsAreReadBackAfterRestart() {
        BallisticModel m = BallisticModel.initialize(app);
        // What the profile editor does on accept: save and rename, write its bullet base, switch.
        BallisticProfile edited = new BallisticProfile(m.activeProfile);
        edited.name = "Field";
        edited.velocity = 290;
        edited.ballisticCoefficient = 0.028;
        edited.mass = 0.88;
        edited.zeroRange = 30;
        assertTrue(m.refreshProfile2(m.activeProfile, edited));
        File base = new File(new File(m.profilesDir, "Field"), "Field.db");
        // The bullet base is written into the renamed folder's Field.db.
        new BulletBaseHelper(app, base.getAbsolutePath(), 1).updateBulletFromBallisticProfile(edited);
        m.setActiveBallisticProfile2("Field");
        m.tablesSettings.distanceEnd = 80;
        m.saveSettingsToFile2(m.tablesSettings, ".tables");

        // The second initialize reads everything back from disk, including the ".tables" file
        // saved just above.
        m = BallisticModel.initialize(app);

        assertEquals(Arrays.asList("Field"), m.profileNames);
        BallisticProfile p = m.activeProfile;
        assertEquals("Field", p.name);
        assertEquals(290, p.velocity, 1e-9);
        assertEquals(0.028, p.ballisticCoefficient, 1e-9);
        assertEquals(0.88, p.mass, 1e-9);
        assertEquals(30, p.zeroRange, 1e-6);
        // The drag now comes from the bullet, which carries the G1 table.
        assertEquals(3, p.dragFuncType);
        assertTrue(m.dragMachTable.length > 10);
        assertEquals(80, m.tablesSettings.distanceEnd, 0);

        // Saved again, the profile writes the bullet's table into its folder, which reads back whole.
        new BulletBaseHelper(app, base.getAbsolutePath(), 1).updateBulletFromBallisticProfile(p);
        double[] g1 = BallisticModel.loadDragCurve2(new File(m.dragsBaseDir, "G1.drag")).get(0);
        double[] copy = BallisticModel.loadDragCurve2(new File(new File(m.profilesDir, "Field"), p.dragFunc + ".drag")).get(0);
        assertEquals(g1.length, copy.length);
        // Only the length and the first Mach value are compared to confirm the copied curve.
        assertEquals(g1[0], copy[0], 1e-6);
    }

    @Test
    public void secondProfileIsCreatedDuplicatedAndDeleted() {
        BallisticModel m = BallisticModel.initialize(app);

        // createNewProfile returns an index into profileNames.
        String name = m.profileNames.get(m.createNewProfile());
        m.setActiveBallisticProfile2(name);
        m.staticSettings.magnification = 2.5f;
        m.saveSettingsToFile2(m.staticSettings, ".static");
        m.duplicateActiveProfile();

        // Duplicating the active profile appends "-2" to its name and lists the copy last.
        String copy = name + "-2";
        assertEquals(Arrays.asList("Default profile", name, copy), m.profileNames);
        m.setActiveBallisticProfile2(copy);
        assertEquals(copy, m.activeProfile.name);
        // The static settings saved before duplicating carry over into the copy.
        assertEquals(2.5f, m.staticSettings.magnification, 0);

        m.deleteProfileDir2(copy);
        // Names are reloaded after the delete so profileNames reflects the folders now on disk.
        m.loadBallisticProfileNames();
        assertEquals(Arrays.asList("Default profile", name), m.profileNames);
        assertFalse(new File(m.profilesDir, copy).exists());
    }

    @Test
    public void startWhoseActiveProfileFolderIsGoneOpensTheRemainingProfile() {
        BallisticModel m = BallisticModel.initialize(app);
        String name = m.profileNames.get(m.createNewProfile());
        m.setActiveBallisticProfile2(name);
        // The active profile's folder is removed behind the model's back, so the next start must
        // fall back.
        m.deleteRecursive2(new File(m.profilesDir, name));

        m = BallisticModel.initialize(app);

        assertEquals("Default profile", m.activeProfile.name);
        // The fallback also brings back the default reticle setting.
        assertEquals("MilDot Classic", m.staticSettings.reticleName);
    }

    @Test
    public void mirroredRollPastAHalfTurnSharesTheBucketOfItsTwin() {
        BallisticModel m = BallisticModel.initialize(app);
        m.dynamicSettings.mirrored = true;
        m.setWindSpeed(5);
        m.setRoll(-170);
        TrajectoryData twin = m.getCachedState();
        // Roll angles of -170° and 190° differ by a full turn. With mirroring on, both must map to
        // the very same cached trajectory object, which assertSame checks by identity.
        m.setRoll(190);

        assertSame(twin, m.getCachedState());
    }

    @Test
    public void shippedBulletBaseIsListedAndRead() {
        BallisticModel m = BallisticModel.initialize(app);

        // The base's name is paired with the number 5, the same value given to the helper's
        // constructor below.
        ArrayList<RankedName> bases = BulletBaseHelper.listBulletBases(m);
        assertEquals(Arrays.asList(new RankedName("Pellets", 5)), bases);
        File file = new File(m.bulletsBaseDir, "Pellets.db");
        Ammunition first = new BulletBaseHelper(app, file.getAbsolutePath(), 5).readAllBullets().get(0);
        assertEquals(0.021, first.ballisticCoefficient, 1e-9);
        assertEquals(280, first.velocity, 1e-9);
        assertEquals("G1", first.dragFunc);
    }

    @Test
    public void jsonKeysComeFromSettingKeyAndJsonField() {
        JsonCodec json = new JsonCodec();

        // Keys are short codes rather than field names: RangeSettings writes its default 150.0
        // under "t2", and AssistSettings writes 20.0 under "d5".
        String range = json.toJson(new RangeSettings());
        assertTrue(range, range.contains("\"t2\":150.0"));
        assertTrue(json.toJson(new AssistSettings()).contains("\"d5\":20.0"));
        // The anonymous TypeCapture subclass supplies the generic type, and the keys v, bc and vt
        // map to velocity, ballisticCoefficient and velocityTable.
        BallisticProfile p = (BallisticProfile) json.fromJson("{\"v\":300,\"bc\":0.05,\"vt\":[1,2]}",
                new TypeCapture<BallisticProfile>() {}.type);
        assertEquals(300, p.velocity, 0);
        assertEquals(0.05, p.ballisticCoefficient, 0);
        assertEquals(2, p.velocityTable.length);
    }
}

package com.mivatec.shootassist;
import static org.robolectric.Shadows.shadowOf;
import android.app.Application;
import android.os.Environment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import unnamed.BallisticModel;
@RunWith(RobolectricTestRunner.class)
public class ScratchSmokeTest {
    @Test public void smoke() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE","android.permission.READ_EXTERNAL_STORAGE");
        BallisticModel.initialize(app).recalcBallistics();
        Class<?>[] cs = {Lab1Activity.class, Lab2Activity.class, BCTool2Activity.class, BCToolActivity.class, RCToolActivity.class, TableActivity2.class, DynamicActivity.class, UDRLActivity.class, ProfileActivity.class, BulletBaseActivity.class, ScopeEditorActivity.class, CameraSlopeInputActivity.class, ExternalDevicesActivity.class, InfoActivity.class};
        for (Class<?> c : cs) {
            try { Robolectric.buildActivity((Class<android.app.Activity>) c).setup().pause().stop().destroy(); System.err.println("SMOKE OK " + c.getSimpleName()); }
            catch (Throwable t) { System.err.println("SMOKE FAIL " + c.getSimpleName() + " " + t); t.printStackTrace(); }
        }
    }
}

package com.mivatec.shootassist;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

/** What a device has and Robolectric's install lacks, for the tests and the start command. */
public final class HostDevice {

    private HostDevice() {
    }

    /** Shared storage mounted, its permissions and the given ones granted by the user. */
    public static void mountStorage(Application app, String... permissions) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE");
        shadowOf(app).grantPermissions(permissions);
    }

    /**
     * A signing certificate, which every installed app has and AppSecurityGuard reads. It is not
     * the app's, so the signature check still refuses.
     */
    public static void installCertificate(Application app) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{1, 2, 3})};
    }
}

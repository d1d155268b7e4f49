/*
 * Launches the app's launcher activity in a landscape, extra-high-density configuration with
 * native graphics, draws its decor view into a bitmap and saves the bitmap as a PNG. HostDevice
 * prepares the certificate and storage on the application before the activity is built, so both
 * are in place when its creation runs. The launch intent comes from the package manager, and its
 * component names the class to build.
 */
package com.mivatec.shootassist;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;


import java.io.File;
import java.io.FileOutputStream;

/**
 * The program's start under Robolectric, its host here (README.md): launches the manifest's
 * launcher activity and writes a PNG of its window to target/screen.png. Not part of the test run;
 * `mvn -B test -Dtest=StartProgram` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w731dp-h411dp-land-xhdpi")
public class StartProgram {

    @Test
    public void start() throws Exception {
        HostDevice.installCertificate(RuntimeEnvironment.getApplication());
        HostDevice.mountStorage(RuntimeEnvironment.getApplication());
        // Returns null when the package has no launcher entry, and the next statement then fails
        // with a NullPointerException.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();

        View window = activity.getWindow().getDecorView();
        // Sized to the laid-out decor view; createBitmap throws if either side is zero, so the
        // setup chain must have laid the window out by now.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory; FileOutputStream throws if that
        // directory does not exist.
        File png = new File("target", "screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + launcher.getName() + ", window written to " + png.getAbsolutePath());
    }
}

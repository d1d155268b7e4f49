/*
 * Application subclass that holds app-wide static state: the theme name, which is read from the
 * "LangPref" preferences at startup and applied by activities before they inflate views, and the
 * system auto-rotate setting. It wraps its base context through LocaleHelper for language. It also
 * replaces the default uncaught-exception handler with one that records out-of-memory crashes and
 * then forwards every exception to the handler that was installed before it.
 */
package com.mivatec.shootassist;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.provider.Settings;
import android.util.TypedValue;

import unnamed.DebugFlagNotifier;
import unnamed.LocaleHelper;
import unnamed.LogHelper;
import unnamed.Units;

public class App extends Application {

    public static int autoRotation;
    public static int rotationLockFlag;
    /**
     * Defaults to "dark" until onCreate replaces it with the stored "theme" value; applyTheme and
     * recreateIfThemeChanged both read it.
     */
    public static String themeName = "dark";

    public static Context getAppContext() {
        return Units.appContext;
    }

    /**
     * Only "light" selects the light style; "dark" and any other stored value fall back to the
     * dark theme. Activities here call it before super.onCreate so the style is in place when
     * their layout is inflated.
     */
    public static void applyTheme(Activity a) {
        if (themeName.equals("dark"))
            a.setTheme(R.style.Theme_AssistDarkTheme);
        else if (themeName.equals("light"))
            a.setTheme(R.style.Theme_AssistLightTheme);
        else
            a.setTheme(R.style.Theme_AssistDarkTheme);
    }


    public static void recreateIfThemeChanged(Activity a) {
        TypedValue typedValue = new TypedValue();
        // Reads the ThemeName attribute of the theme the activity was created with; if it differs
        // from themeName, the preference changed after creation and the activity is rebuilt under
        // the new style.
        a.getTheme().resolveAttribute(R.attr.ThemeName, typedValue, true);
        if (!typedValue.string.toString().equals(App.themeName))
            a.recreate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleHelper.wrapContext(this);
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.wrapContext(base));
    }

    /**
     * Holds whatever handler was the default before onCreate installed crashReportHandler, so that
     * handler still runs for every crash.
     */
    private static Thread.UncaughtExceptionHandler defaultCrashHandler;

    // remembers an out-of-memory crash, then hands over to the default handler
    private static Thread.UncaughtExceptionHandler crashReportHandler = new Thread.UncaughtExceptionHandler() {
        public final void uncaughtException(Thread t, Throwable e) {
            if ((e instanceof OutOfMemoryError)) {
                SharedPreferences pref = App.getAppContext().getSharedPreferences("MyPref", 0);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("last_crash", "OOME");
                // commit writes synchronously, so the marker is stored before the forwarded
                // handler, which normally ends the process, gets control.
                editor.commit();
            }
            defaultCrashHandler.uncaughtException(t, e);
        }
    };


    @Override
    public void onCreate() {
        super.onCreate();

        LogHelper.appContext = this.getApplicationContext();

        // The previous handler must be captured before the replacement is installed, or the
        // forwarding call would reach the replacement itself.
        defaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(crashReportHandler);

        LocaleHelper.loadLanguage(this);

        SharedPreferences p = getSharedPreferences("LangPref", Context.MODE_PRIVATE);
        String theme = p.getString("theme", "dark");
        themeName = theme;

        DebugFlagNotifier.notifyIfDebuggable(this);

        try {
            // If the setting cannot be read, the exception is swallowed and autoRotation keeps its
            // earlier value, 0 on a fresh start.
            autoRotation = Settings.System.getInt(this.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
        } catch (Exception e) {

        }

    }


}

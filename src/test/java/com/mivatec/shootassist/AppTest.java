/*
 * Checks under Robolectric that the application object is App and that its static themeName
 * follows the theme kept in LangPref, defaulting to dark.
 */
package com.mivatec.shootassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void appStartsAndReadsItsThemeNameFromLangPref() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof App);
        assertEquals("dark", App.themeName);

        // commit writes before returning, so the second onCreate reads light.
        app.getSharedPreferences("LangPref", Context.MODE_PRIVATE).edit().putString("theme", "light").commit();
        app.onCreate();
        assertEquals("light", App.themeName);
    }
}

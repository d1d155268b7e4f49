/*
 * Checks that the main screen's start reads the shared-preference flags for automatic rangefinder
 * connection and speech, and starts the matching services only when the stored settings allow it.
 * Each test writes its preferences before building the activity. It then reads the queue of
 * started services from the application's shadow.
 */
package com.mivatec.shootassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;

import com.mivatec.shootassist.Services.MTCRangefinderService;
import com.mivatec.shootassist.Services.UtteranceService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The devices screen's "connect on start" and "speak on start" settings, as the main screen reads
 * them when it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class StaticActivityStartTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        HostDevice.mountStorage(app);
        HostDevice.installCertificate(app);
    }

    @Test
    public void startConnectsTheDefaultRangefinderAndStartsSpeechWhenSetToOnStart() {
        // commit() writes synchronously, so the values are stored before the activity is created
        // and reads them.
        app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
                .putBoolean("auto_rf_connect", true).putBoolean("auto_utt_start", true)
                .putString("default_rf_type", "MTC Rapier").putString("default_rf_address", "00:11:22:33:44:55")
                .commit();
        Robolectric.buildActivity(StaticActivity.class).setup();
        // getNextStartedService removes the intent it returns, so these two calls also fix the
        // order: rangefinder service first, speech service second.
        assertEquals(MTCRangefinderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(UtteranceService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void startWithoutAStoredRangefinderAddressConnectsNothing() {
        // No address key and no speech flag are stored, so a null from the queue shows that
        // neither service was started.
        app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
                .putBoolean("auto_rf_connect", true).putString("default_rf_type", "MTC Rapier").commit();
        Robolectric.buildActivity(StaticActivity.class).setup();
        assertNull(shadowOf(app).getNextStartedService());
    }
}

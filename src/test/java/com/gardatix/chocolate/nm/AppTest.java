/*
 * Checks three effects of the app's startup code under Robolectric. The default uncaught-exception
 * handler asks the JVM to exit with status 2. The serif typeface resolves to the bundled
 * roboto.ttf. A stored language preference replaces the resource locale when the configuration
 * changes.
 */
package com.gardatix.chocolate.nm;

import android.app.Application;
import android.content.res.Configuration;
import android.graphics.Typeface;

import com.gardatix.chocolate.nm.nologic.Constants;
import com.gardatix.chocolate.nm.nologic.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void anUncaughtExceptionEndsTheProcessWithStatus2() {
        // trapExit turns the System.exit call into a caught SecurityException and returns the
        // status it asked for, so the test JVM keeps running.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        int status = TestSupport.trapExit(() -> handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom")));
        assertEquals(2, status);
    }

    @Test
    public void theSerifFontIsTheBundledOne() {
        assertEquals("roboto.ttf", shadowOf(Typeface.SERIF).getFontDescription().getFamilyName());
    }

    @Test
    @Config(qualifiers = "fr")
    public void theSavedLanguageIsAppliedOnAConfigurationChange() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("fr", app.getResources().getConfiguration().locale.getLanguage());
        // The fr qualifier starts the locale at fr; storing 11 and then delivering a copy of the
        // configuration must switch it to en.
        PreferenceStore.getInstance(app).putInt(Constants.APP_LANGUAGE_KEY, 11);
        app.onConfigurationChanged(new Configuration(app.getResources().getConfiguration()));
        assertEquals("en", app.getResources().getConfiguration().locale.getLanguage());
    }
}

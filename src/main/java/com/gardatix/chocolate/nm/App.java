/*
 * Sets up process-wide state when the application starts: a static application context, a
 * replacement serif typeface, a default uncaught-exception handler, and the saved UI language. The
 * language step reads the stored setting from PreferenceStore and runs again on every
 * configuration change.
 */
package com.gardatix.chocolate.nm;

import a.a.a.a.c;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;

import com.gardatix.chocolate.nm.nologic.AppUtils;
import com.gardatix.chocolate.nm.nologic.Constants;
import com.gardatix.chocolate.nm.nologic.PreferenceStore;

import java.lang.reflect.Field;

public class App extends Application {

    private static Thread.UncaughtExceptionHandler appExceptionHandler;
    private static Thread.UncaughtExceptionHandler previousExceptionHandler;

    /**
     * Static handle filled in onCreate; getAppContext returns null if it is called before the
     * application has been created.
     */
    protected static Context appContext = null;
    private PreferenceStore settingsManager;

    public static Context getAppContext() {
        return App.appContext;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Loaded on demand if onCreate has not set it yet. Reapplying the saved language after
        // each configuration change keeps the user's choice; values other than 10 or 11 leave the
        // locale untouched.
        if(settingsManager == null)
        settingsManager = PreferenceStore.getInstance(this);

        int language = settingsManager.getInt(Constants.APP_LANGUAGE_KEY);

        // 11 selects English, 10 follows the system language
        if (11 == language) {
            AppUtils.setAppLocale(this, "en");
        } else if (10 == language) {
            AppUtils.setAppLocale(this, AppUtils.getSystemLanguageCode());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        c.a(this, new com.b.a.a_2());

        App.appContext = getApplicationContext();

        // Replace the default serif typeface with the bundled Roboto font
        try {
            // Any failure, such as a missing asset or a field that cannot be written, is swallowed
            // and the stock serif face stays.
            Typeface face = Typeface.createFromAsset(this.getApplicationContext().getAssets(), "roboto.ttf");
            Field field = Typeface.class.getDeclaredField("SERIF");
            field.setAccessible(true);
            field.set(null, face);
        } catch (Exception e) {}

        // Compares two fixed strings, so the condition is always true and CrashExitHandler is
        // always installed as the default handler for every thread.
        if(!"release".equalsIgnoreCase("debug")) {
            previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            appExceptionHandler = new CrashExitHandler(this);
            Thread.setDefaultUncaughtExceptionHandler(appExceptionHandler);
        }

        // Stored so that onConfigurationChanged can reuse the same instance.
        settingsManager = PreferenceStore.getInstance(this);
        int language = settingsManager.getInt(Constants.APP_LANGUAGE_KEY);

        // 11 selects English, 10 follows the system language
        if (11 == language) {
            AppUtils.setAppLocale(this, "en");
        } else if (10 == language) {
            AppUtils.setAppLocale(this, AppUtils.getSystemLanguageCode());
        }
    }
}

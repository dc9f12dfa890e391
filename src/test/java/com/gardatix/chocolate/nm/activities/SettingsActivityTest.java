/*
 * Checks that the settings screen shows each stored option, saves each change to the preference
 * store as it happens, and passes the changes to running services. Every test resets static state
 * first, and each launch builds a fresh screen that reads whatever the test stored beforehand.
 * Head-related changes must stop the head service and start it again with the test extra. The
 * copy-head switch does the same for the listener. A language choice stores a value, schedules a
 * relaunch of the main screen and exits the process.
 */
package com.gardatix.chocolate.nm.activities;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardatix.chocolate.nfilter.R;
import com.gardatix.chocolate.nm.TestSupport;
import com.gardatix.chocolate.nm.nologic.AppState;
import com.gardatix.chocolate.nm.nologic.AppUtils;
import com.gardatix.chocolate.nm.nologic.Constants;
import com.gardatix.chocolate.nm.nologic.PreferenceStore;
import com.gardatix.chocolate.nm.services.ChatHeadService;
import com.gardatix.chocolate.nm.services.NLService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Application app;
    private PreferenceStore prefs;
    private SettingsActivity activity;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceStore.getInstance(app);
    }

    private void launch() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Unchecked cast: the caller picks the type, and a wrong one throws ClassCastException where
     * the caller casts the result.
     */
    private <T> T view(int id) {
        return (T) activity.findViewById(id);
    }

    /**
     * Idling lets any selection callback posted to the main looper run before preferences are
     * read.
     */
    private void select(int spinner, int position) {
        ((Spinner) view(spinner)).setSelection(position);
        ShadowLooper.idleMainLooper();
    }

    /**
     * The head service stopped and started again with a test message.
     */
    private void assertHeadRestarted() {
        // The stop must be the next recorded one and the head start the first left in the queue;
        // both reads consume what they check, so a second call sees only later ones.
        assertEquals(ChatHeadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent started = TestSupport.startedServices().get(0);
        assertEquals(ChatHeadService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra(AppUtils.testTag, false));
    }

    @Test
    public void everyStoredOptionIsShown() {
        // Options are stored before launch; delete-after-read and the list theme are not stored,
        // so they are expected to show their unset state.
        prefs.putBoolean(AppUtils.keyShowOnLockScreen, true);
        prefs.putInt(Constants.HEAD_STYLE_KEY, Constants.HEAD_STYLE_RECT);
        prefs.putInt(Constants.ALPHA_INACTIVE_KEY, 40);
        prefs.putBoolean(Constants.KEEP_NOTIFICATIONS_KEY, true);
        prefs.putInt(Constants.NOTIFICATION_SHOW_TIME_KEY, 2);
        prefs.putInt(Constants.SKINS_KEY, 3);
        prefs.putBoolean(Constants.SHOW_ONLY_COUNT_KEY, true);
        prefs.putInt(Constants.TIME_FORMAT_KEY, 1);
        launch();

        assertTrue(((CheckBox) view(R.id.show_on_lock_screen)).isChecked());
        assertTrue(((RadioButton) view(R.id.nhead_style_rect)).isChecked());
        assertEquals(40, ((SeekBar) view(R.id.iactive_transperncey_bar)).getProgress());
        // The preview alpha scales the 0–100 progress to 0–255: 40 × 255 / 100 = 102.
        assertEquals(102, ((ImageView) view(R.id.inactive_transperncy_icon)).getImageAlpha());
        assertFalse(((CheckBox) view(R.id.delete_after_read)).isChecked());
        assertTrue(((CheckBox) view(R.id.keep_notifications_on_notifibar)).isChecked());
        assertTrue(((RadioButton) view(R.id.theme_default)).isChecked());
        // Stored index 2 selects the timeout spinner's third entry, 15 Sec; stored format 1
        // likewise selects the 24-hour entry.
        assertEquals("15 Sec", ((Spinner) view(R.id.s_notification_timeout)).getSelectedItem());
        assertTrue(((RadioButton) view(R.id.skins_orange)).isChecked());
        assertTrue(((CheckBox) view(R.id.cb_show_only_ncount)).isChecked());
        assertEquals("24 hour", ((Spinner) view(R.id.s_time_format)).getSelectedItem());
    }

    @Test
    public void eachChangeIsSavedAtOnce() {
        launch();
        ((CheckBox) view(R.id.show_on_lock_screen)).setChecked(true);
        ((CheckBox) view(R.id.delete_after_read)).setChecked(true);
        ((CheckBox) view(R.id.auto_close_nhead)).setChecked(true);
        ((CheckBox) view(R.id.keep_notifications_on_notifibar)).setChecked(true);
        ((CheckBox) view(R.id.cb_show_only_ncount)).setChecked(true);
        // Position 6 is stored as the index itself, not converted to a duration.
        select(R.id.s_notification_timeout, 6);

        assertTrue(prefs.getBoolean(AppUtils.keyShowOnLockScreen));
        assertTrue(prefs.getBoolean(Constants.DELETE_AFTER_READ_KEY));
        assertTrue(prefs.getBoolean(Constants.AUTO_CLOSE_KEY));
        assertTrue(prefs.getBoolean(Constants.KEEP_NOTIFICATIONS_KEY));
        assertTrue(prefs.getBoolean(Constants.SHOW_ONLY_COUNT_KEY));
        assertEquals(6, prefs.getInt(Constants.NOTIFICATION_SHOW_TIME_KEY));
    }

    @Test
    public void theHeadStyleAndSkinAreSavedAndRestartTheHead() {
        launch();
        ((RadioButton) view(R.id.nhead_style_white)).setChecked(true);
        // Checking the style radio updates both the preference and the in-memory AppState at once,
        // then restarts the head.
        assertEquals(Constants.HEAD_STYLE_WHITE, prefs.getInt(Constants.HEAD_STYLE_KEY));
        assertEquals(Constants.HEAD_STYLE_WHITE, AppState.getInstance().headStyle);
        assertHeadRestarted();

        ((RadioButton) view(R.id.skins_green)).setChecked(true);
        // The green skin is stored as 2 and restarts the head just as a style change does.
        assertEquals(2, prefs.getInt(Constants.SKINS_KEY));
        assertHeadRestarted();
    }

    @Test
    public void theTransparencyIsSavedAndPreviewed_andAStoredZeroIsKept() {
        launch();
        // With nothing stored, the bar shows DEFAULT_ALPHA, so an unset value is not read as 0.
        assertEquals(Constants.DEFAULT_ALPHA, ((SeekBar) view(R.id.iactive_transperncey_bar)).getProgress());
        ((SeekBar) view(R.id.iactive_transperncey_bar)).setProgress(80);
        assertEquals(80, prefs.getInt(Constants.ALPHA_INACTIVE_KEY));
        // 80 × 255 / 100 = 204, the same scaling as in the display test.
        assertEquals(204, ((ImageView) view(R.id.inactive_transperncy_icon)).getImageAlpha());

        ((SeekBar) view(R.id.iactive_transperncey_bar)).setProgress(0);
        // A stored 0 must come back as 0 on a new launch instead of being replaced by the default,
        // unlike the unset case above.
        launch();
        assertEquals(0, ((SeekBar) view(R.id.iactive_transperncey_bar)).getProgress());
    }

    @Test
    public void copyHeadIsSavedAndRestartsTheListener() {
        launch();
        ((CheckBox) view(R.id.cb_copy_head)).setChecked(true);
        // The copy-head switch restarts the listener, not the head: the checks expect one stop and
        // one start of NLService.
        assertTrue(prefs.getBoolean(Constants.COPY_HEAD_ENABLED_KEY));
        assertEquals(NLService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(NLService.class.getName(), TestSupport.startedServices().get(0).getComponent().getClassName());
    }

    @Test
    public void theSecondListThemeAnswersGetProInThisBuild() {
        launch();
        ((RadioButton) view(R.id.theme_tinder)).setChecked(true);
        // The premium dialog shows only after idling; the refused choice leaves THEME_KEY at 0 and
        // the radio group with no button checked, which reads as -1.
        ShadowLooper.idleMainLooper();
        assertEquals("This option is in the premium version.", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(cn.pedant.SweetAlert.R.id.content_text)).getText().toString());
        assertEquals(0, prefs.getInt(Constants.THEME_KEY));
        assertEquals(-1, ((RadioGroup) view(R.id.nhead_theme)).getCheckedRadioButtonId());
    }

    @Test
    public void theTimeFormatReachesTheRunningHead() {
        launch();
        // The format must reach AppState as well as preferences, because formatTimestamp is
        // expected to use the running format, giving 13:05 for a 1 pm time.
        select(R.id.s_time_format, 1);
        assertEquals(1, prefs.getInt(Constants.TIME_FORMAT_KEY));
        assertEquals(1, AppState.getInstance().formatIndex);
        assertEquals("13:05", AppUtils.formatTimestamp(new java.util.GregorianCalendar(2026, 0, 1, 13, 5).getTimeInMillis()));
    }

    @Test
    @Config(qualifiers = "fr")
    public void aLanguageChoiceIsStoredAndRelaunchesTheApp() {
        launch();
        // Spinner position 1 is stored as 11. The change schedules a MainActivity relaunch
        // carrying isRestart on the AlarmManager, then calls System.exit(2), which trapExit
        // catches.
        int status = TestSupport.trapExit(() -> select(R.id.s_app_language, 1));

        assertEquals(2, status);
        assertEquals(11, prefs.getInt(Constants.APP_LANGUAGE_KEY));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm relaunch = shadowOf(alarms).getNextScheduledAlarm();
        Intent intent = shadowOf(relaunch.operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("isRestart", false));
    }

    @Test
    public void englishChosenOnAnEnglishSystemShowsItsOneEntry() {
        // With 11 stored on the default system locale, the selected language entry reads English.
        prefs.putInt(Constants.APP_LANGUAGE_KEY, 11);
        launch();
        assertEquals("English", ((Spinner) view(R.id.s_app_language)).getSelectedItem());
    }

    @Test
    public void backReturnsToTheMainScreen() {
        launch();
        // The action bar shows the up arrow; navigating up starts MainActivity and finishes this
        // screen.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(activity.onSupportNavigateUp());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}

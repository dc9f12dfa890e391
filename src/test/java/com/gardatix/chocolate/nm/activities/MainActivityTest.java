/*
 * Exercises the main screen end to end under Robolectric. Before any activity exists, setUp clears
 * static program state, opens the preference store and registers the billing service binding.
 * launch() then builds MainActivity and idles the main looper, so dialogs posted at start are
 * already showing. The tests read the newest SweetAlert dialog, press its buttons, replay activity
 * results by request code and inspect started activities and services through the shadows.
 * Permission state is faked through preferences, the secure listener setting and the shadow
 * overlay flag.
 */
package com.gardatix.chocolate.nm.activities;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.a.a.a.StoreBillingService;
import com.gardatix.chocolate.nfilter.R;
import com.gardatix.chocolate.nm.TestSupport;
import com.gardatix.chocolate.nm.database.NotificationDatabase;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    private PreferenceStore prefs;
    private StoreBillingService store;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Without this reset, static lists, the head's counters and the EventBus default instance
        // would carry over from earlier tests run in the same sandbox.
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceStore.getInstance(app);
        // The binding has to exist before launch so the activity's bind reaches it; the returned
        // service lets a test preload the store's answers.
        store = TestSupport.bindStore();
    }

    private void launch() {
        // setup() moves the activity through create, start, post-create, resume and visible.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Title and text of the dialog on top.
     */
    private String dialogText() {
        // Needs a dialog to have been shown, because otherwise getLatestDialog returns null and
        // this throws. The result reads as title, colon, then text, which is the form of every
        // expected dialog string below.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(cn.pedant.SweetAlert.R.id.title_text)).getText() + ": "
                + ((TextView) dialog.findViewById(cn.pedant.SweetAlert.R.id.content_text)).getText();
    }

    private void press(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Each call consumes one recorded startActivityForResult, so a test that checks two requests
     * reads them with two calls.
     */
    private ShadowActivity.IntentForResult nextRequest() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Keeps the last ChatHeadService start among all recorded starts. startedServices drains the
     * queue, so starts read earlier in the test are not seen again.
     */
    private Intent nextTestNotification() {
        Intent intent = null;
        for (Intent started : TestSupport.startedServices()) {
            intent = started.getComponent().getClassName().equals(ChatHeadService.class.getName()) ? started : intent;
        }
        // With no ChatHeadService start, intent is null and this throws NullPointerException; a
        // start without the test extra fails the assertion.
        assertTrue(intent.getBooleanExtra(AppUtils.testTag, false));
        return intent;
    }

    private void grantNotificationAccess() {
        // Access is faked in two places: the app's own stored flag, and the secure setting that
        // lists enabled listeners in package/class form.
        prefs.putBoolean("HAS_NOTIFICATION_ACCESS", true);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + NLService.class.getName());
    }

    @Test
    public void theFirstStartSeedsTheDefaultsStoresTheScreenSizeAndSuggestsTheVideo() {
        launch();
        // A fresh preference file makes this a first start. The first-open flag is set,
        // delete-after-read is seeded true and auto-close stays false.
        assertTrue(prefs.getBoolean(Constants.FIRST_TIME_OPEN_KEY));
        assertTrue(prefs.getBoolean(Constants.DELETE_AFTER_READ_KEY));
        assertFalse(prefs.getBoolean(Constants.AUTO_CLOSE_KEY));
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        assertEquals(metrics.heightPixels, prefs.getInt(AppUtils.keyScreenHeight));
        assertEquals(metrics.widthPixels, prefs.getInt(AppUtils.keyScreenWidth));
        assertEquals("Turn the head off", ((TextView) activity.findViewById(R.id.mute)).getText().toString());
        assertEquals("Watch the video: A short video shows how the app works.", dialogText());
        // Index 0 is the first start recorded in this test, so the listener service must be the
        // first service the launch starts.
        assertEquals(NLService.class.getName(), TestSupport.startedServices().get(0).getComponent().getClassName());

        // Confirming the video suggestion opens the video link; only its prefix is checked.
        press(cn.pedant.SweetAlert.R.id.confirm_button);
        assertTrue(shadowOf(activity).getNextStartedActivity().getData().toString().startsWith("https://www.youtube.com/"));
    }

    @Test
    public void theMuteButtonTogglesTheStoredMute() {
        // Muted before launch, so the button starts in its turn-on form. Each click flips the
        // stored flag and relabels the button.
        prefs.putBoolean(AppUtils.keyIsMute, true);
        launch();
        assertEquals("Turn the head on", ((TextView) activity.findViewById(R.id.mute)).getText().toString());
        click(R.id.mute);
        assertFalse(prefs.getBoolean(AppUtils.keyIsMute));
        assertEquals("The head is on", ShadowToast.getTextOfLatestToast());
        click(R.id.mute);
        assertTrue(prefs.getBoolean(AppUtils.keyIsMute));
        assertEquals("Turn the head on", ((TextView) activity.findViewById(R.id.mute)).getText().toString());
    }

    @Test
    public void thePermissionChainAsksForAccessThenOverlayAndEndsInTheTestNotification() {
        launch();
        // Cancelling the video suggestion is what starts the permission chain.
        press(cn.pedant.SweetAlert.R.id.cancel_button);
        assertTrue(dialogText().startsWith("Permission required: Allow notification access"));
        press(cn.pedant.SweetAlert.R.id.confirm_button);
        ShadowActivity.IntentForResult access = nextRequest();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", access.intent.getAction());

        // The result is replayed without granting anything; the screen still moves on to the
        // overlay request.
        shadowOf(activity).callOnActivityResult(access.requestCode, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertTrue(dialogText().startsWith("Permission required: Allow the app to draw over other apps"));
        press(cn.pedant.SweetAlert.R.id.confirm_button);
        ShadowActivity.IntentForResult overlay = nextRequest();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());

        // Refused: no head (only the launch started NLService), and the chain starts again.
        shadowOf(activity).callOnActivityResult(overlay.requestCode, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertEquals(1, TestSupport.startedServices().size());
        assertTrue(dialogText().startsWith("Permission required: Allow notification access"));
        // Once overlays are allowed, the same overlay result ends the chain with a head service
        // start carrying the test extra. The call above already drained the launch's start, so
        // only this one is seen.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).callOnActivityResult(overlay.requestCode, Activity.RESULT_OK, null);
        nextTestNotification();
    }

    @Test
    public void withAccessButNoOverlayTheChainAsksForTheOverlayAndForgetsTheAccess() {
        // With access already recorded, cancelling the suggestion skips straight to the overlay
        // request.
        grantNotificationAccess();
        launch();
        press(cn.pedant.SweetAlert.R.id.cancel_button);
        assertTrue(dialogText().startsWith("Permission required: Allow the app to draw over other apps"));
        // The stored flag ends false even though the secure setting still lists the listener.
        assertFalse(prefs.getBoolean("HAS_NOTIFICATION_ACCESS"));
    }

    @Test
    public void aReturnFromTheListenerScreenWithEverythingGrantedShowsTheTestNotification() {
        grantNotificationAccess();
        ShadowSettings.setCanDrawOverlays(true);
        launch();
        // Request code 1002 is replayed with no dialog pressed first; with both permissions in
        // place, the result alone leads to the test notification.
        shadowOf(activity).callOnActivityResult(1002, Activity.RESULT_OK, null);
        nextTestNotification();
    }

    @Test
    public void anOverlayAllowedFromTheOverlayButtonShowsTheTestNotification() {
        grantNotificationAccess();
        launch();
        // The request code comes from the recorded request instead of being hard-coded, and
        // overlays are allowed only after the request was made.
        click(R.id.popup_permission);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).callOnActivityResult(nextRequest().requestCode, Activity.RESULT_OK, null);
        nextTestNotification();
    }

    @Test
    public void onXiaomiTheChainFirstOpensTheAutoStartScreenThenAsksForAccess() {
        // The manufacturer set here puts an auto-start step in front of the access request.
        ShadowBuild.setManufacturer("Xiaomi");
        launch();
        press(cn.pedant.SweetAlert.R.id.cancel_button);
        assertTrue(dialogText().startsWith("Permission required: On the next screen, allow the app to start"));
        press(cn.pedant.SweetAlert.R.id.confirm_button);
        ShadowActivity.IntentForResult autoStart = nextRequest();
        // The auto-start request names a component in another app's package, and a toast tells the
        // user what to allow.
        assertEquals("com.miui.securitycenter", autoStart.intent.getComponent().getPackageName());
        assertEquals("Allow auto start for Notification Manager", ShadowToast.getTextOfLatestToast());

        shadowOf(activity).callOnActivityResult(autoStart.requestCode, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertTrue(dialogText().startsWith("Permission required: Allow notification access"));
    }

    @Test
    public void theButtonsOpenTheirScreens() {
        launch();
        // Each row pairs a button with what its started intent is expected to show: its data URI
        // if it has one, else its component class, else its action.
        Object[][] buttons = {
                {R.id.rate, "market://details?id=com.gardatix.chocolate.nm"},
                {R.id.tv_premium_version, "market://details?id=com.gardatix.chocolate.nfilter"},
                {R.id.tv_watch_youtube_video, "https://www.youtube.com/results?search_query=Notification%20Manager%20tutorial"},
                {R.id.wifi_access_hint, "package:com.gardatix.chocolate.nm"},
                {R.id.settings, SettingsActivity.class.getName()},
                {R.id.tv_give_feedback, Intent.ACTION_CHOOSER},
        };
        for (Object[] button : buttons) {
            click((Integer) button[0]);
            Intent started = shadowOf(activity).getNextStartedActivity();
            String opened = started.getData() != null ? started.getData().toString()
                    : started.getComponent() != null ? started.getComponent().getClassName() : started.getAction();
            assertEquals(button[1], opened);
        }
        // The two permission buttons start activities for a result, so they are read from the
        // for-result queue instead of the plain one.
        click(R.id.notification_permission);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", nextRequest().intent.getAction());
        click(R.id.popup_permission);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextRequest().intent.getAction());
        // Once overlays are allowed, the overlay button starts nothing and shows an info dialog
        // instead.
        ShadowSettings.setCanDrawOverlays(true);
        click(R.id.popup_permission);
        assertEquals("Info: The app can already draw over other apps.", dialogText());
    }

    @Test
    public void theTipButtonsShowTheirTexts() {
        launch();
        click(R.id.btnInfo);
        assertTrue(dialogText().endsWith("1. Give notification access.\n2. Allow drawing over other apps.\n"
                + "3. New notifications show in the floating head.\n4. Tap the head to see the list."));
        click(R.id.about);
        assertTrue(dialogText().startsWith("About the app: Catches your notifications"));
        // The music tip is compared with the string resource itself, not with a literal.
        click(R.id.btnMusicHead);
        assertEquals(app.getString(R.string.music_tip), ShadowToast.getTextOfLatestToast());
        // The message button starts the head service with the test extra, checked the same way as
        // at the end of the permission chain.
        click(R.id.btnMsg);
        nextTestNotification();
    }

    @Test
    public void shareOffersTheStoreLinkAndLogsTheShare() {
        launch();
        click(R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.gardatix.chocolate.nm"));
        boolean logged = false;
        // The share must appear as a log line under the Analytics tag reading share share; the |=
        // keeps logged true once any item matches.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            logged |= item.msg.equals("share share");
        }
        assertTrue(logged);
    }

    @Test
    public void donatingWithoutTheStoreShowsTheRetryDialogAndBuysNothing() {
        launch();
        click(R.id.tv_donate);
        // With no answers given to the store service, two dialogs end up shown: the retry dialog,
        // then the donate dialog on top. That order is why the last and second-to-last shown
        // dialogs are read.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        AlertDialog donate = (AlertDialog) shown.get(shown.size() - 1);
        assertTrue(donate.isShowing());
        Dialog retry = shown.get(shown.size() - 2);
        assertEquals("Something went wrong with the store. Try again?",
                ((TextView) retry.findViewById(cn.pedant.SweetAlert.R.id.content_text)).getText().toString());

        // Picking a price in that state starts no IntentSender, so no purchase is requested.
        donate.findViewById(R.id.tv_donate_low_label).performClick();
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
    }

    @Test
    public void donatingShowsThePricesAndThanksForAPurchase() {
        // The buy intent only needs to be recognizable, because its IntentSender is later compared
        // with the one the screen starts.
        PendingIntent buy = PendingIntent.getActivity(app, 0, new Intent("BUY"), PendingIntent.FLAG_IMMUTABLE);
        // The two price rows are filled from these answers, $1 in the low row and $9 in the high
        // row.
        store.answer(new ArrayList<>(Arrays.asList(
                "{\"productId\":\"smallsupport4app\",\"price\":\"$1\"}",
                "{\"productId\":\"highsupport4app\",\"price\":\"$9\"}")), buy);
        launch();
        click(R.id.tv_donate);
        AlertDialog donate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("$1", ((TextView) donate.findViewById(R.id.tv_donate_low_price)).getText().toString());
        assertEquals("$9", ((TextView) donate.findViewById(R.id.tv_donate_high_price)).getText().toString());

        donate.findViewById(R.id.tv_donate_high_price).performClick();
        assertEquals(buy.getIntentSender(), shadowOf(activity).getLastIntentSenderRequest().intentSender);
        Intent result = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"highsupport4app\"}");
        // The purchase result is replayed under request code 1004, with purchase data naming the
        // bought product.
        shadowOf(activity).callOnActivityResult(1004, Activity.RESULT_OK, result);
        assertEquals("Thank you for donating!", ShadowToast.getTextOfLatestToast());

        // Back on the store's screen returns no intent.
        shadowOf(activity).callOnActivityResult(1004, Activity.RESULT_CANCELED, null);
        // The cancelled result carries no data and is answered with the info dialog offering a
        // retry.
        ShadowLooper.idleMainLooper();
        assertEquals("Info: Something went wrong with the store. Try again?", dialogText());
    }

    @Test
    public void blockAppsAnswersGetProInThisBuild() {
        launch();
        click(R.id.tv_block_apps);
        assertEquals("Info: This option is in the premium version.", dialogText());
        // Confirming the premium dialog opens the other app's store page, and no blocked app is
        // written to the database.
        press(cn.pedant.SweetAlert.R.id.confirm_button);
        assertEquals("market://details?id=com.gardatix.chocolate.nfilter", shadowOf(activity).getNextStartedActivity().getData().toString());
        assertTrue(new NotificationDatabase(app).getBlockedApps().isEmpty());
    }

    @Test
    public void disableAppsDisablesEveryAppWithStoredNotifications() {
        // Two rows are written straight into the notifications table, bypassing the listener, with
        // only the package and unread columns set.
        NotificationDatabase database = new NotificationDatabase(app);
        for (String packageName : new String[]{"com.example.chat", "com.example.mail"}) {
            android.content.ContentValues values = new android.content.ContentValues();
            values.put("package_name", packageName);
            values.put("is_unread", 1);
            database.getWritableDatabase().insert("notifications", null, values);
        }
        // AsyncTask work now runs on the calling thread, so disabling is finished before the toast
        // and the table are checked.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        launch();
        click(R.id.tv_disable_apps);
        assertTrue(dialogText().startsWith("Warning: Every app that has notifications stored now"));
        press(cn.pedant.SweetAlert.R.id.confirm_button);

        assertEquals("Apps disabled", ShadowToast.getTextOfLatestToast());
        // Two rows from two different packages are expected to give two disabled entries keyed by
        // package name.
        assertEquals(2, database.getDisabledApps().size());
        assertTrue(database.getDisabledApps().containsKey("com.example.mail"));
    }
}

/*
 * Checks how NLService reacts to a posted notification under different preferences and app states.
 * postNotification builds the listener on first use, marks the notification active in the shadow
 * and then posts it, so activeCount() shows whether the service cancelled it. The AsyncTask
 * executor runs tasks inline, so delayed work finishes before a post returns. Tests then read the
 * started service intents, NLService's static maps and events on the default EventBus.
 */
package com.gardatix.chocolate.nm.services;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;

import com.gardatix.chocolate.nm.TestSupport;
import com.gardatix.chocolate.nm.database.NotificationDatabase;
import com.gardatix.chocolate.nm.nologic.AppUtils;
import com.gardatix.chocolate.nm.nologic.Constants;
import com.gardatix.chocolate.nm.nologic.NotificationHolders;
import com.gardatix.chocolate.nm.nologic.NotificationInfo;
import com.gardatix.chocolate.nm.nologic.PreferenceStore;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NLServiceTest {

    private Application app;
    private PreferenceStore prefs;
    private ServiceController<NLService> controller;
    private NLService service;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceStore.getInstance(app);
        // Inline execution makes the background cancel happen inside the post call, so assertions
        // right after it see its effect.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Every test creates the controller, through postNotification or directly, so it is never
        // null here.
        controller.destroy();
    }

    private StatusBarNotification postNotification(String packageName) {
        if (controller == null) {
            controller = Robolectric.buildService(NLService.class).create();
            service = controller.get();
        }
        // Every post uses id 7 and the same title and text; only the package differs, and with it
        // the key.
        StatusBarNotification sbn = TestSupport.sbn(packageName, 7, "Anna", "Lunch at one?");
        // Without this the shadow would have no active notification for the service to cancel.
        shadowOf(service).addActiveNotification(sbn);
        service.onNotificationPosted(sbn);
        return sbn;
    }

    private int activeCount() {
        return service.getActiveNotifications().length;
    }

    @Test
    public void forwardsThePostToTheHeadAndCancelsTheOriginalAfterTwoSeconds() {
        // Wall-clock time is taken before the post; the check at the end shows the cancel waited
        // at least 2000 ms, which with inline execution happens inside the call.
        long start = System.currentTimeMillis();
        StatusBarNotification sbn = postNotification("com.example.chat");

        List<Intent> started = TestSupport.startedServices();
        assertEquals(1, started.size());
        Intent intent = started.get(0);
        assertEquals(ChatHeadService.class.getName(), intent.getComponent().getClassName());
        assertEquals("Anna", intent.getStringExtra("notification_title"));
        assertEquals("Lunch at one?", intent.getStringExtra("notification_text"));
        assertEquals("com.example.chat", intent.getStringExtra("package_name"));
        assertEquals(sbn.getKey(), intent.getStringExtra("notification_key"));
        // The posted notification is kept in the static map under its key.
        assertEquals(sbn, NLService.postedNotifications.get(sbn.getKey()));
        // Zero means the original was cancelled.
        assertEquals(0, activeCount());
        assertTrue(System.currentTimeMillis() - start >= 2000);
    }

    @Test
    public void oneCopyIsOneHeadStart_alsoAfterTheListenerIsStartedAgain() {
        prefs.putBoolean(Constants.COPY_HEAD_ENABLED_KEY, true);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        for (int run = 0; run < 2; run++) {
            if (controller != null) {
                controller.destroy();
            }
            // Each run starts the new listener twice, and the second run follows a destroy, yet
            // the count of started services must be 1 after each run.
            controller = Robolectric.buildService(NLService.class).create().startCommand(0, 1).startCommand(0, 2);
            // The clip text changes per run, "meet at 0" then "meet at 1".
            clipboard.setPrimaryClip(ClipData.newPlainText("text", "meet at " + run));
            // Clipboard change callbacks are delivered on the main looper.
            ShadowLooper.idleMainLooper();
            assertEquals(1, TestSupport.startedServices().size());
        }
    }

    @Test
    public void keepLeavesTheOriginalInTheBar() {
        prefs.putBoolean(Constants.KEEP_NOTIFICATIONS_KEY, true);
        postNotification("com.example.chat");
        assertEquals(1, TestSupport.startedServices().size());
        // With keep on, the post is forwarded but the original stays active.
        assertEquals(1, activeCount());
    }

    @Test
    public void aPostWhileTheScreenIsOffIsCancelledWhenTheUserIsPresent() {
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // While not interactive, the post is held in pendingNotifications and the original is not
        // cancelled yet.
        shadowOf(power).setIsInteractive(false);
        postNotification("com.example.chat");
        assertEquals(1, NLService.pendingNotifications.size());
        assertEquals(1, activeCount());

        // The screen must read as interactive again before ACTION_USER_PRESENT arrives; idling
        // then delivers the broadcast, which cancels the held post and empties the map.
        shadowOf(power).setIsInteractive(true);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        ShadowLooper.idleMainLooper();
        assertEquals(0, activeCount());
        assertTrue(NLService.pendingNotifications.isEmpty());
    }

    @Test
    public void blockedAppsAreCancelledAndNotForwarded_disabledAppsAreLeftAlone() {
        NotificationDatabase database = new NotificationDatabase(app);
        database.blockApp("com.example.spam");
        database.disableApp("com.example.quiet");

        // A blocked app's post is cancelled, a disabled app's post stays active, and neither
        // starts the head.
        postNotification("com.example.spam");
        assertEquals(0, activeCount());
        postNotification("com.example.quiet");
        assertEquals(1, activeCount());
        assertTrue(TestSupport.startedServices().isEmpty());
    }

    @Test
    public void nothingIsForwardedOrCancelledWhileMuted() {
        // Mute stops both the forward and the cancel.
        prefs.putBoolean(AppUtils.keyIsMute, true);
        postNotification("com.example.chat");
        assertTrue(TestSupport.startedServices().isEmpty());
        assertEquals(1, activeCount());
    }

    @Test
    public void aRemovalIsAnnouncedOnTheBusOnlyWithKeepOn() {
        Removals removals = new Removals();
        EventBus.getDefault().register(removals);
        StatusBarNotification sbn = postNotification("com.example.chat");
        // Keep is off, so the removal reaches no subscriber.
        service.onNotificationRemoved(sbn);
        assertTrue(removals.keys.isEmpty());

        prefs.putBoolean(Constants.KEEP_NOTIFICATIONS_KEY, true);
        // The same notification is removed again with keep on, and now its key arrives on the bus.
        service.onNotificationRemoved(sbn);
        assertEquals(sbn.getKey(), removals.keys.get(0));
    }

    public static class Removals {
        final List<String> keys = new ArrayList<>();

        @Subscribe
        public void onMessage(NotificationHolders.NotificationHolder holder) {
            keys.add(holder.notification.key);
        }
    }

    @Test
    public void theBusCancelsOneNotificationOrAll() {
        // Keep on leaves both posts active, two in all, so each cancel below can be counted.
        prefs.putBoolean(Constants.KEEP_NOTIFICATIONS_KEY, true);
        StatusBarNotification first = postNotification("com.example.chat");
        postNotification("com.example.mail");
        NotificationInfo info = new NotificationInfo();
        info.packageName = first.getPackageName();
        info.key = first.getKey();

        // A WearableHolder carrying package and key cancels just that notification.
        EventBus.getDefault().post(new NotificationHolders.WearableHolder(info));
        assertEquals(1, activeCount());
        // A KeyHolder with "CLEAR_ALL" cancels what remains.
        EventBus.getDefault().post(new NotificationHolders.KeyHolder("CLEAR_ALL"));
        assertEquals(0, activeCount());
    }
}

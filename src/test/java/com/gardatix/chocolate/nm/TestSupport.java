package com.gardatix.chocolate.nm;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.a.a.a.StoreBillingService;
import com.gardatix.chocolate.nm.nologic.AppState;
import com.gardatix.chocolate.nm.services.ChatHeadService;
import com.gardatix.chocolate.nm.services.NLService;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: fresh static state, notifications as the system posts them, and the
 * services' start intents as the program sends them.
 */
public final class TestSupport {

    /**
     * Static state of the program and of the event bus lives across tests in one sandbox.
     */
    public static void reset() {
        NLService.postedNotifications.clear();
        NLService.pendingNotifications.clear();
        ChatHeadService.unreadCount = 0;
        ChatHeadService.listVisible = false;
        ChatHeadService.notificationsByKey = null;
        ChatHeadService.notificationKeys = null;
        ChatHeadService.chatHeadIcon = null;
        AppState.getInstance().headStyle = 0;
        AppState.getInstance().theme = 0;
        AppState.getInstance().primaryIndex = 0;
        AppState.getInstance().formatIndex = 0;
        // Drops the cached subscriber methods of every class.
        EventBus.clearCaches();
        try {
            // EventBus has no call to drop its default instance; nulling this private field makes
            // the next getDefault() build a fresh one with no old subscribers. A rename of the
            // field in the library fails here.
            java.lang.reflect.Field field = EventBus.class.getDeclaredField("defaultInstance");
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static StatusBarNotification sbn(String packageName, int id, String title, String text) {
        return sbn(packageName, id, notification(title, text).build());
    }

    public static Notification.Builder notification(String title, String text) {
        return new Notification.Builder(RuntimeEnvironment.getApplication(), "channel")
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(title + ": " + text);
    }

    public static StatusBarNotification sbn(String packageName, int id, Notification notification) {
        // The tag is null and the uid and user are this process's, so an equal package and id give
        // an equal key. postTime is now.
        return new StatusBarNotification(packageName, packageName, id, null, Process.myUid(), 0, notification,
                Process.myUserHandle(), null, System.currentTimeMillis());
    }

    /**
     * Lets the store's billing stand-in answer MainActivity's bind intent, as the store would.
     */
    public static StoreBillingService bindStore() {
        StoreBillingService store = new StoreBillingService();
        // Must match, by action and package, the intent the activity binds with, or the binding
        // gets no service.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", StoreBillingService.class.getName()), store);
        return store;
    }

    /**
     * The intents the app asked to start its services with, oldest first.
     */
    public static List<Intent> startedServices() {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> intents = new ArrayList<>();
        // Each call drains the queue, so a second call sees only services started since. Intents
        // without a component are dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null) {
                intents.add(intent);
            }
        }
        return intents;
    }

    /**
     * Runs the action and returns the status it asked System.exit for (-1 if none), without
     * letting it end the test JVM.
     */
    public static int trapExit(Runnable action) {
        final int[] status = {-1};
        // Needs a JVM that still allows installing a SecurityManager at run time. checkPermission
        // allows everything, including the reset in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            action.run();
        } catch (SecurityException e) {
            // the trapped exit
        } catch (RuntimeException e) {
            // Code between the action and the exit may wrap the trapped exception; any other
            // runtime failure is rethrown.
            if (!(e.getCause() instanceof SecurityException)) {
                throw e;
            }
        } finally {
            System.setSecurityManager(null);
        }
        return status[0];
    }
}

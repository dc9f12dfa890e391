/*
 * Drives NLService and ChatHeadService together under Robolectric so tests can act on the floating
 * head the way a user would. Each post goes to the listener first. deliver() then hands the
 * recorded service starts to one lazily built ChatHeadService and runs the main looper so its
 * windows appear. The window helpers find those windows through the shadow window manager, and
 * drag() sends touch events to the head. Call destroy() at the end so both services are torn down.
 */
package com.gardatix.chocolate.nm.services;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.gardatix.chocolate.nfilter.R;
import com.gardatix.chocolate.nm.TestSupport;
import com.gardatix.chocolate.nm.database.NotificationDatabase;
import com.gardatix.chocolate.nm.libs.floatingview.FloatingView;
import com.gardatix.chocolate.nm.nologic.AppUtils;
import com.gardatix.chocolate.nm.nologic.NotificationInfo;
import com.gardatix.chocolate.nm.nologic.PreferenceStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.concurrent.TimeUnit;
import java.util.List;

/**
 * Runs the listener and the head as the system does: notifications are posted to NLService, and
 * each start it asks for is delivered to ChatHeadService.
 */
public final class HeadRunner {

    public final Application app = RuntimeEnvironment.getApplication();
    public final PreferenceStore prefs = PreferenceStore.getInstance(app);
    /**
     * Built in the constructor, so the listener exists before any post; the head service is built
     * only on the first delivery.
     */
    public final ServiceController<NLService> listenerController;
    final NLService listener;
    ServiceController<ChatHeadService> controller;
    ChatHeadService service;
    /**
     * Counts every start handed over, so each startCommand gets a new id (1, 2, 3 and so on), even
     * across deliveries.
     */
    private int startId;

    public HeadRunner() {
        // Runs before the screen size is stored and before the listener is created.
        TestSupport.reset();
        // The stored screen size that MainActivity writes; the list takes 70 % of it.
        prefs.putInt(AppUtils.keyScreenHeight, 1280);
        prefs.putInt(AppUtils.keyScreenWidth, 720);
        // The originals' delayed cancel is NLService's own job, tested there.
        ShadowPausedAsyncTask.overrideExecutor(runnable -> { });
        listenerController = Robolectric.buildService(NLService.class).create();
        listener = listenerController.get();
    }

    public StatusBarNotification post(int id, String title, String text) {
        return post(id, TestSupport.notification(title, text).build());
    }

    StatusBarNotification post(int id, Notification notification) {
        StatusBarNotification sbn = TestSupport.sbn(app.getPackageName(), id, notification);
        listener.onNotificationPosted(sbn);
        deliver();
        return sbn;
    }

    /**
     * Hands every start the app asked for to ChatHeadService, and lets the popup show.
     */
    void deliver() {
        List<Intent> intents = TestSupport.startedServices();
        for (Intent intent : intents) {
            // The first intent creates the service; every later intent, in this delivery or
            // another, is started on that same instance.
            if (controller == null) {
                controller = Robolectric.buildService(ChatHeadService.class, intent).create();
                service = controller.get();
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        // 400 ms of main-looper time lets delayed steps, such as showing the popup, run before the
        // caller looks at the windows.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    public void destroy() {
        if (controller != null) {
            controller.destroy();
        }
        listenerController.destroy();
    }

    List<View> windows() {
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // The shadow keeps the views added through the window manager, which are the service's
        // windows.
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    /**
     * Returns the first window that holds a view with the given id, or null when none does.
     */
    private View window(int childId) {
        for (View window : windows()) {
            if (window.findViewById(childId) != null) {
                return window;
            }
        }
        return null;
    }

    /**
     * Null until the service has added its FloatingView.
     */
    FloatingView head() {
        for (View window : windows()) {
            if (window instanceof FloatingView) {
                return (FloatingView) window;
            }
        }
        return null;
    }

    View popup() {
        return window(R.id.txt_linearlayout);
    }

    public View list() {
        return window(R.id.fab_hide_list);
    }

    RecyclerView rows() {
        return (RecyclerView) list().findViewById(R.id.notifications_list_view);
    }

    void tapHead() {
        drag(0, 0);
    }

    /**
     * A finger put on the head, moved by (dx, dy) and lifted.
     */
    void drag(float dx, float dy) {
        FloatingView head = head();
        // The event times (0, 10, 20 and 30 ms) and the start at (20, 20) are local to the head;
        // only the offsets matter.
        head.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        // With no offset only down and up are sent, which is how tapHead() gets a tap; drag(100,
        // 0) instead moves through x 70 and 120 before lifting at 120.
        if (dx != 0 || dy != 0) {
            head.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 20 + dx / 2, 20 + dy / 2, 0));
            head.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 20 + dx, 20 + dy, 0));
        }
        head.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 20 + dx, 20 + dy, 0));
        // Runs whatever the gesture posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    public List<NotificationInfo> stored() {
        // Reads back from the database what the service stored.
        return new NotificationDatabase(app).loadNotifications(0, -1);
    }
}

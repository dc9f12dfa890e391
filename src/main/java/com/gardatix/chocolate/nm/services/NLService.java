/*
 * Listens to posted notifications and, unless the user has muted the app, mirrors each clearable,
 * non-ongoing one into ChatHeadService by copying its text extras into an Intent. Per-package maps
 * from NotificationDatabase decide whether a notification is ignored, cancelled outright or
 * forwarded. Forwarded notifications are remembered in postedNotifications. Unless the keep
 * setting is on, the original is also cancelled: after a two-second background delay if the screen
 * is interactive, or later by cancelPending, which runs on user-present callbacks and listener
 * reconnects. EventBus messages cancel one or all notifications, and an optional clipboard
 * listener sends copied text to the same service.
 */
package com.gardatix.chocolate.nm.services;

import android.app.Notification;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.annotation.Keep;
import android.util.Log;

import com.gardatix.chocolate.nm.UserPresentBroadcastReceiver;
import com.gardatix.chocolate.nm.database.NotificationDatabase;
import com.gardatix.chocolate.nm.nologic.AppUtils;
import com.gardatix.chocolate.nm.nologic.Constants;
import com.gardatix.chocolate.nm.nologic.NotificationHolders;
import com.gardatix.chocolate.nm.nologic.NotificationInfo;
import com.gardatix.chocolate.nm.nologic.PreferenceStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Also acts as the listener of the UserPresentBroadcastReceiver registered in onCreate, which is
 * how onUserPresent reaches cancelPending.
 */
public class NLService extends NotificationListenerService
        implements UserPresentBroadcastReceiver.UserPresentListener {

    /**
     * Shared across instances and not synchronized; keyed by sbn key, or by package + id + tag
     * before Lollipop; in posting order, so that the oldest is dropped first.
     */
    public static Map<String, StatusBarNotification> postedNotifications = new LinkedHashMap<>();
    /**
     * Holds notifications posted while the screen was not interactive and the keep setting was
     * off. cancelPending cancels them and empties the list. Like postedNotifications, it is static
     * and unsynchronized, and onNotificationPosted adds to it without holding the cancelPending
     * lock.
     */
    public static List<StatusBarNotification> pendingNotifications = new ArrayList<>();
    private String logTag = this.getClass().getSimpleName();
    private UserPresentBroadcastReceiver userPresentReceiver;
    private PreferenceStore settings;
    /**
     * Supplies the blocked and disabled package maps, which are read fresh on every posted
     * notification.
     */
    private NotificationDatabase packageFilter;
    /**
     * Non-null only while a listener is registered with the ClipboardManager through
     * listenClipboard.
     */
    private ClipChangeListener clipListener;

    private synchronized void cancelPending() {

        // If the mute flag cannot be read, the method treats the app as not muted.
        boolean mute = false;
        try {
            mute = settings.getBoolean(AppUtils.keyIsMute);
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean screenOn = true;
        PowerManager pm = (PowerManager) getApplicationContext()
                .getSystemService(Context.POWER_SERVICE);

        // Before API 20 (KITKAT_WATCH), PowerManager.isScreenOn is used; from then on,
        // isInteractive.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            screenOn = pm.isScreenOn();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            screenOn = pm.isInteractive();
        }
        // When the screen is off or the app is muted, the queue is left untouched so a later call
        // can flush it.
        if (screenOn && !mute) {
            // With the keep setting on, nothing is cancelled and the list is not cleared either,
            // so queued entries stay until the setting is turned off.
            if (!settings.getBoolean(Constants.KEEP_NOTIFICATIONS_KEY)) {
                try {
                    for (StatusBarNotification sbn : pendingNotifications) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            cancelNotification(sbn.getPackageName(), sbn.getTag(), sbn.getId());
                        } else {
                            // On Lollipop and later a notification is cancelled by its key;
                            // earlier versions need the package, tag and id triple.
                            cancelNotification(sbn.getKey());
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // The list is cleared even if a cancel throws partway through, so entries
                    // after the failing one are dropped without being cancelled.
                    pendingNotifications.clear();
                }

            }


        }
    }

    /**
     * Called from onCreate and every onStartCommand; the one listener is kept in clipListener, so
     * it is added only once while copy is enabled.
     */
    private void listenClipboard() {

        try {
            boolean copyEnabled = settings.getBoolean(Constants.COPY_HEAD_ENABLED_KEY);
            final ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

            // A listener is added only when copying is enabled and none is registered yet. Turning
            // the setting off removes the listener on the next call, which makes repeated calls
            // idempotent.
            if (copyEnabled && clipListener == null) {

                clipboardManager.addPrimaryClipChangedListener(
                        clipListener = new ClipChangeListener() {
                            @Override
                            public void onPrimaryClipChanged() {

                                // The preference is checked again on each clip change, because it
                                // can be switched off without listenClipboard running again.
                                if (settings.getBoolean(Constants.COPY_HEAD_ENABLED_KEY))
                                {
                                    // Stays empty if the clip is null, has no items or holds no
                                    // text, because the resulting NullPointerException is caught
                                    // below.
                                    String copyText = "";
                                    try {
                                        copyText  = clipboardManager.getPrimaryClip().getItemAt(0).getText().toString();
                                    }catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }

                                    Intent i = new Intent(getApplicationContext(), ChatHeadService.class);
                                    i.putExtra(AppUtils.testTag,false);
                                    i.putExtra("ticker_text", copyText.trim());
                                    i.putExtra("notification_id", -1);
                                    i.putExtra("notification_title", "Clipboard");
                                    i.putExtra("package_name", getApplicationContext().getPackageName());
                                    // This value replaces the -1 stored under the same extra name
                                    // above, because putExtra overwrites existing keys.
                                    i.putExtra("notification_id", Constants.COPY_KEY);
                                    i.putExtra("post_time", Calendar.getInstance().getTimeInMillis());
                                    startService(i);
                                }

                            }
                        });
            } else if (!copyEnabled && clipListener != null) {

                clipboardManager.removePrimaryClipChangedListener(clipListener);
                clipListener = null;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUserPresent() {
        Log.i(logTag, "onUpdate");
        cancelPending();
    }

    @Override
    public IBinder onBind(Intent intent) {

        try {
            // The settings instance is looked up if onCreate has not set it yet.
            if (settings == null) {
                settings = PreferenceStore.getInstance(this);
            }
            // Records that notification access is active; onUnbind sets the same flag back to
            // false.
            settings.putBoolean("HAS_NOTIFICATION_ACCESS", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        settings = PreferenceStore.getInstance(this);
        packageFilter = new NotificationDatabase(this);
        // Registration lets both onMessage subscribers receive events; it is undone in onDestroy.
        EventBus.getDefault().register(this);
        listenClipboard();
        userPresentReceiver = new UserPresentBroadcastReceiver();

        // Screen-on, screen-off and user-present broadcasts all go to the same receiver, which
        // forwards to this service through its listener field.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(userPresentReceiver, filter);
        userPresentReceiver.listener = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(logTag, "onDestroy");
        // Only a listener added by listenClipboard is removed.
        if (clipListener != null) {
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).removePrimaryClipChangedListener(clipListener);
        }
        try {
            // The receiver may already have been unregistered in onUnbind, so a failure here is
            // caught and logged.
            if (userPresentReceiver != null) {
                unregisterReceiver(userPresentReceiver);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onListenerConnected() {
        Log.i(logTag, "onListenerConnected");
        // Flushes notifications that were queued while the listener was disconnected or the screen
        // was off.
        cancelPending();
    }

    /**
     * Cancels the single notification described by the holder, choosing between the package, tag
     * and id form and the key form by API level.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Keep
    public void onMessage(NotificationHolders.WearableHolder holder) {

        NotificationInfo notificationInfo = holder.notification;
        Log.i("key received from chat head service", notificationInfo.packageName);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            cancelNotification(notificationInfo.packageName, notificationInfo.tag,
                    notificationInfo.id);
        } else {
            cancelNotification(notificationInfo.key);
        }

    }

    /**
     * Cancels every clearable notification; the content of the KeyHolder is not read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Keep
    public void onMessage(NotificationHolders.KeyHolder key) {

        cancelAllNotifications();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Notification statusBarNotification = sbn.getNotification();
        Bundle extras = statusBarNotification.extras;

        Log.i(logTag, "**********  onNotificationPosted");
        // A muted app forwards, records and cancels nothing.
        if (!settings.getBoolean(AppUtils.keyIsMute)) {
            Intent chatHeadsIntent = new Intent(this, ChatHeadService.class);
            chatHeadsIntent.putExtra(AppUtils.testTag, false);
            // Ongoing or non-clearable notifications, such as foreground-service notices, are
            // skipped entirely.
            if (sbn.isClearable() && !sbn.isOngoing()) {

                // The presence check is needed because getBoolean returns false both for a missing
                // key and for an explicit false. Only an explicit false suppresses the
                // notification.
                boolean hasShowWhen = extras.containsKey("android.showWhen");
                boolean showWhen = extras.getBoolean("android.showWhen");

                try {
                    // Notifications from this app's own package skip the showWhen filter.
                    if (!getApplicationContext().getPackageName().equals(sbn.getPackageName())) {
                        if (hasShowWhen && (showWhen == false)) {
                            Log.i("NLService", "showWhen is false, so returning");
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Map<String, Integer> blocked = packageFilter.getBlockedApps();
                Map<String, Integer> disabled = packageFilter.getDisabledApps();

                // Disabled packages are ignored completely, and their notification stays in the
                // status bar.
                if (disabled.containsKey(sbn.getPackageName())) {
                    return;
                }
                // Blocked packages have their notification cancelled without being forwarded to
                // ChatHeadService.
                if (blocked.containsKey(sbn.getPackageName())) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        cancelNotification(sbn.getPackageName(), sbn.getTag(), sbn.getId());
                    } else {
                        cancelNotification(sbn.getKey());
                    }
                } else {
                    // Priority becomes 1 when ticker text is present and stays 0 otherwise. Both
                    // values pass the check below, so either way the notification is forwarded.
                    int priority = 0;
                    if ((sbn.getNotification().tickerText == null) ||
                            AppUtils.isEmptyText(String.valueOf(sbn.getNotification().tickerText))) {
                    } else {
                        chatHeadsIntent.putExtra("ticker_text", sbn.getNotification().tickerText);
                        priority = 1;
                    }

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        chatHeadsIntent.putExtra("notification_tag", sbn.getTag());
                        chatHeadsIntent.putExtra("notification_id", sbn.getId());
                        // The long from currentTimeMillis is cast to int before concatenation, so
                        // only its low 32 bits form this key string.
                        chatHeadsIntent.putExtra("notification_key", (int) System.currentTimeMillis() + "");
                    } else {
                        chatHeadsIntent.putExtra("notification_key", sbn.getKey());
                    }

                    if (extras != null) {
                        boolean title = !AppUtils.isEmptyText(extras.get(Notification.EXTRA_TITLE));
                        if (title) {
                            chatHeadsIntent.putExtra("notification_title", extras.get(Notification.EXTRA_TITLE).toString());
                        }
                        if (!AppUtils.isEmptyText(extras.get(Notification.EXTRA_TITLE_BIG))) {
                            chatHeadsIntent.putExtra("notification_title_big", extras.get(Notification.EXTRA_TITLE_BIG).toString());
                        }
                        // Each line is followed by a newline, so the lines "a" and "b" become
                        // "a\nb\n".
                        if (!AppUtils.isEmptyText(extras.get(Notification.EXTRA_TEXT_LINES))) {
                            String textLines = "";
                            for (int i = 0, n = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length; i < n; i++) {
                                textLines += extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[i].toString();
                                textLines += "\n";
                            }
                            chatHeadsIntent.putExtra("POSTS_COLUMN_EXTRA_LINESsd", textLines);
                        }
                        if (!AppUtils.isEmptyText(extras.get(Notification.EXTRA_TEXT))) {
                            chatHeadsIntent.putExtra("notification_text", extras.get(Notification.EXTRA_TEXT).toString());
                        }
                        if (!AppUtils.isEmptyText(extras.get(Notification.EXTRA_SUB_TEXT))) {
                            chatHeadsIntent.putExtra("notification_subText", extras.get(Notification.EXTRA_SUB_TEXT).toString());
                        }
                        if (!AppUtils.isEmptyText(extras.get(Notification.EXTRA_INFO_TEXT))) {
                            chatHeadsIntent.putExtra("notification_infoText", extras.get(Notification.EXTRA_INFO_TEXT).toString());
                        }
                        if (!AppUtils.isEmptyText(extras.get(Notification.EXTRA_SUMMARY_TEXT))) {
                            chatHeadsIntent.putExtra("notification_summaryText", extras.get(Notification.EXTRA_SUMMARY_TEXT).toString());
                        }
                        if (!AppUtils.isEmptyText(extras.get(Notification.EXTRA_BIG_TEXT))) {
                            chatHeadsIntent.putExtra("notification_bigText", extras.get(Notification.EXTRA_BIG_TEXT).toString());
                        }

                        // Each person is followed by the literal ":separator:", so the entries "x"
                        // and "y" become "x:separator:y:separator:".
                        if (!AppUtils.isEmptyText(extras.get(Notification.EXTRA_PEOPLE))) {
                            String people = "";
                            for (int i = 0, n = extras.getCharSequenceArray(Notification.EXTRA_PEOPLE).length; i < n; i++) {
                                people += extras.getCharSequenceArray(Notification.EXTRA_PEOPLE)[i].toString();
                                people += ":separator:";
                            }
                            chatHeadsIntent.putExtra("extra_people_ssd", people);
                        }

                        chatHeadsIntent.putExtra("notification_tag", sbn.getTag());
                        chatHeadsIntent.putExtra("package_name", sbn.getPackageName());
                        chatHeadsIntent.putExtra("post_time", sbn.getPostTime());
                        // The notification's content PendingIntent travels under the HEAD_POS_Y
                        // extra name.
                        chatHeadsIntent.putExtra("HEAD_POS_Y", sbn.getNotification().contentIntent);
                    }

                    boolean keep_enabled = settings.getBoolean(Constants.KEEP_NOTIFICATIONS_KEY);
                    if (priority >= 0) {
                        chatHeadsIntent.putExtra("DONT_COUNT", false);
                        startService(chatHeadsIntent);

                        //populate the posted notifications map
                        if (postedNotifications.size() > 30) {
                            postedNotifications.remove(postedNotifications.keySet().iterator().next());
                        }
                        if (AppUtils.isPreLollipop()) {
                            // Before Lollipop the key is package, id and tag concatenated; for
                            // example, package "p" with id 5 and a null tag gives "p5null".
                            postedNotifications.put(sbn.getPackageName() + sbn.getId() + sbn.getTag(), sbn);
                        } else {
                            postedNotifications.put(sbn.getKey(), sbn);
                        }
                        // Cancel the original notification
                        if (!keep_enabled) {
                            boolean screenOn = true;
                            PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
                                screenOn = pm.isScreenOn();
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                                screenOn = pm.isInteractive();
                            }

                            // With the screen off, the cancel is deferred to cancelPending so the
                            // original stays visible until the device is used.
                            if (!screenOn) {
                                pendingNotifications.add(sbn);
                            } else {
                                // With the screen on, the original is cancelled after a two-second
                                // sleep on a background thread.
                                CancelTask cancelTask = new CancelTask();
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                    cancelTask.execute(new String[]{sbn.getPackageName(), sbn.getTag(), sbn.getId() + ""});
                                } else {
                                    cancelTask.execute(new String[]{sbn.getKey()});
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {

        Log.i(logTag, "********** onNOtificationRemoved " + sbn.toString());
        Log.i(logTag,
                "ID :" + sbn.getId() + "t" + sbn.getNotification().tickerText + "t"
                        + sbn.getPackageName());
        // Removal events are only broadcast when the keep setting is on, so that subscribers can
        // drop their copy of a notification the user dismissed.
        if (settings.getBoolean(Constants.KEEP_NOTIFICATIONS_KEY)) {
            if (!AppUtils.isPreLollipop()) {
                super.onNotificationRemoved(sbn);
            }
            NotificationInfo importantInfo = new NotificationInfo();
            // The holder carries tag and id before Lollipop and the key afterwards, matching how
            // onMessage(WearableHolder) cancels.
            if (AppUtils.isPreLollipop()) {
                importantInfo.tag = sbn.getTag();
                importantInfo.id = sbn.getId();
            } else {
                importantInfo.key = sbn.getKey();
            }

            importantInfo.packageName = sbn.getPackageName();
            NotificationHolders.NotificationHolder holder =
                    new NotificationHolders.NotificationHolder(importantInfo);
            EventBus.getDefault().post(holder);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command re-applies the clipboard setting, so toggling it and restarting the
        // service adds or removes the listener. START_STICKY asks the system to recreate the
        // service after it is killed.
        listenClipboard();
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        try {
            if (settings == null) {
                settings = PreferenceStore.getInstance(this);
            }
            // Marks notification access as lost. The receiver is also unregistered here, and
            // onDestroy's own unregister runs inside a try/catch for the case where it is already
            // gone.
            settings.putBoolean("HAS_NOTIFICATION_ACCESS", false);
            if (userPresentReceiver != null) {
                unregisterReceiver(userPresentReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return super.onUnbind(intent);
    }

    /**
     * Performs a delayed cancel off the main thread. Its parameters are either a single key or,
     * before Lollipop, package, tag and id as a string.
     */
    private final class CancelTask extends AsyncTask<String, String, String> {
        private String result;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {

            publishProgress("Sleeping...");
            try {
                // The two-second sleep gives ChatHeadService time to receive the forwarded Intent
                // before the original notification disappears.
                Thread.sleep(2000);
                result = "Slept for " + params[0] + " seconds";
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    int n = 0;
                    try {
                        // An id that does not parse leaves n at 0, so the cancel then targets id
                        // 0.
                        n = Integer.parseInt(params[2]);
                    } catch (Exception e) {

                    }
                    cancelNotification(params[0], params[1], n);
                } else {
                    cancelNotification(params[0]);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                // On interruption no cancel happens, and the task returns the exception message.
                result = e.getMessage();
            } catch (Exception ex) {
                ex.printStackTrace();
                result = ex.getMessage();
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(String... text) {
        }

        @Override
        protected void onPostExecute(String results) {
        }
    }
}

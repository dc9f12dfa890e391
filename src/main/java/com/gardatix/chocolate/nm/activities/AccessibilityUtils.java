package com.gardatix.chocolate.nm.activities;

import com.gardatix.chocolate.nm.App;
import com.gardatix.chocolate.nm.database.NotificationDatabase;
import com.gardatix.chocolate.nm.nologic.NotificationInfo;

/**
 * Runs the main screen's bulk commands over every app that has notifications stored now:
 * "disableapps" leaves them out of the head, "blockapps" cancels their notifications.
 */
final class AccessibilityUtils {

    /**
     * Any command other than the two named does nothing. Each app is disabled or blocked once for
     * every notification it has stored, so an app with three notifications gets three calls.
     */
    static void runCommandThroughAccessibility(String command) {
        NotificationDatabase database = new NotificationDatabase(App.getAppContext());
        // A negative page size lifts the limit, so this reads every stored notification.
        for (NotificationInfo notification : database.loadNotifications(0, -1)) {
            if ("disableapps".equals(command)) {
                database.disableApp(notification.packageName);
            } else if ("blockapps".equals(command)) {
                database.blockApp(notification.packageName);
            }
        }
        // The database is closed only after the loop has finished.
        database.close();
    }
}

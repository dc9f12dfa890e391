package com.gardatix.chocolate.nm.nologic;

/**
 * Event bus messages between the listener service, the head service and the widget.
 */
public final class NotificationHolders {

    /**
     * A notification that was removed, read or picked on the widget.
     */
    public static class NotificationHolder {
        /**
         * Final, so every subscriber sees the notification the poster passed in. Subscribers tell
         * the three messages apart by class alone.
         */
        public final NotificationInfo notification;

        public NotificationHolder(NotificationInfo notification) {
            this.notification = notification;
        }
    }

    /**
     * A notification whose original is to be cancelled.
     */
    public static class WearableHolder {
        public final NotificationInfo notification;

        public WearableHolder(NotificationInfo notification) {
            this.notification = notification;
        }
    }

    /**
     * Asks for every clearable notification to be cancelled.
     */
    public static class KeyHolder {
        /**
         * The key is kept as given; nothing here checks it for null.
         */
        public final String key;

        public KeyHolder(String key) {
            this.key = key;
        }
    }
}

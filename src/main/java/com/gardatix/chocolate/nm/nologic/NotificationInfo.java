package com.gardatix.chocolate.nm.nologic;

import android.app.PendingIntent;

/**
 * One captured notification as the head, the list and the database pass it around.
 */
public final class NotificationInfo {
    /**
     * A plain mutable record with no constructor: unset strings stay null and unset numbers 0, so
     * readers must allow for either.
     */
    public String packageName;
    public String key;
    public String ticker;
    public String title;
    public String text;
    public String subtitle;
    public String bigText;
    public String summary;
    public String conversationTitle;
    public String subText;
    public String label;
    public String extraText;
    public String tag;
    public int importance;
    public int readState;
    public int id;
    public long timestamp;
    public PendingIntent contentIntent;
}

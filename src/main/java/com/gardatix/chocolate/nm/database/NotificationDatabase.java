/*
 * Keeps captured notifications and two per-package lists, blocked apps and disabled apps, in a
 * local SQLite database at schema version 2. Notifications are read back in pages, unread first
 * and then newest first. They can be marked read or deleted, matched by package, tag and id before
 * Lollipop and by notification key from Lollipop on. Loading a page and marking a row read both
 * refresh ChatHeadService.unreadCount through getUnreadCount. The block and disable lists hold one
 * row per package because each insert is preceded by a delete. onUpgrade records the versions that
 * onCreate reads to decide whether to recreate the blocked-apps table.
 */
package com.gardatix.chocolate.nm.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.gardatix.chocolate.nm.nologic.AppState;
import com.gardatix.chocolate.nm.nologic.AppUtils;
import com.gardatix.chocolate.nm.nologic.NotificationInfo;
import com.gardatix.chocolate.nm.services.ChatHeadService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class NotificationDatabase extends SQLiteOpenHelper {

    /**
     * Table and column names for the blocked list; the disabled list below uses the same layout
     * under its own table.
     */
    private final String blockAppsTable = "table_block_apps";
    private final String blockIdColumn = "id";
    private final String blockPkgColumn = "pkg_name";
    private final String blockIsBlockedColumn = "is_blocked";


    private final String disableAppsTable = "table_disable_apps";
    private final String disableIdColumn = "id";
    private final String disablePkgColumn = "pkg_name";
    private final String disableIsBlockedColumn = "is_blocked";

    /**
     * Set by onUpgrade before it calls onCreate; both stay 0 on a fresh install, which lets
     * onCreate tell the two cases apart.
     */
    int newVersion = 0;
    int oldVersion = 0;

    public NotificationDatabase(Context context) {
        // Database file name and schema version; raising the version makes SQLiteOpenHelper call
        // onUpgrade on the next open.
        super(context, "nfilter_db", null, 2);
    }

    public final ArrayList<NotificationInfo> loadNotifications(int pageIndex, int perPage) {
        ArrayList<NotificationInfo> arrayList = new ArrayList<>();
        // The limit clause is offset,count with offset perPage * pageIndex: pageIndex 2 and
        // perPage 20 give limit 40,20, which is rows 41 to 60. Page 0 starts at the first row.
        Cursor rawQuery = getReadableDatabase().rawQuery("select * from notifications order by is_unread desc , post_time desc limit " + (perPage * pageIndex) + "," + perPage, null);
        rawQuery.moveToFirst();

        while (!rawQuery.isAfterLast()) {
            NotificationInfo notificationInfo = new NotificationInfo();

            // The row's id column is kept in the importance field, and text columns are copied
            // into differently named fields, for example notification_tag into ticker and
            // ticker_text into title. markNotificationRead and deleteNotification read the tag
            // back from ticker and the id from importance.
            int importance = rawQuery.getInt(rawQuery.getColumnIndex("id"));
            String key = rawQuery.getString(rawQuery.getColumnIndex("notification_key"));
            String tag = rawQuery.getString(rawQuery.getColumnIndex("notification_tag"));
            String ticker = rawQuery.getString(rawQuery.getColumnIndex("ticker_text"));
            String title = rawQuery.getString(rawQuery.getColumnIndex("notification_title"));
            String titleBig = rawQuery.getString(rawQuery.getColumnIndex("notification_title_big"));
            String text = rawQuery.getString(rawQuery.getColumnIndex("notification_text"));
            String subText = rawQuery.getString(rawQuery.getColumnIndex("notification_subText"));
            String infoText = rawQuery.getString(rawQuery.getColumnIndex("notification_infoText"));
            String summaryText = rawQuery.getString(rawQuery.getColumnIndex("notification_summaryText"));
            String bigText = rawQuery.getString(rawQuery.getColumnIndex("notification_bigText"));
            String packageName = rawQuery.getString(rawQuery.getColumnIndex("package_name"));
            long postTime = rawQuery.getLong(rawQuery.getColumnIndex("post_time"));
            int isUnread = rawQuery.getInt(rawQuery.getColumnIndex("is_unread"));
            String extraLines = rawQuery.getString(rawQuery
                    .getColumnIndex("POSTS_COLUMN_EXTRA_LINESsd"));

            notificationInfo.importance = importance;
            notificationInfo.key = key;
            notificationInfo.ticker = tag;
            notificationInfo.title = ticker;
            notificationInfo.text = title;
            notificationInfo.subtitle = titleBig;
            notificationInfo.bigText = text;
            notificationInfo.summary = subText;
            notificationInfo.conversationTitle = infoText;
            notificationInfo.subText = summaryText;
            notificationInfo.label = bigText;
            notificationInfo.packageName = packageName;
            notificationInfo.readState = isUnread;
            notificationInfo.timestamp = postTime;
            notificationInfo.extraText = extraLines;
            arrayList.add(notificationInfo);
            rawQuery.moveToNext();
        }

        // The shared counter takes every unread row, not only this page's.
        getUnreadCount();
        rawQuery.close();
        return arrayList;
    }

    /**
     * Maps each blocked package name to its is_blocked flag; blockApp always writes 1, and an
     * empty table gives an empty map.
     */
    public final Map<String, Integer> getBlockedApps() {
        Map<String, Integer> apps = new HashMap<>();
        Cursor rawQuery = getReadableDatabase().rawQuery("select * from " + blockAppsTable, null);
        rawQuery.moveToFirst();
        while (!rawQuery.isAfterLast()) {
            String packagename = rawQuery.getString(rawQuery.getColumnIndex(blockPkgColumn));
            int blocked = rawQuery.getInt(rawQuery.getColumnIndex(blockIsBlockedColumn));
            apps.put(packagename, blocked);
            rawQuery.moveToNext();
        }
        rawQuery.close();
        return apps;
    }

    /**
     * Before Lollipop the row is matched by package, stored id and, when present, tag. From
     * Lollipop on, a normal notification matches notification_key. A big one matches
     * POSTS_COLUMN_KEY_TWO, either with the key as given or, when a tag exists and AppState's
     * primaryIndex is 0, with the tag text replaced by the literal null. Afterwards the unread
     * counter is refreshed.
     */
    public final void markNotificationRead(NotificationInfo notification, boolean mIsBigNotification) {
        if (AppUtils.isPreLollipop()) {

            String pkgName = notification.packageName;
            String tag = notification.ticker;
            int id = notification.importance;

            SQLiteDatabase writableDatabase = getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("is_unread", 0);

            if (tag == null)
                writableDatabase.update("notifications", contentValues, "package_name = ? and id = ? ", new String[]{pkgName, String.valueOf(id)});
            else
                writableDatabase.update("notifications", contentValues, "package_name = ? and notification_tag = ? and id = ? ", new String[]{pkgName, tag, String.valueOf(id)});
            getUnreadCount();
        } else {
            String key = notification.key;
            String tag = notification.ticker;
            SQLiteDatabase writableDatabase = getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("is_unread", 0);

            int primaryIndex = AppState.getInstance().primaryIndex;

            if (!mIsBigNotification)
                writableDatabase.update("notifications", contentValues, "notification_key = ? ", new String[]{key});
            else if (tag == null || primaryIndex != 0)
                writableDatabase.update("notifications", contentValues, "POSTS_COLUMN_KEY_TWO = ? ", new String[]{key});
            else {
                // String.replace swaps every occurrence: key a|chat|7 with tag chat becomes
                // a|null|7.
                String dumbKey = key.replace(tag, "null");
                writableDatabase.update("notifications", contentValues, "POSTS_COLUMN_KEY_TWO = ? ", new String[]{dumbKey});
            }
            getUnreadCount();
        }
    }

    /**
     * Deletes any existing row for the package first, so repeated calls leave one row with flag 1;
     * always returns true.
     */
    public final boolean blockApp(String packageName) {

        SQLiteDatabase writeableDatabase = this.getWritableDatabase();
        unblockApp(packageName);
        ContentValues values = new ContentValues();
        values.put(blockPkgColumn, packageName);
        values.put(blockIsBlockedColumn, 1);
        writeableDatabase.insert(blockAppsTable, null, values);

        return true;
    }

    /**
     * Returns how many rows were deleted, 0 when the package was not blocked.
     */
    public final Integer unblockApp(String packageName) {

        SQLiteDatabase writeableDatabase = this.getWritableDatabase();
        return writeableDatabase.delete(blockAppsTable, blockPkgColumn + "= ? ",
                new String[]{packageName});
    }

    /**
     * Same shape as getBlockedApps, read from the disabled table.
     */
    public final Map<String, Integer> getDisabledApps() {
        Map<String, Integer> apps = new HashMap<>();
        Cursor rawQuery = getReadableDatabase().rawQuery("select * from " + disableAppsTable, null);
        rawQuery.moveToFirst();
        while (!rawQuery.isAfterLast()) {
            String packagename = rawQuery.getString(rawQuery.getColumnIndex(disablePkgColumn));
            int blocked = rawQuery.getInt(rawQuery.getColumnIndex(disableIsBlockedColumn));
            apps.put(packagename, blocked);
            rawQuery.moveToNext();
        }
        rawQuery.close();
        return apps;
    }

    /**
     * Uses the same matching rules as markNotificationRead but removes the rows. The unread
     * counter is not refreshed here, so ChatHeadService.unreadCount keeps its old value until the
     * next load or mark.
     */
    public final void deleteNotification(NotificationInfo notification, boolean mIsBigNotification) {
        if (AppUtils.isPreLollipop()) {

            String pkgName = notification.packageName;
            String tag = notification.ticker;
            int id = notification.importance;

            SQLiteDatabase writableDatabase = getWritableDatabase();

            if (tag == null)
                writableDatabase.delete("notifications", "package_name = ? and id = ? ", new String[]{pkgName, String.valueOf(id)});
            else
                writableDatabase.delete("notifications", "package_name = ? and notification_tag = ? and id = ? ", new String[]{pkgName, tag, String.valueOf(id)});
        } else {
            String key = notification.key;
            String tag = notification.ticker;
            SQLiteDatabase writableDatabase = getWritableDatabase();
            int primaryIndex = AppState.getInstance().primaryIndex;
            if (!mIsBigNotification)
                writableDatabase.delete("notifications", "notification_key = ? ", new String[]{key});
            else if (tag == null || primaryIndex != 0)
                writableDatabase.delete("notifications", "POSTS_COLUMN_KEY_TWO = ? ", new String[]{key});
            else {
                String dumbKey = key.replace(tag, "null");
                writableDatabase.delete("notifications", "POSTS_COLUMN_KEY_TWO = ? ", new String[]{dumbKey});
            }
        }
    }

    /**
     * Counts the unread rows and stores the result in the shared counter.
     */
    public final int getUnreadCount() {

        // Only the cursor's row count is used.
        Cursor rawQuery = getReadableDatabase().rawQuery("select * from notifications where is_unread = 1 order by is_unread desc , post_time desc", null);
        ChatHeadService.unreadCount = rawQuery.getCount();
        rawQuery.close();
        return ChatHeadService.unreadCount;
    }

    /**
     * Same delete-then-insert pattern as blockApp, against the disabled table.
     */
    public final boolean disableApp(String packageName) {

        SQLiteDatabase writeableDatabase = this.getWritableDatabase();
        enableApp(packageName);
        ContentValues values = new ContentValues();
        values.put(disablePkgColumn, packageName);
        values.put(disableIsBlockedColumn, 1);
        writeableDatabase.insert(disableAppsTable, null, values);

        return true;
    }

    /**
     * Reads the first row of the unread-first ordering, so an unread notification is returned
     * ahead of a newer read one. On an empty table get(0) throws, and the catch turns that into a
     * null result. Also refreshes the unread counter as a side effect of loadNotifications.
     */
    public final NotificationInfo getLatestNotification() {
        NotificationInfo notificationInfo = null;
        try {
            ArrayList<NotificationInfo> notifications = loadNotifications(0, 1);
            notificationInfo = notifications.get(0);
        } catch (Exception e) {
        }
        return notificationInfo;
    }

    /**
     * Returns the number of disabled rows removed for the package.
     */
    public final Integer enableApp(String packageName) {

        SQLiteDatabase writeableDatabase = this.getWritableDatabase();
        return writeableDatabase.delete(disableAppsTable, disablePkgColumn + "= ? ",
                new String[]{packageName});
    }

    /**
     * First page of 20 rows in unread-first, newest-first order.
     */
    public final ArrayList<NotificationInfo> getRecentNotifications() {
        return loadNotifications(0,20);
    }

    /**
     * Creates the tables on a fresh install and again from onUpgrade. Fresh install: oldVersion is
     * 0, so the blocked-apps table is created. Upgrade from 1 to 2: onUpgrade records oldVersion 1
     * and keeps the table. getVersion still reports 1 while the upgrade runs, so the table is not
     * created again.
     */
    @Override
    public final void onCreate(SQLiteDatabase sQLiteDatabase) {
        // row_id is the primary key; the id column holds the notification's own id, which need not
        // be unique.
        sQLiteDatabase.execSQL("create table notifications (row_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, id integer, ticker_text text," +
                "notification_title text," +
                "notification_title_big text," +
                "notification_text text," +
                "notification_subText text," +
                "notification_infoText text," +
                "notification_summaryText text," +
                "notification_bigText text," +
                "package_name text," +
                "notification_tag text," +
                "notification_key text, POSTS_COLUMN_EXTRA_LINESsd text, post_time integer,is_unread integer,POSTS_COLUMN_KEY_TWO text)");

        // The blocked-apps table survives upgrades up to version 2, so it is only created when missing
        if (sQLiteDatabase.getVersion() > 2 || oldVersion <= 0)
            sQLiteDatabase.execSQL("create table " + blockAppsTable + " (" + blockIdColumn + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " + blockPkgColumn + " text, " + blockIsBlockedColumn + " integer" + ")");

        sQLiteDatabase.execSQL("create table " + disableAppsTable + " (" + disableIdColumn + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " + disablePkgColumn + " text, " + disableIsBlockedColumn + " integer" + ")");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase sQLiteDatabase, int oldVersion, int newVersion) {
        // Every upgrade discards the stored notifications and the disabled list; the blocked list
        // is dropped only when the new version exceeds 2.
        sQLiteDatabase.execSQL("DROP TABLE IF EXISTS notifications");
        // Recorded before onCreate runs because onCreate reads them.
        this.newVersion = newVersion;
        this.oldVersion = oldVersion;
        if (this.newVersion > 2)
            sQLiteDatabase.execSQL("DROP TABLE IF EXISTS " + blockAppsTable);

        sQLiteDatabase.execSQL("DROP TABLE IF EXISTS " + disableAppsTable);
        onCreate(sQLiteDatabase);
    }
}

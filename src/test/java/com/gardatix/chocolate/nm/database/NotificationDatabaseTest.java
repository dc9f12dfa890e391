/*
 * Checks NotificationDatabase against a Robolectric application. Rows are written straight into
 * the notifications table in the shape ChatHeadService uses. They are then read back through the
 * database's paging, latest-row, unread-count, block, disable, read and delete methods. Before
 * each test, TestSupport.reset() runs and a new NotificationDatabase is opened, so each test
 * begins from the same store.
 */
package com.gardatix.chocolate.nm.database;

import android.content.ContentValues;

import com.gardatix.chocolate.nm.TestSupport;
import com.gardatix.chocolate.nm.nologic.NotificationInfo;
import com.gardatix.chocolate.nm.services.ChatHeadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NotificationDatabaseTest {

    private NotificationDatabase database;

    @Before
    public void setUp() {
        TestSupport.reset();
        database = new NotificationDatabase(RuntimeEnvironment.getApplication());
    }

    /**
     * A row as ChatHeadService stores it: the tag in notification_tag, the second key with "null"
     * in place of the tag.
     */
    private void store(String key, String tag, long postTime, int unread) {
        ContentValues values = new ContentValues();
        values.put("notification_key", key);
        values.put("notification_tag", tag);
        // For a tagged row, every occurrence of the tag in the key becomes "null". For example,
        // "0|com.example.chat|7|thread|10" with tag "thread" turns into
        // "0|com.example.chat|7|null|10". An untagged row keeps its key unchanged.
        values.put("POSTS_COLUMN_KEY_TWO", tag == null ? key : key.replace(tag, "null"));
        values.put("notification_title", key);
        values.put("package_name", "com.example.chat");
        values.put("post_time", postTime);
        values.put("is_unread", unread);
        database.getWritableDatabase().insert("notifications", null, values);
    }

    private String keys(List<NotificationInfo> page) {
        String keys = "";
        for (NotificationInfo info : page) {
            // Keys are joined with spaces and the result is trimmed, so a page compares as one
            // string such as "d b c".
            keys += info.key + " ";
        }
        return keys.trim();
    }

    @Test
    public void pagesListUnreadFirstThenNewestFirst() {
        store("a", null, 1, 0);
        store("b", null, 2, 1);
        store("c", null, 3, 0);
        store("d", null, 4, 1);

        // Unread rows come first, newest first: d (time 4), then b (time 2). Read rows follow,
        // newest first: c (time 3), then a (time 1). A page size of 3 puts d, b and c on page 0
        // and a alone on page 1. Loading either page sets ChatHeadService.unreadCount to the
        // table's total of 2 unread rows, not to the count on that page.
        assertEquals("d b c", keys(database.loadNotifications(0, 3)));
        assertEquals(2, ChatHeadService.unreadCount);
        assertEquals("a", keys(database.loadNotifications(1, 3)));
        assertEquals(2, ChatHeadService.unreadCount);
        assertEquals("d", database.getLatestNotification().key);
        assertEquals(2, database.getUnreadCount());
    }

    @Test
    public void anEmptyStoreHasNoLatestNotification() {
        // An empty table yields null and zero rather than an exception.
        assertNull(database.getLatestNotification());
        assertEquals(0, database.getUnreadCount());
    }

    @Test
    public void blockAndDisableListsKeepOneEntryPerAppUntilRemoved() {
        // A repeated block of the same package still leaves one entry. Blocked and disabled apps
        // are kept apart, so the disabled package never shows up among the blocked ones.
        database.blockApp("com.example.spam");
        database.blockApp("com.example.spam");
        database.disableApp("com.example.quiet");
        assertEquals(1, database.getBlockedApps().size());
        assertEquals(1, database.getDisabledApps().size());
        assertFalse(database.getBlockedApps().containsKey("com.example.quiet"));

        // unblockApp and enableApp return how many entries they removed: 1 the first time and 0
        // once the entry is gone.
        assertEquals(1, (int) database.unblockApp("com.example.spam"));
        assertEquals(0, (int) database.unblockApp("com.example.spam"));
        assertEquals(1, (int) database.enableApp("com.example.quiet"));
        assertTrue(database.getBlockedApps().isEmpty());
        assertTrue(database.getDisabledApps().isEmpty());
    }

    @Test
    public void readAndDeleteMatchThePlainKeyOrTheSecondKeyWithItsTag() {
        // Both rows are unread. The tagged row is older (time 1) than the untagged one (time 2).
        store("0|com.example.chat|7|thread|10", "thread", 1, 1);
        store("0|com.example.chat|8|null|10", null, 2, 1);
        NotificationInfo tagged = new NotificationInfo();
        tagged.key = "0|com.example.chat|7|thread|10";
        // The lookup object holds the full stored key, with the tag carried in ticker. The
        // second-key match builds its form from these two fields.
        tagged.ticker = "thread";

        database.markNotificationRead(tagged, true);
        // Once the tagged row is read, it sorts behind the still-unread untagged row, so it sits
        // at index 1.
        assertEquals(0, database.loadNotifications(0, 20).get(1).readState);
        database.deleteNotification(tagged, false);
        // Removing the tagged row leaves only the untagged unread row.
        assertEquals(1, database.getUnreadCount());

        NotificationInfo plain = database.getLatestNotification();
        // The untagged row has no tag, so it is found by its plain key, with either flag value.
        database.markNotificationRead(plain, false);
        assertEquals(0, database.getLatestNotification().readState);
        database.deleteNotification(plain, true);
        assertEquals(0, database.getUnreadCount());
    }
}

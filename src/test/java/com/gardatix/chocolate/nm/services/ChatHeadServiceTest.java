/*
 * Exercises the chat head service end to end under Robolectric through a HeadRunner. HeadRunner is
 * built fresh for each test and destroyed afterwards. It exposes the application, service,
 * notification listener, preferences, stored rows and the head, popup and list windows. Tests post
 * notifications, tap, swipe and drag through it. They then check stored rows, view state, started
 * activities, broadcasts, toasts and saved positions. Swipes reach the list's ItemTouchHelper
 * callback directly, and clicks and swipes idle the main looper so that posted work finishes
 * before the assertions run.
 */
package com.gardatix.chocolate.nm.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.service.notification.StatusBarNotification;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.gardatix.chocolate.nfilter.R;
import com.gardatix.chocolate.nm.TestSupport;
import com.gardatix.chocolate.nm.activities.MainActivity;
import com.gardatix.chocolate.nm.activities.SettingsActivity;
import com.gardatix.chocolate.nm.database.NotificationDatabase;
import com.gardatix.chocolate.nm.nologic.AppUtils;
import com.gardatix.chocolate.nm.nologic.Constants;
import com.gardatix.chocolate.nm.nologic.NotificationInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 360 by 640 dp at xhdpi, which is 2 px per dp, gives a 720 by 1280 px screen. The drag, rotation
 * and width figures below rely on this size.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChatHeadServiceTest {

    private HeadRunner runner;

    @Before
    public void setUp() {
        runner = new HeadRunner();
    }

    @After
    public void tearDown() {
        // tearDown reads the field at the end of the test. A runner that a test replaced partway
        // through, as in the restart test, is therefore the one destroyed.
        runner.destroy();
    }

    private TextView text(View window, int id) {
        return (TextView) window.findViewById(id);
    }

    private PendingIntent opens(Class<?> activity) {
        // The activity intent is immutable, so the activity a tap starts can be read back with
        // getNextStartedActivity.
        return PendingIntent.getActivity(runner.app, 0, new Intent(runner.app, activity), PendingIntent.FLAG_IMMUTABLE);
    }

    private View row(int position) {
        // This returns a holder only for a position that is laid out on screen, so callers use
        // only the first rows.
        return runner.rows().findViewHolderForAdapterPosition(position).itemView;
    }

    private void swipe(int position, int direction) throws Exception {
        // The swipe's end, as ItemTouchHelper reports it to the list's callback.
        RecyclerView rows = runner.rows();
        Field decorations = RecyclerView.class.getDeclaredField("mItemDecorations");
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        decorations.setAccessible(true);
        callback.setAccessible(true);
        // One helper, however often the list was opened.
        assertEquals(1, ((List<?>) decorations.get(rows)).size());
        // The helper is the list's only decoration, so it sits at index 0.
        ItemTouchHelper helper = (ItemTouchHelper) ((List<?>) decorations.get(rows)).get(0);
        ((ItemTouchHelper.Callback) callback.get(helper)).onSwiped(rows.findViewHolderForAdapterPosition(position), direction);
        // Runs the work the swipe posted to the main thread before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private void click(View window, int id) {
        window.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aPostIsStoredCountedAndShownInThePopupForTheChosenTime() {
        runner.post(1, "Anna", "Lunch at one?");
        runner.post(2, "Ben", "Running late");

        // Two posts give two stored rows and a badge of "2", and the popup shows the newer post,
        // Ben's.
        assertEquals(2, runner.stored().size());
        assertEquals("2", text(runner.head(), R.id.notification_count).getText().toString());
        assertEquals("Ben", text(runner.popup(), R.id.notification_title).getText().toString());
        assertEquals(View.VISIBLE, runner.popup().getVisibility());
        // The popup time setting's first choice is 3 s.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(View.GONE, runner.popup().getVisibility());
    }

    @Test
    public void aRepostReplacesItsStoredCopy_andATestMessageIsNotStored() {
        runner.post(1, "Anna", "Lunch at one?");
        runner.post(1, "Anna", "Lunch at two?");
        // The repost with the same id replaced the first row. The test notification is delivered
        // but adds no row, which leaves a single row holding the second text.
        AppUtils.showTestNotification(runner.app);
        runner.deliver();

        List<NotificationInfo> stored = runner.stored();
        assertEquals(1, stored.size());
        assertEquals("Lunch at two?", stored.get(0).bigText);
    }

    @Test
    public void aPostWithoutTitleOrTickerIsNotStored() {
        // Whitespace-only content text, with no title and no ticker.
        runner.post(1, new Notification.Builder(runner.app, "channel").setContentText("  ").build());
        assertTrue(runner.stored().isEmpty());
    }

    @Test
    public void aCopiedTextBecomesAHeadEntryWhenCopyHeadIsOn() {
        runner.prefs.putBoolean(Constants.COPY_HEAD_ENABLED_KEY, true);
        // The copy-head preference is set before startCommand, so the service sees it when it
        // starts.
        runner.listenerController.startCommand(0, 1);
        ClipboardManager clipboard = (ClipboardManager) runner.app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", " meet at 5 "));
        // The clip change is handled on the main looper. The stored title is the trimmed clip
        // "meet at 5", and the text is "Clipboard".
        ShadowLooper.idleMainLooper();
        runner.deliver();

        NotificationInfo copy = runner.stored().get(0);
        assertEquals("Clipboard", copy.text);
        assertEquals("meet at 5", copy.title);
        assertEquals("Clipboard", text(runner.popup(), R.id.notification_title).getText().toString());
    }

    @Test
    public void theBadgeShows99PlusAboveNinetyNine_andTheListenerKeepsTheNewest31Posts() {
        StatusBarNotification newest = null;
        for (int id = 0; id < 100; id++) {
            newest = runner.post(id, "Anna", "Message " + id);
        }
        // One hundred posts (ids 0 to 99) exceed 99, so the badge shows "99+" instead of a number.
        // The listener's map keeps only 31 posts, and Anna's last post is among them.
        assertEquals("99+", text(runner.head(), R.id.notification_count).getText().toString());
        assertEquals(31, NLService.postedNotifications.size());
        assertTrue(NLService.postedNotifications.containsKey(newest.getKey()));
    }

    @Test
    public void aTapOnTheHeadListsTheStoredNotificationsUnreadFirst_andATapOnARowOpensIt() {
        runner.post(1, TestSupport.notification("Anna", "Lunch at one?").setContentIntent(opens(SettingsActivity.class)).build());
        runner.post(2, "Ben", "Running late");
        // With both rows unread, the first stored row is Ben's, the newer one. Marking it read
        // moves Anna's unread row to the top of the list.
        new NotificationDatabase(runner.app).markNotificationRead(runner.stored().get(0), false);

        runner.tapHead();
        assertEquals(View.VISIBLE, runner.list().getVisibility());
        assertEquals("Anna", text(row(0), R.id.notification_title).getText().toString());
        assertEquals("Ben", text(row(1), R.id.notification_title).getText().toString());

        // The row tap fires Anna's content intent, which opens SettingsActivity, and the list
        // closes.
        row(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(SettingsActivity.class.getName(), shadowOf(runner.app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.GONE, runner.list().getVisibility());
    }

    @Test
    public void aRowWithoutAnIntentOpensItsApp_alsoAfterARestart() {
        runner.post(1, "Anna", "Lunch at one?");
        // The process starts again, and the head with it, while the row stays stored.
        runner.destroy();
        runner = new HeadRunner();
        AppUtils.showTestNotification(runner.app);
        // The test notification brings the head back without adding a row, so the one stored row
        // is from before the restart.
        runner.deliver();
        runner.tapHead();
        row(0).performClick();
        ShadowLooper.idleMainLooper();
        // Anna's row has no content intent, so the tap launches the posting app, which here starts
        // MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(runner.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSwipeRightReadsAndASwipeLeftDeletes() throws Exception {
        runner.post(1, "Anna", "Lunch at one?");
        runner.post(2, "Ben", "Running late");
        // The three taps open, close and reopen the list. swipe() then checks that reopening did
        // not attach a second ItemTouchHelper.
        runner.tapHead();
        runner.tapHead();
        runner.tapHead();

        // Both rows are unread and Ben's is newer, so row 1 is Anna's. A right swipe marks her row
        // read and takes it off the open list, but keeps it stored, now sorted behind Ben's unread
        // row.
        swipe(1, ItemTouchHelper.RIGHT);
        assertEquals(2, runner.stored().size());
        assertEquals(0, runner.stored().get(1).readState);
        assertEquals(1, runner.rows().getAdapter().getItemCount());
        // A left swipe on Ben's row deletes it, leaving only Anna's row stored.
        swipe(0, ItemTouchHelper.LEFT);
        assertEquals(1, runner.stored().size());
        assertEquals("Anna", runner.stored().get(0).text);
    }

    @Test
    public void readingDeletesWhenDeleteAfterReadIsOn_andAutoCloseStopsTheServiceWhenNothingIsLeft() throws Exception {
        runner.prefs.putBoolean(Constants.DELETE_AFTER_READ_KEY, true);
        runner.prefs.putBoolean(Constants.AUTO_CLOSE_KEY, true);
        runner.post(1, "Anna", "Lunch at one?");
        runner.tapHead();

        // With delete-after-read on, reading removes the row. With auto-close on, the emptied
        // store then stops the service.
        swipe(0, ItemTouchHelper.RIGHT);
        assertTrue(runner.stored().isEmpty());
        assertTrue(shadowOf(runner.service).isStoppedBySelf());
    }

    @Test
    public void withoutAutoCloseTheEmptiedListCloses() throws Exception {
        runner.post(1, "Anna", "Lunch at one?");
        runner.tapHead();
        swipe(0, ItemTouchHelper.LEFT);
        assertFalse(shadowOf(runner.service).isStoppedBySelf());
        assertEquals(View.GONE, runner.list().getVisibility());
    }

    @Test
    public void theRowMenuBlocksOrDisablesTheApp() {
        runner.post(1, "Anna", "Lunch at one?");
        runner.tapHead();
        String menuItems = "";
        // Each pass reopens the row menu, records one entry and picks it. Entry 0 blocks the app
        // and entry 1 turns its head off.
        for (int item = 0; item < 2; item++) {
            click(row(0), R.id.item_menu);
            PopupWindow popup = shadowOf(runner.app).getLatestPopupWindow();
            ListView menu = (ListView) popup.getContentView();
            menuItems += menu.getAdapter().getItem(item) + ";";
            menu.performItemClick(null, item, item);
        }
        assertEquals("Block this app;Turn the head off for this app;", menuItems);
        NotificationDatabase database = new NotificationDatabase(runner.app);
        assertTrue(database.getBlockedApps().containsKey(runner.app.getPackageName()));
        assertTrue(database.getDisabledApps().containsKey(runner.app.getPackageName()));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The head is off for"));
    }

    @Test
    public void actionButtonsAndTheInlineReplySendTheirIntents() {
        PendingIntent archive = PendingIntent.getBroadcast(runner.app, 1, new Intent("ARCHIVE"), PendingIntent.FLAG_MUTABLE);
        PendingIntent reply = PendingIntent.getBroadcast(runner.app, 2, new Intent("REPLY"), PendingIntent.FLAG_MUTABLE);
        Notification.Builder anna = TestSupport.notification("Anna", "Lunch at one?");
        // More plain actions than the row has buttons.
        for (int plain = 0; plain < 6; plain++) {
            anna.addAction(new Notification.Action.Builder(null, "Archive", archive).build());
        }
        Notification notification = anna
                .addAction(new Notification.Action.Builder(null, "Reply", reply)
                        .addRemoteInput(new RemoteInput.Builder("answer").build()).build())
                .build();
        runner.post(1, notification);
        runner.post(2, "Ben", "Running late");
        runner.tapHead();

        // Anna's row is row 1 because Ben's unread post is newer. The row's first button takes the
        // first plain action's title.
        assertEquals("Archive", text(row(1), R.id.tv_action1).getText().toString());
        click(row(1), R.id.tv_action1);
        assertEquals("ARCHIVE", shadowOf(runner.app).getBroadcastIntents().get(0).getAction());
        // The action read the notification, so it left the open list; it is back on the next open.
        runner.tapHead();
        runner.tapHead();

        View row = row(1);
        // The reply box shows the remote input action's title as its hint.
        assertEquals("Reply", ((EditText) row.findViewById(R.id.tv_replay_text)).getHint().toString());
        ((EditText) row.findViewById(R.id.tv_replay_text)).setText("Yes!");
        click(row, R.id.b_send_reply);
        Intent sent = shadowOf(runner.app).getBroadcastIntents().get(1);
        assertEquals("REPLY", sent.getAction());
        // The typed text reaches the reply broadcast as the RemoteInput result under "answer", and
        // a toast confirms it.
        assertEquals("Yes!", RemoteInput.getResultsFromIntent(sent).getCharSequence("answer").toString());
        assertEquals("Sent", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void markAllReadAndDeleteAllClearTheListAndTheBar() {
        runner.post(1, "Anna", "Lunch at one?");
        runner.post(2, "Ben", "Running late");
        // An active notification the service never stored. Marking all read must clear it from the
        // listener as well.
        shadowOf(runner.listener).addActiveNotification(TestSupport.sbn("com.example.chat", 3, "Cleo", "Hi"));
        runner.tapHead();

        click(runner.list(), R.id.mark_all_read);
        // Both stored rows are now read, so the sum of their read states is 0.
        assertEquals(0, runner.stored().get(0).readState + runner.stored().get(1).readState);
        assertEquals(0, runner.listener.getActiveNotifications().length);
        assertEquals("All notifications marked read", ShadowToast.getTextOfLatestToast());

        click(runner.list(), R.id.delete_all);
        assertTrue(runner.stored().isEmpty());
    }

    @Test
    public void theListButtonsMuteOpenSettingsShowTheMusicTipAndHide() {
        runner.post(1, "Anna", "Lunch at one?");
        runner.tapHead();

        click(runner.list(), R.id.mute);
        // Muting saves the flag and switches the button to the bell-off icon.
        assertTrue(runner.prefs.getBoolean(AppUtils.keyIsMute));
        assertEquals(R.drawable.vector_drawable_bell_off_umute,
                shadowOf(((ImageView) runner.list().findViewById(R.id.mute)).getDrawable()).getCreatedFromResId());
        click(runner.list(), R.id.start_music_head);
        assertEquals(runner.app.getString(R.string.music_tip), ShadowToast.getTextOfLatestToast());
        click(runner.list(), R.id.fab_hide_list);
        assertEquals(View.GONE, runner.list().getVisibility());

        // The hide button closed the list, so it is reopened before Settings is tried.
        runner.tapHead();
        click(runner.list(), R.id.settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(runner.app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.GONE, runner.list().getVisibility());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        for (int id = 0; id < 25; id++) {
            runner.post(id, "Anna", "Message " + id);
        }
        runner.tapHead();
        // The list loads 20 rows a page, so 20 of the 25 rows show at first. Scrolling past row 19
        // loads the remaining 5.
        assertEquals(20, runner.rows().getAdapter().getItemCount());
        runner.rows().scrollToPosition(19);
        ShadowLooper.idleMainLooper();
        runner.rows().scrollBy(0, 10);
        ShadowLooper.idleMainLooper();
        assertEquals(25, runner.rows().getAdapter().getItemCount());
    }

    @Test
    public void aTapOnThePopupReadsAndOpens_closeHidesIt() {
        runner.post(1, TestSupport.notification("Anna", "Lunch at one?").setContentIntent(opens(SettingsActivity.class)).build());
        click(runner.popup(), R.id.iv_close);
        assertEquals(View.GONE, runner.popup().getVisibility());

        runner.post(2, TestSupport.notification("Ben", "Running late").setContentIntent(opens(MainActivity.class)).build());
        // The tap fires Ben's intent and marks his row read. That leaves one unread row, so the
        // badge shows "1". Ben's read row sorts behind Anna's unread one.
        click(runner.popup(), R.id.txt_linearlayout);
        assertEquals(MainActivity.class.getName(), shadowOf(runner.app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1", text(runner.head(), R.id.notification_count).getText().toString());
        assertEquals(0, runner.stored().get(1).readState);
        assertEquals(1, runner.stored().get(0).readState);

        runner.post(3, "Cleo", "Hi");
        // A new post makes the popup text visible again after the earlier close.
        assertEquals(View.VISIBLE, runner.popup().findViewById(R.id.txt_linearlayout).getVisibility());
    }

    @Test
    public void aDragSnapsTheHeadToTheNearerEdgeAndSavesItsPlace() {
        runner.post(1, "Anna", "Lunch at one?");
        // The drag ends past the screen's middle, so the head snaps to x equal to 720 minus its
        // width. That x, the y of 900 and a right-side flag are saved to preferences.
        runner.drag(500, -100);

        int right = 720 - runner.head().getWidth();
        assertEquals(right, ((WindowManager.LayoutParams) runner.head().getLayoutParams()).x);
        assertEquals(right, runner.prefs.getInt("HEAD_POS_X"));
        assertEquals(900, runner.prefs.getInt("HEAD_POS_Y"));
        assertFalse(runner.prefs.getBoolean("HEAD_IS_LEFT"));

        // Dragging 600 px back to the left snaps the head to x 0 and saves it as left-side.
        runner.drag(-600, 0);
        assertEquals(0, runner.prefs.getInt("HEAD_POS_X"));
        assertTrue(runner.prefs.getBoolean("HEAD_IS_LEFT"));
    }

    @Test
    public void aDropOnTheTrashStopsTheService() {
        runner.post(1, "Anna", "Lunch at one?");
        int width = runner.head().getWidth();
        // From the left edge, 800 px above the bottom, to the trash at the bottom centre.
        runner.drag(360 - width / 2, 800 - 64);

        // Dropping the head on the trash stops the service and removes the head, so head() returns
        // null.
        assertTrue(shadowOf(runner.service).isStoppedBySelf());
        assertNull(runner.head());
    }

    @Test
    public void rotationHidesThePopupAndRelaysTheList() {
        runner.post(1, "Anna", "Lunch at one?");
        Configuration landscape = new Configuration(runner.service.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        runner.service.onConfigurationChanged(landscape);

        assertEquals(View.GONE, runner.popup().getVisibility());
        // In landscape the list is 7 tenths of 720 px high: 504 px.
        assertEquals(7 * 720 / 10, runner.list().getLayoutParams().height);
    }

    @Test
    public void theSkinColoursTheListAndTheHeadStyleShapesTheHead() {
        runner.prefs.putInt(Constants.SKINS_KEY, 1);
        runner.prefs.putInt(Constants.HEAD_STYLE_KEY, Constants.HEAD_STYLE_BLACK);
        runner.post(1, "Anna", "Lunch at one?");
        runner.tapHead();

        // Skin 1 draws list titles in white, and the black head style loads the black round
        // bubble.
        assertEquals(Color.WHITE, text(row(0), R.id.notification_title).getCurrentTextColor());
        assertEquals(R.drawable.bubble_round_black,
                shadowOf(((ImageView) runner.head().findViewById(R.id.chathead_img)).getDrawable()).getCreatedFromResId());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theRectangleHeadIsTwoHeadSizesWide_andItsPopupShowsAppTitleAndSummary() {
        runner.prefs.putInt(Constants.HEAD_STYLE_KEY, Constants.HEAD_STYLE_RECT);
        runner.post(1, "Anna", "Lunch at one?");

        // 56 dp at this screen's 2 px a dp; the popup takes the 720 px less four head sizes. The
        // text is measured with real fonts.
        assertEquals(112, runner.head().findViewById(R.id.chathead_img).getWidth());
        // The whole head is twice as wide as its image: 2 × 112 = 224 px.
        assertEquals(224, runner.head().getWidth());
        View text = runner.popup().findViewById(R.id.txt_linearlayout);
        // The popup text area is 720 − 4 × 112 = 272 px wide.
        assertEquals(720 - 4 * 112, text.getWidth());
        TextView summary = text(runner.popup(), R.id.sumary);
        assertEquals("Lunch at one?", summary.getText().toString());
        // The summary is at least one line tall and ends inside the text area, so it is not
        // clipped off.
        assertTrue(summary.getHeight() >= summary.getLineHeight());
        assertTrue(summary.getBottom() <= text.getHeight());
    }
}

/*
 * Runs a floating chat-head overlay that shows incoming notifications as a head with an unread
 * badge, a short popup beside it, and an expandable list or swipeable card stack, and keeps a
 * home-screen widget in step. Each start command carries one notification's fields in its extras.
 * onStartCommand stores them in the notifications table and the static key cache, then
 * showNotification and updateBadge display them. User actions on the popup, list rows, cards or
 * widget go through onItemClick, markRead or deleteAt, which change the table, post EventBus
 * events and refresh badge and widget. onCreate must run initSettings before createViews, because
 * the views read prefs and database; the static unreadCount and listVisible are shared by every
 * handler.
 */
package com.gardatix.chocolate.nm.services;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Keep;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.gardatix.chocolate.nfilter.R;
import com.gardatix.chocolate.nm.App;
import com.gardatix.chocolate.nm.AppWidget;
import com.gardatix.chocolate.nm.database.NotificationDatabase;
import com.gardatix.chocolate.nm.libs.floatingview.FloatingView;
import com.gardatix.chocolate.nm.libs.floatingview.FloatingViewListener;
import com.gardatix.chocolate.nm.libs.floatingview.FloatingViewManager;
import com.gardatix.chocolate.nm.libs.floatingview.TrashView;
import com.gardatix.chocolate.nm.libs.tindercard.SwipeFlingAdapterView;
import com.gardatix.chocolate.nm.nologic.AppState;
import com.gardatix.chocolate.nm.nologic.AppUtils;
import com.gardatix.chocolate.nm.nologic.Constants;
import com.gardatix.chocolate.nm.nologic.EndlessScrollListener;
import com.gardatix.chocolate.nm.nologic.ItemClickSupport;
import com.gardatix.chocolate.nm.nologic.NotificationAdapter;
import com.gardatix.chocolate.nm.nologic.NotificationBlockListener;
import com.gardatix.chocolate.nm.nologic.NotificationCardAdapter;
import com.gardatix.chocolate.nm.nologic.NotificationHolders;
import com.gardatix.chocolate.nm.nologic.NotificationInfo;
import com.gardatix.chocolate.nm.nologic.PreferenceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the FloatingViewListener for the head's manager, through onTouchFinished and
 * onFinishFloatingView. It is also the NotificationBlockListener handed to both adapters, through
 * onBlockChanged.
 */
public class ChatHeadService extends Service implements FloatingViewListener, NotificationBlockListener {
    /**
     * Cache of recent notifications that carry a content intent, keyed by notification key.
     * onItemClick falls back to it when a list entry has no intent of its own. It is static, so it
     * outlives any single service instance.
     */
    public static Map<String, NotificationInfo> notificationsByKey;
    /**
     * Keys in the order they were added to notificationsByKey. Index 0 is the oldest and is the
     * one evicted once the map grows past 20 entries.
     */
    public static List<String> notificationKeys;
    /**
     * Static so it can be reached outside the view callbacks; it stays null until createViews
     * runs.
     */
    public static ImageView chatHeadIcon;
    /**
     * Running unread total shown on the badge. After changes it is mirrored to the
     * NOTIFICATION_COUNT preference, so a new service instance resumes from it in createViews.
     */
    public static int unreadCount = 0;
    /**
     * True while the list overlay is open. The click, key, fling and badge handlers read it to
     * choose between opening and closing.
     */
    public static boolean listVisible = false;
    /**
     * Backing list shared by both adapters, newest first. showNotification inserts at index 0, and
     * markRead and deleteAt remove by index.
     */
    public List<NotificationInfo> notifications = new ArrayList<>();
    private LinearLayout listContainer;
    private SwipeFlingAdapterView swipeList;
    public NotificationAdapter listAdapter;
    public NotificationCardAdapter swipeAdapter;
    public ArrayList<NotificationInfo> allNotifications;
    /**
     * Resolved from the notificationItemBackground theme attribute in setupNotificationList and
     * used to paint the band behind a swiped row.
     */
    int highlightColor;
    Handler hideHandler = new Handler();
    Handler showHandler = new Handler();
    private NotificationDatabase database;
    /**
     * Hides the popup; showNotification posts it on showHandler after the configured display time.
     */
    Runnable hideRunnable = new Runnable() {
        @Override
        public final void run() {
            if (ChatHeadService.this.popupView != null) {
                ChatHeadService.this.popupView.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Paging listener of the current list setup, kept so the next setupNotificationList can detach
     * it before adding a new one.
     */
    private EndlessScrollListener swipeLoadListener;
    /**
     * Swipe helper of the current list setup, detached from the view before a new one is attached.
     */
    private ItemTouchHelper listTouchHelper;
    private PreferenceStore prefs;
    Paint paint = new Paint();
    private WindowManager windowManager;
    private TextView countText;
    private TextView titleText;
    private TextView summaryText;
    private TextView appNameText;
    private ImageView appIcon;
    private Point screenSize = new Point();
    /**
     * Edge the head snapped to last, stored as HEAD_IS_LEFT.
     */
    private boolean headIsLeft = true;
    private String lastTicker = "";
    private RelativeLayout chatHeadView;
    private NotificationInfo currentNotification;
    /**
     * Head position in pixels. The defaults match those initSettings writes on first run, and
     * onTouchFinished updates both after a drag.
     */
    private int headX = 0;
    private int headY = 800;
    /**
     * 0 selects the RecyclerView list and 1 the swipeable card stack; the value is read from
     * THEME_KEY.
     */
    private int listStyle = 0;
    private int themeIndex = 0;
    private int headStyle = Constants.HEAD_STYLE_CIRCLE;
    private int pagesLoaded = 0;
    /**
     * Popup window placed next to the head; it holds popupActions, popupMessages and
     * popupTextLayout.
     */
    private LinearLayout popupView;
    private LinearLayout popupActions;
    private LinearLayout popupMessages;
    private LinearLayout popupTextLayout;
    private RelativeLayout removeView;
    private ImageView removeImage;
    private FloatingViewManager chatHeadManager;
    private boolean keepService = true;
    /**
     * Guard so createViews adds its windows only once per service instance.
     */
    private boolean viewsCreated = false;
    private boolean muted = false;
    private ImageView muteButton;
    /**
     * Pixel height of the list window: 70 percent of the stored size for the current orientation.
     */
    private int listHeight;
    private int portraitWidth;
    private int landscapeWidth;
    /**
     * Set after setupTinderList installs its fling and click listeners, so later calls do not
     * install them again.
     */
    private boolean swipeListenerSet = false;

    /**
     * Shows a newly received notification. It builds the views if needed and updates badge and
     * widget. In portrait it also fills the popup, places it beside the head, schedules it to
     * hide, and prepends the item to an open list.
     */
    private void showNotification(final NotificationInfo sMsg) {
        com.b.a.a.a_2.c().a(new com.b.a.a.k().b("New Notification").c("Event").a("ChatHeadService"));
        if (popupView == null) {
            createViews();
        }
        // Refreshes the badge with hide false, so a zero count here never stops the service or
        // closes the list.
        updateBadge(false);
        updateWidget(sMsg);
        final boolean onlyShowCount = prefs.getBoolean(Constants.SHOW_ONLY_COUNT_KEY);
        // The popup is only positioned for portrait.
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT || onlyShowCount || popupView == null || chatHeadView == null) {
        } else {
            popupActions.setVisibility(View.GONE);
            popupMessages.setVisibility(View.VISIBLE);
            popupTextLayout.setVisibility(View.VISIBLE);

            Log.d(AppUtils.prefsFileName, "ChatHeadService.showMsg -> sMsg=" + sMsg);
            // The headline is the first non-null of text, subtitle and title. These are null
            // checks only, so an empty text still wins over a set subtitle.
            String finalText = "";
            if (sMsg.text != null) {
                finalText = finalText + sMsg.text;
            } else if (sMsg.subtitle != null) {
                finalText = finalText + sMsg.subtitle;
            } else if (sMsg.title != null) {
                finalText = finalText + sMsg.title;
            }

            // The summary line uses the first non-empty of subText, bigText, summary, label and
            // title. When all are empty, the previous notification's summary stays on screen.
            if (!AppUtils.isEmptyText(sMsg.subText)) {
                summaryText.setText(sMsg.subText);
            } else if (!AppUtils.isEmptyText(sMsg.bigText)) {
                summaryText.setText(sMsg.bigText);
            } else if (!AppUtils.isEmptyText(sMsg.summary)) {
                summaryText.setText(sMsg.summary);
            } else if (!AppUtils.isEmptyText(sMsg.label)) {
                summaryText.setText(sMsg.label);
            } else if (!AppUtils.isEmptyText(sMsg.title)) {
                summaryText.setText(sMsg.title);
            }

            String appName = "";
            String packageName = sMsg.packageName;
            // If the package is not installed, the icon and app name from the previous popup are
            // left as they were.
            try {
                ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(packageName, 0);
                Drawable drawableAppIcon = getPackageManager().getApplicationIcon(applicationInfo);
                appName = getPackageManager().getApplicationLabel(applicationInfo).toString();
                appIcon.setImageDrawable(drawableAppIcon);
                appNameText.setText(appName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            titleText.setText(finalText);

            // Removes any pending hide and dim callbacks, so a notification that arrives while the
            // popup is up restarts the timer instead of being hidden by the older one.
            hideHandler.removeCallbacks(collapseRunnable);
            showHandler.removeCallbacks(hideRunnable);
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) popupView.getLayoutParams();
            // The text strip takes the head's height so it lines up with the head.
            int height = chatHeadView.getHeight();
            popupTextLayout.getLayoutParams().height = height;
            int headSize = chatHeadIcon.getWidth();

            // The popup width leaves room for the head. The rectangle head takes two head
            // widths, otherwise one. For example, with a 1080 px screen and a 150 px head the
            // width is 780 px, or 480 px for the rectangle.
            if (prefs.getInt(Constants.HEAD_STYLE_KEY) == Constants.HEAD_STYLE_RECT) popupTextLayout.getLayoutParams().width = screenSize.x - 4 * headSize;
            else
                popupTextLayout.getLayoutParams().width = screenSize.x - 2 * headSize;

            // On the left, the popup starts just right of the head, shifted by headX. On the
            // right, it starts one head width (two for the rectangle) from the screen's left edge.
            // For example, a 150 px round head at headX 0 gives x 150.
            if (prefs.getBoolean("HEAD_IS_LEFT")) {
                if (prefs.getInt(Constants.HEAD_STYLE_KEY) == Constants.HEAD_STYLE_RECT) {
                    params.x = (headSize * 2) + headX;
                } else {
                    params.x = (headSize * 1) + headX;
                }
                popupTextLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            } else {
                if (prefs.getInt(Constants.HEAD_STYLE_KEY) == Constants.HEAD_STYLE_RECT) params.x = (headSize * 2);
                else
                    params.x = (headSize * 1);
                popupTextLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            }

            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);

            int heightPixels = metrics.heightPixels;
            // y is measured up from the bottom: display height minus headY, minus the head's
            // height, minus a 20 dp gap. For example, 1920 - 800 - 150 - 60 (20 dp at density 3)
            // gives 910.
            params.y = (heightPixels - headY) - chatHeadView.getHeight() - AppUtils.dpToPx(this, 20);
            popupView.setVisibility(View.VISIBLE);
            // updateViewLayout throws if the popup is not attached to the window manager. The
            // error is logged and the rest of the method still runs.
            try {
                windowManager.updateViewLayout(popupView, params);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            // The head is shown at full opacity while the popup is up; collapseRunnable dims it
            // again after the delay.
            if (chatHeadIcon != null) {
                chatHeadIcon.setImageAlpha(Constants.FULL_ALPHA);
            }
            // The stored preference is an index into DELAY_OPTIONS_MILLIS, not a time. The same
            // delay drives both hiding the popup and dimming the head.
            int storedTime = prefs.getInt(Constants.NOTIFICATION_SHOW_TIME_KEY);
            showHandler.postDelayed(hideRunnable, Constants.DELAY_OPTIONS_MILLIS[storedTime]);
            hideHandler.postDelayed(collapseRunnable, Constants.DELAY_OPTIONS_MILLIS[storedTime]);

            try {
                // Only an open list gets the new item, at the top. A closed list reloads from the
                // database the next time setupNotificationList or setupTinderList runs.
                if (listContainer != null && listVisible && notifications != null) {
                    notifications.add(0, sMsg);
                    if (listStyle == 0) {
                        refreshList();
                    } else if (listStyle == 1) {
                        swipeAdapter.notifyDataSetChanged();
                    }
                }
            } catch (Exception e4) {
                Log.e("chat head service", e4.getMessage());
            }
        }
    }

    /**
     * Pushes one notification to every placed instance of AppWidget, building a fresh RemoteViews
     * for each. A null argument, as when the database returns no latest row, shows a fixed
     * all-clear message under the app's own package.
     */
    private void updateWidget(NotificationInfo sMsg) {
        if (sMsg == null) {
            sMsg = new NotificationInfo();
            sMsg.packageName = getPackageName();
            sMsg.text = "All clear";
            sMsg.title = "Nothing new";
            sMsg.label = "No new notifications";
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        ComponentName thisWidget = new ComponentName(this, AppWidget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);


        for (int appWidgetId : appWidgetIds) {
            int randomNum = new Random().nextInt(100);
            RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.app_widget);
            Log.w("WidgetExample", String.valueOf(randomNum));
            views.setTextViewText(R.id.app_name, "Random: " + String.valueOf(randomNum));

            // title collects the text already shown, so the content block below can skip repeated
            // strings.
            String title = "";
            views.setTextViewText(R.id.time, AppUtils.formatTimestamp(sMsg.timestamp));

            // The headline is the first non-empty of text, title and subtitle; if all are empty,
            // the layout keeps its default headline.
            if (!AppUtils.isEmptyText(sMsg.text)) {
                title = title + sMsg.text;
                views.setTextViewText(R.id.notification_title, sMsg.text);
            } else if (!AppUtils.isEmptyText(sMsg.title)) {
                title = title + sMsg.title;
                views.setTextViewText(R.id.notification_title, sMsg.title);

            } else if (!AppUtils.isEmptyText(sMsg.subtitle)) {
                title = title + sMsg.subtitle;
                views.setTextViewText(R.id.notification_title, sMsg.subtitle);
            }

            // Each further field is added only when its text is not already contained in the
            // accumulated title, and is then appended to title too. For example, with text "Hi",
            // title "Ann" and summary "Hi", the headline is "Hi", "Ann" is added and summary is
            // skipped, giving "Ann\n" before trimming.
            StringBuffer content = new StringBuffer();

            if (sMsg.subtitle != null && !sMsg.subtitle.isEmpty() && !title.contains(sMsg.subtitle)) {
                content.append(sMsg.subtitle).append("\n");
                title = title + sMsg.subtitle;
            }

            if (sMsg.title != null && !sMsg.title.isEmpty() && !title.contains(sMsg.title)) {
                content.append(sMsg.title).append("\n");
                title = title + sMsg.title;
            }

            if (sMsg.summary != null && !sMsg.summary.isEmpty() && !title.contains(sMsg.summary)) {
                content.append(sMsg.summary).append("\n");
                title = title + sMsg.summary;
            }

            if (sMsg.label != null && !sMsg.label.isEmpty() && !title.contains(sMsg.label)) {
                content.append(sMsg.label).append("\n");
                title = title + sMsg.label;
            }

            if (sMsg.bigText != null && !sMsg.bigText.isEmpty() && !title.contains(sMsg.bigText)) {
                content.append(sMsg.bigText).append("\n");
                title = title + sMsg.bigText;
            }

            // extraText is checked against title but not added to it, since it is the last part.
            // For one specific package it is appended without a newline.
            if (sMsg.extraText != null && !sMsg.extraText.isEmpty() && !title.contains(sMsg.extraText)) {
                if (sMsg.packageName.equals("com.whatsapp")) {
                    content.append(sMsg.extraText);
                } else {
                    content.append(sMsg.extraText).append("\n");
                }
            }
            try {
                // Drops the final character, which is the trailing newline whenever the last
                // appended part ended with one. Content of length 0 or 1 is left as is.
                if (content.length() > 1) {
                    content = content.replace(content.length() - 1, content.length() , ""); // removes the last character
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A missing package keeps the layout's default icon and the app_name text set earlier
            // in this loop.
            String appName = "";
            String packageName = sMsg.packageName;
            try {
                ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(packageName, 0);
                Drawable drawableAppIcon = getPackageManager().getApplicationIcon(applicationInfo);
                appName = getPackageManager().getApplicationLabel(applicationInfo).toString();
                views.setImageViewBitmap(R.id.app_icon, AppUtils.drawableToBitmap(drawableAppIcon));
                views.setTextViewText(R.id.app_name, appName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            views.setTextViewText(R.id.tv_notification_content, content.toString());
            // Each click target is a broadcast to AppWidget, told apart by its action string. The
            // read, delete and content areas get click intents here.
            Intent readIntent = new Intent(getApplicationContext(), AppWidget.class);
            readIntent.setAction(AppWidget.ACTION_READ);

            Intent delIntent = new Intent(getApplicationContext(), AppWidget.class);
            delIntent.setAction(AppWidget.ACTION_DELETE);

            Intent skipIntent = new Intent(getApplicationContext(), AppWidget.class);
            skipIntent.setAction(AppWidget.ACTION_SKIP);

            Intent showNListIntent = new Intent(getApplicationContext(), AppWidget.class);
            showNListIntent.setAction(AppWidget.ACTION_SHOW_LIST);

            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent rather
            // than keeping the old one.
            PendingIntent readPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, readIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent delPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, delIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent skipPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, skipIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent showNListPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, showNListIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            views.setOnClickPendingIntent(R.id.tv_read, readPendingIntent);
            views.setOnClickPendingIntent(R.id.tv_delete, delPendingIntent);
            views.setOnClickPendingIntent(R.id.tv_notification_content, showNListPendingIntent);

            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * Builds and attaches the overlay windows in order: the remove target, the head through
     * FloatingViewManager, the hidden popup, and the hidden list. Later methods assume these
     * exist, so it must run after initSettings and before any showNotification or badge update.
     */
    private void createViews() {
        // Returning early keeps the windows from being added twice; showNotification and
        // onStartCommand can both reach this call.
        if (viewsCreated) return;
        viewsCreated = true;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        LayoutInflater chathead_inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        removeView = (RelativeLayout) chathead_inflater.inflate(R.layout.remove, null);
        WindowManager.LayoutParams paramRemove = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, 786952, PixelFormat.TRANSLUCENT);
        paramRemove.gravity = Gravity.LEFT | Gravity.TOP;
        removeView.setVisibility(View.GONE);
        removeImage = (ImageView) removeView.findViewById(R.id.remove_img);
        paramRemove.windowAnimations = android.R.style.Animation_Toast;
        windowManager.addView(removeView, paramRemove);
        // The rectangular head layout is used only for the rectangle style. Every other style gets the
        // round head.
        if (headStyle == Constants.HEAD_STYLE_RECT) {
            chatHeadView = (RelativeLayout) chathead_inflater.inflate(R.layout.chathead_rect, null);
        } else {
            chatHeadView = (RelativeLayout) chathead_inflater.inflate(R.layout.chathead, null);
        }
        // A click on the head toggles the list. If the list is open, it closes through hideList;
        // otherwise it is filled for the current style and its window is re-added.
        chatHeadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (listContainer != null && listVisible) {
                    listContainer.setVisibility(View.GONE);
                    ChatHeadService.listVisible = false;
                    hideList();
                    return;
                }
                database.getUnreadCount();
                ChatHeadService.listVisible = true;
                boolean showOnLockScreen = prefs.getBoolean(AppUtils.keyShowOnLockScreen);
                listContainer.setVisibility(View.VISIBLE);
                if (listStyle == 0) {
                    setupNotificationList();
                } else if (listStyle == 1) {
                    setupTinderList();
                }
                WindowManager.LayoutParams paramList;
                if (showOnLockScreen) {
                    paramList = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, listHeight, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, 786976, PixelFormat.TRANSLUCENT);
                } else {
                    paramList = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, listHeight, WindowManager.LayoutParams.TYPE_PHONE, 262688, PixelFormat.TRANSLUCENT);
                }
                paramList.gravity = Gravity.BOTTOM;
                paramList.windowAnimations = android.R.style.Animation_Toast;
                // The window is removed and added again because its type and flags depend on the
                // lock-screen preference, which may have changed since the last open.
                windowManager.removeView(listContainer);
                windowManager.addView(listContainer, paramList);
                database.getUnreadCount();
                // With hide true, a zero count after opening closes the list again, or stops the
                // service when AUTO_CLOSE_KEY is set.
                updateBadge(true);
                PreferenceStore.getInstance(ChatHeadService.this).putInt("NOTIFICATION_COUNT", unreadCount);
            }
        });

        chatHeadIcon = (ImageView) chatHeadView.findViewById(R.id.chathead_img);
        // readInactiveAlpha gives a percentage that is scaled to FULL_ALPHA. For example, 40
        // percent yields 0.4 × FULL_ALPHA, truncated to an int.
        int value = AppUtils.readInactiveAlpha(prefs);
        int alphaValue = (int) ((Constants.FULL_ALPHA / 100.0) * value);
        chatHeadIcon.setImageAlpha(alphaValue);
        countText = (TextView) chatHeadView.findViewById(R.id.notification_count);
        // Restores the last persisted unread total, so the badge survives a service restart.
        unreadCount = PreferenceStore.getInstance(this).getInt("NOTIFICATION_COUNT");
        database.getUnreadCount();
        // Uses getSize on HONEYCOMB and later, and the separate width and height getters before
        // that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            windowManager.getDefaultDisplay().getSize(screenSize);
        } else {
            int width = windowManager.getDefaultDisplay().getWidth();
            int height = windowManager.getDefaultDisplay().getHeight();
            screenSize.set(width, height);
        }
        WindowManager.LayoutParams paramHead = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, 786952, PixelFormat.TRANSLUCENT);
        paramHead.gravity = Gravity.LEFT | Gravity.TOP;
        paramHead.x = headX;
        paramHead.y = headY;
        paramHead.windowAnimations = android.R.style.Animation_Dialog;
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // FloatingViewManager receives this service as its listener, so drag ends and dismissals
        // come back through onTouchFinished and onFinishFloatingView.
        chatHeadManager = new FloatingViewManager(getBaseContext(), this);
        chatHeadManager.trashView.fixedIconView.setImageResource(R.drawable.ic_trash_fixed);

        TrashView trashView = chatHeadManager.trashView;
        trashView.actionIconView.setImageResource(R.drawable.ic_trash_action);
        Drawable drawable = trashView.actionIconView.getDrawable();
        // The trash action icon's size is taken from its drawable; a null drawable leaves the
        // sizes as they were.
        if (drawable != null) {
            trashView.actionIconWidth = drawable.getIntrinsicWidth();
            trashView.actionIconHeight = drawable.getIntrinsicHeight();
        }
        // prepare runs after the trash icons are set and before the head is added with
        // addViewToWindow.
        chatHeadManager.prepare();
        FloatingViewManager.Options headOptions = new FloatingViewManager.Options();
        headOptions.x = headX;
        headOptions.y = headY;
        float density = metrics.density;
        // A 16 dp margin converted to pixels; at density 3 this is 48 px.
        headOptions.margin = (int) (16.0f * density);
        headOptions.animateInitialMove = true;
        chatHeadManager.addViewToWindow(chatHeadView, headOptions);

        popupView = (LinearLayout) chathead_inflater.inflate(R.layout.txt, null);
        popupActions = (LinearLayout) popupView.findViewById(R.id.actions);
        popupMessages = (LinearLayout) popupView.findViewById(R.id.messages);
        titleText = (TextView) popupView.findViewById(R.id.notification_title);
        appNameText = (TextView) popupView.findViewById(R.id.app_name);
        summaryText = (TextView) popupView.findViewById(R.id.sumary);
        appIcon = (ImageView) popupView.findViewById(R.id.app_icon);

        popupTextLayout = (LinearLayout) popupView.findViewById(R.id.txt_linearlayout);
        ImageView iv_close = (ImageView) popupView.findViewById(R.id.iv_close);

        // The close button hides only the popup and sets the head's alpha to match the list state.
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupView != null) {
                    popupView.setVisibility(View.GONE);
                }
                updateHeadAlpha();
            }
        });

        // Tapping the popup text treats the shown notification as read. It decrements the badge,
        // marks or deletes the row per DELETE_AFTER_READ_KEY and posts a WearableHolder. It then
        // closes the list and sends the content intent. currentNotification is the one last built
        // by onStartCommand.
        popupTextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (popupTextLayout != null) {
                        popupTextLayout.setVisibility(View.GONE);
                        unreadCount -= 1;
                        /*******To mark as read or delete*********/
                        if (!prefs.getBoolean(Constants.DELETE_AFTER_READ_KEY)) {
                            database.markNotificationRead(currentNotification, true);
                        } else {
                            database.deleteNotification(currentNotification, true);
                        }

                        NotificationHolders.WearableHolder holder = new NotificationHolders.WearableHolder(currentNotification);
                        EventBus.getDefault().post(holder);

                        database.getUnreadCount();
                        PreferenceStore.getInstance(ChatHeadService.this).putInt("NOTIFICATION_COUNT", unreadCount);
                        updateBadge(true);
                    }
                    // Only PendingIntent.CanceledException is caught. The send happens after the
                    // read state is saved, so a cancelled intent still leaves the item handled.
                    if (currentNotification.contentIntent != null) {
                        if (listContainer != null && listVisible) {
                            listContainer.setVisibility(View.GONE);
                            hideList();
                        }
                        currentNotification.contentIntent.send();
                    }
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
        });

        // The popup is anchored at the top-left origin, so showNotification can place it with
        // absolute x and y.
        WindowManager.LayoutParams params_txt = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, 262664, PixelFormat.TRANSLUCENT);
        params_txt.gravity = Gravity.LEFT | Gravity.TOP;
        params_txt.windowAnimations = android.R.style.Animation_Translucent;
        popupView.setVisibility(View.GONE);
        windowManager.addView(popupView, params_txt);
        // This layout becomes the list window's root. Inflate with a root returns that root, so
        // listContainer is this object, and its key and dialog hooks apply to the list window.
        LinearLayout backgroundLinearLayout = new LinearLayout(getApplicationContext()) {
            @Keep
            public void onCloseSystemDialogs(String reason) {
                // Closes an open list when the window is told to close system dialogs.
                if (listContainer != null && listVisible) {
                    listContainer.setVisibility(View.GONE);
                    hideList();
                }
            }

            @Override
            @Keep
            public boolean dispatchKeyEvent(KeyEvent event) {
                // Back, home, volume and camera keys close an open list; the event is still passed
                // on to the default handling.
                if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) || (event.getKeyCode() == KeyEvent.KEYCODE_HOME) || (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) || (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) || (event.getKeyCode() == KeyEvent.KEYCODE_CAMERA)) {
                    Log.i("chatheadservice", "dev321");
                    if (listContainer != null && listVisible) {
                        listContainer.setVisibility(View.GONE);
                        hideList();
                    }
                }
                return super.dispatchKeyEvent(event);
            }
        };
        // Focus lets the list window receive the key events handled above.
        backgroundLinearLayout.setFocusable(true);
        backgroundLinearLayout.setFocusableInTouchMode(true);
        backgroundLinearLayout.requestFocus();

        if (listStyle == 0) {
            listContainer = (LinearLayout) chathead_inflater.inflate(R.layout.default_messages_list, backgroundLinearLayout);
        } else if (listStyle == 1) {
            listContainer = (LinearLayout) chathead_inflater.inflate(R.layout.tinder_messages_list, backgroundLinearLayout);
        }

        // Portrait uses the value stored under keyScreenHeight and landscape the one stored under
        // keyScreenWidth, and the list takes 70 percent. For example, 1920 gives 1344 px.
        portraitWidth = prefs.getInt(AppUtils.keyScreenHeight);
        landscapeWidth = prefs.getInt(AppUtils.keyScreenWidth);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            listHeight = 7 * portraitWidth / 10;
        } else {
            listHeight = 7 * landscapeWidth / 10;
        }

        WindowManager.LayoutParams paramList;
        if (prefs.getBoolean(AppUtils.keyShowOnLockScreen)) {
            paramList = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, listHeight, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, 786944, PixelFormat.TRANSLUCENT);
        } else {
            paramList = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, listHeight, WindowManager.LayoutParams.TYPE_PHONE, 262656, PixelFormat.TRANSLUCENT);
        }
        paramList.windowAnimations = android.R.style.Animation_Dialog;
        paramList.gravity = Gravity.BOTTOM;
        listContainer.setVisibility(View.GONE);
        // In card mode, touches handled by the container itself hide it and are consumed.
        // listVisible stays true, so the next head click takes the closing branch.
        if (listStyle == 1) {
            listContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (listContainer != null && listVisible) {
                        listContainer.setVisibility(View.GONE);
                    }
                    return true;
                }
            });
        }
        windowManager.addView(listContainer, paramList);
    }

    /**
     * Creates the database and preference store, then loads head position, styles, theme, locale
     * and time format. onCreate runs it first; onStartCommand runs it again only if database is
     * still null.
     */
    private void initSettings() {
        database = new NotificationDatabase(this);
        prefs = PreferenceStore.getInstance(this);

        // On first run the defaults are saved without touching the fields, which already start at
        // 0, 800 and left.
        if (prefs.getBoolean("IS_HEAD_POSITION_SET")) {
            headX = prefs.getInt("HEAD_POS_X");
            headY = prefs.getInt("HEAD_POS_Y");
            headIsLeft = prefs.getBoolean("HEAD_IS_LEFT");
        } else {
            prefs.putBoolean("IS_HEAD_POSITION_SET", true);
            prefs.putInt("HEAD_POS_X", 0);
            prefs.putInt("HEAD_POS_Y", 800);
            prefs.putBoolean("HEAD_IS_LEFT", true);
        }

        listStyle = prefs.getInt(Constants.THEME_KEY);
        headStyle = prefs.getInt(Constants.HEAD_STYLE_KEY);

        // AppState keeps the styles where onStartCommand and updateBadge read them.
        AppState.getInstance().theme = listStyle;
        AppState.getInstance().headStyle = headStyle;
        applyTheme();


        // 10: system language, 11: English
        int chosenLanguageIndex = prefs.getInt(Constants.APP_LANGUAGE_KEY);
        // Other indices leave the locale unchanged.
        if (10 == chosenLanguageIndex) {
            AppUtils.setAppLocale(this, AppUtils.getSystemLanguageCode());
        } else if (11 == chosenLanguageIndex) {
            AppUtils.setAppLocale(this, "en");
        }

        int chosenTimeFormatIndex = prefs.getInt(Constants.TIME_FORMAT_KEY);
        AppState.getInstance().formatIndex = chosenTimeFormatIndex;
    }

    /**
     * Fills the RecyclerView list. It wires the toolbar buttons, loads recent rows into a fresh
     * notifications list, and installs swipe and paging handlers. It runs on every open, so each
     * listener is replaced, and the old touch helper and scroll listener are detached first.
     */
    private void setupNotificationList() {
        // The theme is applied before notificationItemBackground is resolved below, so
        // highlightColor follows the current skin.
        applyTheme();
        listVisible = true;
        RecyclerView view = (RecyclerView) this.listContainer.findViewById(R.id.notifications_list_view);
        FloatingActionButton fabButton = (FloatingActionButton)
                listContainer.findViewById(R.id.fab_hide_list);
        // This runs while the list is open, so the click closes it; the reopen branch mirrors the
        // head's click handler.
        fabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listContainer != null && listVisible) {
                    listContainer.setVisibility(View.GONE);
                    listVisible = false;
                    hideList();
                    return;
                }
                database.getUnreadCount();
                listVisible = true;
                boolean showOnLockScreen = prefs.getBoolean(AppUtils.keyShowOnLockScreen);
                listContainer.setVisibility(View.VISIBLE);
                if (listStyle == 0) {
                    setupNotificationList();
                } else if (listStyle == 1) {
                    setupTinderList();
                }
                WindowManager.LayoutParams paramList;
                if (showOnLockScreen) {
                    paramList = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, listHeight, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, 786976, PixelFormat.TRANSLUCENT);
                } else {
                    paramList = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, listHeight, WindowManager.LayoutParams.TYPE_PHONE, 262688, PixelFormat.TRANSLUCENT);
                }
                paramList.gravity = Gravity.BOTTOM;
                paramList.windowAnimations = android.R.style.Animation_Toast;
                windowManager.removeView(listContainer);
                windowManager.addView(listContainer, paramList);
                database.getUnreadCount();
                updateBadge(true);
                PreferenceStore.getInstance(ChatHeadService.this).putInt("NOTIFICATION_COUNT", unreadCount);

            }
        });
        LinearLayoutManager llm = new LinearLayoutManager(getApplicationContext());
        view.setLayoutManager(llm);
        ItemClickSupport clickSupport = ItemClickSupport.from(view);
        clickSupport.setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                ChatHeadService.this.onItemClick(position, 0);
            }
        });
        ImageView musicButton = (ImageView) this.listContainer.findViewById(R.id.start_music_head);
        ImageView prefsButton = (ImageView) this.listContainer.findViewById(R.id.settings);
        ImageView readAllButton = (ImageView) this.listContainer.findViewById(R.id.mark_all_read);
        ImageView deleteAllButton = (ImageView) this.listContainer.findViewById(R.id.delete_all);
        muteButton = (ImageView) this.listContainer.findViewById(R.id.mute);
        // The icon reflects the stored mute flag. The click handler rereads the flag before
        // toggling and then saves the new value.
        muted = prefs.getBoolean(AppUtils.keyIsMute);
        if (muted) {
            muteButton.setImageResource(R.drawable.vector_drawable_bell_off_umute);
        } else {
            muteButton.setImageResource(R.drawable.vector_drawable_bell_mute);
        }
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                muted = prefs.getBoolean(AppUtils.keyIsMute);
                if (muted) {
                    muted = false;
                    Toast.makeText(ChatHeadService.this, getString(R.string.nhead_enabled), Toast.LENGTH_SHORT).show();
                    muteButton.setImageResource(R.drawable.vector_drawable_bell_mute);
                } else {
                    muted = true;
                    Toast.makeText(ChatHeadService.this, getString(R.string.nhead_disabled), Toast.LENGTH_SHORT).show();
                    muteButton.setImageResource(R.drawable.vector_drawable_bell_off_umute);
                }
                prefs.putBoolean(AppUtils.keyIsMute, muted);
            }
        });
        deleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posts a CLEAR_ALL KeyHolder, zeroes the count, empties the in-memory list and
                // deletes every row of the notifications table.
                NotificationHolders.KeyHolder holder = new NotificationHolders.KeyHolder("CLEAR_ALL");
                EventBus.getDefault().post(holder);
                unreadCount = 0;
                notifications.clear();
                SQLiteDatabase db = database.getWritableDatabase();
                db.delete("notifications", null, null);
                refreshList();

                Toast.makeText(ChatHeadService.this, getString(R.string.deleted_all), Toast.LENGTH_SHORT).show();
                updateBadge(true);
            }
        });
        readAllButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Posts the same CLEAR_ALL event and persists a zero count. It then sets is_unread
                // 0 on every row and readState 0 on each loaded item.
                NotificationHolders.KeyHolder holder = new NotificationHolders.KeyHolder("CLEAR_ALL");
                EventBus.getDefault().post(holder);
                ChatHeadService.unreadCount = 0;

                PreferenceStore.getInstance(ChatHeadService.this).putInt("NOTIFICATION_COUNT", unreadCount);
                SQLiteDatabase db = database.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("is_unread", 0);
                db.update("notifications", values, null, null);
                for (int index = 0; index < notifications.size(); index++) {
                    notifications.get(index).readState = 0;
                }

                refreshList();
                Toast.makeText(ChatHeadService.this, getString(R.string.marked_all_read), Toast.LENGTH_SHORT).show();
                updateBadge(true);
            }
        });
        musicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.showMusicTip(getApplicationContext());
            }
        });
        prefsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openSettings(getApplicationContext());
                if (listContainer != null && listVisible) {
                    listContainer.setVisibility(View.GONE);
                    listVisible = false;
                    hideList();
                }
            }
        });

        // A new list instance replaces the old one, so the new adapter does not share its list
        // with an earlier adapter.
        notifications = new ArrayList<>();
        allNotifications = database.getRecentNotifications();
        notifications.addAll(allNotifications);
        listAdapter = new NotificationAdapter(this, this, this.notifications, this.listStyle);
        view.setAdapter(listAdapter);
        TypedValue value = new TypedValue();
        getTheme().resolveAttribute(R.attr.notificationItemBackground, value, true);
        highlightColor = value.data;

        // Swipes only, no drag. A left swipe deletes the row and a right swipe marks it read; both
        // remove it from the list.
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                int position = viewHolder.getAdapterPosition();
                if (direction == ItemTouchHelper.LEFT) {
                    deleteAt(position);
                    refreshList();
                } else {
                    markRead(position);
                    refreshList();
                }
            }

            @Override
            public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {

                    View itemView = viewHolder.itemView;

                    // The icon is a square with a 48 dp side, drawn one side length in from the
                    // edge and one side down from the row's top. For example, at density 2 the
                    // side is 96 px, so a right swipe draws the icon from left+96 to left+192.
                    float height = (float) AppUtils.dpToPx(ChatHeadService.this, 48);
                    // A positive dX is a right swipe, painted from the row's left edge to dX and
                    // one icon side tall. Otherwise the band runs from right+dX to the right edge
                    // over the full row height.
                    if (dX > 0) {
                        paint.setColor(highlightColor);

                        canvas.drawRect(new RectF(itemView.getLeft(), itemView.getTop(), dX,
                                itemView.getTop() + height), paint);
                        RectF rectF = new RectF((float) itemView.getLeft() + height,
                                (float) itemView.getTop() + height, (float) itemView.getLeft() + 2 * height,
                                (float) itemView.getTop() + height + height);
                        canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.read_v2), null, rectF, paint);

                    } else {
                        paint.setColor(highlightColor);
                        canvas.drawRect(new RectF((float) itemView.getRight() + dX, (float) itemView.getTop(),
                                (float) itemView.getRight(), (float) itemView.getBottom()), paint);
                        RectF rectF = new RectF(itemView.getRight() - (2 * (float) height), itemView.getTop() + height,
                                itemView.getRight() - height, itemView.getTop() + height + height);
                        canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.delete_circle), null, rectF, paint);
                    }
                }
                // The default drawing then moves the row itself over the painted background.
                super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
        // The helper and the scroll listener of the previous setup leave the view first.
        if (listTouchHelper != null) listTouchHelper.attachToRecyclerView(null);
        listTouchHelper = itemTouchHelper;
        itemTouchHelper.attachToRecyclerView(view);
        view.removeOnScrollListener(swipeLoadListener);

        // Each further page appends 20 rows from the database; the list is redrawn only once it
        // holds at least 15 items.
        swipeLoadListener = new EndlessScrollListener(llm) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                pagesLoaded++;
                notifications.addAll(database.loadNotifications(page, 20));
                if (totalItemsCount >= 15) {
                    refreshList();
                }
            }
        };
        // registers the scroll listener on the list
        view.addOnScrollListener(swipeLoadListener);
    }

    /**
     * Reloads recent rows into notifications for the card stack and closes the overlay when there
     * are none. The adapter and listeners are created only once; later calls reuse them and just
     * notify the adapter.
     */
    private void setupTinderList() {
        muted = prefs.getBoolean(AppUtils.keyIsMute);
        listVisible = true;
        if (notifications == null) {
            notifications = database.getRecentNotifications();
        } else {
            notifications.clear();
            notifications.addAll(database.getRecentNotifications());
        }

        // With no rows, the container is hidden and listVisible is cleared, so no empty card stack
        // is shown.
        if (notifications.size() <= 0 && listContainer != null) {
            listContainer.setVisibility(View.GONE);
            listVisible = false;
            return;
        }

        if (swipeList == null) {
            swipeList = (SwipeFlingAdapterView) listContainer.findViewById(R.id.notifications_list_view);
        }
        if (swipeAdapter == null) {
            swipeAdapter = new NotificationCardAdapter(this, this, this.notifications, this.listStyle);
            swipeList.setAdapter(swipeAdapter);
        }
        swipeAdapter.notifyDataSetChanged();
        if (!swipeListenerSet) {
            swipeList.setFlingListener(new SwipeFlingAdapterView.OnFlingListener() {
                @Override
                public void removeFirstObjectInAdapter() {
                    Log.i(logTag, "removeFirstObjectInAdapter");
                }

                @Override
                public void onLeftCardExit(Object dataObject) {
                    Log.i(logTag, "left swipe");
                    NotificationInfo sMsg = ((NotificationInfo) dataObject);
                    int index = notifications.indexOf(sMsg);

                    // Cards with these two keys are only removed from the list, with no database
                    // change; the overlay closes when nothing is left.
                    if (sMsg.key != null && (sMsg.key.equals("KEY_TINDER_ALL_CAUGHT_UP_MSG_CARD") || sMsg.key.equals("KEY_NOTIFICATION_VIEW_LOCK_SCREEN"))) {
                        if (index >= 0) {
                            notifications.remove(index);
                        }
                        swipeAdapter.notifyDataSetChanged();
                        if (notifications.size() == 0) {
                            listContainer.setVisibility(View.GONE);
                            listVisible = false;
                            hideList();
                        }
                        return;
                    }

                    // A left fling deletes the card's row. indexOf finds the card by the object's
                    // equality, and a card not in the list is ignored.
                    if (index >= 0) {
                        deleteAt(index);
                        swipeAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onRightCardExit(Object dataObject) {
                    Log.i(logTag, "right swipe");
                    NotificationInfo sMsg = ((NotificationInfo) dataObject);
                    int index = notifications.indexOf(sMsg);

                    if (sMsg.key != null && (sMsg.key.equals("KEY_TINDER_ALL_CAUGHT_UP_MSG_CARD") || sMsg.key.equals("KEY_NOTIFICATION_VIEW_LOCK_SCREEN"))) {
                        if (index >= 0) {
                            notifications.remove(index);
                        }
                        swipeAdapter.notifyDataSetChanged();
                        if (notifications.size() == 0) {
                            listContainer.setVisibility(View.GONE);
                            listVisible = false;
                            hideList();
                        }
                        return;
                    }

                    // A right fling marks the card read, or deletes it when DELETE_AFTER_READ_KEY
                    // is set.
                    if (index >= 0) {
                        markRead(index);
                        swipeAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onAdapterAboutToEmpty(int itemsInAdapter) {
                    Log.i(logTag, "onAdapterAboutToempty");
                    // Hides the container once the adapter reports no items left; hideList is not
                    // called here.
                    if (itemsInAdapter <= 0) {
                        if (listContainer != null && listVisible) {
                            listContainer.setVisibility(View.GONE);
                            listVisible = false;
                        }
                    }
                }

                @Override
                public void onScroll(float progress) {
                    // Negative progress shows the right indicator and positive progress the left
                    // one, and the other is set to 0. For example, -0.5 sets the right indicator
                    // to alpha 0.5.
                    View view = swipeList.getSelectedView();
                    view.findViewById(R.id.item_swipe_right_indicator).setAlpha(progress < 0 ? -progress : 0);
                    view.findViewById(R.id.item_swipe_left_indicator).setAlpha(progress > 0 ? progress : 0);
                }
            });
            swipeList.setOnItemClickListener(new SwipeFlingAdapterView.OnItemClickListener() {
                @Override
                public void onItemClicked(Object dataObject) {
                    Log.i(logTag, "on tinder item click");
                    NotificationInfo sMsg = ((NotificationInfo) dataObject);
                    int index = notifications.indexOf(sMsg);
                    if (sMsg.key != null && (sMsg.key.equals("KEY_TINDER_ALL_CAUGHT_UP_MSG_CARD") || sMsg.key.equals("KEY_NOTIFICATION_VIEW_LOCK_SCREEN"))) {
                        if (index >= 0) {
                            notifications.remove(index);
                        }
                        swipeAdapter.notifyDataSetChanged();
                        return;
                    }

                    // A card not found in the list drops the first entry instead of opening
                    // anything.
                    if (index < 0) {
                        notifications.remove(0);
                        swipeAdapter.notifyDataSetChanged();
                        return;
                    }
                    // Mode 1 makes onItemClick remove the first entry after handling, matching the
                    // card that left the stack.
                    onItemClick(index, 1);
                }
            });
        }
        swipeListenerSet = true;
    }

    /**
     * Sets the service theme from SKINS_KEY; 0 and any unknown index select DefaultTheme. Theme
     * attributes resolved afterwards, such as highlightColor, follow this choice.
     */
    private void applyTheme() {
        themeIndex = prefs.getInt(Constants.SKINS_KEY);

        switch (themeIndex) {
            case 0:
            default:
                setTheme(R.style.DefaultTheme);
                break;
            case 1:
                setTheme(R.style.DarkTheme);
                break;
            case 2:
                setTheme(R.style.GreenTheme);
                break;
            case 3:
                setTheme(R.style.OrangeTheme);
                break;
            case 4:
                setTheme(R.style.BlackTheme);
                break;
        }
    }

    /**
     * Sets the ChatHead alpha depending on whether the list is visible
     */
    private void updateHeadAlpha() {
        // Full alpha while the list is visible; otherwise the inactive percentage from
        // preferences, as in createViews.
        if (chatHeadIcon != null) {
            if (listContainer.getVisibility() != View.VISIBLE) {
                if (chatHeadIcon != null) {
                    int value = AppUtils.readInactiveAlpha(prefs);
                    int alphaValue = (int) ((Constants.FULL_ALPHA / 100.0) * value);
                    chatHeadIcon.setImageAlpha(alphaValue);
                }
            } else {
                int alphaValue = (int) ((Constants.FULL_ALPHA / 100.0) * 100);
                chatHeadIcon.setImageAlpha(alphaValue);
            }
        }
    }

    /**
     * Dims the head after the popup delay, unless the list is open; an open list keeps the head at
     * the alpha set when it opened.
     */
    Runnable collapseRunnable = new Runnable() {
        @Override
        public void run() {
            if (listContainer.getVisibility() != View.VISIBLE) {
                updateHeadAlpha();
            }
        }
    };

    /**
     * If the list has shrunk to one item or none while more than one is unread, page 0 (20 rows)
     * is appended before redrawing. For example, 0 items with unreadCount 5 triggers the load. Any
     * exception is only logged.
     */
    final void refreshList() {
        try {
            if (notifications.size() <= 1 && unreadCount > 1) {
                pagesLoaded++;
                notifications.addAll(database.loadNotifications(0, 20));
            }
            listAdapter.notifyDataSetChanged();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Called by FloatingViewManager when the head is dismissed. Stopping the service leads to
     * onDestroy, which removes the windows.
     */
    @Override
    public final void onFinishFloatingView() {
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(logTag, "onBind");
        return null;
    }

    private String logTag = getClass().getSimpleName();

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        windowManager.getDefaultDisplay().getSize(screenSize);
        WindowManager.LayoutParams listParams;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d(AppUtils.prefsFileName, "ChatHeadService.onConfigurationChanged -> landscap");
            if (popupView != null) {
                popupView.setVisibility(View.GONE);
            }
            listHeight = 7 * landscapeWidth / 10;
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.d(AppUtils.prefsFileName, "ChatHeadService.onConfigurationChanged -> portrait");
            if (popupView != null) {
                popupView.setVisibility(View.GONE);
            }
            listHeight = 7 * portraitWidth / 10;
        }

        if (prefs.getBoolean(AppUtils.keyShowOnLockScreen)) {
            listParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, listHeight, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, 786944, PixelFormat.TRANSLUCENT);
        } else {
            listParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, listHeight, WindowManager.LayoutParams.TYPE_PHONE, 262656, PixelFormat.TRANSLUCENT);
        }
        listParams.windowAnimations = android.R.style.Animation_Dialog;
        listParams.gravity = Gravity.BOTTOM;
        // The list is re-added whether or not it is visible, which applies the new height.
        windowManager.removeView(listContainer);
        windowManager.addView(listContainer, listParams);
    }

    @Override
    public void onCreate() {
        // Registers with the EventBus before initSettings so onMessage receives posts for the
        // service's whole life; onDestroy unregisters.
        super.onCreate();
        Log.d(AppUtils.prefsFileName, "ChatHeadService.onCreate()");
        EventBus.getDefault().register(this);
        initSettings();
    }

    @Override
    public void onDestroy() {
        // Closes the list and removes every overlay window, including the manager's overlay, trash
        // and head views. It then closes the database and unregisters from the EventBus.
        Log.i(logTag, "onDestroy");
        super.onDestroy();

        if (listContainer != null && listVisible) {
            listContainer.setVisibility(View.GONE);
            hideList();
        }
        if (chatHeadManager != null) {
            // removeViewImmediate detaches the views synchronously instead of waiting for a later
            // frame.
            chatHeadManager.windowManager.removeViewImmediate(chatHeadManager.overlayView);
            chatHeadManager.windowManager.removeViewImmediate(chatHeadManager.trashView);
            int size = chatHeadManager.floatingViews.size();
            for (int i = 0; i < size; i++) {
                FloatingView headContainer = chatHeadManager.floatingViews.get(i);
                chatHeadManager.windowManager.removeViewImmediate(headContainer);
            }
            chatHeadManager.floatingViews.clear();
        }
        if (popupView != null) {
            windowManager.removeView(popupView);
        }
        if (removeView != null) {
            windowManager.removeView(removeView);
        }
        if (listContainer != null) {
            windowManager.removeView(listContainer);
        }
        database.close();
        EventBus.getDefault().unregister(this);

    }

    /**
     * A list item has been clicked
     *
     * @param position
     * @param mode     0 - default, 1 - tinder
     */
    public final void onItemClick(int position, int mode) {
        // Positions past the end are ignored.
        if (position < this.notifications.size()) {
            try {
                // Every click posts a WearableHolder for the item, whether it is read or not.
                NotificationHolders.WearableHolder holder = (new NotificationHolders.WearableHolder(this.notifications.get(position)));
                EventBus.getDefault().post(holder);

                // readState 1 means unread. All loaded entries sharing the key are set to 0 so
                // duplicates show as read, then the row is marked read or deleted per
                // DELETE_AFTER_READ_KEY.
                if (this.notifications.get(position).readState == 1) {
                    for (int index = 0; index < this.notifications.size(); index++) {
                        if (this.notifications.get(index).key.equals(this.notifications.get(position).key)) {
                            this.notifications.get(index).readState = 0;
                        }
                    }

                    if (!this.prefs.getBoolean(Constants.DELETE_AFTER_READ_KEY)) {
                        this.database.markNotificationRead(this.notifications.get(position), true);
                    } else {
                        this.database.deleteNotification(this.notifications.get(position), true);
                    }

                    this.database.getUnreadCount();
                    PreferenceStore.getInstance(this).putInt("NOTIFICATION_COUNT", unreadCount);
                    updateBadge(true);
                    if (mode == 0) {
                        this.refreshList();
                    } else {
                        this.swipeAdapter.notifyDataSetChanged();
                    }
                }

                // Opening tries three sources in order: the item's own content intent, then the
                // cached one in notificationsByKey for its key, then the app's launcher intent.
                if (this.notifications.get(position).contentIntent != null) {
                    try {
                        if (this.listContainer != null && ChatHeadService.listVisible) {
                            this.listContainer.setVisibility(View.GONE);
                            this.hideList();
                        }

                        this.notifications.get(position).contentIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                } else if (ChatHeadService.notificationsByKey != null && ChatHeadService.notificationsByKey.containsKey(this.notifications.get(position).key)) {
                    PendingIntent intent = ChatHeadService.notificationsByKey.get(this.notifications.get(position).key).contentIntent;

                    try {
                        if (chatHeadIcon != null) {
                            int value = AppUtils.readInactiveAlpha(prefs);
                            int alphaValue = (int) ((Constants.FULL_ALPHA / 100.0) * value);
                            chatHeadIcon.setImageAlpha(alphaValue);
                        }
                        if (this.listContainer != null && listVisible) {
                            this.listContainer.setVisibility(View.GONE);
                            this.hideList();
                        }
                        intent.send();
                    } catch (PendingIntent.CanceledException e2) {
                        e2.printStackTrace();
                    }
                } else {
                    String packageName = this.notifications.get(position).packageName;
                    Intent setupIntent = this.getPackageManager().getLaunchIntentForPackage(packageName);
                    // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-activity
                    // context. A null launch intent throws here, and the outer catch handles it.
                    setupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    App.getAppContext().startActivity(setupIntent);
                    if (this.listContainer != null && ChatHeadService.listVisible) {
                        this.listContainer.setVisibility(View.GONE);
                        this.hideList();
                    }
                }
                // In card mode the first entry is removed, as it is the card just handled.
                if (mode == 1) this.notifications.remove(0);
                // The widget then shows whatever the database now returns as latest, or the
                // all-clear message if that is null.
                updateWidget(database.getLatestNotification());
            } catch (Exception e3) {
                e3.printStackTrace();
                Log.e("On item click", e3.getMessage());
            }
        }
    }

    /**
     * Marks the item at position read, or deletes it when DELETE_AFTER_READ_KEY is set, then
     * removes it from notifications and refreshes badge and widget. The position must index
     * notifications: only the event post is guarded, the database step is not. Callers redraw the
     * list themselves.
     */
    public final void markRead(int position) {
        Log.i(logTag, "read");
        try {
            NotificationHolders.WearableHolder holder = (new NotificationHolders.WearableHolder(notifications.get(position)));
            EventBus.getDefault().post(holder);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (!this.prefs.getBoolean(Constants.DELETE_AFTER_READ_KEY)) {
            this.database.markNotificationRead(this.notifications.get(position), false);
        } else {
            this.database.deleteNotification(this.notifications.get(position), false);
        }

        this.notifications.remove(position);
        this.database.getUnreadCount();

        updateBadge(true);
        updateWidget(database.getLatestNotification());
    }

    /**
     * Same flow as markRead, but the row is always deleted, whatever DELETE_AFTER_READ_KEY holds.
     */
    public final void deleteAt(int position) {
        Log.i(logTag, "delete");
        try {
            NotificationHolders.WearableHolder holder = (new NotificationHolders.WearableHolder(notifications.get(position)));
            EventBus.getDefault().post(holder);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.database.deleteNotification(this.notifications.get(position), false);
        this.notifications.remove(position);
        this.database.getUnreadCount();
        updateBadge(true);
        updateWidget(database.getLatestNotification());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // createViews reads prefs, which onCreate has already set through initSettings.
        if (!viewsCreated) {
            createViews();
        }
        Log.i(logTag, "onStartCommand");
        if (database == null) {
            initSettings();
        }

        if (intent != null && intent.getExtras() != null && intent.getExtras().getBoolean("DONT_COUNT")) {
        } else {
            if (intent != null) {
                /* Building of the Notification object extras*/
                Bundle extras = intent.getExtras();
                if (extras != null && !extras.getBoolean("DONT_COUNT")) {
                    // unreadCount is incremented even when the entry is later not stored because
                    // ticker and title are both empty.
                    unreadCount++;
                    database.getUnreadCount();
                    PreferenceStore.getInstance(this).putInt("NOTIFICATION_COUNT", unreadCount);
                }
                this.currentNotification = new NotificationInfo();
                if (extras == null || extras.getBoolean("DONT_COUNT")) {
                } else {
                    // With testTag set, only text is filled, with "Testing"; the other fields stay
                    // at their defaults.
                    if (!extras.getBoolean(AppUtils.testTag)) {
                        String tickerText = extras.getString("ticker_text");
                        String title = extras.getString("notification_title");
                        String bigTitle = extras.getString("notification_title_big");
                        String text = extras.getString("notification_text");
                        String subText = extras.getString("notification_subText");
                        String infoText = extras.getString("notification_infoText");
                        String summaryText = extras.getString("notification_summaryText");
                        String bigText = extras.getString("notification_bigText");
                        String tickerText_tag = extras.getString("notification_tag");
                        String packageName = extras.getString("package_name");
                        String extra_lines = extras.getString("POSTS_COLUMN_EXTRA_LINESsd");
                        int importance = extras.getInt("notification_id");
                        String notificationKey = extras.getString("notification_key");
                        // The content intent is read from the extra stored under HEAD_POS_Y.
                        PendingIntent pendingIntent = (PendingIntent) extras.get("HEAD_POS_Y");
                        long timestamp = extras.getLong("post_time");
                        // Extras land in fields whose names differ from their keys; for example,
                        // ticker_text goes to title and notification_title to text. The insert
                        // below uses the same pairing in reverse, so each column keeps the value
                        // of the extra with the same name.
                        this.currentNotification.title = tickerText;
                        this.currentNotification.text = title;
                        this.currentNotification.subtitle = bigTitle;
                        this.currentNotification.bigText = text;
                        this.currentNotification.summary = subText;
                        this.currentNotification.conversationTitle = infoText;
                        this.currentNotification.subText = summaryText;
                        this.currentNotification.label = bigText;
                        this.currentNotification.packageName = packageName;
                        this.currentNotification.timestamp = timestamp;
                        this.currentNotification.contentIntent = pendingIntent;
                        this.currentNotification.ticker = tickerText_tag;
                        this.currentNotification.extraText = extra_lines;
                        this.currentNotification.importance = importance;
                        this.currentNotification.key = notificationKey;
                    } else {
                        currentNotification.text = "Testing";
                    }
                }

                final NotificationInfo notification = this.currentNotification;
                String gotTitle = null;
                if (extras != null) {
                    lastTicker = extras.getString("ticker_text");
                    gotTitle = extras.getString("notification_title");
                }

                // Only entries with a ticker or a title are stored and shown; lastTicker keeps the
                // latest ticker.
                if ((lastTicker != null && lastTicker.length() > 0) || (gotTitle != null && gotTitle.length() > 0)) {
                    /*******************storing for later reference**********************************/
                    if (ChatHeadService.notificationsByKey == null) {
                        ChatHeadService.notificationsByKey = new HashMap<String, NotificationInfo>();
                    }

                    if (ChatHeadService.notificationKeys == null) {
                        ChatHeadService.notificationKeys = new ArrayList<String>();
                    }

                    // Eviction is by insertion order: with more than 20 entries, the oldest key is
                    // dropped from both collections before the new one is added.
                    if (ChatHeadService.notificationsByKey.size() > 20) {
                        String firstKey = notificationKeys.get(0);
                        notificationsByKey.remove(firstKey);
                        notificationKeys.remove(0);
                    }

                    // Only entries with a content intent are cached; onItemClick reads nothing but
                    // that intent from the cache.
                    if (this.currentNotification.contentIntent != null) {
                        ChatHeadService.notificationsByKey.put(this.currentNotification.key, this.currentNotification);
                        ChatHeadService.notificationKeys.add(this.currentNotification.key);
                    }
                    /***************************************************************************/
                    NotificationInfo sMsg = this.currentNotification;
                    SQLiteDatabase db = database.getWritableDatabase();
                    // deleteNotification runs on the same entry before the insert, which then adds
                    // a fresh row with is_unread 1.
                    database.deleteNotification(sMsg, false);
                    ContentValues values = new ContentValues();
                    values.put("id", sMsg.importance);
                    values.put("notification_key", sMsg.key);
                    int listTheme = AppState.getInstance().theme;
                    // Sets the secondary key. Before Lollipop it concatenates package, id and tag:
                    // "a.b", 5 and "t" give "a.b5t". Later it is the notification key. With list
                    // style 0 and a non-null tag, each occurrence of the tag inside the key
                    // becomes "null": key "x-t-y" with tag "t" gives "x-null-y".
                    if (AppUtils.isPreLollipop()) {
                        values.put("POSTS_COLUMN_KEY_TWO",
                                sMsg.packageName + sMsg.importance + sMsg.ticker);
                    } else if (listTheme != 0 || sMsg.ticker == null) {
                        values.put("POSTS_COLUMN_KEY_TWO",
                                sMsg.key);
                    } else {
                        values.put("POSTS_COLUMN_KEY_TWO",
                                sMsg.key.replace(sMsg.ticker, "null"));
                    }

                    values.put("notification_tag", sMsg.ticker);
                    values.put("ticker_text", sMsg.title);
                    values.put("notification_title", sMsg.text);
                    values.put("notification_title_big", sMsg.subtitle);
                    values.put("notification_text", sMsg.bigText);
                    values.put("notification_subText", sMsg.summary);
                    values.put("notification_infoText", sMsg.conversationTitle);
                    values.put("notification_summaryText", sMsg.subText);
                    values.put("notification_bigText", sMsg.label);
                    values.put("package_name", sMsg.packageName);
                    values.put("post_time", sMsg.timestamp);
                    values.put("POSTS_COLUMN_EXTRA_LINESsd", sMsg.extraText);
                    values.put("is_unread", 1);
                    db.insert("notifications", null, values);

                    database.getUnreadCount();

                    // The round head immediately takes the icon of the notification's app;
                    // updateBadge later sets it from the table as well.
                    if (AppState.getInstance().headStyle == Constants.HEAD_STYLE_CIRCLE) {
                        ApplicationInfo applicationInfo = null;
                        try {
                            applicationInfo = getPackageManager().getApplicationInfo(currentNotification.packageName, 0);
                            Drawable drawableAppIcon = getPackageManager().getApplicationIcon(applicationInfo);
                            chatHeadIcon.setImageDrawable(drawableAppIcon);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    // On the first start the display is deferred by 300 ms on the main looper,
                    // giving the new head windows time to be laid out, since showNotification
                    // reads their sizes. Later starts show at once.
                    if (startId == 1) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                PreferenceStore.getInstance(ChatHeadService.this).putInt("NOTIFICATION_COUNT", unreadCount);
                                showNotification(notification);
                            }
                        }, 300);
                    } else {
                        PreferenceStore.getInstance(this).putInt("NOTIFICATION_COUNT", unreadCount);
                        showNotification(notification);
                    }
                }
            }

        }
        // Start 1 returns Service's default result and later starts return START_NOT_STICKY.
        // createViews returns at once here because viewsCreated is already set.
        if (startId == 1) {
            createViews();
            return super.onStartCommand(intent, flags, startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        boolean unbind = super.onUnbind(intent);
        Log.i(logTag, "onUnbind");
        return unbind;
    }

    @Override
    public final void onBlockChanged(String packageName, int state, boolean checked) {
        if (state == Constants.ACTION_BLOCK) {
            database.blockApp(packageName);
        } else if (state == Constants.ACTION_DISABLE) {
            database.disableApp(packageName);

        }

    }

    /**
     * Updates the ChatHead icon for its style (app icon, black or white) and the unread count badge
     */
    public final void updateBadge(boolean hide) {
        // Sets the head image for the current style, then the count badge, then the alpha. For the
        // round style, the icon comes from the first row ordered by is_unread and then post_time,
        // both descending. So the newest unread app wins, else the newest read one, else this
        // app's own icon when the table is empty.
        try {
            if (AppState.getInstance().headStyle == Constants.HEAD_STYLE_CIRCLE) {
                SQLiteDatabase db = database.getReadableDatabase();
                String query = "select * from notifications order by is_unread desc , post_time desc";
                Cursor cursor = db.rawQuery(query, null);
                NotificationInfo latestNotification = null;
                if (cursor != null && cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    String packageName = cursor.getString(cursor.getColumnIndex("package_name"));

                    NotificationInfo info = new NotificationInfo();
                    info.packageName = packageName;
                    latestNotification = info;
                }
                if (cursor != null) {
                    cursor.close();
                }

                String gotPackage;
                if (latestNotification == null) {
                    gotPackage = getPackageName();
                } else {
                    gotPackage = latestNotification.packageName;
                }
                ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(gotPackage, 0);
                Drawable drawableAppIcon = getPackageManager().getApplicationIcon(applicationInfo);
                chatHeadIcon.setImageDrawable(drawableAppIcon);
            } else if (AppState.getInstance().headStyle == Constants.HEAD_STYLE_BLACK) {
                chatHeadIcon.setImageResource(R.drawable.bubble_round_black);
            } else if (AppState.getInstance().headStyle == Constants.HEAD_STYLE_WHITE) {
                chatHeadIcon.setImageResource(R.drawable.bubble_round_white_sample);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // A count of 0 or less hides the badge. With hide true, it then stops the service if
        // AUTO_CLOSE_KEY is set; otherwise it closes an open list.
        if (unreadCount <= 0) {
            countText.setVisibility(View.GONE);
            if (hide) {
                if (prefs.getBoolean(Constants.AUTO_CLOSE_KEY)) {
                    try {
                        keepService = false;
                        stopSelf();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (listContainer != null && listVisible) {
                    listVisible = false;
                    listContainer.setVisibility(View.GONE);
                }
            }
        } else {
            countText.setVisibility(View.VISIBLE);
            // Counts above 99 show "99+", so 150 shows "99+" while 7 shows "7".
            if (unreadCount > 99) {
                countText.setText("99+");
            } else {
                countText.setText("" + unreadCount);
            }
        }
        updateHeadAlpha();


    }

    /**
     * Move ChatHead
     */
    @Override
    public final void onTouchFinished(boolean longClick, int x, int y) {
        // After a drag in portrait, the head snaps to the nearer edge and the position is saved.
        // For example, on a 1080 px screen with a 150 px head, x 700 is past 540, so x becomes 930
        // and the head is on the right. Long presses and landscape are ignored.
        if (!longClick && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            int headWidth = chatHeadView.getWidth();

            if (x <= screenSize.x / 2) { //left side
                x = 0;
                headIsLeft = true;
            } else { // right side (x > screenSize.x/2)
                x = (screenSize.x - headWidth);
                headIsLeft = false;
            }
            prefs.putBoolean("HEAD_IS_LEFT", headIsLeft);
            prefs.putInt("HEAD_POS_X", x);
            prefs.putInt("HEAD_POS_Y", y);
            headX = x;
            headY = y;
            // The second check recomputes the side from the snapped x and gives the same result
            // for any head narrower than half the screen.
            if (headX <= screenSize.x / 2) { //left side
                headIsLeft = true;
            } else { // right side (x > screenSize.x/2)
                headIsLeft = false;
            }
            prefs.putBoolean("HEAD_IS_LEFT", headIsLeft);
        }
    }


    /**
     * Common close path: clears listVisible, dims the head, refreshes the badge with hide true and
     * persists the count. Callers hide listContainer themselves.
     */
    public final void hideList() {
        listVisible = false;
        if (chatHeadIcon != null) {
            int value = AppUtils.readInactiveAlpha(prefs);
            int alphaValue = (int) ((Constants.FULL_ALPHA / 100.0) * value);
            chatHeadIcon.setImageAlpha(alphaValue);
        }

        database.getUnreadCount();
        updateBadge(true);
        PreferenceStore.getInstance(this).putInt("NOTIFICATION_COUNT", unreadCount);
    }

    @Keep
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(NotificationHolders.NotificationHolder msg) {
        NotificationInfo info = msg.notification;
        if ((info.packageName.equalsIgnoreCase("appWidgetRead"))) {
            NotificationInfo latestInfo = database.getLatestNotification();
            if (latestInfo != null) {
                // notifications is reduced to the latest row alone, so markRead at index 0 acts on
                // it.
                notifications.clear();
                notifications.add(0, latestInfo);
                markRead(0);
                updateWidget(database.getLatestNotification());
            }
        } else if ((info.packageName.equalsIgnoreCase("appWidgetDelete"))) {
            NotificationInfo latestInfo = database.getLatestNotification();
            if (latestInfo != null) {
                // Same setup as the read command, so deleteAt at index 0 removes the latest row.
                notifications.clear();
                notifications.add(0, latestInfo);
                deleteAt(0);
                updateWidget(database.getLatestNotification());
            }
        } else if ((info.packageName.equalsIgnoreCase("appWidgetShowNList"))) {
            if (listContainer != null) {
                // Opens the list for the current style, without the window re-add and badge
                // refresh that the head click performs.
                listContainer.setVisibility(View.VISIBLE);
                if (listStyle == 1) {
                    setupTinderList();
                } else {
                    setupNotificationList();
                }
            }
        } else {
            // The given notification is marked read, or deleted when DELETE_AFTER_READ_KEY is set,
            // then the badge is refreshed with hide true.
            if (!prefs.getBoolean(Constants.DELETE_AFTER_READ_KEY)) {
                database.markNotificationRead(info, true);
            } else {
                database.deleteNotification(info, true);
            }

            database.getUnreadCount();
            updateBadge(true);
        }
    }
}

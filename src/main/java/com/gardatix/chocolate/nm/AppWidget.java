/*
 * Home-screen widget provider that turns widget button broadcasts into EventBus events. Each
 * recognised action becomes a NotificationInfo whose packageName carries a marker string. That
 * object is wrapped in a NotificationHolder and posted on the default bus, so subscribers can tell
 * widget commands from real notifications by that name. Updates only re-inflate the widget layout.
 */
package com.gardatix.chocolate.nm;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.gardatix.chocolate.nfilter.R;
import com.gardatix.chocolate.nm.nologic.NotificationHolders;
import com.gardatix.chocolate.nm.nologic.NotificationInfo;

import org.greenrobot.eventbus.EventBus;

public class AppWidget extends AppWidgetProvider {

    /**
     * Action strings matched in onReceive; ACTION_READ and ACTION_DELETE are compared
     * case-sensitively, the other two case-insensitively.
     */
    public static String ACTION_READ = "ACTION1";
    public static String ACTION_DELETE = "ACTION2";
    public static String ACTION_SKIP = "ACTION3";
    public static String ACTION_SHOW_LIST = "ACTION4";

    /**
     * Context from the most recent onUpdate call; null until the first update.
     */
    static Context lastContext;

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent must carry an action: a null action makes this call throw
        // NullPointerException.
        if (intent.getAction().equals(ACTION_READ)) {
            NotificationInfo notification = new NotificationInfo();
            notification.packageName = "appWidgetRead";
            NotificationHolders.NotificationHolder notificationHolder = new NotificationHolders.NotificationHolder(notification);
            EventBus.getDefault().post(notificationHolder);
        } else if (intent.getAction().equals(ACTION_DELETE)) {
            NotificationInfo notification = new NotificationInfo();
            notification.packageName = "appWidgetDelete";
            NotificationHolders.NotificationHolder notificationHolder = new NotificationHolders.NotificationHolder(notification);
            EventBus.getDefault().post(notificationHolder);
        } else if (intent.getAction().equalsIgnoreCase(ACTION_SKIP)) {
            // nothing to do for this action
        } else if (intent.getAction().equalsIgnoreCase(ACTION_SHOW_LIST)) {
            NotificationInfo notification = new NotificationInfo();
            notification.packageName = "appWidgetShowNList";
            NotificationHolders.NotificationHolder notificationHolder = new NotificationHolders.NotificationHolder(notification);
            EventBus.getDefault().post(notificationHolder);
        }
        // Called after the custom handling so the framework still routes standard widget
        // broadcasts, such as updates, to onUpdate.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        lastContext = context;
        ComponentName thisWidget = new ComponentName(context, AppWidget.class);
        // The ids passed in are ignored; every instance of this provider is refreshed with the
        // plain layout, and no click intents are attached here.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int appWidgetId : allWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName()
                    , R.layout.app_widget);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }

}

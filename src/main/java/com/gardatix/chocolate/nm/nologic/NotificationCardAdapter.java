/*
 * Feeds notification cards to the card stack. getView fills a card from one NotificationInfo and
 * resolves the app's icon and label through the package manager. The two text colours are resolved
 * once, from the service's theme, in the constructor. The list passed in is used directly, and
 * position serves as id.
 */
package com.gardatix.chocolate.nm.nologic;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardatix.chocolate.nfilter.R;
import com.gardatix.chocolate.nm.services.ChatHeadService;

import java.util.List;

/**
 * The cards of the second list theme: one card per notification, with its app, time, title and
 * text, coloured by its read state.
 */
public final class NotificationCardAdapter extends BaseAdapter {

    private final ChatHeadService service;
    private final List<NotificationInfo> notifications;
    private final int unreadColor;
    private final int readColor;

    public NotificationCardAdapter(ChatHeadService service, NotificationBlockListener controller, List<NotificationInfo> notifications, int displayMode) {
        this.service = service;
        this.notifications = notifications;
        TypedValue typedValue = new TypedValue();
        // The same TypedValue is reused; its data is read right after each lookup, before the next
        // one overwrites it.
        service.getTheme().resolveAttribute(R.attr.unreadTextColor, typedValue, true);
        unreadColor = typedValue.data;
        service.getTheme().resolveAttribute(R.attr.readTextColor, typedValue, true);
        readColor = typedValue.data;
    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public Object getItem(int position) {
        return notifications.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change when items ahead are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A card is inflated only when none is offered for reuse, and the swipe stack never offers
        // one.
        View card = convertView != null ? convertView
                : LayoutInflater.from(service).inflate(R.layout.tinder_notification_item, parent, false);
        NotificationInfo notification = notifications.get(position);
        TextView appName = (TextView) card.findViewById(R.id.app_name);
        TextView time = (TextView) card.findViewById(R.id.time);
        TextView title = (TextView) card.findViewById(R.id.notification_title);
        TextView content = (TextView) card.findViewById(R.id.tv_notification_content);
        ImageView appIcon = (ImageView) card.findViewById(R.id.app_icon);

        // The same fields lead as in the first theme's rows: text, then title, then subtitle.
        title.setText(!AppUtils.isEmptyText(notification.text) ? notification.text
                : !AppUtils.isEmptyText(notification.title) ? notification.title : notification.subtitle);
        // Big text leads, and the summary fills in when big text is empty or blank.
        content.setText(!AppUtils.isEmptyText(notification.bigText) ? notification.bigText : notification.summary);
        // The time uses the 12- or 24-hour form set in AppState.
        time.setText(AppUtils.formatTimestamp(notification.timestamp));
        try {
            PackageManager packageManager = service.getPackageManager();
            // This throws NameNotFoundException when the package is not installed, for example
            // removed after it posted.
            ApplicationInfo appInfo = packageManager.getApplicationInfo(notification.packageName, 0);
            appIcon.setImageDrawable(packageManager.getApplicationIcon(appInfo));
            appName.setText(packageManager.getApplicationLabel(appInfo));
        } catch (PackageManager.NameNotFoundException e) {
            // A reused card would still show the previous card's icon.
            appIcon.setImageResource(R.drawable.ic_head);
            appName.setText(notification.packageName);
        }
        // readState 1 marks unread; every other value, including 0, takes the read colour.
        int color = notification.readState == 1 ? unreadColor : readColor;
        for (TextView view : new TextView[]{appName, time, title, content}) {
            view.setTextColor(color);
        }
        return card;
    }
}

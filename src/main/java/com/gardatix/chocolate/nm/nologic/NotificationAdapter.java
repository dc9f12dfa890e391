/*
 * Binds stored notification records to rows in a RecyclerView owned by ChatHeadService. Each row
 * shows the app icon and name, the time, a title and a body built from the record's text fields
 * without repeats, with text colors chosen by read state. Richer parts come from the live
 * StatusBarNotification found in NLService.postedNotifications under AppUtils.buildPostedKey: a
 * picture, up to five action buttons, and an inline reply box fed by wearable or standard
 * remote-input actions. Clicks mark the bound row read through the service, or report block and
 * disable choices to the controller, and then refresh the whole list.
 */
package com.gardatix.chocolate.nm.nologic;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardatix.chocolate.nfilter.R;
import com.gardatix.chocolate.nm.services.ChatHeadService;
import com.gardatix.chocolate.nm.services.NLService;

import java.util.List;

public final class NotificationAdapter extends RecyclerView.Adapter {

    /**
     * Supplies the package manager, theme, strings and system services, and receives markRead
     * calls when a row is acted on.
     */
    ChatHeadService service;
    NotificationBlockListener controller;
    List<NotificationInfo> notifications;
    private int displayMode;
    /**
     * Text color for rows with readState 1; readColor covers all other rows. Both are resolved
     * once from the service theme in the constructor.
     */
    final int unreadColor;
    final int readColor;

    public NotificationAdapter(ChatHeadService service, NotificationBlockListener controller, List<NotificationInfo> notifications, int displayMode) {
        this.service = service;
        this.controller = controller;
        this.notifications = notifications;
        this.displayMode = displayMode;

        // With resolveRefs true, resolveAttribute follows references down to the final value, and
        // typedValue.data then holds the color. A fresh TypedValue is made for the second lookup
        // so that a failed lookup can't leave the first color in place.
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = service.getTheme();
        theme.resolveAttribute(R.attr.unreadTextColor, typedValue, true);
        unreadColor = typedValue.data;

        typedValue = new TypedValue();
        theme.resolveAttribute(R.attr.readTextColor, typedValue, true);
        readColor = typedValue.data;
    }

    @Override
    public final int getItemCount() {
        return notifications.size();
    }

    // Creates the row view holder.
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View postView = inflater.inflate(R.layout.default_notification_item, parent, false);
        return new NotificationViewHolder(postView);
    }

    /**
     * Returns the app's label, or "NA" when the lookup throws, for example for a package that
     * isn't installed.
     */
    public final String getAppLabel(String packageName) {
        String appLabel = "NA";
        try {
            ApplicationInfo appInfo = service.getPackageManager().getApplicationInfo(packageName, 0);
            CharSequence appName = service.getPackageManager().getApplicationLabel(appInfo);
            appLabel = appName.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appLabel;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final NotificationViewHolder vh = (NotificationViewHolder) holder;

        final NotificationInfo notificationInfo = notifications.get(position);

        // The null check guards the equals call on the key.
        if (notificationInfo.key != null) {
            if (notificationInfo.key.equals("KEY_NOTIFICATION_VIEW_LOCK_SCREEN")) {
                vh.appIconLarge.setVisibility(View.VISIBLE);
            }
        }

        // A read state of 1 gives all four text views the unread color; any other value, 0
        // included, gives them the read color.
        if (notificationInfo.readState == 1) {
            vh.titleView.setTextColor(unreadColor);
            vh.timeView.setTextColor(unreadColor);
            vh.appNameView.setTextColor(unreadColor);
            vh.contentView.setTextColor(unreadColor);
        } else {
            vh.titleView.setTextColor(readColor);
            vh.timeView.setTextColor(readColor);
            vh.appNameView.setTextColor(readColor);
            vh.contentView.setTextColor(readColor);
        }

        // Only the last row shows the spacer; the else branch hides it again on holders recycled
        // from the last row.
        if (position == getItemCount() - 1) {
            vh.emptySpace.setVisibility(View.VISIBLE);
        } else {
            vh.emptySpace.setVisibility(View.GONE);
        }


        // Collects every string already shown, so that later fields can be skipped when they
        // repeat it.
        String text = "";

        vh.titleView.setVisibility(View.VISIBLE);
        vh.timeView.setText(AppUtils.formatTimestamp(notificationInfo.timestamp));

        // The title is the first non-empty value of text, title and subtitle, checked in that
        // order.
        if (!AppUtils.isEmptyText(notificationInfo.text)) {
            text = text + notificationInfo.text;
            vh.titleView.setText(notificationInfo.text);
        } else if (!AppUtils.isEmptyText(notificationInfo.title)) {
            text = text + notificationInfo.title;
            vh.titleView.setText(notificationInfo.title);
        } else if (!AppUtils.isEmptyText(notificationInfo.subtitle)) {
            text = text + notificationInfo.subtitle;
            vh.titleView.setText(notificationInfo.subtitle);
        }

        // The body lists subtitle, title, summary, label, bigText and extraText, one per line.
        // Each is added only if it isn't already a substring of what was shown. Example: text
        // "Hi", title "Bob" and bigText "Hi there" give the title "Hi" and a body of "Bob", a
        // newline, then "Hi there", once the last newline is removed.
        StringBuffer buffer = new StringBuffer();
        if (notificationInfo.subtitle != null && !notificationInfo.subtitle.isEmpty()) {
            if (!text.contains(notificationInfo.subtitle)) {
                buffer.append(notificationInfo.subtitle).append("\n");
                text = text + notificationInfo.subtitle;
            }
        }

        if (notificationInfo.title != null && !notificationInfo.title.isEmpty()) {
            if (!text.contains(notificationInfo.title)) {
                buffer.append(notificationInfo.title).append("\n");
                text = text + notificationInfo.title;
            }
        }

        if (notificationInfo.summary != null && !notificationInfo.summary.isEmpty()) {
            if (!text.contains(notificationInfo.summary)) {
                buffer.append(notificationInfo.summary).append("\n");
                text = text + notificationInfo.summary;
            }
        }

        if (notificationInfo.label != null && !notificationInfo.label.isEmpty()) {
            if (!text.contains(notificationInfo.label)) {
                buffer.append(notificationInfo.label).append("\n");
                text = text + notificationInfo.label;
            }
        }

        if (notificationInfo.bigText != null && !notificationInfo.bigText.isEmpty()) {
            if (!text.contains(notificationInfo.bigText)) {
                buffer.append(notificationInfo.bigText).append("\n");
                text = text + notificationInfo.bigText;
            }
        }

        if (notificationInfo.extraText != null && !notificationInfo.extraText.isEmpty()) {
            if (!text.contains(notificationInfo.extraText)) {
                // For the WhatsApp package, extraText is appended without a trailing newline; for
                // every other package a newline follows it, as with the earlier fields.
                if (notificationInfo.packageName.equals("com.whatsapp")) {
                    buffer.append(notificationInfo.extraText);
                } else {
                    buffer.append(notificationInfo.extraText).append("\n");
                }
            }
        }

        try {
            // Deletes the last character when the buffer holds more than one. That character is
            // the trailing newline when the last field added ended with one.
            if (buffer.length() > 1) {
                buffer = buffer.replace(buffer.length() - 1, buffer.length(), "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        final String packageName = notificationInfo.packageName;

        // Icon and label come from the package manager. When the package isn't installed, control
        // jumps straight to the fallback below.
        try {
            ApplicationInfo appInfo = service.getPackageManager().getApplicationInfo(packageName, 0);
            Drawable drawable = service.getPackageManager().getApplicationIcon(appInfo);
            CharSequence appName = service.getPackageManager().getApplicationLabel(appInfo);

            vh.appIconView.setImageDrawable(drawable);
            vh.appNameView.setText(appName.toString());

            // Only the top row, when unread and with the round head style, updates the floating head
            // icon.
            if (position == 0 && notificationInfo.readState == 1 &&
                    (AppState.getInstance().headStyle == Constants.HEAD_STYLE_CIRCLE)) {
                // chatHeadIcon is a static view reached through ChatHeadService, so this changes
                // the head shown outside the list.
                ChatHeadService.chatHeadIcon.setImageDrawable(drawable);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // A recycled holder would still show the previous row's app.
            vh.appIconView.setImageResource(R.drawable.ic_head);
            vh.appNameView.setText(packageName);
        }


        vh.contentView.setText(buffer.toString());
        // The reply box starts hidden and is shown further down only when an action that accepts
        // replies is found.
        vh.replyLayout.setVisibility(View.GONE);

        // Looks up the live notification by its key; without it there are no replies, picture
        // or actions.
        final StatusBarNotification sbn = NLService.postedNotifications.get(AppUtils.buildPostedKey(notificationInfo));

        // Set when a wearable action offers remote inputs. It stops the standard action loop from
        // replacing that reply setup.
        boolean replyFound = false;
        if (sbn != null) {
            Bundle extras = sbn.getNotification().extras;
            if (extras != null) {
                // Wearable path: any wearable action with remote inputs shows the reply box, and
                // the hint becomes the title of the last such action.
                if (extras.get("android.wearable.EXTENSIONS") != null) {
                    for (NotificationCompat.Action action : new NotificationCompat.WearableExtender(sbn.getNotification()).getActions()) {
                        if (action != null) {
                            if (action.getRemoteInputs() != null) {
                                RemoteInput[] remoteInputs = action.getRemoteInputs();
                                if (remoteInputs.length > 0) {
                                    replyFound = true;
                                    vh.replyLayout.setVisibility(View.VISIBLE);
                                    vh.replyEditText.setHint(action.title);
                                }
                            }
                        }
                    }

                    // Bound whenever wearable extensions exist. On send, each wearable action with
                    // remote inputs gets the typed text under each of its result keys. The text is
                    // written into the notification's own extras bundle and packed into an intent
                    // with addResultsToIntent. The action's PendingIntent is then fired with that
                    // intent filled in.
                    vh.sendButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            for (NotificationCompat.Action action : new NotificationCompat.WearableExtender(sbn.getNotification()).getActions()) {
                                if (action != null) {
                                    if (action.getRemoteInputs() != null) {
                                        RemoteInput[] remoteInputs = action.getRemoteInputs();
                                        final RemoteInput[] rs = new RemoteInput[remoteInputs.length];
                                        final Intent intent = new Intent();
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        Bundle extras = sbn.getNotification().extras;
                                        int i = 0;
                                        for (RemoteInput rr : remoteInputs) {
                                            rs[i] = rr;
                                            extras.putCharSequence(rs[i].getResultKey(), vh.replyEditText.getText().toString());
                                            i++;
                                        }
                                        RemoteInput.addResultsToIntent(rs, intent, extras);
                                        try {
                                            // After a successful send, the field is cleared, the
                                            // keyboard hidden and the row at the bound position
                                            // marked read, and then the whole list is refreshed. A
                                            // cancelled PendingIntent is only logged, and the
                                            // typed text stays in place.
                                            action.actionIntent.send(service, 0, intent);
                                            vh.replyEditText.setText("");
                                            Toast.makeText(service, "Sent", Toast.LENGTH_SHORT).show();
                                            hideKeyboard(vh.replyEditText);
                                            service.markRead(position);
                                            NotificationAdapter.this.notifyDataSetChanged();
                                        } catch (PendingIntent.CanceledException e) {
                                            Log.e("NDialogAdapter", "replyToLastNotification error: " + e.getLocalizedMessage());
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }

        // The picture is hidden by default so a recycled holder drops its old image. It is shown
        // only when the notification carries EXTRA_PICTURE, which is cast to a Bitmap.
        vh.pictureView.setVisibility(View.GONE);
        if (sbn != null) {
            if (sbn.getNotification() != null) {
                final Bundle extras2 = sbn.getNotification().extras;
                if (extras2.containsKey(Notification.EXTRA_PICTURE)) {
                    Bitmap bm = (Bitmap) extras2.get(Notification.EXTRA_PICTURE);
                    vh.pictureView.setVisibility(View.VISIBLE);
                    vh.pictureView.setImageBitmap(bm);
                }
            }
        }

        // When there are no actions, the buttons are not reset, but the hidden scroll view keeps
        // them out of sight.
        vh.actionsScroll.setVisibility(View.GONE);
        vh.emptySpaceAboveActions.setVisibility(View.GONE);
        if (sbn != null) {
            final Notification.Action[] actions = sbn.getNotification().actions;
            if (actions != null && actions.length != 0) {
                // All five buttons are hidden before the loop, so only this notification's plain
                // actions end up visible.
                vh.action1View.setVisibility(View.GONE);
                vh.action2View.setVisibility(View.GONE);
                vh.action3View.setVisibility(View.GONE);
                vh.action4View.setVisibility(View.GONE);
                vh.action5View.setVisibility(View.GONE);

                // There are only five action buttons, so an action without remote inputs past the
                // fifth is skipped.
                for (int j = 0; j < actions.length; j++) {
                    final NotificationCompat.Action action = NotificationCompat.getAction(sbn.getNotification(), j);
                    // Button slots follow the action index rather than a separate count. With a
                    // reply action at index 0 and a plain one at index 1, button 1 shows and
                    // button 0 stays hidden.
                    if (action != null && (action.getRemoteInputs() != null || j < vh.actionButtons.length)) {
                        if (action.getRemoteInputs() == null) {
                            if (vh.actionsScroll != null) {
                                if (vh.actionsScroll.getVisibility() != View.VISIBLE) {
                                    vh.actionsScroll.setVisibility(View.VISIBLE);
                                }
                            }

                            // Pins this iteration's index for the click handler. A click marks the
                            // row read, refreshes the list and then fires that action's intent; a
                            // cancelled intent is only printed.
                            final int savedJ = j;

                            vh.actionButtons[j].setVisibility(View.VISIBLE);
                            vh.emptySpaceAboveActions.setVisibility(View.VISIBLE);
                            vh.actionButtons[j].setText(actions[j].title);
                            vh.actionButtons[j].setOnClickListener(new View.OnClickListener() {
                                @Override
                                public final void onClick(View view) {
                                    try {
                                        service.markRead(position);
                                        NotificationAdapter.this.notifyDataSetChanged();
                                        actions[savedJ].actionIntent.send();
                                    } catch (PendingIntent.CanceledException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else if (!replyFound) {
                            // Standard reply path, reached only when no wearable reply was found.
                            // It shows the reply box with this action's title as the hint.
                            if (vh.actionsScroll != null) {
                                if (vh.actionsScroll.getVisibility() != View.VISIBLE) {
                                    vh.actionsScroll.setVisibility(View.VISIBLE);
                                }
                            }

                            RemoteInput[] remoteInputs = action.getRemoteInputs();

                            if (remoteInputs.length > 0) {
                                vh.replyLayout.setVisibility(View.VISIBLE);
                                vh.replyEditText.setHint(action.title);
                            }

                            // Each reply action replaces the previous send listener, so when there
                            // are several, the last one handles the send. It works like the
                            // wearable send but fires only this one action.
                            vh.sendButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public final void onClick(View v) {
                                    if (action != null) {
                                        if (action.getRemoteInputs() != null) {
                                            RemoteInput[] remoteInputs = action.getRemoteInputs();
                                            final RemoteInput[] rs = new RemoteInput[remoteInputs.length];
                                            final Intent intent = new Intent();
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            Bundle extras = sbn.getNotification().extras;
                                            int i = 0;
                                            for (RemoteInput rr : remoteInputs) {
                                                rs[i] = rr;
                                                extras.putCharSequence(rs[i].getResultKey(), vh.replyEditText.getText().toString());
                                                i++;
                                            }
                                            RemoteInput.addResultsToIntent(rs, intent, extras);
                                            try {
                                                action.actionIntent.send(service, 0, intent);
                                                vh.replyEditText.setText("");
                                                Toast.makeText(service, "Sent", Toast.LENGTH_SHORT).show();
                                                hideKeyboard(vh.replyEditText);
                                                service.markRead(position);
                                                NotificationAdapter.this.notifyDataSetChanged();
                                            } catch (PendingIntent.CanceledException e) {
                                                Log.e("NDialogAdapter", "replyToLastNotification error: " + e.getLocalizedMessage());
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }

        // The menu reads the package at click time from the list, at the bound position. Both
        // items report to the controller with state true and show a toast containing the app's
        // label. Every item click returns true, marking it handled.
        vh.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                PopupMenu popup = new PopupMenu(service, vh.appNameView);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.item_menu, popup.getMenu());
                final String packageName = notifications.get(position).packageName;
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public final boolean onMenuItemClick(MenuItem menuItem) {
                        if (menuItem.getItemId() == R.id.block_nhead_for_this_app) {
                            controller.onBlockChanged(packageName, Constants.ACTION_BLOCK, true);
                            String label = getAppLabel(packageName);
                            Toast.makeText(service, label + " " + service.getString(R.string.notifications_blocked), Toast.LENGTH_LONG).show();
                        } else if (menuItem.getItemId() == R.id.disable_nhead_for_this_app) {
                            controller.onBlockChanged(packageName, Constants.ACTION_DISABLE, true);
                            String label = getAppLabel(packageName);
                            Toast.makeText(service, service.getString(R.string.nhead_disabled_for) + " " + label, Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                });
                popup.show();
            }
        });
    }

    /**
     * Looks up every row view once. actionButtons holds tv_action1 to tv_action5 at indices 0 to
     * 4, so the bind loop can address a button by its action index.
     */
    public final class NotificationViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView timeView;
        public TextView appNameView;
        public ImageView appIconView;
        public TextView contentView;
        public ImageView pictureView;
        public LinearLayout mainLayout;

        public LinearLayout replyLayout;
        public EditText replyEditText;
        public ImageView sendButton;
        public ImageView menuButton;
        public View emptySpace;
        public HorizontalScrollView actionsScroll;

        public TextView action1View;
        public TextView action2View;
        public TextView action3View;
        public TextView action4View;
        public TextView action5View;
        public TextView[] actionButtons = new TextView[5];

        public View emptySpaceAboveActions;

        public ImageView appIconLarge;

        public NotificationViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.notification_title);
            timeView = (TextView) itemView.findViewById(R.id.time);
            appNameView = (TextView) itemView.findViewById(R.id.app_name);
            appIconView = (ImageView) itemView.findViewById(R.id.app_icon);
            contentView = (TextView) itemView.findViewById(R.id.tv_notification_content);
            pictureView = (ImageView) itemView.findViewById(R.id.iv_image);
            mainLayout = (LinearLayout) itemView.findViewById(R.id.notification_main);
            replyLayout = (LinearLayout) itemView.findViewById(R.id.rl_reply_main);
            replyEditText = (EditText) itemView.findViewById(R.id.tv_replay_text);
            sendButton = (ImageView) itemView.findViewById(R.id.b_send_reply);
            menuButton = (ImageView) itemView.findViewById(R.id.item_menu);
            emptySpace = itemView.findViewById(R.id.v_empty_space);

            actionsScroll = (HorizontalScrollView) itemView.findViewById(R.id.sv_actions);
            action1View = (TextView) itemView.findViewById(R.id.tv_action1);
            action2View = (TextView) itemView.findViewById(R.id.tv_action2);
            action3View = (TextView) itemView.findViewById(R.id.tv_action3);
            action4View = (TextView) itemView.findViewById(R.id.tv_action4);
            action5View = (TextView) itemView.findViewById(R.id.tv_action5);

            actionButtons[0] = action1View;
            actionButtons[1] = action2View;
            actionButtons[2] = action3View;
            actionButtons[3] = action4View;
            actionButtons[4] = action5View;

            emptySpaceAboveActions = itemView.findViewById(R.id.v_empty_space_above_actions);
            appIconLarge = (ImageView) itemView.findViewById(R.id.app_icon_large);
        }
    }

    /**
     * Hides the soft keyboard for the window the given view is attached to.
     */
    public final void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) service.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Ids equal positions, so an item's id changes whenever rows shift.
     */
    @Override
    public final long getItemId(int position) {
        return position;
    }
}

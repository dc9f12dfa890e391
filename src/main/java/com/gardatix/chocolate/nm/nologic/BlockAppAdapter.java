/*
 * Shows one row per app, each with an icon, a name and a switch. The switch starts checked when
 * the app's package is a key in blockedPackages. Icon and name are looked up through the package
 * manager of App.getAppContext() each time a row is bound. Flipping a switch reports that row's
 * package, ACTION_SNOOZE and the new checked state to the controller.
 */
package com.gardatix.chocolate.nm.nologic;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardatix.chocolate.nfilter.R;
import com.gardatix.chocolate.nm.App;

import java.util.List;
import java.util.Map;

public final class BlockAppAdapter extends RecyclerView.Adapter implements CompoundButton.OnCheckedChangeListener {
    NotificationBlockListener controller;
    List<AppInfo> apps;
    private Map<String, Integer> blockedPackages;

    public BlockAppAdapter(NotificationBlockListener controller, List<AppInfo> apps, Map<String, Integer> blockedPackages) {
        this.controller = controller;
        this.apps = apps;
        this.blockedPackages = blockedPackages;
    }

    @Override
    public final int getItemCount() {
        return apps.size();
    }

    /**
     * Returning the position gives every row its own view type, so RecyclerView only rebinds a
     * holder to the position it was created for.
     */
    @Override
    public final int getItemViewType(int position) {
        return position;
    }

    // Creates the row view holder.
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View postView = inflater.inflate(R.layout.item_block_app, parent, false);
        return new BlockAppViewHolder(postView);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        BlockAppViewHolder vh = (BlockAppViewHolder) holder;

        CustomSwitchButton toggle = vh.toggleSwitch;

        // Only whether the key is present matters; the mapped Integer is never read.
        if (blockedPackages.containsKey(apps.get(pos).packageName)) {
            toggle.setChecked(true);
        } else {
            toggle.setChecked(false);
        }

        // If the package can't be resolved, for example after an uninstall, the stack trace is
        // printed. The icon, name and switch tag then keep whatever the holder already had.
        try {
            ApplicationInfo appInfo = App.getAppContext().getPackageManager().getApplicationInfo(
                    apps.get(pos).packageName, 0);
            Drawable drawable = App.getAppContext().getPackageManager().getApplicationIcon(appInfo);
            CharSequence appName = App.getAppContext().getPackageManager().getApplicationLabel(
                    appInfo);

            vh.iconView.setImageDrawable(drawable);
            vh.nameView.setText(appName);
            toggle.setTag(appInfo.packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }


    /**
     * Looks up the three row views once per holder and attaches a single checked-change listener
     * to the switch.
     */
    public final class BlockAppViewHolder extends RecyclerView.ViewHolder {
        public CustomSwitchButton toggleSwitch;
        public ImageView iconView;
        public TextView nameView;

        public BlockAppViewHolder(View itemView) {
            super(itemView);

            iconView = (ImageView) itemView.findViewById(R.id.iv_block_apps_icon);
            nameView = (TextView) itemView.findViewById(R.id.tv_block_apps_app_name);
            toggleSwitch = (CustomSwitchButton) itemView.findViewById(R.id.cwb_block_app_switch);

            // The listener is bound once here rather than on each bind. It therefore resolves the
            // app when the event fires, through getAdapterPosition(), and reports it with
            // ACTION_SNOOZE and the new checked state.
            toggleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // the row position of this view holder
                    controller.onBlockChanged(apps.get(getAdapterPosition()).packageName, Constants.ACTION_SNOOZE, isChecked);
                }
            });
        }
    }
}

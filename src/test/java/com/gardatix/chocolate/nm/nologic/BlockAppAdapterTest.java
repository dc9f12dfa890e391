/*
 * Renders one row of BlockAppAdapter inside a laid-out RecyclerView. The row uses the test
 * application's own package, mapped to state 1. With that state the row's switch must start
 * checked and the row must show the app's name. A click on the switch must report the package,
 * action 3 and the new unchecked state to the NotificationBlockListener.
 */
package com.gardatix.chocolate.nm.nologic;

import android.app.Application;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.gardatix.chocolate.nfilter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BlockAppAdapterTest {

    @Test
    public void aRowShowsTheAppAndItsSwitchReportsAToggleAsAction3() {
        Application app = RuntimeEnvironment.getApplication();
        AppInfo appInfo = new AppInfo();
        appInfo.packageName = app.getPackageName();
        // Each listener call is recorded as "package state checked", so the last report can be
        // compared as a single string.
        final List<String> reports = new ArrayList<>();
        NotificationBlockListener listener = new NotificationBlockListener() {
            @Override
            public void onBlockChanged(String packageName, int state, boolean checked) {
                reports.add(packageName + " " + state + " " + checked);
            }
        };
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        list.setAdapter(new BlockAppAdapter(listener, Collections.singletonList(appInfo),
                Collections.singletonMap(appInfo.packageName, 1)));
        // A RecyclerView binds and attaches rows only during a layout pass. Without this exact 720
        // by 1280 measure and layout, getChildAt(0) would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);

        View row = list.getChildAt(0);
        CustomSwitchButton toggle = (CustomSwitchButton) row.findViewById(R.id.cwb_block_app_switch);
        assertTrue(toggle.isChecked());
        // The row shows the label looked up for the package, not the package string itself.
        assertEquals("Notification Manager", ((TextView) row.findViewById(R.id.tv_block_apps_app_name)).getText().toString());
        toggle.performClick();
        // The click turns the checked switch off, so the last report carries false along with
        // action 3.
        assertEquals(app.getPackageName() + " 3 false", reports.get(reports.size() - 1));
    }
}

/*
 * Drives the home-screen widget against a running head. setUp creates one widget instance through
 * the shadow AppWidgetManager and posts two notifications, so every test starts with the
 * second-posted one as the newest. Taps go to the views the widget manager rendered for that id.
 * Each tap idles the main looper, so the work behind the click, including the widget redraw the
 * delete test reads back, has run before the assertions.
 */
package com.gardatix.chocolate.nm;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import com.gardatix.chocolate.nfilter.R;
import com.gardatix.chocolate.nm.services.HeadRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppWidgetTest {

    private HeadRunner head;
    private ShadowAppWidgetManager widgets;
    private int widgetId;

    @Before
    public void setUp() {
        head = new HeadRunner();
        widgets = shadowOf(AppWidgetManager.getInstance(head.app));
        // createWidget registers the provider with its layout and returns the id that widget()
        // later looks up.
        widgetId = widgets.createWidget(AppWidget.class, R.layout.app_widget);
        head.post(1, "Anna", "Lunch at one?");
        head.post(2, "Ben", "Running late");
    }

    @After
    public void tearDown() {
        head.destroy();
    }

    private View widget() {
        return widgets.getViewFor(widgetId);
    }

    /**
     * Without the idle, work the click posts to the main looper would not have run when the
     * assertions read the store or the widget.
     */
    private void tap(int id) {
        widget().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theWidgetShowsTheNewestNotification() {
        assertEquals("Ben", ((TextView) widget().findViewById(R.id.notification_title)).getText().toString());
    }

    @Test
    public void readMarksTheNewestRead() {
        tap(R.id.tv_read);
        assertEquals(2, head.stored().size());
        assertEquals("Ben", head.stored().get(1).text);
        assertEquals(0, head.stored().get(1).readState);
    }

    @Test
    public void deleteDeletesTheNewest() {
        tap(R.id.tv_delete);
        // After the delete only the first-posted entry remains, and the re-rendered widget falls
        // back to showing it as the newest.
        assertEquals(1, head.stored().size());
        assertEquals("Anna", head.stored().get(0).text);
        assertEquals("Anna", ((TextView) widget().findViewById(R.id.notification_title)).getText().toString());
    }

    @Test
    public void aTapOnTheContentOpensTheList() {
        tap(R.id.tv_notification_content);
        assertEquals(View.VISIBLE, head.list().getVisibility());
    }
}

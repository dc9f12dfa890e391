/*
 * Drives the wallpaper colour picker under Robolectric. Two swatches are tapped, and the preview
 * must show the palette colour of the second one. The done button must then save that colour's
 * palette index and finish the activity.
 */
package com.gardatix.chocolate.nm.activities;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.gardatix.chocolate.nfilter.R;
import com.gardatix.chocolate.nm.nologic.Constants;
import com.gardatix.chocolate.nm.nologic.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WallpapersActivityTest {

    @Test
    public void aTappedSwatchColoursThePreviewAndDoneSavesItsIndex() {
        WallpapersActivity activity = Robolectric.buildActivity(WallpapersActivity.class).setup().get();
        // Swatch 5 is tapped first, so the test also checks that only the last tap counts. The
        // 25th swatch maps to palette index 24, so swatch ids count from one while the palette
        // counts from zero.
        activity.findViewById(R.id.wall_color_5).performClick();
        activity.findViewById(R.id.wall_color_25).performClick();

        ColorDrawable preview = (ColorDrawable) activity.findViewById(R.id.ll_color_view).getBackground();
        assertEquals(Color.parseColor(Constants.COLOR_PALETTE[24]), preview.getColor());
        // Done saves 24, the index behind the preview, under the activity's preference key, and
        // closes the screen.
        activity.findViewById(R.id.fab_wall_done).performClick();
        assertEquals(24, PreferenceStore.getInstance(activity).getInt("KEY_SELECTED_COLOR_INDEX9iik"));
        assertTrue(activity.isFinishing());
    }
}

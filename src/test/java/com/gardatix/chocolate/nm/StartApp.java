/*
 * Resolves the launcher activity from the package manager's launch intent instead of naming a
 * class, then builds that activity through its full lifecycle. It then dumps the window's decor
 * view and, if one is showing, the latest dialog. The store binding is registered first so that a
 * bind intent sent by the launched screen finds a service.
 */
package com.gardatix.chocolate.nm;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.OutputStream;


/**
 * Starts the app as Android launches it, prints what the screen and the dialog on top show and
 * saves a PNG of each under target/. Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.bindStore();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the launch component is not an Activity, which
        // stops the run before anything is built.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Idling runs work posted during setup, such as a dialog shown after creation, before the
        // screen and dialog are read.
        ShadowLooper.idleMainLooper();

        System.out.println("== screen: " + launcher.getSimpleName());
        show(activity.getWindow().getDecorView(), "target/start-screen.png");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog on top");
            show(dialog.getWindow().getDecorView(), "target/start-dialog.png");
        }
    }

    private static void show(View root, String png) throws Exception {
        printTexts(root);
        // The view must already be laid out, because a width or height of 0 makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(saved " + png + ")");
    }

    private static void printTexts(View view) {
        // Any view that is not VISIBLE is skipped together with its whole subtree, so only text a
        // user could see is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews print nothing; children are walked depth-first in child order, so the
        // output follows the view tree.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

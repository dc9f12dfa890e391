package a.a.a.a;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the crash-reporting SDK's entry point: it only logs the kits it is started with.
 */
public final class c {

    public static void a(Context context, Object... kits) {
        for (Object kit : kits) {
            // Only logs. No kit is started here.
            Log.i("CrashReporting", "started " + kit.getClass().getName() + " for " + context.getPackageName());
        }
    }
}

package com.b.a.a;

import android.util.Log;

/**
 * Stand-in for the analytics SDK's event logger: it logs each event it is given.
 */
public final class a_2 {

    private static final a_2 instance = new a_2();

    /**
     * The share logger.
     */
    public final ShareLogger a_5 = new ShareLogger();

    public static a_2 c() {
        return instance;
    }

    public void a(k event) {
        // Only logs. Nothing is sent.
        Log.i("Analytics", "event " + event);
    }

    public static final class ShareLogger {
        public void a(ac event) {
            Log.i("Analytics", "share " + event);
        }
    }
}

/*
 * Broadcast receiver that forwards the device-unlocked broadcast to a listener supplied by the
 * code that registers it. Screen-off, screen-on and shutdown broadcasts are accepted but ignored.
 */
package com.gardatix.chocolate.nm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gardatix.chocolate.nm.nologic.PreferenceStore;

public class UserPresentBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = UserPresentBroadcastReceiver.class.getSimpleName();
    private PreferenceStore settings;
    /**
     * Must be set before an unlock arrives; otherwise the NullPointerException is caught and only
     * printed.
     */
    public UserPresentListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if(settings == null)
        settings = PreferenceStore.getInstance(context);

        // Compares the action with equals, so a null action throws here.
        if(intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            try {
                listener.onUserPresent();
            }catch (Exception e){
                e.printStackTrace();
            }
        }else if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){

        }else if(intent.getAction().equals(Intent.ACTION_SHUTDOWN)){

        }else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){

        }
    }

    public interface UserPresentListener {
        void onUserPresent();
    }
}

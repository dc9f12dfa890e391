package com.gardatix.chocolate.nm.nologic;

/**
 * Told when the user blocks (1) or disables (2) an app's notifications, or toggles it (3).
 */
public interface NotificationBlockListener {
    /**
     * checked carries the switch's new position, and state says which action it was.
     */
    void onBlockChanged(String packageName, int state, boolean checked);
}

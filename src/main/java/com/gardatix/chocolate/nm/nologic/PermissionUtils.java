package com.gardatix.chocolate.nm.nologic;

/**
 * Request codes of the permission screens that the main screen's buttons open.
 */
public final class PermissionUtils {
    /**
     * Each code must stay distinct so every result reaches the right handler.
     */
    public static final int NOTIFICATION_ACCESS_REQUEST_CODE = 1000;
    public static final int OVERLAY_REQUEST_CODE = 1001;
}

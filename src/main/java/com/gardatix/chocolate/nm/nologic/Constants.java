/*
 * Shared values: alpha levels, string keys, head style and action codes, a color palette, delay
 * choices in milliseconds and support-level keys. Every field except the last two arrays is a
 * non-final static, so any code can reassign it at runtime and every reader sees the change.
 */
package com.gardatix.chocolate.nm.nologic;

public final class Constants {

    public static int DEFAULT_ALPHA = 60;
    public static int FULL_ALPHA = 255;

    /**
     * Each key string serves as a lookup name. Changing one means anything looked up with it no
     * longer matches what was written under the old string.
     */
    public static String FIRST_TIME_OPEN_KEY = "IS_APP_NOT_FIRST_TIME_OPEN2";
    public static String HEAD_STYLE_KEY = "NHEAD_STYLE";
    /**
     * Head styles, stored under HEAD_STYLE_KEY.
     */
    public static int HEAD_STYLE_CIRCLE = 0;
    public static int HEAD_STYLE_RECT = 1;
    public static int HEAD_STYLE_BLACK = 2;
    public static int HEAD_STYLE_WHITE = 3;
    /**
     * Action codes passed to the block listener.
     */
    public static int ACTION_NONE = 0;
    public static int ACTION_BLOCK = 1;
    public static int ACTION_DISABLE = 2;
    public static int ACTION_SNOOZE = 3;
    public static String ALPHA_INACTIVE_KEY = "ALPHA_INACTIVE";
    public static String DELETE_AFTER_READ_KEY = "delete_after_read";
    public static String AUTO_CLOSE_KEY = "auto_close_nhead2";
    public static String SHOW_LOCK_WIDGETS_KEY = "show_lock_widgets";
    public static String KEEP_NOTIFICATIONS_KEY = "keep_notifications_in_notify_bar";
    public static String THEME_KEY = "nhead_theme";
    public static String SKINS_KEY = "nhead_skins";
    public static String SHAKE_ENABLED_KEY = "nhead_shake_enabled";
    public static String NOTIFICATION_SHOW_TIME_KEY = "nheadNotificationShowTIme";
    public static String COPY_HEAD_ENABLED_KEY = "NHEAD_IS_ENABLE_COPY_HEAD";
    public static String SHOW_ONLY_COUNT_KEY = "nhead_show_only_ncount";
    public static String FIX_SOUND_ISSUE_KEY = "nhead_fix_sound_issue";
    public static String PHONE_KEY = "nhead.phone";
    public static String COPY_KEY = "nhead.copy";
    public static String APP_LANGUAGE_KEY = "nheadapplanguage";
    public static String TIME_FORMAT_KEY ="notifitimeformat";


    /**
     * Holds 38 "#RRGGBB" hex strings; the trailing comma adds no element.
     */
    public static String[] COLOR_PALETTE = {"#CCEBDC", "#AED8C7", "#7ACBA5",
            "#C7E9EB", "#A9DBD8", "#68D5D9",
            "#6EC3D4", "#F2DAD5", "#F2D5E1",
            "#FBCAD2", "#FFA7A8", "#CBDAEC",
            "#D7D3EB", "#E5C0EB", "#D0DEB1",
            "#DEE0B4", "#E6DFA8", "#F7E9A8",
            "#FFD1A4", "#FF8A8C", "#FF5978",
            "#F56056", "#F56056", "#DC6E4F",
            "#73C780", "#E6E365", "#2293A4",
            "#219ED9", "#2B5AA6", "#74676A",
            "#48324D", "#DEE3E9", "#D9DADE",
            "#C0C1C4", "#7E90A3", "#55626F",
            "#243640", "#162127",};

    /**
     * The array reference is final, but its elements can still be changed. Values are
     * milliseconds, so 3000 is three seconds, and the list ends with 0 after the ascending values.
     */
    public static final int[] DELAY_OPTIONS_MILLIS = {
            3000,
            5000,
            15000,
            30000,
            45000,
            60000,
            0
    };

    /**
     * The three keys run low, medium, high, so indices 0 to 2 follow that order.
     */
    public static final String[] SUPPORT_LEVEL_KEYS = {
            "lowsupport4app",
            "mediumsupport4app",
            "highsupport4app"
    };
}

package com.gardatix.chocolate.nm.nologic;

/**
 * Settings the running services share in memory: head style, list theme, the theme index
 * the database keys follow (primaryIndex) and the time format (formatIndex, 0 is 12-hour).
 */
public final class AppState {

    /**
     * Held only in memory, so every field starts at 0 when the process starts. A formatIndex of 0
     * means 12-hour time.
     */
    private static final AppState instance = new AppState();

    public int headStyle;
    public int theme;
    public int primaryIndex;
    public int formatIndex;

    public static AppState getInstance() {
        return instance;
    }
}

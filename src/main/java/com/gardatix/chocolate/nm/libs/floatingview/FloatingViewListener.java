package com.gardatix.chocolate.nm.libs.floatingview;

/**
 * Told when a floating view was dropped on the trash, and where a drag of it ended.
 */
public interface FloatingViewListener {

    /**
     * Called after the dropped view's window has already been removed.
     */
    void onFinishFloatingView();

    /**
     * @param x the left edge of the view where it was dropped
     * @param y the bottom edge of the view, counted from the bottom of the screen
     */
    void onTouchFinished(boolean longClick, int x, int y);
}

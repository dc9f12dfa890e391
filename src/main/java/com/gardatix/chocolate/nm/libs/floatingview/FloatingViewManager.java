package com.gardatix.chocolate.nm.libs.floatingview;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts views into their own floating windows over other apps, with a trash to drop them on.
 */
public class FloatingViewManager {

    public final WindowManager windowManager;
    public final TrashView trashView;
    public final View overlayView;
    public final List<FloatingView> floatingViews = new ArrayList<>();
    private final Context context;
    private final FloatingViewListener listener;

    public FloatingViewManager(Context context, FloatingViewListener listener) {
        this.context = context;
        this.listener = listener;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        trashView = new TrashView(context);
        overlayView = new View(context);
    }

    /**
     * Adds the trash window and a full-screen, untouchable overlay window behind the floating
     * views.
     */
    public void prepare() {
        // The overlay is not touchable, so touches pass through it to whatever lies beneath.
        WindowManager.LayoutParams overlayParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        windowManager.addView(overlayView, overlayParams);
        windowManager.addView(trashView, trashView.params);
    }

    /**
     * Shows the view in a window of its own at options.x and options.y (from the bottom).
     */
    public void addViewToWindow(View view, Options options) {
        // Each view gets a window of its own. Its params are set before addView, because the
        // window is placed from them.
        FloatingView floatingView = new FloatingView(context, this);
        floatingView.params.x = options.x;
        floatingView.params.y = options.y;
        floatingView.addView(view);
        windowManager.addView(floatingView, floatingView.params);
        floatingViews.add(floatingView);
    }

    void onDragStarted() {
        trashView.setVisibility(View.VISIBLE);
    }

    void onDragged(FloatingView view) {
        trashView.setHighlighted(isOverTrash(view));
        // Moves the window to the params the drag has just written.
        windowManager.updateViewLayout(view, view.params);
    }

    void onDropped(FloatingView view) {
        trashView.setVisibility(View.GONE);
        trashView.setHighlighted(false);
        if (isOverTrash(view)) {
            // removeViewImmediate takes the window off at once, before the listener is told.
            windowManager.removeViewImmediate(view);
            floatingViews.remove(view);
            listener.onFinishFloatingView();
            return;
        }
        int x = view.params.x;
        int y = view.params.y;
        // Snaps to the nearer side edge, as the listener does when it saves the place.
        int screenWidth = screenMetrics().widthPixels;
        // With a width of 1080, x 540 snaps to 0 and x 541 snaps to 1080 minus the view's width.
        view.params.x = x <= screenWidth / 2 ? 0 : screenWidth - view.getWidth();
        windowManager.updateViewLayout(view, view.params);
        // Reports x and y from before the snap, so the listener gets the place where the drag
        // ended.
        listener.onTouchFinished(false, x, y);
    }

    private boolean isOverTrash(FloatingView view) {
        // Passes the view's centre, with y counted from the bottom like the trash's own params.y.
        return trashView.isOver(screenMetrics().widthPixels, view.params.x + view.getWidth() / 2,
                view.params.y + view.getHeight() / 2, view.getWidth(), view.getHeight());
    }

    private DisplayMetrics screenMetrics() {
        // Read again on each call, so a rotation between drags uses the current width.
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    /**
     * Where a floating view starts: x from the left, y from the bottom.
     */
    public static class Options {
        public int x;
        public int y;
        public int margin;
        public boolean animateInitialMove;
    }
}

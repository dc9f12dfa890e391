/*
 * Wraps one floating view in an overlay window that FloatingViewManager creates and tracks. Until
 * the finger passes the touch slop, the gesture stays with the child as a tap. Past it, the
 * container takes the gesture, tells the manager the drag began, moves its own window with the
 * finger and reports each move and the drop.
 */
package com.gardatix.chocolate.nm.libs.floatingview;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * The window that holds one floating view. A tap goes on to the view inside; a drag moves the
 * window, and on release it snaps to the nearer side edge or, over the trash, is removed.
 * Its y is counted from the bottom of the screen.
 */
public class FloatingView extends FrameLayout {

    private final FloatingViewManager manager;
    final WindowManager.LayoutParams params;
    private final int touchSlop;
    private float downRawX;
    private float downRawY;
    private int downX;
    private int downY;
    private boolean dragging;

    FloatingView(Context context, FloatingViewManager manager) {
        super(context);
        this.manager = manager;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.LEFT | Gravity.BOTTOM;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Raw screen coordinates are used because the window moves under the finger and would
            // shift view-relative ones. The window's start is kept so each move sets a position
            // from it.
            downRawX = event.getRawX();
            downRawY = event.getRawY();
            downX = params.x;
            downY = params.y;
            dragging = false;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && !dragging
                && Math.hypot(event.getRawX() - downRawX, event.getRawY() - downRawY) > touchSlop) {
            dragging = true;
            manager.onDragStarted();
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events that come here directly, such as a tap no child consumed, get the same
        // bookkeeping as intercepted ones.
        onInterceptTouchEvent(event);
        if (!dragging) {
            return true;
        }
        params.x = downX + (int) (event.getRawX() - downRawX);
        // Dragging up makes raw y smaller, so y grows: a drag of 50 px upward from y 200 gives y
        // 250.
        params.y = downY - (int) (event.getRawY() - downRawY);
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            manager.onDragged(this);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            manager.onDropped(this);
        }
        return true;
    }
}

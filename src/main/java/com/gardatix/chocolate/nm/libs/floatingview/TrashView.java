package com.gardatix.chocolate.nm.libs.floatingview;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * The trash at the bottom centre of the screen: shown while a floating view is dragged, with the
 * action icon over the fixed one while the view is above it.
 */
public class TrashView extends FrameLayout {

    public final ImageView fixedIconView;
    public final ImageView actionIconView;
    public int actionIconWidth;
    public int actionIconHeight;
    final WindowManager.LayoutParams params;

    TrashView(Context context) {
        super(context);
        fixedIconView = new ImageView(context);
        actionIconView = new ImageView(context);
        addView(fixedIconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        addView(actionIconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Not touchable, so the trash never takes the events of the drag going on over it.
        params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // 32 dp above the bottom edge: at density 2 that is 64 px.
        params.y = (int) (32 * context.getResources().getDisplayMetrics().density);
        // Hidden until a drag starts. The action icon stays hidden until a view is over the trash.
        setVisibility(View.GONE);
        actionIconView.setVisibility(View.INVISIBLE);
    }

    /**
     * Whether a view of the given size, centred at (centerX, centerYFromBottom), touches the trash.
     */
    boolean isOver(int screenWidth, int centerX, int centerYFromBottom, int width, int height) {
        // The larger of the trash and its action icon. While actionIconWidth and actionIconHeight
        // are 0, the view's own size is used.
        int trashWidth = Math.max(getWidth(), actionIconWidth);
        int trashHeight = Math.max(getHeight(), actionIconHeight);
        // params.y is the trash's bottom edge, counted from the bottom, so adding half its height
        // gives its centre.
        int trashCenterY = params.y + trashHeight / 2;
        // The two boxes overlap when their centres are closer than half the sum of their sizes on
        // both axes. A trash 100 wide and a view 60 wide overlap across when the centres are under
        // 80 apart. The trash's centre x is the screen's middle because of its gravity.
        return Math.abs(centerX - screenWidth / 2) < (trashWidth + width) / 2
                && Math.abs(centerYFromBottom - trashCenterY) < (trashHeight + height) / 2;
    }

    void setHighlighted(boolean highlighted) {
        actionIconView.setVisibility(highlighted ? View.VISIBLE : View.INVISIBLE);
    }
}

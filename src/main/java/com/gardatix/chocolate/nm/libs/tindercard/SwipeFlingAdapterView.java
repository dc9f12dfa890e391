/*
 * Builds the stack from at most the first three adapter items and rebuilds it after each fling.
 * Touch state lives in downX, downY and dragging. A down on the top card starts a gesture; moves
 * past the slop translate the card and report progress. The up either reports a click, flings the
 * card out or animates it back. After a fling the listener removes the first item and the stack is
 * refilled, so the next item comes up.
 */
package com.gardatix.chocolate.nm.libs.tindercard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;

/**
 * A stack of cards, one per adapter item, the first item on top. The top card follows a drag;
 * let go past a quarter of the width it flies out on the line of the drag and is reported as a
 * left or right exit, else it returns. A tap on it is reported as a click.
 */
public class SwipeFlingAdapterView extends AdapterView<Adapter> {

    /**
     * Only this many adapter items get views; the rest are built as cards move up after flings.
     */
    private static final int MAX_VISIBLE = 3;

    private Adapter adapter;
    private OnFlingListener flingListener;
    private OnItemClickListener clickListener;
    private View topCard;
    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean dragging;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillCards();
        }

        @Override
        public void onInvalidated() {
            fillCards();
        }
    };

    public SwipeFlingAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        fillCards();
    }

    @Override
    public View getSelectedView() {
        return topCard;
    }

    @Override
    public void setSelection(int position) {
        throw new UnsupportedOperationException("Not supported");
    }

    public void setFlingListener(OnFlingListener flingListener) {
        this.flingListener = flingListener;
    }

    public void setOnItemClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    private void fillCards() {
        // Every card view is dropped and asked for again, with no view offered for reuse.
        removeAllViewsInLayout();
        int count = Math.min(adapter.getCount(), MAX_VISIBLE);
        // The lower cards are added first, so the first item is drawn on top.
        for (int position = count - 1; position >= 0; position--) {
            View card = adapter.getView(position, null, this);
            LayoutParams params = card.getLayoutParams();
            addViewInLayout(card, -1, params != null ? params : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT), true);
        }
        // The top card is the last child added, index count - 1. With an empty adapter it is null
        // and touches are ignored.
        topCard = count > 0 ? getChildAt(count - 1) : null;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            // Each card is measured against this view's own specs, so a MATCH_PARENT card takes
            // the full width inside the padding.
            measureChild(getChildAt(i), widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            View card = getChildAt(i);
            // All cards share one spot, centred across the width and aligned to the top padding,
            // so later children cover earlier ones.
            int cardLeft = (right - left - card.getMeasuredWidth()) / 2;
            card.layout(cardLeft, getPaddingTop(), cardLeft + card.getMeasuredWidth(), getPaddingTop() + card.getMeasuredHeight());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (topCard == null) {
            return false;
        }
        // Offsets from the down point; on ACTION_DOWN they are stale but unused.
        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the top card belongs to the stack.
                if (event.getX() < topCard.getLeft() || event.getX() > topCard.getRight()
                        || event.getY() < topCard.getTop() || event.getY() > topCard.getBottom()) {
                    return false;
                }
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Once past the slop, a drag stays a drag until the finger lifts.
                dragging = dragging || Math.hypot(dx, dy) > touchSlop;
                if (dragging) {
                    topCard.setTranslationX(dx);
                    topCard.setTranslationY(dy);
                    if (flingListener != null) {
                        // Progress is the offset over a quarter of the width, clamped to -1..1. At
                        // width 800, dx = -100 gives -0.5 and dx = 300 gives 1.
                        flingListener.onScroll(Math.max(-1f, Math.min(1f, dx / (getWidth() / 4f))));
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                // With no click listener, a tap falls through to the distance test below.
                if (!dragging && clickListener != null) {
                    clickListener.onItemClicked(adapter.getItem(0));
                } else if (Math.abs(dx) > getWidth() / 4f) {
                    flingOut(dx, dy);
                } else {
                    topCard.animate().translationX(0).translationY(0).setDuration(200).setListener(null);
                    if (flingListener != null) {
                        flingListener.onScroll(0f);
                    }
                }
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    /**
     * Flies the top card off the side it was dragged to, along the line from where the drag
     * started to where it was let go.
     */
    private void flingOut(float dx, float dy) {
        final boolean toLeft = dx < 0;
        // The two points given are the drag's start (0, 0) and its release (dx, dy), so exitY
        // below keeps the card moving on that line.
        LinearRegression line = new LinearRegression(new float[]{0, dx}, new float[]{0, dy});
        // Both targets put the card a full card width past the edge. Going left, its right edge
        // lands at -width; going right, its left edge lands at getWidth() + width.
        float exitX = toLeft ? -(topCard.getRight() + topCard.getWidth()) : getWidth() - topCard.getLeft() + topCard.getWidth();
        float exitY = (float) (line.slope * exitX + line.intercept);
        // The item is read now because the listener removes it from the adapter before the exit is
        // reported.
        final Object item = adapter.getItem(0);
        topCard.animate().translationX(exitX).translationY(exitY).setDuration(200).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (flingListener != null) {
                    flingListener.removeFirstObjectInAdapter();
                    if (toLeft) {
                        flingListener.onLeftCardExit(item);
                    } else {
                        flingListener.onRightCardExit(item);
                    }
                    // This count is taken after the removal. Without a fling listener nothing is
                    // removed, so fillCards puts the same item back on top.
                    flingListener.onAdapterAboutToEmpty(adapter.getCount());
                }
                fillCards();
            }
        });
    }

    /**
     * Told of the top card's exits and of the drag's progress, from -1 (left) to 1.
     */
    public interface OnFlingListener {
        void removeFirstObjectInAdapter();

        void onLeftCardExit(Object dataObject);

        void onRightCardExit(Object dataObject);

        void onAdapterAboutToEmpty(int itemsInAdapter);

        void onScroll(float scrollProgressPercent);
    }

    /**
     * Told of a tap on the top card.
     */
    public interface OnItemClickListener {
        void onItemClicked(Object dataObject);
    }
}

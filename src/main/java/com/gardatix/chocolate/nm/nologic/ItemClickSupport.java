/*
 * Hooks a RecyclerView so that a tap on any of its rows is reported to one listener as an adapter
 * position, looked up at tap time.
 */
package com.gardatix.chocolate.nm.nologic;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Reports a tap on a row of a RecyclerView with the row's adapter position.
 */
public final class ItemClickSupport {

    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = recyclerView.getChildAdapterPosition(view);
            // NO_POSITION comes for a row whose item was removed or is awaiting layout. Such taps
            // are dropped, as are taps before a listener is set.
            if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                onItemClickListener.onItemClick(position);
            }
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Each row gets the click listener as it is attached, which also covers rows recycled and
        // attached again.
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(onClickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public static ItemClickSupport from(RecyclerView recyclerView) {
        return new ItemClickSupport(recyclerView);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}

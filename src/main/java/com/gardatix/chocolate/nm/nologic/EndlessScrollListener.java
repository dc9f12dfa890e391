package com.gardatix.chocolate.nm.nologic;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Calls onLoadMore with the next page number when the last row of the list comes into view, once
 * per page: the next call waits until the list has grown.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    private final LinearLayoutManager layoutManager;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore(int page, int totalItemsCount);

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = layoutManager.getItemCount();
        // The list shrank, so it was reloaded. The count starts over, and the next load asks for
        // page 1 again.
        if (totalItemCount < previousTotalItemCount) {
            // The list was reloaded from its start.
            currentPage = 0;
            previousTotalItemCount = 0;
        }
        // The list must grow past the last count. While a page loads, the last row stays visible
        // but no second call is made. With 20 rows the next call waits for 21.
        if (totalItemCount > previousTotalItemCount
                && layoutManager.findLastVisibleItemPosition() == totalItemCount - 1) {
            previousTotalItemCount = totalItemCount;
            currentPage++;
            onLoadMore(currentPage, totalItemCount);
        }
    }
}

package com.draratec.TGCviewer.accedoDev.widgets;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page of a grid when the user scrolls down near its end. A page counts as
 * asked for when the grid gets a row at once (the caller's loading footer); no other page is asked
 * for until the grid's rows change again.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    // rows before the end at which the next page is asked for
    private static final int VISIBLE_THRESHOLD = 4;

    private final GridLayoutManager mLayoutManager;
    private int mCurrentPage = 1;
    private int mRequestedTotal;
    private boolean mLoading;

    public EndlessScrollListener(GridLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
    }

    /** called with the number of the page to load, starting at 2 **/
    public abstract void onLoadMore(int currentPage);

    /** starts again from page 1, e.g. when the list is loaded anew **/
    public void resetValues() {
        mCurrentPage = 1;
        mRequestedTotal = 0;
        mLoading = false;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (dy <= 0)
            return;

        int total = mLayoutManager.getItemCount();
        if (mLoading && total != mRequestedTotal)
            mLoading = false;

        if (!mLoading && mLayoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD * mLayoutManager.getSpanCount() >= total) {
            onLoadMore(mCurrentPage + 1);
            mRequestedTotal = mLayoutManager.getItemCount();
            if (mRequestedTotal != total) {
                mCurrentPage++;
                mLoading = true;
            }
        }
    }
}

package com.jalrera.library.more;

import android.support.v7.widget.RecyclerView;

import com.jalrera.library.widget.PerformanceAdapter;

/**
 * The adapter of a {@link RefreshMoreLayout}: it loads its rows page by page. A load starts with
 * {@link #onStartLoad(int, int)} and ends with {@link #onLoadFinished(boolean, boolean)}.
 */
public abstract class RefreshMoreAdapter<VH extends RecyclerView.ViewHolder> extends PerformanceAdapter<VH> {
    private RefreshMoreLayout mLayout;
    private int mItemCountPerPage = 20;
    private int mLoadingStart;
    private int mNextStart;
    private boolean mRequested;
    private boolean mLoading;
    private boolean mHasMore;

    public void setItemCountPerPage(int itemCountPerPage) {
        mItemCountPerPage = itemCountPerPage;
    }

    /**
     * Loads count rows from row start (0 for the first page). An override that sends no request
     * does not call super, and the load ends at once.
     */
    protected void onStartLoad(int start, int count) {
        mRequested = true;
        mLoading = true;
    }

    protected void onLoadFinished(boolean succeeded, boolean hasMore) {
        mLoading = false;
        if (succeeded) {
            mHasMore = hasMore;
            mNextStart = mLoadingStart + mItemCountPerPage;
        }
        if (mLayout != null) {
            mLayout.onLoadFinished(succeeded);
        }
    }

    void setLayout(RefreshMoreLayout layout) {
        mLayout = layout;
    }

    void load(boolean firstPage) {
        mLoadingStart = firstPage ? 0 : mNextStart;
        mRequested = false;
        mLoading = false;
        onStartLoad(mLoadingStart, mItemCountPerPage);
        if (!mRequested && mLayout != null) {
            mLayout.onLoadFinished(false);
        }
    }

    boolean canLoadMore() {
        return mHasMore && !mLoading;
    }
}

package com.jalrera.library.more;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * A vertical list with pull to refresh that loads the next page of its adapter when it is
 * scrolled near the end.
 */
public class RefreshMoreLayout extends SwipeRefreshLayout {
    private static final int LOAD_MORE_THRESHOLD = 2;

    private final RecyclerView mRecyclerView;
    private RefreshMoreAdapter<?> mAdapter;
    private final Runnable mLoadMoreCheck = new Runnable() {
        @Override
        public void run() {
            loadMoreIfNearEnd();
        }
    };

    public RefreshMoreLayout(Context context) {
        this(context, null);
    }

    public RefreshMoreLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRecyclerView = new RecyclerView(context);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        addView(mRecyclerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                postLoadMoreCheck();
            }
        });
        setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                start();
            }
        });
    }

    public void setAdapter(RefreshMoreAdapter<?> adapter) {
        mAdapter = adapter;
        adapter.setLayout(this);
        mRecyclerView.setAdapter(adapter);
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    /**
     * Loads the first page again.
     */
    public void start() {
        if (mAdapter != null) {
            mAdapter.load(true);
        }
    }

    /**
     * Loads the first page again, showing the refresh indicator until it is done.
     */
    public void refresh() {
        setRefreshing(true);
        start();
    }

    void onLoadFinished(boolean succeeded) {
        setRefreshing(false);
        if (succeeded) {
            // A page that does not fill the screen gives no scroll, so look again once it is laid out.
            postLoadMoreCheck();
        }
    }

    private void postLoadMoreCheck() {
        removeCallbacks(mLoadMoreCheck);
        post(mLoadMoreCheck);
    }

    private void loadMoreIfNearEnd() {
        if (mAdapter == null || !mAdapter.canLoadMore()) {
            return;
        }
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        if (layoutManager.findLastVisibleItemPosition() >= mAdapter.getItemCount() - 1 - LOAD_MORE_THRESHOLD) {
            mAdapter.load(false);
        }
    }
}

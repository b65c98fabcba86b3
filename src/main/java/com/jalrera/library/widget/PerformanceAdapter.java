/*
 * Routes both framework bind methods into one abstract four-argument bind that also receives the
 * current fling flag. A scroll listener is added when the adapter attaches to a RecyclerView and
 * removed on detach. The listener sets the flag only while the list is settling after a fling;
 * dragging and idle both clear it.
 */
package com.jalrera.library.widget;

import android.support.v7.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

/**
 * Binds through one method that is also told whether the list is flinging, so that costly work
 * can be left out while rows fly past.
 */
public abstract class PerformanceAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private boolean mFling;
    private final RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            mFling = newState == RecyclerView.SCROLL_STATE_SETTLING;
        }
    };

    public abstract void onBindViewHolder(VH holder, int position, boolean performance, List<Object> payloads);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // An empty payload list means a full bind, the same as the framework's two-argument call.
        onBindViewHolder(holder, position, mFling, Collections.<Object>emptyList());
    }

    @Override
    public void onBindViewHolder(VH holder, int position, List<Object> payloads) {
        onBindViewHolder(holder, position, mFling, payloads);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        recyclerView.addOnScrollListener(mScrollListener);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        recyclerView.removeOnScrollListener(mScrollListener);
    }
}

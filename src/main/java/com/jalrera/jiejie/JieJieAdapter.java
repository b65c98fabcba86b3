/*
 * Runs paged loading for a RefreshMoreAdapter: onStartLoad() writes Page and PageSize into the
 * shared params and starts one request, stopping any still running. Its callback turns the parsed
 * answer into rows. A first page, at start 0, replaces all rows and may show a cached answer
 * first; later pages are appended. Each load gets a fresh PageCallback and only the latest acts,
 * so a late answer from a replaced request is dropped. Subclasses supply the conversion, the
 * more-pages test and the view holders.
 */
package com.jalrera.jiejie;

import android.support.annotation.Nullable;
import android.view.ViewGroup;

import com.jalrera.library.more.RefreshMoreAdapter;
import com.jalrera.library.task.TaskGroupTag;
import com.jalrera.library.task.TaskStarter;
import com.jalrera.library.task.http.HttpParams;
import com.jalrera.library.widget.ViewByIdHolder;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * A RefreshMoreLayout adapter that loads its rows page by page from the API: each answer, parsed
 * into Raw, becomes rows through convertRawDataToList. Row positions are indexes in getItems().
 */
public abstract class JieJieAdapter<Raw, Item> extends RefreshMoreAdapter<ViewByIdHolder> {
    private final TaskStarter mTaskStarter;
    private final String mUrl;
    private final HttpParams mParams;
    private final Type mRawType;
    private List<Item> mItems = new ArrayList<>();
    private PageCallback mCallback;
    private TaskGroupTag mTaskTag;
    private int mStart;
    private int mCount;

    public JieJieAdapter(TaskStarter taskStarter, String url, HttpParams params) {
        mTaskStarter = taskStarter;
        mUrl = url;
        mParams = params;
        // Walks up to the class directly extending JieJieAdapter and reads its first type argument
        // as the type answers are parsed into; that class must extend JieJieAdapter with a
        // concrete Raw.
        Class<?> cls = getClass();
        while (cls.getSuperclass() != JieJieAdapter.class) {
            cls = cls.getSuperclass();
        }
        mRawType = ((ParameterizedType) cls.getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public List<Item> getItems() {
        return mItems;
    }

    public Item getItem(int position) {
        return mItems.get(position);
    }

    public boolean isEmpty() {
        return mItems.isEmpty();
    }

    /**
     * Replaces the list without notifying; a first page also replaces it in showPage.
     */
    public void setItems(List<Item> items) {
        mItems = items;
    }

    public HttpParams getParams() {
        return mParams;
    }

    /**
     * Sends the request for count rows from row start; Page counts from 1.
     */
    @Override
    protected void onStartLoad(int start, int count) {
        super.onStartLoad(start, count);
        mStart = start;
        mCount = count;
        // Page is 1-based and found by integer division of the row offset: start 40 with count 20
        // asks for page 3, and start 30 with count 20 asks for page 2. The params object is shared
        // and overwritten on every load.
        mParams.put("Page", start / count + 1);
        mParams.put("PageSize", count);
        if (mTaskTag != null) {
            mTaskStarter.stopTask(mTaskTag);
        }
        mCallback = new PageCallback();
        mTaskTag = mTaskStarter.startTask(mUrl, mParams, mCallback);
    }

    /**
     * Called after the rows changed, with all rows; cache is true when they come from the cached
     * answer shown before the network's.
     */
    protected void onChanged(List<Item> items, boolean cache) {
    }

    protected void success(Raw rawData, @Nullable String extra) {
        List<Item> page = rawData == null ? null : convertRawDataToList(rawData);
        if (page == null) {
            page = new ArrayList<>();
        }
        // A missing answer shows an empty page and ends paging.
        boolean more = rawData != null && hasMore(rawData, page, mStart, mCount);
        showPage(page, false);
        onLoadFinished(true, more);
    }

    private void showPage(List<Item> page, boolean cache) {
        // start 0 rebuilds the list as a copy of the page, so a refresh drops earlier pages; other
        // offsets append and notify only the inserted range.
        if (mStart == 0) {
            mItems = new ArrayList<>(page);
            notifyDataSetChanged();
        } else {
            int from = mItems.size();
            mItems.addAll(page);
            notifyItemRangeInserted(from, page.size());
        }
        onChanged(mItems, cache);
    }

    protected abstract List<Item> convertRawDataToList(Raw rawData);

    /**
     * Whether another page follows the one of count rows from row start.
     */
    protected abstract boolean hasMore(Raw rawData, List<Item> page, int start, int count);

    protected int getItemViewTypeSimply(int position) {
        return 0;
    }

    protected abstract ViewByIdHolder onCreateViewHolderSimply(ViewGroup parent, int viewType);

    protected abstract void onBindViewHolderSimply(ViewByIdHolder holder, int position, boolean performance,
                                                   List<Object> payloads);

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return getItemViewTypeSimply(position);
    }

    @Override
    public ViewByIdHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateViewHolderSimply(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ViewByIdHolder holder, int position, boolean performance, List<Object> payloads) {
        onBindViewHolderSimply(holder, position, performance, payloads);
    }

    private class PageCallback extends JieJieCallback<Raw> {
        @Override
        protected Type getResultType() {
            return mRawType;
        }

        @Override
        public void previewCache(Raw resultData) {
            // Only a first page replaces the rows, so only its cached copy can be shown early.
            if (mCallback == this && mStart == 0 && resultData != null) {
                List<Item> page = convertRawDataToList(resultData);
                showPage(page == null ? new ArrayList<Item>() : page, true);
            }
        }

        @Override
        public void success(Raw resultData, @Nullable String info) {
            if (mCallback == this) {
                // Clearing the tag leaves nothing for the next load to stop.
                mTaskTag = null;
                JieJieAdapter.this.success(resultData, info);
            }
        }

        @Override
        public void failed(@Nullable Raw resultData, int httpStatus, int code, @Nullable String info,
                           @Nullable Throwable e) {
            if (mCallback == this) {
                mTaskTag = null;
                // super.failed handles the error first; then the load ends with no more pages.
                super.failed(resultData, httpStatus, code, info, e);
                onLoadFinished(false, false);
            }
        }
    }
}

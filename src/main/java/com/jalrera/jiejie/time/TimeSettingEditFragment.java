/*
 * Shows the time configuration from the Time/getConfig request as a collapsible list that the user
 * can add to and delete from. Each TimeSettingItem becomes a header row, followed by one row per
 * entry in its List unless its hide flag is set. getCount and getItem rebuild this flat row order
 * from mData on every adapter call, so there is no separate row list to keep in sync. Adding goes
 * through TimeSettingDialogActivity and ends in a full reload. Deleting a TimeItem sends
 * Time/delConfig and then patches the group and the adapter in place, using the item and position
 * saved in fields when the close button was tapped.
 */
package com.jalrera.jiejie.time;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrera.jiejie.JieJieCallback;
import com.jalrera.jiejie.JieJieCallbackNoResult;
import com.jalrera.jiejie.JieJieFragment;
import com.jalrera.jiejie.JieJieParams;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.me.data.TimeItem;
import com.jalrera.jiejie.me.data.TimeSettingData;
import com.jalrera.jiejie.me.data.TimeSettingItem;
import com.jalrera.library.HandleActivityResultOK;
import com.jalrera.library.HttpLoadLayout;
import com.jalrera.library.SaveState;
import com.jalrera.library.ViewById;
import com.jalrera.library.json.JsonVoid;
import com.jalrera.library.task.TaskGroupTag;
import com.jalrera.library.util.CollectionUtil;
import com.jalrera.library.util.NoDoubleClickUtils;
import com.jalrera.library.widget.PerformanceAdapter;
import com.jalrera.library.widget.ViewByIdHolder;

import java.util.ArrayList;
import java.util.List;

public class TimeSettingEditFragment extends JieJieFragment {
    public static final int REQUEST_ADD_TIME_SETTING = 1;
    public static final int REQUEST_DELETE_VERIFY = 2;
    public static final int REQUEST_MINUTE_SETTING = 3;
    public static final int REQUEST_HOUR_SETTING = 4;
    @ViewById(R.id.load_layout)
    private HttpLoadLayout mLoadLayout;
    @ViewById(R.id.recycler_view)
    private RecyclerView mRecyclerView;
    /**
     * The whole fetched configuration. The adapter reads it through getItem and getCount, and the
     * group lists inside it are edited in place by the toggle and delete code.
     */
    @SaveState
    private TimeSettingData mData;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu would not be called, and the add button
        // would never appear.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateContentView(LayoutInflater inflater,
                                    @Nullable ViewGroup container,
                                    @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_time_setting_edit, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.line_horizontal_ddd));
        mRecyclerView.addItemDecoration(itemDecoration);
        mRecyclerView.setAdapter(mAdapter);
        // If mData is already set, the data is shown again without a new request. Only an empty
        // fragment fetches.
        if (mData == null) {
            loadData();
        } else {
            showData();
        }
        // savedInstanceState is null only on first creation, so the add dialog requested by the
        // "mode" argument opens once and not again after recreation.
        if (savedInstanceState == null) {
            String openMode = getArguments().getString("mode");
            if (TimeSettingActivity.Mode.editShowDialog.name().equals(openMode)) {
                TimeSettingDialogActivity.show(this, REQUEST_ADD_TIME_SETTING);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_add_time, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handle = true;
        switch (item.getItemId()) {
            case R.id.action_add_time:
                TimeSettingDialogActivity.show(this, REQUEST_ADD_TIME_SETTING);
                break;
            default:
                handle = super.onOptionsItemSelected(item);
                break;
        }
        return handle;
    }


    /**
     * A successful add refetches the whole configuration instead of inserting the new entry
     * locally.
     */
    @HandleActivityResultOK(REQUEST_ADD_TIME_SETTING)
    private void handleAddTimeSetting(Intent data) {
        loadData();
    }

    private void loadData() {
        JieJieParams params = new JieJieParams("Time", "getConfig");
        getTaskStarter().startTask("https://api.timeapp.example/", params, new JieJieCallback<TimeSettingData>() {
            // Cached data goes through success, so the cached result and the later fresh result
            // fill mData and refresh the list the same way.
            @Override
            public void previewCache(TimeSettingData resultData) {
                success(resultData, null);
            }

            @Override
            public void success(TimeSettingData resultData, @Nullable String info) {
                mData = resultData;
                showData();
            }
        }, mLoadLayout);
    }

    private void showData() {
        // Empty or missing group lists get a single null entry. getItemViewType maps that null to
        // the time_setting_item_none row, so an expanded empty group still shows one placeholder
        // row under its header.
        if (mData == null) return;
        for (TimeSettingItem item : mData.List) {
            if (CollectionUtil.isEmpty(item.List)) {
                item.List = new ArrayList<>();
                item.List.add(null);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Walks the groups, spending one position on each header and, for expanded groups only, one
     * per child. Example: groups A (2 children), B (hidden, 3 children) and C (placeholder only)
     * give rows A, a0, a1, B, C, null. For getItem(5) the walk goes 5→4→2 after A, →1 after B, →0
     * at C's child, and returns C.List.get(0), which is null.
     */
    @Nullable
    private Object getItem(int position) {
        for (TimeSettingItem item : mData.List) {
            if (position == 0) return item;
            position--;
            // A hidden group's children take up no positions, which matches getCount counting them
            // as 0.
            if (item.hide) continue;
            int size = item.List.size();
            if (position < size) return item.List.get(position);
            position -= size;
        }
        return null;
    }

    /**
     * Counts one row per header plus the children of each expanded group. The example above gives
     * 3+1+2 = 6.
     */
    private int getCount() {
        if (mData == null) return 0;
        int count = 0;
        for (TimeSettingItem data : mData.List) {
            int childCount = data.hide ? 0 : data.List.size();
            count += childCount + 1;
        }
        return count;
    }

    /**
     * The view type is the layout resource id itself, which lets onCreateViewHolder inflate it
     * directly. Header rows toggle their group open or closed, and detail rows delete their entry.
     */
    private PerformanceAdapter<ItemHolder> mAdapter = new PerformanceAdapter<ItemHolder>() {
        @Override
        public void onBindViewHolder(final ItemHolder holder, int position, boolean performance, List<Object> payloads) {
            Object item = getItem(position);
            if (item instanceof TimeSettingItem) {
                final TimeSettingItem data = (TimeSettingItem) item;
                holder.labelView.setText(data.Label);
                showArrow(holder.labelView, data.hide);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // hide must be flipped before the notify call, because the adapter
                        // re-reads getCount and getItem, and these must already reflect the new
                        // row count.
                        data.hide = !data.hide;
                        if (data.hide) {
                            // The children sit right after the header, so the range starts one
                            // past the header's current adapter position and spans the group's
                            // whole list, including a placeholder null.
                            int start = holder.getAdapterPosition() + 1;
                            int count = CollectionUtil.size(data.List);
                            notifyItemRangeRemoved(start, count);
                        } else {
                            int start = holder.getAdapterPosition() + 1;
                            int count = CollectionUtil.size(data.List);
                            notifyItemRangeInserted(start, count);
                        }
                        showArrow(holder.labelView, data.hide);
                    }
                });
            } else if (item instanceof TimeItem) {
                final TimeItem data = (TimeItem) item;
                holder.timeView.setText(Html.fromHtml(String.format(getString(R.string.time_duration), data.StartTime, data.EndTime)));
                holder.closeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Ignores rapid repeat taps, and also ignores taps while a delete request
                        // is in flight, which is marked by a non-null mTaskGroupTag.
                        if (NoDoubleClickUtils.isDoubleClick()) return;
                        if (mTaskGroupTag != null) return;
                        // The item and its adapter position are kept in saved fields, so the
                        // delete and its result handler can find the row again.
                        mDeleteTimeItem = data;
                        mDeletePosition = holder.getAdapterPosition();
                        del();
                    }
                });
            }
        }

        // Keeps the label's left drawable, clears top and bottom, and puts a down arrow on the
        // right when the group is collapsed or an up arrow when it is expanded.
        private void showArrow(TextView labelView, boolean hide) {
            labelView.setCompoundDrawablesWithIntrinsicBounds(
                    labelView.getCompoundDrawables()[0],
                    null,
                    getResources().getDrawable(hide ? R.drawable.ic_time_setting_arrow_down : R.drawable.ic_time_setting_arrow_up),
                    null);
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType is a layout id from getItemViewType, so it is inflated as is.
            View itemView = getLayoutInflater(null).inflate(viewType, parent, false);
            return new ItemHolder(itemView);
        }

        @Override
        public int getItemViewType(int position) {
            Object item = getItem(position);
            // TimeSettingItem gives a header, TimeItem gives a detail row, and anything else (the
            // null placeholder) gives the none layout.
            return item instanceof TimeSettingItem ? R.layout.time_setting_item_master : item instanceof TimeItem ? R.layout.time_setting_item_detail : R.layout.time_setting_item_none;
        }

        @Override
        public int getItemCount() {
            return getCount();
        }
    };

    /**
     * The pending delete target and its adapter position are kept through state saving, so a
     * result that arrives after recreation can still use them.
     */
    @SaveState
    private TimeItem mDeleteTimeItem;
    @SaveState
    private int mDeletePosition;
    private TaskGroupTag mTaskGroupTag;
    /**
     * Runs on a successful REQUEST_DELETE_VERIFY result. It repeats the delete flow of del using
     * the saved item and position.
     */
    @HandleActivityResultOK(REQUEST_DELETE_VERIFY)
    public void handleDeleteVerify(final Intent result) {
        final TimeItem data = this.mDeleteTimeItem;
        final int position = this.mDeletePosition;

        // Steps backwards from the deleted row to the nearest header, which is the group that owns
        // the item.
        int headerPosition = mDeletePosition;
        Object item = null;
        do {
            item = getItem(--headerPosition);
        } while (!(item instanceof TimeSettingItem));//上一个TimeSettingItem

        final TimeSettingItem timeSettingItem = (TimeSettingItem) item;
        JieJieParams params = new JieJieParams("Time", "delConfig");
        params.put("TimeSettingDataId", data.TimeSettingDataId);
        getTaskStarter().startTaskWithDialog("https://api.timeapp.example/", params, new JieJieCallbackNoResult() {
            @Override
            public void success(JsonVoid resultData, @Nullable String info) {
                super.success(resultData, info);
                timeSettingItem.List.remove(data);
                // A group emptied by the delete gets the null placeholder back. That row keeps its
                // position and changes type, so it is notified as changed rather than removed.
                if (timeSettingItem.List.isEmpty()) {
                    timeSettingItem.List.add(null);
                    mAdapter.notifyItemChanged(position);
                } else {
                    mAdapter.notifyItemRemoved(position);
                }
            }
        }, null);
    }

    /**
     * Sends the delete for mDeleteTimeItem. The returned task tag blocks further deletes until
     * success or failed clears it.
     */
    private void del() {
        if (mTaskGroupTag != null) return;
        final TimeItem data = this.mDeleteTimeItem;
        final int position = this.mDeletePosition;
        int headerPosition = this.mDeletePosition;
        Log.e("position", "" + headerPosition);
        if (headerPosition < 0) return;
        Object item = null;
        // Steps back from the item's row to its owning header. Example: deleting a1 at position 2
        // reads getItem(1), which is a0, then getItem(0), which is header A, and stops there.
        do {
            item = getItem(--headerPosition);
        } while (!(item instanceof TimeSettingItem));
        final TimeSettingItem timeSettingItem = (TimeSettingItem) item;
        JieJieParams params = new JieJieParams("Time", "delConfig");
        params.put("TimeSettingDataId", data.TimeSettingDataId);
        // The group and position are captured before the request, so the callback edits that
        // group's list and notifies that row once the server confirms.
        mTaskGroupTag = getTaskStarter().startTaskWithDialog("https://api.timeapp.example/", params, new JieJieCallbackNoResult() {
            @Override
            public void success(JsonVoid resultData, @Nullable String info) {
                super.success(resultData, info);
                timeSettingItem.List.remove(data);
                // If this was the group's last entry, the null placeholder is put back. The row
                // count stays the same, so the row is refreshed in place.
                if (timeSettingItem.List.isEmpty()) {
                    timeSettingItem.List.add(null);
                    mAdapter.notifyItemChanged(position);
                } else {
                    mAdapter.notifyItemRemoved(position);
                }
                // The tag is cleared on both success and failure, so the close button works again
                // after either outcome.
                mTaskGroupTag = null;
            }

            @Override
            public void failed(@Nullable JsonVoid resultData, int statusCode, int errorCode, @Nullable String info, @Nullable Throwable throwable) {
                super.failed(resultData, statusCode, errorCode, info, throwable);
                mTaskGroupTag = null;
            }
        }, null);
    }

    /**
     * Holder for all three row layouts. timeView and closeView are nullable, and only the TimeItem
     * branch uses them.
     */
    private static class ItemHolder extends ViewByIdHolder {
        @ViewById(R.id.label)
        TextView labelView;
        @Nullable
        @ViewById(R.id.time)
        TextView timeView;
        @Nullable
        @ViewById(R.id.close)
        View closeView;

        ItemHolder(View itemView) {
            super(itemView);
        }
    }
}

/*
 * Shows the same Time/getConfig data as a read-only collapsible list: group headers that toggle
 * their children, and time rows with the delete button hidden. The options menu switches the host
 * TimeSettingActivity into edit mode. The list is reloaded each time the fragment resumes after
 * the first time, so changes made elsewhere show up on return. The row flattening in getItem and
 * getCount works as in the edit screen: one header row per group, then that group's children when
 * it is not hidden.
 */
package com.jalrera.jiejie.time;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrera.jiejie.JieJieCallback;
import com.jalrera.jiejie.JieJieFragment;
import com.jalrera.jiejie.JieJieParams;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.me.data.TimeItem;
import com.jalrera.jiejie.me.data.TimeSettingData;
import com.jalrera.jiejie.me.data.TimeSettingItem;
import com.jalrera.library.HttpLoadLayout;
import com.jalrera.library.SaveState;
import com.jalrera.library.ViewById;
import com.jalrera.library.util.CollectionUtil;
import com.jalrera.library.widget.PerformanceAdapter;
import com.jalrera.library.widget.ViewByIdHolder;

import java.util.ArrayList;
import java.util.List;

public class TimeSettingFragment extends JieJieFragment {
    /**
     * Declared request code; it is not read by the code shown here.
     */
    public static final int REQUEST_EDIT_TIME_SETTING = 1;
    @ViewById(R.id.load_layout)
    private HttpLoadLayout mLoadLayout;
    @ViewById(R.id.recycler_view)
    private RecyclerView mRecyclerView;
    /**
     * The fetched configuration. Toggling a group writes its hide flag straight into these
     * objects.
     */
    @SaveState
    private TimeSettingData mData;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables onCreateOptionsMenu, so the edit menu is shown.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateContentView(LayoutInflater inflater,
                                    @Nullable ViewGroup container,
                                    @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_time_setting, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.line_horizontal_ddd));
        mRecyclerView.addItemDecoration(itemDecoration);
        mRecyclerView.setAdapter(mAdapter);
        // Fetches only when no data is held. Otherwise it redraws the data mData already has.
        if (mData == null) {
            loadData();
        } else {
            showData();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_edit, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handle = true;
        switch (item.getItemId()) {
            case R.id.action_add_time:
                // Assumes the host activity is a TimeSettingActivity, and asks it to switch to
                // edit mode instead of editing here.
                TimeSettingActivity activity = (TimeSettingActivity) getActivity();
                activity.changeMode(TimeSettingActivity.Mode.edit);
                break;
            default:
                handle = super.onOptionsItemSelected(item);
                break;
        }
        return handle;
    }

    private void loadData() {
        JieJieParams params = new JieJieParams("Time", "getConfig");
        // Cached and fresh results both go through success, which replaces mData and redraws.
        getTaskStarter().startTask("https://api.timeapp.example/", params, new JieJieCallback<TimeSettingData>() {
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
        if (mData == null) return;
        for (TimeSettingItem item : mData.List) {
            // Empty group lists get one null entry, so an expanded empty group shows a placeholder
            // row of the none layout.
            if (CollectionUtil.isEmpty(item.List)) {
                item.List = new ArrayList<>();
                item.List.add(null);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Flattens the groups into rows: each header takes one position, and an expanded group's
     * children take one position each. For groups A (2 children) and B (hidden), position 3 is
     * header B.
     */
    @Nullable
    private Object getItem(int position) {
        for (TimeSettingItem item : mData.List) {
            if (position == 0) return item;
            position--;
            if (item.hide) continue;
            int size = item.List.size();
            if (position < size) return item.List.get(position);
            position -= size;
        }
        return null;
    }

    /**
     * Counts each header, plus its children when the group is not hidden. This must match
     * getItem's walk.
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
                        // hide is changed before notifying, because the adapter reads the new
                        // count through getCount.
                        data.hide = !data.hide;
                        if (data.hide) {
                            // The children start right after the header's current position and
                            // span the group's full list, including a placeholder.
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
                // Read-only mode hides the delete button on each time row.
                holder.closeView.setVisibility(View.GONE);
            }
        }

        // Keeps the left drawable and sets the right one to a down arrow when the group is
        // collapsed or an up arrow when it is expanded.
        private void showArrow(TextView labelView, boolean hide) {
            labelView.setCompoundDrawablesWithIntrinsicBounds(
                    labelView.getCompoundDrawables()[0],
                    null,
                    getResources().getDrawable(hide ? R.drawable.ic_time_setting_arrow_down : R.drawable.ic_time_setting_arrow_up),
                    null);
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The viewType is a layout resource id from getItemViewType.
            View itemView = getLayoutInflater(null).inflate(viewType, parent, false);
            return new ItemHolder(itemView);
        }

        @Override
        public int getItemViewType(int position) {
            Object item = getItem(position);
            // Header for TimeSettingItem, detail for TimeItem, and the none layout for the null
            // placeholder.
            return item instanceof TimeSettingItem ? R.layout.time_setting_item_master : item instanceof TimeItem ? R.layout.time_setting_item_detail : R.layout.time_setting_item_none;
        }

        @Override
        public int getItemCount() {
            return getCount();
        }
    };

    /**
     * Tells the first resume after view creation apart from later ones.
     */
    private boolean mResumeStatus = false;

    @Override
    public void onResume() {
        super.onResume();
        // The first resume skips loading, since onViewCreated has just handled it. Each later
        // resume, such as a return from another screen, refetches the data.
        if (!mResumeStatus) {
            mResumeStatus = true;
        } else {
            loadData();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Reset here, so a recreated view's first resume does not trigger a second load on top of
        // onViewCreated's.
        mResumeStatus = false;
    }

    private static class ItemHolder extends ViewByIdHolder {
        @ViewById(R.id.label)
        TextView labelView;
        /**
         * Only detail rows use timeView and closeView, hence the nullable marks.
         */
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

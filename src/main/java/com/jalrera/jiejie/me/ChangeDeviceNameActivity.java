/*
 * Lists the user's devices so one can be picked for renaming. Each time the screen starts, a
 * request runs behind a dialog. On success it rebuilds two parallel lists: mList holds what each
 * row shows, and mResultData holds the device behind that row. A new adapter is then attached. The
 * adapter reads mList for view types and text and stores each device row's position as a tag. A
 * tap on a row uses that position to look up mResultData and opens the rename screen with the
 * device's id and name.
 */
package com.jalrera.jiejie.me;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrera.jiejie.JieJieActivity;
import com.jalrera.jiejie.JieJieCallback;
import com.jalrera.jiejie.JieJieParams;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.common.data.DeviceData;
import com.jalrera.library.ViewById;
import com.jalrera.library.util.IntentUtil;

import java.util.ArrayList;
import java.util.List;

public class ChangeDeviceNameActivity extends JieJieActivity {

    @ViewById(R.id.device_list_recycler_view)
    private RecyclerView recyclerView;
    /**
     * Holds the device behind each row, at the same index as in mList. Header rows hold an empty
     * DeviceData placeholder so the indexes stay in step.
     */
    private List<DeviceData> mResultData;

    /**
     * Each instance has its own list. It is cleared and refilled on each successful load.
     */
    private ArrayList<DeviceItem> mList = new ArrayList<>();
    private DeviceListRecyclerViewAdapter mAdapter;

    public static void show(Context context) {
        IntentUtil.startActivity(context, ChangeDeviceNameActivity.class);
    }

    class DeviceItem {
        String title;
        DeviceItemType type;

        DeviceItem(String title, DeviceItemType type) {
            this.title = title;
            this.type = type;
        }

        String getTitle() {
            return title;
        }

        public DeviceItemType getType() {
            return type;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_device_name_layout);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Loading in onStart rather than onCreate fetches the list again whenever the screen
        // becomes visible, for example after returning from the rename screen.
        getDeviceList();
    }

    private void getDeviceList() {
        JieJieParams params = new JieJieParams("Device", "getDeviceList");
        // Requests the device list and shows a dialog while it runs. previewCache is left empty,
        // so cached results are not displayed, and a failure is passed to the base callback.
        getTaskStarter().startTaskWithDialog("https://api.appmaker.example/", params,
                new JieJieCallback<List<DeviceData>>() {
                    @Override
                    public void previewCache(List<DeviceData> resultData) {

                    }

                    @Override
                    public void success(List<DeviceData> resultData, @Nullable String info) {
                        // Rebuilds both lists from scratch. Every add to mList is paired with an
                        // add to mResultData, so a position means the same row in both.
                        mResultData = new ArrayList<>();
                        mList.clear();
                        // On a successful load the first row is always the "my device" header,
                        // backed by a placeholder.
                        mList.add(new DeviceItem(getString(R.string.my_device), DeviceItemType.CENTER));
                        mResultData.add(new DeviceData());
                        for (int i = 0; i < resultData.size(); i++) {
                            DeviceData deviceData = resultData.get(i);
                            // The device at index 1 gets the bound-devices header in front of it.
                            // Devices A, B, C give rows [my device, A, bound header, B, C] and
                            // data [empty, A, empty, B, C]. With one device no bound header
                            // appears, and with none only the first header is shown.
                            if (i == 1) {
                                mList.add(new DeviceItem(getString(R.string.binded_device), DeviceItemType.CENTER));
                                mResultData.add(new DeviceData());
                                mList.add(new DeviceItem(deviceData.DeviceName, DeviceItemType.LEFT));
                                mResultData.add(deviceData);
                            } else {
                                mResultData.add(deviceData);
                                mList.add(new DeviceItem(deviceData.DeviceName, DeviceItemType.LEFT));
                            }
                        }
                        // The adapter reads mList and mResultData directly, so it is created only
                        // after both lists are filled.
                        mAdapter = new DeviceListRecyclerViewAdapter(getApplicationContext());
                        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                        recyclerView.setAdapter(mAdapter);
                    }

                    @Override
                    public void failed(@Nullable List<DeviceData> resultData, int httpStatus, int code, @Nullable String info, @Nullable Throwable e) {
                        super.failed(resultData, httpStatus, code, info, e);
                    }
                });
    }


    public class DeviceListRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Context mContext;
        private final LayoutInflater mLayoutInflater;

        public DeviceListRecyclerViewAdapter(Context context) {
            mContext = context;
            mLayoutInflater = LayoutInflater.from(context);

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType is the enum ordinal returned by getItemViewType. LEFT and CENTER get their
            // own layouts, and any other value falls back to the left layout.
            return viewType == DeviceItemType.LEFT.ordinal() ? new SettingItemLeftViewHolder(mLayoutInflater.inflate(R.layout.item_of_setting_list, parent, false))
                    : viewType == DeviceItemType.CENTER.ordinal() ?
                    new SettingItemCenterViewHolder(mLayoutInflater.inflate(R.layout.item_of_center_item, parent, false))
                    :
                    new SettingItemLeftViewHolder(mLayoutInflater.inflate(R.layout.item_of_setting_list, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            DeviceItemType type = mList.get(position).getType();
            // LEFT rows hide the icon, show the device name in black, and tag the clickable
            // container with the row position for the click handler.
            if (type == DeviceItemType.LEFT) {
                ((SettingItemLeftViewHolder) holder).mTvIcon.setVisibility(View.GONE);
                ((SettingItemLeftViewHolder) holder).mTextView.setText(mList.get(position).getTitle());
                ((SettingItemLeftViewHolder) holder).mTextView.setTextColor(getResources().getColor(R.color.common_black));
                ((SettingItemLeftViewHolder) holder).leftItem.setTag(position);
            } else if (type == DeviceItemType.CENTER) {
                ((SettingItemCenterViewHolder) holder).tvTitle.setText(mList.get(position).getTitle());
                ((SettingItemCenterViewHolder) holder).checkLin.setBackgroundColor(getResources().getColor(R.color.bright_gray));
            }

        }

        @Override
        public int getItemViewType(int position) {
            // Using the ordinal ties view types to the enum order, so reordering DeviceItemType
            // changes the numbers that onCreateViewHolder compares against.
            return mList.get(position).getType().ordinal();
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }

        class SettingItemLeftViewHolder extends RecyclerView.ViewHolder {
            TextView mTextView;
            ImageView mIvArrow;
            ImageView mTvIcon;
            TextView mVersionName;
            ImageView mNewImage;
            LinearLayout leftItem;

            public SettingItemLeftViewHolder(View itemView) {
                super(itemView);
                mTextView = itemView.findViewById(R.id.tv_title);
                mIvArrow = itemView.findViewById(R.id.iv_arrow);
                mTvIcon = itemView.findViewById(R.id.tv_icon);
                mVersionName = itemView.findViewById(R.id.check_version_name);
                mNewImage = itemView.findViewById(R.id.my_new_image);
                leftItem = itemView.findViewById(R.id.left_layout_item);
                // The listener is set once per holder and reads the position from the tag at click
                // time. A recycled holder therefore opens whichever row it was last bound to.
                leftItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = Integer.parseInt(v.getTag().toString());
                        // The tagged position indexes mResultData because the two lists are
                        // aligned. Header rows use the center holder, which has no listener, so
                        // their placeholders are never opened from here.
                        InputNewDeviceNameActivity.show(getApplicationContext(), mResultData.get(position).DeviceId, mResultData.get(position).DeviceName);
                    }
                });
            }
        }

        class SettingItemCenterViewHolder extends RecyclerView.ViewHolder {
            TextView tvTitle;
            LinearLayout checkLin;

            public SettingItemCenterViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tv_title);
                checkLin = itemView.findViewById(R.id.check_update_layout);
            }
        }
    }


    /**
     * The ordinals serve as RecyclerView view types. The load above creates only LEFT and CENTER
     * rows.
     */
    enum DeviceItemType {
        LABEL, LEFT, CENTER
    }
}

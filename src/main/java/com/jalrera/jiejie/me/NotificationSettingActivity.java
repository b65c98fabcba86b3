/*
 * Shows the notification settings fetched from the server as a list of on/off switches, and lets
 * the user flip each one. onCreate builds a Notification/getConfig request and hands it to
 * MyAdapter, which the RefreshMoreLayout uses to load rows. convertRawDataToList turns the
 * response into Items, and showItem binds each row's title and switch image and routes taps to
 * switchClick. switchClick posts Notification/setConfig with the opposite status and, on success,
 * refreshes the layout so the rows are reloaded from the server rather than changed locally.
 */
package com.jalrera.jiejie.me;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrera.jiejie.JieJieActivity;
import com.jalrera.jiejie.JieJieAdapter;
import com.jalrera.jiejie.JieJieCallbackNoResult;
import com.jalrera.jiejie.JieJieParams;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.me.data.NotificationSettingData;
import com.jalrera.jiejie.me.data.NotificationSettingItemData;
import com.jalrera.library.ViewById;
import com.jalrera.library.json.JsonVoid;
import com.jalrera.library.more.RefreshMoreLayout;
import com.jalrera.library.task.TaskStarter;
import com.jalrera.library.task.http.HttpParams;
import com.jalrera.library.util.IntentUtil;
import com.jalrera.library.widget.ViewByIdHolder;

import java.util.ArrayList;
import java.util.List;

public class NotificationSettingActivity extends JieJieActivity {

    @ViewById(R.id.refresh_more_layout)
    private RefreshMoreLayout mRefreshMoreLayout;

    /**
     * Server codes for the setConfig Status field. The item data carries its status as a boolean,
     * and switchClick turns it into one of these two codes.
     */
    private static int STATUS_OPEN = 1;

    private static int STATUS_CLOSE = 2;

    public static void show(Context context) {
        IntentUtil.startActivity(context, NotificationSettingActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_setting);

        String baseUrl = "https://api.app.example/";
        JieJieParams params = new JieJieParams("Notification", "getConfig");

        MyAdapter adapter = new MyAdapter(getTaskStarter(), baseUrl, params);
        mRefreshMoreLayout.setAdapter(adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every onStart, so start is called again each time the activity comes back
        // to the foreground, not only once after creation.
        mRefreshMoreLayout.start();
    }

    /**
     * Each row kind stores its layout resource. The adapter returns that id as the view type,
     * which is why onCreateViewHolderSimply can inflate the viewType directly.
     */
    enum ItemType {
        settingItem(R.layout.item_notification_setting);

        @LayoutRes
        final int layoutRes;

        ItemType(@LayoutRes int layoutRes) {
            this.layoutRes = layoutRes;
        }
    }


    /**
     * Pairs a row kind with its payload. For settingItem the value is a
     * NotificationSettingItemData, and showItem casts it back to that type.
     */
    static class Item {
        ItemType type;
        Object value;

        Item(ItemType type, Object value) {
            this.type = type;
            this.value = value;
        }
    }

    private class MyAdapter extends JieJieAdapter<NotificationSettingData, Item> {

        MyAdapter(TaskStarter taskStarter, String baseUrl, HttpParams params) {
            super(taskStarter, baseUrl, params);
        }

        @Override
        protected int getItemViewTypeSimply(int itemPosition) {
            return getItem(itemPosition).type.layoutRes;
        }

        @Override
        protected List<Item> convertRawDataToList(NotificationSettingData data) {
            ArrayList<Item> list = new ArrayList<>();
            // Count gates the loop. If Count is zero or negative the list stays empty. Otherwise
            // every element of List is added, whatever the value of Count.
            if (data.Count > 0) {
                for (NotificationSettingItemData itemData : data.List) {
                    list.add(new Item(ItemType.settingItem, itemData));
                }
            }
            return list;
        }


        @Override
        protected boolean hasMore(NotificationSettingData rawData, List<Item> list, int start, int count) {
            // Every setting arrives in one response, so no further page is ever requested.
            return false;
        }

        @Override
        protected ViewByIdHolder onCreateViewHolderSimply(ViewGroup parent, int viewType) {
            // viewType here is a layout resource id taken from ItemType, not a small index.
            View view = getLayoutInflater().inflate(viewType, parent, false);
            return new ViewByIdHolder(view);
        }

        @Override
        protected void onBindViewHolderSimply(ViewByIdHolder holder, int position, boolean performance, List<Object> payloads) {
            Item item = getItem(position);
            switch (item.type) {
                case settingItem:
                    showItem(holder, item, position, performance, payloads);
                    break;
            }
        }
    }

    private void showItem(ViewByIdHolder holder, Item item, int position, boolean performance, List<Object> payloads) {
        final NotificationSettingItemData data = (NotificationSettingItemData) item.value;
        View itemView = holder.itemView;
        TextView tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
        ImageView imageView = (ImageView) itemView.findViewById(R.id.iv_switch);
        tvTitle.setText(data.NotificationName);
        // Status true shows the open image and false shows the closed one. Both are decoded afresh
        // on every bind.
        if (data.Status)
            imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_switch_open));
        else
            imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_switch_close));

        // A new listener replaces the old one on every bind. It captures this row's data, so the
        // tap sends the status as it was when the row was last bound.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // switchClick receives the current status and sends its opposite. For example,
                // Status true sends STATUS_CLOSE (2) and false sends STATUS_OPEN (1). The image
                // itself is not changed here.
                switchClick(data.NotificationId, data.Status);
            }
        });
    }

    private void switchClick(int notificationId,boolean status) {
        String baseUrl = "https://api.app.example/";
        JieJieParams params = new JieJieParams("Notification", "setConfig");
        params.put("NotificationId", notificationId);
        params.put("Status", status?STATUS_CLOSE:STATUS_OPEN);


        TaskStarter starter = getTaskStarter();
        JieJieCallbackNoResult callback = new JieJieCallbackNoResult() {
            @Override
            public void success(JsonVoid jsonVoid, @Nullable String info) {
                super.success(jsonVoid, info);
                // Reloading the list is the only way the switch image changes, so it reflects
                // whatever the server now reports.
                mRefreshMoreLayout.refresh();
            }
        };
        starter.startTaskWithDialog(baseUrl, params, callback, null);
    }
}

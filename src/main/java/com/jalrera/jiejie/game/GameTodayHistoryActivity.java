/*
 * Shows today's play summary for one device: a total-time header, the games being played now with
 * block/unblock buttons, a device label with a filter, and the day's per-game history. MyAdapter
 * turns one TodayHistoryData response into a flat list of typed rows and sends SelectDeviceId from
 * currentDeviceId on every load, so picking a device in the filter dialog and refreshing reloads
 * for that device. One button fetches an audio config and opens ChangeVoiceDialogFragment. The
 * other first goes through admin verification and then sends the control request. The row and game
 * it acts on are held in mForbiddenData and mForbiddenPosition between those steps.
 */
package com.jalrera.jiejie.game;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jalrera.jiejie.JieJieActivity;
import com.jalrera.jiejie.JieJieAdapter;
import com.jalrera.jiejie.JieJieCallback;
import com.jalrera.jiejie.JieJieCallbackNoResult;
import com.jalrera.jiejie.JieJieParams;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.common.data.DeviceData;
import com.jalrera.jiejie.common.data.GameData;
import com.jalrera.jiejie.game.data.PlayingGameData;
import com.jalrera.jiejie.game.data.TodayHistoryData;
import com.jalrera.jiejie.main.ChangeVoiceDialogFragment;
import com.jalrera.jiejie.main.data.AudioConfig;
import com.jalrera.jiejie.user.AdminFragment;
import com.jalrera.jiejie.user.UserManager;
import com.jalrera.library.HandleActivityResultOK;
import com.jalrera.library.SaveState;
import com.jalrera.library.ViewById;
import com.jalrera.library.json.JsonVoid;
import com.jalrera.library.more.RefreshMoreLayout;
import com.jalrera.library.task.TaskStarter;
import com.jalrera.library.task.http.HttpParams;
import com.jalrera.library.util.CollectionUtil;
import com.jalrera.library.util.IntentUtil;
import com.jalrera.library.util.PfUtil;
import com.jalrera.library.util.PhoneInfoUtil;
import com.jalrera.library.widget.RoundRectImageView;
import com.jalrera.library.widget.ViewByIdHolder;

import java.util.ArrayList;
import java.util.List;

public class GameTodayHistoryActivity extends JieJieActivity {

    private static final int REQUEST_FORBIDDEN_VERIFY = 1;
    private static final int REQUEST_SELECT_DEVICE = 2;

    @ViewById(R.id.refresh_more_layout)
    private RefreshMoreLayout mRefreshMoreLayout;

    @SaveState
    private String currentDeviceId;

    @SaveState
    private String currentPhoneName;

    private MyAdapter mAdapter;

    public static void show(Context context) {
        IntentUtil.startActivity(context, GameTodayHistoryActivity.class);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_history);
        // The label row shows this name until a device is picked from the filter; a recreated
        // screen keeps the device it had.
        if (savedInstanceState == null) {
            currentPhoneName = "本机";
            currentDeviceId = PhoneInfoUtil.getDeviceId(getApplicationContext());
        }
        JieJieParams params = new JieJieParams("Game", "todayHistory");
        params.put("SelectDeviceId", currentDeviceId);
        // The SelectDeviceId put here only seeds the params; onStartLoad overwrites it before each
        // load.
        mAdapter = new MyAdapter(getTaskStarter(), "https://api.service.example/", params);
        mRefreshMoreLayout.setAdapter(mAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starting the list in onStart rather than onCreate loads it again each time the screen
        // returns to the foreground.
        mRefreshMoreLayout.start();
    }

    @HandleActivityResultOK(REQUEST_SELECT_DEVICE)
    public void handleSelectDevice(Intent data) {
        // Only the two fields change here; the refresh reaches the new device because onStartLoad
        // copies currentDeviceId into the params before loading.
        currentDeviceId = data.getStringExtra("selectID");
        currentPhoneName = data.getStringExtra("selectName");
        mRefreshMoreLayout.refresh();
    }

    /**
     * Set by the button handlers just before AdminFragment.verify, then read in
     * handleForbiddenVerify when the result comes back.
     */
    @SaveState
    private PlayingGameData mForbiddenData;
    @SaveState
    private int mForbiddenPosition;

    @HandleActivityResultOK(REQUEST_FORBIDDEN_VERIFY)
    public void handleForbiddenVerify(Intent result) {
        // Copied to finals so the async callback uses the game and row chosen before verification,
        // even if the fields change meanwhile.
        final PlayingGameData data = mForbiddenData;
        final int position = mForbiddenPosition;
        JieJieParams params = new JieJieParams("GameControl", "control");
        params.put("PackageName", data.GamePackageName);
        // The operation is the opposite of the current state: status 0 sends "1", any other status
        // sends "0".
        params.put("OpType", data.ForbiddenStatus == 0 ? "1" : "0");
        params.put("SelectDeviceId", data.DeviceId);
        getTaskStarter().startTaskWithDialog("https://api.service.example/", params, new JieJieCallbackNoResult() {
            @Override
            public void success(JsonVoid resultData, @Nullable String info) {
                super.success(resultData, info);
                // A cleared list means the row may no longer exist, so the local toggle is
                // skipped; otherwise the status flips (0 becomes 1, anything else becomes 0) and
                // only that row is rebound with the forbidden-status payload.
                if (!mAdapter.isEmpty()) {
                    data.ForbiddenStatus = data.ForbiddenStatus == 0 ? 1 : 0;
                    mAdapter.notifyItemChanged(position, GameData.PAYLOAD_FORBIDDEN_STATUS);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_of_today_history_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_detail:
                GameHistoryActivity.show(getApplicationContext());
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the audio config, stores its text in preferences under "audioText", then opens
     * ChangeVoiceDialogFragment with the game, adapter and row so the dialog can act on that row.
     */
    private void control(final int position, final PlayingGameData data) {
        JieJieParams params = new JieJieParams("GameControl", "forbiddenAudioConfig");
        getTaskStarter().startTask("https://api.service.example/", params, new JieJieCallback<AudioConfig>() {
            // Cached configs are ignored; the dialog opens only after a network success.
            @Override
            public void previewCache(AudioConfig item) {
            }

            @Override
            public void success(AudioConfig resultData, @Nullable String info) {
                PfUtil.getInstance().putString("audioText", resultData.Text);
                FragmentManager manager = getSupportFragmentManager();
                ChangeVoiceDialogFragment.show(manager, data, mAdapter, position);
             }
        });
    }

    /**
     * Each row kind carries its layout, and that layout id also serves as the adapter's view type.
     */
    enum ItemType {
        head(R.layout.head_of_today_history_list),
        playingGame(R.layout.item_of_playing_game),
        label(R.layout.today_history_label),
        item(R.layout.today_history_item_pop),
        endText(R.layout.today_history_text_layout),
        ;
        @LayoutRes
        final int layoutRes;

        ItemType(@LayoutRes int layoutRes) {
            this.layoutRes = layoutRes;
        }
    }

    /**
     * Pairs a row kind with its payload: String[] for head, PlayingGameData for playingGame, the
     * device list for label, PlayDataListData for item, null for endText.
     */
    static class Item {
        ItemType type;
        Object value;

        Item(ItemType type, Object value) {
            this.type = type;
            this.value = value;
        }
    }

    private class MyAdapter extends JieJieAdapter<TodayHistoryData, Item> {

        public MyAdapter(TaskStarter taskStarter, String baseUrl, HttpParams baseParams) {
            super(taskStarter, baseUrl, baseParams);
        }

        @Override
        protected void onStartLoad(int position, int count) {
            // Runs before every load, including refresh, so the request always targets the device
            // most recently chosen.
            getParams().put("SelectDeviceId", currentDeviceId);
            super.onStartLoad(position, count);
        }

        @Override
        protected int getItemViewTypeSimply(int position) {
            return getItem(position).type.layoutRes;
        }

        /**
         * Row order is head, every playing game, the label, then every history entry or a single
         * endText when there are none. Example: 2 playing games and 3 entries give 1 + 2 + 1 + 3 =
         * 7 rows with the label at index 3.
         */
        @Override
        protected List<Item> convertRawDataToList(TodayHistoryData todayHistoryData) {
            Log.e("TodayHistoryData", todayHistoryData.toString());
            ArrayList<Item> result = new ArrayList<>();
            result.add(new Item(ItemType.head, new String[]{todayHistoryData.TotalTime, todayHistoryData.TotalTimeUnit}));
            if (!CollectionUtil.isEmpty(todayHistoryData.PlayingGameList)) {
                for (PlayingGameData data : todayHistoryData.PlayingGameList) {
                    result.add(new Item(ItemType.playingGame, data));
                }
            }
            result.add(new Item(ItemType.label, todayHistoryData.DeviceList));
            if (!CollectionUtil.isEmpty(todayHistoryData.List)) {
                for (TodayHistoryData.PlayDataListData data : todayHistoryData.List) {
                    result.add(new Item(ItemType.item, data));
                }
            } else {
                result.add(new Item(ItemType.endText, null));
            }
            return result;
        }

        @Override
        protected boolean hasMore(TodayHistoryData content, List<Item> itemList,
                                  int start, int loadedCount) {
            // The response is one complete page, so paging never asks for more.
            return false;
        }

        @Override
        protected ViewByIdHolder onCreateViewHolderSimply(ViewGroup parent, int viewType) {
            // viewType is a layout resource id (see getItemViewTypeSimply), so it can be inflated
            // directly.
            View itemView = getLayoutInflater().inflate(viewType, parent, false);
            return new ViewByIdHolder(itemView);
        }

        @Override
        protected void onBindViewHolderSimply(ViewByIdHolder holder, int position,
                                              boolean performance, List<Object> payloads) {
            Item item = getItem(position);
            // endText has no case because its layout needs no data.
            switch (item.type) {
                case head:
                    showHead(holder, item, position, performance, payloads);
                    break;
                case playingGame:
                    showPlayingGameItem(holder, item, position, performance, payloads);
                    break;
                case label:
                    showLabel(holder, item, position, performance, payloads);
                    break;
                case item:
                    showItem(holder, item, position, performance, payloads);
                    break;
            }
        }

        private void showHead(ViewByIdHolder holder, Item item, int position,
                              boolean performance, List<Object> payloads) {
            // The value is the two-element String array built in convertRawDataToList: total, then
            // unit.
            Object[] objects = (Object[]) item.value;
            String totalGameTimeString = (String) objects[0];
            String timeUnit = (String) objects[1];
            ImageView imageView = (ImageView) holder.findViewById(R.id.total_time_img);
            TextView totalGameTime = (TextView) holder.findViewById(R.id.game_total_time);
            TextView totalGameTimeText = (TextView) holder.findViewById(R.id.game_time_text);
            totalGameTime.setText(totalGameTimeString + timeUnit);
            // The image and caption depend on the unit. One unit always gets the lowest tier and
            // another always gets the highest. The remaining unit is bucketed by number: below 30,
            // 30 to 59, or 60 and up, so "45" gets the middle tier. An unrecognised unit leaves
            // whatever a recycled view last showed.
            if ("秒".equals(timeUnit)) {
                imageView.setImageResource(R.drawable.below_25min);
                totalGameTimeText.setText(getString(R.string.below_30min_text));
            } else if ("分".equals(timeUnit)) {
                // The total must be a plain integer string in this branch; otherwise
                // Long.parseLong throws NumberFormatException.
                long time = Long.parseLong(totalGameTimeString);
                if (time < 30) {
                    imageView.setImageResource(R.drawable.below_25min);
                    totalGameTimeText.setText(getString(R.string.below_30min_text));
                } else if (time >= 30 && time < 60) {
                    imageView.setImageResource(R.drawable.below_60min);
                    totalGameTimeText.setText(getString(R.string.below_60min_text));
                } else {
                    imageView.setImageResource(R.drawable.after_60min);
                    totalGameTimeText.setText(getString(R.string.afer_60min_text));
                }
            } else if ("小时".equals(timeUnit)) {
                imageView.setImageResource(R.drawable.after_60min);
                totalGameTimeText.setText(getString(R.string.afer_60min_text));
            }
        }

        private void showLabel(ViewByIdHolder holder, Item item, int position,
                               boolean performance, List<Object> payloads) {
            final List<DeviceData> deviceList = (List<DeviceData>) item.value;
            TextView phoneName = (TextView) holder.findViewById(R.id.phone_name);
            phoneName.setText(currentPhoneName);
            TextView filter = (TextView) holder.findViewById(R.id.today_history_filter);
            // The device filter is offered only to a logged-in user.
            filter.setVisibility(UserManager.hasLogin() ? View.VISIBLE : View.GONE);
            filter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chosen device comes back through onActivityResult under
                    // REQUEST_SELECT_DEVICE and is handled by handleSelectDevice.
                    SelectSingleDeviceDialogFragment
                            .show(GameTodayHistoryActivity.this, REQUEST_SELECT_DEVICE, deviceList);
                }
            });
        }

        private void showItem(ViewByIdHolder holder, Item item, int position,
                              boolean performance, List<Object> payloads) {
            TodayHistoryData.PlayDataListData data = (TodayHistoryData.PlayDataListData) item.value;
            View view = holder.itemView;
            RoundRectImageView gameIcon = (RoundRectImageView) view.findViewById(R.id.game_icon);
            TextView gameName = (TextView) view.findViewById(R.id.game_name);
            TextView gameTime = (TextView) view.findViewById(R.id.game_time);
            Glide.with(GameTodayHistoryActivity.this).load(data.Icon).placeholder(R.drawable.img_default_square).into(gameIcon);
            gameName.setText(data.Title);
            gameTime.setText(data.Duration);
        }

        private void showPlayingGameItem(final ViewByIdHolder holder, Item item, int position,
                                         boolean performance, List<Object> payloads) {
            View view = holder.itemView;
            final PlayingGameData data = (PlayingGameData) item.value;
            ImageView gameIcon = (ImageView) view.findViewById(R.id.game_icon);
            TextView tvDevice = (TextView) view.findViewById(R.id.tv_device);
            TextView tvGame = (TextView) view.findViewById(R.id.tv_game_title);
            TextView tvStart = (TextView) view.findViewById(R.id.tv_start);
            Button btnForbidden = (Button) view.findViewById(R.id.forbidden);
            Button btnUnForbidden = (Button) view.findViewById(R.id.un_forbidden);
            tvDevice.setText(getString(R.string.playing_device, data.DeviceName));
            tvGame.setText(data.GameTitle);
            tvStart.setText(getString(R.string.game_playing_time, data.StartTime));
            Glide.with(GameTodayHistoryActivity.this).load(data.IconUrl).placeholder(R.drawable.img_default_square).into(gameIcon);
            // Exactly one of the two buttons is shown: status 1 shows the forbidden button, any
            // other status shows the un-forbidden one.
            if (data.ForbiddenStatus == 1) {
                btnForbidden.setVisibility(View.VISIBLE);
                btnUnForbidden.setVisibility(View.GONE);
            } else {
                btnForbidden.setVisibility(View.GONE);
                btnUnForbidden.setVisibility(View.VISIBLE);
            }
            btnForbidden.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mForbiddenData = data;
                    // getAdapterPosition is read at click time, not the bound position, so the
                    // later notifyItemChanged hits the row's current index.
                    mForbiddenPosition = holder.getAdapterPosition();
                    control(mForbiddenPosition, data);
                }
            });
            btnUnForbidden.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mForbiddenData = data;
                    // The control request is deferred until verification returns RESULT_OK into
                    // handleForbiddenVerify.
                    mForbiddenPosition = holder.getAdapterPosition();
                    AdminFragment.verify(GameTodayHistoryActivity.this, REQUEST_FORBIDDEN_VERIFY);
                }
            });
        }
    }

}

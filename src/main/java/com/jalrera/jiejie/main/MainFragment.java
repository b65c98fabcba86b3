/*
 * Builds the home screen as a single scrolling list that is filled from one index request made
 * through the adapter. The response is turned into typed rows in a fixed order: banner pager, tool
 * icons, replacement-game strip, suggested times, divider, topic cards, then a trailing no-data
 * row. Each row is then bound by its own show method. Scrolling fades the top bar in over the
 * first row. Several taps go through a login gate whose OK results come back to the methods
 * annotated with matching request codes. Those methods open settings or history screens, or run a
 * chain: device list fetch, device selection dialog, audio config fetch, voice dialog. After each
 * list change the adapter may open the scan or guide screen, or run an update check at most once a
 * day.
 */
package com.jalrera.jiejie.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.jalrera.jiejie.AdMonitor;
import com.jalrera.jiejie.GuideActivity;
import com.jalrera.jiejie.JieJieAdapter;
import com.jalrera.jiejie.JieJieApplication;
import com.jalrera.jiejie.JieJieCallback;
import com.jalrera.jiejie.JieJieDownloadManager;
import com.jalrera.jiejie.JieJieFragment;
import com.jalrera.jiejie.JieJieParams;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.UrlRouter;
import com.jalrera.jiejie.common.data.AdData;
import com.jalrera.jiejie.common.data.DeviceData;
import com.jalrera.jiejie.common.data.GameData;
import com.jalrera.jiejie.common.data.IconData;
import com.jalrera.jiejie.game.GameDetailActivity;
import com.jalrera.jiejie.game.GameTodayHistoryActivity;
import com.jalrera.jiejie.main.data.AudioConfig;
import com.jalrera.jiejie.main.data.IndexData;
import com.jalrera.jiejie.me.CheckUpdateDialogFragment;
import com.jalrera.jiejie.me.GameSettingActivity;
import com.jalrera.jiejie.me.data.AppUpdateData;
import com.jalrera.jiejie.search.SearchActivity;
import com.jalrera.jiejie.time.TimeSelectActivity;
import com.jalrera.jiejie.time.TimeSettingActivity;
import com.jalrera.jiejie.user.LoginActivity;
import com.jalrera.library.HandleActivityResultOK;
import com.jalrera.library.ViewById;
import com.jalrera.library.more.RefreshMoreLayout;
import com.jalrera.library.task.TaskStarter;
import com.jalrera.library.task.http.HttpParams;
import com.jalrera.library.util.CollectionUtil;
import com.jalrera.library.util.PfUtil;
import com.jalrera.library.util.Utility;
import com.jalrera.library.util.ViewUtil;
import com.jalrera.library.viewpagerindicator.CirclePageIndicator;
import com.jalrera.library.widget.ListPagerAdapter;
import com.jalrera.library.widget.MessageCountView;
import com.jalrera.library.widget.ViewByIdHolder;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class MainFragment extends JieJieFragment implements OnFragmentRefresh {

    /**
     * Preference key holding the wall-clock millis of the last update check; onChanged compares it
     * against one day and rewrites it.
     */
    private static final String KEY_CHECK_UPDATE_TIME = "CHECK_UPDATE_TIME";

    /**
     * Injected by the ViewById annotation; its click listener, which opens search, is attached in
     * onViewCreated.
     */
    @ViewById(R.id.top_bar_search)
    private LinearLayout mLlSearchBar;

    @Nullable
    @Override
    public View onCreateContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }


    private static final int REQUEST_TIME_SETTING1_LOGIN = 1;
    private static final int REQUEST_TIME_SETTING2_LOGIN = 2;
    private static final int REQUEST_GAME_SETTING1_LOGIN = 3;
    private static final int REQUEST_GAME_SETTING2_LOGIN = 4;
    private static final int REQUEST_GAME_HISTORY_LOGIN = 5;
    private static final int REQUEST_ONE_STEP_LOCK_VERIFY = 6;
    private static final int REQUEST_ONE_STEP_LOCK_SELECT_DEVICE = 7;


    @ViewById(R.id.refresh_more_layout)
    private RefreshMoreLayout mRefreshMoreLayout;
    /**
     * Created in onViewCreated and null before it, which is why updateTopBarAlpha checks it for
     * null.
     */
    private MyAdapter mAdapter;
    private JieJieDownloadManager mDownloadManager;
    private AdMonitor mAdMonitor;
    /**
     * Set when the fourth tool icon is tapped; dismissed when the device list fetch ends either
     * way, and when the view is destroyed.
     */
    private MySnackBar snackBar;
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mDownloadManager = new JieJieDownloadManager(getContext());
        mAdMonitor = new AdMonitor();
        // Overriding refresh re-puts the installed-package list each time the params are
        // refreshed, so each index request carries the current list. For example, packages a.b and
        // c.d are sent as "a.b,c.d".
        JieJieParams params = new JieJieParams("Index", "index") {
            @Override
            public void refresh() {
                super.refresh();
                put("PackageName", TextUtils.join(",", JieJieApplication.app().getInstalledPackages()));
            }
        };
        mAdapter = new MyAdapter(getTaskStarter(), "https://api.appserver.example/", params);
        mRefreshMoreLayout.setAdapter(mAdapter);
        RecyclerView recyclerView = mRefreshMoreLayout.getRecyclerView();
        // Every scroll step recomputes the top bar alpha from the position of the first row.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                updateTopBarAlpha();
            }
        });
        mLlSearchBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchActivity.show(v.getContext());
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onVisibleChanged(boolean visible) {
        super.onVisibleChanged(visible);
        // The layout is asked to start each time the fragment becomes visible, not only the first
        // time.
        if (visible) {
            mRefreshMoreLayout.start();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (snackBar != null) {
            snackBar.dismiss();
        }
    }

    @ViewById(R.id.top_bar_bg)
    private View mTopBarBgView;

    /**
     * Makes the weekly show-off dialog appear at most once per fragment instance;
     * convertRawDataToList sets it.
     */
    private boolean isShowOffShowed = false;

    public void setTopBarAlpha(float alpha) {
        mTopBarBgView.setAlpha(alpha);
    }

    /**
     * The bar stays fully opaque unless the fragment is visible to the user, the list has items,
     * and position 0 is the first visible row with a nonzero height. Only in that case is it faded
     * by the first row's position.
     */
    private void updateTopBarAlpha() {
        if (!getUserVisibleHint()) {
            setTopBarAlpha(1);
            return;
        }

        if (mAdapter == null || mAdapter.isEmpty()) {
            setTopBarAlpha(1);
            return;
        }

        RecyclerView recyclerView = mRefreshMoreLayout.getRecyclerView();
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int pos = layoutManager.findFirstVisibleItemPosition();
        if (pos != 0) {
            setTopBarAlpha(1);
            return;
        }
        // With pos 0, child 0 is the row at adapter position 0, because that row is the first
        // visible one.
        View child = recyclerView.getChildAt(pos);
        int height = child.getHeight();
        // A height of 0 means the row has not been laid out yet, so its bottom is not meaningful
        // and the bar is kept opaque.
        if (height == 0) {
            setTopBarAlpha(1);
            return;
        }
        // Fade the top bar in as the first item scrolls under it
        float barHeight = getResources().getDimension(R.dimen.top_bar_height);
        // For example, with a 48px bar: a row bottom of 200 gives -3.2, clamped to 0
        // (transparent); a bottom of 24 gives 0.5; a bottom of 0 or less gives 1 (opaque).
        float alpha = (barHeight - child.getBottom()) / barHeight;
        alpha = Math.max(0, Math.min(1, alpha));
        setTopBarAlpha(alpha);
    }

    @HandleActivityResultOK(REQUEST_TIME_SETTING1_LOGIN)
    public void handleTimeSetting1Login(Intent data) {

    }

    /**
     * The suggested-times row issues this code; on an OK result the time settings screen opens.
     */
    @HandleActivityResultOK(REQUEST_TIME_SETTING2_LOGIN)
    public void handleTimeSetting2Login(Intent data) {
        TimeSettingActivity.show(getContext());
    }

    /**
     * The second tool icon issues this code; on an OK result the game settings screen opens.
     */
    @HandleActivityResultOK(REQUEST_GAME_SETTING1_LOGIN)
    public void handleGameSetting1Login(Intent data) {
        GameSettingActivity.show(getContext());
    }

    /**
     * The replacement-game row issues this code; on an OK result game settings opens on the
     * unsupport tab.
     */
    @HandleActivityResultOK(REQUEST_GAME_SETTING2_LOGIN)
    public void handleGameSetting2Login(Intent data) {
        GameSettingActivity.show(getContext(), GameSettingActivity.Tab.unsupport);
    }

    /**
     * On an OK result for this code, today's game history screen opens.
     */
    @HandleActivityResultOK(REQUEST_GAME_HISTORY_LOGIN)
    public void handleGameHistory(Intent data) {
        GameTodayHistoryActivity.show(getContext());
    }

    /**
     * Second step of the one-step lock, reached from the fourth tool icon. The device list is
     * fetched and shown in a selection dialog whose result comes back through
     * REQUEST_ONE_STEP_LOCK_SELECT_DEVICE. Because previewCache does nothing, cached data never
     * opens the dialog; only a fresh success does.
     */
    @HandleActivityResultOK(REQUEST_ONE_STEP_LOCK_VERIFY)
    public void handleOneStepLockVerify(Intent data) {
        JieJieParams params = new JieJieParams("Device", "getDeviceList");
        getTaskStarter().startTask("https://api.appserver.example/", params, new JieJieCallback<List<DeviceData>>() {
            @Override
            public void previewCache(List<DeviceData> resultData) {

            }

            @Override
            public void success(List<DeviceData> resultData, @Nullable String info) {
                // The snack bar shown by the tool-icon tap is closed on both success and failure; a
                // recreated fragment has none.
                if (snackBar != null) {
                    snackBar.dismiss();
                }
                SelectDeviceDialogFragment.show(MainFragment.this, REQUEST_ONE_STEP_LOCK_SELECT_DEVICE, resultData);
            }

            @Override
            public void failed(@Nullable List<DeviceData> resultData, int httpStatus, int code, @Nullable String info, @Nullable Throwable e) {
                // Calling super keeps the base callback's own failure handling; the only extra
                // step here is closing the snack bar.
                super.failed(resultData, httpStatus, code, info, e);
                if (snackBar != null) {
                    snackBar.dismiss();
                }
            }
        });

    }

    @HandleActivityResultOK(REQUEST_ONE_STEP_LOCK_SELECT_DEVICE)
    public void handleOneStepLockSelectDevice(Intent data) {
        // The chosen device id is stored under "myDeviceId" before the audio config request
        // starts. On success the config's Text is stored under "audioText" before the voice dialog
        // opens.
        String deviceId = data.getStringExtra("select");
        PfUtil.getInstance().putString("myDeviceId", deviceId);
        JieJieParams params = new JieJieParams("GameControl", "forbiddenAudioConfig");
        getTaskStarter().startTask("https://api.appserver.example/", params, new JieJieCallback<AudioConfig>() {
            @Override
            public void previewCache(AudioConfig resultData) {

            }

            @Override
            public void success(AudioConfig resultData, @Nullable String info) {
                PfUtil.getInstance().putString("audioText", resultData.Text);
                ChangeVoiceDialogFragment.show(getFragmentManager());
            }
        });
    }

    /**
     * Acts in two steps. If the list is already at the top (position 0 first, and its top not
     * above the list's top), it reloads. Otherwise it only scrolls to the top, so a second call
     * then reloads.
     */
    @Override
    public void onRefresh() {
        RecyclerView recyclerView = mRefreshMoreLayout.getRecyclerView();
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager.findFirstVisibleItemPosition() == 0 && recyclerView.getChildAt(0).getTop() >= 0) {
            mRefreshMoreLayout.refresh();
        } else {
            layoutManager.scrollToPositionWithOffset(0, 0);
        }
    }

    /**
     * The layout id of each type is also used as its view type: getItemViewTypeSimply returns
     * layoutRes, and onCreateViewHolderSimply inflates the viewType it receives.
     */
    enum ItemType {
        bannerList(R.layout.main_item_banner_list),
        toolList(R.layout.main_item_tool_list),
        replaceList(R.layout.main_item_replace_game_list),
        timeList(R.layout.main_item_time_list),
        viewList(R.layout.gray_view),
        subjectList(R.layout.main_game_subject_item),
        noData(R.layout.no_data_layout),
        ;
        final
        @LayoutRes
        int layoutRes;

        ItemType(@LayoutRes int layoutRes) {
            this.layoutRes = layoutRes;
        }
    }

    /**
     * What value holds depends on type. bannerList holds List<AdData>, toolList holds
     * List<IconData>, replaceList holds PopData, timeList holds SuggestTimeData, subjectList holds
     * one SuggestTopicData, and viewList and noData hold null. The bind methods cast on that
     * basis.
     */
    static class Item {
        ItemType type;
        Object value;

        Item(ItemType type, Object value) {
            this.type = type;
            this.value = value;
        }
    }

    /**
     * Loads IndexData from the index request and flattens it with convertRawDataToList. hasMore is
     * always false, so the rows come from one response.
     */
    private class MyAdapter extends JieJieAdapter<IndexData, Item> {

        public MyAdapter(TaskStarter taskStarter, String url, HttpParams params) {
            super(taskStarter, url, params);
        }

        /**
         * The list has changed, so the bar alpha may have changed too. Only when neither the scan
         * nor the guide screen is opened does the daily update check run. Here a day is
         * 24*3600*1000 = 86,400,000 ms, which fits in an int. A stored value of 0 (never checked)
         * always passes the test.
         */
        @Override
        protected void onChanged(List<Item> newItemList, boolean cache) {
            super.onChanged(newItemList, cache);
            updateTopBarAlpha();
            if (!ScanActivity.showIfNeed(getContext()) && !GuideActivity.showIfNeed(getContext())) {
                if (System.currentTimeMillis() - PfUtil.getInstance().getLong(KEY_CHECK_UPDATE_TIME, 0) > 24 * 3600 * 1000) {
                    // 每天验证一次更新
                    JieJieParams params = new JieJieParams("App", "checkUpdate");
                    getTaskStarter().startTask("https://api.appserver.example/", params, new JieJieCallback<AppUpdateData>() {
                        @Override
                        public void previewCache(AppUpdateData resultData) {

                        }

                        @Override
                        public void success(AppUpdateData resultData, @Nullable String info) {
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("AppUpdateData", resultData);
                            CheckUpdateDialogFragment.show(getFragmentManager(), bundle);
                        }

                        // A failed update check does nothing, and the timestamp written after
                        // startTask stays, so the next try waits another day.
                        @Override
                        public void failed(@Nullable AppUpdateData resultData, int httpStatus, int code, @Nullable String info, @Nullable Throwable e) {

                        }
                    }, null);
                    PfUtil.getInstance().putLong(KEY_CHECK_UPDATE_TIME, System.currentTimeMillis());
                }
            }
        }

        @Override
        protected int getItemViewTypeSimply(int position) {
            return getItem(position).type.layoutRes;
        }

        @Override
        protected ViewByIdHolder onCreateViewHolderSimply(ViewGroup parent, int viewType) {
            LayoutInflater inflater = getLayoutInflater(null);
            View view = inflater.inflate(viewType, parent, false);
            return new ViewByIdHolder(view);
        }

        /**
         * viewList and noData have no case: their layouts are shown as inflated, with no data
         * bound.
         */
        @Override
        protected void onBindViewHolderSimply(ViewByIdHolder holder, int position, boolean performance, List<Object> payloads) {
            Item item = getItem(position);
            switch (item.type) {
                case bannerList:
                    showBannerList(holder, item, position, performance, payloads);
                    break;
                case toolList:
                    showToolList(holder, item, position, performance, payloads);
                    break;
                case replaceList:
                    showReplaceGameList(holder, item, position, performance, payloads);
                    break;
                case timeList:
                    showTimeList(holder, item, position, performance, payloads);
                    break;
                case subjectList:
                    showSubjectList(holder, item, position, performance, payloads);
                    break;
            }
        }

        /**
         * Binds a topic card: cover image with a placeholder, title and description. Only a tap on
         * the image, not on the whole row, opens the game detail for GameId.
         */
        private void showSubjectList(ViewByIdHolder holder, Item item, int position, boolean performance, List<Object> payloads) {
            final IndexData.SuggestTopicData data = (IndexData.SuggestTopicData) item.value;
            View view = holder.itemView;
            ImageView image = (ImageView) view.findViewById(R.id.imageView2);
            TextView title1 = (TextView) view.findViewById(R.id.subject_item_title1);
            TextView title2 = (TextView) view.findViewById(R.id.subject_item_title2);
            Glide.with(MainFragment.this).load(data.CoverUrl)
                    .placeholder(R.drawable.img_default_subject)
                    .into(image);
            title1.setText(data.Title);
            title2.setText(data.Desc);

            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GameDetailActivity.show(getContext(), data.GameId);
                }
            });

        }

        /**
         * A recycled holder already has a pager adapter, so its list is swapped and the indicator
         * redrawn. The first bind instead creates the adapter and links the indicator to the
         * pager. The indicator is hidden when there are 0 or 1 banners.
         */
        private void showBannerList(ViewByIdHolder holder, Item item, int position, boolean performance, List<Object> payloads) {
            final List<AdData> adDataList = (List<AdData>) item.value;
            ViewPager pager = (ViewPager) holder.findViewById(R.id.view_pager);
            CirclePageIndicator indicator = (CirclePageIndicator) holder.findViewById(R.id.indcator);
            ListPagerAdapter<AdData> adapter = (ListPagerAdapter<AdData>) pager.getAdapter();
            if (adapter == null) {
                adapter = new ListPagerAdapter<AdData>(adDataList) {
                    @Override
                    protected View makeItemView(LayoutInflater inflater, ViewGroup container, final AdData data, int position) {
                        final ImageView imageView = (ImageView) inflater.inflate(R.layout.item_of_main_item_banner_list, container, false);
                        Glide.with(MainFragment.this).load(data.ImageUrl).asBitmap().centerCrop().placeholder(R.drawable.img_default_rect).into(imageView);
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.e("AdLink", data.AdLink);
                                UrlRouter.open(v.getContext(), data.AdLink);
                                mAdMonitor.track(data, AdData.ACTION_TYPE_CLICK);
                            }
                        });
                        // The view event is recorded each time this method builds the page, not
                        // once per banner.
                        mAdMonitor.track(data, AdData.ACTION_TYPE_VIEW);
                        return imageView;
                    }
                };
                pager.setAdapter(adapter);
                indicator.setViewPager(pager);
            } else {
                adapter.setList(adDataList);
                indicator.invalidate();
            }

            indicator.setVisibility(adDataList.size() > 1 ? View.VISIBLE : View.GONE);
        }

        /**
         * The row is resized to one child per icon. Each click action is chosen by position, not
         * by the icon's data: 0 opens time select, 1 goes to game settings behind login, 2 opens
         * today's history, 3 starts the one-step lock. Children from index 4 get no listener here.
         */
        private void showToolList(ViewByIdHolder holder, Item item, int position, boolean performance, List<Object> payloads) {
            List<IconData> list = (List<IconData>) item.value;
            ViewGroup layout = (ViewGroup) holder.itemView;
            int count = list.size();
            ViewUtil.resizeChildrenCount(layout, count, R.layout.item_of_main_item_tool_list);
            for (int i = 0; i < count; i++) {
                IconData data = list.get(i);
                View view = layout.getChildAt(i);
                ImageView imageView = (ImageView) view.findViewById(R.id.icon);
                Glide.with(MainFragment.this).load(data.IconUrl).into(imageView);
                TextView textView = (TextView) view.findViewById(R.id.title);
                textView.setText(data.Title);
                MessageCountView messageCountView = (MessageCountView) view.findViewById(R.id.message_count);
                messageCountView.setMessageCount(data.Count);
                if (i == 0) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TimeSelectActivity.show(getContext());
                        }
                    });
                } else if (i == 1) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LoginActivity.showIfNotLogin(MainFragment.this, REQUEST_GAME_SETTING1_LOGIN);
                        }
                    });
                } else if (i == 2) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GameTodayHistoryActivity.show(getContext());
                        }
                    });
                } else if (i == 3) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The snack bar is kept in the field so that the device-list callbacks
                            // and onDestroyView can dismiss it. It is also passed to the login
                            // gate.
                            snackBar = new MySnackBar(v, getContext(), getTaskStarter());
                            snackBar.show();

                            LoginActivity.showIfNotLogin(MainFragment.this, REQUEST_ONE_STEP_LOCK_VERIFY, snackBar);

                        }
                    });
                }
            }
        }

        /**
         * Draws one rounded icon per game inside the label's own text, then makes the whole row a
         * login-gated link to game settings.
         */
        private void showReplaceGameList(ViewByIdHolder holder, Item item, int position, boolean performance, List<Object> payloads) {
            IndexData.PopData data = (IndexData.PopData) item.value;
            View itemView = holder.itemView;
            int count = data.GameList.size();
            // Reserve two characters per game icon in front of the label
            StringBuilder titleSB = new StringBuilder();
            for (int i = 0; i < count; i++) {
                titleSB.append("  ");
            }
            titleSB.append(data.LabelTitle);
            SpannableString titleSS = new SpannableString(titleSB);
            final TextView textView = (TextView) itemView.findViewById(R.id.label);
            textView.setText(titleSS);

            // Icons are drawn as 20dp squares with 4dp rounded corners.
            final int bitmapSize = Utility.dp2px(20, getContext());
            int radius = Utility.dp2px(4, getContext());
            for (int i = 0; i < count; i++) {
                GameData gameData = data.GameList.get(i);
                // The icon for game i covers the first of its two spaces, at character i*2. For
                // example, 3 games and label "X" give "      X", with spans at 0, 2 and 4; each
                // second space keeps a gap.
                final int index = i * 2;
                Glide.with(MainFragment.this).load(gameData.GameIconUrl).asBitmap()
                        .placeholder(R.drawable.place_holder_small)
                        .transform(new RoundedCornersTransformation(getContext(), radius, 0))
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onLoadStarted(Drawable placeholder) {
                                // The placeholder is shown in the slot until the bitmap arrives.
                                // Each callback copies the TextView's current text, so that spans
                                // already placed by other icons, whose loads finish in any order,
                                // are kept.
                                placeholder.setBounds(0, 0, bitmapSize, bitmapSize);
                                ImageSpan span = new ImageSpan(placeholder, ImageSpan.ALIGN_BOTTOM);
                                SpannableString ss = new SpannableString(textView.getText());
                                ss.setSpan(span, index, index + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                textView.setText(ss);

                            }

                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                // The loaded bitmap is wrapped at the same 20dp size and set on
                                // the same one-character range as the placeholder.
                                BitmapDrawable drawable = new BitmapDrawable(getContext().getResources(), resource);
                                drawable.setBounds(0, 0, bitmapSize, bitmapSize);
                                ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
                                SpannableString ss = new SpannableString(textView.getText());
                                ss.setSpan(span, index, index + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                textView.setText(ss);
                            }
                        });
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginActivity.showIfNotLogin(MainFragment.this, REQUEST_GAME_SETTING2_LOGIN);
                }
            });
        }

        /**
         * Child 0 of the list is left as inflated, and the times fill children 1 through count.
         * For example, 3 times give 4 children, and children 1 to 3 get the text.
         */
        private void showTimeList(ViewByIdHolder holder, Item item, int position, boolean performance, List<Object> payloads) {
            IndexData.SuggestTimeData data = (IndexData.SuggestTimeData) item.value;
            View itemView = holder.itemView;
            TextView textView = (TextView) itemView.findViewById(R.id.label);
            textView.setText(data.LabelTitle);
            int count = data.TimeList.size();
            ViewGroup layout = (ViewGroup) itemView.findViewById(R.id.item_list);
            ViewUtil.resizeChildrenCount(layout, count + 1, R.layout.item_of_main_item_time_list);
            for (int i = 0; i < count; i++) {
                TextView child = (TextView) layout.getChildAt(i + 1);
                child.setText(data.TimeList.get(i));
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginActivity.showIfNotLogin(MainFragment.this, REQUEST_TIME_SETTING2_LOGIN);
                }
            });

        }


        /**
         * Rows are built in a fixed order, and empty or missing sections are skipped. The divider
         * and the trailing noData row are always added, so even an empty response gives two rows.
         */
        @Override
        protected List<Item> convertRawDataToList(IndexData indexData) {
            ArrayList<Item> list = new ArrayList<>();
            mDownloadManager.queryDownloadListNow(null, null);
            if (!CollectionUtil.isEmpty(indexData.BannerAdList)) {
                list.add(new Item(ItemType.bannerList, indexData.BannerAdList));
            }
            if (!CollectionUtil.isEmpty(indexData.IconList)) {
                list.add(new Item(ItemType.toolList, indexData.IconList));
            }
            if (indexData.Replace != null && !CollectionUtil.isEmpty(indexData.Replace.GameList)) {
                list.add(new Item(ItemType.replaceList, indexData.Replace));
            }
            if (indexData.SuggestTime != null && !CollectionUtil.isEmpty(indexData.SuggestTime.TimeList)) {
                list.add(new Item(ItemType.timeList, indexData.SuggestTime));
            }
            list.add(new Item(ItemType.viewList, null));
            if (indexData.SuggestTopic != null) {
                for (IndexData.SuggestTopicData data : indexData.SuggestTopic) {
                    list.add(new Item(ItemType.subjectList, data));
                }
            }
            list.add(new Item(ItemType.noData, null));
            // The flag is set even when showWeekShowOffDialog returns early, so a ShowOff without
            // manager days still uses up the one showing.
            if (indexData.ShowOff != null && !isShowOffShowed) {
                showWeekShowOffDialog(indexData);
                isShowOffShowed = true;
            }
            return list;
        }

        private void showWeekShowOffDialog(IndexData indexData) {
            // The dialog is skipped when ManagerDays is empty; the ShowOff data is passed to the
            // dialog under "resultData".
            if (indexData.ShowOff == null || indexData.ShowOff.ManagerDays.length() <= 0) {
                return;
            }
            FragmentManager fragmentManager = getFragmentManager();
            Bundle args = new Bundle();
            args.putParcelable("resultData", indexData.ShowOff);
            WeekShowOffDialogFragment.show(fragmentManager, args);
        }

        /**
         * Reporting no more data keeps the list to the single index response.
         */
        @Override
        protected boolean hasMore(IndexData indexData, List<Item> items, int start, int count) {
            return false;
        }
    }
}

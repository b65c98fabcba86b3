/*
 * Builds a discover-games screen as one scrolling list inside a RefreshMoreLayout, whose rows come
 * from a single FindGameIndexData1 response. MyAdapter is given a task starter, base URL and
 * request params, and turns each response into an ordered list of Item rows: an ad banner, a
 * category strip, a topic heading, one row per topic and a trailing no-data row. Each row is then
 * bound by its ItemType. Scroll events and every data change call updateTopBarAlpha, which fades
 * the top bar background in as the first row slides under it. Loading starts when the fragment
 * becomes visible, and onRefresh either reloads or first scrolls back to the top.
 */
package com.jalrera.jiejie.main;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jalrera.jiejie.AdMonitor;
import com.jalrera.jiejie.JieJieAdapter;
import com.jalrera.jiejie.JieJieDownloadManager;
import com.jalrera.jiejie.JieJieFragment;
import com.jalrera.jiejie.JieJieParams;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.UrlRouter;
import com.jalrera.jiejie.common.data.AdData;
import com.jalrera.jiejie.game.GameDetailActivity;
import com.jalrera.jiejie.game.data.FindGameIndexData1;
import com.jalrera.jiejie.search.AllSubjectActivity;
import com.jalrera.jiejie.search.GameClassificationActivity;
import com.jalrera.jiejie.search.SearchActivity;
import com.jalrera.jiejie.search.SubjectDetailActivity;
import com.jalrera.library.ViewById;
import com.jalrera.library.more.RefreshMoreLayout;
import com.jalrera.library.task.TaskStarter;
import com.jalrera.library.task.http.HttpParams;
import com.jalrera.library.util.CollectionUtil;
import com.jalrera.library.util.ViewUtil;
import com.jalrera.library.viewpagerindicator.CirclePageIndicator;
import com.jalrera.library.widget.ListPagerAdapter;
import com.jalrera.library.widget.RoundRectImageView;
import com.jalrera.library.widget.ViewByIdHolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 发现游戏
 */
public class FindGameFragment extends JieJieFragment implements OnFragmentRefresh {

    @ViewById(R.id.refresh_more_layout)
    private RefreshMoreLayout mRefreshMoreLayout;
    @ViewById(R.id.top_bar_search)
    private LinearLayout mLlSearchBar;
    @ViewById(R.id.top_bar_bg)
    private View mTopBarBgView;

    /**
     * Assigned in onViewCreated before it is set on the layout; updateTopBarAlpha still checks for
     * null because scrolling or visibility changes can reach it at other times.
     */
    private MyAdapter mAdapter;
    private JieJieDownloadManager mDownloadManager;
    /**
     * Shared by every banner page built in showBannerList, which records a view event when a page
     * view is made and a click event when it is tapped.
     */
    private AdMonitor mAdMonitor;

    @Override
    @Nullable
    public View onCreateContentView(LayoutInflater inflater, @Nullable ViewGroup container,
                                    @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_find_game, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mDownloadManager = new JieJieDownloadManager(getContext());
        mAdMonitor = new AdMonitor();

        // The adapter receives these params and the base URL and uses them for its requests; no
        // paging is added because hasMore always returns false.
        JieJieParams params = new JieJieParams("Game", "gameList");
        mAdapter = new MyAdapter(getTaskStarter(), "https://api.example/", params);
        mRefreshMoreLayout.setAdapter(mAdapter);

        RecyclerView recyclerView = mRefreshMoreLayout.getRecyclerView();
        // The bar alpha depends on where the first row sits, so it is recomputed on every scroll
        // step.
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
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * 0 makes the bar background fully transparent and 1 fully opaque; values come from
     * updateTopBarAlpha already clamped to that range.
     */
    public void setTopBarAlpha(float alpha) {
        mTopBarBgView.setAlpha(alpha);
    }

    /**
     * The bar stays opaque unless the fragment is visible, the adapter has rows and row 0 is the
     * first visible row. For example, with a 144 px bar and row 0's bottom at 400 px, alpha is
     * (144 - 400) / 144 ≈ -1.78, which is clamped to 0. At a bottom of 72 px it is 0.5, and once
     * the bottom reaches 0 or less it is clamped to 1.
     */
    private void updateTopBarAlpha() {
        if (!getUserVisibleHint()) {
            setTopBarAlpha(1);
            return;
        }
        if (mAdapter != null && !mAdapter.isEmpty()) {
            RecyclerView recyclerView = mRefreshMoreLayout.getRecyclerView();
            // The cast requires a LinearLayoutManager or a subclass such as GridLayoutManager on
            // the list.
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            // When nothing is laid out this returns -1, which falls into the pos != 0 branch and
            // leaves the bar opaque.
            int pos = layoutManager.findFirstVisibleItemPosition();
            if (pos != 0) {
                setTopBarAlpha(1);
            } else {
                // pos is 0 here, so child index 0 is the attached view of adapter position 0.
                View child = recyclerView.getChildAt(pos);
                int height = child.getHeight();
                // A height of 0 means the row has not been measured yet, so its bottom cannot be
                // trusted and the bar is kept opaque.
                if (height == 0) {
                    setTopBarAlpha(1);
                } else {
                    float barHeight = getResources().getDimension(R.dimen.top_bar_height);
                    float alpha = (barHeight - child.getBottom()) / barHeight;
                    alpha = Math.max(0f, Math.min(1f, alpha));
                    setTopBarAlpha(alpha);
                }
            }
        } else {
            setTopBarAlpha(1);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onVisibleChanged(boolean visible) {
        super.onVisibleChanged(visible);
        // The layout's start is called on every switch to visible, not just the first one.
        if (visible) {
            mRefreshMoreLayout.start();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * A first call while scrolled down only jumps back to the top; a reload happens only when row
     * 0 is visible and its top is not above the list edge. That check reads getChildAt(0), so it
     * assumes at least one row is attached.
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
     * Each constant carries its row layout, and that layout id also serves as the RecyclerView
     * view type. onCreateViewHolderSimply inflates the view type directly, so every constant needs
     * its own layout.
     */
    enum ItemType {
        bannerList(R.layout.findgame_item_banner_list),
        horizonView(R.layout.featured_categories),
        label(R.layout.item_title_label),
        topicList(R.layout.findgame_topic_list),
        noData(R.layout.no_data_layout);

        @LayoutRes
        final int layoutRes;

        ItemType(@LayoutRes int layoutRes) {
            this.layoutRes = layoutRes;
        }
    }

    /**
     * The class of value depends on type: a List of AdListData for bannerList, a List of
     * CategoryData for horizonView, a TopicMainData for label, a TopicData for topicList, and null
     * for noData.
     */
    static class Item {
        ItemType type;
        Object value;

        Item(ItemType type, Object value) {
            this.type = type;
            this.value = value;
        }
    }


    private class MyAdapter extends JieJieAdapter<FindGameIndexData1, Item> {

        public MyAdapter(TaskStarter taskStarter, String baseUrl, HttpParams params) {
            super(taskStarter, baseUrl, params);
        }

        @Override
        protected int getItemViewTypeSimply(int position) {
            // Returning the layout id lets onCreateViewHolderSimply inflate without a lookup
            // table.
            return getItem(position).type.layoutRes;
        }

        /**
         * New rows can change the height or position of the first row, so the bar alpha is
         * refreshed after each change, including cached data.
         */
        @Override
        protected void onChanged(List<Item> newItemList, boolean cache) {
            super.onChanged(newItemList, cache);
            updateTopBarAlpha();
        }

        /**
         * Sections that are empty or null are skipped and the noData row is always appended last.
         * For example, 3 ads, no categories, a TopicMain and 2 topics give five rows: banner,
         * label, topic, topic, noData. A list holding only noData therefore means every section
         * was empty.
         */
        @Override
        protected List<Item> convertRawDataToList(FindGameIndexData1 indexData) {
            ArrayList<Item> list = new ArrayList<>();

            if (!CollectionUtil.isEmpty(indexData.AdList)) {
                list.add(new Item(ItemType.bannerList, indexData.AdList));
            }
            if (!CollectionUtil.isEmpty(indexData.Category)) {
                list.add(new Item(ItemType.horizonView, indexData.Category));
            }
            if (indexData.TopicMain != null) {
                list.add(new Item(ItemType.label, indexData.TopicMain));
            }
            if (!CollectionUtil.isEmpty(indexData.Topic)) {
                for (FindGameIndexData1.TopicData itemTopic : indexData.Topic) {
                    list.add(new Item(ItemType.topicList, itemTopic));
                }
            }

            list.add(new Item(ItemType.noData, null));
            return list;
        }

        /**
         * The whole screen comes from one response, so no further page is ever requested.
         */
        @Override
        protected boolean hasMore(FindGameIndexData1 indexData, List<Item> items, int start, int count) {
            return false;
        }

        @Override
        protected ViewByIdHolder onCreateViewHolderSimply(ViewGroup parent, int viewType) {
            // viewType is a layout id from ItemType, so it can be passed straight to inflate.
            View view = getLayoutInflater(null).inflate(viewType, parent, false);
            return new ViewByIdHolder(view);
        }

        @Override
        protected void onBindViewHolderSimply(ViewByIdHolder holder, int position, boolean performance, List<Object> payloads) {
            Item item = getItem(position);
            // noData has no case; its row shows the inflated layout unchanged.
            switch (item.type) {
                case bannerList:
                    showBannerList(holder, item, position, performance, payloads);
                    break;
                case horizonView:
                    showHorizonView(holder, item, position, performance, payloads);
                    break;
                case label:
                    showLabel(holder, item, position, performance, payloads);
                    break;
                case topicList:
                    showTopicList(holder, item, position, performance, payloads);
                    break;
            }
        }

        /**
         * Each bind creates a new two-column grid and a new adapter over this topic's items, so a
         * recycled row never shows the items of a previous topic. The "all" button opens the
         * subject detail screen with the topic's Id.
         */
        private void showTopicList(ViewByIdHolder holder, Item item, int position, boolean hidePerformance, List<Object> payloads) {
            View view = holder.itemView;
            final FindGameIndexData1.TopicData topicItem = (FindGameIndexData1.TopicData) item.value;

            TextView topicTitle = (TextView) view.findViewById(R.id.topic_label_title);
            topicTitle.setText(topicItem.Title);
            TextView topicButton = (TextView) view.findViewById(R.id.topic_all_button);
            topicButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SubjectDetailActivity.show(getContext(),topicItem.Id);
                }
            });

            RecyclerView refreshLayout = (RecyclerView)view.findViewById(R.id.topic_refresh_layout);
            refreshLayout.setLayoutManager(new GridLayoutManager(
                    getContext(),2));
            refreshLayout.setAdapter(new NormalRecyclerViewAdapter(topicItem.List));
            // The nested grid is made not focusable so it does not take focus inside the outer
            // list.
            refreshLayout.setFocusable(false);

        }

        /**
         * Shows one topic's games as cover and name cells. Tapping a cover opens the game detail
         * screen with that item's GameId.
         */
        class NormalRecyclerViewAdapter extends RecyclerView.Adapter<NormalRecyclerViewAdapter.NormalTextViewHolder> {

            private List<FindGameIndexData1.TopicItemData> list;

            public NormalRecyclerViewAdapter(List<FindGameIndexData1.TopicItemData> list) {
                this.list = list;
            }

            @Override
            public NormalTextViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.topic_item_layout, viewGroup, false);
                return new NormalTextViewHolder(view);
            }

            @Override
            public void onBindViewHolder(NormalTextViewHolder viewHolder, int position) {
                // The item is final so the click listener below opens the game bound at this
                // moment rather than a later one.
                final FindGameIndexData1.TopicItemData itemData = list.get(position);

                viewHolder.roundImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e("@@gameid%%",itemData.GameId);
                        GameDetailActivity.show(FindGameFragment.this.getContext(),itemData.GameId);
                    }
                });


                // The placeholder is shown until the cover loads, and Glide is tied to the
                // fragment so loads follow its lifecycle.
                Glide.with(FindGameFragment.this)
                        .load(itemData.GameCover)
                        .placeholder(R.drawable.img_default_rect)
                        .into(viewHolder.roundImage);
                viewHolder.mTextView.setText(itemData.GameName);
            }

            @Override
            public int getItemCount() {
                return list.size();
            }

            class NormalTextViewHolder extends RecyclerView.ViewHolder {
                public  RoundRectImageView roundImage;
                public TextView mTextView;
                public NormalTextViewHolder(View view) {
                    super(view);
                    roundImage = (RoundRectImageView) view.findViewById(R.id.topic_item_round_img);
                    mTextView = (TextView) view.findViewById(R.id.topic_item_title);
                }
            }
        }

        /**
         * Fills the heading row with the TopicMain icon and title; its button opens the list of
         * all subjects.
         */
        private void showLabel(ViewByIdHolder holder, Item item, int position, boolean hidePerformance, List<Object> payloads) {
            FindGameIndexData1.TopicMainData topicTitle = (FindGameIndexData1.TopicMainData) item.value;
            ImageView imageView = (ImageView) holder.findViewById(R.id.label_icon);
            Glide.with(FindGameFragment.this).load(topicTitle.Icon).into(imageView);

            TextView textView = (TextView) holder.findViewById(R.id.label_title);
            textView.setText(topicTitle.Title);

            holder.findViewById(R.id.all_subject_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AllSubjectActivity.show(getContext());
                }
            });
        }


        /**
         * Makes the strip hold one child per category, sizes each tile from the screen width, and
         * opens the classification screen with the whole list and the tapped index.
         */
        private void showHorizonView(ViewByIdHolder holder, Item item, int position, boolean hidePerformance, List<Object> payloads) {
            final List<FindGameIndexData1.CategoryData> cetegoryDataList = (List<FindGameIndexData1.CategoryData>) item.value;
            LinearLayout linearLayout = (LinearLayout) holder.findViewById(R.id.horizon_scrollview);

            int count = cetegoryDataList.size();

            // The loop below reads children 0 to count - 1, so the strip must hold at least count
            // children after this call.
            ViewUtil.resizeChildrenCount(linearLayout, count, R.layout.item_of_find_game_item__list);
            //动态设置宽高，根据每个手机屏幕
            WindowManager manager = getActivity().getWindowManager();
            DisplayMetrics outMetrics = new DisplayMetrics();
            manager.getDefaultDisplay().getMetrics(outMetrics);
            int width = outMetrics.widthPixels;
            // For a 1080 px wide screen this gives 1080 / 4.5 = 240 px, so four and a half tiles
            // fit across and the last visible one is cut off.
            final int iconWidth = (int) ((double)width / 4.5);
            Log.e("width", width + "-->" + iconWidth);

            for (int i = 0; i < count; i++) {
                FindGameIndexData1.CategoryData data = cetegoryDataList.get(i);
                View view = linearLayout.getChildAt(i);

                ImageView imageView = (ImageView) view.findViewById(R.id.icon);
                LinearLayout icon_linear = (LinearLayout)view.findViewById(R.id.icon_linear);
                ViewGroup.LayoutParams layoutParms = icon_linear.getLayoutParams();
                layoutParms.width = iconWidth;
                layoutParms.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                icon_linear.setLayoutParams(layoutParms);
                Glide.with(FindGameFragment.this)
                        .load(data.Icon)
                        .placeholder(R.drawable.img_default_square)
                        .into(imageView);
                TextView textView = (TextView) view.findViewById(R.id.title);
                textView.setText(data.Name);

                // The index is stored on the view so the shared listener shape can read which tile
                // was tapped.
                view.setTag(i);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Bundle bundle = new Bundle();
                        // The cast requires the list from the response to be Serializable for the
                        // Bundle.
                        bundle.putSerializable("lists", (Serializable) cetegoryDataList);
                        bundle.putInt("position", (int) v.getTag());
                        GameClassificationActivity.show(getContext(), bundle);
                    }
                });
            }
        }


        /**
         * The list must hold at least one ad because of get(0); convertRawDataToList adds a banner
         * row only for a non-empty AdList. The titles and page are reset to the first ad so a
         * recycled row does not keep the last page of its earlier list.
         */
        private void showBannerList(ViewByIdHolder holder, Item item, int position, boolean hidePerformance, List<Object> payloads) {
            final List<FindGameIndexData1.AdListData> adDataList = (List<FindGameIndexData1.AdListData>) item.value;
            final ViewPager pager = (ViewPager) holder.findViewById(R.id.view_pager);
            CirclePageIndicator indicator = (CirclePageIndicator) holder.findViewById(R.id.indcator);
            final TextView title1 = (TextView) holder.findViewById(R.id.findgame_item_title1);
            final TextView title2 = (TextView) holder.findViewById(R.id.findgame_item_title2);
            //第一次数据设置
            FindGameIndexData1.AdListData firstAd = adDataList.get(0);
            title1.setText(firstAd.Title);
            title2.setText(firstAd.Desc);
            pager.setCurrentItem(0);

            ListPagerAdapter<FindGameIndexData1.AdListData> adapter = (ListPagerAdapter<FindGameIndexData1.AdListData>) pager.getAdapter();
            // The first bind on this pager creates the adapter and attaches the indicator. Later
            // binds reuse that adapter, swap in the new list and redraw the indicator.
            if (adapter == null) {
                adapter = new ListPagerAdapter<FindGameIndexData1.AdListData>(adDataList) {
                    @Override
                    protected View makeItemView(LayoutInflater inflater, ViewGroup container, final FindGameIndexData1.AdListData data, int position) {
                        ImageView imageView = (ImageView) inflater.inflate(R.layout.item_of_main_item_banner_list, container, false);
                        Glide.with(FindGameFragment.this).load(data.ImageUrl).asBitmap().centerCrop()
                                .placeholder(R.drawable.img_default_subject)
                                .into(imageView);
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                UrlRouter.open(v.getContext(), data.AdLink);
                                mAdMonitor.track(data, AdData.ACTION_TYPE_CLICK);
                            }
                        });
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
            // With a single ad there is nothing to page through, so the indicator dots are hidden.
            indicator.setVisibility(adDataList.size() > 1 ? View.VISIBLE : View.GONE);

            // The listener of an earlier bind goes, so one listener follows this row's list.
            pager.removeOnPageChangeListener((ViewPager.OnPageChangeListener) pager.getTag());
            // The listener closes over this bind's list and title views. The bounds check skips
            // positions outside this list, and the titles are updated only when a page is
            // selected.
            ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    if (position < adDataList.size()) {
                        FindGameIndexData1.AdListData item = adDataList.get(position);
                        title1.setText(item.Title);
                        title2.setText(item.Desc);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            };
            // Storing the listener in the tag is what lets the next bind find it and remove it
            // above.
            pager.setTag(listener);
            pager.addOnPageChangeListener(listener);
        }
    }


}

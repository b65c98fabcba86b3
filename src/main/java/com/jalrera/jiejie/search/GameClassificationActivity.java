/*
 * Hosts a tabbed ViewPager with one GameClassFragment per game category and keeps the title in
 * step with the selected page. The category list comes from the "lists" intent extra. When that
 * extra is absent, the list is fetched from the server and the tab whose Id equals the "subjectId"
 * extra is selected. Between onStart and onStop it polls downloads through a TaskStarter backed by
 * a single-thread executor. Each polled list is passed to every callback in mDownloadCallbackSet,
 * which the fragments fill through registerDownloadCallback and unregisterDownloadCallback.
 */
package com.jalrera.jiejie.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.jalrera.jiejie.JieJieActivity;
import com.jalrera.jiejie.JieJieCallback;
import com.jalrera.jiejie.JieJieDownloadCallback;
import com.jalrera.jiejie.JieJieDownloadManager;
import com.jalrera.jiejie.JieJieParams;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.common.data.DownloadItem;
import com.jalrera.jiejie.game.data.FindGameIndexData1;
import com.jalrera.jiejie.search.data.GameClassData;
import com.jalrera.library.SaveState;
import com.jalrera.library.ViewById;
import com.jalrera.library.task.TaskManager;
import com.jalrera.library.task.TaskStarter;
import com.jalrera.library.util.IntentUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GameClassificationActivity extends JieJieActivity {

    @ViewById(R.id.sliding_tabs)
    private TabLayout mTabLayout;
    @ViewById(R.id.viewpager)
    private ViewPager mViewPager;
    private String mSubjectId;
    private List<FindGameIndexData1.CategoryData> lists;
    @SaveState
    private int mCurrentPosition;
    /**
     * Runs the polling tasks on one thread; it is shut down in onDestroy.
     */
    private ExecutorService mDownloadExecutor;
    private TaskStarter mDownloadTaskStarter;
    private JieJieDownloadManager mDownloadManager;
    /**
     * Being a set, the same callback registered twice is kept and notified once.
     */
    private final Set<JieJieDownloadCallback> mDownloadCallbackSet = new HashSet<>();

    public static void show(Context context, Bundle bundle) {
        IntentUtil.startActivity(context, GameClassificationActivity.class, bundle);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_class_layout);
        mDownloadExecutor = Executors.newSingleThreadExecutor();
        TaskManager taskManager = new TaskManager(mDownloadExecutor, false);
        mDownloadTaskStarter = new TaskStarter(null, taskManager, null);
        mDownloadManager = new JieJieDownloadManager(this);
        lists = (List<FindGameIndexData1.CategoryData>) getIntent().getSerializableExtra("lists");
        // Defaults to the first tab when no position is given.
        mCurrentPosition = getIntent().getIntExtra("position", 0);
        //如果传递的是subjectId
        if (lists == null) {
            mSubjectId = getIntent().getStringExtra("subjectId");
            // With a null or empty id nothing is requested, and the pager gets no adapter.
            if (mSubjectId != null && mSubjectId.length() > 0) {
                // No CategoryId is sent; only the CategoryList of the response is used here.
                JieJieParams params = new JieJieParams("Game", "getCategoryAndGames");
                getTaskStarter().startTask("https://api.games-portal.example/", params, new JieJieCallback<GameClassData>() {
                    @Override
                    public void previewCache(@NonNull GameClassData gameClassData) {

                    }

                    @Override
                    public void success(@NonNull GameClassData gameClassData, @Nullable String info) {
                        lists = gameClassData.CategoryList;
                        // The loop does not break, so the last matching Id wins. With no match,
                        // mCurrentPosition keeps the position taken from the intent.
                        for (int i = 0; i < lists.size(); i++) {
                            FindGameIndexData1.CategoryData item = lists.get(i);
                            if (mSubjectId.equals(item.Id)) {
                                mCurrentPosition = i;
                            }
                        }
                        setTitle(lists.get(mCurrentPosition).Name);
                        mViewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager(), lists, getApplicationContext()));
                        // Keeps one page on each side of the current one alive.
                        mViewPager.setOffscreenPageLimit(1);
                        mViewPager.setCurrentItem(mCurrentPosition, false);
                        mViewPager.addOnPageChangeListener(mOnPageChangeListener);
                        mTabLayout.setupWithViewPager(mViewPager);
                        mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
                    }
                });
            }
        } else {
            setTitle(lists.get(mCurrentPosition).Name);
            mViewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager(), lists, getApplicationContext()));
            mViewPager.setOffscreenPageLimit(1);
            mViewPager.setCurrentItem(mCurrentPosition, false);
            mViewPager.addOnPageChangeListener(mOnPageChangeListener);
            mTabLayout.setupWithViewPager(mViewPager);
            mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        }
        // Only on first creation is the "position" extra reapplied; -1 marks it as absent.
        if (savedInstanceState == null) {
            int position = getIntent().getIntExtra("position", -1);
            if (position != -1) {
                //说明传递过来的参数有fragment的位置
                mViewPager.setCurrentItem(position, false);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent makes later getIntent calls see the new extras.
        setIntent(intent);
        int position = intent.getIntExtra("position", -1);
        if (position != -1) {
            //切换viewPager的fragment到指定
            mViewPager.setCurrentItem(position, false);
        }
    }

    class ViewPagerAdapter extends FragmentPagerAdapter {
        /**
         * Fixed at construction, so later changes to the list do not change the page count.
         */
        final int PAGE_COUNT; // 页卡总数
        // 页卡标题
        private List<FindGameIndexData1.CategoryData> lists;
        private Context context;

        public ViewPagerAdapter(FragmentManager fm,
                                List<FindGameIndexData1.CategoryData> categoryList, Context context) {
            super(fm);
            this.lists = categoryList;
            this.PAGE_COUNT = categoryList.size();
            this.context = context;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when no fragment exists yet for the position.
            // The subjectId it writes is read back in GameClassFragment.onViewCreated.
            Fragment fragment = Fragment.instantiate(GameClassificationActivity.this.getApplicationContext(), GameClassFragment.class.getName());
            Bundle bundle = new Bundle();
            bundle.putString("subjectId", lists.get(position).Id);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return lists.get(position).Name;
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }
    }

    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // Keeps the activity title equal to the selected category's name.
            setTitle(lists.get(position).Name);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Polling runs only while the activity is started; onStop stops it with the same handler
        // and starter.
        startPollingQuery();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopPollingQuery();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDownloadExecutor.shutdown();
    }

    private void startPollingQuery() {
        mDownloadManager.startPollingQuery(getInnerHandler(), mDownloadTaskStarter, new JieJieDownloadCallback() {
            @Override
            public void handleDownloadList(@NonNull List<DownloadItem> downloadItems) {
                // Each registered fragment receives the same list and merges it into its own rows.
                for (JieJieDownloadCallback callback : mDownloadCallbackSet) {
                    callback.handleDownloadList(downloadItems);
                }
            }
        });
    }

    private void stopPollingQuery() {
        mDownloadManager.stopPollingQuery(getInnerHandler(), mDownloadTaskStarter);
    }

    public void registerDownloadCallback(JieJieDownloadCallback callback) {
        // Called by each GameClassFragment once its view is created, and undone in its
        // onDestroyView.
        mDownloadCallbackSet.add(callback);
    }

    public void unregisterDownloadCallback(JieJieDownloadCallback callback) {
        mDownloadCallbackSet.remove(callback);
    }
}

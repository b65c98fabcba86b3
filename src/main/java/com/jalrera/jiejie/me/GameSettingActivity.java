/*
 * Hosts two pages, supported and unsupported games, in a ViewPager whose fragments come from the
 * Tab enum, with two header TextViews acting as tabs and an underline indicator. mCurrentItem ties
 * them together. It is set from the intent's tab on first creation and kept across recreation
 * through @SaveState. Page selection updates it, and it decides which header is marked active.
 */
package com.jalrera.jiejie.me;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.jalrera.jiejie.JieJieActivity;
import com.jalrera.jiejie.JieJieFragment;
import com.jalrera.jiejie.R;
import com.jalrera.library.SaveState;
import com.jalrera.library.ViewById;
import com.jalrera.library.more.RefreshMoreLayout;
import com.jalrera.library.util.IntentUtil;
import com.jalrera.library.viewpagerindicator.UnderlinePageIndicator;

public class GameSettingActivity extends JieJieActivity {

    /**
     * The page position indexes Tab.values(), so enum order decides page order;
     * Fragment.instantiate creates each fragment by class name and so needs a public no-argument
     * constructor.
     */
    private PagerAdapter   mAdapter            = new FragmentPagerAdapter(getSupportFragmentManager()) {
        @Override
        public Fragment getItem(int position) {
            return Fragment.instantiate(GameSettingActivity.this, Tab.values()[position].fragmentClass.getName());
        }

        @Override
        public int getCount() {
            return Tab.values().length;
        }
    };
    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Swipes and header clicks both end here, so this is where mCurrentItem and the active
            // header marker change after creation.
            mCurrentItem = position;
            mTvSupport.setActivated(mCurrentItem == 0);
            mTvUnSupport.setActivated(mCurrentItem == 1);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Page index: 0 for support and 1 for unsupport, matching the Tab ordinals.
     */
    @SaveState
    private int mCurrentItem;

    @ViewById(R.id.refresh_more_layout)
    private RefreshMoreLayout mRefreshMoreLayout;
    @ViewById(R.id.tv_support)
    private TextView          mTvSupport;
    @ViewById(R.id.tv_un_support)
    private TextView          mTvUnSupport;
    @ViewById(R.id.indicator)
    private UnderlinePageIndicator mUnderlinePageIndicator;
    @ViewById(R.id.view_pager)
    private ViewPager         mViewPager;

    public static void show(Context context) {
        show(context, Tab.support);
    }

    /**
     * The tab travels as its enum name and is read back with Tab.valueOf in onCreate.
     */
    public static void show(Context context, Tab tab) {
        Bundle bundle = new Bundle();
        bundle.putString("tab", tab.name());
        IntentUtil.startActivity(context, GameSettingActivity.class, bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_setting);
        // Only a fresh start reads the intent; after recreation the saved mCurrentItem keeps the
        // page that was showing.
        if (savedInstanceState == null) {
            Tab tab = Tab.valueOf(getIntent().getStringExtra("tab"));
            mCurrentItem = tab.ordinal();
        }
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(mOnPageChangeListener);
        mViewPager.setCurrentItem(mCurrentItem);
        mUnderlinePageIndicator.setViewPager(mViewPager);
        mUnderlinePageIndicator.setFades(false);
        mUnderlinePageIndicator.setSelectedColor(getResources().getColor(R.color.common_green));
        mTvSupport.setText(R.string.support_game_list);
        mTvUnSupport.setText(R.string.un_support_game_list);
        // Sets the starting header marker directly from mCurrentItem; later changes come from
        // onPageSelected.
        mTvSupport.setActivated(mCurrentItem == 0);
        mTvUnSupport.setActivated(mCurrentItem == 1);
        mTvSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the active header does nothing; otherwise the smooth scroll triggers
                // onPageSelected, which updates mCurrentItem and the markers.
                if (GameSettingActivity.this.mCurrentItem != 0) {
                    GameSettingActivity.this.mViewPager.setCurrentItem(0, true);
                }
            }
        });
        mTvUnSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentItem != 1) {
                    GameSettingActivity.this.mViewPager.setCurrentItem(1, true);
                }
            }
        });
    }

    public enum Tab {
        support(SupportGamesFragment.class), unsupport(UnSupportGamesFragment.class);

        final Class<? extends JieJieFragment> fragmentClass;

        Tab(Class<? extends JieJieFragment> fragmentClass) {
            this.fragmentClass = fragmentClass;
        }
    }
}

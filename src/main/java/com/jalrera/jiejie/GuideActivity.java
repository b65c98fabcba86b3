/*
 * Shows a pager of guide pages, one per entry of guide_titles with the description from
 * guide_descs at the same index, plus a circle indicator bound to the pager. The start button
 * closes it. showIfNeed() opens it only while a stored flag is unset.
 */
package com.jalrera.jiejie;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrera.library.ViewById;
import com.jalrera.library.util.IntentUtil;
import com.jalrera.library.util.PfUtil;
import com.jalrera.library.viewpagerindicator.CirclePageIndicator;
import com.jalrera.library.widget.ListPagerAdapter;

import java.util.Arrays;

/**
 * The feature guide, shown once per install.
 */
public class GuideActivity extends JieJieActivity {
    private static final String GUIDE_HAS_SHOWN = "GUIDE_HAS_SHOWN";

    @ViewById(R.id.view_pager)
    private ViewPager mViewPager;
    @ViewById(R.id.guide_indicator)
    private CirclePageIndicator mIndicator;

    /**
     * Returns true when it started the guide. The flag is written here, so a second call before
     * the guide opens does not start it twice.
     */
    public static boolean showIfNeed(Context context) {
        // The flag is set before the activity starts, so the guide counts as shown even if the
        // user leaves it at once.
        if (PfUtil.getInstance().getBoolean(GUIDE_HAS_SHOWN, false)) {
            return false;
        }
        PfUtil.getInstance().putBoolean(GUIDE_HAS_SHOWN, true);
        IntentUtil.startActivity(context, GuideActivity.class);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        // Read by position, so guide_descs needs at least as many entries as guide_titles.
        final String[] descs = getResources().getStringArray(R.array.guide_descs);
        mViewPager.setAdapter(new ListPagerAdapter<String>(Arrays.asList(getResources().getStringArray(R.array.guide_titles))) {
            @Override
            protected View makeItemView(LayoutInflater inflater, ViewGroup container, String title, int position) {
                View view = inflater.inflate(R.layout.item_of_guide, container, false);
                ((TextView) view.findViewById(R.id.title)).setText(title);
                ((TextView) view.findViewById(R.id.desc)).setText(descs[position]);
                return view;
            }
        });
        // The indicator follows mViewPager's pages and current position.
        mIndicator.setViewPager(mViewPager);
        findViewById(R.id.guide_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}

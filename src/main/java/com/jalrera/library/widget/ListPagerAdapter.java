/*
 * Each page view comes from makeItemView, is added to the container, and is itself returned as the
 * page key. That is why isViewFromObject compares identity and destroyItem removes that same view.
 * setList swaps the list and notifies the pager. Because getItemPosition returns POSITION_NONE,
 * the pager then destroys and re-creates every live page rather than keeping any.
 */
package com.jalrera.library.widget;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * A PagerAdapter with one page view per list item; a new list rebuilds every page.
 */
public abstract class ListPagerAdapter<T> extends PagerAdapter {
    private List<T> mList;

    public ListPagerAdapter(List<T> list) {
        mList = list;
    }

    public void setList(List<T> list) {
        mList = list;
        notifyDataSetChanged();
    }

    protected abstract View makeItemView(LayoutInflater inflater, ViewGroup container, T data, int position);

    @Override
    public int getCount() {
        // A null list counts as zero pages.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = makeItemView(LayoutInflater.from(container.getContext()), container, mList.get(position), position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}

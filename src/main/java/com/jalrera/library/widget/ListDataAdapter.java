/*
 * Subclasses supply the backing list plus two hooks: createView makes a fresh row view and
 * bindView fills it. getView creates a view only when no recycled convertView is offered, then
 * always binds. A recycled view therefore keeps whatever bindView does not overwrite. getList is
 * called on every count and item lookup, and a null list counts as empty.
 */
package com.jalrera.library.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A BaseAdapter over the list a subclass hands back: views are created once and bound per row.
 */
public abstract class ListDataAdapter<T> extends BaseAdapter {

    public abstract List<T> getList();

    protected abstract View createView(LayoutInflater inflater, ViewGroup parent, int viewType);

    protected abstract void bindView(View view, int position, T item);

    @Override
    public int getCount() {
        List<T> list = getList();
        return list == null ? 0 : list.size();
    }

    @Override
    public T getItem(int position) {
        return getList().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = createView(LayoutInflater.from(parent.getContext()), parent, getItemViewType(position));
        }
        bindView(view, position, getItem(position));
        return view;
    }
}

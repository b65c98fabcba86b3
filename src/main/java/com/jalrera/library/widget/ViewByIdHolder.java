package com.jalrera.library.widget;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jalrera.library.Injector;

/**
 * A holder whose subclasses' {@link com.jalrera.library.ViewById} fields are filled from the item
 * view.
 */
public class ViewByIdHolder extends RecyclerView.ViewHolder {

    public ViewByIdHolder(View itemView) {
        super(itemView);
        Injector.injectViews(this, itemView);
    }

    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}

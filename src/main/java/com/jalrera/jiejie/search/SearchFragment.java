/*
 * Base for search panels that SearchActivity notifies of keyword changes.
 */
package com.jalrera.jiejie.search;

import com.jalrera.jiejie.JieJieFragment;

public abstract class SearchFragment extends JieJieFragment {

    public abstract void onKeywordChanged(String keyword);
}

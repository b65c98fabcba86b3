package com.jalrera.jiejie.main;

/**
 * A tab fragment that reloads its content when its tab is selected again.
 */
public interface OnFragmentRefresh {
    void onRefresh();
}

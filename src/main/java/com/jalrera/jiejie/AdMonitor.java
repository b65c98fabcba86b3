package com.jalrera.jiejie;

import com.jalrera.jiejie.common.data.AdData;
import com.jalrera.jiejie.statistic.Statistic;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Counts each ad's view and click once per monitor (ads are equal by AppAdId) in the usage log.
 */
public class AdMonitor {
    private final Set<AdData> mViewed = new HashSet<>();
    private final Set<AdData> mClicked = new HashSet<>();

    /**
     * @param action AdData.ACTION_TYPE_VIEW or AdData.ACTION_TYPE_CLICK
     */
    public void track(AdData ad, int action) {
        boolean click = action == AdData.ACTION_TYPE_CLICK;
        if ((click ? mClicked : mViewed).add(ad)) {
            Statistic.add(AdMonitor.class.getName(), String.valueOf(ad.AppAdId),
                    click ? "ad_click" : "ad_view", Collections.singletonList("link = " + ad.AdLink));
        }
    }
}

package com.jalrera.jiejie;

import com.jalrera.jiejie.common.data.AdData;
import com.jalrera.jiejie.statistic.Statistic;

import java.util.Collections;

/**
 * Logs every view and click of an ad that its callers track in the usage log.
 */
public class AdMonitor {

    /**
     * @param action AdData.ACTION_TYPE_VIEW or AdData.ACTION_TYPE_CLICK
     */
    public void track(AdData ad, int action) {
        Statistic.add(AdMonitor.class.getName(), String.valueOf(ad.AppAdId),
                action == AdData.ACTION_TYPE_CLICK ? "ad_click" : "ad_view", Collections.singletonList("link = " + ad.AdLink));
    }
}

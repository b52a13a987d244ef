package com.appsflyer.adx.ads;

import android.content.Context;

import com.appsflyer.adx.commons.LogUtils;

/**
 * Logs the events of one ad unit with its network, type and origin.
 */
public class LogAdsEvent {
    private final String description;

    public LogAdsEvent(Context context, AdNetwork network, AdsType type, From from, String adUnitId) {
        description = "network=" + network + " type=" + type + " from=" + from + " unit=" + adUnitId;
    }

    public void logLoad() {
        LogUtils.log("ad load " + description);
    }

    public void logRequestSuccess() {
        LogUtils.log("ad request success " + description);
    }
}

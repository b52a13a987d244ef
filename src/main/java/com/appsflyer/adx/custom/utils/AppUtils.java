package com.appsflyer.adx.custom.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.appsflyer.adx.ads.suggest.AppSuggest;
import com.appsflyer.adx.ads.suggest.DetailSuggestAppActivity;
import com.appsflyer.adx.commons.DeviceUtils;
import com.appsflyer.adx.commons.ad.MonsterAd;
import com.appsflyer.adx.commons.ad.MonsterAdLoader;
import com.appsflyer.adx.iap.RemoveAdsActivity;

import java.util.Map;

/**
 * Full-screen house ads: one app from the ad service for a tag, shown in
 * DetailSuggestAppActivity. None shows while the ads are removed or the app is paused.
 */
public class AppUtils {
    /** Set while the app is off screen (see the app's AdHelper). */
    public static volatile boolean appPaused;

    /** Shows the full-screen ad for the tag after the given number of minutes. */
    public static void ShowAdByHours(final Context context, final String tag, int minutes) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                showFullScreenAds(context, tag);
            }
        }, minutes * 60000L);
    }

    public static void showFullScreenAds(final Context context, String tag) {
        if (appPaused || RemoveAdsActivity.isAdsRemoved(context)) {
            return;
        }
        Map<String, String> params = DeviceUtils.getInstance(context).creatDeviceInfoParams();
        params.put("action", "keyword");
        params.put("keyword", tag);
        new MonsterAdLoader.Builder(context)
                .setOnLoadMonsterAdListener(new MonsterAdLoader.OnLoadMonsterAdListener() {
                    @Override
                    public void onLoadMonsterAdSuccess(MonsterAd monsterAd) {
                        if (!appPaused) {
                            DetailSuggestAppActivity.launch(context, new AppSuggest(monsterAd.getTitle(),
                                    monsterAd.getPackageName(), monsterAd.getTitle(),
                                    monsterAd.getIcon(), monsterAd.getLink(), monsterAd.getDevName()));
                        }
                    }

                    @Override
                    public void onLoadMonsterAdFail() {
                    }
                })
                .setAdType("fullscreen")
                .build()
                .loadMonsterAdWithParams(params);
    }
}

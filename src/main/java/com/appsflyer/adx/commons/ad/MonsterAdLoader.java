/*
 * Fetches one ad of a set type from the ad service and reports it through a listener. A Builder
 * collects the listener and the type. loadMonsterAdWithParams adds the type to the caller's params
 * and sends the request on an IO thread. It parses the body as one JSON object and posts either
 * success or failure to a main-looper handler. A failed request and a body that is not a JSON
 * object both end in onLoadMonsterAdFail.
 */
package com.appsflyer.adx.commons.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.appsflyer.adx.commons.ApiCaller;
import com.appsflyer.adx.commons.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Loads one house ad of a type from the ad service. The listener hears the result on the main
 * thread.
 */
public class MonsterAdLoader {
    private final OnLoadMonsterAdListener listener;
    private final String adType;

    public interface OnLoadMonsterAdListener {
        void onLoadMonsterAdSuccess(MonsterAd monsterAd);

        void onLoadMonsterAdFail();
    }

    public static class Builder {
        private OnLoadMonsterAdListener listener;
        private String adType;

        public Builder(Context context) {
        }

        public Builder setOnLoadMonsterAdListener(OnLoadMonsterAdListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setAdType(String adType) {
            this.adType = adType;
            return this;
        }

        public MonsterAdLoader build() {
            return new MonsterAdLoader(listener, adType);
        }
    }

    private MonsterAdLoader(OnLoadMonsterAdListener listener, String adType) {
        this.listener = listener;
        this.adType = adType;
    }

    public void loadMonsterAdWithParams(Map<String, String> params) {
        // Writes into the caller's map, so the map must be changeable;
        // DeviceUtils.creatDeviceInfoParams returns a fresh HashMap that is.
        params.put("ad_type", adType);
        // Created on the calling thread but bound to the main looper, so every callback lands on
        // the main thread whichever thread calls this method.
        final Handler main = new Handler(Looper.getMainLooper());
        ApiCaller.request(ApiCaller.ADS_URL, params)
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String body) {
                        try {
                            // Parsed on the IO thread, so the main thread only receives the
                            // finished ad.
                            final MonsterAd monsterAd = new MonsterAd(new JSONObject(body));
                            main.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onLoadMonsterAdSuccess(monsterAd);
                                }
                            });
                        } catch (JSONException e) {
                            fail(main, e);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable error) {
                        fail(main, error);
                    }
                });
    }

    private void fail(Handler main, Throwable error) {
        LogUtils.log("monster ad: " + error);
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onLoadMonsterAdFail();
            }
        });
    }
}

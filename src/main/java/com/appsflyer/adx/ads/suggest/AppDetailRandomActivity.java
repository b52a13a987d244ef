/*
 * Turns a search keyword into a suggested-app detail screen, using a per-keyword cache kept in
 * default shared preferences. onCreate first reads the cache. On a hit it opens the detail screen
 * at once and still starts a network load with no listener, so the stored entry is refreshed for
 * next time. On a miss it waits for the load listener and closes either way. loadMonsterAd writes
 * each successful result through cacheAppSuggest, and getCacheAppSuggest reads it back under the
 * same "AppSuggest_" + keyword key.
 */
package com.appsflyer.adx.ads.suggest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.appsflyer.adx.commons.DeviceUtils;
import com.appsflyer.adx.commons.ad.MonsterAd;
import com.appsflyer.adx.commons.ad.MonsterAdLoader;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppDetailRandomActivity extends Activity {
    /**
     * Used both as the intent extra name and as the "action" request parameter.
     */
    private final static String KEYWORD = "keyword";

    /**
     * Only puts the keyword in the intent; all loading happens in onCreate of the started
     * activity.
     */
    public static void launch(Context context, String appKeyword) {
        Intent intent = new Intent(context, AppDetailRandomActivity.class);
        intent.putExtra(KEYWORD, appKeyword);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String keyword = getIntent().getStringExtra(KEYWORD);

        // Null here means nothing was stored for this keyword yet, or the stored JSON lacked a
        // field.
        AppSuggest cacheAppSuggest = getCacheAppSuggest(this, keyword);
        if (cacheAppSuggest != null) {
            DetailSuggestAppActivity.launch(this,cacheAppSuggest);
            // The application context is passed because this activity finishes right away while
            // the load runs on.
            loadMonsterAd(getApplicationContext(), keyword, null);
            // This activity has no screen of its own, so it closes as soon as it has handed off to
            // the detail screen.
            finish();
        } else {
            // On a cache miss, finish is only called from the listener, so the activity stays open
            // until the load either succeeds or fails.
            loadMonsterAd(getApplicationContext(), keyword, new DetailSuggestAppActivity.OnLoadAppSuggestListener() {
                @Override
                public void onLoadAppSuggestSuccess(AppSuggest appSuggest) {
                    DetailSuggestAppActivity.launch(AppDetailRandomActivity.this, appSuggest);
                    finish();

                }

                @Override
                public void onLoadAppSuggestFail() {
                    finish();
                }
            });

        }
    }

    /**
     * Builds the request from the device info parameters plus action, keyword and SDK version
     * fields. On success it caches the result before notifying the listener, which may be null.
     */
    private static void loadMonsterAd(final Context context, final String keyword, final DetailSuggestAppActivity.OnLoadAppSuggestListener listener) {
        Map<String, String> params = DeviceUtils.getInstance(context).creatDeviceInfoParams();
        params.put("action", KEYWORD);
        params.put("keyword", keyword);
        params.put("sdk_version", "5");
        MonsterAdLoader monsterAdLoader = new MonsterAdLoader.Builder(context)
                .setOnLoadMonsterAdListener(new MonsterAdLoader.OnLoadMonsterAdListener() {
                    @Override
                    public void onLoadMonsterAdSuccess(MonsterAd monsterAd) {
                        // The ad title is passed as both the first and third constructor argument.
                        AppSuggest appSuggest = new AppSuggest(monsterAd.getTitle(),
                                monsterAd.getPackageName(), monsterAd.getTitle(),
                                monsterAd.getIcon(), monsterAd.getLink(), monsterAd.getDevName());
                        cacheAppSuggest(context, keyword, appSuggest);
                        if (listener != null) {
                            listener.onLoadAppSuggestSuccess(appSuggest);
                        }
                    }

                    @Override
                    public void onLoadMonsterAdFail() {
                        if (listener != null) {
                            listener.onLoadAppSuggestFail();
                        }
                    }
                })
                .setAdType("suggest")
                .build();

        monsterAdLoader.loadMonsterAdWithParams(params);
    }

    /**
     * Serialises the suggestion into one JSON string, so getCacheAppSuggest must read the same six
     * field names. A later call for the same keyword overwrites the earlier entry.
     */
    private static void cacheAppSuggest(Context context, String key, AppSuggest appSuggest) {
        try {
            final String PREF_CACHE_APP_SUGGEST_KEY = "AppSuggest_";
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("title", appSuggest.getTitle());
            jsonObject.put("packageName", appSuggest.getPackageName());
            jsonObject.put("icon", appSuggest.getIcon());
            jsonObject.put("link", appSuggest.getLink());
            jsonObject.put("devName", appSuggest.getDevName());
            jsonObject.put("appShortName", appSuggest.getAppShortName());
            PreferenceManager
                    .getDefaultSharedPreferences(context)
                    .edit()
                    .putString(PREF_CACHE_APP_SUGGEST_KEY + key, jsonObject.toString())
                    .apply();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static AppSuggest getCacheAppSuggest(Context context, String key) {
        final String PREF_CACHE_APP_SUGGEST_KEY = "AppSuggest_";
        AppSuggest appSuggest = null;
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // With no stored entry the default "" is not valid JSON, so the constructor throws and
            // the method returns null instead of a partial object.
            JSONObject object = new JSONObject(preferences.getString(PREF_CACHE_APP_SUGGEST_KEY + key, ""));

            appSuggest = new AppSuggest(object.getString("title"),
                    object.getString("packageName"),
                    object.getString("appShortName"),
                    object.getString("icon"),
                    object.getString("link"),
                    object.getString("devName"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return appSuggest;
    }
}

/*
 * Lists suggested apps from the ad service by title and opens the detail screen for the one
 * tapped. onCreate sends the device facts with action "store" on an IO thread, and the body comes
 * back to the main thread. There, show parses the body as a JSON array and fills apps and the
 * adapter in step. The list and apps share positions, so a tapped row's position picks its
 * AppSuggest. Errors are only logged, and the list stays empty.
 */
package com.appsflyer.adx.ads.suggest;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.appsflyer.adx.commons.ApiCaller;
import com.appsflyer.adx.commons.DeviceUtils;
import com.appsflyer.adx.commons.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * The store of suggested apps: lists the apps the ad service returns; picking one shows it.
 */
public class SuggestActivity extends Activity {
    /**
     * Kept parallel to the adapter: entry i here is row i there, because show adds to both in the
     * same order.
     */
    private final ArrayList<AppSuggest> apps = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DetailSuggestAppActivity.launch(SuggestActivity.this, apps.get(position));
            }
        });
        setContentView(list);

        Map<String, String> params = DeviceUtils.getInstance(this).creatDeviceInfoParams();
        params.put("action", "store");
        ApiCaller.request(ApiCaller.ADS_URL, params)
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(final String body) {
                        // The callback runs on the IO thread, but the adapter and list may only be
                        // changed on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                show(body);
                            }
                        });
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable error) {
                        LogUtils.log("store: " + error);
                    }
                });
    }

    private void show(String body) {
        try {
            JSONArray array = new JSONArray(body);
            for (int i = 0; i < array.length(); i++) {
                JSONObject app = array.getJSONObject(i);
                // The title also fills the short-name slot; a missing key gives an empty string
                // through optString.
                apps.add(new AppSuggest(app.optString("title"), app.optString("packageName"),
                        app.optString("title"), app.optString("icon"), app.optString("link"),
                        app.optString("devName")));
                adapter.add(app.optString("title"));
            }
        } catch (JSONException e) {
            LogUtils.log("store: " + e);
        }
    }
}

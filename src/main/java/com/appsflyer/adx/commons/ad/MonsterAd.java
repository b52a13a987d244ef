/*
 * Holds one ad read from a JSON object sent by the ad service: title, package name, icon, link and
 * developer name. Each field is read with optString, so an absent key gives an empty string
 * instead of an error. MonsterAdLoader builds it, and AppUtils copies it into an AppSuggest.
 */
package com.appsflyer.adx.commons.ad;

import org.json.JSONObject;

/**
 * A house ad for one app, as the ad service describes it.
 */
public class MonsterAd {
    private final String title;
    private final String packageName;
    private final String icon;
    private final String link;
    private final String devName;

    public MonsterAd(JSONObject json) {
        title = json.optString("title");
        packageName = json.optString("packageName");
        icon = json.optString("icon");
        link = json.optString("link");
        devName = json.optString("devName");
    }

    public String getTitle() {
        return title;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getIcon() {
        return icon;
    }

    public String getLink() {
        return link;
    }

    public String getDevName() {
        return devName;
    }
}

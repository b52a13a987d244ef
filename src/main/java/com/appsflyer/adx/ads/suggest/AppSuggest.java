/*
 * Holds the six text fields of one suggested app, fixed at construction. It is Serializable so
 * DetailSuggestAppActivity can receive it as an intent extra. SuggestActivity and AppUtils build
 * it, and both pass the title as the short name too.
 */
package com.appsflyer.adx.ads.suggest;

import java.io.Serializable;

/**
 * An app that the SDK suggests.
 */
public class AppSuggest implements Serializable {
    private final String title;
    private final String packageName;
    private final String appShortName;
    private final String icon;
    private final String link;
    private final String devName;

    /**
     * The argument order is title, package, short name, icon, link, developer; all are plain
     * strings and none is checked.
     */
    public AppSuggest(String title, String packageName, String appShortName, String icon, String link, String devName) {
        this.title = title;
        this.packageName = packageName;
        this.appShortName = appShortName;
        this.icon = icon;
        this.link = link;
        this.devName = devName;
    }

    public String getTitle() {
        return title;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppShortName() {
        return appShortName;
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

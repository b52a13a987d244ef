/*
 * Holds the app's name and package, logs events to logcat under "Analytics" and keeps boolean
 * flags in the default shared preferences, where an absent flag reads false. isRated and
 * canShowRate read the "rated" and "donotshowrate" flags. openStore sets "rated" and then opens
 * the store page, and showMoreApps opens the SDK's list of suggested apps. appName and packageName
 * stay null until init runs.
 */
package com.pelnotra.equalizer.volumebooster;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.appsflyer.adx.ads.suggest.SuggestActivity;

/**
 * The app's name, its event log and its flags (rated, rate dialog shown, updates seen).
 */
public class Analytics {
    public static final String TAG = "Analytics";
    public static String appName;
    public static String packageName;

    public static void init(Context context) {
        appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        packageName = context.getPackageName();
    }

    public static void logEvent(Context context, String category, String value) {
        Log.i(TAG, category + ": " + value);
    }

    public static boolean getFlag(Context context, String name) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(name, false);
    }

    public static void saveFlag(Context context, String name, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(name, value).apply();
    }

    public static boolean isRated(Context context) {
        return getFlag(context, "rated");
    }

    public static boolean canShowRate(Context context) {
        // Inverted: true until the "donotshowrate" flag is saved as true.
        return !getFlag(context, "donotshowrate");
    }

    /** Opens this app's page on the store and counts the app as rated. */
    public static void openStore(Context context) {
        // Saved before startActivity, so the app counts as rated even if no app can open the page.
        saveFlag(context, "rated", true);
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
        context.startActivity(intent);
    }

    public static void showMoreApps(Activity activity) {
        activity.startActivity(new Intent(activity, SuggestActivity.class));
    }
}

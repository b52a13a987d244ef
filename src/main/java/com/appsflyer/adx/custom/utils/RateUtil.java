/*
 * Counts launches in the default shared preferences and, on exactly the n-th launch, asks for a
 * rating unless one was already given. show must run once per launch from an activity. The count
 * rises on every call, so after n it never matches again and the dialog appears at most once.
 * Tapping Rate marks the app rated and opens its store page; Later changes nothing.
 */
package com.appsflyer.adx.custom.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

/**
 * Asks for a rating once, on the n-th launch of an app not yet rated.
 */
public class RateUtil {
    static final String PREF_LAUNCHES = "adx_rate_launches";
    static final String PREF_RATED = "adx_rated";

    public static void show(final Activity activity, int n) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // Example with n = 3: the first and second calls store 1 and 2 and return; the third call
        // stores 3 and shows the dialog.
        int launches = preferences.getInt(PREF_LAUNCHES, 0) + 1;
        preferences.edit().putInt(PREF_LAUNCHES, launches).apply();
        if (launches != n || preferences.getBoolean(PREF_RATED, false)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(activity.getApplicationInfo().loadLabel(activity.getPackageManager()))
                .setMessage("Do you like this app? Please rate it.")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preferences.edit().putBoolean(PREF_RATED, true).apply();
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                    }
                })
                .setNegativeButton("Later", null)
                .show();
    }
}

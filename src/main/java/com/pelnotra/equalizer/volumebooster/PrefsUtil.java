package com.pelnotra.equalizer.volumebooster;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings. The constructor opens them for the static helpers.
 */
public class PrefsUtil {
    public static SharedPreferences preferences;

    public PrefsUtil(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void savePlayMode(int playMode) {
        preferences.edit().putInt("KEY_PLAY_MODE", playMode).apply();
    }
}

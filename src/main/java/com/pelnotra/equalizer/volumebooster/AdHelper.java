package com.pelnotra.equalizer.volumebooster;

import android.app.Activity;

import com.appsflyer.adx.custom.utils.AppUtils;

/**
 * Keeps the ad SDK's full-screen ads off while the app is not on screen.
 */
public class AdHelper {
    public static void pause(Activity activity) {
        AppUtils.appPaused = true;
    }

    public static void resume(Activity activity) {
        AppUtils.appPaused = false;
    }
}

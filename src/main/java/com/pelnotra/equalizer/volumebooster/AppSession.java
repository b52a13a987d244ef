package com.pelnotra.equalizer.volumebooster;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * The current run of the app: where it was installed from, its main-thread handler and the
 * flag that tells whether this version has started before.
 */
public class AppSession {
    public static String channelId;
    public static String campaignId;

    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final String updateKey;
    public boolean paused;

    public AppSession(Context context) {
        this.context = context;
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        updateKey = "update_" + version;
    }

    /** Writes the session's source to the log as the app leaves the screen. */
    public static void flush() {
        Log.i(Analytics.TAG, "session: channel " + channelId + ", campaign " + campaignId);
    }
}

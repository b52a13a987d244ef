package com.appsflyer.adx.commons;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The facts about the device and the app that go with each request to the ad service.
 */
public class DeviceUtils {
    static DeviceUtils instance;
    private final Context context;

    private DeviceUtils(Context context) {
        this.context = context;
    }

    public static synchronized DeviceUtils getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceUtils(context.getApplicationContext());
        }
        return instance;
    }

    /** A new map, free to change, of the app's package and version and the device's facts. */
    public Map<String, String> creatDeviceInfoParams() {
        Map<String, String> params = new HashMap<>();
        params.put("package", context.getPackageName());
        try {
            params.put("app_version", context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            params.put("app_version", "");
        }
        params.put("os_version", Build.VERSION.RELEASE);
        params.put("model", Build.MODEL);
        params.put("language", Locale.getDefault().getLanguage());
        return params;
    }
}

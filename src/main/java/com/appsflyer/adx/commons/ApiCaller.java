package com.appsflyer.adx.commons;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import rx.Observable;

/**
 * Requests to the ad service. The system property adx.api.host (for example
 * "http://127.0.0.1:8080") points them at another host; the path of the given URL stays.
 */
public class ApiCaller {
    public static final String HOST_PROPERTY = "adx.api.host";
    /** The service's address for ads and the app store. */
    public static final String ADS_URL = "https://api.adx-service.example/AI/ads.php";

    /**
     * Requests url with the action, and with the device's facts too when withDeviceInfo is set
     * and DeviceUtils has been set up.
     */
    public static Observable<String> requestUrlWithAction(String url, String action, boolean withDeviceInfo) {
        Map<String, String> params = new HashMap<>();
        if (withDeviceInfo && DeviceUtils.instance != null) {
            params.putAll(DeviceUtils.instance.creatDeviceInfoParams());
        }
        params.put("action", action);
        return request(url, params);
    }

    /** Emits the body of the answer to a GET of url with the params, or an error. */
    public static Observable<String> request(final String url, final Map<String, String> params) {
        return Observable.fromCallable(new Callable<String>() {
            @Override
            public String call() throws IOException {
                StringBuilder query = new StringBuilder();
                for (Map.Entry<String, String> param : params.entrySet()) {
                    query.append(query.length() == 0 ? '?' : '&')
                            .append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                String host = System.getProperty(HOST_PROPERTY);
                String target = host == null ? url : host + new URL(url).getPath();
                HttpURLConnection connection = (HttpURLConnection) new URL(target + query).openConnection();
                try {
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + connection.getResponseCode() + " from " + target);
                    }
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                    return body.toString("UTF-8");
                } finally {
                    connection.disconnect();
                }
            }
        });
    }
}

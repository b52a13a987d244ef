/*
 * Sends an action to one fixed AI endpoint through ApiCaller, returning the response as an
 * Observable string.
 */
package com.appsflyer.adx.custom.api;

import com.appsflyer.adx.commons.ApiCaller;

import rx.Observable;

public class PhotoApi {
    public static Observable<String> requestWithAction(String action) {
        return ApiCaller.requestUrlWithAction("https://api.adx-service.example/AI/aiauto.php", action,false);
    }
}

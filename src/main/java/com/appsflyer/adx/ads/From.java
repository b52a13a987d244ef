/*
 * Where an ad was placed, as LogAdsEvent records it; INAPP is the only value.
 */
package com.appsflyer.adx.ads;

public enum From {
    INAPP
}

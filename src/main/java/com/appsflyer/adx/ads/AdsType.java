/*
 * The kind of ad unit that LogAdsEvent records; BANNER is its only value.
 */
package com.appsflyer.adx.ads;

public enum AdsType {
    BANNER
}

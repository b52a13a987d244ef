/*
 * The ad network that LogAdsEvent names in each log line; WEB is the only value.
 */
package com.appsflyer.adx.ads;

public enum AdNetwork {
    WEB
}

package com.appsflyer.adx.ads;

/**
 * Told by an ad view when its ad fails.
 */
public interface AdListener {
    void onAdError();
}

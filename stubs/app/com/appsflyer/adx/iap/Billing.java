/*
 * STAND-IN for the app store's billing service, which cannot be had here. It answers every
 * purchase and every query as unpaid. Only code among the tests, in this package, may set
 * paid.
 */
package com.appsflyer.adx.iap;

import android.app.Activity;
import android.content.Context;

public class Billing {
    static boolean paid;

    /** Asks the store to sell the product; true when it is paid for. */
    public static boolean purchase(Activity activity, String sku) {
        return paid;
    }

    /** True when the store has a purchase of the product on record. */
    public static boolean isPurchased(Context context, String sku) {
        return paid;
    }
}

/*
 * Sells the one-time purchase that turns off full-screen ads and stores it in the default shared
 * preferences, where AppUtils reads it through isAdsRemoved. The buy button calls record when
 * Billing.purchase returns true and shows a toast otherwise. onCreate also calls record when
 * Billing.isPurchased reports the item is already owned, so an earlier purchase sets the flag
 * again.
 */
package com.appsflyer.adx.iap;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Offers the purchase that removes the full-screen ads. A purchase that billing records turns
 * them off for good.
 */
public class RemoveAdsActivity extends Activity {
    public static final String SKU_REMOVE_ADS = "remove_ads";
    static final String PREF_ADS_REMOVED = "adx_ads_removed";

    /**
     * False until record has run; nothing in this class clears the flag.
     */
    public static boolean isAdsRemoved(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_ADS_REMOVED, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);
        final TextView status = new TextView(this);
        layout.addView(status);
        Button buy = new Button(this);
        buy.setText("Remove ads");
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Billing.purchase(RemoveAdsActivity.this, SKU_REMOVE_ADS)) {
                    record(status);
                } else {
                    Toast.makeText(RemoveAdsActivity.this, "The purchase did not go through.", Toast.LENGTH_LONG).show();
                }
            }
        });
        layout.addView(buy);
        setContentView(layout);
        // Set before the check below, so that record can replace this text for an owner.
        status.setText("Buy once to remove the full-screen ads.");
        if (Billing.isPurchased(this, SKU_REMOVE_ADS)) {
            record(status);
        }
    }

    private void record(TextView status) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PREF_ADS_REMOVED, true).apply();
        status.setText("Ads are removed. Thank you!");
    }
}

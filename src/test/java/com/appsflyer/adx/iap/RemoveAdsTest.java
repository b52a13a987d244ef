/*
 * Checks that the remove-ads offer keeps full-screen ads coming while the purchase fails, and
 * stops them once the static Billing.paid flag lets it succeed. ApiCaller's host property points
 * at an AdServiceStandIn. SdkTest.started must then return a value after the unpaid
 * showFullScreenAds call and null after the paid one.
 */
package com.appsflyer.adx.iap;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import adservice.AdServiceStandIn;

import com.appsflyer.adx.commons.ApiCaller;
import com.appsflyer.adx.custom.utils.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.appsflyer.adx.SdkTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RemoveAdsTest {
    private AdServiceStandIn adService;

    @After
    public void tearDown() {
        // Billing.paid is static, so it is reset here; otherwise a paid state would carry into the
        // next test in the same JVM.
        Billing.paid = false;
        adService.stop();
    }

    @Test
    public void unpaidKeepsTheAdsAndAPaidPurchaseStopsThem() throws Exception {
        adService = new AdServiceStandIn(0);
        System.setProperty(ApiCaller.HOST_PROPERTY, adService.host());
        Context context = RuntimeEnvironment.getApplication();
        // appPaused is static, and a paused activity in another test leaves it true, so it is
        // cleared before the unpaid ad check.
        AppUtils.appPaused = false;

        Activity offer = Robolectric.buildActivity(RemoveAdsActivity.class).setup().get();
        ((ViewGroup) ((ViewGroup) offer.findViewById(android.R.id.content)).getChildAt(0))
                .getChildAt(1).performClick();
        assertEquals("The purchase did not go through.", ShadowToast.getTextOfLatestToast());
        assertFalse(RemoveAdsActivity.isAdsRemoved(context));
        AppUtils.showFullScreenAds(context, "photo");
        assertNotNull(started(3000));

        // No click is needed: with paid set, creating the activity again is enough to make
        // isAdsRemoved true.
        Billing.paid = true;
        Robolectric.buildActivity(RemoveAdsActivity.class).setup();
        assertTrue(RemoveAdsActivity.isAdsRemoved(context));
        AppUtils.showFullScreenAds(context, "photo");
        // A shorter 500 ms wait is enough to check that nothing starts.
        assertNull(started(500));
    }
}

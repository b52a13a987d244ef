/*
 * Triggers a full-screen ad as soon as the view is inflated from XML. The ad placement comes from
 * its tag and a minute value from its content description.
 */
package com.appsflyer.adx.custom.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.appsflyer.adx.custom.utils.AppUtils;

public class ShowAdByHours extends View {

    public ShowAdByHours(Context context) {
        super(context);
    }

    public ShowAdByHours(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        String tag = (String) getTag();

        // The content description must hold an integer; a positive value is passed to AppUtils as
        // a delay in minutes. Zero or a negative value shows the ad immediately instead.
        int delayInMinute = Integer.valueOf(String.valueOf(getContentDescription()));
        if (delayInMinute > 0) {
            AppUtils.ShowAdByHours(context, tag, delayInMinute);
        } else {
            AppUtils.showFullScreenAds(context, tag);
        }
    }
}

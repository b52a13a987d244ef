/*
 * An image view that animates a frame sequence from assets and can open a target screen on click.
 * It is configured entirely from XML. The tag is an asset path pattern with "{num}" as a
 * placeholder, and the content description is a comma-separated list of key=value settings. The
 * constructor parses the settings, loads and starts the frames, and then binds a click handler
 * chosen by the target value.
 */
package com.appsflyer.adx.custom.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import com.appsflyer.adx.ads.game.GameActivity;
import com.appsflyer.adx.ads.suggest.AppDetailRandomActivity;
import com.appsflyer.adx.ads.suggest.SuggestActivity;
import com.appsflyer.adx.commons.LogUtils;
import com.appsflyer.adx.feedback.FeedbackActivity;
import com.appsflyer.adx.iap.RemoveAdsActivity;
import com.appsflyer.adx.ui.ImageViewAnimation;

import java.io.IOException;
import java.io.InputStream;

public class AnimationView extends ImageViewAnimation {
    /**
     * This constructor sets up no frames or click handler; only the XML constructor reads the tag
     * and description.
     */
    public AnimationView(Context context) {
        super(context);
    }

    public AnimationView(final Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Defaults apply when the description omits a key: 200 per frame and 2 frames.
        int interval = 200;
        int numberOfImages = 2;
        String tagOnDemand = (String) getTag();
        String target = null;
        String keyword = null;
        String url = null;

        String contentDescription = (String) getContentDescription();
        boolean hasContentDescription = contentDescription != null && !contentDescription.isEmpty();
        if (hasContentDescription) {
            // For example, "interval=300,image=3,target=app_keyword,keyword=music" gives interval
            // 300, three frames, and a click that opens AppDetailRandomActivity with keyword
            // "music". Entries without "=" and unknown keys are ignored.
            String[] descriptions = contentDescription.split(",");
            for (String description : descriptions) {
                if (description.contains("=")) {
                    String[] s = description.split("=");
                    if (s[0].equals("interval")) {
                        interval = Integer.parseInt(s[1]);
                    }
                    if (s[0].equals("image")) {
                        numberOfImages = Integer.parseInt(s[1]);
                    }
                    if (s[0].equals("target")) {
                        target = s[1];
                    }
                    if (s[0].equals("keyword")) {
                        keyword = s[1];
                    }
                    if (s[0].equals("url")) {
                        url = s[1];
                    }


                }
            }
        }
         // số lượng ảnh trong chuỗi frame
        for (int i = 1; i <= numberOfImages; i++) {
            // With tag "anim/frame_{num}.png" and 3 frames, this tries anim/frame_1.png,
            // anim/frame_2.png and anim/frame_3.png.
            Bitmap bitmapFromAsset = getBitmapFromAsset(context, tagOnDemand.replace("{num}", String.valueOf(i)));
            // nếu đọc được hình thì thêm vào animation
            if (bitmapFromAsset != null) {
                addImage(bitmapFromAsset);
            }
        }
        // thời gian cho mỗi frame
        setInterval(interval);
        launchAnimation();

        if (target != null) {
            // "rate" opens the Play Store listing of the host app through a plain ACTION_VIEW
            // intent.
            if (target.equals("rate")) {
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
                        context.startActivity(intent);
                    }
                });
            } else {
                Class<?> targetActivityClassName = null;
                try {
                    // Short names map to the bundled activities. Any other value is treated as a
                    // fully qualified class name, and if that class cannot be found no click
                    // listener is set.
                    targetActivityClassName = target.equals("store") ? SuggestActivity.class :
                            target.equals("app_keyword") ? AppDetailRandomActivity.class :
                                    target.equals("feedback") ? FeedbackActivity.class :
                                            target.equals("webview") ? GameActivity.class :
                                                    target.equals("buy") ? RemoveAdsActivity.class :
                                                            Class.forName(target);
                    // Copies into effectively final locals so the anonymous click listener can
                    // capture them.
                    Class<?> finalTargetActivityClassName = targetActivityClassName;
                    String finalTarget = target;
                    String finalKeyword = keyword;
                    String finalUrl = url;
                    setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, finalTargetActivityClassName);
                            // Only these two targets get an extra, read under the names "keyword"
                            // and "url" by the started activity.
                            if (finalTarget.equals("app_keyword")) {
                                intent.putExtra("keyword", finalKeyword);
                            }
                            if (finalTarget.equals("webview")) {
                                intent.putExtra("url", finalUrl);
                            }
                            context.startActivity(intent);
                        }
                    });
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } else {
            LogUtils.log("#Target IS NULL");
            LogUtils.log(contentDescription);
        }
    }

    /**
     * Returns null when the asset cannot be opened, so callers can skip missing frames.
     * BitmapFactory may also return null for undecodable data. The stream is closed in every case
     * once it is open.
     */
    public static Bitmap getBitmapFromAsset(Context context, String strName) {
        AssetManager assetManager = context.getAssets();
        InputStream istr;
        try {
            istr = assetManager.open(strName);
            try {
                return BitmapFactory.decodeStream(istr);
            } finally {
                istr.close();
            }
        } catch (IOException e) {
            return null;
        }

    }

}

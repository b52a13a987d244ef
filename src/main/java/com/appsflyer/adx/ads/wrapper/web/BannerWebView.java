/*
 * Shows a web page as a banner with a 16:9 aspect ratio. The ad unit id is used as the URL to
 * load. It comes from the view's content description at construction time or from setAdUnitId.
 * loadAd shows a spinner, creates the event logger and starts loading. The WebViewClient then
 * hides the spinner and logs success when the page finishes. It sends every other link to an
 * external viewer and reports SSL errors to the listener.
 */
package com.appsflyer.adx.ads.wrapper.web;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.appsflyer.adx.ads.AdListener;
import com.appsflyer.adx.ads.AdNetwork;
import com.appsflyer.adx.ads.AdsType;
import com.appsflyer.adx.ads.From;
import com.appsflyer.adx.ads.LogAdsEvent;

public class BannerWebView extends FrameLayout {
    /**
     * Created anew on each loadAd call; onPageFinished calls it, so it must exist before any page
     * finishes loading.
     */
    private LogAdsEvent logAdsEvent;
    private String adUnitId;
    private AdListener adListener;

    private WebView webView;
    private ProgressBar progressBar;
    public BannerWebView(Context context) {
        super(context);
        init();
    }

    public BannerWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        webView = new WebView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        webView.setLayoutParams(params);
        // Enable JavaScript
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the banner's own URL stays inside this view. Any other navigation, such as
                // a tap on an ad link, goes to an ACTION_VIEW intent.
                if (!adUnitId.equals(url)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    // A NEW_TASK flag is needed because the view's context may not be an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                } else {
                    view.loadUrl(url);
                }
                // Returning true in both branches means the WebView never performs the navigation
                // itself.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                logAdsEvent.logRequestSuccess();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default handler cancels the load; the listener is then told the ad failed.
                super.onReceivedSslError(view, handler, error);
                if (adListener != null) {
                    adListener.onAdError();
                }
            }
        });

        addView(webView);

        progressBar = new ProgressBar(getContext());
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressParams.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(progressParams);
        progressBar.setVisibility(GONE);
        addView(progressBar);

        // A content description set in XML becomes the default ad unit; a later setAdUnitId call
        // replaces it.
        if (getContentDescription() != null) {
            adUnitId = getContentDescription().toString();
        }
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        progressBar.setVisibility(VISIBLE);
        // The event logger takes the ad unit that is loaded now.
        logAdsEvent = new LogAdsEvent(getContext(), AdNetwork.WEB, AdsType.BANNER, From.INAPP, adUnitId);
        // Load the URL
        webView.loadUrl(adUnitId);
        logAdsEvent.logLoad();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height is derived from the width alone, so a width of 1080 px gives 1080 * 9 / 16 =
        // 607 px. Any height given by the parent is ignored.
        int height = width * 9 / 16;
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}

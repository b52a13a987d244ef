/*
 * Robolectric tests for the ad screens and views. Each test runs against a fresh ad service, whose
 * host reaches ApiCaller through a system property. Views are built from attribute sets whose tag
 * and content description carry their settings. The tests act on those views and then check which
 * activity was started, using started or startedClass. Looper time is advanced by hand with
 * idleFor, so timed behaviour is checked without real waiting.
 */
package com.appsflyer.adx;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import adservice.AdServiceStandIn;

import com.appsflyer.adx.ads.game.GameActivity;
import com.appsflyer.adx.ads.suggest.AppDetailRandomActivity;
import com.appsflyer.adx.ads.suggest.AppSuggest;
import com.appsflyer.adx.ads.suggest.DetailSuggestAppActivity;
import com.appsflyer.adx.ads.suggest.SuggestActivity;
import com.appsflyer.adx.ads.wrapper.web.BannerWebView;
import com.appsflyer.adx.commons.ApiCaller;
import com.appsflyer.adx.custom.api.PhotoApi;
import com.appsflyer.adx.custom.ui.AnimationView;
import com.appsflyer.adx.custom.ui.ShowAdByHours;
import com.appsflyer.adx.custom.utils.AppUtils;
import com.appsflyer.adx.feedback.FeedbackActivity;
import com.appsflyer.adx.iap.RemoveAdsActivity;
import com.pelnotra.equalizer.volumebooster.Host;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {
    private AdServiceStandIn adService;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        adService = new AdServiceStandIn(0);
        // The host is set before any screen is built, so every request in the test goes to this
        // service.
        System.setProperty(ApiCaller.HOST_PROPERTY, adService.host());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // appPaused is static, and one test sets it to true, so resetting it here keeps that value
        // from leaking into later tests.
        AppUtils.appPaused = false;
    }

    @After
    public void tearDown() {
        adService.stop();
    }

    /**
     * The views under test receive their settings through these two attributes: the tag and the
     * content description.
     */
    static AttributeSet attrs(String tag, String contentDescription) {
        return Robolectric.buildAttributeSet().addAttribute(android.R.attr.tag, tag)
                .addAttribute(android.R.attr.contentDescription, contentDescription).build();
    }

    /**
     * Each call takes the next recorded activity start off Robolectric's queue, so calls in a row
     * see the starts in order. It polls through Host.await and returns null if no start appears
     * before waitMs runs out; with 0 it gives up once the clock passes the deadline.
     */
    public static Intent started(int waitMs) throws InterruptedException {
        final Intent[] intent = new Intent[1];
        long end = System.currentTimeMillis() + waitMs;
        Host.await(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                || System.currentTimeMillis() > end);
        return intent[0];
    }

    static String startedClass(int waitMs) throws InterruptedException {
        Intent intent = started(waitMs);
        // An explicit intent gives its component's class name, an implicit one such as ACTION_VIEW
        // gives its action, and null means nothing started.
        return intent == null ? null : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    private static View child(Activity activity, int index) {
        // Returns the view at index inside the root layout that the activity set as its content.
        return ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
    }

    @Test
    public void animationViewCyclesTheFramesItFindsAndOpensItsTarget() throws Exception {
        // The tag gives the frame path pattern, and the description sets a 150 ms interval, the
        // image count and the click target.
        AnimationView view = new AnimationView(activity, attrs("anim/f{num}.png", "interval=150,image=3,target=store"));
        activity.setContentView(view);
        Bitmap first = ((BitmapDrawable) view.getDrawable()).getBitmap();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(150));
        assertNotSame(first, ((BitmapDrawable) view.getDrawable()).getBitmap());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(150));
        // After a second interval the very same first bitmap is back, so the animation has wrapped
        // around.
        assertSame(first, ((BitmapDrawable) view.getDrawable()).getBitmap());
        AnimationView plain = new AnimationView(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.tag, "anim/f{num}.png").build());
        assertNotNull(plain.getDrawable());

        // Targets and expected screens pair up by index. A null entry marks the rate target, which
        // opens an ACTION_VIEW intent whose link ends with the app's package id, instead of a
        // class.
        String[] targets = {"store", "app_keyword,keyword=music", "feedback", "webview,url=https://games.example/play",
                "buy", "com.appsflyer.adx.feedback.FeedbackActivity", "rate"};
        Class<?>[] opened = {SuggestActivity.class, AppDetailRandomActivity.class, FeedbackActivity.class,
                GameActivity.class, RemoveAdsActivity.class, FeedbackActivity.class, null};
        Intent[] intents = new Intent[targets.length];
        for (int i = 0; i < targets.length; i++) {
            new AnimationView(activity, attrs("anim/f{num}.png", "target=" + targets[i])).performClick();
            intents[i] = started(0);
            assertEquals(opened[i] == null ? Intent.ACTION_VIEW : opened[i].getName(), opened[i] == null
                    ? intents[i].getAction() : intents[i].getComponent().getClassName());
        }
        // Values after the first comma of a target arrive as intent extras, as the keyword and url
        // checks show.
        assertEquals("music", intents[1].getStringExtra("keyword"));
        assertEquals("https://games.example/play", intents[3].getStringExtra("url"));
        assertTrue(intents[6].getDataString().endsWith("id=" + activity.getPackageName()));
    }

    @Test
    public void showAdByHoursWaitsItsMinutesAndZeroShowsAtOnce() throws Exception {
        // With a delay of 5 minutes, nothing starts within 300 ms of real time. Idling the main
        // looper through 5 minutes of fake time then lets the ad open.
        new ShowAdByHours(activity, attrs("music", "5"));
        assertNull(started(300));
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(5));
        Intent ad = started(3000);
        assertEquals("Night Radio", ((AppSuggest) ad.getSerializableExtra("app_suggest")).getTitle());

        new ShowAdByHours(activity, attrs("photo", "0"));
        assertEquals(DetailSuggestAppActivity.class.getName(), startedClass(3000));

        // While the app counts as paused, even a zero delay starts nothing within 500 ms.
        AppUtils.appPaused = true;
        new ShowAdByHours(activity, attrs("photo", "0"));
        assertNull(started(500));
    }

    @Test
    public void bannerLoadsItsAdUnitAndTellsOfErrors() throws Exception {
        // The content description is the ad unit address. The banner's first child is its WebView,
        // and its second child is shown while the page loads.
        BannerWebView banner = new BannerWebView(activity, attrs(null, "https://ads.example/banner"));
        final int[] errors = {0};
        banner.setAdListener(() -> errors[0]++);
        banner.loadAd();
        WebView web = (WebView) banner.getChildAt(0);
        assertEquals(View.VISIBLE, banner.getChildAt(1).getVisibility());
        assertEquals("https://ads.example/banner", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageFinished(web, "https://ads.example/banner");
        assertEquals(View.GONE, banner.getChildAt(1).getVisibility());
        assertEquals(2, ShadowLog.getLogsForTag("adx").stream().filter(l -> l.msg.endsWith("unit=https://ads.example/banner")).count());

        // A link that the page follows is handed to an outside activity, with that address as its
        // data, and an SSL error reaches the listener once.
        client.shouldOverrideUrlLoading(web, "https://other.example/");
        assertEquals("https://other.example/", started(0).getDataString());
        client.onReceivedSslError(web, ReflectionHelpers.callConstructor(SslErrorHandler.class), null);
        assertEquals(1, errors[0]);

        // At an exact width of 320 the banner measures 180 high, which is 320 × 9 / 16.
        banner.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), 0);
        assertEquals(180, banner.getMeasuredHeight());
    }

    @Test
    public void photoApiEmitsTheAnswerForItsActionOrAnError() throws Exception {
        // toBlocking().single() waits for the one emitted answer. The store action yields a JSON
        // array of 3 items, and an unknown action fails with an exception whose message contains
        // HTTP 400.
        assertEquals(3, new JSONArray(PhotoApi.requestWithAction("store").toBlocking().single()).length());
        try {
            PhotoApi.requestWithAction("unknown").toBlocking().single();
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("HTTP 400"));
        }
    }

    /**
     * setup() runs the activity through create, start and resume with the keyword extra, so it
     * fetches right away.
     */
    private ActivityController<AppDetailRandomActivity> random(String keyword) {
        return Robolectric.buildActivity(AppDetailRandomActivity.class,
                new Intent(activity, AppDetailRandomActivity.class).putExtra("keyword", keyword)).setup();
    }

    @Test
    public void appDetailRandomLoadsCachesAndFallsBackToTheCache() throws Exception {
        ActivityController<AppDetailRandomActivity> first = random("photo");
        Intent detail = started(3000);
        assertEquals("Photo Frame Studio", ((AppSuggest) detail.getSerializableExtra("app_suggest")).getTitle());
        assertTrue(first.get().isFinishing());

        // With the service stopped, the same keyword is answered from what the first run cached,
        // so the detail screen starts with no wait.
        adService.stop();
        ActivityController<AppDetailRandomActivity> cached = random("photo");
        assertEquals(DetailSuggestAppActivity.class.getName(), startedClass(0));
        assertTrue(cached.get().isFinishing());

        // A keyword that has neither an answer nor a cache makes the screen finish without
        // starting anything.
        ActivityController<AppDetailRandomActivity> failed = random("nothing");
        Host.await(() -> failed.get().isFinishing());
        assertTrue(failed.get().isFinishing());
        assertNull(started(0));
    }

    @Test
    public void sdkScreensDoTheirPart() throws Exception {
        AppSuggest app = new AppSuggest("Bass Tuner", "com.example.basstuner", "Bass Tuner", "", "https://apps.example/basstuner", "Example Audio");
        Activity detail = Robolectric.buildActivity(DetailSuggestAppActivity.class,
                new Intent().putExtra("app_suggest", app)).setup().get();
        // Child 1 shows the text passed last to AppSuggest, and clicking child 2 opens the app's
        // link.
        assertEquals("Example Audio", ((TextView) child(detail, 1)).getText().toString());
        child(detail, 2).performClick();
        assertEquals("https://apps.example/basstuner", started(0).getDataString());

        Activity store = Robolectric.buildActivity(SuggestActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) store.findViewById(android.R.id.content)).getChildAt(0);
        // The store list fills asynchronously, so the test waits for its 3 rows before clicking
        // row 1.
        Host.await(() -> list.getCount() == 3);
        list.performItemClick(null, 1, 1);
        assertEquals(DetailSuggestAppActivity.class.getName(), startedClass(0));

        Activity game = Robolectric.buildActivity(GameActivity.class,
                new Intent().putExtra("url", "https://games.example/play")).setup().get();
        assertEquals("https://games.example/play", shadowOf((WebView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl());

        Activity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) child(feedback, 0)).setText("More bass, please");
        child(feedback, 1).performClick();
        // The send button starts a wrapper intent that carries the mail intent in EXTRA_INTENT,
        // the way a chooser does, and the typed text becomes EXTRA_TEXT.
        Intent email = started(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("More bass, please", email.getStringExtra(Intent.EXTRA_TEXT));
    }
}

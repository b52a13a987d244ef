/*
 * Runs a launch in real time, taking turns between real sleeps and idling the main looper so the
 * splash and the player's background work can post back. It prints the tab, song, song count,
 * times and progress three times: at launch, after the splash, and after Play plus 30 s. The
 * activity and the ad service are both shut down at the end.
 */
package com.pelnotra.equalizer.volumebooster.main;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import adservice.AdServiceStandIn;

import com.appsflyer.adx.commons.ApiCaller;
import com.pelnotra.equalizer.volumebooster.Host;
import com.pelnotra.equalizer.volumebooster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric as the launcher would, after doing the host's part (a few songs,
 * the player service, the ad service stand-in), and prints what the main screen shows. No test:
 * surefire's default run leaves it out; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        AdServiceStandIn adService = new AdServiceStandIn(0);
        System.setProperty(ApiCaller.HOST_PROPERTY, adService.host());
        Host.addSongs("Morning Walk", 185000, "City Lights", 242000, "Slow River", 201000);
        Host.bindPlayer();

        ActivityController<MainAppActivity> controller = Robolectric.buildActivity(MainAppActivity.class).setup();
        MainAppActivity activity = controller.get();
        View splash = activity.findViewById(R.id.layoutSplash);
        print(activity, "launched; splash " + (splash.getVisibility() == View.VISIBLE ? "showing" : "gone"));
        // Waits at most 50 × 100 ms = 5 s for the splash to hide. The splash work sleeps off the
        // main looper, so only real time lets it finish and post back.
        for (int i = 0; i < 50 && splash.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        print(activity, "splash " + (splash.getVisibility() == View.VISIBLE ? "showing" : "gone"));

        activity.findViewById(R.id.btnPlayPause).performClick();
        // The real sleeps around the 30 s clock advance let background threads start and report,
        // and the last idle runs what they posted.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        print(activity, "after Play and 30 s");

        controller.pause().stop().destroy();
        adService.stop();
    }

    private static void print(MainAppActivity activity, String when) {
        System.out.println("== " + when);
        System.out.println("tab:   " + text(activity, R.id.tvTabName));
        System.out.println("song:  " + text(activity, R.id.tvSongName) + " (" + activity.songList.size() + " songs)");
        System.out.println("time:  " + text(activity, R.id.tvSongCurrentTime) + " / " + text(activity, R.id.tvSongTotalTime)
                + ", progress " + activity.progressBar.getProgress() + "%");
    }

    private static CharSequence text(MainAppActivity activity, int id) {
        // The id must name a TextView on the main screen, or the cast fails.
        return ((TextView) activity.findViewById(id)).getText();
    }
}

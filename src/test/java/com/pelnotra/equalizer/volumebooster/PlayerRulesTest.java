/*
 * Checks the player's rules through MusicBinder over three songs (180, 240 and 200 s), scanned and
 * refreshed before each test. Tests move currentIndex on the service's application, then read
 * position and state back from the binder and the service's media player. The main looper's clock
 * drives the player's position.
 */
package com.pelnotra.equalizer.volumebooster;

import android.content.Context;

import com.pelnotra.equalizer.volumebooster.service.PlayerMusicService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {
    private PlayerMusicService service;
    private MusicBinder binder;

    @Before
    public void setUp() {
        Host.addSongs("Alpha", 180000, "Beta", 240000, "Gamma", 200000);
        service = Host.bindPlayer();
        service.application.scanSongs();
        binder = (MusicBinder) service.onBind(null);
        binder.refresh();
    }

    @Test
    public void nextFollowsThePlayMode() {
        // From the last of three songs, mode 1 wraps to 0 and mode 3 stays on 0. Mode 2 never
        // picks the song it is on, checked over 20 steps.
        service.application.currentIndex = 2;
        binder.setPlayMode(1);
        binder.next();
        assertEquals(0, binder.getCurrentIndex());
        binder.setPlayMode(3);
        binder.next();
        assertEquals(0, binder.getCurrentIndex());
        binder.setPlayMode(2);
        for (int i = 0; i < 20; i++) {
            int before = binder.getCurrentIndex();
            binder.next();
            assertNotEquals(before, binder.getCurrentIndex());
        }
        assertTrue(service.player.isPlaying());
    }

    @Test
    public void playResumesTheLoadedSongOrStartsTheCurrentOne() {
        binder.play();
        // Advancing the clock 10 s moves the position, and pause then play resumes from there.
        // Play after changing currentIndex starts song 1 near 0. The three play() calls yield two
        // mainapp.service.play broadcasts.
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        binder.pause();
        binder.play();
        assertTrue(binder.getPosition() >= 10000);
        service.application.currentIndex = 1;
        binder.play();
        assertTrue(binder.getPosition() < 1000);
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "mainapp.service.play".equals(i.getAction())).count());
    }

    @Test
    public void seekTakesAPercentOfTheSong() {
        // 50 percent of Alpha's 180000 ms is 90000 ms, and seeking also starts playback.
        binder.seekTo(50);
        shadowOf(getMainLooper()).idle();
        assertEquals(90000, binder.getPosition());
        assertTrue(service.player.isPlaying());
    }

    @Test
    public void emptyLibraryGivesNoSongs() {
        // With no songs, next() must return without throwing and leave the position at 0.
        Host.SONGS.clear();
        service.application.scanSongs();
        binder.refresh();
        assertFalse(binder.hasSongs());
        binder.next();
        assertEquals(0, binder.getPosition());
    }

    @Test
    public void formatTimeIsMinutesAndSeconds() {
        assertEquals("00:00", FontUtil.formatTime(0));
        assertEquals("01:00", FontUtil.formatTime(60000));
        // 3599999 ms is 59 min 59.999 s; the fraction is dropped, not rounded up to 60:00.
        assertEquals("59:59", FontUtil.formatTime(3599999));
    }

    @Test
    public void rateFlags() {
        Context context = RuntimeEnvironment.getApplication();
        // On fresh preferences the rate prompt may show; the donotshowrate flag blocks it and the
        // rated flag marks it done.
        assertTrue(Analytics.canShowRate(context) && !Analytics.isRated(context));
        Analytics.saveFlag(context, "donotshowrate", true);
        assertFalse(Analytics.canShowRate(context));
        Analytics.saveFlag(context, "rated", true);
        assertTrue(Analytics.isRated(context));
    }
}

/*
 * Drives the five pages of MainAppActivity's pager and its level meters, each test on a fresh
 * activity with one 180 s song and a bound player. page() moves the pager and returns the attached
 * fragment of the matching class. bars() collects a page's SeekBars in layout order, and drag()
 * delivers a user-made progress change. The tests then read the effect objects each page holds.
 * Pages are 0 Visualizer, 1 Mode, 2 Boost, 3 Equalizer and 4 Effect.
 */
package com.pelnotra.equalizer.volumebooster;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import com.pelnotra.equalizer.volumebooster.main.MainAppActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVisualizer;

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    private ActivityController<MainAppActivity> controller;
    private MainAppActivity activity;

    @Before
    public void launch() {
        Host.addSongs("Alpha", 180000);
        Host.bindPlayer();
        controller = Robolectric.buildActivity(MainAppActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void close() {
        // Some tests destroy the activity themselves, so close() only tears down one still alive.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T page(int index) {
        activity.viewPager.setCurrentItem(index);
        // Idling the main looper lets the fragment manager attach the selected page before the
        // search.
        shadowOf(getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // The adapter built with null only serves to name the fragment class at that index;
            // the instance returned is the one the manager holds.
            if (fragment.getClass() == new TabPagerAdapter(null).getItem(index).getClass()) {
                return (T) fragment;
            }
        }
        throw new AssertionError("no page " + index);
    }

    private static List<SeekBar> bars(View page) {
        List<SeekBar> bars = new ArrayList<>();
        // Only direct children are scanned, so list order follows layout order; on the equalizer
        // page bar i is band i.
        for (int i = 0; i < ((ViewGroup) page).getChildCount(); i++) {
            if (((ViewGroup) page).getChildAt(i) instanceof SeekBar) {
                bars.add((SeekBar) ((ViewGroup) page).getChildAt(i));
            }
        }
        return bars;
    }

    private static void drag(SeekBar bar, int value) {
        bar.setProgress(value);
        // setProgress alone reports fromUser false, so the listener is called with true. Passing
        // getProgress() hands on the value after the bar has clamped it, which is why 5000 on an
        // equalizer bar reads as its maximum.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, bar.getProgress(), true);
    }

    @Test
    public void visualizerDrawsTheLevels() {
        View view = page(0).getView();
        // Pausing first keeps the meters from overwriting the levels set below while the view
        // draws.
        controller.pause();
        view.layout(0, 0, 300, 160);
        activity.leftLevel = 8;
        activity.rightLevel = 16;
        MainAppActivity.volumeScale = 0.25f;
        final List<Float> tops = new ArrayList<>();
        // The canvas records only each rectangle's top, in drawing order, for a 300 by 160 view
        // with levels 8 and 16 and volume scale 0.25.
        view.draw(new Canvas() {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                tops.add(top);
            }
        });
        assertEquals(List.of(80f, 120f, 0f), tops);
    }

    @Test
    public void modePageAppliesThePickedPreset() {
        TabPagerAdapter.ModePage page = page(1);
        ListView list = (ListView) page.getView();
        // There is one row per preset in Host.DeviceEqualizer (three), and picking row 2 both
        // checks it and applies preset 2.
        assertEquals(Host.DeviceEqualizer.PRESETS.length, list.getCount());
        list.performItemClick(null, 2, 2);
        assertEquals(2, list.getCheckedItemPosition());
        assertEquals(2, page.equalizer.getCurrentPreset());
    }

    @Test
    public void boostPageSetsTheVolumeFollowsTheKeysAndDrivesTheLoudness() {
        TabPagerAdapter.BoostPage page = page(2);
        List<SeekBar> bars = bars(page.getView());
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Bar 0 sets the music stream volume. After an outside change to 7, the mode.bc.action
        // broadcast makes the bar follow.
        drag(bars.get(0), 3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        activity.sendBroadcast(new Intent("mode.bc.action"));
        shadowOf(getMainLooper()).idle();
        assertEquals(7, bars.get(0).getProgress());
        // Bar 1 feeds the loudness enhancer's target gain, here 1200.
        drag(bars.get(1), 1200);
        assertEquals(1200f, page.enhancer.getTargetGain(), 0f);
    }

    @Test
    public void equalizerPageSetsEachBandWithinItsRange() {
        TabPagerAdapter.EqualizerPage page = page(3);
        List<SeekBar> bars = bars(page.getView());
        assertEquals(5, bars.size());
        // 5000 is beyond the bar's maximum, so band 4 lands at the top of DeviceEqualizer's
        // -1500..1500 millibel range, and 0 puts band 0 at the bottom.
        drag(bars.get(4), 5000);
        drag(bars.get(0), 0);
        assertEquals(1500, page.equalizer.getBandLevel((short) 4));
        assertEquals(-1500, page.equalizer.getBandLevel((short) 0));
    }

    @Test
    public void effectPageSetsBassBoostAndVirtualizerStrength() {
        TabPagerAdapter.EffectPage page = page(4);
        List<SeekBar> bars = bars(page.getView());
        // Bar 0 drives bass boost strength and bar 1 virtualizer strength; both start at 0 through
        // DeviceEffects.
        drag(bars.get(0), 700);
        drag(bars.get(1), 300);
        assertEquals(700, page.bassBoost.getRoundedStrength());
        assertEquals(300, page.virtualizer.getRoundedStrength());
    }

    @Test
    public void metersShowTheFftLevelsAndStopOnPause() throws Exception {
        assertEquals(0f, activity.leftLevel, 0f);
        // A 512-byte FFT with one bin at 100 and one at -50 should give about 12 for the left
        // meter and 6 for the right. The levels arrive asynchronously, so the test waits up to 5 s
        // for the left one to pass 11.5.
        final byte[] fft = new byte[512];
        fft[10] = 100;
        fft[300] = -50;
        ShadowVisualizer visualizer = shadowOf(AudioAnalyzer.visualizer);
        visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] out) {
                System.arraycopy(fft, 0, out, 0, out.length);
                return 0;
            }
        });
        visualizer.triggerDataCapture();
        Host.await(() -> activity.leftLevel > 11.5);
        assertEquals(12f, activity.leftLevel, 1f);
        assertEquals(6f, activity.rightLevel, 1f);

        // After pause, a capture with the loud bin cleared must leave the left level where it was;
        // the sleeps give background work time to act on it.
        controller.pause();
        Thread.sleep(100);
        fft[10] = 0;
        visualizer.triggerDataCapture();
        Thread.sleep(200);
        float paused = activity.leftLevel;
        assertTrue(paused > 11);
        // On resume the zeroed data is read, and the left level drops below 1.
        controller.resume();
        Host.await(() -> activity.leftLevel < 1);
        assertFalse(activity.leftLevel >= 1);
    }
}

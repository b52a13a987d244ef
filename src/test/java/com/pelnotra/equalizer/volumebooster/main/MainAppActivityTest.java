/*
 * Drives MainAppActivity through its main screen as a user would: pager arrows and menu, play
 * controls and progress bar, play mode, playlist, sliding menu, back key with rating prompts,
 * volume keys and the lifecycle. Each test calls launch() itself, so a test can launch twice and
 * see what the first launch saved. close() tears down whatever is still alive. click() and back()
 * idle the main looper after acting, and Host.await covers work that reports from other threads.
 */
package com.pelnotra.equalizer.volumebooster.main;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.appsflyer.adx.ads.suggest.SuggestActivity;
import com.appsflyer.adx.custom.utils.AppUtils;
import com.pelnotra.equalizer.volumebooster.Analytics;
import com.pelnotra.equalizer.volumebooster.Host;
import com.pelnotra.equalizer.volumebooster.MainMenuDialog;
import com.pelnotra.equalizer.volumebooster.PlaylistDialog;
import com.pelnotra.equalizer.volumebooster.PrefsUtil;
import com.pelnotra.equalizer.volumebooster.PrivacyPolicyActivity;
import com.pelnotra.equalizer.volumebooster.R;
import com.pelnotra.equalizer.volumebooster.UpdateThread;
import com.pelnotra.equalizer.volumebooster.service.PlayerMusicService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainAppActivityTest {
    private ActivityController<MainAppActivity> controller;
    private MainAppActivity activity;
    private PlayerMusicService service;

    private void launch() {
        // Gamma is only 2 s long, so a test can play it to its end with a few seconds of clock.
        Host.addSongs("Alpha", 180000, "Beta", 240000, "Gamma", 2000);
        service = Host.bindPlayer();
        controller = Robolectric.buildActivity(MainAppActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void close() {
        // pauseResumeAndDestroyDoTheirChores destroys the activity itself, so it is only destroyed
        // here when still alive.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int icon(int id) {
        // Icons are compared by the resource the drawable was created from, so a test can tell
        // play from pause or shuffle from repeat.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private boolean overlay() {
        return activity.findViewById(R.id.viewDarkBg).getVisibility() == View.VISIBLE;
    }

    private static ListView list(Dialog dialog) {
        // A dialog's list is taken as the first child of its content view.
        return (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    private Intent nextStarted() {
        // Each call takes the next started intent off the shadow's queue, so successive calls see
        // successive starts.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private void back() {
        // Calls onKeyDown directly, so the activity's own back handling runs.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void launchShowsSplashThenBoostPageWithTheLibraryScanned() throws Exception {
        // The splashes of the earlier tests' launches still sleep in the shared serial executor.
        ShadowPausedAsyncTask.overrideExecutor(java.util.concurrent.Executors.newSingleThreadExecutor());
        launch();
        final View splash = activity.findViewById(R.id.layoutSplash);
        // Right after setup the splash still shows, the pager opens on page 2 (Boost), the library
        // is already scanned and the service reports ready. The splash must then hide within
        // Host.await's 5 s.
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(2, activity.viewPager.getCurrentItem());
        assertEquals("Boost", text(R.id.tvTabName));
        assertEquals(3, activity.songList.size());
        assertTrue(PlayerMusicService.serviceReady);
        Host.await(() -> splash.getVisibility() == View.GONE);
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void arrowsWrapOverFivePagesAndDisableAtTheEnds() {
        launch();
        // From page 2, two right clicks reach the last page, 4, where the right arrow shows
        // disabled. A click still wraps to page 0, which disables the left arrow, and left from 0
        // wraps back to 4. Setting the page directly also updates the tab name and the arrows.
        click(R.id.btnRight);
        click(R.id.btnRight);
        assertEquals("Effect", text(R.id.tvTabName));
        assertFalse(activity.findViewById(R.id.btnRight).isEnabled());
        assertEquals(R.drawable.main_btn_right_disable, icon(R.id.btnRight));
        click(R.id.btnRight);
        assertEquals("Visualizer", text(R.id.tvTabName));
        assertFalse(activity.findViewById(R.id.btnLeft).isEnabled());
        click(R.id.btnLeft);
        assertEquals(4, activity.viewPager.getCurrentItem());
        activity.viewPager.setCurrentItem(1);
        assertEquals("Mode", text(R.id.tvTabName));
        assertTrue(activity.findViewById(R.id.btnLeft).isEnabled());
    }

    @Test
    public void mainMenuMovesThePagerAndClearsTheOverlay() {
        launch();
        // The menu dialog opens with the dark overlay and page 2 checked. Picking row 3 moves to
        // Equalizer, closes the dialog and hides the overlay.
        click(R.id.btnMainMenu);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MainMenuDialog && dialog.isShowing());
        assertTrue(overlay());
        assertEquals(2, list(dialog).getCheckedItemPosition());
        list(dialog).performItemClick(null, 3, 3);
        shadowOf(getMainLooper()).idle();
        assertEquals("Equalizer", text(R.id.tvTabName));
        assertFalse(dialog.isShowing());
        assertFalse(overlay());
    }

    @Test
    public void playPauseNextSeekAndTheNextSongAtTheEnd() throws Exception {
        launch();
        click(R.id.btnPlayPause);
        assertEquals("Alpha", text(R.id.tvSongName));
        assertEquals(R.drawable.main_btn_pause, icon(R.id.btnPlayPause));
        // 90 s of clock into Alpha's 180 s gives 50 percent and 01:30 of 03:00. The bar updates
        // asynchronously, hence the wait.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(90));
        Host.await(() -> activity.progressBar.getProgress() == 50);
        assertEquals(50, activity.progressBar.getProgress());
        assertEquals("01:30", text(R.id.tvSongCurrentTime));
        assertEquals("03:00", text(R.id.tvSongTotalTime));

        click(R.id.btnPlayPause);
        assertFalse(service.player.isPlaying());
        assertEquals(R.drawable.main_btn_play, icon(R.id.btnPlayPause));

        // Next, while paused, both loads Beta and starts it playing.
        click(R.id.btnNext);
        assertEquals("Beta", text(R.id.tvSongName));
        assertTrue(service.player.isPlaying());

        // 25 percent of Beta's 240 s shows 01:00 while dragging. The player only seeks when the
        // touch ends, to 60000 ms.
        activity.progressBar.setProgress(25);
        assertEquals("01:00", text(R.id.tvSongCurrentTime));
        shadowOf(activity.progressBar).getOnSeekBarChangeListener().onStopTrackingTouch(activity.progressBar);
        shadowOf(getMainLooper()).idle();
        assertEquals(60000, service.player.getCurrentPosition());

        click(R.id.btnNext);
        assertEquals("Gamma", text(R.id.tvSongName));
        // Gamma lasts 2 s, so 3 s of clock ends it, and playback moves on, wrapping from the last
        // song to Alpha.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        Host.await(() -> "Alpha".equals(text(R.id.tvSongName)));
        assertEquals("Alpha", text(R.id.tvSongName));
    }

    @Test
    public void playModeCyclesIsSavedAndComesBackWithTheLastSong() {
        launch();
        // Next first moves to Beta (index 1). Play-mode clicks cycle shuffle (2), repeat one (3),
        // then repeat all. The mode is held in the static field and saved in preferences under
        // KEY_PLAY_MODE.
        click(R.id.btnNext);
        click(R.id.btnPlayMode);
        assertEquals(R.drawable.main_btn_shuffle, icon(R.id.btnPlayMode));
        assertEquals(2, PlayerMusicService.playMode);
        click(R.id.btnPlayMode);
        assertEquals(R.drawable.main_btn_repeat_one, icon(R.id.btnPlayMode));
        assertEquals(3, PrefsUtil.preferences.getInt("KEY_PLAY_MODE", 0));
        // Under repeat one, next stays on Beta.
        click(R.id.btnNext);
        assertEquals("Beta", text(R.id.tvSongName));
        controller.pause().stop().destroy();

        // The second launch restores repeat one and index 1 from what the first saved.
        launch();
        assertEquals(R.drawable.main_btn_repeat_one, icon(R.id.btnPlayMode));
        assertEquals(3, PlayerMusicService.playMode);
        assertEquals(1, activity.application.currentIndex);
        click(R.id.btnPlayMode);
        assertEquals(R.drawable.main_btn_repeat_all, icon(R.id.btnPlayMode));
    }

    @Test
    public void playlistPlaysThePickedSong() {
        launch();
        // Tapping the song name opens a PlaylistDialog. After btnList, the latest dialog lists the
        // three songs, and picking row 2 plays Gamma and hides the overlay.
        click(R.id.song_name_screen);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PlaylistDialog);
        click(R.id.btnList);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(3, list(dialog).getCount());
        list(dialog).performItemClick(null, 2, 2);
        shadowOf(getMainLooper()).idle();
        assertEquals("Gamma", text(R.id.tvSongName));
        assertTrue(activity.playing && service.player.isPlaying());
        assertFalse(overlay());
    }

    @Test
    public void slidingMenuItemsDoTheirPart() {
        launch();
        click(R.id.btnSlidingMenu);
        assertTrue(activity.slidingMenu.isMenuShowing() && overlay());
        // Back closes an open sliding menu and its overlay.
        back();
        assertFalse(activity.slidingMenu.isMenuShowing() || overlay());

        // The arrays pair each menu item with what it must start: an activity class name, or the
        // chooser action when the intent has no component.
        int[] items = {R.id.layoutMore, R.id.layoutShare, R.id.layoutFeedback, R.id.layoutPolicy};
        String[] started = {SuggestActivity.class.getName(), Intent.ACTION_CHOOSER, Intent.ACTION_CHOOSER,
                PrivacyPolicyActivity.class.getName()};
        for (int i = 0; i < items.length; i++) {
            click(R.id.btnSlidingMenu);
            click(items[i]);
            Intent intent = nextStarted();
            assertEquals(started[i], intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction());
            assertFalse(activity.slidingMenu.isMenuShowing());
        }
        assertEquals("Thanks for your feedback!", ShadowToast.getTextOfLatestToast());

        // With Alpha playing, removing it from the library and rescanning leaves two songs, shows
        // Gamma as the current song and toasts when the scan ends.
        click(R.id.btnPlayPause);
        Host.SONGS.remove(0);
        click(R.id.btnSlidingMenu);
        click(R.id.layoutScan);
        assertEquals(2, activity.songList.size());
        assertEquals("Gamma", text(R.id.tvSongName));
        assertEquals("Scan finished", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backAsksForARatingOnceThenGoesHome() {
        launch();
        // The first back asks for a rating. Three stars closes the stars dialog and logs the
        // rating, but does not mark the app rated.
        back();
        Dialog rate = ShadowDialog.getLatestDialog();
        rate.findViewById(R.id.rate_yes).performClick();
        Dialog stars = ShadowDialog.getLatestDialog();
        ((RatingBar) stars.findViewById(R.id.rate_starbar)).setRating(3);
        assertFalse(stars.isShowing());
        assertTrue(ShadowLog.getLogsForTag(Analytics.TAG).stream().anyMatch(l -> l.msg.equals("rate: 3stars")));
        assertFalse(Analytics.isRated(activity));

        // The next back does not ask again and starts the home screen.
        back();
        Intent home = nextStarted();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        // With donotshowrate cleared, five stars marks the app rated and starts a view intent.
        Analytics.saveFlag(activity, "donotshowrate", false);
        back();
        ShadowDialog.getLatestDialog().findViewById(R.id.rate_yes).performClick();
        ((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.rate_starbar)).setRating(5);
        assertTrue(Analytics.isRated(activity));
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());

        // With both flags cleared, answering no (rete_no) leads to a feedback dialog whose yes
        // starts a chooser.
        Analytics.saveFlag(activity, "rated", false);
        Analytics.saveFlag(activity, "donotshowrate", false);
        back();
        ShadowDialog.getLatestDialog().findViewById(R.id.rete_no).performClick();
        Dialog feedback = ShadowDialog.getLatestDialog();
        assertEquals("Sorry to hear that.", ((TextView) feedback.findViewById(R.id.rate_title1)).getText().toString());
        feedback.findViewById(R.id.rate_yes).performClick();
        assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());
    }

    @Test
    public void volumeKeysStepTheMusicVolumeWithinRange() {
        launch();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Two steps up from max - 1 stop at max, and two steps down from 1 stop at 0. The keys
        // also send mode.bc.action, the broadcast the boost page follows.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max - 1, 0);
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null);
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "mode.bc.action".equals(i.getAction())));
    }

    @Test
    public void pauseResumeAndDestroyDoTheirChores() throws Exception {
        launch();
        // After next (index 1), pausing must end every UpdateThread within 5 s, set appPaused,
        // save index 1 under KEY_CURRENT_INDEX and log a session line starting with channel -1.
        click(R.id.btnNext);
        controller.pause();
        Host.await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof UpdateThread));
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof UpdateThread));
        assertTrue(AppUtils.appPaused);
        assertEquals(1, android.preference.PreferenceManager.getDefaultSharedPreferences(activity).getInt("KEY_CURRENT_INDEX", 0));
        assertTrue(ShadowLog.getLogsForTag(Analytics.TAG).stream().anyMatch(l -> l.msg.startsWith("session: channel -1")));
        controller.resume();
        assertFalse(AppUtils.appPaused);
        // Destroying sets the update_1.0 flag, unregisters the mainapp.service.play receiver and
        // lets progressThread finish within a second.
        controller.pause().stop().destroy();
        assertTrue(Analytics.getFlag(activity, "update_1.0"));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(r -> r.intentFilter.hasAction("mainapp.service.play")));
        activity.progressThread.join(1000);
        assertFalse(activity.progressThread.isAlive());
    }

    @Test
    public void secondLaunchAsksForARating() {
        launch();
        // Only the second launch in the test brings up an alert dialog, and it is showing.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        controller.pause().stop().destroy();
        launch();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}

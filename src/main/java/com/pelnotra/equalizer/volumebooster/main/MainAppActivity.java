/*
 * Main player screen that binds to PlayerMusicService and drives playback through the returned
 * MusicBinder. It also shows pager tabs at positions 0 to 4, a song progress bar, left and right
 * level meters and a sliding side menu. A background ProgressThread polls the binder's position
 * every 250 ms and posts what code 32 to uiHandler; ProgressCallback then updates the bar and time
 * labels and calls next() when the remaining time stalls near the end. startAnalysis runs when the
 * service connects and on every onResume, building an AudioAnalyzer and an UpdateThread, while
 * updateLevels turns FFT data into smoothed meter levels and the static volumeScale. Play, next
 * and seek start the progress thread on first use, and onDestroy ends it by clearing
 * playbackActive before unbinding.
 */
package com.pelnotra.equalizer.volumebooster.main;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.adx.custom.utils.RateUtil;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.pelnotra.equalizer.volumebooster.AdHelper;
import com.pelnotra.equalizer.volumebooster.Analytics;
import com.pelnotra.equalizer.volumebooster.AppSession;
import com.pelnotra.equalizer.volumebooster.AudioAnalyzer;
import com.pelnotra.equalizer.volumebooster.FontUtil;
import com.pelnotra.equalizer.volumebooster.MainMenuDialog;
import com.pelnotra.equalizer.volumebooster.MusicBinder;
import com.pelnotra.equalizer.volumebooster.PlaylistDialog;
import com.pelnotra.equalizer.volumebooster.PrefsUtil;
import com.pelnotra.equalizer.volumebooster.PrivacyPolicyActivity;
import com.pelnotra.equalizer.volumebooster.R;
import com.pelnotra.equalizer.volumebooster.Song;
import com.pelnotra.equalizer.volumebooster.TabPagerAdapter;
import com.pelnotra.equalizer.volumebooster.UpdateThread;
import com.pelnotra.equalizer.volumebooster.service.PlayerMusicApplication;
import com.pelnotra.equalizer.volumebooster.service.PlayerMusicService;

import java.util.ArrayList;

public class MainAppActivity extends AppCompatActivity {
    private TextView leftLabel;
    /**
     * Left level meter; updateLevels sets its value and redrawHandler invalidates it, at most once
     * every 35 ms.
     */
    DrawingSeekBar leftBar;
    private TextView rightLabel;
    DrawingSeekBar rightBar;
    /**
     * Pager for the tab fragments; the navigation buttons, the tab title and the menu dialog all
     * read its current item in the range 0 to 4.
     */
    public CustomViewPager viewPager;
    private TextView tabNameText;
    private TabPagerAdapter pagerAdapter;
    private ImageButton slidingMenuButton;
    private ImageButton leftButton;
    private ImageButton rightButton;
    private ImageButton menuButton;
    private TextView songNameText;
    SeekBar progressBar;
    private TextView totalTimeText;
    TextView currentTimeText;
    private ImageButton playModeButton;
    private ImageButton listButton;
    public ImageButton playPauseButton;
    private ImageButton nextButton;

    SlidingMenu slidingMenu;

    private View darkBackground;

    private TextView titleText;
    private LinearLayout moreLayout;
    private TextView moreText;
    private LinearLayout shareLayout;
    private TextView shareText;
    private LinearLayout feedbackLayout;
    private TextView feedbackText;
    private LinearLayout policyLayout;
    private TextView policyText;
    private LinearLayout scanLayout;
    private TextView scanText;

    /**
     * Replaced by application.songs after every scan; it is indexed only through
     * application.currentIndex, which handlers reset to 0 when it is at or past the list size.
     */
    public ArrayList<Song> songList;

    /**
     * Set when the service connects and cleared to null on disconnect; it is static, so it
     * outlives this activity instance.
     */
    public static MusicBinder musicBinder;
    /**
     * Recomputed on each updateLevels call from the meter levels and the cached stream volume,
     * with a floor of 0.05.
     */
    public static float volumeScale;

    /**
     * Set once the progress thread has been started by play, next or a finished seek, so a second
     * thread is never created.
     */
    public boolean threadStarted;

    private Handler.Callback progressCallback;
    private Handler uiHandler;

    private ServiceConn serviceConnection;
    public Intent serviceIntent;

    public PlayerMusicApplication application;

    /**
     * Loop condition of ProgressThread; onDestroy sets it to false, and the thread stops at its
     * next check, at most one 250 ms sleep later.
     */
    public boolean playbackActive;
    public ProgressThread progressThread;

    /**
     * Whether the UI believes a song is playing; ProgressThread posts progress updates only while
     * it is true.
     */
    public boolean playing;

    /**
     * Position written by ProgressThread from the binder and read by ProgressCallback on the UI
     * thread.
     */
    private int playPosition;

    private BroadcastReceiver songReceiver;
    private IntentFilter receiverFilter;
    /**
     * Remaining time seen on the previous progress tick; -1 after an auto-advance, so the next
     * tick always counts as a change.
     */
    private long lastRemaining;

    /**
     * Left and right levels are each averaged with their previous value, which smooths the meters
     * over successive updateLevels calls.
     */
    public float leftLevel;
    public float prevLeftLevel;
    public float rightLevel;
    public float prevRightLevel;

    public AudioManager audioManager;

    /**
     * Spectrum buffer from the analyzer; updateLevels reads indices 0 to 255 for the left level
     * and 256 to 511 for the right.
     */
    private int[] fftData;

    private Handler redrawHandler;
    /**
     * Timestamps used by redrawHandler to limit meter invalidation to gaps of more than 35 ms.
     */
    long lastFrameTime;
    long lastInvalidateTime;

    private UpdateThread updateThread;

    private PrefsUtil prefs;
    private AppSession appSession;

    /**
     * True while the user drags the progress bar, so ProgressThread stops overwriting playPosition
     * with the binder's position.
     */
    boolean seeking = false;

    /**
     * Play mode 1, 2 or 3; the play mode button cycles through them and each value selects its own
     * icon.
     */
    int playMode;

    MainMenuDialog menuDialog;
    PlaylistDialog playlistDialog;

    private AudioAnalyzer analyzer;
    /**
     * Loop flag inside updateLevels; it becomes true once one pass succeeds and is reset to false
     * before the method returns.
     */
    private boolean analysisReady = false;

    /**
     * -1 means not read yet; the volume keys and updateLevels fill both values from the music
     * stream when they first get the AudioManager.
     */
    private int currentVolume = -1;
    private int maxVolume = -1;

    /**
     * Refreshes the song title whenever the service broadcasts its play action; it is registered
     * in onCreate and unregistered in onDestroy.
     */
    final class SongReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only this action is in receiverFilter, yet the check keeps other intents from
            // touching the song list.
            if ("mainapp.service.play".equals(intent.getAction())) {
                songNameText.setText(songList.get(application.currentIndex).title);
            }
        }

    }

    /**
     * Handles the connection to PlayerMusicService begun by bindService in onCreate.
     */
    final class ServiceConn implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            musicBinder = (MusicBinder) service;

            // Rescans before taking the list, so songList and the binder's state both come from
            // the same scan.
            application.scanSongs();
            songList = application.songs;

            musicBinder.refresh();
            // Copies the binder's index, the readiness flag and the saved play mode into the
            // service's static fields.
            PlayerMusicService.currentIndex = musicBinder.getCurrentIndex();
            PlayerMusicService.serviceReady = true;
            PlayerMusicService.playMode = playMode;

            // Analysis starts only once the binder exists; onResume calls startAnalysis as well,
            // and each call stops the previous update thread first.
            startAnalysis();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Handlers that use musicBinder will see null from here until the service reconnects.
            musicBinder = null;
        }

    }

    /**
     * Runs on the main thread because uiHandler is created in onCreate; it converts the polled
     * position into the bar's percent and the time labels.
     */
    final class ProgressCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            int progress = 0;
            if (songList != null && songList.size() != 0) {
                // 32 is the what code ProgressThread sends; no other message is handled here.
                if (msg.what == 32) {
                    // The list can shrink after a rescan, so an index at or past its end is reset
                    // to the first song.
                    if (application.currentIndex >= songList.size()) {
                        application.currentIndex = 0;
                    }

                    // Negative positions are treated as 0 before the percent and label are
                    // computed.
                    playPosition = playPosition < 0 ? 0 : playPosition;
                    long duration = songList.get(application.currentIndex).duration;
                    // Percent of the song played, e.g. position 90000 of duration 180000 gives
                    // 9000000 / 180000 = 50; any result outside 0 to 100 falls back to 0.
                    progress = (int) (playPosition * 100 / duration);
                    if (progress > 100 || progress < 0) {
                        progress = 0;
                    }

                    progressBar.setProgress(progress);
                    currentTimeText.setText(FontUtil.formatTime(playPosition));
                    totalTimeText.setText(FontUtil.formatTime(duration));
                    // skip to the next song once the remaining time stalls near the end
                    long remainingTime = duration - playPosition;
                    // Trace: the first tick stores the remaining time; any change is stored again;
                    // two equal ticks below 250, or a negative remaining, call next(). For
                    // example, remaining 120 on two ticks in a row advances.
                    if (lastRemaining == 0 && remainingTime != 0) {
                        lastRemaining = remainingTime;
                    } else if (lastRemaining != remainingTime) {
                        lastRemaining = remainingTime;
                    } else if (((lastRemaining == remainingTime) && (lastRemaining < 250))
                              || (remainingTime < 0)) {
                        // After an auto-advance lastRemaining is set to -1, so the next song's
                        // first reading never matches it.
                        musicBinder.next();
                        lastRemaining = -1;
                    } else if (lastRemaining - 250 < 250) {
                        musicBinder.next();
                        lastRemaining = -1;
                    }

                }
            }

            // Returning false tells Handler to go on to its own handleMessage, which does nothing
            // for a plain Handler.
            return false;
        }

    }

    /**
     * Background poller: every 250 ms it reads the binder's position unless the user is seeking,
     * and while playing it asks the UI thread to redraw progress.
     */
    public final class ProgressThread extends Thread {

        @Override
        public void run() {
            while (playbackActive) {
                // While seeking, playPosition is left alone so the bar's label follows the user's
                // drag rather than the player.
                if (!seeking) {
                    playPosition = musicBinder.getPosition();
                    // The position is read even when paused, but no UI message is posted until
                    // playing is true again.
                    if (playing) {
                        uiHandler.sendEmptyMessage(32);
                    }
                }

                try {
                    // Sets the polling rate; ProgressCallback's 250 and 500 ms stall thresholds
                    // match this interval.
                    Thread.sleep(250);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                super.run();
            }
        }
    }

    /**
     * Shows the splash layout, waits 3 seconds on a background thread and then hides it on the UI
     * thread.
     */
    final class SplashTask extends AsyncTask<Void, Void, Void> {

        private Void waitSplash() {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return waitSplash();
        }

        @Override
        protected void onPostExecute(Void result) {
            // GONE also removes the splash from layout, so the views below it take the space.
            MainAppActivity.this.findViewById(R.id.layoutSplash).setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            View splash = MainAppActivity.this.findViewById(R.id.layoutSplash);
            splash.setVisibility(View.VISIBLE);
            // Setting even a null click listener makes the view clickable, so the splash absorbs
            // taps instead of passing them to the controls beneath.
            splash.setOnClickListener(null);
        }

    }

    /**
     * Greys out the arrow at either end of the tab range; at an end only that side's button is
     * changed, and the middle tabs enable both.
     */
    final void updateNavButtons() {
        if (viewPager.getCurrentItem() <= 0) {
            leftButton.setEnabled(false);
            leftButton.setImageResource(R.drawable.main_btn_left_disable);
        } else if (viewPager.getCurrentItem() >= 4) {
            rightButton.setEnabled(false);
            rightButton.setImageResource(R.drawable.main_btn_right_disable);
        } else {
            leftButton.setEnabled(true);
            rightButton.setEnabled(true);
            leftButton.setImageResource(R.drawable.main_btn_left);
            rightButton.setImageResource(R.drawable.main_btn_right);
        }
    }

    /**
     * Maps play modes 1, 2 and 3 to their icons; any other value leaves the current icon
     * unchanged.
     */
    final void updatePlayModeIcon() {
        if (playMode == 1) {
            playModeButton.setImageResource(R.drawable.main_btn_repeat_all);
        } else if (playMode == 2) {
            playModeButton.setImageResource(R.drawable.main_btn_shuffle);
        } else if (playMode == 3) {
            playModeButton.setImageResource(R.drawable.main_btn_repeat_one);
        }
    }

    /**
     * Chooses the title string from the pager's current item; indices outside 0 to 4 keep the old
     * title.
     */
    final void updateTabTitle() {
        int index = viewPager.getCurrentItem();
        if (index == 3) {
            tabNameText.setText(R.string.main_equalizer);
        } else if (index == 4) {
            tabNameText.setText(R.string.main_effect);
        } else if (index == 1) {
            tabNameText.setText(R.string.main_mode);
        } else if (index == 0) {
            tabNameText.setText(R.string.main_visualizer);
        } else if (index == 2) {
            tabNameText.setText(R.string.main_boost);
        }
    }

    /**
     * Builds a new analyzer and update thread on every call, ending the thread before. It also
     * computes one set of levels right away.
     */
    private void startAnalysis() {
        // The old thread is told to stop by its flag only, without a join, before it is replaced.
        if (updateThread != null) {
            updateThread.running = false;
        }
        // Analyzer built with size 512, which matches the 0 to 511 range of fftData that
        // updateLevels reads.
        analyzer = new AudioAnalyzer(512);
        analyzer.start();
        // Produces one set of levels at once, so the meters and volumeScale have values before the
        // update thread runs.
        updateLevels();
        updateThread = new UpdateThread(this);
        updateThread.running = true;
        updateThread.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainapp);

        RateUtil.show(this, 2);

        // Clears the window background, so only the activity's layout paints the screen.
        getWindow().setBackgroundDrawable(null);

        AppSession.channelId = "-1";
        AppSession.campaignId = "-1";
        Analytics.init(this);

        appSession  = new AppSession(this);

        // Splash shows right after setContentView, because onPreExecute runs on this thread before
        // the 3 second wait.
        new SplashTask().execute();

        prefs = new PrefsUtil(this);

        slidingMenuButton = (ImageButton)findViewById(R.id.btnSlidingMenu);
        slidingMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingMenu.toggle();
            }
        });

        tabNameText = (TextView)findViewById(R.id.tvTabName);
        tabNameText.setTypeface(FontUtil.getTypeface(this));

        leftButton = (ImageButton)findViewById(R.id.btnLeft);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back from the first tab wraps to tab 4.
                int num = viewPager.getCurrentItem() - 1;
                if (num < 0) {
                    num = 4;
                }
                viewPager.setCurrentItem(num);
            }
        });

        rightButton = (ImageButton) findViewById(R.id.btnRight);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going forward from tab 4 wraps to tab 0.
                int num = viewPager.getCurrentItem() + 1;
                if (num == 5) {
                    num = 0;
                }
                viewPager.setCurrentItem(num);
            }
        });

        menuButton = (ImageButton) findViewById(R.id.btnMainMenu);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog receives the current tab index, and the dark overlay goes up behind
                // it.
                menuDialog = new MainMenuDialog(MainAppActivity.this,
                        viewPager.getCurrentItem());
                menuDialog.show();
                setDarkOverlay(true);
            }
        });

        viewPager = (CustomViewPager)findViewById(R.id.vPager);
        viewPager.setCanScroll(true);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // The screen opens on tab 2, whose title is set by updateTabTitle further down.
        viewPager.setCurrentItem(2);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // A new page changes both the title and the arrow states.
                updateTabTitle();
                updateNavButtons();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Arrows are refreshed on every scroll state change as well, so they match the
                // page once a swipe settles.
                updateNavButtons();
            }

        });
        updateNavButtons();

        songNameText = (TextView)findViewById(R.id.tvSongName);
        songNameText.setTypeface(FontUtil.getTypeface(this));

        leftLabel = (TextView)findViewById(R.id.tvL);
        leftLabel.setTypeface(FontUtil.getTypeface(this));
        rightLabel = (TextView)findViewById(R.id.tvR);
        rightLabel.setTypeface(FontUtil.getTypeface(this));

        leftBar = (DrawingSeekBar)findViewById(R.id.dsbL);
        rightBar = (DrawingSeekBar)findViewById(R.id.dsbR);

        playModeButton = (ImageButton)findViewById(R.id.btnPlayMode);
        // Cycles play mode 1 to 2 to 3 to 1, saves the new value, updates the icon and passes it
        // to the service through the binder.
        playModeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (playMode == 1) {
                    playMode = 2;
                    PrefsUtil.savePlayMode(2);
                } else if (playMode == 2) {
                    playMode = 3;
                    PrefsUtil.savePlayMode(3);
                } else if (playMode == 3) {
                    playMode = 1;
                    PrefsUtil.savePlayMode(1);
                }

                updatePlayModeIcon();
                musicBinder.setPlayMode(playMode);
            }

        });

        // Restores the saved mode at startup, defaulting to 1; onServiceConnected later copies it
        // into PlayerMusicService.playMode.
        playMode = PrefsUtil.preferences.getInt("KEY_PLAY_MODE", 1);
        updatePlayModeIcon();

        listButton = (ImageButton)findViewById(R.id.btnList);
        listButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                playlistDialog = new PlaylistDialog(MainAppActivity.this);
                playlistDialog.show();
                setDarkOverlay(true);
            }

        });
        // Tapping the song name area opens the same playlist dialog as the list button.
        findViewById(R.id.song_name_screen).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                playlistDialog = new PlaylistDialog(MainAppActivity.this);
                playlistDialog.show();
                setDarkOverlay(true);
            }

        });

        playPauseButton = (ImageButton)findViewById(R.id.btnPlayPause);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no songs, the button can only pause a song already playing; it never starts
                // playback.
                if (songList == null || songList.size() == 0) {
                    if (playing) {
                        musicBinder.pause();
                        playPauseButton.setImageResource(R.drawable.main_btn_play);
                        playing = false;
                    }
                } else {
                    // The progress thread is started on first use rather than in onCreate.
                    if (!threadStarted) {
                        playbackActive = true;
                        progressThread = new ProgressThread();
                        progressThread.start();
                        threadStarted = true;
                    }

                    // Toggles between play and pause, keeping the icon and the playing flag in
                    // step with the command sent to the binder.
                    if (playing) {
                        musicBinder.pause();
                        playPauseButton.setImageResource(R.drawable.main_btn_play);
                        playing = false;
                    } else {
                        musicBinder.play();
                        playPauseButton.setImageResource(R.drawable.main_btn_pause);
                        playing = true;
                    }
                }
            }
        });

        nextButton = (ImageButton)findViewById(R.id.btnNext);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no songs, pressing next does nothing.
                if (songList == null || songList.size() == 0) {
                } else {
                    if (!threadStarted) {
                        playbackActive = true;
                        progressThread = new ProgressThread();
                        progressThread.start();
                        threadStarted = true;
                    }
                    // Advancing always counts as playing, so the pause icon is shown.
                    musicBinder.next();
                    playPauseButton.setImageResource(R.drawable.main_btn_pause);
                    playing = true;
                }
            }
        });

        currentTimeText = (TextView)findViewById(R.id.tvSongCurrentTime);
        currentTimeText.setTypeface(FontUtil.getTypeface(this));

        progressBar = (SeekBar)findViewById(R.id.sbProgress);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (songList == null || songList.size() == 0) {
                    currentTimeText.setText("00:00");
                } else {
                    if (application.currentIndex >= songList.size()) {
                        application.currentIndex = 0;
                    }

                    long duration = songList.get(application.currentIndex).duration;
                    if (progress > 100 || progress < 0) {
                        progress = 0;
                    }
                    float fraction = (progress * 1.0f) / progressBar.getMax();
                    long time = (long) (duration * fraction);
                    currentTimeText.setText(FontUtil.formatTime(time));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Freezes position polling while the finger is on the bar.
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek is applied only when songs exist; the drag then ends by sending the
                // bar's progress value to seekTo and marking playback as playing.
                if (songList == null || songList.size() == 0) {

                } else {
                    if (application.currentIndex >= songList.size()) {
                        application.currentIndex = 0;
                    }

                    seeking = false;
                    // seekTo receives the bar's progress value as it stands, not a position in
                    // milliseconds.
                    musicBinder.seekTo(seekBar.getProgress());
                    playPauseButton.setImageResource(R.drawable.main_btn_pause);
                    playing = true;

                    // A seek before any play or next also starts the progress thread.
                    if (!threadStarted) {
                        playbackActive = true;
                        progressThread = new ProgressThread();
                        progressThread.start();
                        threadStarted = true;
                    }
                }
            }
        });

        totalTimeText = (TextView)findViewById(R.id.tvSongTotalTime);
        totalTimeText.setTypeface(FontUtil.getTypeface(this));

        darkBackground = findViewById(R.id.viewDarkBg);
        darkBackground.setVisibility(View.INVISIBLE);

        updateTabTitle();

        // The listeners above read application only when they fire, which is after onCreate has
        // returned and this field is set.
        application = (PlayerMusicApplication) getApplication();
        progressCallback = new ProgressCallback();
        // A Handler created here is tied to the main looper, so ProgressCallback may touch views
        // even though ProgressThread sends the messages.
        uiHandler = new Handler(progressCallback);

        serviceIntent = new Intent(this, PlayerMusicService.class);
        serviceConnection = new ServiceConn();
        // BIND_AUTO_CREATE creates the service if needed; ServiceConn finishes setup once the
        // binder arrives.
        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);

        songReceiver = new SongReceiver();
        receiverFilter = new IntentFilter();
        receiverFilter.addAction("mainapp.service.play");
        // Registered here and unregistered in onDestroy, so the two calls stay paired over the
        // activity's life.
        registerReceiver(songReceiver, receiverFilter);

        // Meter repaint throttle: updateLevels posts message 0 here, and invalidation runs on the
        // main thread.
        redrawHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                lastFrameTime = System.currentTimeMillis();
                // Messages at 0, 20 and 40 ms after a redraw invalidate only at 40 ms, because 20
                // is not more than 35; that caps the meters at about 28 redraws a second.
                if ((lastFrameTime - lastInvalidateTime) > 35) {
                    lastInvalidateTime = lastFrameTime;

                    leftBar.invalidate();
                    rightBar.invalidate();
                }
            }
        };

        slidingMenu = new SlidingMenu(this);

        slidingMenu.setTouchModeAbove(2);
        slidingMenu.setBehindScrollScale(0.75f);
        slidingMenu.setShadowDrawable(R.drawable.sliding_shadow);
        slidingMenu.setShadowWidth((int) (getResources().getDisplayMetrics().widthPixels * 0.25f));
        slidingMenu.setFadeDegree(0.35f);
        slidingMenu.setBehindOffsetRes(R.dimen.sliding_offset);
        // The menu is attached after its scroll, shadow and offset settings are set, and before
        // its mode, content and listeners.
        slidingMenu.attachToActivity(MainAppActivity.this, 1);
        slidingMenu.setMode(SlidingMenu.LEFT);
        slidingMenu.setMenu(R.layout.sliding_view);
        // Opening and closing the side menu raises and lowers the shared dark overlay.
        slidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                setDarkOverlay(true);
            }
        });
        slidingMenu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
            @Override
            public void onClose() {
                setDarkOverlay(false);
            }
        });

        titleText = (TextView)findViewById(R.id.tvTitle);
        titleText.setTypeface(FontUtil.getTypeface(this));

        moreText = (TextView)findViewById(R.id.tvMore);
        moreText.setTypeface(FontUtil.getTypeface(this));
        shareText = (TextView)findViewById(R.id.tvShare);
        shareText.setTypeface(FontUtil.getTypeface(this));
        feedbackText = (TextView)findViewById(R.id.tvFeedback);
        feedbackText.setTypeface(FontUtil.getTypeface(this));
        policyText = (TextView)findViewById(R.id.tvPolicy);
        policyText.setTypeface(FontUtil.getTypeface(this));
        scanText = (TextView)findViewById(R.id.tvScan);
        scanText.setTypeface(FontUtil.getTypeface(this));
        moreLayout = (LinearLayout)findViewById(R.id.layoutMore);
        moreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.showMoreApps(MainAppActivity.this);
                slidingMenu.toggle();
            }
        });
        shareLayout = (LinearLayout)findViewById(R.id.layoutShare);
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a plain-text share with the recommend string and the store page address
                // from Analytics.packageName; any exception is dropped so the menu still closes.
                try {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, Analytics.appName);
                    String shareBody = "\n"
                            + getString(R.string.recommend_to_friends) + "\n\n";
                    shareBody += ("https://play.google.com/store/apps/details?id="
                            + Analytics.packageName + " \n\n");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                    startActivity(Intent.createChooser(sharingIntent,
                            getString(R.string.choose_one)));
                } catch (Exception e) {
                }

                slidingMenu.toggle();
            }
        });
        feedbackLayout = (LinearLayout)findViewById(R.id.layoutFeedback);
        feedbackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens an email chooser with the feedback address, the app name as subject and a
                // prefilled body, then shows a thank-you toast.
                Intent email = new Intent(Intent.ACTION_SEND);
                email.setType("text/email");
                email.putExtra(Intent.EXTRA_EMAIL, new String[] {
                        "feedback@app.example"
                });
                email.putExtra(Intent.EXTRA_SUBJECT, Analytics.appName);
                email.putExtra(Intent.EXTRA_TEXT, "Feedback for " + Analytics.appName + ":");
                startActivity(Intent.createChooser(email, "Feedback:"));

                Toast.makeText(MainAppActivity.this,
                        getString(R.string.msg_feedback_toast),
                        Toast.LENGTH_LONG).show();

                slidingMenu.toggle();
            }
        });
        policyLayout = (LinearLayout)findViewById(R.id.layoutPolicy);
        policyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MainAppActivity.this, PrivacyPolicyActivity.class);
                startActivity(i);

                slidingMenu.toggle();
            }
        });
        scanLayout = (LinearLayout)findViewById(R.id.layoutScan);
        scanLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(MainAppActivity.this, R.string.scanning_songs,
                        Toast.LENGTH_SHORT).show();

                // Remembers the current song's path, so after the rescan the code can tell whether
                // the same song still sits at the current index.
                String path = "";

                if (songList != null && songList.size() > 0
                        && application.currentIndex < songList.size()) {
                    path = songList.get(application.currentIndex).path;
                }

                application.scanSongs();
                songList = application.songs;

                musicBinder.refresh();

                // If the index is now out of range, or points to a song with a different path, the
                // binder advances, but only when it reports songs. For example, index 3 in a list
                // that shrank to two songs triggers next().
                if (songList != null) {
                    if (application.currentIndex >= songList.size()) {
                        if (musicBinder.hasSongs()) {
                            musicBinder.next();
                        }
                    } else {
                        String newpath = songList.get(application.currentIndex).path;
                        if (!newpath.equals(path)) {
                            if (musicBinder.hasSongs()) {
                                musicBinder.next();
                            }
                        }
                    }
                }

                Toast.makeText(MainAppActivity.this, R.string.scanning_done,
                        Toast.LENGTH_SHORT).show();

                slidingMenu.toggle();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Drops pending messages with these what codes from the session handler, so none run after
        // the activity is gone.
        int[] messages = {0, 1, 2, 3, 4, 11, 12, 13, 5, 14, 6};
        for (int i = 0; i < messages.length; i++) {
            appSession.handler.removeMessages(messages[i]);
        }
        // Runs only once for each update key: the flag is saved, then an event logs the value of
        // the stored uupted flag.
        if (!Analytics.getFlag(appSession.context, appSession.updateKey)) {
            Analytics.saveFlag(appSession.context, appSession.updateKey, true);
            Analytics.logEvent(appSession.context, "updateok", "" + Analytics.getFlag(appSession.context, "uupted"));
        }

        // Stops ProgressThread's loop before the receiver and service connection are released.
        playbackActive = false;
        unregisterReceiver(songReceiver);
        // Pairs with bindService in onCreate.
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back first closes an open side menu; otherwise it shows the rate prompt or goes
                // to the home screen.
                if (slidingMenu.isMenuShowing()) {
                    slidingMenu.toggle();
                } else {
                    // The donotshowrate flag is saved before the dialog shows, so it is set
                    // whichever button the user picks.
                    if (!Analytics.isRated(this) && Analytics.canShowRate(this)) {
                            Analytics.saveFlag(this, "donotshowrate", true);
                            // Rate prompt: yes opens the star dialog below; the no button opens a
                            // feedback prompt built from the same layout.
                            final Dialog dialog = new Dialog(MainAppActivity.this, R.style.dialog);
                            LayoutInflater inflater = (LayoutInflater) MainAppActivity.this
                                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            LinearLayout rateView = (LinearLayout) inflater.inflate(R.layout.music_rateapp,
                                    null);
                            ((TextView)rateView.findViewById(R.id.rate_title1)).setText(R.string.rate_title1);
                            ((TextView)rateView.findViewById(R.id.rate_title1)).setTypeface(FontUtil.getTitleTypeface(MainAppActivity.this));
                            ((TextView)rateView.findViewById(R.id.rate_title2)).setText(R.string.rate_title2);
                            ((TextView)rateView.findViewById(R.id.rate_title2)).setTypeface(FontUtil.getTitleTypeface(MainAppActivity.this));

                            ((TextView)rateView.findViewById(R.id.rate_yes_tv)).setText(R.string.rate_ok);
                            ((TextView)rateView.findViewById(R.id.rate_yes_tv)).setTypeface(FontUtil.getTitleTypeface(MainAppActivity.this));
                            rateView.findViewById(R.id.rate_yes)
                                    .setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                            // Star dialog: any rating change logs an event and
                                            // closes it; the no-thanks button closes it with its
                                            // own event.
                                            final Dialog dialogRate = new Dialog(
                                                    MainAppActivity.this, R.style.dialog);
                                            LayoutInflater inflater = (LayoutInflater) MainAppActivity.this
                                                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                            LinearLayout starView = (LinearLayout) inflater
                                                    .inflate(R.layout.music_rate_star,
                                                            null);
                                            ((TextView)starView.findViewById(R.id.rate_title2))
                                                    .setTypeface(FontUtil.getTitleTypeface(MainAppActivity.this));
                                            ((RatingBar)starView.findViewById(R.id.rate_starbar))
                                                    .setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

                                                        @Override
                                                        public void onRatingChanged(
                                                                RatingBar ratingBar, float rating,
                                                                boolean fromUser) {
                                                            // Ratings above 4.0 log 5stars and open the store;
                                                            // any other rating logs its whole part, e.g. 3.0
                                                            // logs 3stars.
                                                            int nums = (int) rating;
                                                            if (ratingBar.getRating() > 4.0)
                                                            {
                                                                Analytics.logEvent(MainAppActivity.this, "rate", "5stars");
                                                                Toast.makeText(MainAppActivity.this, R.string.rate_on_play, Toast.LENGTH_LONG).show();
                                                                Analytics.openStore(MainAppActivity.this);
                                                            } else
                                                            {
                                                                Analytics.logEvent(MainAppActivity.this, "rate", nums + "stars");
                                                                Toast.makeText(MainAppActivity.this, R.string.rate_tanks_rate, Toast.LENGTH_LONG).show();
                                                            }
                                                            dialogRate.dismiss();
                                                        }
                                                    });
                                            ((TextView)starView.findViewById(R.id.rate_star_no))
                                                    .setTypeface(FontUtil.getTitleTypeface(MainAppActivity.this));
                                            starView.findViewById(R.id.rate_star_no)
                                                    .setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            dialogRate.dismiss();
                                                            Analytics.logEvent(MainAppActivity.this, "rate", "no_thanks");
                                                        }
                                                    });

                                            dialogRate.setContentView(starView);
                                            dialogRate.setCanceledOnTouchOutside(true);
                                            // Set after setCanceledOnTouchOutside, so the back key
                                            // does not cancel this dialog.
                                            dialogRate.setCancelable(false);
                                            dialogRate.show();
                                        }
                                    });
                            ((TextView)rateView.findViewById(R.id.rate_cancel_tv)).setTypeface(FontUtil.getTitleTypeface(MainAppActivity.this));
                            ((TextView)rateView.findViewById(R.id.rate_cancel_tv)).setText(R.string.rete_no);
                            rateView.findViewById(R.id.rete_no)
                                    .setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Logs sendfeedback, then shows the feedback prompt
                                            // whose yes button sends the same email intent as the
                                            // side menu's feedback item.
                                            dialog.dismiss();
                                            Analytics.logEvent(MainAppActivity.this, "rate", "sendfeedback");
                                            final Dialog feedbackDialog = new Dialog(MainAppActivity.this, R.style.dialog);
                                            LayoutInflater inflater = (LayoutInflater) MainAppActivity.this
                                                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                            LinearLayout feedbackView = (LinearLayout) inflater.inflate(R.layout.music_rateapp,
                                                    null);
                                            ((TextView)feedbackView.findViewById(R.id.rate_title1)).setText(R.string.rate_feedback_title1);
                                            ((TextView)feedbackView.findViewById(R.id.rate_title1)).setTypeface(FontUtil.getTitleTypeface(MainAppActivity.this));
                                            ((TextView)feedbackView.findViewById(R.id.rate_title2)).setText(R.string.rate_feedback_title2);
                                            ((TextView)feedbackView.findViewById(R.id.rate_title2)).setTypeface(FontUtil.getTitleTypeface(MainAppActivity.this));

                                            ((TextView)feedbackView.findViewById(R.id.rate_yes_tv)).setText(R.string.rate_feedback_ok);
                                            ((TextView)feedbackView.findViewById(R.id.rate_yes_tv)).setTypeface(FontUtil.getTitleTypeface(MainAppActivity.this));
                                            feedbackView.findViewById(R.id.rate_yes)
                                                    .setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            feedbackDialog.dismiss();
                                                            Intent email = new Intent(Intent.ACTION_SEND);
                                                            email.setType("text/email");
                                                            email.putExtra(Intent.EXTRA_EMAIL, new String[] {
                                                                    "feedback@app.example"
                                                            });
                                                            email.putExtra(Intent.EXTRA_SUBJECT, Analytics.appName);
                                                            email.putExtra(Intent.EXTRA_TEXT, "Feedback for " + Analytics.appName + ":");
                                                            startActivity(Intent.createChooser(email, "Feedback:"));
                                                            Toast.makeText(MainAppActivity.this, MainAppActivity.this.getString(R.string.msg_feedback_toast), Toast.LENGTH_LONG).show();
                                                        }
                                                    });
                                            ((TextView)feedbackView.findViewById(R.id.rate_cancel_tv)).setTypeface(FontUtil.getTitleTypeface(MainAppActivity.this));
                                            ((TextView)feedbackView.findViewById(R.id.rate_cancel_tv)).setText(R.string.rate_feedback_no);
                                            feedbackView.findViewById(R.id.rete_no)
                                                    .setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            feedbackDialog.dismiss();
                                                        }
                                                    });
                                            feedbackDialog.setContentView(feedbackView);
                                            feedbackDialog.setCanceledOnTouchOutside(true);
                                            feedbackDialog.setCancelable(false);
                                            feedbackDialog.show();
                                        }
                                    });
                            dialog.setContentView(rateView);
                            dialog.setCanceledOnTouchOutside(true);
                            dialog.setCancelable(false);
                            dialog.show(); 
                    } else {
                        // The home intent puts the app in the background without finishing this
                        // activity, so the service binding and threads stay alive.
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        startActivity(intent);
                    }
                }

                // Back is always consumed, so the default finish behaviour never runs.
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                // The AudioManager is fetched on first use; the initial volume read inside only
                // fills values still at -1.
                if (audioManager == null) {
                    audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                    if (currentVolume == -1 || maxVolume == -1) {
                        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    }
                }

                // Max and current are read again on every press, so changes made elsewhere are
                // picked up; e.g. current 15 of max 15 stays 15.
                maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                currentVolume += 1;
                if (currentVolume > maxVolume) {
                    currentVolume = maxVolume;
                }

                // Flags 0 sets the music stream without showing the system volume panel.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
                // Announces the volume change with this action on every key press, even when the
                // volume is already at a limit.
                sendBroadcast(new Intent("mode.bc.action"));

                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (audioManager == null) {
                    audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                    if (currentVolume == -1 || maxVolume == -1) {
                        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    }
                }

                // Current is read fresh, lowered by one and held at 0 or above.
                currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                currentVolume -= 1;
                if (currentVolume < 0) {
                    currentVolume = 0;
                }

                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
                sendBroadcast(new Intent("mode.bc.action"));

                return true;
        }

        // Keys other than back and the two volume keys get the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Ads and the session are paused and flushed after the superclass's onPause.
        AdHelper.pause(this);
        AppSession.flush();

        // The binder's state is saved only while an analyzer exists, it is not ready and the
        // binder is connected.
        if (analyzer != null) {
            if (!analyzer.ready && musicBinder != null) {
                try {
                    musicBinder.saveState();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // onResume always runs before onPause and calls startAnalysis, so updateThread is set
        // here; join waits until the thread has ended.
        try {
            updateThread.running = false;
            updateThread.join();
        } catch (InterruptedException ex) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        AdHelper.resume(this);
        // Clears the session's paused flag before analysis starts again.
        appSession.paused = false;

        // Restarts the analyzer and update thread that the last onPause stopped.
        startAnalysis();
    }

    public final void updateLevels() {
        if (analyzer != null) {
            // Repeats the whole pass whenever a NullPointerException is thrown; a pass that
            // completes sets analysisReady and ends the loop.
            while (!analysisReady) {
                try {
                    fftData = analyzer.getFftData();
                    analysisReady = true;
                    // get max value
                    for (int i = 0; i < 2; i++) {
                        int max = 0;
                        for (int j = (i * 256); j < (i * 512 / 2 + 256); j++) {
                            if (Math.abs(fftData[j]) > max)
                                max = Math.abs(fftData[j]);
                        }
                        // max is an int, so max / 93 truncates, e.g. peak 100 gives 1200 / 93 =
                        // 12, and averaged with a previous 8 gives 10.
                        max *= 12;
                        if (i == 0) {
                            leftLevel = max / 93;
                            // Each new level is the mean of the raw value and the last stored
                            // level, which damps sudden jumps.
                            leftLevel = ((prevLeftLevel + leftLevel) / 2);
                            prevLeftLevel = leftLevel;
                        } else {
                            rightLevel = max / 93;
                            rightLevel = ((prevRightLevel + rightLevel) / 2);
                            prevRightLevel = rightLevel;
                        }
                    }

                    leftBar.setValue(leftLevel);
                    rightBar.setValue(rightLevel);
                    // Posting to redrawHandler leaves the invalidate calls to the main thread,
                    // subject to the 35 ms throttle.
                    redrawHandler.sendEmptyMessage(0);

                    // prevRightLevel already equals the new rightLevel here; e.g. levels 10 and 20
                    // give 15 / 15 = 1.
                    volumeScale = ((leftLevel + prevRightLevel) / 2) / 15;

                    if (audioManager == null) {
                        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                        if (currentVolume == -1 || maxVolume == -1) {
                            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        }
                    }

                    // Scales by max over current volume, e.g. 1 at volume 5 of 15 gives 3; at
                    // volume 0 it divides by 0.05 instead of 0.
                    if (currentVolume == 0) {
                        volumeScale = volumeScale * 1 / 0.05f * (maxVolume);
                    } else {
                        volumeScale = volumeScale * 1 / currentVolume * (maxVolume);
                    }

                    // The floor keeps volumeScale at 0.05 or above.
                    if (volumeScale < 0.05f) {
                        volumeScale = 0.05f;
                    }
                } catch (NullPointerException e) {
                }
            }
        }
        // Reset after the loop, so the next call runs a fresh pass.
        analysisReady = false;
    }

    /**
     * INVISIBLE keeps the overlay's layout space while hiding it; every caller shown here passes
     * true when a dialog or the side menu opens.
     */
    public final void setDarkOverlay(boolean show) {
        if (show) {
            darkBackground.setVisibility(View.VISIBLE);
        } else {
            darkBackground.setVisibility(View.INVISIBLE);
        }
    }

}

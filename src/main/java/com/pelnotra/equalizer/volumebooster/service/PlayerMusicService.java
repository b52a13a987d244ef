package com.pelnotra.equalizer.volumebooster.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.pelnotra.equalizer.volumebooster.MusicBinder;

/**
 * Plays the application's songs with one MediaPlayer. The screen drives it through the
 * MusicBinder that onBind returns.
 */
public class PlayerMusicService extends Service {
    public static int currentIndex;
    public static boolean serviceReady;
    /** 1 repeat all, 2 shuffle, 3 repeat one. */
    public static int playMode = 1;

    public PlayerMusicApplication application;
    public MediaPlayer player;
    private MusicBinder binder;

    @Override
    public void onCreate() {
        super.onCreate();
        application = (PlayerMusicApplication) getApplication();
        player = new MediaPlayer();
        // The song saved by MusicBinder.saveState is the one the next start resumes.
        application.currentIndex = PreferenceManager.getDefaultSharedPreferences(this)
                .getInt(MusicBinder.KEY_CURRENT_INDEX, 0);
        binder = new MusicBinder(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        serviceReady = false;
        player.release();
        super.onDestroy();
    }
}

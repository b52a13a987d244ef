package com.pelnotra.equalizer.volumebooster;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.preference.PreferenceManager;

import com.pelnotra.equalizer.volumebooster.service.PlayerMusicService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

/**
 * The player's controls. The song played is always the application's currentIndex.
 */
public class MusicBinder extends Binder {
    public static final String KEY_CURRENT_INDEX = "KEY_CURRENT_INDEX";

    private final PlayerMusicService service;
    private final Random random = new Random();
    private ArrayList<Song> songs;
    /** Index of the song loaded into the player, -1 before the first one. */
    private int loadedIndex = -1;

    public MusicBinder(PlayerMusicService service) {
        this.service = service;
        songs = service.application.songs;
    }

    /** Resumes the loaded song, or starts the current one if another song is loaded. */
    public void play() {
        if (loadedIndex == service.application.currentIndex) {
            if (!service.player.isPlaying()) {
                service.player.start();
            }
        } else {
            start(service.application.currentIndex);
        }
    }

    public void pause() {
        if (loadedIndex >= 0 && service.player.isPlaying()) {
            service.player.pause();
        }
    }

    /** Moves on by the play mode: 1 the following song, 2 a random other one, 3 the same. */
    public void next() {
        if (!hasSongs()) {
            return;
        }
        int index = service.application.currentIndex;
        if (PlayerMusicService.playMode == 2 && songs.size() > 1) {
            int other = random.nextInt(songs.size() - 1);
            index = other >= index ? other + 1 : other;
        } else if (PlayerMusicService.playMode != 3) {
            index = index + 1;
        }
        start(index >= songs.size() ? 0 : index);
    }

    /** Seeks to a percent (0..100) of the current song and plays on from there. */
    public void seekTo(int percent) {
        if (loadedIndex != service.application.currentIndex) {
            start(service.application.currentIndex);
        }
        service.player.seekTo((int) (service.player.getDuration() * (long) percent / 100));
        service.player.start();
    }

    /** The position in the loaded song, in milliseconds. */
    public int getPosition() {
        return loadedIndex < 0 ? 0 : service.player.getCurrentPosition();
    }

    /** Takes the application's song list, after a rescan. */
    public void refresh() {
        songs = service.application.songs;
    }

    public int getCurrentIndex() {
        return service.application.currentIndex;
    }

    public boolean hasSongs() {
        return songs != null && !songs.isEmpty();
    }

    public void setPlayMode(int playMode) {
        PlayerMusicService.playMode = playMode;
    }

    /** Stores the current index, so that the next start resumes that song. */
    public void saveState() {
        PreferenceManager.getDefaultSharedPreferences(service).edit()
                .putInt(KEY_CURRENT_INDEX, service.application.currentIndex).apply();
    }

    private void start(int index) {
        service.application.currentIndex = index;
        PlayerMusicService.currentIndex = index;
        loadedIndex = -1;
        try {
            service.player.reset();
            service.player.setDataSource(songs.get(index).path);
            service.player.prepare();
            service.player.start();
            loadedIndex = index;
            service.sendBroadcast(new Intent("mainapp.service.play"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

package com.pelnotra.equalizer.volumebooster.service;

import android.app.Application;
import android.database.Cursor;
import android.provider.MediaStore;

import com.pelnotra.equalizer.volumebooster.Song;

import java.util.ArrayList;

/**
 * Holds the song list and the index of the song being played, shared by the screen and the
 * player service.
 */
public class PlayerMusicApplication extends Application {
    public ArrayList<Song> songs = new ArrayList<>();
    public int currentIndex;

    /**
     * Reads the music of the device's library into songs, sorted by title. A library that cannot
     * be read gives an empty list.
     */
    public void scanSongs() {
        ArrayList<Song> found = new ArrayList<>();
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.DURATION},
                MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Song song = new Song();
                song.title = cursor.getString(0);
                song.path = cursor.getString(1);
                song.duration = cursor.getLong(2);
                found.add(song);
            }
            cursor.close();
        }
        songs = found;
    }
}

package com.pelnotra.equalizer.volumebooster;

import com.pelnotra.equalizer.volumebooster.main.MainAppActivity;

/**
 * Lists the songs with the current one marked; picking one plays it.
 */
public class PlaylistDialog extends MainMenuDialog {

    public PlaylistDialog(MainAppActivity activity) {
        super(activity, titles(activity), activity.application.currentIndex);
    }

    private static String[] titles(MainAppActivity activity) {
        String[] titles = new String[activity.songList == null ? 0 : activity.songList.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = activity.songList.get(i).title;
        }
        return titles;
    }

    @Override
    protected void onPick(int position) {
        activity.application.currentIndex = position;
        if (activity.playing) {
            MainAppActivity.musicBinder.play();
        } else {
            // The play button also starts the progress updates.
            activity.playPauseButton.performClick();
        }
    }
}

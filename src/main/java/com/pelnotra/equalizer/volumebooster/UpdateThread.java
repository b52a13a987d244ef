package com.pelnotra.equalizer.volumebooster;

import com.pelnotra.equalizer.volumebooster.main.MainAppActivity;

/**
 * Recomputes the screen's levels 25 times a second until running is cleared or the screen is
 * gone.
 */
public class UpdateThread extends Thread {
    public volatile boolean running;
    private final MainAppActivity activity;

    public UpdateThread(MainAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        while (running && !activity.isDestroyed()) {
            activity.updateLevels();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}

/*
 * Plays its bitmaps in a loop. launchAnimation shows the current frame, and the frame then reposts
 * itself every interval milliseconds through the view's message queue.
 */
package com.appsflyer.adx.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * An ImageView that cycles its frames, one every interval milliseconds.
 */
public class ImageViewAnimation extends ImageView {
    private final ArrayList<Bitmap> frames = new ArrayList<>();
    private int interval = 200;
    private int frame;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            setImageBitmap(frames.get(frame));
            // Wraps to 0 after the last frame; with three frames the index runs 0, 1, 2, 0.
            frame = (frame + 1) % frames.size();
            postDelayed(this, interval);
        }
    };

    public ImageViewAnimation(Context context) {
        super(context);
    }

    public ImageViewAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addImage(Bitmap bitmap) {
        frames.add(bitmap);
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void launchAnimation() {
        // Drops any pending frame first, so a second call restarts the timing instead of running
        // two loops.
        removeCallbacks(nextFrame);
        if (!frames.isEmpty()) {
            nextFrame.run();
        }
    }
}

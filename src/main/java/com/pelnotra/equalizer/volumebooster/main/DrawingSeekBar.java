/*
 * Draws a horizontal level meter: first a dark background over the whole view, then a fill from
 * the left whose width is value/16 of the view, capped at the full width.
 */
package com.pelnotra.equalizer.volumebooster.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A level meter: a bar filled in proportion to its value, which runs from 0 to 16.
 */
public class DrawingSeekBar extends View {
    static final float MAX_LEVEL = 16f;
    private final Paint paint = new Paint();
    private float value;

    public DrawingSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This only stores the value; the bar shows it at its next draw.
     */
    public void setValue(float value) {
        this.value = value;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(0xFF424242);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        // Above 80% of the maximum, which is 12.8, the fill turns red. For example, 13 draws red
        // and 12 draws green.
        paint.setColor(value > MAX_LEVEL * 0.8f ? 0xFFE53935 : 0xFF43A047);
        canvas.drawRect(0, 0, getWidth() * Math.min(value / MAX_LEVEL, 1f), getHeight(), paint);
    }
}

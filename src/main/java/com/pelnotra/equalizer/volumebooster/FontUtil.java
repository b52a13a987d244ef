/*
 * Supplies the app's fonts, which are the platform defaults, and formats durations.
 */
package com.pelnotra.equalizer.volumebooster;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Locale;

public class FontUtil {
    public static Typeface getTypeface(Context context) {
        return Typeface.DEFAULT;
    }

    public static Typeface getTitleTypeface(Context context) {
        return Typeface.DEFAULT_BOLD;
    }

    /** Milliseconds as "mm:ss", for example 60000 as "01:00". */
    public static String formatTime(long ms) {
        // Minutes do not wrap at 60, so 3725000 ms gives "62:05"; Locale.US keeps the digits ASCII
        // whatever the device language.
        return String.format(Locale.US, "%02d:%02d", ms / 60000, ms / 1000 % 60);
    }
}

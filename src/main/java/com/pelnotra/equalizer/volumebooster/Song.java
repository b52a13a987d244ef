package com.pelnotra.equalizer.volumebooster;

/**
 * One song of the device's music library.
 */
public class Song {
    public String title;
    public String path;
    /** Length in milliseconds. */
    public long duration;
}

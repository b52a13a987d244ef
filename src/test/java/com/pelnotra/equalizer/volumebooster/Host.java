package com.pelnotra.equalizer.volumebooster;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.net.Uri;

import com.pelnotra.equalizer.volumebooster.service.PlayerMusicService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * The host's part that Robolectric does not do by itself: the device's music library with songs
 * in it, the media player's knowledge of those files, the player service bound as Android binds
 * it, and the audio effects' own values (robolectric.properties names the shadows below).
 */
public class Host {
    /** Title, path and duration of each song, as the music library holds them. */
    public static final List<Object[]> SONGS = new ArrayList<>();

    public static class MusicLibrary extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] song : SONGS) {
                cursor.addRow(song);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Fills the music library and the media player with the songs ("title", duration in ms, ...). */
    public static void addSongs(Object... titlesAndDurations) {
        SONGS.clear();
        Robolectric.buildContentProvider(MusicLibrary.class).create("media");
        for (int i = 0; i < titlesAndDurations.length; i += 2) {
            String path = "/sdcard/Music/" + titlesAndDurations[i] + ".mp3";
            int duration = (Integer) titlesAndDurations[i + 1];
            SONGS.add(new Object[] {titlesAndDurations[i], path, (long) duration});
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(duration, 0));
        }
    }

    /** Creates the player service and hands its binder to whoever binds it. */
    public static PlayerMusicService bindPlayer() {
        Application app = RuntimeEnvironment.getApplication();
        PlayerMusicService service = Robolectric.buildService(PlayerMusicService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerMusicService.class), service.onBind(null));
        return service;
    }

    /** Lets background work (the players' polls, the ad service) and the main looper run until done, 5 s at most. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
    }

    /** The device's equalizer: Robolectric's has five bands but no range, levels or presets. */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends ShadowEqualizer {
        public static final String[] PRESETS = {"Normal", "Rock", "Jazz"};

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer key) {
            key.order(ByteOrder.nativeOrder());
            ByteBuffer value = ByteBuffer.allocate(32).order(ByteOrder.nativeOrder());
            switch (key.getInt(0)) {
                case 1: // band level range, millibels
                    value.putShort((short) -1500).putShort((short) 1500);
                    break;
                case 2: // band level
                case 6: // current preset
                    value.putShort((short) 0);
                    break;
                case 3: // centre frequency, milliherz
                    value.putInt(60000 << (2 * key.getInt(4)));
                    break;
                case 7: // number of presets
                    value.putShort((short) PRESETS.length);
                    break;
                case 8: // preset name
                    value.put(PRESETS[key.getInt(4)].getBytes()).put((byte) 0);
                    break;
                default:
                    return super.getDefaultParameter(key);
            }
            value.flip();
            return Optional.of(value);
        }
    }

    /** The strength (parameter 1, a short) of the bass boost and the virtualizer starts at 0. */
    @Implements(AudioEffect.class)
    public static class DeviceEffects extends ShadowAudioEffect {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer key) {
            if (key.order(ByteOrder.nativeOrder()).getInt(0) == 1) {
                return Optional.of(ByteBuffer.wrap(new byte[2]));
            }
            return super.getDefaultParameter(key);
        }
    }
}

/*
 * Builds the main screen's pages in code, without layout files. getItem picks a fragment by
 * position. Each effect page creates its own audio effect in onCreateView, enables it, shows its
 * settings as label-and-bar pairs made by newPage and addBar, and releases it in onDestroyView, so
 * an effect lives only as long as its page's view. The visualizer page reads the activity's levels
 * on every draw and keeps redrawing itself.
 */
package com.pelnotra.equalizer.volumebooster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.Virtualizer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelnotra.equalizer.volumebooster.main.MainAppActivity;

/**
 * The main screen's five pages, in the order of MainAppActivity.updateTabTitle. Every page works
 * on the output mix (session 0).
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Positions 0 to 3 each get their own page, and every other position, 4 included, gets an
     * EffectPage. The pager calls this only when it holds no fragment for that position yet, so
     * each call returns a new instance.
     */
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new VisualizerPage();
            case 1:
                return new ModePage();
            case 2:
                return new BoostPage();
            case 3:
                return new EqualizerPage();
            default:
                return new EffectPage();
        }
    }

    /**
     * This count must match the positions getItem handles: a larger count would add extra
     * EffectPages, and a smaller one would hide pages.
     */
    @Override
    public int getCount() {
        return 5;
    }

    /** Called with a bar's new value when the user moves it. */
    interface Level {
        void set(int value);
    }

    /** Adds a label and a bar from 0 to max to the page. */
    static SeekBar addBar(LinearLayout page, CharSequence label, int max, int value, final Level level) {
        TextView text = new TextView(page.getContext());
        text.setText(label);
        text.setTextColor(0xFFFFFFFF);
        page.addView(text);
        SeekBar bar = new SeekBar(page.getContext());
        bar.setMax(max);
        bar.setProgress(value);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only moves made by the user reach the callback. A setProgress from code, such as
                // BoostPage's volume receiver, reports fromUser false and so never writes the
                // value back.
                if (fromUser) {
                    level.set(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        page.addView(bar);
        // The bar is returned so that a caller can move it later, as BoostPage does with the
        // volume bar.
        return bar;
    }

    /**
     * Pages stack their label-and-bar pairs from top to bottom, inside 24 pixels of padding.
     */
    static LinearLayout newPage(Context context) {
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(24, 24, 24, 24);
        return page;
    }

    /** Draws the left and right levels and, between them, the volume-scaled level. */
    public static class VisualizerPage extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final MainAppActivity activity = (MainAppActivity) getActivity();
            return new View(activity) {
                private final Paint paint = new Paint();

                @Override
                protected void onDraw(Canvas canvas) {
                    // The side levels are divided by 16, so a level of 8 fills half the height.
                    // volumeScale is drawn as it is.
                    float[] levels = {activity.leftLevel / 16f, MainAppActivity.volumeScale, activity.rightLevel / 16f};
                    float width = getWidth() / 3f;
                    paint.setColor(0xFF43A047);
                    for (int i = 0; i < 3; i++) {
                        // Each level is clamped to 0..1 and turned into a top edge above the
                        // bottom. For example, a height of 400 and a level of 0.25 give a top of
                        // 300, which makes a bar 100 pixels tall.
                        float top = getHeight() * (1 - Math.max(0f, Math.min(levels[i], 1f)));
                        // The width is split into three equal columns, and each column is inset 8
                        // pixels on both sides.
                        canvas.drawRect(i * width + 8, top, (i + 1) * width - 8, getHeight(), paint);
                    }
                    // Scheduling the next draw from inside onDraw makes a loop of about 25 frames
                    // a second, which runs for as long as the view keeps being drawn.
                    postInvalidateDelayed(40);
                }
            };
        }
    }

    /** Lists the equalizer's presets; picking one applies it. */
    public static class ModePage extends Fragment {
        Equalizer equalizer;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // A new equalizer at priority 0 is made each time the view is created, and
            // onDestroyView releases it.
            equalizer = new Equalizer(0, 0);
            equalizer.setEnabled(true);
            // Names are read in preset order, so a list position equals the preset number that the
            // click handler passes to usePreset.
            String[] names = new String[equalizer.getNumberOfPresets()];
            for (short i = 0; i < names.length; i++) {
                names[i] = equalizer.getPresetName(i);
            }
            ListView list = new ListView(getActivity());
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, names));
            list.setItemChecked(equalizer.getCurrentPreset(), true);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    equalizer.usePreset((short) position);
                }
            });
            return list;
        }

        @Override
        public void onDestroyView() {
            // This release pairs with the creation in onCreateView. The pager can destroy and
            // rebuild the view, and each rebuild makes a new equalizer.
            equalizer.release();
            super.onDestroyView();
        }
    }

    /** The music volume, which follows the volume keys, and a loudness gain. */
    public static class BoostPage extends Fragment {
        LoudnessEnhancer enhancer;
        private BroadcastReceiver volumeReceiver;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            LinearLayout page = newPage(getActivity());
            // The bar spans the music stream's own volume steps, from 0 to its maximum. A move
            // sets the volume with no flags.
            final SeekBar volume = addBar(page, getString(R.string.page_volume),
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                    audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), new Level() {
                        @Override
                        public void set(int value) {
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
                        }
                    });
            enhancer = new LoudnessEnhancer(0);
            enhancer.setEnabled(true);
            // The gain runs from 0 to 20 dB, in millibels.
            addBar(page, getString(R.string.page_loudness), 2000, (int) enhancer.getTargetGain(), new Level() {
                @Override
                public void set(int value) {
                    // The bar value goes in unchanged as millibels, so a value of 1000 sets 10 dB.
                    enhancer.setTargetGain(value);
                }
            });
            // When a mode.bc.action broadcast arrives, the volume bar is reset to the stream's
            // current volume, which keeps it in step with changes made outside the page.
            volumeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    volume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                }
            };
            getActivity().registerReceiver(volumeReceiver, new IntentFilter("mode.bc.action"));
            return page;
        }

        @Override
        public void onDestroyView() {
            // This pairs with the registration in onCreateView. Without it, an old receiver would
            // stay registered on the activity each time the view is rebuilt.
            getActivity().unregisterReceiver(volumeReceiver);
            enhancer.release();
            super.onDestroyView();
        }
    }

    /** One bar per equalizer band, each within the band level range. */
    public static class EqualizerPage extends Fragment {
        Equalizer equalizer;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            equalizer = new Equalizer(0, 0);
            equalizer.setEnabled(true);
            // Band levels are millibels and can be negative, while a SeekBar starts at 0, so each
            // bar is shifted by min. With a range of -1500..1500 the bar runs 0..3000, a level of
            // 0 sits at 1500, and a bar value of 1000 sets -500.
            final short min = equalizer.getBandLevelRange()[0];
            short max = equalizer.getBandLevelRange()[1];
            LinearLayout page = newPage(getActivity());
            for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
                final short b = band;
                // getCenterFreq returns milliHertz, so a value of 60000 is labelled 60 Hz.
                addBar(page, equalizer.getCenterFreq(band) / 1000 + " Hz", max - min,
                        equalizer.getBandLevel(band) - min, new Level() {
                            @Override
                            public void set(int value) {
                                equalizer.setBandLevel(b, (short) (min + value));
                            }
                        });
            }
            return page;
        }

        @Override
        public void onDestroyView() {
            // The equalizer is released with the view, as on the preset page. Each page holds its
            // own Equalizer instance.
            equalizer.release();
            super.onDestroyView();
        }
    }

    /** Bass boost and virtualizer strengths, 0 to 1000. */
    public static class EffectPage extends Fragment {
        BassBoost bassBoost;
        Virtualizer virtualizer;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            bassBoost = new BassBoost(0, 0);
            bassBoost.setEnabled(true);
            virtualizer = new Virtualizer(0, 0);
            virtualizer.setEnabled(true);
            LinearLayout page = newPage(getActivity());
            // Both bars start at the effect's current strength and write the new value as a short,
            // which the range 0..1000 always fits.
            addBar(page, getString(R.string.page_bass), 1000, bassBoost.getRoundedStrength(), new Level() {
                @Override
                public void set(int value) {
                    bassBoost.setStrength((short) value);
                }
            });
            addBar(page, getString(R.string.page_virtualizer), 1000, virtualizer.getRoundedStrength(), new Level() {
                @Override
                public void set(int value) {
                    virtualizer.setStrength((short) value);
                }
            });
            return page;
        }

        @Override
        public void onDestroyView() {
            // Both effects are released together, because onCreateView makes both of them afresh.
            bassBoost.release();
            virtualizer.release();
            super.onDestroyView();
        }
    }
}

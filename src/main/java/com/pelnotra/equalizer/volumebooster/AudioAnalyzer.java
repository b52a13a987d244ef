package com.pelnotra.equalizer.volumebooster;

import android.media.audiofx.Visualizer;

/**
 * Captures the FFT of the output mix (session 0). One Visualizer serves at a time: starting a
 * new analyzer releases the one before.
 */
public class AudioAnalyzer {
    static Visualizer visualizer;

    private final int captureSize;
    private final int[] fftData;
    /** True while a capture waits to be read by getFftData. */
    public volatile boolean ready;

    public AudioAnalyzer(int captureSize) {
        this.captureSize = captureSize;
        fftData = new int[captureSize];
    }

    public void start() {
        synchronized (AudioAnalyzer.class) {
            if (visualizer != null) {
                visualizer.release();
                visualizer = null;
            }
            try {
                visualizer = new Visualizer(0);
                visualizer.setCaptureSize(captureSize);
                visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                    @Override
                    public void onWaveFormDataCapture(Visualizer v, byte[] waveform, int samplingRate) {
                    }

                    @Override
                    public void onFftDataCapture(Visualizer v, byte[] fft, int samplingRate) {
                        synchronized (fftData) {
                            for (int i = 0; i < fftData.length && i < fft.length; i++) {
                                fftData[i] = fft[i];
                            }
                        }
                        ready = true;
                    }
                }, Visualizer.getMaxCaptureRate() / 2, false, true);
                visualizer.setEnabled(true);
            } catch (RuntimeException e) {
                // No access to the output mix (no permission, or the device has none): the levels
                // stay at zero.
                e.printStackTrace();
            }
        }
    }

    /** The latest FFT bytes of the capture, zeros until the first capture. Never null. */
    public int[] getFftData() {
        synchronized (fftData) {
            ready = false;
            return fftData.clone();
        }
    }
}

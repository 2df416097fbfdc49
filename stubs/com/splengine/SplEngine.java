package com.splengine;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Replacement for the sound-level engine (not served by any registry). It reads the microphone
 * through AudioRecord on its own thread, computes the level of each buffer in dB
 * (20 * log10 of the RMS amplitude) and notifies the listener: every value with full
 * notification on, else only values at or over the notify value.
 */
public class SplEngine {

    public interface OnValueChangeListener {
        void onValueChange(double value);
    }

    private static final int SAMPLE_RATE = 8000;

    private OnValueChangeListener mListener;
    private boolean mFullNotification;
    private int mNotifyValue;
    private volatile boolean mRunning;

    public SplEngine(Context context) {
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        mListener = listener;
    }

    public void setFullNotification(boolean full) {
        mFullNotification = full;
    }

    public void setNotifyValue(int value) {
        mNotifyValue = value;
    }

    public void startEngine() {
        mRunning = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }).start();
    }

    public void stopEngine() {
        mRunning = false;
    }

    private static double level(short[] buffer, int count) {
        double sum = 0;
        for (int i = 0; i < count; i++) {
            sum += (double) buffer[i] * buffer[i];
        }
        double rms = Math.sqrt(sum / Math.max(count, 1));
        return rms < 1 ? 0 : 20 * Math.log10(rms);
    }

    private void record() {
        int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 5);
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        short[] buffer = new short[size / 2];
        try {
            recorder.startRecording();
            while (mRunning) {
                int n = recorder.read(buffer, 0, buffer.length);
                if (n <= 0) {
                    continue;
                }
                double value = level(buffer, n);
                OnValueChangeListener l = mListener;
                if (mRunning && l != null && (mFullNotification || value >= mNotifyValue)) {
                    l.onValueChange(value);
                }
            }
        } finally {
            recorder.stop();
            recorder.release();
        }
    }
}

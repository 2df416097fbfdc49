package com.spoledge.aacdecoder;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Replacement for the AAC decoder library's player (not served by any registry). It reads the
 * stream over HTTP on its own thread and reports started, each buffer fed, stopped and errors to
 * the callback. Decoding and sound output are the device's part and are not rebuilt here.
 */
public class AACPlayer {

    private static final int BUFFER_SIZE = 4096;

    private PlayerCallback mCallback;
    private volatile boolean mStop;

    public void setPlayerCallback(PlayerCallback callback) {
        mCallback = callback;
    }

    public void playAsync(final String url) {
        mStop = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                play(url);
            }
        }).start();
    }

    public void stop() {
        mStop = true;
    }

    private void play(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = conn.getInputStream();
            byte[] buf = new byte[BUFFER_SIZE];
            boolean started = false;
            int n;
            while (!mStop && (n = in.read(buf)) != -1) {
                if (!started) {
                    started = true;
                    if (mCallback != null) mCallback.playerStarted();
                }
                // The library passes milliseconds of buffered audio here, while this stub passes
                // the byte count just read and the buffer size in bytes, and nothing is decoded or
                // played.
                if (mCallback != null) mCallback.playerPCMFeedBuffer(true, n, BUFFER_SIZE);
            }
            if (mCallback != null) mCallback.playerStopped(0);
        } catch (Throwable t) {
            if (mCallback != null) mCallback.playerException(t);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}

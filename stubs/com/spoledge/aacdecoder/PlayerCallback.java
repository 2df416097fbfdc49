package com.spoledge.aacdecoder;

/**
 * Replacement for the AAC decoder library's callback (not served by any registry).
 */
public interface PlayerCallback {

    void playerStarted();

    void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs);

    void playerStopped(int reason);

    void playerException(Throwable t);
}

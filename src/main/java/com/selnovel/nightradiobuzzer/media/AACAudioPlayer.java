/*
 * Plays a network stream through the AACPlayer decoder as one shared instance, with a callback
 * handler on the main looper reporting playback state. setLocation turns a playlist URL into one
 * stream address. start() begins playback asynchronously, then sleeps up to 7.5 s; the callbacks
 * for start, stop and error interrupt that sleeping thread, so start() returns the isPlaying flag
 * as soon as the outcome is known. Each PCM buffer callback reschedules a 10 s watchdog that stops
 * playback if no buffer has arrived in the last 9 s. The volume methods do nothing.
 */
package com.selnovel.nightradiobuzzer.media;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.spoledge.aacdecoder.AACPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

import java.io.IOException;

public class AACAudioPlayer extends RadioPlayer {

	public final static String DEMO_AAC_STREAM = "http://listen.di.fm/public2/progressive.pls";

	/**
	 * Created by the first getInstance call; later calls return it and ignore their Context
	 * argument.
	 */
	private static AACAudioPlayer mSelf = null;
	private static final int START_SLEEP_WAIT = 7500;
	private Context mContext = null;
	private AACPlayer mPlayer = null;
	private String mLocationUrl = null;
	private boolean mIsPlaying = false;

	/**
	 * Set while a thread waits in start(); callbacks interrupt it to end that wait early.
	 */
	private Thread mCurrentWaitingPlayThread = null;

	public static AACAudioPlayer getInstance(Context c) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
		if (mSelf == null) {
			mSelf = new AACAudioPlayer(c);
		}
		return mSelf;
	}

	private AACAudioPlayer(Context c) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
		mContext = c;
		init();
	}

	private void init() {
		if (mPlayer == null) {
			mPlayer = new AACPlayer();
			mPlayer.setPlayerCallback(new CallbackHandler(mContext));
		}
	}

	public synchronized boolean isPlaying() {
		return mIsPlaying;
	}

	public void setLocation(String url) throws Exception {
		mLocationUrl = parseList(url);
	}

	public String getLocation() {
		return mLocationUrl;
	}

	public String getActualStreamLocation() {
		return mLocationUrl;
	}

	public boolean start() {
		try {
			// Recorded before playAsync so a callback that arrives at once can already interrupt
			// this thread.
			mCurrentWaitingPlayThread = Thread.currentThread();
			mPlayer.playAsync(mLocationUrl);
			// Waits at most 7.5 s; an interrupt from playerStarted, playerStopped or
			// playerException throws InterruptedException here, which the catch below absorbs.
			Thread.sleep(START_SLEEP_WAIT);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Cleared together with an interrupt that came after the sleep, so none reaches a later call.
			synchronized (this) {
				mCurrentWaitingPlayThread = null;
				Thread.interrupted();
			}
		}

		// The flag is set only by callbacks, so this is true only if playerStarted ran before the
		// wait ended.
		return isPlaying();
	}

	/**
	 * Starts playback without waiting; the outcome shows later through isPlaying.
	 */
	public void startAsync() {
		try {
			mPlayer.playAsync(mLocationUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setVolume(float value) {

	}

	public float getVolume() {
		return 0;
	}

	public boolean stop() {
		return stopImpl();
	}

	private boolean stopImpl() {
		// Reports whether it was playing before the stop, and clears the flag even when stop
		// throws.
		boolean result = mIsPlaying;
		try {
			mPlayer.stop();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		mIsPlaying = false;
		return result;
	}

	public Context getContext() {
		return mContext;
	}

	private final class CallbackHandler extends Handler implements PlayerCallback {

		private static final int WAIT_CHECK_PLAYING = 10 * 1000;

		private static final int MSG_STOP_THREAD = 1;
		private static final int MSG_CHECK_ISPLAYING = 2;

		/**
		 * Time of the latest PCM buffer callback; 0 until the first one.
		 */
		private long mLastBufferTime = 0;

		public CallbackHandler(Context c) {
			super(c.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == MSG_STOP_THREAD) {
				interruptWaitingThread();
			}

			if (msg.what == MSG_CHECK_ISPLAYING) {
				boolean b = isPlaying();
				long timeDif = System.currentTimeMillis() - mLastBufferTime;
				// Example: buffers stop arriving, and 10 s later the check runs with timeDif of at
				// least 10000, which is over 9000, so playback is stopped. While buffers keep
				// coming, handleBuffer keeps pushing the check forward and it never fires.
				if (b && timeDif > 9000) {
					stopImpl();
				}
			}
		}

		@Override
		public void playerException(Throwable t) {
			mIsPlaying = false;
			interruptWaitingThread();
		}

		@Override
		public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs) {
			mLastBufferTime = System.currentTimeMillis();
			handleBuffer();
		}

		/**
		 * Wakes the thread waiting in start(), under the lock that start() clears it with.
		 */
		private void interruptWaitingThread() {
			synchronized (AACAudioPlayer.this) {
				if (mCurrentWaitingPlayThread != null) {
					mCurrentWaitingPlayThread.interrupt();
				}
			}
		}

		private void handleBuffer() {
			// Drops any pending check so that only one is queued, 10 s after the latest buffer.
			removeMessages(MSG_CHECK_ISPLAYING);
			sendEmptyMessageDelayed(MSG_CHECK_ISPLAYING, WAIT_CHECK_PLAYING);

		}

		@Override
		public void playerStarted() {
			mIsPlaying = true;
			interruptWaitingThread();

		}

		@Override
		public void playerStopped(int reason) {
			mIsPlaying = false;
			interruptWaitingThread();

		}

	}

	@Override
	public int getPlayerType() {
		return Player.PLAYER_AACPLAYER;
	}
}

/*
 * Wraps one static platform MediaPlayer as a shared instance and uses two flags to track whether
 * the player needs a new data source and whether it must be prepared. setLocation stops and resets
 * the player, resolves a playlist URL to a stream, sets the data source and prepares
 * synchronously. start() prepares again if a stop or a failed prepare left the flags set, then
 * starts. stop() resets the player and sets both flags, so the next start rebuilds it from
 * mLocation.
 */
package com.selnovel.nightradiobuzzer.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

public class AndroidMediaPlayer extends RadioPlayer {

	private static AndroidMediaPlayer self = null;

	/**
	 * Static, so init creates the platform player only once.
	 */
	private static MediaPlayer mPlayer = null;

	/**
	 * True when the player has been reset and the data source must be set again before preparing.
	 */
	private boolean mMustSetDatasource;

	private Context mContext = null;

	private boolean mMustPrepared = true;

	private String mLocation = null;
	private String mCurrentStreamLocation = null;

	private float mVolume = 1.0f;

	public static AndroidMediaPlayer getInstance(Context c) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
		if (self == null) {
			self = new AndroidMediaPlayer(c);
		}
		return self;
	}

	private AndroidMediaPlayer(Context c) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
		mContext = c;
		init();
	}

	@Override
	public boolean isPlaying() {
		boolean result = false;
		if (mPlayer != null) {
			result = mPlayer.isPlaying();
		}
		return result;
	}

	public void setLocation(String url) throws Exception {
		try {
			if (mPlayer.isPlaying()) {
				mPlayer.stop();
			}

			mPlayer.reset();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			mLocation = url;
			// The raw url was stored first, so getLocation still returns it if parseList throws.
			mLocation = parseList(url);
			mCurrentStreamLocation = mLocation;
			Uri u = Uri.parse(mLocation);
			mPlayer.setDataSource(mContext, u);
			mMustPrepared = true;
			mMustSetDatasource = false;
			// A prepare failure is caught inside handlePrepare and only sets the flags, so
			// setLocation still returns normally.
			handlePrepare();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	public String getLocation() {
		return mLocation;
	}

	public String getActualStreamLocation() {
		return mCurrentStreamLocation;
	}

	private void init() throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
		if (mPlayer == null) {
			mPlayer = new MediaPlayer();
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mPlayer.setVolume(mVolume, mVolume);
			mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					return false;
				}
			});

		}
	}

	private void handlePrepare() {
		try {
			// After stop() or a failed prepare, the player is reset and the data source set again
			// from mLocation.
			if (mMustSetDatasource) {
				mPlayer.reset();
				// Uses the resolved stream address kept in mLocation.
				mPlayer.setDataSource(mLocation);
				mMustSetDatasource = false;
			}
			if (mMustPrepared) {
				mPlayer.prepare();
				mMustPrepared = false;
			}
		} catch (Exception e) {
			// The next start sets the source and prepares again.
			mMustSetDatasource = true;
			mMustPrepared = true;
		}
	}

	public boolean start() {
		boolean result = false;
		try {
			handlePrepare();
			mPlayer.start();
			// True only if the player reports playing right after start; any exception gives
			// false.
			result = mPlayer.isPlaying();
		} catch (Exception e) {
		}
		return result;
	}

	public void setVolume(float value) {
		mVolume = value;
		mPlayer.setVolume(mVolume, mVolume);
	}

	public float getVolume() {
		return mVolume;
	}

	public boolean stop() {
		try {
			// stop throws IllegalStateException in states such as idle; it is ignored because
			// reset follows anyway.
			mPlayer.stop();
		} catch (IllegalStateException e) {
		}
		mPlayer.reset();
		mMustPrepared = true;
		mMustSetDatasource = true;
		// Always reports true, whatever state the player was in.
		return true;
	}

	public Context getContext() {
		return mContext;
	}

	@Override
	public int getPlayerType() {
		return Player.PLAYER_ANDROID;
	}
}

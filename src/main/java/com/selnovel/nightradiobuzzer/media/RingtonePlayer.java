/*
 * Plays alarm sounds through the platform Ringtone API on the alarm stream, as one shared instance
 * holding a single static current ringtone. play() resolves the location to a ringtone and falls
 * back to the default alarm ringtone. It then starts a 5 s watchdog on the main-looper handler
 * that replays the ringtone whenever it has stopped, until stop() clears the flag and the queued
 * messages. A positive duration also schedules an automatic stop, and the special silent location
 * plays nothing and reports success.
 */
package com.selnovel.nightradiobuzzer.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.selnovel.nightradiobuzzer.N;

public final class RingtonePlayer implements Player {

	/**
	 * Static, so every caller sees the same current ringtone; play and stop replace and clear it.
	 */
	private static Ringtone RINGTONE = null;

	private static final int TIME_WAIT = 5 * 1000;

	private static final int MSG_CHECK = 0;

	private static final int STOP_PLAYING_MSG = 306957807;

	private static RingtonePlayer mSelf = null;

	private Context mContext = null;

	private boolean mIsChecking = false;

	private RingtonePlayerHandler mHandler;

	private String mLocation;

	public static RingtonePlayer getInstance(Context c) {
		if (mSelf == null) {
			mSelf = new RingtonePlayer(c);
		}
		return mSelf;
	}

	private RingtonePlayer(Context c) {
		mContext = c;
		mHandler = new RingtonePlayerHandler(c.getMainLooper());
	}

	@Override
	public boolean start() {
		// A duration of 0 means it plays until stop() is called.
		return play(mLocation, 0);
	}

	protected boolean play(String uri, int howLong) {
		RingtoneManager rm = new RingtoneManager(mContext);

		if (RINGTONE != null) {
			// Stopping first also cancels the watchdog and any pending timed stop.
			stop();
			RINGTONE = null;
		}
		try {
			if (N.Constants.SILENT_URI_RINGTONE.equals(uri)) {
				//Silent uri
				mIsChecking = false;
				mHandler.removeMessages(MSG_CHECK);
				// The finally block still runs on this return, so RINGTONE is left holding the
				// default alarm ringtone without playing it.
				return true;//Silent enabled
			}

			//loaded content uri
			if (!TextUtils.isEmpty(uri)) {
				RINGTONE = RingtoneManager.getRingtone(mContext, Uri.parse(uri));
				if (RINGTONE == null) {
					// Second lookup, by the uri's position in the manager's ringtone list.
					RINGTONE = rm.getRingtone(rm.getRingtonePosition(Uri.parse(uri)));
				}
			}

		} finally {
			// Also covers an empty uri and lookups that returned null.
			if (RINGTONE == null) {
				//falls back to the default alarm ringtone
				RINGTONE = RingtoneManager.getRingtone(mContext, RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_ALARM));
			}
		}
		RINGTONE.setStreamType(AudioManager.STREAM_ALARM);//Alarm stream
		RINGTONE.play();

		startCheck(); //checker for leaving ringtoneplayer on background
		if (howLong > 0) {
			// howLong is in seconds; for example, 60 schedules the stop 60000 ms later.
			mHandler.sendEmptyMessageDelayed(STOP_PLAYING_MSG, howLong * 1000);
		}

		return RINGTONE.isPlaying();
	}

	@Override
	public boolean isPlaying() {
		boolean result = false;
		if (RINGTONE != null) {
			result = RINGTONE.isPlaying();
		}
		return result;
	}

	public Ringtone getPlayingRingtone() {
		return RINGTONE;
	}

	@Override
	public boolean stop() {
		stopCheck();
		boolean result = false;
		if (RINGTONE != null && RINGTONE.isPlaying()) {
			result = true;
			RINGTONE.stop();
			// The timed stop is cancelled only when a ringtone was actually playing.
			mHandler.removeMessages(STOP_PLAYING_MSG);
		}
		RINGTONE = null;
		return result;
	}

	private void startCheck() {
		mIsChecking = true;
		mHandler.sendEmptyMessageDelayed(MSG_CHECK, TIME_WAIT);
	}

	private void stopCheck() {
		mIsChecking = false;
		mHandler.removeMessages(MSG_CHECK);
	}

	private final class RingtonePlayerHandler extends Handler {

		public RingtonePlayerHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg != null) {
				try {
					if (msg.what == STOP_PLAYING_MSG) {
						stop();
					} else if (msg.what == MSG_CHECK && mIsChecking) {
						synchronized (RINGTONE) {
							if (RINGTONE != null) {
								// Restarts a ringtone that has ended or was stopped outside this
								// class, then rearms the 5 s check.
								if (!RINGTONE.isPlaying()) {
									RINGTONE.play();
								}
								startCheck();
							} else {
								mIsChecking = false;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public int getPlayerKind() {
		return 0;
	}

	@Override
	public void setLocation(String location) throws Exception {
		// Only stored here; start() reads it when playing.
		mLocation = location;
	}

	@Override
	public String getLocation() {
		return mLocation;
	}

	@Override
	public int getPlayerType() {
		return PLAYER_LOCAL_RINGTONE;
	}
}

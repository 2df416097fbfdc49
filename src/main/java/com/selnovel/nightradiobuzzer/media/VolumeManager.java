/*
 * Changes the music stream volume while an alarm plays and restores it afterwards. Callers pick a
 * mode with setVolumeMode or setRaisingMode, then call dispatchStartAudioPlaying, which saves the
 * current volume and builds a VolumeChanger for that mode. The default mode raises the volume to
 * at least half of maximum, the maximum mode sets it to the top, and the raising mode starts low
 * and steps up one unit at a time on the main looper. dispatchStopAudioPlaying restores the saved
 * volume only if the changer still reports running, then stops it.
 */
package com.selnovel.nightradiobuzzer.media;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;

import com.selnovel.nightradiobuzzer.N;

public class VolumeManager {

	private Context mContext = null;
	private AudioManager mAudioManager = null;

	public static final int VOLUME_CHANGING_DEFAULT = 0;
	public static final int VOLUME_CHANGING_MAXIMUM = 1;
	public static final int VOLUME_CHANGING_RAISING = 2;

	/**
	 * Every read and write in this class uses the music stream.
	 */
	private static final int STREAM = AudioManager.STREAM_MUSIC;

	private int mMaxMainVolume = 100;
	private int mPrePlayVolume = 0;
	private int mVolumeChangerType = VOLUME_CHANGING_DEFAULT;

	private int mRaisingMin = 3;
	/**
	 * The constructor replaces this with a value derived from the device's maximum.
	 */
	private int mRaisingMax = 12;
	private int mRaisingSpeed = 10;

	private VolumeChanger mVolumeChanger = null;

	public interface VolumeChanger {
		void start();

		void stop();

		boolean isRunning();
	}

	private class RaisingVolumeChanger extends Handler implements VolumeChanger {

		private static final int MSG_INCREASE_VOLUME = 1;
		private VolumeManager mVolumeManager = null;
		private int mMin = 1;
		private int mMax = 15;
		private int mInc = 1;
		private int mSpeed = 10;
		/**
		 * These start from mMin's field default of 1, before the constructor sets mMin; start()
		 * resets mExpectedVolume.
		 */
		private int mCurrentStepVolume = mMin;
		private int mExpectedVolume = mMin;
		private boolean mEnable = false;
		private boolean mIsRunning = false;

		public RaisingVolumeChanger(Context c, VolumeManager vm, int min, int max, int increase, int speed) {
			super(c.getMainLooper());
			mVolumeManager = vm;
			mMin = min;
			mMax = max;
			// Speed is given in seconds and stored in milliseconds for the message delays.
			mSpeed = speed * 1000;
		}

		@Override
		public void start() {
			mVolumeManager.setMainVolume(mMin);
			mExpectedVolume = mMin;
			mEnable = true;
			sendEmptyMessageDelayed(MSG_INCREASE_VOLUME, mSpeed);
		}

		private void handleIncrease() {
			if (mEnable) {
				mCurrentStepVolume = mVolumeManager.getMainVolume();
				// A mismatch means something outside this changer set the volume, so raising stops
				// and isRunning turns false, which keeps dispatchStopAudioPlaying from overwriting
				// that level.
				if (mExpectedVolume != mCurrentStepVolume) {
					stop();
				} else {
					// Example: min 3, max 12, speed 10 gives volume 3 at start, 4 after 10 s, and
					// 12 after 90 s, then no further message; mEnable stays true.
					if (mCurrentStepVolume < mMax) {
						mCurrentStepVolume += mInc;
						mExpectedVolume = mCurrentStepVolume;
						mVolumeManager.setMainVolume(mCurrentStepVolume);
						sendEmptyMessageDelayed(MSG_INCREASE_VOLUME, mSpeed);
					}
				}
			}
		}

		@Override
		public void stop() {
			mEnable = false;
			removeMessages(MSG_INCREASE_VOLUME);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == MSG_INCREASE_VOLUME) {
				handleIncrease();
			}
		}

		@Override
		public boolean isRunning() {
			return mEnable;
		}
	}

	private class DefaultVolumeChanger implements VolumeChanger {

		protected VolumeManager mVolumeManager = null;
		private float percent = 0.5f;
		private boolean mIsRunning = false;

		public DefaultVolumeChanger(VolumeManager vm) {
			mVolumeManager = vm;
			// Half the maximum as a float; for example, a maximum of 15 gives 7.5.
			percent = (vm.getMaxVolume() / 2F);
			// start is dispatched dynamically, so a subclass's own start runs here during
			// construction, and handleStart then calls it a second time.
			start();
		}

		@Override
		public void start() {
			int currentVolume = mVolumeManager.getMainVolume();
			// Example: with a maximum of 15, volume 5 is below 7.5 and is set to ceil(7.5) = 8 and
			// marked running. Volume 9 is left alone and not marked, so stopping will not restore
			// it.
			if (currentVolume < percent) {
				int newVolume = (int) Math.ceil(percent);
				mVolumeManager.setMainVolume(newVolume);
				mIsRunning = true;
			}
		}

		@Override
		public void stop() {
			mIsRunning = false;
		}

		@Override
		public boolean isRunning() {
			return mIsRunning;
		}
	}

	private class MaximumVolumeChanger extends DefaultVolumeChanger implements VolumeChanger {
		/**
		 * Separate from the superclass's private flag. Its initializer runs after the super
		 * constructor, so it is false again after the start called from there, until handleStart
		 * calls start.
		 */
		private boolean mIsRunning = false;

		public MaximumVolumeChanger(VolumeManager vm) {
			super(vm);
		}

		@Override
		public void start() {
			mVolumeManager.setMainVolume(mVolumeManager.getMaxVolume());
			mIsRunning = true;
		}

		@Override
		public void stop() {
			mIsRunning = false;
		}

		@Override
		public boolean isRunning() {
			return mIsRunning;
		}
	}

	private class SilentVolumeChanger extends DefaultVolumeChanger implements VolumeChanger {

		public SilentVolumeChanger(VolumeManager vm) {
			super(vm);
		}

		@Override
		public void start() {
			mVolumeManager.setMainVolume(2);
		}
	}

	public VolumeManager(Context c) {
		mContext = c;
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		mMaxMainVolume = mAudioManager.getStreamMaxVolume(STREAM);
		// For example, a stream maximum of 15 gives a raising range of 3 to 12.
		mRaisingMax = mMaxMainVolume - mRaisingMin;
	}

	public void dispatchStartAudioPlaying() {
		// Saved before the changer alters the volume; dispatchStopAudioPlayingImpl restores it.
		mPrePlayVolume = getMainVolume();
		handleStart();
	}

	private void handleStart() {
		// No other value can reach here, because setVolumeMode rejects any mode but these three.
		switch (mVolumeChangerType) {
			case VOLUME_CHANGING_DEFAULT:
				mVolumeChanger = new DefaultVolumeChanger(this);
				break;
			case VOLUME_CHANGING_MAXIMUM:
				mVolumeChanger = new MaximumVolumeChanger(this);
				break;
			case VOLUME_CHANGING_RAISING:
				mVolumeChanger = new RaisingVolumeChanger(mContext, this, mRaisingMin, mRaisingMax, 1, mRaisingSpeed);
				break;
		}
		mVolumeChanger.start();
	}

	public void dispatchStopAudioPlaying() {
		dispatchStopAudioPlayingImpl();
	}

	protected void dispatchStopAudioPlayingImpl() {
		if (mVolumeChanger != null) {
			if (mVolumeChanger.isRunning()) {
				// Restores only while the changer reports running. If the volume was changed
				// during raising, or the default mode changed nothing, the current level is kept.
				setMainVolume(mPrePlayVolume);
			}
			mVolumeChanger.stop();
		}
	}

	/**
	 * @return maximum main volume
	 */
	public int getMaxVolume() {
		return mMaxMainVolume;
	}

	/**
	 * @return current main volume
	 */
	public int getMainVolume() {
		return mAudioManager.getStreamVolume(STREAM);
	}

	/**
	 * @param min starting volume
	 * @param max highest volume to raise to
	 * @param speed time between increases in seconds
	 */
	public void setRaisingMode(int min, int max, int speed) {
		// min is clamped to max; for example, (10, 6, 5) raises from 6 to 6.
		mRaisingMin = min > max ? max : min;
		mRaisingMax = max;
		mRaisingSpeed = speed;
		setVolumeMode(VOLUME_CHANGING_RAISING);

	}

	public void setMainVolume(int volume) {
		// Caps values at the stream maximum. Lower values are passed on unchanged, and flag 0 asks
		// AudioManager to show no UI.
		int i = volume > mMaxMainVolume ? mMaxMainVolume : volume;
		mAudioManager.setStreamVolume(STREAM, i, 0);
	}

	public void setVolumeMode(int mode) {
		if (mode == VOLUME_CHANGING_DEFAULT || mode == VOLUME_CHANGING_RAISING || mode == VOLUME_CHANGING_MAXIMUM) {
			mVolumeChangerType = mode;
		} else {
			throw new IllegalArgumentException(N.Errors.INVALID_INPUT_ARGUMENT);
		}
	}
}

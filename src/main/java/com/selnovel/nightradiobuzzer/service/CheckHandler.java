/*
 * Polls the radio player on the main thread to spot a stream that has stopped or a connection that
 * should not be used, and reacts through a delegate. One of two modes is started by a dispatch
 * method: alarm mode hands over to a local alarm once and stops, while sleep-radio mode asks for a
 * radio restart and keeps checking. Each check runs on a delayed message, reads the player state
 * from the delegate along with the network type and the no-mobile-data setting, and queues the
 * next check while checking is on. dispatchStopChecking ends the cycle and clears the streak of
 * non-playing checks.
 */
package com.selnovel.nightradiobuzzer.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.selnovel.nightradiobuzzer.N;
import com.selnovel.nightradiobuzzer.NBApplication;
import com.selnovel.nightradiobuzzer.free.R;
import com.selnovel.nightradiobuzzer.media.Player;
import com.selnovel.nightradiobuzzer.utils.MobileSettingsProvider;
import com.selnovel.nightradiobuzzer.utils.PropertyProvider;

class CheckHandler extends Handler {

    private static final int MSG_CHECK_RADIO = 0x01;

    /**
     * Number of consecutive non-playing checks needed before the Android player counts as stalled.
     */
    private static final int PLAY_STOP_COUNTER_LIMIT = 4;

    private static final int CHECK_TYPE_ALARM = 1;
    private static final int CHECK_TYPE_RADIO_SLEEP = 2;

    /**
     * Implemented by the owner and called only from handleMessage, on the main looper.
     */
    protected interface CheckHandlerDelegate {
	public boolean isPlaying();

	public int getPlayerType();

	public void onStartLocalAlarm();

	public void onRestartRadio();
    }

    private CheckHandlerDelegate mDelegate;
    private Context mContext;
    private PropertyProvider mPropertyProvider;

    /**
     * Gate for the loop: a message that arrives after stopping sees false and queues nothing.
     */
    private boolean mRadioCheck = false;
    /**
     * Streak of consecutive checks that found the player not playing; it is reset to 0 when a
     * check finds it playing, when the radio is restarted, and on stop.
     */
    private int mNoPlayingRadionCounter = 0;
    private int mCheckType = 0;
    private int mCounter = 0;

    public CheckHandler(Context c, CheckHandlerDelegate delegate) {
	// Bound to the main looper, so every check and every delegate call runs on the main thread.
	super(c.getMainLooper());
	mContext = c;
	if (delegate == null) {
	    throw new IllegalStateException("Delegate is null!");
	}
	mDelegate = delegate;
	mPropertyProvider = ((NBApplication) mContext.getApplicationContext()).getPropertyProvider();
    }

    public void dispatchStartCheckingAlarm() {
	mRadioCheck = true;
	mCheckType = CHECK_TYPE_ALARM;
	sendEmptyMessageDelayed(MSG_CHECK_RADIO, N.Constants.CHECK_HANDLER_RADIO_TIME);
    }

    public void dispatchStartCheckingRadioSleepItem() {
	mRadioCheck = true;
	mCheckType = CHECK_TYPE_RADIO_SLEEP;
	sendEmptyMessageDelayed(MSG_CHECK_RADIO, N.Constants.CHECK_HANDLER_RADIO_TIME);
    }

    public void dispatchStopChecking() {
	mRadioCheck = false;
	removeMessages(MSG_CHECK_RADIO);
	mNoPlayingRadionCounter = 0;
    }

    @Override
    public void handleMessage(Message msg) {
	try {
	    super.handleMessage(msg);
	    switch (msg.what) {
	    case MSG_CHECK_RADIO:
		if (mRadioCheck) {
		    boolean isPlaying = mDelegate.isPlaying();
		    int playerType = mDelegate.getPlayerType();
		    int connType = MobileSettingsProvider.getConnectionType(mContext);
		    boolean noMobileData = mPropertyProvider.getBoolean(mContext.getString(R.string.PREF_NO_MOBILE_DATA), true);

		    if (mCounter % 10 == 0 || mNoPlayingRadionCounter != 0) {
		    }

		    // Example with the Android player on wifi: if it is not playing on checks 1 to 4 the
		    // streak goes 1, 2, 3, 4 and the fourth check triggers; one playing check in between
		    // sets the streak back to 0.
		    if (!isPlaying) {
			mNoPlayingRadionCounter++;
		    }
		    if (isPlaying && mNoPlayingRadionCounter > 0) {
			mNoPlayingRadionCounter = 0;
		    }

		    // && binds tighter than ||. The test is (streak >= 4 and the Android player) or
		    // (connection not wifi and no-mobile-data on). The second part fires whether or not the
		    // player is playing. An unset preference counts as on.
		    if (mNoPlayingRadionCounter >= PLAY_STOP_COUNTER_LIMIT && playerType == Player.PLAYER_ANDROID || connType != MobileSettingsProvider.NETWORK_WIFI
			    && noMobileData) { //not playing or not connected
			//start local alarm...
			if (mCheckType == CHECK_TYPE_ALARM) {
			    // Alarm mode reacts once and then stops polling.
			    mDelegate.onStartLocalAlarm();
			    dispatchStopChecking();
			}
			//restart radio ...
			else if (mCheckType == CHECK_TYPE_RADIO_SLEEP) {
			    mDelegate.onRestartRadio();
			    // Sleep mode gives the restarted stream a fresh streak and keeps polling.
			    mNoPlayingRadionCounter = 0;
			    dispatchStartCheckingRadioSleepItem();
			}
		    }
		    //all fine here
		    else {
			//rearm checker .. alarm or sleep radio
			if (mCheckType == CHECK_TYPE_RADIO_SLEEP) {
			    // Re-arms in the current mode by queuing the next single check.
			    dispatchStartCheckingRadioSleepItem();
			} else {
			    dispatchStartCheckingAlarm();
			}
		    }
		} else {
		    return;
		}
		break;
	    }
	} catch (Exception e) {
	    // An exception before the re-arm step is only printed, and with no next message queued the
	    // polling ends.
	    e.printStackTrace();
	}
	mCounter++;
    };

}

/*
 * Turns telephony call-state changes into three callbacks on a listener: ringing, off hook and
 * idle. register subscribes this object to call-state events through the TelephonyManager, and
 * unregister cancels that subscription. A static helper also reads the current call state
 * directly.
 */
package com.selnovel.nightradiobuzzer.service;

import android.content.Context;
import android.content.IntentFilter;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Listens for phone call state changes
 */
public class GSMServiceConnector extends PhoneStateListener {

    private Context mContext;

    public interface OnGSMEventListener {
	public void onCall();

	public void onCallAccepted();

	public void onCallEnded();
    }

    private final OnGSMEventListener mListener;

    /**
     * A null listener is rejected at once, so the callbacks need no null checks; the context is
     * kept for the TelephonyManager lookups.
     */
    public GSMServiceConnector(Context context, OnGSMEventListener listener) {
	if (listener == null) {
	    throw new IllegalArgumentException("OnGSMEventListener is null!");
	}
	mContext = context;
	mListener = listener;
    }

    public void register() {
	TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
	tm.listen(this, PhoneStateListener.LISTEN_CALL_STATE);

	IntentFilter intentFilter = new IntentFilter();
	intentFilter.addAction("android.intent.action.PHONE_STATE");
    }

    public void unregister() {
	try {
	    TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
	    // LISTEN_NONE removes this listener; a failure here is printed and not passed on.
	    tm.listen(this, PhoneStateListener.LISTEN_NONE);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
	// States other than these three are ignored; IDLE maps to onCallEnded each time it is
	// delivered, whatever came before it.
	switch (state) {
	case TelephonyManager.CALL_STATE_IDLE:
	    mListener.onCallEnded();
	    break;
	case TelephonyManager.CALL_STATE_OFFHOOK:
	    mListener.onCallAccepted();
	    break;
	case TelephonyManager.CALL_STATE_RINGING:
	    mListener.onCall();
	    break;
	}
    }

    /**
     * Reads the current state directly without registering; returns true only when no call is
     * ringing or active.
     */
    public static boolean isIdle(Context context) {
	TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	return tm.getCallState() == TelephonyManager.CALL_STATE_IDLE;
    }

}

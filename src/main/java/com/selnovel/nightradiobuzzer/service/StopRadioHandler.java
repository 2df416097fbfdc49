/*
 * Schedules delayed MSG_STOP messages on the main looper for sleep-radio items and time-limited
 * alarms. When one fires, the item or alarm is passed to each registered listener; PlayerService
 * listens and stops playback.
 */
package com.selnovel.nightradiobuzzer.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.selnovel.nightradiobuzzer.datamodel.Alarm;
import com.selnovel.nightradiobuzzer.datamodel.RadioSleepItem;

import java.util.ArrayList;
import java.util.List;

public class StopRadioHandler extends Handler {

    private static final String CONTEXT = "CONTEXT";
    /**
     * Milliseconds per minute; 30 minutes gives 1800000 ms.
     */
    private static final int MINUTE = 60000;

    public static final int MSG_STOP = 1;

    private List<SleepHandlerEventListener> mSleepHandlerEventListeners;

    public interface SleepHandlerEventListener {
        void onEvent(StopRadioHandler src, int event, Object context);
    }

    public StopRadioHandler(Context c) {
        super(c.getMainLooper());
        mSleepHandlerEventListeners = new ArrayList<SleepHandlerEventListener>();
    }

    public void dispatchStartSleepRadio(RadioSleepItem rsi) {
        log(String.format("dispatchStartSleepRadio: Label:%s howLong:%s", rsi.Label, rsi.Minutes));
        // Minutes of 0 or less schedule nothing, so the stream plays until stopped some other way.
        if (rsi.Minutes > 0) {
            Message m = new Message();

            Bundle b = new Bundle();
            // The item travels in the message bundle and is handed to listeners as their context.
            b.putSerializable(CONTEXT, rsi);
            m.setData(b);

            m.what = MSG_STOP;
            sendMessageDelayed(m, rsi.Minutes * MINUTE);
        }
    }

    /**
     * Schedules without checking Length; PlayerService calls it only when Length > 0.
     */
    public void dispatchStartLimitedAlarm(Alarm a) {
        log(String.format("dispatchStartLimitedAlarm: Label:%s howLong:%s", a.Label, a.Length));
        Message m = new Message();

        Bundle b = new Bundle();
        b.putSerializable(CONTEXT, a);
        m.setData(b);

        m.what = MSG_STOP;
        sendMessageDelayed(m, a.Length * MINUTE);
    }


    public void dispatchStopRadio() {
        log("dispatchStopRadio");
        // Removes every pending MSG_STOP, both sleep and limited-alarm ones.
        removeMessages(MSG_STOP);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        log("handleMessage what:" + msg.what);

        if (mSleepHandlerEventListeners != null) {
            Object o = null;
            // Listeners get null as context when the message carries no item.
            if (msg.getData() != null) {
                if (msg.getData().containsKey(CONTEXT)) {
                    o = msg.getData().get(CONTEXT);
                }
            }

            // Runs on the main thread, since the handler uses the main looper.
            for (SleepHandlerEventListener sleepHandlerEventListener : mSleepHandlerEventListeners) {
                sleepHandlerEventListener.onEvent(this, msg.what, o);
            }
        } else {
            log("No event listener for this event");
        }
    }

    private void log(String msg) {
    }

    public void addSleepHandlerEventListener(SleepHandlerEventListener sleepHandlerEventListeners) {
        this.mSleepHandlerEventListeners.add(sleepHandlerEventListeners);
    }

    public void removeSleepHandlerEventListener(SleepHandlerEventListener sleepHandlerEventListeners) {
        this.mSleepHandlerEventListeners.remove(sleepHandlerEventListeners);
    }

}

/*
 * Receives the scheduled alarm broadcast and starts the player service for the alarm id it
 * carries, dropping repeats of the same id within 30 seconds.
 */
package com.selnovel.nightradiobuzzer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.selnovel.nightradiobuzzer.service.PlayerService;

import java.util.concurrent.ConcurrentHashMap;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Last accepted fire time per alarm id; static, so it is kept across receiver instances in the
     * process.
     */
    private static final ConcurrentHashMap<Long, Long> mCache = new ConcurrentHashMap<Long, Long>();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(N.Constants.ALARM_MESSAGE)) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // A missing Id extra reads as 0.
                long alarmId = extras.getLong("Id");
                try {
                    checkMultipleCall(alarmId);
                } catch (MultipleCallException e) {
                    return;
                }

                Intent i = new Intent(context, PlayerService.class);
                i.putExtra("Id", alarmId);
                context.startService(i);
            }
        }
    }

    /**
     * Rejected calls keep the earlier time: accepted at t=0, a repeat at 20 000 ms is dropped,
     * while one at 30 000 ms passes and becomes the new time.
     */
    private synchronized void checkMultipleCall(long alarmId) throws MultipleCallException {
        long now = System.currentTimeMillis();
        if (mCache.containsKey(alarmId)) {
            long time = mCache.get(alarmId);
            if (now < time + 30 * 1000) {
                throw new MultipleCallException();
            }
        }
        mCache.put(alarmId, now);// reset time
    }

    private static class MultipleCallException extends Exception {
    }
}

/*
 * Schedules and cancels wake-up alarms through the system AlarmManager, using one broadcast
 * PendingIntent per stored alarm, keyed by the alarm id. Activation turns the alarm's stored time
 * and day mask into the nearest future calendar instant. Deactivation rebuilds the same intent so
 * the cancel matches what was scheduled. After an alarm fires, dispatchAlarmEvent either disables
 * it or reschedules it, and reactiveAllAlarms re-arms every enabled alarm from the data provider.
 */
package com.selnovel.nightradiobuzzer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.selnovel.nightradiobuzzer.datamodel.Alarm;
import com.selnovel.nightradiobuzzer.free.R;
import com.selnovel.nightradiobuzzer.utils.CalendarHandler;
import com.selnovel.nightradiobuzzer.utils.DataProvider;
import com.selnovel.nightradiobuzzer.utils.MainUtils;

import java.util.Calendar;
import java.util.List;

public class NBAlarmManager {
    private final AlarmManager mAlarmManager;
    private final Context mContext;
    private final DataProvider mDataProvider;
    boolean mCalled = false;

    public NBAlarmManager(Context context) {
        mContext = context;
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        mDataProvider = ((NBApplication) context.getApplicationContext()).getDataProvider();
    }

    /**
     * Dispatch on Alarm event: one-shot alarms get disabled, repeating ones rescheduled
     * 
     * @param alarm fired alarm
     */
    public void dispatchAlarmEvent(Alarm alarm) {
        // A day mask of zero means a one-shot alarm, so it is disabled and saved instead of being
        // rescheduled.
        if (alarm.Days == 0) {
            alarm.IsEnabled = false;
            mDataProvider.updateAlarm(alarm);
        } else {
            activateOrUpdateAlarm(alarm);
        }
    }

    public void activateOrUpdateAlarm(Alarm alarm) {
        // Id 0 is rejected because the id serves as both the request code and part of the intent
        // data.
        if (alarm.ID == 0) {
            throw new IllegalArgumentException(N.Errors.INPUT_PARAM_NO_ID);
        }
        Intent intent = getIntent(alarm);
        int[] time = new int[2];
        MainUtils.convertNumberToTime(alarm.Time, time);
        Calendar cal = CalendarHandler.getNearestFutureCalendar(time[0], time[1], alarm.Days);
        // The request code is the id cast to int; FLAG_UPDATE_CURRENT reuses a matching
        // PendingIntent, and set with the same PendingIntent replaces the earlier trigger, so
        // calling this again reschedules rather than adding a second alarm.
        PendingIntent sender = PendingIntent.getBroadcast(mContext, (int) alarm.ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mAlarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
    }

    public void deactivateAlarm(Alarm alarm) {
        if (alarm.ID == 0) {
            throw new IllegalArgumentException(N.Errors.INPUT_PARAM_NO_ID);
        }
        Intent intent = getIntent(alarm);
        // The intent must match the one used for activation in action, data and component, because
        // PendingIntent matching ignores extras; otherwise cancel would miss the scheduled alarm.
        PendingIntent sender = PendingIntent.getBroadcast(mContext, (int) alarm.ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mAlarmManager.cancel(sender);
        Log.v("NBAM.deactivate FORCE",
                String.format("AlarmDeactivation ID=%s", alarm.ID));
    }

    private Intent getIntent(Alarm alarm) {
        Intent intent = new Intent(mContext, AlarmReceiver.class);
        intent.setAction(N.Constants.ALARM_MESSAGE);
        // Putting the alarm id in the data keeps the intents of different alarms distinct when
        // PendingIntents are matched.
        intent.setData(Uri.parse(R.class.getPackage().getName() + "." + alarm.ID));
        intent.putExtra("Id", alarm.ID);
        return intent;
    }

    /**
     * Only enabled alarms are re-armed; disabled ones are not cancelled here.
     */
    public void reactiveAllAlarms() {
        List<Alarm> as = mDataProvider.getAlarms();
        for (Alarm a : as) {
            if (a.IsEnabled) {
                activateOrUpdateAlarm(a);
            }
        }

    }

}

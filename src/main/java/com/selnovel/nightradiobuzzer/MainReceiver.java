/*
 * Reacts to system broadcasts and the app's alarm notification action by reading user settings and
 * starting, closing or rescheduling parts of the app. onReceive fetches the PropertyProvider from
 * NBApplication on every delivery, picks a handler by the intent action, then passes the same
 * intent to the static LISTENER if one is set. Power and dock events can launch MainActivity after
 * a one-second delay on a separate thread. Power removal can stop playback and close MainActivity,
 * low battery can close it, and both then open the home screen. Boot, clock and timezone changes
 * reschedule every alarm through NBAlarmManager.
 */
package com.selnovel.nightradiobuzzer;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.selnovel.nightradiobuzzer.free.R;
import com.selnovel.nightradiobuzzer.service.PlayerService;
import com.selnovel.nightradiobuzzer.utils.PropertyProvider;

import java.util.Iterator;
import java.util.List;

public class MainReceiver extends BroadcastReceiver {
    /**
     * Refreshed at the start of each onReceive, before any handler reads it.
     */
    private PropertyProvider mPropertyProvider;
    /**
     * Single static slot: setReceiveListener replaces any previous listener, and passing null
     * stops notification.
     */
    public static OnReceiveListener LISTENER = null;

    public static void setReceiveListener(OnReceiveListener listener) {
        LISTENER = listener;
    }

    /**
     * 
     * Receive broadcasts like: charging starts/ends, alarm
     * 
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String msg = intent.getAction();

        NBApplication app = (NBApplication) context.getApplicationContext();
        mPropertyProvider = app.getPropertyProvider();

        try {

            // Actions are compared with equals; an unmatched action runs no handler but still
            // reaches LISTENER.
            if (msg.equals(Intent.ACTION_POWER_CONNECTED)) {
                handlePowerConnected(context);
            } else if (msg.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                handlePowerDisconnected(context);
            } else if (msg.equals(N.Constants.ALARM_NOTIFICATION)) {
                startMoreActivity(context);
            } else if (msg.equals(Intent.ACTION_BOOT_COMPLETED)) {
                // Boot, manual clock change and timezone change all reschedule every alarm, since
                // alarms registered with the system are cleared by a restart and earlier schedules
                // may not fit the new clock.
                handleRestoreAlarms(context);
            } else if (msg.equals(Intent.ACTION_TIME_CHANGED)){
                handleRestoreAlarms(context);
            } else if (msg.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                handleRestoreAlarms(context);
            } else if (Intent.ACTION_BATTERY_LOW.equals(msg) || "android.intent.action.ACTION_BATTERY_LOW".equals(msg)) {
                handleLowBattery(context);
            } else if (Intent.ACTION_DOCK_EVENT.equals(msg)) {
                onDockEvent(context, intent);
            }
            // LISTENER is called after the handler finishes; if a handler throws, the catch below
            // skips this call.
            if (LISTENER != null) {
                LISTENER.onReceive(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void onDockEvent(Context context, Intent intent) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_DOCK_EVENT);
        context.registerReceiver(null, ifilter);

        boolean isInDesktopDock = false;
        // A missing dock extra defaults to -1, which matches no case and counts as not docked.
        int state = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1);
        // Only the three desk dock states count; car dock and undocked states leave
        // isInDesktopDock false.
        switch (state) {
            case Intent.EXTRA_DOCK_STATE_DESK:
            case Intent.EXTRA_DOCK_STATE_LE_DESK:
            case Intent.EXTRA_DOCK_STATE_HE_DESK:
                isInDesktopDock = true;
                break;
        }

        // Launching needs both a desk dock and the auto-start-with-dock setting, which defaults to
        // false.
        boolean autoStartByDock = mPropertyProvider.getBoolean(
                context.getString(R.string.PREF_AUTO_START_WITH_DOCK), false);
        if (isInDesktopDock && autoStartByDock) {
            startApp(context);
        }
    }

    private void handleLowBattery(Context context) {
        // Unlike the other settings here this one defaults to true, so low battery closes
        // MainActivity unless the user turned it off.
        boolean turnOffWhenLowBatter = mPropertyProvider.getBoolean(R.string.PREF_TURN_OFF_LOW_BATTERY, true);
        if (turnOffWhenLowBatter) {
            // tryClose reports whether MainActivity was running; the home screen is opened only
            // then, so with the app closed nothing changes on screen.
            boolean wasRunning = MainActivity.tryClose();
            if (wasRunning) {
                // go to next
                openLauncher(context);
            }
        }
    }

    private void handlePowerDisconnected(Context context) {
        try {
            // Stopping playback and closing the app are separate settings, both defaulting to
            // false; playback is stopped by broadcasting PlayerService.STOP through the
            // application context.
            boolean autoShutDown = mPropertyProvider.getBoolean(
                    context.getString(R.string.PREF_AUTO_SHUTDOWN_RADIO_AFTER_POWER_EJECT), false);
            if (autoShutDown) {
                NBApplication applicationContext = (NBApplication) context.getApplicationContext();
                applicationContext.sendBroadcast(new Intent(PlayerService.STOP));
            }
            boolean autoShutdownActivity = mPropertyProvider.getBoolean(
                    context.getString(R.string.PREF_AUTO_SHUTDOWN_APP_AFTER_POWER_EJECT), false);
            if (autoShutdownActivity) {
                // Here the home screen is opened whether or not MainActivity was running, unlike
                // in handleLowBattery.
                MainActivity.tryClose();
                openLauncher(context);
            }
        } catch (Exception e) {
            // Errors are shown as a short toast with the exception message.
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void handlePowerConnected(Context context) {
        boolean autoStart = mPropertyProvider.getBoolean(
                context.getString(R.string.PREF_AUTO_START_WITH_POWER_START), false);
        if (autoStart) {
            startApp(context);
        }
    }

    /**
     * Start activity using intent
     * 
     * @param context
     */
    private void startApp(final Context context) {
        // Same as the two-argument form with no intent whose extras get merged.
        startApp(context, null);
    }

    /**
     * Start activity using intent in separated thread wiith sleep timer before accessing context
     * 
     * @param context
     */
    private void startApp(final Context context, final Intent i) {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Waits one second before building the intent; an interrupt only cuts the wait
                    // short.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                Intent intent = new Intent(context, MainActivity.class);
                // NEW_TASK is needed to start an activity from a receiver's non-activity context;
                // CLEAR_TOP finishes activities above an existing MainActivity so it comes to the
                // front.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (i != null) {
                    // putExtras(Intent) copies only the extras of i, not its action or component.
                    intent.putExtras(i);
                }
                context.startActivity(intent);
            }
        }, "MainReceiver.startApp");
        // The thread runs past the end of onReceive, so the launch happens outside the broadcast
        // call.
        thread.start();
    }

    /**
     * Start MoreActivity - used only by receiver, reaction on Alarm event
     * 
     * @param context
     */
    private void startMoreActivity(Context context) {
        // Uses the same flags as startApp but starts at once, with no delay thread.
        Intent i = new Intent(context, MoreActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
    }

    /**
     * Return label of the last running app process
     * 
     * @param context
     * @return
     */
    @SuppressWarnings("deprecation")
    private String getCurrent(Context context) {
        String result = "";
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        @SuppressWarnings("deprecation")
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        Iterator<ActivityManager.RunningAppProcessInfo> iterator = processes.iterator();
        PackageManager pm = context.getPackageManager();

        while (iterator.hasNext()) {
            ActivityManager.RunningAppProcessInfo info = iterator.next();
            try {
                CharSequence c = pm.getApplicationLabel(pm.getApplicationInfo(info.processName,
                        PackageManager.GET_META_DATA));
                result = c.toString();
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Restore alarms after reboot, time change or timezone change
     * 
     * @param context
     */
    private void handleRestoreAlarms(Context context) {
        // A new NBAlarmManager is built per broadcast, and reactiveAllAlarms schedules the stored
        // alarms again.
        NBAlarmManager nba = new NBAlarmManager(context);
        nba.reactiveAllAlarms();
    }

    /**
     * Open HOME activity with given flags
     * 
     * @param context
     */
    private void openLauncher(Context context) {
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        // setFlags replaces any earlier flags with NEW_TASK, needed to start an activity from a
        // receiver context; the system resolves ACTION_MAIN with CATEGORY_HOME to the home
        // launcher.
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(homeIntent);
    }

    /**
     * Callback for code that wants every broadcast this receiver gets; it receives the original
     * intent after the built-in handling.
     */
    public interface OnReceiveListener {
        void onReceive(Intent intent);
    }
}

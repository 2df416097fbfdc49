/*
 * Static helpers that stand in for the device around Robolectric tests. They provide the player
 * service binding, the battery state as a sticky broadcast, a fake microphone, the active network,
 * a reset of static players, a local weather server, and a polling wait. Tests call the state
 * setters before building an activity, because the sticky broadcast and the binding registration
 * are read when the activity starts.
 */
package com.selnovel.nightradiobuzzer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import com.selnovel.nightradiobuzzer.service.PlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** Plays the system's part that Robolectric leaves to the test: services and sticky broadcasts. */
public final class Device {

    /**
     * Creates a fresh PlayerService with onCreate run, and registers its binder so that any
     * bindService for that component connects to this instance. The instance is returned so tests
     * can call it directly. Each call replaces the previous registration.
     */
    public static PlayerService bindPlayerService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, PlayerService.class);
        PlayerService service = Robolectric.buildService(PlayerService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.onBind(intent));
        return service;
    }

    public static void battery(boolean charging) {
        // Sent as sticky, so a receiver registered later still gets the latest status. Charging is
        // reported as AC plugged; not charging as unplugged, with a value of 0.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_STATUS, charging ? BatteryManager.BATTERY_STATUS_CHARGING
                : BatteryManager.BATTERY_STATUS_DISCHARGING);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, charging ? BatteryManager.BATTERY_PLUGGED_AC : 0);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
    }

    /**
     * The microphone hears a square wave of this amplitude, 20 log10(amplitude) dB; a read takes
     * as long as its samples last at 8 kHz, as on a device.
     */
    public static void microphone(short amplitude) {
        // The provider serves every AudioRecord created after this call, including ones the app
        // creates later.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // The alternating ±amplitude gives every sample the same magnitude; for example,
                // 1000 gives 20 × log10(1000) = 60 dB.
                for (int i = 0; i < size; i++) data[offset + i] = (short) (i % 2 == 0 ? amplitude : -amplitude);
                try {
                    // At 8000 samples a second, 8 samples take 1 ms: a read of 800 samples sleeps
                    // 100 ms. An interrupt returns 0 samples read.
                    Thread.sleep(size / 8);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
    }

    /** The active network: a connected one of this type (ConnectivityManager.TYPE_*), or none (-1). */
    public static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type clears the active network; otherwise a connected, available network of
        // that type is installed.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** A new process: the players the app keeps in static fields start empty again. */
    public static void newProcess() {
        // Fields are set by name through reflection, so renaming one in the app makes this fail at
        // run time. AlarmReceiver's cache is cleared in place, not replaced.
        ReflectionHelpers.setStaticField(com.selnovel.nightradiobuzzer.media.AndroidMediaPlayer.class, "self", null);
        ReflectionHelpers.setStaticField(com.selnovel.nightradiobuzzer.media.AndroidMediaPlayer.class, "mPlayer", null);
        ReflectionHelpers.setStaticField(com.selnovel.nightradiobuzzer.media.AACAudioPlayer.class, "mSelf", null);
        ReflectionHelpers.setStaticField(com.selnovel.nightradiobuzzer.media.RingtonePlayer.class, "mSelf", null);
        ReflectionHelpers.setStaticField(com.selnovel.nightradiobuzzer.media.RingtonePlayer.class, "RINGTONE", null);
        ReflectionHelpers.setStaticField(PlayerService.class, "sPlayer", null);
        ReflectionHelpers.setStaticField(com.selnovel.nightradiobuzzer.utils.NetUtils.class, "sPrefs", null);
        ReflectionHelpers.setStaticField(com.selnovel.nightradiobuzzer.controls.MoreActivityRadioSleepItem.class, "mSleepThread", null);
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(AlarmReceiver.class, "mCache").clear();
    }

    /** Starts the weather service's stand-in (stubs/) on this machine and points the app at it. */
    public static weatherstub.WeatherServer weatherService() throws java.io.IOException {
        weatherstub.WeatherServer server = new weatherstub.WeatherServer(0, new java.io.File("stubs/weatherstub/localities.txt"));
        // The URL takes the port read back from the server, so it matches wherever the server
        // listens.
        System.setProperty("weather.url", "http://127.0.0.1:" + server.getPort());
        return server;
    }

    /** Waits up to five seconds, running the main looper, until the condition holds. */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 25 ms give the five seconds. The final assert checks the condition once
        // more, so a timeout fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        org.junit.Assert.assertTrue(condition.getAsBoolean());
    }
}

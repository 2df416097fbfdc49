/*
 * Drives the whole firing path of an alarm under Robolectric. Each test stores and schedules an
 * alarm; fire() then delivers the scheduled PendingIntent and starts the PlayerService it asks
 * for. The test then checks playback, volume, notifications, fallbacks and rescheduling. Setup
 * serves a playable stream from a local StreamServer over a simulated Wi-Fi network and sets the
 * music stream to 2 of 15, so later volume checks can tell a change from the start state.
 */
package com.selnovel.nightradiobuzzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.selnovel.nightradiobuzzer.datamodel.Alarm;
import com.selnovel.nightradiobuzzer.free.R;
import com.selnovel.nightradiobuzzer.media.RingtonePlayer;
import com.selnovel.nightradiobuzzer.service.PlayerService;
import com.selnovel.nightradiobuzzer.utils.DataProvider;
import com.selnovel.nightradiobuzzer.utils.MainUtils;
import com.selnovel.nightradiobuzzer.utils.PropertyProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AlarmFireTest {

    private final NBApplication app = (NBApplication) RuntimeEnvironment.getApplication();
    private final DataProvider dp = app.getDataProvider();
    private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private StreamServer server;
    /**
     * Set by fire() so close() can destroy it; it stays null in tests that never fire.
     */
    private ServiceController<PlayerService> service;

    @Before
    public void device() throws Exception {
        Device.newProcess();
        Device.network(ConnectivityManager.TYPE_WIFI);
        server = new StreamServer();
        server.playable(app, 600000);
        // With a maximum of 15, VOLUMETYPE_MAXIMUM shows up as 15; the start value of 2 is what
        // dismissing must restore.
        shadowOf(audio).setStreamMaxVolume(15);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
    }

    @After
    public void close() {
        if (service != null) service.destroy();
        server.close();
    }

    /**
     * Stores an alarm at 07:00 that streams the local playlist, and schedules it as the app does.
     * The tests use days 0 for a one-shot alarm, which is disabled after it fires, and 0x7f for a
     * repeating one.
     */
    private Alarm alarm(int days, int volume, int length) {
        Alarm a = new Alarm();
        a.Label = "Test alarm";
        a.Time = MainUtils.convertTimeToNumber("07:00");
        a.Days = days;
        a.Stream = server.url("/radio.m3u");
        a.StreamPlayer = 1;
        a.VolumeType = volume;
        a.Length = length;
        a.IsEnabled = true;
        dp.addNewAlarm(a);
        new NBAlarmManager(app).activateOrUpdateAlarm(a);
        return a;
    }

    /** A one-shot alarm whose local ringtone, five seconds long, is this one. */
    private Alarm alarmFallingBackTo(Uri tone) {
        // Robolectric's MediaPlayer only prepares sources it has media info for; this gives the
        // tone a 5000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(5000, 0));
        Alarm a = alarm(0, Alarm.VOLUMETYPE_DEFAULT, 0);
        // Set after alarm() has already stored and scheduled it, so updateAlarm is needed to
        // persist the fallback ringtone.
        a.NoInternetUri = tone.toString();
        dp.updateAlarm(a);
        return a;
    }

    /**
     * The alarm goes off and leaves AlarmManager; the system then runs the service its broadcast
     * asked to start.
     */
    private PlayerService fire() throws Exception {
        ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf(alarmManager).peekNextScheduledAlarm();
        // Cancelled first, as a fired alarm leaves AlarmManager, so later peekNextScheduledAlarm
        // checks see only what the app schedules anew.
        alarmManager.cancel(scheduled.operation);
        scheduled.operation.send();
        // Runs the receiver the PendingIntent reaches, which queues the service start read next.
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(PlayerService.class.getName(), start.getComponent().getClassName());
        // Delivers the start intent with no flags and start id 1.
        service = Robolectric.buildService(PlayerService.class, start).create().startCommand(0, 1);
        return service.get();
    }


    @Test
    public void firedAlarmPlaysItsStreamWithNotificationAndDismissStopsIt() throws Exception {
        Alarm a = alarm(0, Alarm.VOLUMETYPE_MAXIMUM, 0);
        PlayerService player = fire();
        // VOLUMETYPE_MAXIMUM must raise music volume from 2 to the maximum of 15.
        Device.waitFor(() -> player.isPlaying() && audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 15);
        assertFalse("a one-shot alarm is disabled", dp.getAlarm(a.ID).IsEnabled);
        // The visible-notifications preference holds this alarm's ID as a string.
        assertEquals(String.valueOf(a.ID), PropertyProvider.getProvider(app).getString(R.string.PREF_VISIBLE_NOTIFICATIONS, ""));

        Notification n = shadowOf(player).getLastForegroundNotification();
        assertEquals("Test alarm", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.lblDismiss), n.actions[0].title.toString());
        // Tapping the notification body opens MoreActivity; its first action is Dismiss.
        n.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MoreActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        n.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.isPlaying());
        // Dismiss stops the player and restores the volume from before the alarm.
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void repeatWithin30SecondsIsDroppedAndRepeatingAlarmIsRescheduled() throws Exception {
        Alarm a = alarm(0x7f, Alarm.VOLUMETYPE_DEFAULT, 0);
        // Kept before fire() cancels it, so the same PendingIntent can be sent a second time.
        ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf(alarmManager).peekNextScheduledAlarm();
        PlayerService player = fire();
        scheduled.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The second delivery, within 30 seconds of the first, starts no new service.
        assertNull(shadowOf(app).getNextStartedService());

        Device.waitFor(() -> player.isPlaying() && audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 8);
        // A repeating alarm stays enabled and has its next occurrence scheduled.
        assertTrue(dp.getAlarm(a.ID).IsEnabled);
        assertNotNull(shadowOf(alarmManager).peekNextScheduledAlarm());
    }

    @Test
    public void raisingVolumeStepsUpAndLengthStopsThePlayer() throws Exception {
        PropertyProvider prefs = PropertyProvider.getProvider(app);
        // Volume rises from 4 to 6 at speed 10. The checks below find 4 at the start, 5 after 10 s
        // of looper time, and 6 by 40 s, where it stays.
        prefs.setProperty(R.string.PREF_RAISING_VOLUME_START, 4);
        prefs.setProperty(R.string.PREF_RAISING_VOLUME_END, 6);
        prefs.setProperty(R.string.PREF_RAISING_VOLUME_SPEED, 10);
        // With Length 1, the player still plays at 40 s of looper time and has stopped by 65 s.
        alarm(0, Alarm.VOLUMETYPE_RAISING, 1);
        PlayerService player = fire();
        Device.waitFor(() -> player.isPlaying() && audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertFalse(player.isPlaying());
    }

    @Test
    public void withoutNetworkTheAlarmFallsBackToItsRingtoneAndIsStillScheduledAgain() throws Exception {
        // With no network the stream cannot play, so the one-shot alarm must fall back to its
        // local ringtone.
        Device.network(-1);
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        Alarm once = alarmFallingBackTo(tone);
        PlayerService player = fire();
        Device.waitFor(() -> RingtonePlayer.getInstance(app).getPlayingRingtone() != null);
        assertEquals(tone, RingtonePlayer.getInstance(app).getPlayingRingtone().getUri());
        Device.waitFor(() -> shadowOf(player).getLastForegroundNotification() != null);
        assertFalse("a one-shot alarm is disabled", dp.getAlarm(once.ID).IsEnabled);
        // Destroyed here so the second half starts its own service; close() destroys the later
        // one.
        service.destroy();

        // A repeating alarm with AutoDayMode is fired while MainActivity is in night mode and the
        // player service is bound.
        Alarm daily = alarm(0x7f, Alarm.VOLUMETYPE_DEFAULT, 0);
        daily.AutoDayMode = true;
        dp.updateAlarm(daily);
        Device.bindPlayerService();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().setNightMode();
        // Clears the service starts left by binding and by the activity, so fire() reads the
        // alarm's own start.
        shadowOf(app).clearStartedServices();
        fire();
        // Firing this alarm must clear the activity's system UI visibility flags back to 0.
        Device.waitFor(() -> main.get().getWindow().getDecorView().getSystemUiVisibility() == 0);
        assertTrue(dp.getAlarm(daily.ID).IsEnabled);
        assertNotNull(shadowOf(alarmManager).peekNextScheduledAlarm());
        main.pause().stop().destroy();
    }

    @Test
    public void wifiByAlarmLeavesAirplaneModeAndWaitsForWifiToComeUp() throws Exception {
        // With the by-alarm setting on, the alarm must leave airplane mode and enable Wi-Fi before
        // it plays.
        PropertyProvider.getProvider(app).setProperty(R.string.PREF_ENABLE_WITH_BY_ALARM, true);
        Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        Device.network(ConnectivityManager.TYPE_MOBILE);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        alarm(0, Alarm.VOLUMETYPE_DEFAULT, 0);
        PlayerService player = fire();
        Device.waitFor(wifi::isWifiEnabled);
        Device.network(-1); // no network for a moment while wifi connects
        // This is real time, not looper time; the player must wait out the gap instead of falling
        // back to the ringtone, as the null check below confirms.
        Thread.sleep(2500);
        Device.network(ConnectivityManager.TYPE_WIFI);
        Device.waitFor(player::isPlaying);
        assertNull(RingtonePlayer.getInstance(app).getPlayingRingtone());
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1));
        boolean announced = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // The airplane mode change must be announced with the boolean extra "after" set to
            // true.
            announced |= Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(sent.getAction()) && sent.getBooleanExtra("after", false);
        }
        assertTrue(announced);
    }

    @Test
    public void alarmDuringACallOnlyNotifiesAndIsScheduledAgain() throws Exception {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // An off-hook call makes the alarm skip playback and only post its notification.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "123");
        Alarm a = alarm(0x7f, Alarm.VOLUMETYPE_DEFAULT, 0);
        PlayerService player = fire();
        Device.waitFor(() -> shadowOf(player).getLastForegroundNotification() != null);
        assertFalse(player.isPlaying());
        assertTrue(dp.getAlarm(a.ID).IsEnabled);
        assertNotNull(shadowOf(alarmManager).peekNextScheduledAlarm());
    }

    @Test
    public void streamThatStopsFallsBackToTheRingtone() throws Exception {
        // Re-registers the stream with 3000 in place of setup's 600000, so this stream stops while
        // playing.
        server.playable(app, 3000);
        Uri tone = Uri.parse("content://media/internal/audio/media/8");
        alarmFallingBackTo(tone);
        PlayerService player = fire();
        Device.waitFor(() -> player.isPlaying() && audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 8);
        Thread.sleep(200);
        // After 30 s of looper time past the stop, the player must have switched to the alarm's
        // ringtone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Device.waitFor(() -> RingtonePlayer.getInstance(app).getPlayingRingtone() != null);
        assertEquals(tone, RingtonePlayer.getInstance(app).getPlayingRingtone().getUri());
    }

    @Test
    public void bootTimeAndTimezoneChangesRescheduleEnabledAlarms() {
        Alarm a = alarm(0x7f, Alarm.VOLUMETYPE_DEFAULT, 0);
        // Each broadcast must bring back an alarm that was removed from AlarmManager while it is
        // still enabled in the data.
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED}) {
            // Cancelled on each round, so a non-null next alarm afterwards shows that this action
            // rescheduled it.
            alarmManager.cancel(shadowOf(alarmManager).peekNextScheduledAlarm().operation);
            assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());
            app.sendBroadcast(new Intent(action));
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(action, shadowOf(alarmManager).peekNextScheduledAlarm());
        }
    }
}

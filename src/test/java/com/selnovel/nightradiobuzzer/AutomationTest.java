/*
 * Drives the app's automatic behaviour from outside in Robolectric: power, dock, battery and
 * connectivity broadcasts, start counters and install version dialogs, and the debug log setting.
 * Each test sets preferences through PropertyProvider, then sends a broadcast with send or opens
 * MainActivity with mainScreen. It then checks started activities, dialogs, view visibility or
 * stored preferences. send idles the main looper so receivers have run before any assertion.
 * startedActivity polls with real sleeps, so a start that does not come straight from the main
 * looper is still caught.
 */
package com.selnovel.nightradiobuzzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.selnovel.nightradiobuzzer.datamodel.RadioSleepItem;
import com.selnovel.nightradiobuzzer.free.R;
import com.selnovel.nightradiobuzzer.service.PlayerService;
import com.selnovel.nightradiobuzzer.utils.PropertyProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AutomationTest {

    /**
     * The application and its preference store are shared by every step of a test, so a setting
     * written here is what the app's receivers and activities read.
     */
    private final NBApplication app = (NBApplication) RuntimeEnvironment.getApplication();
    private final PropertyProvider prefs = PropertyProvider.getProvider(app);

    /**
     * A broadcast only queues work on the main looper; idle() runs the receivers before the caller
     * asserts.
     */
    private void send(Intent broadcast) {
        app.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 100 times at 25 ms, about 2.5 s of real time, and returns null if nothing was
     * started; tests rely on that null to show that nothing opened.
     */
    private Intent startedActivity() throws InterruptedException {
        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(25);
            started = shadowOf(app).getNextStartedActivity();
        }
        return started;
    }

    /**
     * Registers the player service binding first, builds MainActivity through create, start and
     * resume, then flushes what it posted.
     */
    private MainActivity mainScreen() {
        Device.bindPlayerService();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void powerAndDeskDockStartTheAppWhenTheirSettingIsOn() throws Exception {
        // Before the power setting is turned on, plugging in must open nothing.
        send(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertNull(startedActivity());
        prefs.setProperty(R.string.PREF_AUTO_START_WITH_POWER_START, true);
        send(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertEquals(MainActivity.class.getName(), startedActivity().getComponent().getClassName());

        prefs.setProperty(R.string.PREF_AUTO_START_WITH_DOCK, true);
        // With the dock setting on, only a desk dock opens the main screen; a car dock is ignored.
        send(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_CAR));
        assertNull(startedActivity());
        send(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_DESK));
        assertEquals(MainActivity.class.getName(), startedActivity().getComponent().getClassName());
    }

    @Test
    public void unpluggingStopsTheRadioAndClosesTheAppPerSetting() throws Exception {
        // Clears the players kept in static fields, so a player left by an earlier test cannot
        // report that it is playing.
        Device.newProcess();
        Device.network(ConnectivityManager.TYPE_WIFI);
        try (StreamServer server = new StreamServer()) {
            server.playable(app, 600000);
            MainActivity main = mainScreen();
            PlayerService service = Device.bindPlayerService();
            RadioSleepItem r = new RadioSleepItem();
            r.Label = "Local";
            r.Stream = server.url("/radio.m3u");
            r.StreamPlayer = 1;
            // Calls onStartCommand directly with the station as the RADIO_SLEEP_ITEM extra, as a
            // start request would deliver it.
            service.onStartCommand(new Intent(app, PlayerService.class).putExtra("RADIO_SLEEP_ITEM", r), 0, 1);
            // Waits up to 200 × 25 ms = 5 s for playback to start against the local stream server.
            for (int i = 0; i < 200 && !service.isPlaying(); i++) Thread.sleep(25);
            assertTrue(service.isPlaying());

            // With both eject settings still off, unplugging leaves the radio playing and the
            // screen open.
            send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
            assertTrue(service.isPlaying());
            assertFalse(main.isFinishing());

            prefs.setProperty(R.string.PREF_AUTO_SHUTDOWN_RADIO_AFTER_POWER_EJECT, true);
            prefs.setProperty(R.string.PREF_AUTO_SHUTDOWN_APP_AFTER_POWER_EJECT, true);
            // With both settings on, the same broadcast stops playback, finishes the main screen
            // and goes to the home screen.
            send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
            assertFalse(service.isPlaying());
            assertTrue(main.isFinishing());
            assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        }
    }

    @Test
    public void lowBatteryClosesAnOpenMainScreen() {
        MainActivity main = mainScreen();
        // Low battery has no effect while its setting is off; once it is on, the main screen
        // finishes and the home screen is started.
        prefs.setProperty(R.string.PREF_TURN_OFF_LOW_BATTERY, false);
        send(new Intent(Intent.ACTION_BATTERY_LOW));
        assertFalse(main.isFinishing());
        prefs.setProperty(R.string.PREF_TURN_OFF_LOW_BATTERY, true);
        send(new Intent(Intent.ACTION_BATTERY_LOW));
        assertTrue(main.isFinishing());
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void clockIconsAndBlinkingMoreButtonFollowWifiAndPower() {
        // The setup makes both warnings apply before the screen opens: a mobile-only network, a
        // battery that is not charging, and an unplug broadcast. The screen therefore starts with
        // the wifi and battery icons shown and a blinking errors button.
        prefs.setProperty(R.string.PREF_SHOW_NOTIF_IN_MORE_WINDOW, true);
        Device.network(ConnectivityManager.TYPE_MOBILE);
        Device.battery(false);
        send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        MainActivity main = mainScreen();
        assertEquals(View.VISIBLE, main.findViewById(R.id.ivWifi).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ivBattery).getVisibility());
        assertNotNull(main.findViewById(R.id.ibErrors).getAnimation());
        // Both warnings are also kept as preferences, not only in the views.
        assertTrue(prefs.getBoolean(R.string.PREF_VISIBLE_NOTIFICATIONS_NOWIFI, false));
        assertTrue(prefs.getBoolean(R.string.PREF_VISIBLE_NOTIFICATIONS_NOELE, false));

        Device.network(ConnectivityManager.TYPE_WIFI);
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Two seconds of looper time let any delayed refresh run before the icon is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.ivWifi).getVisibility());
        Device.network(ConnectivityManager.TYPE_MOBILE);
        // A wifi state change also triggers a refresh: going back to mobile shows the icon again.
        send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ivWifi).getVisibility());

        Device.network(ConnectivityManager.TYPE_WIFI);
        Device.battery(true);
        // A charging sticky broadcast plus the plug-in broadcast, on wifi, hide both icons.
        send(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.ivWifi).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.ivBattery).getVisibility());
    }

    @Test
    public void everyThirtiethStartAsksForSupport() {
        // Setting the install version to 251 keeps the update notice out of the way. With the
        // counter at 29 the first start shows no dialog and the next one asks; 60 and 90 ask
        // again.
        prefs.setProperty(R.string.PREF_LAST_INSTALL_VERSION, 251);
        prefs.setProperty(R.string.PREF_APP_START_COUNTER, 29);
        mainScreen();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        mainScreen();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.txtSupportRadioAlarm), shadowOf(ask).getTitle().toString());
        // The positive button only closes the dialog and leaves the rate setting on.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ask.isShowing());
        assertTrue(prefs.getBoolean(R.string.PREF_SHOW_RATE_DIALOG, true));

        prefs.setProperty(R.string.PREF_APP_START_COUNTER, 60);
        MainActivity main = mainScreen();
        // The neutral button opens the store's details page for this package and turns the rate
        // setting off.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), shadowOf(main).getNextStartedActivity().getData());
        assertFalse(prefs.getBoolean(R.string.PREF_SHOW_RATE_DIALOG, true));

        // The rate setting is turned back on so that the round at 90 shows the dialog again.
        prefs.setProperty(R.string.PREF_SHOW_RATE_DIALOG, true);
        prefs.setProperty(R.string.PREF_APP_START_COUNTER, 90);
        main = mainScreen();
        // The negative button opens the donation link and also turns the rate setting off.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse(app.getString(R.string.urlDonate)), shadowOf(main).getNextStartedActivity().getData());
        assertFalse(prefs.getBoolean(R.string.PREF_SHOW_RATE_DIALOG, true));
    }

    @Test
    public void updateTo251ShowsItsNoticeOnce() {
        // An install version of 250 shows the update notice on the next start and raises the
        // stored version to 251. reset() clears the recorded dialog, so the second start proves
        // that the notice does not come back.
        prefs.setProperty(R.string.PREF_LAST_INSTALL_VERSION, 250);
        mainScreen();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.new_version_update), shadowOf(notice).getTitle().toString());
        assertEquals(251, prefs.getInt(R.string.PREF_LAST_INSTALL_VERSION, 0));
        ShadowAlertDialog.reset();
        mainScreen();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void debugSettingWritesTheLogAndCrashReport() throws Exception {
        File log = new File(Environment.getExternalStorageDirectory(), "RadioAlarm_DEBUG.txt");
        prefs.setProperty(R.string.PREF_DEBUG_WRITE, true);
        // Switching the setting on and off writes enable and disable markers to the log; a message
        // sent while it is off must not appear.
        NBDebug.d("Test", "while on");
        prefs.setProperty(R.string.PREF_DEBUG_WRITE, false);
        NBDebug.d("Test", "while off");
        String written = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(written, written.contains("DEBUG MODE ENABLED") && written.contains("while on") && written.contains("DEBUG MODE DISABLED"));
        assertFalse(written.contains("while off"));

        // the device's external storage
        File sdcard = new File("/sdcard");
        // mkdirs returns false when the directory already exists; only a directory made here is
        // deleted afterwards.
        boolean made = sdcard.mkdirs();
        Throwable[] handed = new Throwable[1];
        // The app's crash handler passes the exception on to prevhandler. Replacing it with a
        // recorder lets the test see the hand-off without killing the test runner.
        ReflectionHelpers.setField(app, "prevhandler", (Thread.UncaughtExceptionHandler) (t, e) -> handed[0] = e);
        prefs.setProperty(R.string.PREF_DEBUG_WRITE, true);
        Robolectric.buildActivity(TestActivity.class).setup();
        Robolectric.buildActivity(AlarmsActivity.class).setup();
        RuntimeException crash = new RuntimeException("crash for the report");
        // Calls the app's installed default handler directly with a known exception, which should
        // write one error report to /sdcard.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(crash, handed[0]);
        File[] reports = sdcard.listFiles((dir, name) -> name.startsWith("RADIOALARM_error_"));
        try {
            assertEquals(1, reports.length);
            assertTrue(new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8).contains("crash for the report"));
        } finally {
            // Reports are removed even when an assertion fails, so later runs find exactly one.
            for (File f : reports) f.delete();
            if (made) sdcard.delete();
        }
    }

    @Test
    public void testScreenButtons() {
        // On the test screen, button 1 goes to the home screen, button 2 turns wifi on and shows a
        // toast, and button 3 starts no activity.
        TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
        test.findViewById(R.id.btn1).performClick();
        assertTrue(shadowOf(test).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        test.findViewById(R.id.btn2).performClick();
        assertTrue(wifi.isWifiEnabled());
        assertEquals("Enabled", ShadowToast.getTextOfLatestToast());
        test.findViewById(R.id.btn3).performClick();
        assertNull(shadowOf(test).getNextStartedActivity());
    }
}

/*
 * Checks how MainActivity switches between day and night display: by taps, by the auto night
 * timer, by the menu and back keys with the bottom panel, and by microphone noise while charging.
 * Night is detected from the window brightness alone. The controller is kept so that @After takes
 * the activity down and its timers and recording stop between tests. Time is advanced with idleFor
 * on the main looper; the noise tests also sleep in real time, because the fake microphone blocks
 * as a real one would.
 */
package com.selnovel.nightradiobuzzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.selnovel.nightradiobuzzer.free.R;
import com.selnovel.nightradiobuzzer.utils.PropertyProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DayNightTest {

    /**
     * isNight compares with ==, so this must be exactly the brightness the activity writes for
     * night.
     */
    private static final float NIGHT_BRIGHTNESS = 0.10f;
    private final PropertyProvider prefs = PropertyProvider.getProvider(RuntimeEnvironment.getApplication());
    private ActivityController<MainActivity> controller;

    private MainActivity start() {
        Device.bindPlayerService();
        // visible() attaches the window, so its attributes and decor view flags take effect and
        // can be read back.
        controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        idle(Duration.ofMillis(10));
        return controller.get();
    }

    @After
    public void stop() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private static void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    private static void tap(MainActivity a) {
        // A single ACTION_DOWN at (10, 10) is all a tap needs here; the short idle lets the switch
        // run.
        a.onTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle(Duration.ofMillis(10));
    }

    private static boolean isNight(MainActivity a) {
        return a.getWindow().getAttributes().screenBrightness == NIGHT_BRIGHTNESS;
    }

    private static int hoursColor(MainActivity a) {
        return ((TextView) a.findViewById(R.id.tvHours)).getCurrentTextColor();
    }

    @Test
    public void tapSwitchesDayAndNightWithTheSettingsColoursAndLight() {
        // A night alpha of 80 should give a window alpha of 0.80. "EEE" is the short day-name
        // format checked on tvDay.
        prefs.setProperty(R.string.PREF_NIGHT_MAINCOLOR_INT, 0xFF112233);
        prefs.setProperty(R.string.PREF_NIGHT_LIGHT_DISPLAY_ALPHA, 80);
        prefs.setProperty(R.string.PREF_DATE_DAY_LENGTH, "EEE");
        MainActivity a = start();
        String day = new java.text.SimpleDateFormat("EEE").format(new java.util.Date());
        // The day text must end with the short day name with its first letter in upper case.
        assertTrue(((TextView) a.findViewById(R.id.tvDay)).getText().toString().endsWith(day.substring(0, 1).toUpperCase() + day.substring(1)));
        assertEquals(0xFFFFFFFF, hoursColor(a));

        tap(a);
        assertTrue(isNight(a));
        assertEquals(0.80f, a.getWindow().getAttributes().alpha, 0.001f);
        assertEquals(0xFF112233, hoursColor(a));
        // Night also sets the low-profile system UI flag; day clears all flags back to 0.
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, a.getWindow().getDecorView().getSystemUiVisibility());

        // The two seconds keep the second tap from counting as a double tap, which the next test
        // shows keeps day.
        idle(Duration.ofSeconds(2));
        tap(a);
        assertTrue(!isNight(a));
        assertEquals(1f, a.getWindow().getAttributes().alpha, 0.001f);
        assertEquals(0xFFFFFFFF, hoursColor(a));
        assertEquals(0, a.getWindow().getDecorView().getSystemUiVisibility());
    }

    @Test
    public void doubleTapKeepsDayAndCancelsAutoNight() {
        prefs.setProperty(R.string.PREF_AUTO_NIGHT_LIGHT, true);
        // With a 30 s wait, the screen is still day at 29 s and night at 31 s.
        prefs.setProperty(R.string.PREF_AUTO_NIGHT_LIGHT_TIME_WAIT, 30);
        MainActivity a = start();
        idle(Duration.ofSeconds(29));
        assertTrue(!isNight(a));
        idle(Duration.ofSeconds(2));
        assertTrue(isNight(a));

        tap(a);
        assertTrue(!isNight(a));
        idle(Duration.ofSeconds(5));
        // Two taps with no time between them form a double tap. The 60 s wait afterwards shows
        // that the auto-night timer was cancelled, not just restarted.
        tap(a);
        tap(a);
        assertTrue(!isNight(a));
        idle(Duration.ofSeconds(60));
        assertTrue(!isNight(a));
    }

    @Test
    public void menuKeyHidesThePanelAndBackBringsItAndDay() {
        MainActivity a = start();
        View panel = a.findViewById(R.id.bottomPanel);
        // The menu key hides the panel. Back brings it back and does not close the screen.
        a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        idle(Duration.ofSeconds(1));
        assertEquals(View.GONE, panel.getVisibility());
        a.onBackPressed();
        idle(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(!a.isFinishing());

        // With auto-hide on, a tap hides the panel again within a second.
        prefs.setProperty(R.string.PREF_AUTO_HIDE_BOTTOM_PANEL, true);
        tap(a);
        idle(Duration.ofSeconds(1));
        assertEquals(View.GONE, panel.getVisibility());
    }

    /**
     * About 1.2 s of real time with looper steps, so the noise reader can take several readings.
     */
    private static void waitForNoise() throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            Thread.sleep(20);
            idle(Duration.ofMillis(10));
        }
    }

    @Test
    public void soundOverTheLevelAtNightWhileChargingBringsDay() throws Exception {
        prefs.setProperty(R.string.PREF_NOISE_CHANGE_DAYMODE, true);
        // The threshold is 70 dB: the 60 dB signal stays below it and the 80 dB signal crosses it.
        prefs.setProperty(R.string.PREF_NOISE_CHANGE_DAYMODE_MINVALUE, 70);
        Device.battery(true);
        Device.microphone((short) 1000); // 60 dB
        MainActivity a = start();
        tap(a);
        waitForNoise();
        assertTrue(isNight(a));

        Device.microphone((short) 10000); // 80 dB
        // Waits up to 250 rounds, about 5 s, for a reading above the level to bring back day.
        for (int i = 0; i < 250 && isNight(a); i++) {
            Thread.sleep(20);
            idle(Duration.ofMillis(10));
        }
        assertTrue(!isNight(a));
    }

    @Test
    public void noiseIsListenedToOnlyAfterPluggingIn() throws Exception {
        prefs.setProperty(R.string.PREF_NOISE_CHANGE_DAYMODE, true);
        prefs.setProperty(R.string.PREF_NOISE_CHANGE_DAYMODE_MINVALUE, 70);
        // While the battery is not charging, even 80 dB is ignored. Only the sticky charging state
        // plus the plug-in broadcast start the listening.
        Device.battery(false);
        Device.microphone((short) 10000);
        MainActivity a = start();
        tap(a);
        waitForNoise();
        assertTrue(isNight(a));

        Device.battery(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_POWER_CONNECTED));
        for (int i = 0; i < 250 && isNight(a); i++) {
            Thread.sleep(20);
            idle(Duration.ofMillis(10));
        }
        assertTrue(!isNight(a));
    }
}

/*
 * Drives the settings screen the way a user reaches it, from the configuration button on the main
 * screen, and checks that each preference changes the value that PropertyProvider later reads. The
 * static helpers openFromMainScreen, openFrom, open and ok are shared with WeatherTest. open
 * clicks a dialog preference and returns its AlertDialog, and ok presses the positive button. Both
 * idle the main looper afterwards because showing the dialog and saving its value run as posted
 * tasks. Every test builds its own settings activity, so any preference or device shadow set
 * before opening decides what that screen shows.
 */
package com.selnovel.nightradiobuzzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import com.selnovel.nightradiobuzzer.controls.ColorPicker;
import com.selnovel.nightradiobuzzer.free.R;
import com.selnovel.nightradiobuzzer.preferences.NoiseLevelNumberPickerDialogPreference;
import com.selnovel.nightradiobuzzer.utils.PropertyProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Binds the player service before MainActivity is built, the same order every test here uses
     * before setting up the main screen.
     */
    static MainPreferenceActivity openFromMainScreen() {
        Device.bindPlayerService();
        return openFrom(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /**
     * Asserts that the click really started MainPreferenceActivity, then builds that activity from
     * the intent that was sent, so any extras the main screen put on it reach the settings screen.
     */
    static MainPreferenceActivity openFrom(MainActivity main) {
        main.findViewById(R.id.ibConfiguration).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MainPreferenceActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainPreferenceActivity.class, next).setup().get();
    }

    /**
     * key is a string resource id whose text is the preference key. The cast to DialogPreference
     * fails for a plain preference, and getDialog has a dialog only once performClick has shown
     * it, which is why the looper is idled first.
     */
    static AlertDialog open(MainPreferenceActivity settings, int key) {
        Preference p = settings.findPreference(settings.getString(key));
        p.performClick(settings.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogPreference) p).getDialog();
    }

    /**
     * Idling after the click lets the dialog's close and save callbacks run, so a PropertyProvider
     * read right after ok sees the new value.
     */
    static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsOpenFromMainScreenAndStoreWhatIsSet() {
        MainPreferenceActivity settings = openFromMainScreen();
        // Each key only has to resolve to a preference; the key text is the assertion message, so
        // a failure names the missing preference.
        for (int key : new int[]{R.string.PREF_DATE_DAY_LENGTH, R.string.PREF_TIME_FONT_SIZE, R.string.PREF_DAY_MAINCOLOR_INT,
                R.string.PREF_NIGHT_MAINCOLOR_INT, R.string.PREF_AUTO_NIGHT_LIGHT, R.string.PREF_NIGHT_LIGHT_DISPLAY,
                R.string.PREF_NOISE_CHANGE_DAYMODE_MINVALUE, R.string.PREF_LOCALITY_LOCATION, R.string.PREF_UNIT,
                R.string.PREF_WEATHER_DETAIL_POSITION, R.string.PREF_RAISING_VOLUME_SPEED, R.string.PREF_NO_MOBILE_DATA,
                R.string.PREF_TURN_OFF_LOW_BATTERY, R.string.PREF_DEBUG_WRITE}) {
            assertNotNull(settings.getString(key), settings.findPreference(settings.getString(key)));
        }
        CheckBoxPreference touch = (CheckBoxPreference) settings.findPreference(settings.getString(R.string.PREF_DAY_MODE_BY_TOUCH));
        assertTrue(touch.isChecked());
        touch.performClick(settings.getPreferenceScreen());
        // The default passed in is true, so reading false proves that the click wrote the
        // unchecked state and that the key was not simply absent.
        assertFalse(PropertyProvider.getProvider(app).getBoolean(R.string.PREF_DAY_MODE_BY_TOUCH, true));

        AlertDialog dialog = open(settings, R.string.PREF_AUTO_NIGHT_LIGHT_TIME_WAIT);
        EditText value = (EditText) dialog.findViewById(R.id.etNumberPickerValue);
        // The picker opens at 30, the same value the read below uses as its default, so only a
        // stored 31 can pass after one click on up and OK.
        assertEquals("30", value.getText().toString());
        dialog.findViewById(R.id.btnUp).performClick();
        ok(dialog);
        assertEquals(31, PropertyProvider.getProvider(app).getInt(R.string.PREF_AUTO_NIGHT_LIGHT_TIME_WAIT, 30));

        Preference radios = settings.findPreference(settings.getString(R.string.PREF_OPEN_RADIO_ACTIVITY));
        // The radio list entry is a preference that launches RadioActivity through its intent
        // rather than opening a dialog.
        assertEquals(RadioActivity.class.getName(), radios.getIntent().getComponent().getClassName());
    }

    @Test
    public void numberPickerKeepsItsBoundsAndRefusesValuesOutsideThem() {
        MainPreferenceActivity settings = openFromMainScreen();
        AlertDialog dialog = open(settings, R.string.PREF_WEATHER_REFRESH_HOURS);
        EditText value = (EditText) dialog.findViewById(R.id.etNumberPickerValue);
        // The refresh picker runs from 1 to 24: max gives 24, up at the top stays 24, and down
        // from the minimum stays 1, so the buttons clamp the value and do not wrap.
        dialog.findViewById(R.id.btnMax).performClick();
        assertEquals("24", value.getText().toString());
        dialog.findViewById(R.id.btnUp).performClick();
        assertEquals("24", value.getText().toString());
        dialog.findViewById(R.id.btnMin).performClick();
        dialog.findViewById(R.id.btnDown).performClick();
        assertEquals("1", value.getText().toString());

        // 25 is one past the maximum, so OK must refuse it, leave the hours at 2 and show a toast
        // that begins with the invalid-input text.
        value.setText("25");
        ok(dialog);
        assertEquals(2, PropertyProvider.getProvider(app).getInt(R.string.PREF_WEATHER_REFRESH_HOURS, 2));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.txtInvalidInputValues)));

        // OK closed the first dialog, so the dialog is opened again; an empty field is refused the
        // same way and the value stays 2.
        dialog = open(settings, R.string.PREF_WEATHER_REFRESH_HOURS);
        ((EditText) dialog.findViewById(R.id.etNumberPickerValue)).setText("");
        ok(dialog);
        assertEquals(2, PropertyProvider.getProvider(app).getInt(R.string.PREF_WEATHER_REFRESH_HOURS, 2));
    }

    @Test
    public void raisingVolumeIsCappedAtTheDeviceMaximum() {
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The maximum stream volume is set before the settings open, so the end-volume picker
        // takes 7 as its upper bound and its max button fills in 7.
        shadowOf(am).setStreamMaxVolume(7);
        MainPreferenceActivity settings = openFromMainScreen();
        AlertDialog dialog = open(settings, R.string.PREF_RAISING_VOLUME_END);
        dialog.findViewById(R.id.btnMax).performClick();
        assertEquals("7", ((EditText) dialog.findViewById(R.id.etNumberPickerValue)).getText().toString());
    }

    @Test
    public void colourPickerStoresTheChosenArgbColour() {
        MainPreferenceActivity settings = openFromMainScreen();
        AlertDialog dialog = open(settings, R.string.PREF_NIGHT_MAINCOLOR_INT);
        ColorPicker picker = (ColorPicker) dialog.findViewById(R.id.colorPicker);
        ((EditText) picker.findViewById(R.id.etColor)).setText("#80FF0000");
        SeekBar transparency = (SeekBar) picker.findViewById(R.id.sbTransparency);
        // SeekBar reports nothing when the progress already equals the value set, so moving first
        // to 0x0A makes the move to 0x80 a real change that the picker receives.
        transparency.setProgress(0x0A);
        transparency.setProgress(0x80);
        ok(dialog);
        // The typed #80FF0000 with transparency 0x80 must be stored as one packed ARGB int, equal
        // to Color.argb(0x80, 0xFF, 0, 0).
        assertEquals(Color.argb(0x80, 0xFF, 0, 0), PropertyProvider.getProvider(app).getInt(R.string.PREF_NIGHT_MAINCOLOR_INT, 0));
        // Before any colour is picked or typed, the transparency bar has nothing to apply.
        ((SeekBar) new ColorPicker(settings).findViewById(R.id.sbTransparency)).setProgress(0x80);
    }

    @Test
    public void autoDetectGreysOutManualLocalityAndNeedsAProvider() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With GPS enabled the auto-detect box can be used; while it is checked the manual
        // locality stays disabled, and unchecking it enables the manual entry.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainPreferenceActivity settings = openFromMainScreen();
        CheckBoxPreference auto = (CheckBoxPreference) settings.findPreference(settings.getString(R.string.PREF_AUTO_DETECT_LOCATION));
        Preference manual = settings.findPreference(settings.getString(R.string.PREF_LOCALITY_LOCATION));
        assertTrue(auto.isEnabled());
        assertFalse(manual.isEnabled());
        auto.performClick(settings.getPreferenceScreen());
        assertTrue(manual.isEnabled());

        // Both providers are turned off and a new settings screen is built, because the checks
        // apply to a freshly opened screen: there auto-detect must be disabled and unchecked.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        settings = openFromMainScreen();
        auto = (CheckBoxPreference) settings.findPreference(settings.getString(R.string.PREF_AUTO_DETECT_LOCATION));
        assertFalse(auto.isEnabled());
        assertFalse(auto.isChecked());
    }

    @Test
    public void noisePickerShowsTheLiveLevelUntilClosed() throws Exception {
        Device.microphone((short) 1000);
        MainPreferenceActivity settings = openFromMainScreen();
        // The engine may report before the dialog's view is bound.
        ((NoiseLevelNumberPickerDialogPreference) settings.findPreference(settings.getString(R.string.PREF_NOISE_CHANGE_DAYMODE_MINVALUE))).onValueChange(1);
        AlertDialog dialog = open(settings, R.string.PREF_NOISE_CHANGE_DAYMODE_MINVALUE);
        TextView level = (TextView) dialog.findViewById(R.id.tvNoiseLevelValue);
        // Polls at most 250 times with 20 ms sleeps, about 5 s, and idles the main looper each
        // round so level updates posted from another thread reach the view; the loop stops as soon
        // as the text is non-empty.
        for (int i = 0; i < 250 && level.getText().length() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The expected text is built with String.format in the default locale, so its decimal
        // separator follows the JVM's locale instead of being a fixed dot.
        assertEquals(String.format("%.1f", 60.0), level.getText().toString());
        ok(dialog);
    }

    @Test
    public void changesAfterAGarbageCollectionReachTheOpenMainScreenAndTheLog() throws Exception {
        Device.newProcess();
        weatherstub.WeatherServer weather = Device.weatherService();
        PropertyProvider prefs = PropertyProvider.getProvider(app);
        // Auto-detect is turned off and a locality stored before the main screen is built, so the
        // panel's first request uses that locality; the test then waits until the panel names
        // Paris.
        prefs.setProperty(R.string.PREF_AUTO_DETECT_LOCATION, false);
        prefs.setProperty(R.string.PREF_LOCALITY_LOCATION, "2988507");
        Device.bindPlayerService();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TextView city = (TextView) main.get().findViewById(R.id.tvCity);
        TextView temperature = (TextView) main.get().findViewById(R.id.tvTemperature);
        try {
            Device.waitFor(() -> city.getText().toString().equals("Paris"));
            // The collection is requested after the screen has loaded and before any setting
            // changes, so the updates below must still reach a main screen that has been through a
            // garbage collection; System.gc is only a request to the JVM.
            System.gc();
            MainPreferenceActivity settings = openFrom(main.get());
            // The main screen is paused and stopped while the settings change, as it would be
            // while the settings screen covers it.
            main.pause().stop();
            ((ListPreference) settings.findPreference(settings.getString(R.string.PREF_UNIT))).setValue("102");
            prefs.setProperty(R.string.PREF_LOCALITY_LOCATION, "3067696");
            // Clicking the debug-write preference must create RadioAlarm_DEBUG.txt in external
            // storage.
            settings.findPreference(settings.getString(R.string.PREF_DEBUG_WRITE)).performClick(settings.getPreferenceScreen());
            assertTrue(new File(Environment.getExternalStorageDirectory(), "RadioAlarm_DEBUG.txt").exists());
            // Back in the foreground, the main screen must show the new locality, Prague, with its
            // temperature in the newly chosen unit.
            main.restart().start().resume();
            Device.waitFor(() -> city.getText().toString().equals("Prague"));
            assertEquals("50°", temperature.getText().toString());

            // After destroy, the day label's text is captured and the day-length setting changed;
            // the label must keep the captured text.
            main.pause().stop().destroy();
            TextView day = (TextView) main.get().findViewById(R.id.tvDay);
            String shown = day.getText().toString();
            prefs.setProperty(R.string.PREF_DATE_DAY_LENGTH, "EEE");
            assertEquals("a closed main screen no longer follows the settings", shown, day.getText().toString());
        } finally {
            // The weather server is stopped and weather.url cleared even when an assertion fails,
            // since system properties belong to the whole JVM and outlive this test.
            weather.stop();
            System.clearProperty("weather.url");
        }
    }
}

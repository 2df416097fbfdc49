/*
 * Checks the main screen's weather panel against the server that Device.weatherService starts. The
 * tests cover what the panel shows for a locality in Celsius and Fahrenheit, negative
 * temperatures, reuse of an earlier answer, failure and retry, and the one refresh chain kept in
 * the main looper, as well as finding or auto-detecting a locality. start() gives each test a new
 * process state and a running weather server. stop() destroys any main screen held in main before
 * stopping the server and clearing weather.url. mainScreen stores the locality before building
 * MainActivity, so the panel's first request already uses it.
 */
package com.selnovel.nightradiobuzzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selnovel.nightradiobuzzer.free.R;
import com.selnovel.nightradiobuzzer.utils.PropertyProvider;
import com.selnovel.nightradiobuzzer.utils.StringUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Locale;

import weatherstub.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    private final NBApplication app = (NBApplication) RuntimeEnvironment.getApplication();
    private final PropertyProvider prefs = PropertyProvider.getProvider(app);
    private WeatherServer weather;
    /**
     * Kept in a field so stop() can destroy it; every builder of a main screen here assigns it.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void start() throws Exception {
        Device.newProcess();
        weather = Device.weatherService();
    }

    @After
    public void stop() {
        // Only set when the test built a main screen.
        if (main != null) main.pause().stop().destroy();
        weather.stop();
        System.clearProperty("weather.url");
    }


    private MainActivity mainScreen(String locality) {
        prefs.setProperty(R.string.PREF_AUTO_DETECT_LOCATION, false);
        prefs.setProperty(R.string.PREF_LOCALITY_LOCATION, locality);
        Device.bindPlayerService();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get();
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void panelShowsTheLocalitysWeatherAndForecastInCelsiusOrFahrenheit() throws Exception {
        prefs.setProperty(R.string.PREF_SHOW_COUNTRY_NAME, true);
        MainActivity a = mainScreen("2988507");
        Device.waitFor(() -> text(a, R.id.tvCity).startsWith("Paris"));
        // With PREF_SHOW_COUNTRY_NAME set, the country code follows the city on a second line.
        assertEquals("Paris\nFR", text(a, R.id.tvCity));
        assertEquals("15°", text(a, R.id.tvTemperature));
        assertEquals("13°", text(a, R.id.tvLow));
        assertEquals("18°", text(a, R.id.tvHigh));
        assertEquals("64%", text(a, R.id.tvHumidity));
        assertEquals("1015 hPa", text(a, R.id.tvPressure));
        assertEquals(app.getString(R.string.cdE), text(a, R.id.tvWindDirection));
        // Angles 120, 135 and 149 must all name SE, and their mirrors 240, 225 and 211 must all
        // name SW.
        for (int angle : new int[]{120, 135, 149}) {
            assertEquals(app.getString(R.string.cdSE), StringUtils.convertAngleToCardinalWay(angle, app));
            assertEquals(app.getString(R.string.cdSW), StringUtils.convertAngleToCardinalWay(360 - angle, app));
        }
        assertEquals("Clear", text(a, R.id.tvCondition2));
        // Uses the English day abbreviation; the first forecast's day name must start with its
        // first two letters, so the first forecast entry is today.
        String today = new java.text.SimpleDateFormat("EEE", Locale.ENGLISH).format(new java.util.Date());
        assertTrue(((TextView) a.findViewById(R.id.forecast1).findViewById(R.id.tvDayName)).getText().toString().startsWith(today.substring(0, 2)));
        // The first screen is destroyed before the second is built, so only one main screen is
        // live.
        main.pause().stop().destroy();

        // With unit 102 the same reading shows as 59° instead of 15°, which is 15 × 9/5 + 32.
        prefs.setProperty(R.string.PREF_UNIT, "102");
        prefs.setProperty(R.string.PREF_SHOW_FORECAST, false);
        MainActivity f = mainScreen("2988507");
        Device.waitFor(() -> text(f, R.id.tvCity).startsWith("Paris"));
        assertEquals("59°", text(f, R.id.tvTemperature));
        // Either INVISIBLE or GONE passes.
        assertTrue(f.findViewById(R.id.contentForecastView).getVisibility() != View.VISIBLE);
    }

    /** Refreshes of the weather panel waiting in the main looper's queue. */
    private static int queuedRefreshes() {
        // Walks the queue's private mMessages list and each message's next link by reflection
        // while holding the queue's own lock, the lock MessageQueue takes when it adds or removes
        // messages.
        android.os.MessageQueue queue = Looper.getMainLooper().getQueue();
        int n = 0;
        synchronized (queue) {
            for (Message m = ReflectionHelpers.getField(queue, "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
                // Messages are matched by the class name of their target handler; messages with no
                // target are sync barriers and are skipped.
                if (m.getTarget() != null && m.getTarget().getClass().getName().endsWith("WeatherView$Timer")) n++;
            }
        }
        return n;
    }

    @Test
    public void pauseAndResumeKeepOneRefreshChain() throws Exception {
        MainActivity a = mainScreen("2988507");
        Device.waitFor(() -> text(a, R.id.tvCity).startsWith("Paris"));
        // Once the first load has finished, exactly one refresh must be pending.
        Device.waitFor(() -> queuedRefreshes() == 1);
        // A pause and resume must not add a second chain: after the refresh that the resume starts
        // has finished, exactly one refresh must still be queued.
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idle(); // the refresh that the resume starts
        Device.waitFor(() -> !ReflectionHelpers.<Boolean>getField(a.findViewById(R.id.wWeather), "mIsRefreshing"));
        assertEquals(1, queuedRefreshes());
    }

    @Test
    public void temperaturesBelowZeroAreRoundedToTheNearestDegree() throws Exception {
        MainActivity a = mainScreen("3413829");
        Device.waitFor(() -> text(a, R.id.tvCity).equals("Reykjavik"));
        assertEquals("-4°", text(a, R.id.tvTemperature));
        assertEquals("-7°", text(a, R.id.tvLow));
        assertEquals("-2°", text(a, R.id.tvHigh));
        // The forecast range is written as low, a dash, then high, so a range with both ends below
        // zero reads "-9° - -2°".
        assertEquals("-9° - -2°", ((TextView) a.findViewById(R.id.forecast1).findViewById(R.id.tvTemperatureForecast)).getText().toString());
    }

    @Test
    public void answerIsReusedUntilRefreshAndFailureShowsNAAndRetries() throws Exception {
        MainActivity a = mainScreen("3067696");
        Device.waitFor(() -> text(a, R.id.tvCity).equals("Prague"));
        main.pause().stop().destroy();
        // With the server stopped, a second screen for the same locality can show Prague only from
        // the earlier answer.
        weather.stop();
        MainActivity cached = mainScreen("3067696");
        Device.waitFor(() -> text(cached, R.id.tvCity).equals("Prague"));
        main.pause().stop().destroy();

        // A new server is started; locality 999 gets a failed answer, shown as "-".
        weather = Device.weatherService();
        MainActivity b = mainScreen("999");
        Device.waitFor(() -> text(b, R.id.tvTemperature).equals("-"));
        prefs.setProperty(R.string.PREF_LOCALITY_LOCATION, "2643743");
        Thread.sleep(200);
        // After the locality changes, 50 s of looper time still leave "-", and 11 more, 61 s in
        // all, bring the retry that shows London, so the retry comes after 50 s and by 61 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertEquals("-", text(b, R.id.tvTemperature));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        Device.waitFor(() -> text(b, R.id.tvCity).equals("London"));
    }

    /**
     * Opens settings and clicks auto-detect to uncheck it, which enables the manual locality, then
     * opens its dialog; a location provider must be enabled first, or the auto-detect box is
     * disabled.
     */
    private AlertDialog findLocality() {
        MainPreferenceActivity settings = SettingsTest.openFromMainScreen();
        settings.findPreference(settings.getString(R.string.PREF_AUTO_DETECT_LOCATION)).performClick(settings.getPreferenceScreen());
        return SettingsTest.open(settings, R.string.PREF_LOCALITY_LOCATION);
    }

    @Test
    public void findLocalityByNameAndSaveIt() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AlertDialog dialog = findLocality();
        EditText city = (EditText) dialog.findViewById(R.id.etCity);
        TextView found = (TextView) dialog.findViewById(R.id.tvCity);

        // An unknown name ends with the nothing-found toast.
        city.setText("Nowhere");
        dialog.findViewById(R.id.btnFind).performClick();
        Device.waitFor(() -> app.getString(R.string.lblNothingFound).equals(ShadowToast.getTextOfLatestToast()));

        // Lower-case prague still finds Prague, and its id 3067696 is filled into the dialog.
        city.setText("prague");
        dialog.findViewById(R.id.btnFind).performClick();
        Device.waitFor(() -> "Prague".equals(found.getText().toString()));
        assertEquals("3067696", ((TextView) dialog.findViewById(R.id.tvWoeid)).getText().toString());

        // London has two matches, so a choice list opens as a new dialog; picking the second entry
        // fills in CA as the country.
        city.setText("London");
        dialog.findViewById(R.id.btnFind).performClick();
        Device.waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, choices.getAdapter().getCount());
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        assertEquals("CA", ((TextView) dialog.findViewById(R.id.tvCountry)).getText().toString());

        city.setText("Paris");
        dialog.findViewById(R.id.btnFind).performClick();
        Device.waitFor(() -> "Paris".equals(found.getText().toString()));
        // OK saves the id, city and country from the last search, Paris, into the three locality
        // preferences.
        SettingsTest.ok(dialog);
        assertEquals("2988507", prefs.getString(R.string.PREF_LOCALITY_LOCATION, ""));
        assertEquals("Paris", prefs.getString(R.string.PREF_LOCALITY_CITY, ""));
        assertEquals("FR", prefs.getString(R.string.PREF_LOCALITY_COUNTRY, ""));
    }

    @Test
    public void autoDetectSetsTheNearestLocalityOnTheMainScreen() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Auto-detect keeps its default, checked, so the screen takes this last known GPS fix,
        // must show Prague and must store Prague's id as the locality.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(50.1);
        here.setLongitude(14.3);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Device.bindPlayerService();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = main.get();
        Device.waitFor(() -> text(a, R.id.tvCity).equals("Prague"));
        assertEquals("3067696", prefs.getString(R.string.PREF_LOCALITY_LOCATION, ""));
    }
}

/*
 * Checks the first launch of the app. The launcher intent must resolve to MainActivity, and the
 * clock, date, weather panel and panel buttons must be shown. Starting the app for the first time
 * must fill the database with three radio items and one disabled alarm. The test does not call
 * Device.newProcess; it relies on Robolectric giving each test a new application, so the seeded
 * data is what a first start produces.
 */
package com.selnovel.nightradiobuzzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;


import com.selnovel.nightradiobuzzer.datamodel.Alarm;
import com.selnovel.nightradiobuzzer.free.R;
import com.selnovel.nightradiobuzzer.utils.DataProvider;
import com.selnovel.nightradiobuzzer.utils.MainUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsClockWeatherAndPanelAndFirstStartSeedsData() throws Exception {
        NBApplication app = (NBApplication) RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        // Only the first match is checked, and it must be MainActivity.
        assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);

        Device.bindPlayerService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        String hours = ((TextView) activity.findViewById(R.id.tvHours)).getText().toString();
        // The hours text must be exactly two characters at any hour.
        assertEquals(2, hours.length());
        String day = ((TextView) activity.findViewById(R.id.tvDay)).getText().toString();
        String dayName = new SimpleDateFormat("EEEE").format(new Date());
        // The day text must end with today's full weekday name in the default locale, with the
        // first letter upper-cased; the day text is also the failure message.
        assertTrue(day, day.endsWith(dayName.substring(0, 1).toUpperCase() + dayName.substring(1)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wWeather).getVisibility());
        for (int id : new int[]{R.id.ibConfiguration, R.id.ibAlarms, R.id.ibErrors}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }

        DataProvider dp = app.getDataProvider();
        assertEquals(3, dp.getRadioSleepItems().size());
        List<Alarm> alarms = dp.getAlarms();
        assertEquals(1, alarms.size());
        assertFalse(alarms.get(0).IsEnabled);
        // The expected days go through convertDaysToNumber, so the test does not depend on how the
        // days are packed into a number.
        assertEquals(MainUtils.convertDaysToNumber(new short[]{0, 1, 1, 1, 1, 1, 0}), alarms.get(0).Days);
    }
}

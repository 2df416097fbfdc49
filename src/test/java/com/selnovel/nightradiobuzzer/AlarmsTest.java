/*
 * Tests the alarm screens and helpers end to end: the list activity's toggle and context menu, the
 * editor's preferences and buttons, and the stream test player. It also covers the broadcast data
 * API, next-occurrence times and copying the simple alarm file into the media store. Activities
 * are built with Robolectric, and results are checked through DataProvider and the shadowed
 * AlarmManager. The main looper is idled after anything that posts work. The list and data API
 * tests expect exactly one alarm at start.
 */
package com.selnovel.nightradiobuzzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selnovel.nightradiobuzzer.datamodel.Alarm;
import com.selnovel.nightradiobuzzer.free.R;
import com.selnovel.nightradiobuzzer.media.AndroidMediaPlayer;
import com.selnovel.nightradiobuzzer.preferences.MultiChoiceListPreference;
import com.selnovel.nightradiobuzzer.preferences.StreamPreference;
import com.selnovel.nightradiobuzzer.preferences.TimePreference;
import com.selnovel.nightradiobuzzer.utils.CalendarHandler;
import com.selnovel.nightradiobuzzer.utils.DataProvider;
import com.selnovel.nightradiobuzzer.utils.DataReceiver;
import com.selnovel.nightradiobuzzer.utils.MainUtils;
import com.selnovel.nightradiobuzzer.utils.MobileSettingsProvider;
import com.selnovel.nightradiobuzzer.utils.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

    private final NBApplication app = (NBApplication) RuntimeEnvironment.getApplication();
    private final DataProvider dp = app.getDataProvider();
    /**
     * peekNextScheduledAlarm on this shadow returns null once the app has cancelled its alarm.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a context menu item for the given row position, so onContextItemSelected can be
     * called directly; its target view is null and its row id is 0.
     */
    private static RoboMenuItem contextItem(int id, int position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        };
    }

    @Test
    public void alarmsListShowsTogglesAndOffersEditDeleteCopyAndAdd() {
        AlarmsActivity list = Robolectric.buildActivity(AlarmsActivity.class).setup().get();
        ListView lv = (ListView) list.findViewById(R.id.lvData);
        // The list starts with a single alarm, and its row shows the label, the time and a
        // non-empty days text.
        assertEquals(1, lv.getAdapter().getCount());
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("BBC Radio 3 WorkDays alarm", ((TextView) row.findViewById(R.id.tvLabel)).getText().toString());
        assertEquals("8:00", ((TextView) row.findViewById(R.id.tvTime)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.tvDays)).getText().length() > 0);

        CheckBox enabled = (CheckBox) row.findViewById(R.id.chkEnabled);
        // The first click enables the alarm and schedules it.
        enabled.performClick();
        Alarm seeded = dp.getAlarms().get(0);
        assertTrue(seeded.IsEnabled);
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        // Both times are divided by 60000 to compare whole minutes, dropping seconds and
        // milliseconds.
        assertEquals(CalendarHandler.getNearestFutureCalendar(8, 0, seeded.Days).getTimeInMillis() / 60000, next.getTriggerAtMs() / 60000);
        enabled.performClick();
        assertFalse(dp.getAlarm(seeded.ID).IsEnabled);
        // The second click disables the alarm and cancels its schedule.
        assertNull(alarms.peekNextScheduledAlarm());

        // Copying row 0 adds a second alarm, and the adapter shows it at once.
        list.onContextItemSelected(contextItem(R.id.muCopy, 0));
        assertEquals(2, dp.getAlarms().size());
        assertEquals(2, lv.getAdapter().getCount());

        list.onContextItemSelected(contextItem(R.id.muEdit, 0));
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(AlarmEditorActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.hasExtra("ALARM_EDIT_ID"));

        // Deleting row 0 leaves one alarm; which one remains is not checked.
        list.onContextItemSelected(contextItem(R.id.muDelete, 0));
        assertEquals(1, dp.getAlarms().size());

        ((android.view.ViewGroup) lv.getParent()).getChildAt(1).performClick();
        // The second child of the list's parent is the add control; its intent carries no edit ID,
        // which marks a new alarm.
        Intent addIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(AlarmEditorActivity.class.getName(), addIntent.getComponent().getClassName());
        assertFalse(addIntent.hasExtra("ALARM_EDIT_ID"));
    }

    @Test
    public void editorAddsSchedulesSavesAndDeletesAnAlarm() {
        // Without ALARM_EDIT_ID the editor opens for a new alarm.
        AlarmEditorActivity editor = Robolectric.buildActivity(AlarmEditorActivity.class, new Intent(app, AlarmEditorActivity.class)).setup().get();
        ((EditTextPreference) editor.findPreference(editor.getString(R.string.PREF_ALARM_LABEL))).setText("Wake up");
        // Idling lets the label's summary update.
        idle();
        assertEquals("Wake up", editor.findPreference(editor.getString(R.string.PREF_ALARM_LABEL)).getSummary().toString());

        ((TimePreference) editor.findPreference(editor.getString(R.string.PREF_ALARM_TIME))).performClick(editor.getPreferenceScreen());
        // The picker is set to 06:45 and confirmed; the saved alarm below must carry that time.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(6, 45);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        MultiChoiceListPreference days = (MultiChoiceListPreference) editor.findPreference(editor.getString(R.string.PREF_ALARM_DAYS));
        days.performClick(editor.getPreferenceScreen());
        AlertDialog daysDialog = (AlertDialog) days.getDialog();
        ListView choices = daysDialog.getListView();
        // Positions 1 and 3 of the Sunday-first list are Monday and Wednesday; each
        // performItemClick ticks one of them.
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        choices.performItemClick(choices.getAdapter().getView(3, null, choices), 3, 3);
        daysDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The summary must equal the day string the helper builds for the ticked pattern.
        assertEquals(StringUtils.getDayString(new short[]{0, 1, 0, 1, 0, 0, 0}, app), days.getSummary().toString());

        ((ListPreference) editor.findPreference(editor.getString(R.string.PREF_ALARM_VOLUME))).setValue("2");
        ((CheckBoxPreference) editor.findPreference(editor.getString(R.string.PREF_ALARM_ENABLED))).setChecked(true);
        // Saving stores the alarm and finishes the editor.
        editor.findViewById(R.id.btnAddOrSave).performClick();
        assertTrue(editor.isFinishing());

        Alarm added = null;
        // Found by its label, since its new ID is not known here.
        for (Alarm a : dp.getAlarms()) if ("Wake up".equals(a.Label)) added = a;
        assertNotNull(added);
        assertEquals(MainUtils.convertTimeToNumber("06:45"), added.Time);
        assertEquals(MainUtils.convertDaysToNumber(new short[]{0, 1, 0, 1, 0, 0, 0}), added.Days);
        // Volume value "2" is saved as VOLUMETYPE_RAISING.
        assertEquals(Alarm.VOLUMETYPE_RAISING, added.VolumeType);
        Calendar expected = CalendarHandler.getNearestFutureCalendar(6, 45, added.Days);
        // Because it is enabled, the alarm is scheduled at the next 06:45 on Monday or Wednesday,
        // compared to the minute.
        assertEquals(expected.getTimeInMillis() / 60000, alarms.peekNextScheduledAlarm().getTriggerAtMs() / 60000);
        assertEquals(Calendar.MONDAY == expected.get(Calendar.DAY_OF_WEEK) || Calendar.WEDNESDAY == expected.get(Calendar.DAY_OF_WEEK), true);

        // With ALARM_EDIT_ID the editor loads the saved alarm.
        Intent edit = new Intent(app, AlarmEditorActivity.class).putExtra("ALARM_EDIT_ID", added.ID);
        editor = Robolectric.buildActivity(AlarmEditorActivity.class, edit).setup().get();
        assertEquals("Wake up", ((EditTextPreference) editor.findPreference(editor.getString(R.string.PREF_ALARM_LABEL))).getText());
        ((EditTextPreference) editor.findPreference(editor.getString(R.string.PREF_ALARM_LABEL))).setText("Later");
        ((CheckBoxPreference) editor.findPreference(editor.getString(R.string.PREF_ALARM_ENABLED))).setChecked(false);
        editor.findViewById(R.id.btnAddOrSave).performClick();
        assertEquals("Later", dp.getAlarm(added.ID).Label);
        // Saving the alarm disabled removes its schedule.
        assertNull(alarms.peekNextScheduledAlarm());

        editor = Robolectric.buildActivity(AlarmEditorActivity.class, edit).setup().get();
        // Delete removes the alarm from the data.
        editor.findViewById(R.id.btnDelete).performClick();
        assertNull(dp.getAlarm(added.ID));
    }

    @Test
    public void editorPlayTestsTheStreamAndStopStopsIt() throws Exception {
        Device.newProcess();
        try (StreamServer server = new StreamServer()) {
            server.playable(app, 600000);
            AlarmEditorActivity editor = Robolectric.buildActivity(AlarmEditorActivity.class, new Intent(app, AlarmEditorActivity.class)).setup().get();
            StreamPreference stream = (StreamPreference) editor.findPreference(editor.getString(R.string.PREF_ALARM_STREAM_URL));
            ListPreference playerType = (ListPreference) editor.findPreference(editor.getString(R.string.PREF_ALARM_STREAM_PLAYER));
            // With player type "2" and this URL, pressing play must end in the
            // errUnableToPlayRadio toast.
            playerType.setValue("2");
            stream.setText(server.url("/gone.mp3"));
            // Binds the preference's view so its edit text and its left and right buttons exist.
            stream.getView(null, editor.getListView());
            // The URL field must take plain text input.
            assertEquals(InputType.TYPE_CLASS_TEXT, stream.getEditText().getInputType() & InputType.TYPE_MASK_CLASS);
            stream.getLeftButton().performClick();
            // Polls up to 400 times at 25 ms, 10 s in all, idling the main looper each time so
            // that a toast posted to it is shown.
            for (int i = 0; i < 400 && ShadowToast.getLatestToast() == null; i++) {
                Thread.sleep(25);
                idle();
            }
            assertEquals(app.getString(R.string.errUnableToPlayRadio), ShadowToast.getTextOfLatestToast());
            // With player type "1" the .pls playlist is resolved, and the player ends up on
            // /stream.mp3 rather than the playlist URL.
            playerType.setValue("1");
            stream.setText(server.url("/radio.pls"));
            AndroidMediaPlayer player = AndroidMediaPlayer.getInstance(app);
            stream.getLeftButton().performClick();
            // Waits up to 200 times at 25 ms, 5 s in all.
            for (int i = 0; i < 200 && !player.isPlaying(); i++) Thread.sleep(25);
            assertTrue(player.isPlaying());
            assertEquals(server.url("/stream.mp3"), player.getActualStreamLocation());
            // The right button stops playback at once, with no wait.
            stream.getRightButton().performClick();
            assertFalse(player.isPlaying());
        }
    }

    /**
     * Sends a data API request with the alarm, if any, as Gson JSON in the ALARM extra. It returns
     * the last broadcast, which must be the RESPOND answer.
     */
    private Intent answer(String action, Alarm alarm) {
        Intent request = new Intent("com.selnovel.nightradiobuzzer." + action);
        if (alarm != null) request.putExtra("ALARM", new Gson().toJson(alarm));
        app.sendBroadcast(request);
        idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent respond = sent.get(sent.size() - 1);
        assertEquals("com.selnovel.nightradiobuzzer.RESPOND", respond.getAction());
        return respond;
    }

    @Test
    public void dataApiAnswersGetSaveDeleteAndErrors() {
        List<Intent> heard = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter("com.selnovel.nightradiobuzzer.RESPOND"));
        // An app without the API's permission overhears no answer.
        new DataReceiver().onReceive(app, new Intent("com.selnovel.nightradiobuzzer.GET_ALARMS"));
        idle();
        assertTrue(heard.isEmpty());

        // After this grant, the test receiver hears the answers.
        shadowOf(app).grantPermissions("com.selnovel.nightradiobuzzer.permission.ALARM_DATA");
        // GET_ALARMS answers with all alarms as a JSON array in RESPOND_DATA.
        Intent got = answer("GET_ALARMS", null);
        assertEquals(1, heard.size());
        Alarm[] all = new Gson().fromJson(got.getStringExtra("RESPOND_DATA"), Alarm[].class);
        assertEquals(1, all.length);

        Alarm a = new Alarm();
        a.Label = "From API";
        a.Time = MainUtils.convertTimeToNumber("07:10");
        // Saving a new alarm assigns it a non-zero ID and echoes the stored alarm back.
        Intent saved = answer("SAVE_ALARM", a);
        assertNull(saved.getStringExtra("ERROR"));
        Alarm stored = new Gson().fromJson(saved.getStringExtra("RESPOND_DATA"), Alarm.class);
        assertTrue(stored.ID != 0);
        stored.Label = "Changed";
        // Saving again with that ID updates the same alarm rather than adding another.
        answer("SAVE_ALARM", stored);
        assertEquals("Changed", dp.getAlarm(stored.ID).Label);

        answer("DELETE_ALARM", stored);
        assertNull(dp.getAlarm(stored.ID));

        // A save with no ALARM extra and a delete of an alarm that was never saved both answer
        // with ERROR.
        assertNotNull(answer("SAVE_ALARM", null).getStringExtra("ERROR"));
        assertNotNull(answer("DELETE_ALARM", new Alarm()).getStringExtra("ERROR"));
        Intent unknown = new Intent("com.selnovel.nightradiobuzzer.OTHER");
        // An unrecognised action, passed straight to the receiver, also answers with ERROR.
        new DataReceiver().onReceive(app, unknown);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertNotNull(sent.get(sent.size() - 1).getStringExtra("ERROR"));
    }

    @Test
    public void nextAlarmDayKeepsItsTimeOverADaylightSavingChange() {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Europe/Prague"));
        now.set(2026, Calendar.MARCH, 28, 8, 0); // a Saturday; the clocks go forward that night
        // The next 07:00 falls on the following day, after the skipped hour, and must still read
        // 07:00 there rather than drifting by an hour.
        Calendar next = CalendarHandler.getNearestFutureCalendar(7, 0, 0, now);
        assertEquals(29, next.get(Calendar.DAY_OF_MONTH));
        assertEquals(7, next.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, next.get(Calendar.MINUTE));
    }

    @Test
    public void simpleAlarmIsRegisteredOnlyOnceItsFileIsCopied() throws Exception {
        List<ContentValues> registered = new ArrayList<>();
        // A media store that records each insert and returns a URI whose ID is the running count
        // of inserts.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() { // the device's media store
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
            @Override public String getType(Uri uri) { return null; }
            @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
            @Override public int delete(Uri uri, String s, String[] a) { return 0; }
            @Override public Uri insert(Uri uri, ContentValues values) {
                registered.add(values);
                return ContentUris.withAppendedId(uri, registered.size());
            }
        });
        File target = new File(app.getExternalFilesDir(Environment.DIRECTORY_ALARMS), "simple_alarm.mp3");
        // A directory at the target path makes the copy fail, so saveAlarm returns null and
        // registers nothing.
        assertTrue(target.mkdirs()); // a folder in the way: the copy fails
        assertNull(MobileSettingsProvider.saveAlarm(app));
        assertTrue(registered.isEmpty());
        // Removing the directory lets the next save succeed.
        assertTrue(target.delete());
        assertNotNull(MobileSettingsProvider.saveAlarm(app));
        // The copy must match the bundled asset's size, and the size registered in the media store
        // must match the copy.
        assertEquals(new File("src/main/assets/simple_alarm.mp3").length(), target.length());
        assertEquals(target.length(), (long) registered.get(0).getAsLong(MediaStore.MediaColumns.SIZE));
    }
}

/*
 * Stores alarms and radio sleep items in a local SQLite database and maps rows to and from the
 * Alarm and RadioSleepItem models. SQLiteOpenHelper opens the database lazily on the first
 * getReadableDatabase or getWritableDatabase call, which runs onCreate for a new file or onUpgrade
 * for an older version. Each table has add, update, delete, list and get-by-id methods keyed on
 * the Id column. getSavedRadioStreams builds its list from the radio sleep table rather than from
 * a table of its own.
 */
package com.selnovel.nightradiobuzzer.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selnovel.nightradiobuzzer.datamodel.Alarm;
import com.selnovel.nightradiobuzzer.datamodel.RadioSleepItem;
import com.selnovel.nightradiobuzzer.datamodel.StreamItem;
import com.selnovel.nightradiobuzzer.free.R;

import java.util.ArrayList;
import java.util.List;

public class DataProvider extends SQLiteOpenHelper
{

    /**
     * Table and column names shared by every query here, so a name changed in one place stays the
     * same across inserts, updates and reads.
     */
    public final class DataStructure
    {
        /* Alarm table */
        public static final String TABLE_ALARM = "Alarms";
        public static final String ALARM_ID = "Id";
        public static final String ALARM_LABEL = "Label";
        public static final String ALARM_TIME = "Time";
        public static final String ALARM_DAYS = "Days";
        public static final String ALARM_STREAM = "Stream";
        public static final String ALARM_STREAMPLAYER = "StreamPlayer";
        public static final String ALARM_NO_INTERNET_URI = "NoInternetURI";
        public static final String ALARM_ENABLED = "IsEnabled";
        public static final String ALARM_VOLUMETYPE = "VolumeType";
        public static final String ALARM_TURN_DAYMODE_ON = "TurnDayModeOn";
        public static final String ALARM_LENGTH = "Length";
        /* Radio Sleep table */
        public static final String TABLE_RADIO_SLEEP = "RadioSleep";
        public static final String RADIOSLEEP_ID = "Id";
        public static final String RADIOSLEEP_LABEL = "Label";
        public static final String RADIOSLEEP_TIME = "Time";
        public static final String RADIOSLEEP_STREAM = "Stream";
        public static final String RADIOSLEEP_STREAMPLAYER = "StreamPlayer";
    }

    private static final String DATABASE_NAME = "Database";
    /**
     * Raising this number makes the helper call onUpgrade on existing databases; each new value
     * needs a matching case in updateDataStructure.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * Kept so the SQL statements can be read from string resources during onCreate and the upgrade
     * steps.
     */
    private Context mContext = null;

    private DataProvider(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
    {
        super(context, name, factory, version);
        mContext = context;
    }

    /**
     * The null cursor factory makes queries return the default SQLite cursor.
     */
    public DataProvider(Context context)
    {
        this(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // A fresh install runs only onCreate at the current version and never the upgrade steps,
        // so these create statements need to include every column those steps add.
        String sqlQuery = mContext.getString(R.string.SQL_CREATE_TABLE_ALARMS);
        db.execSQL(sqlQuery);

        sqlQuery = mContext.getString(R.string.SQL_CREATE_TABLE_STREAMS);
        db.execSQL(sqlQuery);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Applies each version step once, in order: from version 1 to 3 it runs step 2 and then
        // step 3.
        for (int i = (oldVersion + 1); i <= newVersion; i++)
        {
            updateDataStructure(db, i);
        }

    }

    /* this method will be able to run sequential updates to target db version */
    private void updateDataStructure(SQLiteDatabase db, int version)
    {
        // A version without a case does nothing, so an upgrade to such a version leaves the schema
        // unchanged.
        switch (version)
        {
            case 2:

                handleUpdateV2(db);
                break;

            case 3:

                handleUpdateV3(db);
                break;
            /* add case to handle another version */
        }
    }

    /**
     * Adds the TurnDayModeOn column that the alarm insert, update and read methods rely on.
     */
    private void handleUpdateV2(SQLiteDatabase db)
    {
        /*
         * Execute alter db table query - add column
         * "TurnDayModeOn"
         */
        String sql = mContext.getString(R.string.SQL_ALTER_TABLE_ALARMS_ADD_SWITCHDAYMODE_COLUMN);
        db.execSQL(sql);
    }

    /**
     * Adds the Length column; databases at version 2 or older lack it until this step has run.
     */
    private void handleUpdateV3(SQLiteDatabase db)
    {
        /* Add alarm Length column */
        String sql = mContext.getString(R.string.SQL_ALTER_TABLE_ALARMS_ADD_LENGTH_COLUMN);
        db.execSQL(sql);
    }

    /**
     * Insert new alarm to database
     * 
     * @param alarm
     */
    public void addNewAlarm(Alarm alarm)
    {
        // The first call to getWritableDatabase creates or upgrades the database before the insert
        // happens.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(DataStructure.ALARM_LABEL, alarm.Label);
        cv.put(DataStructure.ALARM_TIME, alarm.Time);
        cv.put(DataStructure.ALARM_DAYS, alarm.Days);
        cv.put(DataStructure.ALARM_STREAM, alarm.Stream);
        cv.put(DataStructure.ALARM_STREAMPLAYER, alarm.StreamPlayer);
        cv.put(DataStructure.ALARM_NO_INTERNET_URI, alarm.NoInternetUri);
        cv.put(DataStructure.ALARM_ENABLED, alarm.IsEnabled ? 1 : 0);
        cv.put(DataStructure.ALARM_VOLUMETYPE, alarm.VolumeType);
        // Both booleans are stored as 1 or 0, and the read methods turn them back by comparing
        // with 1.
        cv.put(DataStructure.ALARM_TURN_DAYMODE_ON, !alarm.AutoDayMode ? 0 : 1);
        cv.put(DataStructure.ALARM_LENGTH, alarm.Length);
        // insertOrThrow raises SQLException if the row cannot be added; on success the new row id
        // is written back into the alarm, so the caller's object holds its database ID afterwards.
        alarm.ID = db.insertOrThrow(DataStructure.TABLE_ALARM, null, cv);
    }

    /**
     * Insert new radioSleepItem to database
     * 
     * @param rsi
     */
    public void addNewRadioSleepItem(RadioSleepItem rsi)
    {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(DataStructure.RADIOSLEEP_LABEL, rsi.Label);
        cv.put(DataStructure.RADIOSLEEP_TIME, rsi.Minutes);
        cv.put(DataStructure.RADIOSLEEP_STREAM, rsi.Stream);
        cv.put(DataStructure.RADIOSLEEP_STREAMPLAYER, rsi.StreamPlayer);
        // The new row id is written back to rsi.ID, as with alarms.
        rsi.ID = db.insertOrThrow(DataStructure.TABLE_RADIO_SLEEP, null, cv);
    }

    /**
     * Update alarm with provided alarm id
     * 
     * @param alarm
     */
    public void updateAlarm(Alarm alarm)
    {
        // Every column is overwritten from the alarm, so a field left unset in the object replaces
        // the stored value.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(DataStructure.ALARM_LABEL, alarm.Label);
        cv.put(DataStructure.ALARM_TIME, alarm.Time);
        cv.put(DataStructure.ALARM_DAYS, alarm.Days);
        cv.put(DataStructure.ALARM_STREAM, alarm.Stream);
        cv.put(DataStructure.ALARM_STREAMPLAYER, alarm.StreamPlayer);
        cv.put(DataStructure.ALARM_NO_INTERNET_URI, alarm.NoInternetUri);
        cv.put(DataStructure.ALARM_ENABLED, alarm.IsEnabled ? 1 : 0);
        cv.put(DataStructure.ALARM_VOLUMETYPE, alarm.VolumeType);
        cv.put(DataStructure.ALARM_TURN_DAYMODE_ON, alarm.AutoDayMode ? 1 : 0);
        cv.put(DataStructure.ALARM_LENGTH, alarm.Length);
        // The returned row count is ignored, so an ID that matches no row changes nothing and
        // raises no error.
        db.update(DataStructure.TABLE_ALARM, cv, String.format("%s = ?", DataStructure.ALARM_ID),
                new String[]
                { String.valueOf(alarm.ID) });
    }

    /**
     * Update radioSleepItem with provided item id
     * 
     * @param rsi
     */
    public void updateRadioSleepItem(RadioSleepItem rsi)
    {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(DataStructure.RADIOSLEEP_LABEL, rsi.Label);
        cv.put(DataStructure.RADIOSLEEP_TIME, rsi.Minutes);
        cv.put(DataStructure.RADIOSLEEP_STREAM, rsi.Stream);
        cv.put(DataStructure.RADIOSLEEP_STREAMPLAYER, rsi.StreamPlayer);
        // As with alarms, the item is matched only by ID and a missing ID updates nothing.
        db.update(
                DataStructure.TABLE_RADIO_SLEEP,
                cv,
                String.format("%s = ?",
                        DataStructure.RADIOSLEEP_ID), new String[]
                { String.valueOf(rsi.ID) });
    }

    /**
     * Update alarm with provided alarm id, only alarm enabled change is allowed
     * 
     * @param idAlarm
     * @param enabled
     */
    public void updateAlarmEnabled(long idAlarm, boolean enabled)
    {
        // Only the enabled flag is written, so the other stored fields stay as they are.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(DataStructure.ALARM_ENABLED, enabled ? 1 : 0);
        // Matches on ID; an ID with no row leaves the table unchanged.
        db.update(DataStructure.TABLE_ALARM, cv, String.format("%s = ?", DataStructure.ALARM_ID),
                new String[]
                { String.valueOf(idAlarm) });
    }

    /**
     * Delete alarm with provided alarm ID
     * 
     * @param idAlarm
     */
    public void deleteAlarm(long idAlarm)
    {
        // Removes at most the row with this ID; an unknown ID deletes nothing.
        SQLiteDatabase db = getWritableDatabase();
        db.delete(DataStructure.TABLE_ALARM, String.format("%s = ?", DataStructure.ALARM_ID),
                new String[]
                { String.valueOf(idAlarm) });
    }

    /**
     * Delete radioSleepItem with provided item ID
     * 
     * @param id
     */
    public void deleteRadioSleepItem(long id)
    {
        // Deletes by Id, so any other rows with the same label or stream stay.
        SQLiteDatabase db = getWritableDatabase();
        db.delete(DataStructure.TABLE_RADIO_SLEEP,
                String.format("%s = ?", DataStructure.RADIOSLEEP_ID), new String[]
                { String.valueOf(id) });
    }

    /**
     * Gets all alarms in database
     * 
     * @return List<Alarm>
     */
    public List<Alarm> getAlarms()
    {
        // An empty table gives an empty list, not null.
        List<Alarm> result = new ArrayList<Alarm>();
        SQLiteDatabase db = getReadableDatabase();
        // Rows come back sorted by label.
        Cursor c = db.query(DataStructure.TABLE_ALARM, new String[]
        { DataStructure.ALARM_ID, DataStructure.ALARM_LABEL, DataStructure.ALARM_TIME,
                DataStructure.ALARM_DAYS, DataStructure.ALARM_STREAM, DataStructure.ALARM_STREAMPLAYER,
                DataStructure.ALARM_NO_INTERNET_URI, DataStructure.ALARM_ENABLED, DataStructure.ALARM_VOLUMETYPE,
                DataStructure.ALARM_TURN_DAYMODE_ON, DataStructure.ALARM_LENGTH }, null, null, null, null,
                DataStructure.ALARM_LABEL);

        while (c.moveToNext())
        {
            Alarm a = new Alarm();
            // The column is looked up by name, so the order of columns in the query does not
            // matter.
            a.ID = c.getInt(c.getColumnIndex(DataStructure.ALARM_ID));
            a.Label = c.getString(c.getColumnIndex(DataStructure.ALARM_LABEL));
            a.Time = c.getInt(c.getColumnIndex(DataStructure.ALARM_TIME));
            a.Days = c.getInt(c.getColumnIndex(DataStructure.ALARM_DAYS));
            a.Stream = c.getString(c.getColumnIndex(DataStructure.ALARM_STREAM));
            a.StreamPlayer = c.getInt(c.getColumnIndex(DataStructure.ALARM_STREAMPLAYER));
            a.NoInternetUri = c.getString(c.getColumnIndex(DataStructure.ALARM_NO_INTERNET_URI));
            // Any stored value other than 1 reads back as disabled.
            a.IsEnabled = c.getInt(c.getColumnIndex(DataStructure.ALARM_ENABLED)) == 1;
            a.VolumeType = c.getInt(c.getColumnIndex(DataStructure.ALARM_VOLUMETYPE));
            a.AutoDayMode = c.getInt(c.getColumnIndex(DataStructure.ALARM_TURN_DAYMODE_ON)) == 1;
            a.Length = c.getInt(c.getColumnIndex(DataStructure.ALARM_LENGTH));
            result.add(a);
        }

        // The cursor is closed only after every row has been copied into the list.
        c.close();
        return result;
    }

    /**
     * Gets all radio sleep items in database
     * 
     * @return List<RadioSleepItem>
     */
    public List<RadioSleepItem> getRadioSleepItems()
    {
        // An empty table gives an empty list, sorted by label when rows exist.
        List<RadioSleepItem> result = new ArrayList<RadioSleepItem>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(DataStructure.TABLE_RADIO_SLEEP,
                new String[]
                { DataStructure.RADIOSLEEP_ID, DataStructure.RADIOSLEEP_LABEL, DataStructure.RADIOSLEEP_TIME,
                        DataStructure.RADIOSLEEP_STREAM,
                        DataStructure.RADIOSLEEP_STREAMPLAYER }, null, null, null, null,
                DataStructure.RADIOSLEEP_LABEL);

        while (c.moveToNext())
        {
            RadioSleepItem rsi = new RadioSleepItem();
            rsi.ID = c.getInt(c.getColumnIndex(DataStructure.RADIOSLEEP_ID));
            rsi.Label = c.getString(c.getColumnIndex(DataStructure.RADIOSLEEP_LABEL));
            rsi.Minutes = c.getInt(c.getColumnIndex(DataStructure.RADIOSLEEP_TIME));
            rsi.Stream = c.getString(c.getColumnIndex(DataStructure.RADIOSLEEP_STREAM));
            rsi.StreamPlayer = c.getInt(c.getColumnIndex(DataStructure.RADIOSLEEP_STREAMPLAYER));
            result.add(rsi);
        }

        c.close();
        return result;
    }

    /**
     * Return alarm with provided alarm ID
     * 
     * @return Alarm
     */
    public Alarm getAlarm(long id)
    {
        // Stays null when no row has this ID, so callers receive null for an unknown ID.
        Alarm result = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(DataStructure.TABLE_ALARM, new String[]
        { DataStructure.ALARM_ID, DataStructure.ALARM_LABEL, DataStructure.ALARM_TIME,
                DataStructure.ALARM_DAYS, DataStructure.ALARM_STREAM, DataStructure.ALARM_STREAMPLAYER,
                DataStructure.ALARM_NO_INTERNET_URI, DataStructure.ALARM_ENABLED, DataStructure.ALARM_VOLUMETYPE,
                DataStructure.ALARM_TURN_DAYMODE_ON, DataStructure.ALARM_LENGTH }, String.format("%s = ?",
                DataStructure.ALARM_ID), new String[]
        { String.valueOf(id) }, null, null, null);

        // Only the first matching row is read.
        if (c.moveToFirst())
        {
            result = new Alarm();
            result.ID = c.getInt(c.getColumnIndex(DataStructure.ALARM_ID));
            result.Label = c.getString(c.getColumnIndex(DataStructure.ALARM_LABEL));
            result.Time = c.getInt(c.getColumnIndex(DataStructure.ALARM_TIME));
            result.Days = c.getInt(c.getColumnIndex(DataStructure.ALARM_DAYS));
            result.Stream = c.getString(c.getColumnIndex(DataStructure.ALARM_STREAM));
            result.StreamPlayer = c.getInt(c.getColumnIndex(DataStructure.ALARM_STREAMPLAYER));
            result.NoInternetUri = c.getString(c.getColumnIndex(DataStructure.ALARM_NO_INTERNET_URI));
            result.IsEnabled = c.getInt(c.getColumnIndex(DataStructure.ALARM_ENABLED)) == 1;
            result.VolumeType = c.getInt(c.getColumnIndex(DataStructure.ALARM_VOLUMETYPE));
            result.AutoDayMode = c.getInt(c.getColumnIndex(DataStructure.ALARM_TURN_DAYMODE_ON)) == 1;
            result.Length = c.getInt(c.getColumnIndex(DataStructure.ALARM_LENGTH));
        }

        // The cursor is closed whether or not a row was found.
        c.close();
        return result;
    }

    /**
     * Return radio sleep item with provided item ID
     * 
     * @return RadioSleepItem
     */
    public RadioSleepItem getRadioSleepItem(long id)
    {
        // Stays null when no row has this ID.
        RadioSleepItem result = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(DataStructure.TABLE_RADIO_SLEEP,
                new String[]
                { DataStructure.RADIOSLEEP_ID, DataStructure.RADIOSLEEP_LABEL, DataStructure.RADIOSLEEP_TIME,
                        DataStructure.RADIOSLEEP_STREAM,
                        DataStructure.RADIOSLEEP_STREAMPLAYER }, String.format("%s = ?",
                        DataStructure.RADIOSLEEP_ID), new String[]
                { String.valueOf(id) }, null, null, null);

        // Every matching row is read and each one replaces result, so the last row is the one
        // returned.
        while (c.moveToNext())
        {
            result = new RadioSleepItem();
            result.ID = c.getInt(c.getColumnIndex(DataStructure.RADIOSLEEP_ID));
            result.Label = c.getString(c.getColumnIndex(DataStructure.RADIOSLEEP_LABEL));
            result.Minutes = c.getInt(c.getColumnIndex(DataStructure.RADIOSLEEP_TIME));
            result.Stream = c.getString(c.getColumnIndex(DataStructure.RADIOSLEEP_STREAM));
            result.StreamPlayer = c.getInt(c.getColumnIndex(DataStructure.RADIOSLEEP_STREAMPLAYER));
        }

        c.close();
        return result;
    }

    /**
     * Returns saved radio streams for browsing, takes actual saved radio sleep
     * items
     * 
     * @return List<StreamItem>
     */
    public List<StreamItem> getSavedRadioStreams()
    {
        List<StreamItem> result = new ArrayList<StreamItem>();

        // Reuses the label-sorted query, so the streams keep that order and a stream saved in
        // several items appears once for each item.
        List<RadioSleepItem> items = getRadioSleepItems();

        for (RadioSleepItem rsi : items)
        {
            StreamItem si = new StreamItem();
            si.Label = rsi.Label;
            // The stored stream value becomes the browsing URI.
            si.URI = rsi.Stream;
            result.add(si);
        }

        return result;
    }
}

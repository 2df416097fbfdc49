/*
 * Lets the user add, edit or delete one alarm through a preference screen, and test-play its
 * stream. The alarm's fields are first copied into shared preferences, where the preference
 * widgets read and edit them; each later preference change is read back into a fresh Alarm to
 * refresh the summaries. The add/save and delete buttons hand that Alarm or its id to the nested
 * controller, which stores it through the data provider and schedules or cancels it with the alarm
 * manager. The controller also builds the offline ringtone lists once and starts or stops stream
 * playback.
 */
package com.selnovel.nightradiobuzzer;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.selnovel.nightradiobuzzer.datamodel.Alarm;
import com.selnovel.nightradiobuzzer.free.R;
import com.selnovel.nightradiobuzzer.media.AACAudioPlayer;
import com.selnovel.nightradiobuzzer.media.AndroidMediaPlayer;
import com.selnovel.nightradiobuzzer.media.Player;
import com.selnovel.nightradiobuzzer.media.RadioPlayer;
import com.selnovel.nightradiobuzzer.preferences.MultiChoiceListPreference;
import com.selnovel.nightradiobuzzer.preferences.NumberPickerDialogPreference;
import com.selnovel.nightradiobuzzer.preferences.StreamPreference;
import com.selnovel.nightradiobuzzer.preferences.TimePreference;
import com.selnovel.nightradiobuzzer.utils.DataProvider;
import com.selnovel.nightradiobuzzer.utils.MainUtils;
import com.selnovel.nightradiobuzzer.utils.MobileSettingsProvider;
import com.selnovel.nightradiobuzzer.utils.PropertyProvider;
import com.selnovel.nightradiobuzzer.utils.StringUtils;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.security.InvalidParameterException;

public class AlarmEditorActivity extends NRPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Alarm loaded from the id extra; null puts the screen in add mode, which sets the button
     * label, makes save insert instead of update, and makes delete skip storage.
     */
    private Alarm mCurrentAlarm = null;
    private Button mAddSaveButton = null;
    private Button mDeleteButton = null;

    private Context mContext = null;
    private PropertyProvider mPropertyProvider = null;

    private StreamPreference mStream = null;
    private ListPreference mStreamPlayer = null;
    private Button mStreamLeftButton = null;
    private Button mStreamRightButton = null;

    private EditTextPreference mLabel = null;
    private MultiChoiceListPreference mRecurring = null;
    private TimePreference mTime = null;
    private ListPreference mVolume = null;
    private ListPreference mNoInetRingtone = null;
    private NumberPickerDialogPreference mAlarmLength;

    /**
     * Progress dialog of a running stream test, kept so onPause can dismiss it.
     */
    private Dialog mCurrentDialog;

    private AlarmEditorActivityController mController = null;

    private View mContentView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getBaseContext();
        try {
            mController = new AlarmEditorActivityController(mContext);
            mPropertyProvider = PropertyProvider.getProvider(mContext);
            // Registered here and again in onResume; onPause removes it.
            mPropertyProvider.registerOnSharedPreferenceChangeListener(this);
            Bundle b = getIntent().getExtras();
            if (b != null) {
                // Without this extra the activity stays in add mode with mCurrentAlarm null.
                if (b.containsKey(N.Constants.ALARM_EDIT_ID)) {
                    long id = b.getLong(N.Constants.ALARM_EDIT_ID);
                    mCurrentAlarm = mController.getAlarm(id);
                }
            }

            // Runs before addPreferencesFromResource so the inflated widgets show this alarm's
            // values, or blank defaults, instead of whatever the last edit left in shared
            // preferences.
            initPrefValue(mCurrentAlarm);

            addPreferencesFromResource(R.xml.alarmeditor_preferences);

            // Until mContentView is set, onSharedPreferenceChanged skips refreshing, because the
            // preference fields it updates are still null.
            mContentView = getLayoutInflater().inflate(R.layout.alarmeditor, null);
            setContentView(mContentView);

            mAddSaveButton = (Button) findViewById(R.id.btnAddOrSave);
            mAddSaveButton.setOnClickListener(mAddSaveButtonListener);
            mDeleteButton = (Button) findViewById(R.id.btnDelete);
            mDeleteButton.setOnClickListener(mDeleteButtonListener);

            mStream = (StreamPreference) findPreference(mContext.getString(R.string.PREF_ALARM_STREAM_URL));
            // The stream preference creates its two buttons only when its own view is built, so
            // they are wired through this callback instead of findViewById.
            mStream.setOnButtonCreatedListener(new StreamPreference.OnButtonCreatedListener() {

                @Override
                public void onCreateButtonsListenre(Button leftButton, Button rightButton) {
                    mStreamLeftButton = leftButton;
                    mStreamLeftButton.setText(mContext.getString(R.string.lblPlay));
                    mStreamLeftButton.setOnClickListener(mLeftStreamButtonListener);
                    mStreamRightButton = rightButton;
                    mStreamRightButton.setText(mContext.getString(R.string.lblStop));
                    mStreamRightButton.setOnClickListener(mRightStreamButtonListener);
                }
            });

            mStreamPlayer = (ListPreference) findPreference(mContext.getString(R.string.PREF_ALARM_STREAM_PLAYER));

            mLabel = (EditTextPreference) findPreference(mContext.getString(R.string.PREF_ALARM_LABEL));
            mRecurring = (MultiChoiceListPreference) findPreference(mContext.getString(R.string.PREF_ALARM_DAYS));
            mTime = (TimePreference) findPreference(mContext.getString(R.string.PREF_ALARM_TIME));
            mVolume = (ListPreference) findPreference(mContext.getString(R.string.PREF_ALARM_VOLUME));
            mNoInetRingtone = (ListPreference) findPreference(mContext.getString(R.string.PREF_ALARM_NO_INET_RINGTONE));
            mAlarmLength = (NumberPickerDialogPreference) findPreference(mContext.getString(R.string.PREF_ALARM_LENGTH));
            if (mCurrentAlarm != null) {
                mAddSaveButton.setText(mContext.getString(R.string.lblSave));
            } else {
                mAddSaveButton.setText(mContext.getString(R.string.lblAdd));
            }

            // In add mode only the volume and player summaries get defaults; the others stay as
            // declared in the XML.
            initSummariesValues(mCurrentAlarm);
            initRingtones();
        } catch (Exception e) {
            showError(e);
            finish();
        }
    }

    /**
     * Names and URIs are parallel arrays built once in the controller's constructor; index 0 is
     * always the silent entry.
     */
    private void initRingtones() {
        try {
            mNoInetRingtone.setEntries(mController.getRingtoneNames());
            mNoInetRingtone.setEntryValues(mController.getRingtoneUris());
            // Refreshing the root adapter redraws the list so the new choice appears at once.
            mNoInetRingtone.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    ((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
                    return true;
                }
            });

            // A new alarm starts with an empty value here, matching what initPrefValue stored.
            if (mCurrentAlarm == null) {
                mNoInetRingtone.setValue("");
            }
        } catch (Exception e) {
            showError(e);
        }
    }

    /**
     * Copies every editable field into shared preferences under its resource key; null gives the
     * blank defaults. List preferences hold strings, so player and volume are stored as
     * String.valueOf and parsed back in getAlarmFromCurrentPrefs.
     */
    private void initPrefValue(Alarm alarm) {
        if (alarm == null) {
            mPropertyProvider.setProperty(mContext.getString(R.string.PREF_ALARM_LABEL), "");
            mPropertyProvider.setProperty(mContext.getString(R.string.PREF_ALARM_ENABLED), false);
            mPropertyProvider.setProperty(mContext.getString(R.string.PREF_ALARM_TIME), 0);
            mPropertyProvider.setProperty(mContext.getString(R.string.PREF_ALARM_DAYS), "");
            mPropertyProvider.setProperty(mContext.getString(R.string.PREF_ALARM_STREAM_URL), "");
            mPropertyProvider.setProperty(mContext.getString(R.string.PREF_ALARM_STREAM_PLAYER), String.valueOf(Player.PLAYER_AUTODETECT));
            mPropertyProvider.setProperty(mContext.getString(R.string.PREF_ALARM_VOLUME), String.valueOf(Alarm.VOLUMETYPE_DEFAULT));
            mPropertyProvider.setProperty(mContext.getString(R.string.PREF_ALARM_AUTODAYMODE), false);
            mPropertyProvider.setProperty(mContext.getString(R.string.PREF_ALARM_LENGTH), 0);
            mPropertyProvider.setProperty(mContext.getString(R.string.PREF_ALARM_NO_INET_RINGTONE), "");
        } else {
            mPropertyProvider.setProperty(mContext.getString(R.string.PREF_ALARM_LABEL), alarm.Label);
            mPropertyProvider.setProperty(mContext.getString(R.string.PREF_ALARM_ENABLED), alarm.IsEnabled);
            mPropertyProvider.setProperty(mContext.getString(R.string.PREF_ALARM_TIME), alarm.Time);
            // The numeric Days value becomes a day list and then the multi-choice string;
            // getAlarmFromCurrentPrefs reverses both steps.
            mPropertyProvider.setProperty(mContext.getString(R.string.PREF_ALARM_DAYS),
                    StringUtils.convertDaysToPrefString(MainUtils.convertNumberToDays(alarm.Days)));
            mPropertyProvider.setProperty(mContext.getString(R.string.PREF_ALARM_STREAM_URL), alarm.Stream);
            mPropertyProvider.setProperty(mContext.getString(R.string.PREF_ALARM_STREAM_PLAYER),
                    String.valueOf(alarm.StreamPlayer));
            mPropertyProvider.setProperty(mContext.getString(R.string.PREF_ALARM_VOLUME),
                    String.valueOf(alarm.VolumeType));
            mPropertyProvider.setProperty(mContext.getString(R.string.PREF_ALARM_AUTODAYMODE), alarm.AutoDayMode);
            mPropertyProvider.setProperty(mContext.getString(R.string.PREF_ALARM_LENGTH), alarm.Length);
            mPropertyProvider.setProperty(mContext.getString(R.string.PREF_ALARM_NO_INET_RINGTONE), alarm.NoInternetUri);
        }
    }

    /**
     * Any non-null alarm, including one rebuilt from preferences, takes the full branch.
     */
    private void initSummariesValues(Alarm alarm) {
        if (alarm != null) {
            mStreamPlayer.setSummary(StringUtils.getStreamPlayerValue(alarm.StreamPlayer, mContext));
            mLabel.setSummary(alarm.Label);
            mTime.setSummary(MainUtils.convertNumberToFormattedTime(alarm.Time,
                    MobileSettingsProvider.getTimeFormat(mContext)));
            mRecurring.setSummary(StringUtils.getDayString(MainUtils.convertNumberToDays(alarm.Days), mContext));
            mStream.setSummary(alarm.Stream);
            mVolume.setSummary(StringUtils.getAlarmVolumeValue(alarm.VolumeType, mContext));
            // Two lines: the description, then the current length; for Length 5 the second line is
            // lblCurrentAlarmLengthIsParam filled with "5".
            mAlarmLength.setSummary(String.format("%s\n%s", getString(R.string.txtAlarmLength),
                    getString(R.string.lblCurrentAlarmLengthIsParam, String.valueOf(alarm.Length))));
        } else {
            mVolume.setSummary(StringUtils.getAlarmVolumeValue(Alarm.VOLUMETYPE_DEFAULT, mContext));
            mStreamPlayer.setSummary(StringUtils.getStreamPlayerValue(Player.PLAYER_AUTODETECT, mContext));
        }
    }

    /**
     * Builds an Alarm from the preferences, inserts or updates it, and returns its id to the
     * caller. On failure the error is shown and the editor stays open with its edits.
     */
    private View.OnClickListener mAddSaveButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                Alarm a = getAlarmFromCurrentPrefs();
                String msg;
                if (mCurrentAlarm == null) {
                    mController.saveNewAlarm(a);
                    msg = mContext.getString(R.string.txtAlarmSaved);
                } else {
                    // ID is not among the preferences, so it is copied from the loaded alarm;
                    // updateAlarm rejects an ID of 0.
                    a.ID = mCurrentAlarm.ID;
                    mController.updateAlarm(a);
                    msg = mContext.getString(R.string.txtAlarmUpdated);
                }

                showMessage(msg);

                // The Id extra carries a.ID as it stands after saving.
                setResult(RESULT_OK, getResultIntent(a));
                finish();

            } catch (Exception e) {
                showError(e);
            }
        }
    };

    /**
     * In add mode nothing is stored yet, so the editor just closes with RESULT_OK; in edit mode
     * the controller cancels the schedule, then deletes the row.
     */
    private View.OnClickListener mDeleteButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                if (mCurrentAlarm != null) {
                    mController.deleteAlarm(mCurrentAlarm.ID);
                    showMessage(mContext.getString(R.string.txtAlarmDeleted));
                }
                setResult(RESULT_OK);
                finish();
            } catch (Exception e) {
                showError(e);
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Nothing is saved; edits left in shared preferences are overwritten the next time
        // initPrefValue runs.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Reuses the launch intent, adding the Id extra, as the result data.
     */
    private Intent getResultIntent(Alarm a) {
        Intent i = getIntent();
        i.putExtra("Id", a.ID);
        return i;
    }

    /**
     * Defaults match initPrefValue's add-mode values; ID stays unset. Integer.parseInt throws
     * NumberFormatException on a non-numeric player or volume string, which both callers catch.
     */
    private Alarm getAlarmFromCurrentPrefs() {
        Alarm alarm = new Alarm();
        alarm.Label = mPropertyProvider.getString(mContext.getString(R.string.PREF_ALARM_LABEL), "");
        alarm.IsEnabled = mPropertyProvider.getBoolean(mContext.getString(R.string.PREF_ALARM_ENABLED), false);
        alarm.Time = mPropertyProvider.getInt(mContext.getString(R.string.PREF_ALARM_TIME), 0);
        String prefDays = mPropertyProvider.getString(mContext.getString(R.string.PREF_ALARM_DAYS), "");
        alarm.Days = MainUtils.convertDaysToNumber(StringUtils.convertPrefStringToDays(prefDays));
        alarm.Stream = mPropertyProvider.getString(mContext.getString(R.string.PREF_ALARM_STREAM_URL), "");
        alarm.StreamPlayer = Integer.parseInt(mPropertyProvider.getString(
                mContext.getString(R.string.PREF_ALARM_STREAM_PLAYER), String.valueOf(Player.PLAYER_AUTODETECT)));
        alarm.NoInternetUri = mPropertyProvider.getString(mContext.getString(R.string.PREF_ALARM_NO_INET_RINGTONE), "");
        alarm.VolumeType = Integer.parseInt(mPropertyProvider.getString(mContext.getString(R.string.PREF_ALARM_VOLUME),
                String.valueOf(Alarm.VOLUMETYPE_DEFAULT)));
        alarm.AutoDayMode = mPropertyProvider.getBoolean(mContext.getString(R.string.PREF_ALARM_AUTODAYMODE), false);
        alarm.Length = mPropertyProvider.getInt(mContext.getString(R.string.PREF_ALARM_LENGTH), 0);
        return alarm;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Summaries are view updates, so they are posted to the UI thread; the whole alarm is
        // rebuilt whatever key changed.
        if (mContentView != null) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        initSummariesValues(getAlarmFromCurrentPrefs());
                    } catch (Exception e) {
                        showError(e);
                    }
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A dialog still showing when the activity leaves would outlive its window.
        if (mCurrentDialog != null && mCurrentDialog.isShowing()) {
            mCurrentDialog.dismiss();
        }

        mCurrentDialog = null;

        // While paused, preference changes trigger no summary refresh; onResume registers again.
        mPropertyProvider.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mPropertyProvider is still null if onCreate failed before assigning it.
        if (mPropertyProvider != null) {
            mPropertyProvider.registerOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Shows a cancelable progress dialog, then tries to play the stream. Both outcomes dismiss the
     * dialog, and a false result or an error shows the same message.
     */
    private View.OnClickListener mLeftStreamButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final ProgressDialog pd = ProgressDialog.show(AlarmEditorActivity.this, mContext.getString(R.string.txtPleaseWait), "", true);
            pd.setCancelable(true);
            mCurrentDialog = pd;

            // Reads the current preference values, so unsaved edits are what gets played.
            final String url = mPropertyProvider.getString(mContext.getString(R.string.PREF_ALARM_STREAM_URL), "");
            final int type = Integer.parseInt(mPropertyProvider.getString(
                    mContext.getString(R.string.PREF_ALARM_STREAM_PLAYER), String.valueOf(Player.PLAYER_AUTODETECT)));

            // startStream runs on an io-scheduler thread and its result arrives on the main
            // thread, where the dialog and message are touched. For a player type getRadioPlayer
            // does not handle, it gets null, isPlaying throws NullPointerException and the error
            // branch shows the message.
            Single.fromCallable(() -> mController.startStream(url, type))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(started -> {
                        if (pd != null && pd.isShowing()) {
                            pd.dismiss();
                        }
                        if (!started) {
                            showMessage(getBaseContext().getString(R.string.errUnableToPlayRadio));
                        }
                    }, err -> {
                        if (pd != null && pd.isShowing()) {
                            pd.dismiss();
                        }
                        showMessage(getBaseContext().getString(R.string.errUnableToPlayRadio));
                    });
        }
    };

    /**
     * Stops the AAC and Android player instances directly, without using the controller's last
     * started player.
     */
    private View.OnClickListener mRightStreamButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                mController.stopStream();
            } catch (Exception e) {
                showError(e);
            }
        }
    };

    /**
     * Keeps storage, scheduling and playback out of the activity; its ringtone arrays are filled
     * once in the constructor and then only read.
     */
    public class AlarmEditorActivityController {
        private Context mContext = null;
        private DataProvider mDataProvider = null;
        private CharSequence[] mRings = null;
        private CharSequence[] mUris = null;
        private RadioPlayer mRadioPlayer = null;
        private NBAlarmManager mAlarmManager = null;

        public AlarmEditorActivityController(Context context) {
            this.mContext = context;
            // The context's application object must be NBApplication, which holds the data
            // provider.
            this.mDataProvider = ((NBApplication) context.getApplicationContext()).getDataProvider();
            this.mAlarmManager = new NBAlarmManager(this.mContext);
            fillRingtones();
        }

        /**
         * The alarm is loaded before the row is deleted, so the alarm manager still gets its data
         * to cancel the schedule.
         */
        public void deleteAlarm(long id) {
            Alarm a = this.mDataProvider.getAlarm(id);
            this.mAlarmManager.deactivateAlarm(a);
            this.mDataProvider.deleteAlarm(id);
        }

        public Alarm getAlarm(long id) {
            return this.mDataProvider.getAlarm(id);
        }

        /**
         * The alarm is stored first; only an enabled one is scheduled, so a disabled new alarm is
         * just saved.
         */
        public void saveNewAlarm(Alarm newOne) {
            this.mDataProvider.addNewAlarm(newOne);
            if (newOne.IsEnabled) {
                this.mAlarmManager.activateOrUpdateAlarm(newOne);
            }
        }

        /**
         * ID 0 throws before anything is written. Enabling schedules or reschedules the alarm and
         * disabling cancels it, so the enabled flag takes effect on save.
         */
        public void updateAlarm(Alarm oldOne) {
            if (oldOne.ID == 0) {
                throw new InvalidParameterException(N.Errors.INPUT_PARAM_NO_ID);
            }
            this.mDataProvider.updateAlarm(oldOne);

            if (oldOne.IsEnabled) {
                this.mAlarmManager.activateOrUpdateAlarm(oldOne);
            } else {
                this.mAlarmManager.deactivateAlarm(oldOne);
            }
        }

        /**
         * Index 0 is silent; if the device lists no ringtones, index 1 is "SimpleAlarm", whose URI
         * is cached in preferences or saved once; each ringtone follows. Any exception leaves a
         * single silent entry.
         */
        public void fillRingtones() {
            try {
                RingtoneManager rm = new RingtoneManager(this.mContext);
                rm.setType(RingtoneManager.TYPE_ALL);
                rm.setIncludeDrm(false);
                Cursor c = rm.getCursor();
                int size = c.getCount();
                String simpleAlarmUri = null;
                if (size == 0) {
                    simpleAlarmUri = PropertyProvider.getProvider(mContext).getString(R.string.PREF_SIMPLE_ALARM_URI);
                    if (simpleAlarmUri == null) {
                        try {
                            Uri uri = MobileSettingsProvider.saveAlarm(getBaseContext());
                            simpleAlarmUri = "content://media" + uri.getPath();
                            PropertyProvider.getProvider(mContext).setProperty(R.string.PREF_SIMPLE_ALARM_URI, simpleAlarmUri);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                
                // Count of leading fixed entries: 3 ringtones give offset 1 and arrays of 4,
                // ringtones at 1-3; no ringtones plus a saved SimpleAlarm give arrays of 2.
                int offsetConst = simpleAlarmUri == null ? 1 : 2; 
                this.mRings = new CharSequence[size + offsetConst];
                this.mUris = new CharSequence[size + offsetConst];
                this.mRings[0] = mContext.getString(R.string.lblSilent);
                this.mUris[0] = N.Constants.SILENT_URI_RINGTONE;
                
                if(simpleAlarmUri != null){
                    this.mRings[1] = "SimpleAlarm";
                    this.mUris[1] = simpleAlarmUri;
                }
                
                c.moveToFirst();
                for (int i = 0; i < size; i++) {
                    this.mRings[i + offsetConst] = c.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                    String uri = c.getString(RingtoneManager.URI_COLUMN_INDEX);
                    String id = c.getString(RingtoneManager.ID_COLUMN_INDEX);
                    if (uri.endsWith(id)) {
                        this.mUris[i + offsetConst] = uri;
                    } else {
                        this.mUris[i + offsetConst] = String.format("%s/%s", uri, id);
                    }
                    c.moveToNext();
                }

                c.close();
            } catch (Exception e) {
                this.mRings = new CharSequence[] { mContext.getString(R.string.lblSilent) };
                this.mUris = new CharSequence[] { N.Constants.SILENT_URI_RINGTONE };
            }
        }

        public CharSequence[] getRingtoneNames() {
            return this.mRings;
        }

        public CharSequence[] getRingtoneUris() {
            return this.mUris;
        }

        /**
         * Replaces mRadioPlayer, stops it first if it is already playing, then starts it; the
         * result is isPlaying checked right after start.
         */
        public boolean startStream(String url, int type) throws Exception {
            mRadioPlayer = getRadioPlayer(type, url);
            if (mRadioPlayer.isPlaying()) {
                mRadioPlayer.stop();
            }
            mRadioPlayer.start();
            return mRadioPlayer.isPlaying();
        }

        public void stopStream() throws Exception {
            AACAudioPlayer aac = AACAudioPlayer.getInstance(mContext);
            aac.stop();
            AndroidMediaPlayer mp = AndroidMediaPlayer.getInstance(mContext);
            mp.stop();
        }

        /**
         * Android and AAC players are shared instances pointed at the new URL; autodetect lets
         * RadioPlayer pick one from the URL.
         */
        private RadioPlayer getRadioPlayer(int type, String url) throws Exception {
            RadioPlayer player = null;
            // Only autodetect, Android and AAC types produce a player. Any other type returns null.
            switch (type) {
                case Player.PLAYER_AUTODETECT:
                    player = RadioPlayer.getRadioPlayer(mContext, url);
                    break;
                case Player.PLAYER_ANDROID:
                    player = AndroidMediaPlayer.getInstance(mContext);
                    player.setLocation(url);
                    break;
                case Player.PLAYER_AACPLAYER:
                    player = AACAudioPlayer.getInstance(mContext);
                    player.setLocation(url);
                    break;
            }
            return player;
        }
    }
}

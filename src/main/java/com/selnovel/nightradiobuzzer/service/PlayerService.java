/*
 * Plays alarms and sleep-timer radio streams as an Android service, through one static Player that
 * each start path replaces or reuses. Start intents with an "Id" extra start an alarm, and intents
 * with a RadioSleepItem extra start a sleep stream; both run one at a time on an Rx single thread.
 * StopRadioHandler timers, CheckHandler playback checks and GSMServiceConnector call events all
 * end in stop(), a restart of the player, or a fallback ringtone. State changes reach registered
 * OnStateChangeListeners on the main thread. A STOP broadcast, sent by the notification buttons,
 * ends playback.
 */
package com.selnovel.nightradiobuzzer.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.selnovel.nightradiobuzzer.MainActivity;
import com.selnovel.nightradiobuzzer.MainReceiver;
import com.selnovel.nightradiobuzzer.MoreActivity;
import com.selnovel.nightradiobuzzer.N;
import com.selnovel.nightradiobuzzer.NBAlarmManager;
import com.selnovel.nightradiobuzzer.NBApplication;
import com.selnovel.nightradiobuzzer.datamodel.Alarm;
import com.selnovel.nightradiobuzzer.datamodel.RadioSleepItem;
import com.selnovel.nightradiobuzzer.free.R;
import com.selnovel.nightradiobuzzer.media.AACAudioPlayer;
import com.selnovel.nightradiobuzzer.media.AndroidMediaPlayer;
import com.selnovel.nightradiobuzzer.media.Player;
import com.selnovel.nightradiobuzzer.media.RadioPlayer;
import com.selnovel.nightradiobuzzer.media.RingtonePlayer;
import com.selnovel.nightradiobuzzer.media.VolumeManager;
import com.selnovel.nightradiobuzzer.utils.DataProvider;
import com.selnovel.nightradiobuzzer.utils.MainUtils;
import com.selnovel.nightradiobuzzer.utils.MobileSettingsProvider;
import com.selnovel.nightradiobuzzer.utils.PropertyProvider;
import com.selnovel.nightradiobuzzer.utils.StringUtils;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

public class PlayerService extends Service {

    /**
     * Key of the extra that holds the serialized RadioSleepItem; its presence selects sleep-radio
     * mode in onStartCommandAsync.
     */
    private interface CommandConstants {
        public static final String RADIO_SLEEP_ITEM = "RADIO_SLEEP_ITEM";
    }

    /**
     * State codes passed to OnStateChangeListener.onStateChanged; STATE_ERROR carries the thrown
     * exception as its context.
     */
    public static final int STATE_STARTED_SLEEP_ITEM = 11;
    public static final int STATE_STARTED_ALARM = 12;
    public static final int STATE_STARTED_LOCAL_RINGTONE_ALARM = 13;
    public static final int STATE_STOPPED = 2;
    public static final int STATE_ERROR = 99;

    /**
     * Used both as the action the service's own receiver listens for and as the intent behind the
     * Stop and Dismiss notification buttons.
     */
    public static final String STOP = "STOP";

    /**
     * Static, so all instances share one player; onDestroy stops it and sets it to null.
     */
    private static Player sPlayer;
    /**
     * Set only by setCurrentPlayerAndLocation, so it holds the last alarm's stream player type and
     * is not changed by sleep radio.
     */
    private int mCurrentPlayerType = 0;
    private GSMServiceConnector mGSMHelper;
    /**
     * Saved by tryPausePlayer when a call rings, then replayed by tryUnpausePlayer; cleared by a
     * full stop or at the end of any start command.
     */
    private Intent mPausedIntent = null;
    private boolean mIsPaused;
    private boolean mIsSleepModePlaying = false;
    private Thread mAlarmThread;
    private static boolean sIsForeground = false;
    private VolumeManager mVolumeManager;
    private StopRadioHandler mSleepHandler;
    private CheckHandler mCheckHandler;
    private DataProvider mDataProvider;
    private PropertyProvider mPropertyProvider;
    private Context mContext;
    /**
     * Vector gives synchronized add and remove, since registration and notification can come from
     * different threads.
     */
    private List<OnStateChangeListener> mListeners;
    /**
     * Last start intent; used to replay a paused start and to find the alarm whose fallback
     * ringtone CheckHandler may request.
     */
    private Intent mCurrentIntent;

    public PlayerService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mListeners = new Vector<OnStateChangeListener>();
        mContext = getBaseContext().getApplicationContext();
        mPropertyProvider = PropertyProvider.getProvider(mContext);
        mDataProvider = ((NBApplication) mContext.getApplicationContext()).getDataProvider();
        if (mDataProvider == null) {
            mDataProvider = new DataProvider(mContext);
        }
        // mCheckHandlerDelegate is a field initializer, so it already exists here even though it
        // is declared further down.
        mCheckHandler = new CheckHandler(mContext, mCheckHandlerDelegate);

        // Created before bind(), which adds its listener to mSleepHandler.
        mSleepHandler = getSleepHandler();
        mVolumeManager = getVolumeManager();

        // A default player lets onStartSleepRadioImpl compare player types on the first start; a
        // failure is only logged and leaves sPlayer null.
        try {
            // nothing playing
            if (sPlayer == null) {
                sPlayer = AndroidMediaPlayer.getInstance(mContext);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        bind();
        // Unregistered at the start of onDestroy.
        registerReceiver(mReceiver, new IntentFilter(STOP));
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PlayerService.this.onReceive(context, intent);
        }
    };

    public void onReceive(Context context, Intent intent) {
        // stop() is the full stop, so the call listener is unregistered too.
        if (STOP.equals(intent.getAction())) {
            if (sPlayer != null) {
                try {
                    stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Created on the first start command and registered once. A ringing call pauses the player; an
     * accepted call makes a full stop that clears the paused state and unregisters this helper, so
     * no later resume happens; a call that ends without being accepted resumes.
     */
    protected void onCreateGSMHelper() {
        if (mGSMHelper == null) {
            mGSMHelper = new GSMServiceConnector(this, new GSMServiceConnector.OnGSMEventListener() {
                @Override
                public void onCall() {
                    tryPausePlayer();
                }

                @Override
                public void onCallAccepted() {
                    stop(false, true);
                }

                @Override
                public void onCallEnded() {
                    tryUnpausePlayer();
                }
            });
            mGSMHelper.register();
        }
    }

    private void bind() {
        // When a StopRadioHandler timer fires, a limited alarm (Alarm context) stops only the
        // player and its checks, leaving the notification in place, while a sleep item stops
        // everything.
        mSleepHandler.addSleepHandlerEventListener(new StopRadioHandler.SleepHandlerEventListener() {

            @Override
            public void onEvent(StopRadioHandler src, int event, Object context) {
                if (event == StopRadioHandler.MSG_STOP) {
                    if (context instanceof Alarm) {
                        stop(true, true);
                    } else {
                        stop();
                    }
                }
            }
        });
    }


    public StopRadioHandler getSleepHandler() {
        if (mSleepHandler == null) {
            // The handler runs on the main looper, so its timers fire on the main thread.
            mSleepHandler = new StopRadioHandler(getBaseContext());
        }
        return mSleepHandler;
    }

    private void onStartLocalAlarmAsync(final Intent i) {
        // Own thread, so a fallback requested by CheckHandler does not block the thread that
        // called it.
        new Thread(new Runnable() {

            @Override
            public void run() {
                onStartLocalAlarmImpl(i);
            }
        }, "onStartLocalAlarmAsync").start();
    }

    protected void onStartLocalAlarmImpl(Intent i) {
        // Clears sleep mode so isSleepModePlaying reports false for the fallback ringtone.
        mIsSleepModePlaying = false;
        try {
            notifyStateListeners(PlayerService.STATE_STARTED_LOCAL_RINGTONE_ALARM, null);
            String uri = "";

            if (i != null) {
                Alarm a = getAlarmFromIntent(i);
                if (a != null) {
                    // The ringtone location comes from the alarm's NoInternetUri; with no intent
                    // or no stored alarm the empty string set above is passed on.
                    uri = a.NoInternetUri;
                }
            }

            // Stops only the current player and the playback checks; the alarm notification and
            // volume handling stay as they are, and checking is not restarted for the ringtone.
            stop(true, false);
            sPlayer = null;
            sPlayer = RingtonePlayer.getInstance(mContext.getApplicationContext());
            sPlayer.setLocation(uri);
            sPlayer.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // tryUnpausePlayer also enters here to replay a paused start.
        onStartCommandAsync(intent, flags, startId);
        return super.onStartCommand(intent, flags, startId);
    }

    private void onStartCommandAsync(Intent intent, int flags, int startId) {

        if (intent != null) {
            // Created before the call check, so it is registered even when the start is refused.
            onCreateGSMHelper();

            //ensure that call is not in action!
            if (intent.hasExtra(CommandConstants.RADIO_SLEEP_ITEM) && !GSMServiceConnector.isIdle(getBaseContext())) {
                Toast.makeText(getBaseContext(), getText(R.string.lblTelephoneIsNotIdle), Toast.LENGTH_LONG).show();
            } else {
                // Runs off the caller's thread because alarm start can sleep for minutes inside
                // dispatchCheckWifi, on one thread so that starts run one after another. Errors
                // are dropped here, since the start methods report failures themselves through
                // STATE_ERROR.
                Completable.fromAction(() -> {
                    // Stored before starting, so a CheckHandler fallback fired during the start
                    // can already find the alarm.
                    mCurrentIntent = intent;
                    // An "Id" extra wins when both extras are present.
                    if (intent.hasExtra("Id")) {
                        onStartAlarmImpl(intent);
                    } else if (intent.hasExtra(CommandConstants.RADIO_SLEEP_ITEM)) {
                        onStartSleepRadioImpl(intent);
                    }
                    // Runs after every start, including a replayed one, so a later call can pause
                    // again.
                    mIsPaused = false;
                    mPausedIntent = null;
                }).subscribeOn(Schedulers.single()).subscribe(() -> { }, err -> { });

            }
        }
    }


    /**
     * Failures here, including a start that returns false, only log and send STATE_ERROR; unlike
     * alarms there is no ringtone fallback.
     */
    protected void onStartSleepRadioImpl(Intent intent) {
        mIsSleepModePlaying = true;
        try {
            RadioSleepItem rsi = (RadioSleepItem) intent.getExtras().get(CommandConstants.RADIO_SLEEP_ITEM);
            // The player is replaced only when the item asks for a different type; otherwise the
            // current one is reused with the new location.
            if (rsi.StreamPlayer != sPlayer.getPlayerType()) {
                sPlayer = RadioPlayer.getRadioPlayer(mContext, rsi.StreamPlayer, rsi.Stream);
            }

            sPlayer.setLocation(rsi.Stream);
            boolean result = sPlayer.start();
            if (result) {
                // Notification, timer and checks are set up only after the stream started; the
                // sleep timer ends it after rsi.Minutes.
                startFrgrnd(rsi);
                notifyStateListeners(STATE_STARTED_SLEEP_ITEM, null);
                mSleepHandler.dispatchStartSleepRadio(rsi);
                mCheckHandler.dispatchStartCheckingRadioSleepItem();
            } else {
                throw new Exception("Radio has not been started!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            notifyStateListeners(STATE_ERROR, e);
        }

    }

    /**
     * Plays the alarm's stream, or the local ringtone when anything throws, then sets volume mode,
     * the notification, the length timer and the checks. When a call is in progress it shows only
     * the notification and returns before any of those later steps.
     */
    protected void onStartAlarmImpl(Intent intent) {

        mIsSleepModePlaying = false;
        Alarm alarm = null;

        try {
            alarm = getAlarmFromIntent(intent);
            // Every alarm that fires is scheduled again, or switched off when it does not repeat.
            NBAlarmManager nbam = new NBAlarmManager(mContext);
            // Runs before any playback step, so the next occurrence is set up even when playback
            // fails.
            nbam.dispatchAlarmEvent(alarm);
            if (GSMServiceConnector.isIdle(getBaseContext())) {
                if (alarm.AutoDayMode) {
                    try {
                        MainActivity ma = MainActivity.getActivity();
                        if (ma != null) {
                            ma.setDayMode(false);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
                // Can block for up to about two minutes, and throws when no usable network is
                // found, which leads to the ringtone fallback below.
                dispatchCheckWifi();
                setCurrentPlayerAndLocation(alarm.StreamPlayer, alarm.Stream);
                // The return value is ignored; a stream that does not play is left to the
                // CheckHandler checks.
                sPlayer.start();

            } else {
                startFrgrnd(alarm);
                return;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            onStartLocalAlarmImpl(intent);
            if (alarm == null) {
                alarm = new Alarm();
                alarm.Label = "ERROR";
            }
            notifyStateListeners(STATE_ERROR, e);
        }

        // Runs for both the stream and the fallback ringtone.
        mVolumeManager.setVolumeMode(alarm.VolumeType);

        // raising volume
        if (alarm.VolumeType == Alarm.VOLUMETYPE_RAISING) {
            int min = mPropertyProvider.getInt(R.string.PREF_RAISING_VOLUME_START, N.Defaults.PREF_RAISING_VOLUME_START);
            int max = mPropertyProvider.getInt(R.string.PREF_RAISING_VOLUME_END, N.Defaults.PREF_RAISING_VOLUME_END);
            int speed = mPropertyProvider.getInt(R.string.PREF_RAISING_VOLUME_SPEED, N.Defaults.PREF_RAISING_VOLUME_SPEED);
            // Start level, end level and speed come from preferences, with defaults from
            // N.Defaults.
            mVolumeManager.setRaisingMode(min, max, speed);
        }

        startFrgrnd(alarm);

        // stop alarm which has Length set
        if (alarm.Length > 0) {
            mSleepHandler.dispatchStartLimitedAlarm(alarm);
        }

        mVolumeManager.dispatchStartAudioPlaying();
        // Checks start only after playback and volume handling are in place.
        mCheckHandler.dispatchStartCheckingAlarm();
    }

    /**
     * Turns on wifi when the preference asks for it, first leaving airplane mode if needed. Each
     * of its two wait loops polls up to 30 times at 2 s, so up to 60 s each and about 120 s worst
     * case. It throws when no network is active after leaving airplane mode, or when wifi was not
     * requested, the active network is not wifi and PREF_NO_MOBILE_DATA (default true) is set.
     */
    private void dispatchCheckWifi() throws Exception {

        //check preferences - do i need switch to wifi?
        boolean turnOnWifi = mPropertyProvider.getBoolean(R.string.PREF_ENABLE_WITH_BY_ALARM, false);
        boolean noMobileData = mPropertyProvider.getBoolean(R.string.PREF_NO_MOBILE_DATA, true);

        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if (turnOnWifi) { //turn on wifi
            boolean isAirplaneMode = MobileSettingsProvider.isAirplaneMode(mContext);

            //if airplane mode then switch it off and wait for a connection
            if (turnOnWifi && isAirplaneMode) {
                MobileSettingsProvider.setAirplaneMode(mContext, false);
                for (int i = 0; i < 30; i++) {
                    if (connManager.getActiveNetworkInfo() != null) { break; }
                    Thread.sleep(2000L);
                }
            }

            NetworkInfo ni = connManager.getActiveNetworkInfo();
            // Reached when no network came up within the airplane-mode wait, or none was active to
            // begin with.
            if (ni == null) { throw new Exception("No mobile data exception"); }

            WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            if (!wm.isWifiEnabled()) {
                wm.setWifiEnabled(true);
            }

            // The loop ends as soon as wifi is the active network, or after 30 tries whether or
            // not wifi is connected; the start goes ahead either way.
            for (int i = 0; i < 30; i++) {
                // No active network while wifi comes up counts as not yet wifi.
                NetworkInfo active = connManager.getActiveNetworkInfo();
                if (active == null || active.getType() != ConnectivityManager.TYPE_WIFI) {
                    Thread.sleep(2000L);
                } else {
                    break;
                }
            }

            // Announces the airplane mode switch with state false, only when a network is active
            // afterwards.
            if (isAirplaneMode && connManager.getActiveNetworkInfo() != null) {
                Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
                intent.putExtra("state", false);
                intent.putExtra("after", true);
                mContext.sendBroadcast(intent);
            }

        } //does tel really have mobile data??
        else if (connManager.getActiveNetworkInfo().getType() != ConnectivityManager.TYPE_WIFI && noMobileData) {
            throw new Exception("No mobile data exception");
        }
    }

    protected Alarm getAlarmFromIntent(Intent i) {
        // Bundle.getLong returns 0 when the extra is missing; the lookup may return null, which
        // callers check for.
        long alarmId = i.getExtras().getLong("Id");
        Alarm alarm = mDataProvider.getAlarm(alarmId);
        return alarm;
    }

    protected void startFrgrnd(RadioSleepItem rsi) {
        // Both overloads use the same SERVICE_ID, so a new start replaces the existing
        // notification.
        startForeground(N.Constants.SERVICE_ID, createNotification(rsi));
        sIsForeground = true;
    }

    protected void startFrgrnd(Alarm alarm) {
        startForeground(N.Constants.SERVICE_ID, createNotification(alarm));
        sIsForeground = true;
    }

    protected void stopFrgrnd() {
        sIsForeground = false;
        // true removes the notification along with foreground status.
        stopForeground(true);
    }

    @Override
    public PlayerServiceBinder onBind(Intent intent) {
        // A new binder on each bind, each holding this instance.
        return new PlayerServiceBinder(this);
    }

    public boolean stop() {
        return stop(false, true);
    }

    /**
     * With onlyPlayer true it stops just the player and the playback checks, and keeps the
     * notification, the sleep timer, volume handling and the paused state. unregisterGsmHelper
     * matters only for a full stop. Returns the player's stop result, or false when there is no
     * player.
     */
    protected boolean stop(boolean onlyPlayer, boolean unregisterGsmHelper) {
        boolean b = false;
        if (sPlayer != null) {
            b = sPlayer.stop();
        }

        mCheckHandler.dispatchStopChecking();
        if (!onlyPlayer) {
            mIsPaused = false;
            mPausedIntent = null;
            stopFrgrnd();
            mSleepHandler.dispatchStopRadio();
            mVolumeManager.dispatchStopAudioPlaying();

            if (unregisterGsmHelper && mGSMHelper != null) {
                mGSMHelper.unregister();
                mGSMHelper = null;
            }
            notifyStateListeners(STATE_STOPPED, null);
        }

        return b;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
        // Checks, sleep timer and volume changes end with the service.
        mCheckHandler.dispatchStopChecking();
        mSleepHandler.dispatchStopRadio();
        mVolumeManager.dispatchStopAudioPlaying();
        if (mGSMHelper != null) {
            mGSMHelper.unregister();
            mGSMHelper = null;
        }

        if (sPlayer != null) {
            try {
                sPlayer.stop();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            sPlayer = null;
        }
    }

    /**
     * The partial stop keeps the notification and the call listener so onCallEnded can resume; the
     * sleep timer keeps running during the pause.
     */
    public void tryPausePlayer() {
        if (isPlaying() && !mIsPaused) {
            mPausedIntent = mCurrentIntent;
            mIsPaused = true;
            stop(true, false);
        }
    }

    public void tryUnpausePlayer() {
        if (mIsPaused && mPausedIntent != null) {
            // Replays the whole start command, so a resumed alarm runs onStartAlarmImpl again,
            // including NBAlarmManager.dispatchAlarmEvent.
            onStartCommand(mPausedIntent, 0, 0);
        }
    }

    public boolean isPlaying() {
        return sPlayer != null && sPlayer.isPlaying();
    }

    public int getPlayerType() {
        return mCurrentPlayerType;
    }

    public int getVolumeType() {
        return 0;
    }

    /**
     * Notification for a sleep radio item
     */
    private Notification createNotification(RadioSleepItem counted) {

        Intent intent = new Intent(this, MoreActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendIntent = PendingIntent.getActivity(this, N.Constants.PENDING_REQUEST_CODE_FOR_NOTIFICATION, intent, 0);

        PendingIntent piStop = PendingIntent.getBroadcast(this, N.Constants.PENDING_REQUEST_CODE_FOR_NOTIFICATION_DISMISS,
                new Intent(PlayerService.STOP), 0);

        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, counted.Minutes);
        String msg = "";
        if (counted.Minutes > 0) {

            if (MobileSettingsProvider.getTimeFormat(mContext) == MobileSettingsProvider.TIME_FORMAT_24H) {
                msg = String.format("%s mins -> %s:%s", counted.Minutes,
                        MainUtils.getTwoDecimalNumber(c.get(Calendar.HOUR_OF_DAY)),
                        MainUtils.getTwoDecimalNumber(c.get(Calendar.MINUTE)));
            } else {
                msg = String.format("%s mins -> %s", counted.Minutes, MainUtils.convertNumberToFormattedTime(
                        c.get(Calendar.HOUR_OF_DAY) * 60 * 60 + c.get(Calendar.MINUTE) * 60, MobileSettingsProvider.TIME_FORMAT_12H));
            }
        }

        Notification n = new NotificationCompat.Builder(getBaseContext())
                .setContentIntent(pendIntent)
                .setSmallIcon(R.drawable.ico_alarm)
                .setContentTitle(counted.Label)
                .setContentText(msg)
                .addAction(0, getString(R.string.lblStop), piStop)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(false).build();

        return n;
    }

    /**
     * Notification for an alarm
     */
    private Notification createNotification(Alarm a) {
        Context c = mContext;
        Intent i = new Intent(c, MainReceiver.class);
        i.setAction(N.Constants.ALARM_NOTIFICATION);
        i.putExtra(N.Constants.CALL, MoreActivity.class.getName());

        PendingIntent pi = PendingIntent.getBroadcast(c, N.Constants.PENDING_REQUEST_CODE_FOR_NOTIFICATION, i, PendingIntent.FLAG_UPDATE_CURRENT);

        // the dismiss button
        PendingIntent piDismiss = PendingIntent.getBroadcast(c, N.Constants.PENDING_REQUEST_CODE_FOR_NOTIFICATION_DISMISS, new Intent(STOP), 0);

        // An empty or null label falls back to the generic alarm text.
        String s = a.Label != null && a.Label.length() > 0 ? a.Label : mContext.getString(R.string.lblAlarm);
        String time = MainUtils.convertNumberToFormattedTime(a.Time, MobileSettingsProvider.getTimeFormat(mContext));
        String daysString = "";
        // Days 0 leaves the days part empty, so the text is only the time and a tab.
        if (a.Days != 0) {
            daysString = StringUtils.getDayString(MainUtils.convertNumberToDays(a.Days), mContext);
        }
        String summary = String.format("%s\t%s", time, daysString);

        Notification n = new NotificationCompat.Builder(getBaseContext())
                .setContentIntent(pi)
                .setSmallIcon(R.drawable.ico_alarm)
                .addAction(0, getString(R.string.lblDismiss), piDismiss)
                .setContentTitle(s)
                .setContentText(summary)
                .setWhen(System.currentTimeMillis())
                .setOngoing(true)
                .build();

        saveNotification(a.ID);

        return n;
    }

    /**
     * Keeps the visible-notification IDs as one preference string joined by ITEM_SEPARATOR and
     * writes it only when it changed. From empty, ID 7 gives "7"; then 9 gives "7", separator,
     * "9"; adding 9 again writes nothing.
     */
    private void saveNotification(long id) {
        String s = mPropertyProvider.getString(mContext.getString(R.string.PREF_VISIBLE_NOTIFICATIONS), "");
        boolean b = false;
        if (s.length() == 0) {
            s = String.valueOf(id);
            b = true;
        } else if (!StringUtils.checkIfArrayContainsString(s, String.valueOf(id))) {
            b = true;
            s += N.Constants.ITEM_SEPARATOR + id;
        }

        if (b) {
            mPropertyProvider.setProperty(mContext.getString(R.string.PREF_VISIBLE_NOTIFICATIONS), s);
        }
    }

    /**
     * Stops everything but the call listener before switching. Autodetect, Android and AAC types
     * pick radio, Android media and AAC players; any other value keeps the previous, now stopped,
     * player.
     */
    public void setCurrentPlayerAndLocation(int streamPlayer, String streamLocation) throws Exception {

        stop(false, false);
        mCurrentPlayerType = streamPlayer;

        switch (streamPlayer) {
            case Player.PLAYER_AUTODETECT: {
                // The radio factory picks the player from the location itself, so no separate
                // setLocation follows.
                sPlayer = RadioPlayer.getRadioPlayer(mContext, streamLocation);
                break;
            }
            case Player.PLAYER_ANDROID: {
                sPlayer = AndroidMediaPlayer.getInstance(mContext);
                sPlayer.setLocation(streamLocation);
                break;
            }
            case Player.PLAYER_AACPLAYER: {
                sPlayer = AACAudioPlayer.getInstance(mContext);
                sPlayer.setLocation(streamLocation);
                break;
            }
        }
    }

    public VolumeManager getVolumeManager() {
        // Created lazily; onCreate calls this, so a manager set through setVolumeManager before
        // onCreate is kept.
        if (mVolumeManager == null) {
            mVolumeManager = new VolumeManager(mContext);
        }

        return mVolumeManager;
    }

    public void setVolumeManager(VolumeManager volumeManager) {
        mVolumeManager = volumeManager;
    }

    /**
     * Posts delivery to the main thread, so listeners run later and on the UI thread, even when
     * the state changes on the worker thread; nothing is posted while no listener is registered.
     */
    private void notifyStateListeners(final int msg, final Object context) {
        try {
            if (mListeners != null && mListeners.size() > 0) {
                Completable.fromAction(() -> {
                    // A copy, since one-shot listeners unregister themselves while being called.
                    for (OnStateChangeListener l : new ArrayList<>(mListeners)) {
                        l.onStateChanged(PlayerService.this, msg, context);
                    }
                }).subscribeOn(AndroidSchedulers.mainThread()).subscribe();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean registerStateChangeListener(OnStateChangeListener l) {
        // Vector.add always returns true; registering the same listener twice makes it get every
        // call twice.
        return mListeners.add(l);
    }

    public boolean unregisterStateChangeListener(OnStateChangeListener l) {
        return mListeners.remove(l);
    }

    public void clearStateChangeListeners() {
        mListeners.clear();
    }

    /**
     * CheckHandler's view of playback. Its fallback request plays the ringtone for the alarm in
     * mCurrentIntent, and its restart request starts the current player only when it is not
     * playing, only logging any error.
     */
    private CheckHandler.CheckHandlerDelegate mCheckHandlerDelegate =
        new CheckHandler.CheckHandlerDelegate() {

            @Override
            public boolean isPlaying() {
                return sPlayer.isPlaying();
            }

            @Override
            public int getPlayerType() {
                return sPlayer.getPlayerKind();
            }

            @Override
            public void onStartLocalAlarm() {
                onStartLocalAlarmAsync(mCurrentIntent);
            }

            @Override
            public void onRestartRadio() {
                try {
                    if (sPlayer != null && !sPlayer.isPlaying()) {
                        sPlayer.start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

    public interface OnServiceConnectedListener {
        public void onConnect(Object tag, PlayerService serviceInstance);
    }

    /**
     * Called on the main thread with one of the STATE_ codes; the context is the exception for
     * STATE_ERROR and null otherwise.
     */
    public interface OnStateChangeListener {
        public void onStateChanged(PlayerService service, int state, Object context);
    }

    public boolean isSleepModePlaying() {
        // The flag is set by sleep-radio starts and cleared by alarm and ringtone starts; the live
        // playing state is checked too, so a stopped sleep stream reports false.
        return isPlaying() && mIsSleepModePlaying;
    }

}

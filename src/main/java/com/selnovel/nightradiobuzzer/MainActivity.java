/*
 * Drives the main clock screen: it shows the date/time and weather widgets, switches between a
 * bright day look and a dimmed night look, and starts or stops a saved favourite radio item
 * through PlayerService. Day/night changes come from touches, the menu and search keys, a delayed
 * auto-night timer, a sunrise timer, noise readings from SplEngine, alarm broadcasts and
 * sleep-handler stop events, and these paths end in setDayMode or setNightMode. Lifecycle order
 * matters: onCreate builds views and listeners, onStart binds PlayerService, onResume saves system
 * brightness, takes the wake lock, starts widget timers and registers the receiver, and onPause
 * and onStop largely undo these. LIGHT_STATE and mSelf are static, so the light state and the
 * current instance are shared beyond a single instance.
 */
package com.selnovel.nightradiobuzzer;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import com.crashlytics.android.Crashlytics;
import com.selnovel.nightradiobuzzer.datamodel.Alarm;
import com.selnovel.nightradiobuzzer.datamodel.RadioSleepItem;
import com.selnovel.nightradiobuzzer.datamodel.Weather;
import com.selnovel.nightradiobuzzer.free.R;
import com.selnovel.nightradiobuzzer.service.PlayerService;
import com.selnovel.nightradiobuzzer.service.PlayerServiceBinder;
import com.selnovel.nightradiobuzzer.service.StopRadioHandler;
import com.selnovel.nightradiobuzzer.utils.CalendarHandler;
import com.selnovel.nightradiobuzzer.utils.DataProvider;
import com.selnovel.nightradiobuzzer.utils.MainUtils;
import com.selnovel.nightradiobuzzer.utils.MobileSettingsProvider;
import com.selnovel.nightradiobuzzer.utils.NetUtils;
import com.selnovel.nightradiobuzzer.utils.PropertyProvider;
import com.selnovel.nightradiobuzzer.widgets.DateTimeView;
import com.selnovel.nightradiobuzzer.widgets.WeatherView;
import com.splengine.SplEngine;

import io.fabric.sdk.android.Fabric;

import java.util.Calendar;

/**
 * Acts as its own ServiceConnection for PlayerService and as a listener on the service's sleep
 * handler; both links are made in onServiceConnected and removed in unbindService or
 * onServiceDisconnected.
 */
public class MainActivity extends NRActivity implements ServiceConnection, StopRadioHandler.SleepHandlerEventListener {

	/**
	 * Values for LIGHT_STATE; they are only compared for equality, never used as numbers.
	 */
	private static final int LIGHT_DAY = 1;
	private static final int LIGHT_NIGHT = 2;

	/**
	 * Static, so it survives the activity being recreated; every mode switch writes it, and
	 * handlers check it first so a repeated request is skipped, e.g. the auto-night message only
	 * flips the mode while it is still LIGHT_DAY.
	 */
	private static int LIGHT_STATE = LIGHT_DAY;

	private DateTimeView mDateTimeWidget = null;
	private WeatherView mWeatherWidget = null;
	private ViewGroup mContentView = null;
	private Context mContext = null;
	private ViewGroup mBottomPanel = null;

	private ImageButton[] mBottomPanelButtons = null;
	private ImageButton mMoreInfoButton = null;
	private ImageButton mConfigButton = null;
	private ImageButton mFavButton = null;
	private Animation mFadeAnimation = null;
	/**
	 * Set in onCreate and onResume and cleared in onPause and onDestroy, so getActivity and
	 * tryClose only see an instance between those calls.
	 */
	private static MainActivity mSelf = null;
	private static boolean mKeepFavButtonDisabled = false;

	private PropertyProvider mPropertyProvider = null;
	/**
	 * Registered on the preference provider in init and unregistered in onDestroy, so it lives
	 * exactly as long as the activity.
	 */
	private final PropertyChangeHandler mPropertyChangeHandler = new PropertyChangeHandler();
	private TimeHandler mTimeHandler = null;
	private PowerManager mPowerManager = null;
	private PowerManager.WakeLock mWakeLock = null;
	private Animation[] mAnimations = null;
	/**
	 * Re-read from PREF_DAY_MODE_BY_TOUCH on each onResume; when false, touches never change the
	 * light mode.
	 */
	private boolean mTouchSwitchDayMode = true;
	/**
	 * Time in milliseconds of the last ACTION_DOWN, used by onTouchEvent to spot a second tap
	 * within one second.
	 */
	private long mLastDisplayTouch;
	private IntentFilter mIntentFilter;

	private Broadcast mBroadcastReceiver;
	/**
	 * Non-null only while noise detection runs; onStartNoiseDetector creates it and
	 * onStopNoiseDetector stops and clears it.
	 */
	private SplEngine mEngine;
	/**
	 * Null until the service binds and again after disconnect, so every use checks it first.
	 */
	private PlayerService mPlayerService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Crashlytics());
		// The listener is cleared again in onDestroy so the receiver no longer calls into a
		// destroyed activity.
		MainReceiver.setReceiveListener(mBroadcastListenerImpl);
		mSelf = this;
		// The base context is used throughout for preferences, strings and system services.
		mContext = getBaseContext();
		init();
		try {
			// A stored version of 0 (the default) means no version was saved yet, so the first
			// launch always runs onUpdate.
			int ver = mPropertyProvider.getInt(R.string.PREF_LAST_INSTALL_VERSION, 0);
			int currver = getAppVersion();
			if (ver != currver) {
				// onUpdate runs before the new version is saved; if it throws, setProperty is
				// skipped and the next launch retries the update step.
				onUpdate(ver, currver);
				mPropertyProvider.setProperty(R.string.PREF_LAST_INSTALL_VERSION, currver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Returns the package versionCode, or 0 when the package lookup fails.
     */
    public int getAppVersion(){
        int version = 0;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Each check is tied to one exact target version, so only moving to 220 from a fresh install
     * reactivates alarms, and only moving to 251 shows the notice dialog.
     */
    public void onUpdate(int oldVersion, int newVersion){
        if(oldVersion == 0 && newVersion == 220){
            NBAlarmManager nba = new NBAlarmManager(getBaseContext());
            nba.reactiveAllAlarms();
        }
        if(oldVersion != 251 && newVersion == 251){
            new AlertDialog.Builder(this).setTitle(R.string.new_version_update).setMessage(R.string.new_version_251_text).setPositiveButton(R.string.lblOK, null).show();
        }
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mSelf = null;
		MainReceiver.setReceiveListener(null);
		// Matches the registration in init; the provider must still be set here, which init
		// guarantees.
		mPropertyProvider.unregisterOnSharedPreferenceChangeListener(mPropertyChangeHandler);
	}

	/**
	 * Order matters: the power manager, time handler and preference provider must exist before the
	 * widgets read preferences, and setContentView must run before any findViewById.
	 */
	private void init() {
		mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		mTimeHandler = new TimeHandler();
		mPropertyProvider = PropertyProvider.getProvider(mContext);
		mPropertyProvider.registerOnSharedPreferenceChangeListener(mPropertyChangeHandler);
		mContentView = (ViewGroup) View.inflate(this, R.layout.mainactivity, null);
		mContentView.setBackgroundColor(Color.TRANSPARENT);
		setContentView(mContentView);

		initDateTimeWidget();
		initWeatherWidget();

		mBottomPanel = (ViewGroup) findViewById(R.id.bottomPanel);
		mMoreInfoButton = (ImageButton) findViewById(R.id.ibErrors);
		mMoreInfoButton.setOnLongClickListener(btnMoreInfo_longclick);
		mConfigButton = (ImageButton) findViewById(R.id.ibConfiguration);
		mConfigButton.setOnLongClickListener(btnConfiguration_longclick);
		mFavButton = (ImageButton) findViewById(R.id.ibLight);

		// onStart sets this visibility again from the same preference each time the activity
		// starts.
		long id = mPropertyProvider.getLong(R.string.PREF_FAV_SLEEP_ITEM_ID, -1);
		mFavButton.setVisibility(id == -1 ? View.VISIBLE : View.GONE);
		mFavButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onFavButtonClickImpl(false);
			}

		});

		mFavButton.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				onFavButtonClickImpl(true);
				return true;
			}
		});

		// The ibAlarms lookup is not checked for null here; setAlphaForBottomButtons skips null
		// entries.
		mBottomPanelButtons = new ImageButton[] { mConfigButton, (ImageButton) findViewById(R.id.ibAlarms), mFavButton, mMoreInfoButton };
		// Index 0 slides the bottom panel in and index 1 slides it out; showBottomBar and
		// hideBottomBar use them by index.
		mAnimations = new Animation[] { AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scroll_left_def),
				AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scroll_right_def) };

		mAnimations[0].setAnimationListener(mLeftAnimListener);
		mAnimations[1].setAnimationListener(mRightAnimListener);

		// Lets an intent ask for MoreActivity to open right after this screen appears.
		handleExtras(getIntent().getExtras());

		// Created once here; onResume registers it with this filter and onPause unregisters it.
		mBroadcastReceiver = new Broadcast();
		mIntentFilter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		mIntentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		mIntentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
	}

	/**
	 * Toggles the favourite radio: if the service is playing it stops, otherwise it starts the
	 * saved item; nothing happens while the service is unbound, and every failure ends as a toast
	 * with the exception message.
	 */
	private boolean onFavButtonClickImpl(final boolean longClick) {
		try {
			if (mPlayerService != null) {
				if (mPlayerService.isPlaying()) {
					mPlayerService.stop();
				} else {
					long id = mPropertyProvider.getLong(R.string.PREF_FAV_SLEEP_ITEM_ID, -1);
					// The id defaults to -1 when no favourite is saved; a null item then raises
					// the not-found message below.
					final RadioSleepItem item = getApp().getDataProvider().getRadioSleepItem(id);
					if (item == null) {
						throw new Exception(getString(R.string.txtUnableToFindRadioInSaved));
					} else {
						// A long click sets Minutes to 0, which the started-state message reports
						// as playing with no time limit.
						if (longClick) {
							item.Minutes = 0;
						}
						int connType = MobileSettingsProvider.getConnectionType(mContext);
						// PREF_NO_MOBILE_DATA defaults to true, so without Wi-Fi playback is
						// refused unless the user turned the option off.
						boolean noMobileData = mPropertyProvider.getBoolean(mContext.getString(R.string.PREF_NO_MOBILE_DATA), true);
						if (connType != ConnectivityManager.TYPE_WIFI && noMobileData) {
							throw new IllegalStateException(mContext.getString(R.string.txtNoWifiConnection));
						} else {
							// One-shot listener: the first state change re-enables the button,
							// shows a message and then unregisters itself.
							mPlayerService.registerStateChangeListener(new PlayerService.OnStateChangeListener() {

								@Override
								public void onStateChanged(PlayerService service, int state, Object context) {
									mFavButton.setEnabled(true);
									try {
										if (state == PlayerService.STATE_ERROR) {
											// For STATE_ERROR the context must be a Throwable; a
											// failed cast lands in the catch below.
											Throwable t = (Throwable) context;
											showMessage(t.getMessage());
										} else if (state == PlayerService.STATE_STARTED_SLEEP_ITEM) {
											if (longClick) {
												showMessage(getString(R.string.txtRadioStartedNoLimit));
											} else {
												showMessage(mContext.getString(R.string.txtRadioWillPlayNext, item.Minutes));
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
										showMessage(e.getMessage());
									}
									mPlayerService.unregisterStateChangeListener(this);
								}
							});
							Intent i = new Intent(mContext, PlayerService.class);
							i.putExtra(N.Constants.RADIO_SLEEP_ITEM, item);
							mContext.startService(i);
							// The button stays disabled until the listener above sees a state
							// change.
							mFavButton.setEnabled(false);
							showMessage(getString(longClick ? R.string.txtRadioStarting : R.string.txtRadioStartingLongClick));
						}
					}
				}
			}
		} catch (Exception e) {
			showMessage(e.getMessage());
		}
		// The result is always false; the long-click handler returns true on its own.
		return false;
	}

	/**
	 * Applies saved date format and day/night colours, then starts in day mode.
	 */
	private void initDateTimeWidget() {
		mDateTimeWidget = (DateTimeView) findViewById(R.id.wDateTime);

		mDateTimeWidget.setDayNameFormat(mPropertyProvider.getString(mContext.getString(R.string.PREF_DATE_DAY_LENGTH), N.Defaults.PREF_DATE_DAY_LENGTH));
		mDateTimeWidget.setDayTextColor(mPropertyProvider.getInt(mContext.getString(R.string.PREF_DAY_MAINCOLOR_INT), N.Defaults.PREF_DAY_MAINCOLOR));
		mDateTimeWidget.setNightTextColor(mPropertyProvider.getInt(mContext.getString(R.string.PREF_NIGHT_MAINCOLOR_INT), N.Defaults.PREF_NIGHT_MAINCOLOR));
		mDateTimeWidget.setDayMode();

		// A stored size of 0 or less keeps the widget's own default font size.
		int value = mPropertyProvider.getInt(mContext.getString(R.string.PREF_TIME_FONT_SIZE), 0);
		if (value > 0) {
			mDateTimeWidget.setTimeFontSize(value);
		}
	}

	/**
	 * Reads weather settings once at startup; later changes to location, unit and country arrive
	 * through PropertyChangeHandler.
	 */
	private void initWeatherWidget() {
		mWeatherWidget = (WeatherView) findViewById(R.id.wWeather);
		int refreshTime = mPropertyProvider.getInt(mContext.getString(R.string.PREF_WEATHER_REFRESH_HOURS), N.Defaults.PREF_WEATHER_REFRESH_HOURS);
		mWeatherWidget.setRefreshTime(refreshTime);
		String weatherLocation = mPropertyProvider.getString(mContext.getString(R.string.PREF_LOCALITY_LOCATION), N.Constants.LONDON_LOCATION);
		String sUnit = mPropertyProvider.getString(mContext.getString(R.string.PREF_UNIT), String.valueOf((int) NetUtils.UNIT_CELSIA));
		// The unit is stored as the decimal code of a char, e.g. the string of (int) UNIT_CELSIA,
		// and turned back into that char here; a non-numeric value makes parseInt throw.
		int value = Integer.parseInt(sUnit);
		char unit = (char) value;

		mWeatherWidget.setWeatherLocation(weatherLocation);
		mWeatherWidget.setUnits(unit);
		mWeatherWidget.setShowCountry(mPropertyProvider.getBoolean(R.string.PREF_SHOW_COUNTRY_NAME, false));
		mWeatherWidget.setDayTextColor(mPropertyProvider.getInt(mContext.getString(R.string.PREF_DAY_MAINCOLOR_INT), N.Defaults.PREF_DAY_MAINCOLOR));
		mWeatherWidget.setNightTextColor(mPropertyProvider.getInt(mContext.getString(R.string.PREF_NIGHT_MAINCOLOR_INT), N.Defaults.PREF_NIGHT_MAINCOLOR));
		mWeatherWidget.setDayMode();
		value = Integer.parseInt(mPropertyProvider.getString(R.string.PREF_WEATHER_DETAIL_POSITION, N.Defaults.PREF_WEATHER_DETAIL_POSITION));
		mWeatherWidget.setWeatherDetailPosition(value);
		mWeatherWidget.setForecastVisiblePref(mPropertyProvider.getBoolean(R.string.PREF_SHOW_FORECAST, true));
		// In landscape the forecast is always shown; in portrait only when DISPLAY_HEIGHT exceeds
		// SHOW_FORECAST_DISPLAY_MINHEIGHT.
		if (isLandscapeOrientation()) {
			mWeatherWidget.setForecastVisibility(View.VISIBLE);
		} else {
			mWeatherWidget.setForecastVisibility((DISPLAY_HEIGHT > N.Constants.SHOW_FORECAST_DISPLAY_MINHEIGHT ? View.VISIBLE : View.GONE), DISPLAY_HEIGHT > N.Constants.SHOW_FORECAST_DISPLAY_MINHEIGHT);
		}
	}

	/**
	 * Only a CALL extra equal to the MoreActivity class name does anything; other extras are
	 * ignored.
	 */
	private void handleExtras(Bundle extras) {
		if (extras != null) {
			if (extras.containsKey(N.Constants.CALL)) {
				String what = extras.getString(N.Constants.CALL);
				if (what.equals(MoreActivity.class.getName())) {
					// The 1500 ms delay lets the main screen appear before MoreActivity opens over
					// it.
					mContentView.postDelayed(new Runnable() {
						@Override
						public void run() {
							showMoreActivity();
						}
					}, 1500);
				}
			}
		}
	}

	/**
	 * The first call builds an endless 1.5 s fade that reverses each cycle and attaches it to the
	 * more-info button; later calls restart the existing animation.
	 */
	private void startBlinking() {
		if (mFadeAnimation == null) {
			mFadeAnimation = new AlphaAnimation(1.0f, 0.0f);
			mFadeAnimation.setRepeatMode(Animation.REVERSE);
			mFadeAnimation.setRepeatCount(Animation.INFINITE);
			mFadeAnimation.setDuration(1500);
			mMoreInfoButton.setAnimation(mFadeAnimation);
		} else {
			mFadeAnimation.startNow();
		}
	}

	/**
	 * Animation.cancel exists only from API 8, so older systems just reset the animation.
	 */
	private void stopBlinking() {
		if (mFadeAnimation != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				mFadeAnimation.cancel();
			}
			mFadeAnimation.reset();
		}
	}

	/**
	 * A single tap in day mode switches to night; a tap in night mode switches to day with the
	 * auto-night timer re-armed; a second tap within one second switches to day and cancels any
	 * pending auto-night change.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			long now = System.currentTimeMillis();
			if (mTouchSwitchDayMode) {
				if (LIGHT_STATE == LIGHT_NIGHT) {
					setDayMode();
					result = true;
				}
				// Example: last touch at 10,000 ms and this one at 10,600 ms gives 9,600 < 10,000,
				// so it counts as a double tap; at 11,200 ms it would not.
				if (now - 1000 < mLastDisplayTouch) { // double tap .. prevent from double touch
					setDayMode(false);
					mTimeHandler.clearAutoBrightnessChange();
					result = true;
				}
				if (!result) {
					setNightMode();
				}
			}
			mLastDisplayTouch = now;
		}
		// When the touch was not handled here, the default touch handling still runs.
		return result || super.onTouchEvent(event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The system brightness is saved before any mode change, because setDayMode restores from
		// these saved values.
		saveCurrentBrightnessState();
		acquireLock();
		if (mDateTimeWidget != null) {
			mDateTimeWidget.refreshTime(true);
			mDateTimeWidget.startTimer();
		}
		weatherWidgetResume();
		mSelf = this;
		// setDayMode(true) already calls handleAutoNight; calling it again is harmless because
		// registerAutoBrightnessChange removes any pending message before posting.
		setDayMode();
		handleAutoNight();
		// The sunrise timer is only started when automatic day mode at sunrise is on; it polls
		// until weather data is available.
		if (mPropertyProvider.getBoolean(R.string.PREF_AUTO_DAYMODE_WITH_SUNRISE, false)) {
			if (mTimeHandler != null) {
				mTimeHandler.initSwitchDayTime();
			}
		}

		mTouchSwitchDayMode = mPropertyProvider.getBoolean(R.string.PREF_DAY_MODE_BY_TOUCH, true);

		// Matched by unregisterReceiver in onPause, so the receiver only gets events while the
		// activity is resumed.
		registerReceiver(mBroadcastReceiver, mIntentFilter);
	}

	/**
	 * Only active when power management is enabled; any old lock is released first so at most one
	 * lock is held.
	 */
	private void acquireLock() {
		if (mPropertyProvider.getBoolean(R.string.PREF_USE_POWER_MANAGMENT, false)) {
			releaseLock();
			if (mWakeLock == null) {
				int flags = PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
				mWakeLock = mPowerManager.newWakeLock(flags, N.Constants.PACKAGE_NAME);
				// Without reference counting, a single release in releaseLock frees the lock
				// however many times it was acquired.
				mWakeLock.setReferenceCounted(false);
				mWakeLock.acquire();
			}
		}
	}

	private void releaseLock() {
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		mWakeLock = null;
	}

	/**
	 * Returns null while the activity is paused or destroyed, so callers must check.
	 */
	public static MainActivity getActivity() {
		return mSelf;
	}

	/**
	 * In airplane mode the weather widget is hidden and its timer not started; otherwise it is
	 * shown and refreshes on its timer.
	 */
	protected void weatherWidgetResume() {
		try {
			if (mWeatherWidget != null) {
				if (MobileSettingsProvider.isAirplaneMode(mContext)) {
					mWeatherWidget.setVisibility(View.GONE);
				} else {
					mWeatherWidget.setVisibility(View.VISIBLE);
					mWeatherWidget.startTimer();
				}
			}
		} catch (IllegalStateException ex) {
			showMessage(mContext.getString(R.string.errSorryNoWeatherLocality));
		} catch (Exception ex) {
			showError(ex);
		}
	}

	/**
	 * The favourite button is shown only when a favourite id is saved, i.e. not -1.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		checkNotifications();
		bindService();
		performActivityStart();
		long id = mPropertyProvider.getLong(R.string.PREF_FAV_SLEEP_ITEM_ID, -1);
		mFavButton.setVisibility(id != -1 ? View.VISIBLE : View.GONE);
	}

	/**
	 * The counter is read before being incremented, so the rate question appears when it reaches
	 * 30, 60, 90 and so on, i.e. on the 31st, 61st start, and not at all once
	 * PREF_SHOW_RATE_DIALOG is false.
	 */
	private void performActivityStart() {
		boolean rate = mPropertyProvider.getBoolean(R.string.PREF_SHOW_RATE_DIALOG, true);
		if (rate) {
			int counter = mPropertyProvider.getInt(R.string.PREF_APP_START_COUNTER, 0);
			mPropertyProvider.setProperty(R.string.PREF_APP_START_COUNTER, counter + 1);
			if (counter > 0 && counter % 30 == 0) {
				((NBApplication) getApplication()).performRateQuestion(this);
			}
		}
	}

	/**
	 * BIND_AUTO_CREATE creates the service if needed; the connection result arrives in
	 * onServiceConnected.
	 */
	private void bindService() {
		bindService(new Intent(this, PlayerService.class), this, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Listeners are removed before unbinding so the service stops calling back into this activity.
	 */
	private void unbindService() {
		if (mPlayerService != null) {
			mPlayerService.getSleepHandler().removeSleepHandlerEventListener(this);
			mPlayerService.clearStateChangeListeners();
		}
		unbindService(this);
	}

	/**
	 * Updates the warning signs: the more-info button blinks when notifications are enabled and
	 * either a warning applies, and the clock widget shows Wi-Fi and battery icons when clock
	 * notifications are on.
	 */
	private void checkNotifications() {
		boolean showNotifs = mPropertyProvider.getBoolean(mContext.getString(R.string.PREF_SHOW_NOTIF_IN_MORE_WINDOW), false);
		// wifi is true when the connection is not Wi-Fi, and ele is true when the device is not
		// charging; both mean a warning should show.
		boolean wifi = checkWifiConnection();
		boolean ele = !MobileSettingsProvider.isCharging(mContext);
		checkElectricity();
		if (showNotifs) {
			if (wifi || ele) {
				startBlinking();
			} else {
				stopBlinking();
			}
		}

		// Brings back a weather widget that weatherWidgetResume had hidden, e.g. after airplane
		// mode.
		if (wifi && mWeatherWidget != null && mWeatherWidget.getVisibility() != View.VISIBLE) {
			weatherWidgetResume();
		}

		boolean clockNotifs = mPropertyProvider.getBoolean(R.string.PREF_SHOW_NOTIF_IN_CLOCK_WIDGET, true);

		mDateTimeWidget.setControlVisible(DateTimeView.CONTROL_WIFI, wifi && clockNotifs);
		mDateTimeWidget.setControlVisible(DateTimeView.CONTROL_BATTERY, ele && clockNotifs);
	}

	/**
	 * Returns true when the current connection type is anything but Wi-Fi and stores that flag in
	 * PREF_VISIBLE_NOTIFICATIONS_NOWIFI.
	 */
	private boolean checkWifiConnection() {
		int conType = MobileSettingsProvider.getConnectionType(mContext);
		boolean result = conType != ConnectivityManager.TYPE_WIFI;
		mPropertyProvider.setProperty(mContext.getString(R.string.PREF_VISIBLE_NOTIFICATIONS_NOWIFI), Boolean.valueOf(result));
		return result;
	}

	/**
	 * Stores whether charging status is CHARGING_NOT_CHARGING in PREF_VISIBLE_NOTIFICATIONS_NOELE.
	 */
	private boolean checkElectricity() {
		int charge = MobileSettingsProvider.getChargingStatus();
		boolean result = charge == MobileSettingsProvider.CHARGING_NOT_CHARGING;
		mPropertyProvider.setProperty(mContext.getString(R.string.PREF_VISIBLE_NOTIFICATIONS_NOELE), Boolean.valueOf(result));
		return result;
	}

	/**
	 * Cancels all pending timer messages and leaves night mode, so the activity is left with the
	 * normal window brightness and system UI.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mTimeHandler.clear();
		// changeLightState from night calls setDayMode, which restores the saved brightness.
		if (LIGHT_STATE == LIGHT_NIGHT) {
			changeLightState();
		}
		if (mDateTimeWidget != null) {
			mDateTimeWidget.stopTimer();
		}
		if (mWeatherWidget != null) {
			mWeatherWidget.stopTimer();
		}
		mSelf = null;
		mTimeHandler.clear();
		try {
			// The catch keeps onPause going if unregistering the receiver throws.
			unregisterReceiver(mBroadcastReceiver);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Releasing here pairs with acquireLock in onResume.
		releaseLock();
	}

	/**
	 * Unbinding here pairs with bindService in onStart; the noise engine is also stopped so it
	 * does not run while the screen is hidden.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		unbindService();
		onStopNoiseDetector();
	}

	/**
	 * Both preferences are percentages, e.g. 40 and 80 become 0.4 brightness and 0.8 window alpha.
	 */
	private void setBrightness() {
		try {
			int value = mPropertyProvider.getInt(mContext.getString(R.string.PREF_NIGHT_LIGHT_DISPLAY), N.Defaults.PREF_NIGHT_LIGHT_DISPLAY);
			int alpha = mPropertyProvider.getInt(mContext.getString(R.string.PREF_NIGHT_LIGHT_DISPLAY_ALPHA), N.Defaults.PREF_NIGHT_LIGHT_DISPLAY_ALPHA);
			float fValue = value / 100f;
			float fAlpha = alpha / 100f;
			setBrightnessImpl(fValue, fAlpha);
		} catch (Exception ex) {
			showError(ex);
		}
	}

	/**
	 * A null value keeps the window's current screenBrightness and only changes alpha; alpha must
	 * not be null.
	 */
	private void setBrightnessImpl(Float value, Float alpha) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		if (value != null) {
			lp.screenBrightness = value;
		}
		lp.alpha = alpha;
		getWindow().setAttributes(lp);
	}

	public void btnPreferences_click(View source) {
		try {
			Intent i = new Intent(mContext, MainPreferenceActivity.class);
			startActivity(i);
		} catch (Exception ex) {
			showError(ex);
		}
	}

	public void btnAlarms_click(View source) {
		try {
			Intent i = new Intent(mContext, AlarmsActivity.class);
			startActivity(i);
		} catch (Exception ex) {
			showError(ex);
		}
	}

	/**
	 * Flips between the two modes based on LIGHT_STATE.
	 */
	private void changeLightState() {
		if (LIGHT_STATE == LIGHT_DAY) {
			setNightMode();
		} else {
			setDayMode();
		}
	}

	/**
	 * Returns whether an instance was registered and, if so, finishes it.
	 */
	public static boolean tryClose() {
		boolean wasOpen = mSelf != null;
		if (mSelf != null) {
			mSelf.finish();
		}
		return wasOpen;
	}

	/**
	 * Dims the screen: button alpha comes from the alpha channel of the night colour, e.g.
	 * 0x80FFFFFF gives 128; brightness and window alpha come from the night-light preferences.
	 */
	public void setNightMode() {
		LIGHT_STATE = LIGHT_NIGHT;
		int color = mPropertyProvider.getInt(mContext.getString(R.string.PREF_NIGHT_MAINCOLOR_INT), N.Defaults.PREF_NIGHT_MAINCOLOR);
		setAlphaForBottomButtons(Color.alpha(color));
		mDateTimeWidget.setNightMode();
		mWeatherWidget.setNightMode();
		setBrightness();
		// The panel is hidden only when auto-hide is on and it is not already gone.
		if (mPropertyProvider.getBoolean(R.string.PREF_AUTO_HIDE_BOTTOM_PANEL, false) && mBottomPanel.getVisibility() != View.GONE) {
			hideBottomBar();
		}
		// In landscape the navigation bar is hidden; in portrait the system bars are only dimmed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (isLandscapeOrientation()) {
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			} else {
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			}
		}
		onStartNoiseDetector();
	}

	/**
	 * Starts noise detection only in night mode with the noise preference on, and only once; the
	 * power broadcasts later stop and restart it.
	 */
	private void onStartNoiseDetector() {
		if (LIGHT_STATE == LIGHT_NIGHT && mPropertyProvider.getBoolean(R.string.PREF_NOISE_CHANGE_DAYMODE, false)) {
			if (MobileSettingsProvider.isCharging(this)) { //works only on charge
				if (mEngine == null) {
					mEngine = new SplEngine(this);
					// The minimum noise value from preferences is passed to the engine, whose
					// changes are delivered to mNoiseChangeListener.
					mEngine.setNotifyValue(mPropertyProvider.getInt(R.string.PREF_NOISE_CHANGE_DAYMODE_MINVALUE, N.Defaults.PREF_NOISE_CHANGE_DAYMODE_MINVALUE));
					mEngine.setOnValueChangeListener(mNoiseChangeListener);
					mEngine.startEngine();
				}
			}
		}
	}

	private void onStopNoiseDetector() {
		if (mEngine != null) {
			mEngine.stopEngine();
			mEngine = null;
		}
	}

	@Override
	public void onBackPressed() {
		// && binds tighter than ||, so this is (API 14+ and night mode) or panel gone; in either
		// case back returns to day mode with the panel shown instead of leaving.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && LIGHT_STATE == LIGHT_NIGHT || mBottomPanel.getVisibility() == View.GONE) {
			showBottomBar();
			setDayMode();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Uses getOrientation before API 8 and getRotation after; rotations of 90 or 270 degrees count
	 * as landscape.
	 */
	private boolean isLandscapeOrientation() {
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		int orientation = Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO ? display.getOrientation() : display.getRotation();
		return orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270;
	}

	public void setDayMode() {
		setDayMode(true);
	}

	/**
	 * Posted to the UI thread because timer, noise and alarm callbacks may call it; passing false
	 * skips re-arming the auto-night timer.
	 */
	public void setDayMode(final boolean setAutoNightTimer) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LIGHT_STATE = LIGHT_DAY;
				int color = mPropertyProvider.getInt(mContext.getString(R.string.PREF_DAY_MAINCOLOR_INT), N.Defaults.PREF_DAY_MAINCOLOR);
				setAlphaForBottomButtons(Color.alpha(color));
				mDateTimeWidget.setDayMode();
				mWeatherWidget.setDayMode();
				restoreCurrentBrightnessState();
				if (setAutoNightTimer) {
					handleAutoNight();
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					getWindow().getDecorView().setSystemUiVisibility(0);
				}
			}
		});
	}

	/**
	 * Sets both background and icon alpha of each bottom button, skipping null entries.
	 */
	private void setAlphaForBottomButtons(int alpha) {
		for (ImageButton im : mBottomPanelButtons) {
			if (im != null) {
				im.getBackground().setAlpha(alpha);
				im.getDrawable().setAlpha(alpha);
				im.invalidate();
			}
		}
	}

	public void btnMoreInfo_click(View source) {
		try {
			showMoreActivity();
		} catch (Exception ex) {
			showError(ex);
		}
	}

	/**
	 * Opening the more-info screen also stops the warning blink.
	 */
	private void showMoreActivity() {
		stopBlinking();
		Intent i = new Intent(mContext, MoreActivity.class);
		startActivity(i);
	}

	/**
	 * Only in day mode with auto-night on; the wait preference is in seconds, e.g. 30 becomes a
	 * 30,000 ms delay.
	 */
	private void handleAutoNight() {
		if (LIGHT_STATE == LIGHT_DAY) {
			boolean autonight = mPropertyProvider.getBoolean(mContext.getString(R.string.PREF_AUTO_NIGHT_LIGHT), false);
			if (autonight) {
				int wait = mPropertyProvider.getInt(mContext.getString(R.string.PREF_AUTO_NIGHT_LIGHT_TIME_WAIT), N.Defaults.PREF_AUTO_NIGHT_LIGHT_TIME_WAIT);
				mTimeHandler.registerAutoBrightnessChange(wait * 1000);
			}
		}
	}

	/**
	 * Runs on the main looper; each message type has at most one pending instance because every
	 * post removes earlier ones of the same type first.
	 */
	private class TimeHandler extends Handler {

		private static final int AUTO_BRIGTHNESS = 74567;
		private static final int TEST = AUTO_BRIGTHNESS + 1;
		private static final int SET_SWITCHDAY_TIME = TEST + 1;
		private static final int SWITCHDAY_TO_DAYMODE = SET_SWITCHDAY_TIME + 7;
		/**
		 * Delay in milliseconds between attempts to read sunrise time from the weather widget.
		 */
		private static final int SET_SWITCHDAY_TIME_WAIT = 2000;

		public TimeHandler() {
			super(mContext.getMainLooper());
		}

		/**
		 * Removing the old message first means each call restarts the wait rather than adding a
		 * second switch.
		 */
		public void registerAutoBrightnessChange(int time) {
			removeMessages(AUTO_BRIGTHNESS);
			sendEmptyMessageDelayed(AUTO_BRIGTHNESS, time);
		}

		/**
		 * Clears both the polling and the pending switch to day mode, then starts polling after
		 * SET_SWITCHDAY_TIME_WAIT.
		 */
		public void initSwitchDayTime() {
			removeMessages(SET_SWITCHDAY_TIME);
			removeMessages(SWITCHDAY_TO_DAYMODE);
			sendEmptyMessageDelayed(SET_SWITCHDAY_TIME, SET_SWITCHDAY_TIME_WAIT);
		}

		public void removeSwitchDayTimeTimer() {
			this.removeMessages(SET_SWITCHDAY_TIME);
		}

		public void clearAutoBrightnessChange() {
			removeMessages(AUTO_BRIGTHNESS);
		}

		/**
		 * Cancels auto-night, sunrise polling and the pending sunrise switch together.
		 */
		public void clear() {
			removeMessages(AUTO_BRIGTHNESS);
			removeMessages(SET_SWITCHDAY_TIME);
			removeMessages(SWITCHDAY_TO_DAYMODE);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The auto-night message turns on night mode only if the screen is still in day mode.
			if (msg.what == AUTO_BRIGTHNESS) {
				if (LIGHT_STATE == LIGHT_DAY) {
					changeLightState();
				}
			} else if (msg.what == SET_SWITCHDAY_TIME) {
				try {
					Weather w = mWeatherWidget.getLastWeather();
					if (w != null) {
						onSetSwitchDayMode(w);
					} else {
						initSwitchDayTime();
					}
				} catch (Exception ex) {
					// sunrise time not available yet, try again later
					initSwitchDayTime();
				}
			} else if (msg.what == SWITCHDAY_TO_DAYMODE) {
				setDayMode(false);
			}
		}

		/**
		 * Converts the 12-hour sunrise text to hour and minute, asks CalendarHandler for a
		 * calendar at that time, and posts SWITCHDAY_TO_DAYMODE for the gap between then and now.
		 */
		public void onSetSwitchDayMode(Weather w) {
			int[] time = new int[2];
			MainUtils.convertNumberToTime(MainUtils.convertTime12ToNumber(w.astrSunrise), time);
			Calendar c = CalendarHandler.getNearestFutureCalendar(time[0], time[1]);
			long toWait = c.getTimeInMillis() - System.currentTimeMillis();
			sendEmptyMessageDelayed(SWITCHDAY_TO_DAYMODE, toWait);
		}
	}

	/**
	 * Reacts to preference changes while the activity exists, updating the widgets without a
	 * restart.
	 */
	private class PropertyChangeHandler implements SharedPreferences.OnSharedPreferenceChangeListener {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			if (key.equals(mContext.getString(R.string.PREF_LOCALITY_LOCATION))) {
				String loc = sharedPreferences.getString(key, N.Constants.LONDON_LOCATION);
				mWeatherWidget.setWeatherLocation(loc);
			} else if (key.equals(mContext.getString(R.string.PREF_UNIT))) {
				// Same char decoding as in initWeatherWidget: the stored decimal code is parsed
				// and cast back to a char.
				String sUnit = sharedPreferences.getString(key, String.valueOf((int) NetUtils.UNIT_CELSIA));
				int value = Integer.parseInt(sUnit);
				char unit = (char) value;
				mWeatherWidget.setUnits(unit);
			} else if (key.equals(mContext.getString(R.string.PREF_SHOW_COUNTRY_NAME))) {
				mWeatherWidget.setShowCountry(sharedPreferences.getBoolean(key, false));
			} else if (key.equals(mContext.getString(R.string.PREF_DATE_DAY_LENGTH))) {
				mDateTimeWidget.setDayNameFormat(mPropertyProvider.getString(key, N.Defaults.PREF_DATE_DAY_LENGTH));
			} else if (key.equals(mContext.getString(R.string.PREF_DATE_SEPARATOR))) {
			}
		}
	}

	/**
	 * Menu toggles the bottom panel and search toggles day/night; both still pass the key to the
	 * default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				handleSwitchBottomPanel();
				break;
			case KeyEvent.KEYCODE_SEARCH:
				changeLightState();
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Showing the panel first switches to day mode so the buttons are drawn at full day alpha.
	 */
	private void handleSwitchBottomPanel() {
		if (mBottomPanel.getVisibility() == View.VISIBLE) {
			hideBottomBar();
		} else {
			setDayMode();
			showBottomBar();
		}
	}

	/**
	 * Hides the forecast before showing the panel, cancels any running panel animation, then
	 * slides the panel in.
	 */
	private void showBottomBar() {
		setForecastVisibility(View.GONE);
		mBottomPanel.setVisibility(View.VISIBLE);
		Animation anim = mBottomPanel.getAnimation();
		if (anim != null) {
			anim.cancel();
			anim.reset();
			mBottomPanel.setAnimation(null);
		}
		anim = mAnimations[0];
		mBottomPanel.startAnimation(anim);
	}

	/**
	 * The panel stays visible during the slide-out; mRightAnimListener makes it GONE and shows the
	 * forecast when the animation ends.
	 */
	private void hideBottomBar() {
		Animation anim = mBottomPanel.getAnimation();
		if (anim != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				anim.cancel();
			}
			anim.reset();
			mBottomPanel.setAnimation(null);
		}
		// Resetting before starting makes the slide-out replay from its beginning.
		anim = mAnimations[1];
		anim.reset();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			anim.cancel();
		}
		mBottomPanel.startAnimation(anim);
	}

	/**
	 * Decides whether a visibility request reaches the forecast; nothing reaches it while
	 * PREF_SHOW_FORECAST is off, and in landscape only VISIBLE requests pass.
	 */
	protected void setForecastVisibility(int visibility) {
		boolean show = true;
		if (mPropertyProvider.getBoolean(R.string.PREF_SHOW_FORECAST, true)) {
			if (isLandscapeOrientation()) {
				if (visibility == View.VISIBLE) {
					show = true;
				} else {
					show = false;
				}
			} else {
				// Portrait: VISIBLE on a display shorter than the minimum height passes only while
				// the bottom panel is hidden; VISIBLE on a taller display passes; GONE passes only
				// when the height is at most the minimum, e.g. GONE on a taller display is
				// ignored.
				if (visibility == View.VISIBLE && DISPLAY_HEIGHT < N.Constants.SHOW_FORECAST_DISPLAY_MINHEIGHT) {
					if (mBottomPanel.getVisibility() == View.VISIBLE) {
						show = false;
					}
				} else if (visibility == View.VISIBLE || DISPLAY_HEIGHT <= N.Constants.SHOW_FORECAST_DISPLAY_MINHEIGHT) {
				} else {
					show = false;
				}
			}
		} else {
			show = false;
		}
		if (show) {
			mWeatherWidget.setForecastVisibility(visibility);
		}
	}

	/**
	 * Saves the system brightness mode and manual value so day mode can restore them; if either
	 * setting cannot be read, nothing is saved and the earlier values or defaults are used.
	 */
	private void saveCurrentBrightnessState() {
		try {
			int brightMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
			int manBrightValue = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
			mPropertyProvider.setProperty(mContext.getString(R.string.PREF_DEFAULT_BRIGTHNESS_AUTO), brightMode);
			mPropertyProvider.setProperty(mContext.getString(R.string.PREF_DEFAULT_BRIGTHNESS_VALUE), manBrightValue);
		} catch (Exception ex) {
		}
	}

	/**
	 * Defaults to automatic mode and a value of 100 when nothing was saved.
	 */
	private void restoreCurrentBrightnessState() {
		int brightmode = mPropertyProvider.getInt(mContext.getString(R.string.PREF_DEFAULT_BRIGTHNESS_AUTO), Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		int brightval = mPropertyProvider.getInt(mContext.getString(R.string.PREF_DEFAULT_BRIGTHNESS_VALUE), 100);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// From API 17 the saved value is always used with a floor of 0.35, e.g. 51 gives 0.2
			// which becomes 0.35, and 204 gives 0.8.
			setBrightnessImpl(Math.max(0.35f, (brightval / 255f)), 1f);
		} else {
			if (brightmode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
				setBrightnessImpl(brightval / 255f, 1f);
			} else {
				// In automatic mode the window brightness is left as it is and only the alpha is
				// restored to 1.
				setBrightnessImpl(null, 1f);
			}
		}
	}

	/**
	 * A long press only stops the warning blink and consumes the event.
	 */
	public View.OnLongClickListener btnMoreInfo_longclick = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			stopBlinking();
			return true;
		}
	};

	/**
	 * Consumes the long press without doing anything else.
	 */
	public View.OnLongClickListener btnConfiguration_longclick = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			return true;
		}
	};

	private Animation.AnimationListener mLeftAnimListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {

		}
	};

	/**
	 * Finishes hideBottomBar: the panel is removed from layout only after the slide-out animation
	 * ends.
	 */
	private Animation.AnimationListener mRightAnimListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			mBottomPanel.setVisibility(View.GONE);
			setForecastVisibility(View.VISIBLE);
		}
	};

	@Override
	public void onEvent(StopRadioHandler src, int event, Object context) {
		// Night mode is entered only for MSG_STOP with an Alarm of non-zero Length, and only from
		// day mode with auto-night on. It is posted so it runs on the UI thread.
		if (event == StopRadioHandler.MSG_STOP) {
			if (context instanceof Alarm) {
				Alarm a = (Alarm) context;
				if (a.Length != 0) {
					boolean autonight = mPropertyProvider.getBoolean(mContext.getString(R.string.PREF_AUTO_NIGHT_LIGHT), false);
					if (LIGHT_STATE == LIGHT_DAY && autonight) {
						mContentView.post(new Runnable() {
							@Override
							public void run() {
								MainActivity.this.setNightMode();
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Events from MainReceiver are handled one second later on the UI thread through the content
	 * view.
	 */
	private MainReceiver.OnReceiveListener mBroadcastListenerImpl = new MainReceiver.OnReceiveListener() {
		@Override
		public void onReceive(final Intent intent) {
			mContentView.postDelayed(new Runnable() {
				@Override
				public void run() {
					final String action = intent.getAction();
					// Power and Wi-Fi state changes refresh the warning icons; the following
					// branches cover connectivity changes and alarm messages.
					if (action.equals(Intent.ACTION_POWER_CONNECTED) || action.equals(Intent.ACTION_POWER_DISCONNECTED) || action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
						checkNotifications();
					} else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
						checkNotifications();
					} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
						checkNotifications();
					} else if (action.equals(N.Constants.ALARM_MESSAGE)) {
						Bundle e = intent.getExtras();
						if (e != null) {
							// Bundle.getLong returns 0 when the Id extra is missing; day mode is
							// set only when a matching alarm exists with AutoDayMode on.
							long alarmid = e.getLong("Id");
							DataProvider dp = ((NBApplication) mContext.getApplicationContext()).getDataProvider();
							Alarm alarm = dp.getAlarm(alarmid);
							if (alarm != null) {
								if (alarm.AutoDayMode) {
									setDayMode(false);
								}
							}
						}
					}
				}
			}, 1000);
		}
	};

	/**
	 * Any value the engine reports leaves night mode, but only while no radio is playing.
	 */
	private SplEngine.OnValueChangeListener mNoiseChangeListener = new SplEngine.OnValueChangeListener() {

		@Override
		public void onValueChange(double value) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (LIGHT_STATE == LIGHT_NIGHT && (mPlayerService == null || !mPlayerService.isPlaying())) {
						setDayMode(true);
					}
				}
			});
		}
	};

	/**
	 * Registered only while resumed; it handles airplane mode and power events from the filter
	 * built in init.
	 */
	private class Broadcast extends BroadcastReceiver {

		private static final String MSG = "after";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			try {
				if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
					// Weather is resumed only when the extra keyed by MSG is present and true.
					if (intent.hasExtra(MSG)) {
						boolean b = intent.getBooleanExtra(MSG, false);
						if (b) {
							weatherWidgetResume();
						}
					}
				} else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
					// Noise detection needs external power, so unplugging stops it and plugging in
					// tries to start it again.
					onStopNoiseDetector();
				} else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
					onStartNoiseDetector();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * The binder is cast to PlayerServiceBinder to reach the service; this activity then listens
	 * to its sleep handler for stop events.
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mPlayerService = ((PlayerServiceBinder) service).getService();
		mPlayerService.getSleepHandler().addSleepHandlerEventListener(this);
	}

	/**
	 * Removes the sleep-handler listener and clears the reference so later calls see the service
	 * as unbound.
	 */
	@Override
	public void onServiceDisconnected(ComponentName name) {
		if (mPlayerService != null) {
			mPlayerService.getSleepHandler().removeSleepHandlerEventListener(this);
		}
		mPlayerService = null;
	}
}

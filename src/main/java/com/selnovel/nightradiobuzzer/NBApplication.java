/*
 * Seeds default stations and an alarm on the first launch and keeps the debug log file in step
 * with the PREF_DEBUG_WRITE preference. It also puts a crash handler in front of the previous
 * default one. It builds the shared DataProvider and PropertyProvider on demand, and activities
 * reach them through getApp(). It also tracks the activity that is currently resumed, reads the
 * last known location for reverse geocoding and shows the rate-or-donate dialog.
 */
package com.selnovel.nightradiobuzzer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.selnovel.nightradiobuzzer.datamodel.Alarm;
import com.selnovel.nightradiobuzzer.datamodel.RadioSleepItem;
import com.selnovel.nightradiobuzzer.free.R;
import com.selnovel.nightradiobuzzer.media.Player;
import com.selnovel.nightradiobuzzer.utils.DataProvider;
import com.selnovel.nightradiobuzzer.utils.MainUtils;
import com.selnovel.nightradiobuzzer.utils.PropertyProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NBApplication extends Application {

	private PropertyProvider mPropertyProvider = null;
	private DataProvider mDataProvider = null;
	/**
	 * Read when the Application object is constructed, before onCreate installs its own handler.
	 * It therefore holds the handler that was the default before (possibly null), which the new
	 * handler calls after its own reporting.
	 */
	final Thread.UncaughtExceptionHandler prevhandler = Thread
			.getDefaultUncaughtExceptionHandler();

	/**
	 * Providers are built first because the first-start check, the seeding and bind() all use
	 * them. The stored debug mode is applied last. Any exception during setup shows a toast and
	 * ends the process.
	 */
	@Override
	public void onCreate() {
		try {

			super.onCreate();

			mPropertyProvider = getPropertyProvider();
			mDataProvider = getDataProvider();

			// The flag defaults to false, so a fresh install seeds data once. It is written only
			// after onFirstStart returns, so if seeding throws, the next launch seeds again.
			if (!mPropertyProvider.getBoolean(R.string.PREF_FIRST_START, false)) {
				onFirstStart();

				mPropertyProvider.setProperty(R.string.PREF_FIRST_START, true);

			}

			bind();

			// With debugging on, a crash report is written before the previous handler runs.
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread t, Throwable e) {
					N.handleUncoughtError(t, e, NBApplication.this);
					if (prevhandler != null) {
						prevhandler.uncaughtException(t, e);
					}
				}
			});

		} catch (Exception e) {
			Toast.makeText(this,
					"UNABLE TO CREATE APP INSTANCE, REINSTALL SHOULD HELP",
					Toast.LENGTH_LONG).show();

			System.exit(0);
		}

		// File writing is applied explicitly in both directions because NBDebug starts with
		// DEBUG_WRITE set to true.
		boolean debug = mPropertyProvider.getBoolean(R.string.PREF_DEBUG_WRITE,
				false);
		setDebugMode(debug);
	}

	/**
	 * Activate/deactivate debug mode<br>
	 * Also handles a problem that occurs while this action
	 * 
	 * @param value
	 *            true to enable writing the debug log file
	 */
	private void setDebugMode(boolean value) {
		// The path is built only when enabling; disabling passes null because NBDebug then only
		// closes the writer. On failure, such as unwritable external storage, the preference is
		// reset to false, so the next start reads it as off.
		try {
			NBDebug.setDebugWrite(
					value,
					!value ? null : String.format("%s/RadioAlarm_DEBUG.txt",
							Environment.getExternalStorageDirectory()
									.getAbsolutePath()));
		} catch (Exception e) {
			Toast.makeText(getBaseContext(),
					"Unable to change debug mode!\nError:" + e.getMessage(),
					Toast.LENGTH_LONG).show();
			e.printStackTrace();
			mPropertyProvider.setProperty(R.string.PREF_DEBUG_WRITE, false);
		}
	}

	/**
	 * Only changes to the PREF_DEBUG_WRITE key are acted on; other keys are ignored.
	 */
	private void bind() {
		getPropertyProvider()
				.registerOnSharedPreferenceChangeListener(
						new SharedPreferences.OnSharedPreferenceChangeListener() {

							@Override
							public void onSharedPreferenceChanged(
									SharedPreferences sharedPreferences,
									String key) {
								if (getString(R.string.PREF_DEBUG_WRITE)
										.equals(key)) {
									boolean isEnabled = sharedPreferences
											.getBoolean(key, false);

									// The notice is logged before the writer closes when turning
									// off, and after it opens when turning on, so it reaches the
									// file in both cases.
									if (!isEnabled) {
										NBDebug.d(NBApplication.class
												.getSimpleName(),
												"DEBUG MODE DISABLED");
										setDebugMode(false);

									} else {
										setDebugMode(true);
										NBDebug.d(NBApplication.class
												.getSimpleName(),
												"DEBUG MODE ENABLED");
									}
								}

							}
						});

	}

	protected void onFirstStart() {

		RadioSleepItem rsi = new RadioSleepItem();
		rsi.Label = "BBC Radio 1";
		rsi.Stream = "http://www.listenlive.eu/bbcradio1.m3u";
		rsi.StreamPlayer = Player.PLAYER_ANDROID;
		rsi.Minutes = 30;
		mDataProvider.addNewRadioSleepItem(rsi);

		RadioSleepItem rsi2 = new RadioSleepItem();
		rsi2.Label = "BBC Radio 3";
		rsi2.Stream = "http://www.listenlive.eu/bbcradio3.m3u";
		rsi2.StreamPlayer = Player.PLAYER_ANDROID;
		rsi2.Minutes = 30;
		mDataProvider.addNewRadioSleepItem(rsi2);

		Alarm a = new Alarm();
		a.AutoDayMode = true;
		// Seven per-day flags, with the first and last off, packed into one number by MainUtils.
		a.Days = MainUtils.convertDaysToNumber(new short[] { 0, 1, 1, 1, 1, 1,
				0 });
		a.IsEnabled = false;
		a.Label = "BBC Radio 3 WorkDays alarm";
		a.Length = 0;
		// Taken while rsi2 still holds the second station, before rsi2 is overwritten below.
		a.Stream = rsi2.Stream;
		a.StreamPlayer = Player.PLAYER_AACPLAYER;
		a.Time = MainUtils.convertTimeToNumber("08:00");
		a.VolumeType = Alarm.VOLUMETYPE_RAISING;
		mDataProvider.addNewAlarm(a);

		// the same item object is reused for the third station
		rsi2.Label = "BBC London 94.9";
		rsi2.Stream = "http://open.live.bbc.co.uk/mediaselector/5/select/version/2.0/mediaset/http-icy-mp3-a/vpid/bbc_london/format/pls.pls";
		rsi2.StreamPlayer = Player.PLAYER_ANDROID;
		rsi2.Minutes = 30;
		mDataProvider.addNewRadioSleepItem(rsi2);

	}

	/**
	 * Returns at most one Address, or an empty list when no location is known. The
	 * IllegalStateException from getLocation passes through, and Geocoder may throw IOException.
	 */
	@Deprecated
	public List<Address> getLocations() throws IOException {
		Location location = getLocation();
		List<Address> addresses;

		if (location != null) {
			double lat = location.getLatitude();
			double lng = location.getLongitude();
			Geocoder gcd = new Geocoder(this, Locale.getDefault());
			addresses = gcd.getFromLocation(lat, lng, 1);
		} else
			addresses = new ArrayList<Address>();
		return addresses;
	}

	private Location getRandomLocation() {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLongitude(-82.65333);
		loc.setLatitude(34.47928);

		return loc;

	}

	private LocationListener mLocationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onLocationChanged(Location location) {

		}
	};

	/**
	 * Uses cached fixes only: first the best enabled provider chosen with empty Criteria, then the
	 * network provider, then the passive one. Returns null if none of them has a fix, and throws
	 * IllegalStateException with a user-facing message when no provider is enabled.
	 */
	public Location getLocation() {

		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

		Criteria hdCrit = new Criteria();

		Location location = null;
		Location bestResult = null;
		// Retrieve the name of the "best" available Hardware Provider
		String bestProvider = locationManager.getBestProvider(hdCrit, true);
		if (bestProvider == null) {
			throw new IllegalStateException(
					getString(R.string.errEnableGeolocation));
		}

		// Request updates every 3000ms, but only when the device has moved
		// at least 1000m
		locationManager.requestLocationUpdates(bestProvider, 3000L, 1000,
				mLocationListener);
		// Retrieve the latest location
		location = locationManager.getLastKnownLocation(bestProvider);
		if (location != null) {
			bestResult = location;
		}
		if (bestResult == null) {
			if (locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				location = locationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (location != null) {
					bestResult = location;
				}
			}
			if (bestResult == null) {

				if (locationManager
						.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
					location = locationManager
							.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
					if (location != null) {
						bestResult = location;
					}
				}
			}
		}

		locationManager.removeUpdates(mLocationListener);

		return bestResult;
	}

	/**
	 * Created on the first call and reused after that; onCreate calls both getters first.
	 */
	public DataProvider getDataProvider() {
		if (mDataProvider == null)
			mDataProvider = new DataProvider(this);
		return mDataProvider;
	}

	public PropertyProvider getPropertyProvider() {
		if (mPropertyProvider == null)
			mPropertyProvider = PropertyProvider.getProvider(this);
		return mPropertyProvider;
	}

	/**
	 * Set by NRActivity and NRPreferenceActivity in onResume and set back to null in onPause.
	 */
	private Activity mActivity = null;

	public void setCurrentActivity(Activity activity) {
		mActivity = activity;

	}

	/***
	 * Shows a dialog asking the user to support the app: remind later, rate
	 * it in the Android market or open the donation link
	 * 
	 * @param context
	 *            Activity started from
	 */
	public void performRateQuestion(final Activity context) {
		// The dialog is not cancelable, so it closes only through its three buttons. Rate and
		// donate turn PREF_SHOW_RATE_DIALOG off; remind only dismisses the dialog.
		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		dlg.setTitle(R.string.txtSupportRadioAlarm);
		dlg.setMessage(R.string.txtDoULikeIt);
		dlg.setPositiveButton(R.string.txtRemind, null);
		dlg.setNeutralButton(R.string.txtDialogRate, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					String appName = getPackageName();
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse("market://details?id=" + appName));
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
							| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					context.startActivity(intent);

					// disable showing the dialog
					mPropertyProvider.setProperty(
							R.string.PREF_SHOW_RATE_DIALOG, false);
				} catch (ActivityNotFoundException e) {
					// disable show dialog, there is no market
					mPropertyProvider.setProperty(
							R.string.PREF_SHOW_RATE_DIALOG, false);
					// toast that the android market is not available on the device
					Toast.makeText(context, R.string.txtUnableToOpenMarket,
							Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT)
							.show();
				}
			}

		});

		dlg.setNegativeButton(R.string.txtDonate, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {

					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(context
							.getString(R.string.urlDonate)));
					context.startActivity(intent);
					// Reached only after the donation link has opened; on failure the preference
					// stays as it was.
					mPropertyProvider.setProperty(
							R.string.PREF_SHOW_RATE_DIALOG, false);

				} catch (Throwable e) {
					e.printStackTrace();
				}
			}

		});

		dlg.setCancelable(false);
		dlg.setIcon(R.drawable.ico_application);
		dlg.show();
	}
}

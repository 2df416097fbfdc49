/*
 * Shows current weather for one location plus up to four forecast days, and keeps them current on
 * a timer. startTimer begins a chain in the inner Handler, where each message calls refreshNow.
 * refreshNow fetches the forecast on an IO thread and passes it to setWeather on the main thread,
 * and its callback queues the next message after the normal or error delay. Until the first result
 * or failure arrives, the content and forecast rows stay hidden behind the progress bar. Day and
 * night styling, user text colours and the unit are kept in fields and pushed to the four child
 * WeatherForecastView instances.
 */
package com.selnovel.nightradiobuzzer.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.selnovel.nightradiobuzzer.N;
import com.selnovel.nightradiobuzzer.datamodel.Weather;
import com.selnovel.nightradiobuzzer.free.R;
import com.selnovel.nightradiobuzzer.utils.MainUtils;
import com.selnovel.nightradiobuzzer.utils.MobileSettingsProvider;
import com.selnovel.nightradiobuzzer.utils.NetUtils;
import com.selnovel.nightradiobuzzer.utils.StringUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.FileNotFoundException;
import java.util.Date;

public class WeatherView extends LinearLayout {

	public static final int WEATHER_DETAIL_BOTTOM = 0;
	public static final int WEATHER_DETAIL_TOP = 1;
	private static final char DEGREE = '°';
	private static final String METRICT_PRESSURE_UNIT = "hPa";

	protected Context mContext = null;
	protected View mContentView = null;

	protected TextView mTemperature = null;
	protected TextView mLowTemperature = null;
	protected TextView mHighTemperature = null;
	protected TextView mPressure = null;
	protected TextView mHumidity = null;
	protected TextView mWindSpeed = null;
	protected TextView mWindDirection = null;
	protected TextView mSunrise = null;
	protected TextView mSunset = null;
	protected TextView mLastUpdate = null;
	protected TextView mConditionBottom = null;
	private TextView mConditionTop;
	protected TextView mCity = null;
	protected Timer mTimer = null;

	protected ImageView mImage = null;

	protected ProgressBar mLoadProBar = null;
		
	/**
	 * The thirteen text views that setStyle and the user colours restyle together; the image and
	 * forecasts are handled separately.
	 */
	private TextView[] mDayModeView = null;	
	
	/**
	 * Applied to the image when the mode switches. The default 255 is fully opaque, and a user
	 * colour replaces it with that colour's own alpha byte.
	 */
	private int mImageDayAlpha = 255;
	private int mImageNightAlpha = 255;
		
	private boolean mShowCountry = false;

	/**
	 * When false, the forecast row is hidden and no later call in this class makes it visible.
	 */
	private boolean mIsForecastVisiblePref = true;

	//Forecast
	private View mContentForecastView;
	private WeatherForecastView mForecast1;
	private WeatherForecastView mForecast2;
	private WeatherForecastView mForecast3;
	private WeatherForecastView mForecast4;
	private ViewFlipper mViewFlipper;

	/**
	 * Read through getWeatherLocation when a refresh starts and passed to the network fetch.
	 */
	private String mWeatherLocation = N.Constants.LONDON_LOCATION;

	public boolean isShowCountry() {
		return mShowCountry;
	}

	public void setShowCountry(boolean showCountry) {
		this.mShowCountry = showCountry;
	}

	/**
	 * Either 'c' or 'f', as setUnits enforces; it only affects refreshes fetched after it changes.
	 */
	private char mUnit = 'c';

	/**
	 * A value of 0 means "not set", so the style colour stays; a fully transparent black therefore
	 * cannot be chosen.
	 */
	private int mDayTextColorUser = 0;
	private int mNightTextColorUser = 0;
	
	/**
	 * Runs on the thread that created the view, so every refresh and reschedule happens there and
	 * the flag needs no locking.
	 */
	private class Timer extends Handler
	{	
		private static final int ERROR_REFRESH_TIME = N.Constants.MINUTE_IN_MS;
		private final static int REFRESH_TIME_CODE = 65347;
		/**
		 * Default interval of 15 × 60 × 1000 = 900000 ms, replaced by setRefreshTime.
		 */
		private int mRefreshTime = 15 * 60 * 1000;
		private boolean isRunning = false;
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case REFRESH_TIME_CODE:
					handleRefreshWeather();
					break;
				default:
					break;
			}
		}

		/**
		 * Drops any queued refresh and, if running, refreshes at once so the new interval starts
		 * from now, e.g. 30 minutes gives 30 × MINUTE_IN_MS between refreshes.
		 */
		private void setRefreshTime(int minutes) {
			mRefreshTime = minutes * N.Constants.MINUTE_IN_MS;
			removeMessages(REFRESH_TIME_CODE);
			if (isRunning) {
				sendEmptyMessage(REFRESH_TIME_CODE);
			}
		}

		/**
		 * Only clears the flag: a message already queued is still delivered, but
		 * handleRefreshWeather then does nothing and queues no follow-up, so the chain ends.
		 */
		public void stop() {
			isRunning = false;
		};
		
		public void start() {
			// Each call drops a queued refresh and queues an immediate one that then reschedules
			// itself, so a stop and start keeps a single chain.
			isRunning = true;
			removeMessages(REFRESH_TIME_CODE);
			sendEmptyMessage(REFRESH_TIME_CODE);
		};

		/**
		 * Each pass queues exactly one follow-up message, from inside the refresh callback, so
		 * there is always at most one pending step per chain.
		 */
		private void handleRefreshWeather() {
			if (isRunning) {
				refreshNow(new WeatherView.Callback() {
					@Override
					public void callback(Object result) {
						boolean b = (boolean) result;
						// A non-null weather gives the normal interval; a null result or an error
						// gives the one-minute retry delay.
						int i = b ? mRefreshTime : ERROR_REFRESH_TIME;
						sendEmptyMessageDelayed(REFRESH_TIME_CODE, i);
					}
				});
			}
		}
		
	};

	/**
	 * Kept so callers can read the last data shown; setNA does not clear it.
	 */
	private Weather mLastWeather = null;

	public WeatherView(Context context) {
		super(context);
		init(context);
	}

	public WeatherView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Both layouts start INVISIBLE, so nothing but the progress bar shows until setWeather or
	 * setNA runs.
	 */
	private void init(Context context) {
		mContext = context;
		mTimer = new Timer();
		
		LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		mContentView = li.inflate(R.layout.widget_weather, null);
		addView(mContentView);

		mTemperature = (TextView)findViewById(R.id.tvTemperature);
		mLowTemperature = (TextView)findViewById(R.id.tvLow);
		mHighTemperature = (TextView)findViewById(R.id.tvHigh);
		mPressure = (TextView)findViewById(R.id.tvPressure);
		mHumidity = (TextView)findViewById(R.id.tvHumidity);
		mWindSpeed = (TextView)findViewById(R.id.tvWindSpeed);
		mWindDirection = (TextView)findViewById(R.id.tvWindDirection);
		mSunrise = (TextView)findViewById(R.id.tvSunrise);
		mSunset = (TextView)findViewById(R.id.tvSunset);
		mLastUpdate = (TextView)findViewById(R.id.tvLastUpdate);
		mImage = (ImageView)findViewById(R.id.image);
		mConditionBottom = (TextView)findViewById(R.id.tvCondition);
		mConditionTop = (TextView)findViewById(R.id.tvCondition2);
		mCity = (TextView)findViewById(R.id.tvCity);
		mLoadProBar = (ProgressBar) findViewById(R.id.progBar);
		// From here on the field points at the inner content container, not the inflated root that
		// was added as a child.
		mContentView = mContentView.findViewById(R.id.contentView);
		mContentView.setVisibility(INVISIBLE);

		mDayModeView = new TextView[] { mTemperature, mLowTemperature, mHighTemperature, mPressure, mHumidity, mWindSpeed, mWindDirection, mSunrise, mSunset, mLastUpdate, mConditionBottom, mConditionTop, mCity };

		mContentForecastView = findViewById(R.id.contentForecastView);
		mContentForecastView.setVisibility(INVISIBLE);

		// The four forecast slots alternate right and left alignment.
		mForecast1 = (WeatherForecastView) findViewById(R.id.forecast1);
		mForecast1.setGravity(Gravity.RIGHT);
		mForecast2 = (WeatherForecastView) findViewById(R.id.forecast2);
		mForecast2.setGravity(Gravity.LEFT);
		mForecast3 = (WeatherForecastView) findViewById(R.id.forecast3);
		mForecast3.setGravity(Gravity.RIGHT);
		mForecast4 = (WeatherForecastView) findViewById(R.id.forecast4);
		mForecast4.setGravity(Gravity.LEFT);
	}

	/**
	 * Values other than the two constants leave both condition views unchanged.
	 */
	public void setWeatherDetailPosition(int value) {
		if (value == WEATHER_DETAIL_BOTTOM) {
			mConditionBottom.setVisibility(VISIBLE);
			mConditionTop.setVisibility(GONE);
		} else if (value == WEATHER_DETAIL_TOP) {
			mConditionBottom.setVisibility(GONE);
			mConditionTop.setVisibility(VISIBLE);
		}
	}

	/**
	 * A null weather blanks the display. Any exception during filling stops the update and shows
	 * the exception message in the city field instead.
	 */
	public void setWeather(Weather weather) {

		if (weather == null) {
			setNA();
			return;
		}
		try {	
			mLastWeather = weather;
			
			Date d = new Date();

			mTemperature.setText(String.format("%s%s", weather.conTemperature, DEGREE));
			
			String pressure = weather.unitPressure;
			if (mUnit == 'c') {
			}
			
			mPressure.setText(String.format("%s %s", weather.atmPressure, pressure));
			mHumidity.setText(String.format("%s%%", weather.atmHumidity));
			mWindSpeed.setText(String.format("%s %s", weather.windSpeed, weather.unitSpeed));
			String windDirection = "-";
			// A missing or non-numeric wind direction fails to parse and leaves the "-"
			// placeholder.
			try {
				windDirection = StringUtils.convertAngleToCardinalWay(Integer.parseInt(weather.windDirection), mContext);
			} catch (Throwable e) {}
			mWindDirection.setText(windDirection);
			// Converts the sun times to 24-hour form when the device uses that format.
			mSunrise.setText(getTimeCorrectFormat(weather.astrSunrise));
			mSunset.setText(getTimeCorrectFormat(weather.astrSunset));
			setLastUpdateText(d.toLocaleString());
			mImage.setImageResource(MainUtils.getPictureId(weather));
			
			mConditionBottom.setText(weather.conText);
			mConditionTop.setText(weather.conText);
			// The country is added only when it is non-empty: on one line with a comma in
			// landscape, otherwise on a second line below the city.
			if (mShowCountry && weather.Country != null && weather.Country.length() > 0) {
				if (isDisplayLandscape()) { //set inline text
					mCity.setText(weather.City + ", " + weather.Country);
				} else { //set multi line text
					mCity.setText(weather.City + "\n" + weather.Country);	
				}
			} else {
				mCity.setText(weather.City);
			}
			mCity.setGravity(Gravity.RIGHT);
			String low = weather.conTemperatureMin + "" + DEGREE;
			String high = weather.conTemperatureMax + "" + DEGREE;
			mLowTemperature.setText(low);
			mHighTemperature.setText(high);

			mLoadProBar.setVisibility(GONE);
			mContentView.setVisibility(VISIBLE);

			// The forecast row stays hidden while its preference is off.
			if (mIsForecastVisiblePref) {
				mContentForecastView.setVisibility(VISIBLE);
			}
			// Extra forecast entries beyond four are ignored.
			int size = weather.Forecast != null ? weather.Forecast.size() : 0;
			if (weather.Forecast != null && size > 0) {
				boolean isDay = MainUtils.isDay(weather);
				// The cases fall through on purpose: size 2 fills slots 2 then 1, and size 5
				// enters default, fills slot 4 from index 3, then falls through to fill 3, 2 and
				// 1.
				switch (size) {
					default:
						mForecast4.setForecast(weather.Forecast.get(3), isDay);
					case 3:
						mForecast3.setForecast(weather.Forecast.get(2), isDay);
					case 2:
						mForecast2.setForecast(weather.Forecast.get(1), isDay);
					case 1:
						mForecast1.setForecast(weather.Forecast.get(0), isDay);
						break;
				}
			}
		}
		catch(Exception ex) {
			// Hides the spinner so the error text in the city field is not left behind a loading
			// indicator.
			mLoadProBar.setVisibility(GONE);
			mCity.setText(ex.getMessage());
		}
	}

	protected void setLastUpdateText(String text) {
		mLastUpdate.setText(text);
	}

	/**
	 * Rotations of 90 or 270 degrees count as landscape.
	 */
	private boolean isDisplayLandscape() {
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		int rotation = wm.getDefaultDisplay().getOrientation();
		return rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
	}

	/**
	 * Makes the content visible with blank fields and a "-" temperature; forecast slots keep their
	 * previous data.
	 */
	private void setNA ()
	{
		mTemperature.setText("-");
		mPressure.setText("");
		mHumidity.setText("");
		mWindSpeed.setText("");
		mWindDirection.setText("");
		mSunrise.setText("");
		mSunset.setText("");
		mLastUpdate.setText("");
		mImage.setImageResource(0);
		mConditionBottom.setText("");
		mConditionTop.setText("");
		mCity.setText("");
		mLowTemperature.setText("");
		mHighTemperature.setText("");
		mLoadProBar.setVisibility(GONE);
		mContentView.setVisibility(VISIBLE);
	}
	
	public void startTimer()
	{
		if (mTimer != null)
			mTimer.start();
	}
	
	public void stopTimer()
	{
		if (mTimer != null)
			mTimer.stop();
		
	}

	/**
	 * Style first, then any user colour, then image alpha, then the same switch on each forecast,
	 * so user colours must be set before this call to take effect.
	 */
	public void setNightMode()
	{		
		TypedArray a = mContext.obtainStyledAttributes(R.style.timeNightX , R.styleable.LightStyle);
		setStyle(a);
		a.recycle();
		
		if (mNightTextColorUser != 0) {
			for (TextView tv : mDayModeView) {
				tv.setTextColor(mNightTextColorUser);
			}
		}
		
		mImage.setAlpha(mImageNightAlpha);
		
		mForecast1.setNightMode();
		mForecast2.setNightMode();
		mForecast3.setNightMode();
		mForecast4.setNightMode();
	}
	
	
	
	public void setDayMode()
	{
		TypedArray a = mContext.obtainStyledAttributes(R.style.timeDaylightX , R.styleable.LightStyle);
		setStyle(a);
		a.recycle();
		
		if (mDayTextColorUser != 0)
		{
			for (TextView tv : mDayModeView) {
				tv.setTextColor(mDayTextColorUser);
			}
		}
		
		mImage.setAlpha(mImageDayAlpha);

		mForecast1.setDayMode();
		mForecast2.setDayMode();
		mForecast3.setDayMode();
		mForecast4.setDayMode();
	}
	
	/**
	 * Uses the same index rules as the forecast view, so attributes the style lacks stay 0.
	 */
	private void setStyle(TypedArray a) {

		int attr;
		int	textColor = 0;
		int	shadowColor = 0;
		int dx = 0;
		int dy = 0;
		int radius = 0;
		
		int cnt = a.getIndexCount();
		
		// indices into R.styleable.LightStyle
		for(int i = 0; i < cnt; i++) {
			attr = a.getIndex(i);
			
			switch (attr) 
			{ 
				case 4: // textColor
					textColor = a.getColor(4, -1);
					break;	
				case 1: // shadowDx
					dx = a.getInt(1, 1);
					break;
				case 2: // shadowDy
					dy = a.getInt(2, 1);
					break;
				case 3: // shadowRadius
					radius = a.getInt(3, 1);
					break;
				case 0: // shadowColor
					shadowColor = a.getColor(0, -1);
					break;
								
			}
		}	
		for(TextView tv : mDayModeView) {	
			tv.setTextColor(textColor);
			tv.setShadowLayer(radius, dx, dy, shadowColor);
		}
	}
	
	public void setWeatherLocation(String weatherLocation) {
		this.mWeatherLocation = weatherLocation;				
	}	
	
	/**
	 * Leaves the string unchanged unless the device uses 24-hour time and the text has an am or pm
	 * marker.
	 */
	private String getTimeCorrectFormat(String time)
	{
		String subTime = time.toLowerCase();
		
		if (MobileSettingsProvider.getTimeFormat(mContext) == MobileSettingsProvider.TIME_FORMAT_24H && (subTime.contains("pm") || subTime.contains("am")))
		{
			int iTime = MainUtils.convertTime12ToNumber(time);
			time = MainUtils.convertNumberToTime(iTime);
		}
		
		return time;		
	}
	
	public void setRefreshTime(int minutes) {
		mTimer.setRefreshTime(minutes);
	}
	
	protected interface Callback {
		void callback(Object result);
	};
	
	protected void refreshNow() {
		refreshNow(null);
	}
	
	/**
	 * The flag stays true until one of the two handlers runs, which setForecastVisibility uses to
	 * defer changes.
	 */
	protected void refreshNow(Callback c) {
		mIsRefreshing = true;
		Context context = getContext();
		final String weatherLocation = getWeatherLocation();

		// The blocking fetch runs on the IO scheduler and results are observed on the main thread,
		// because setWeather touches views.
		Observable.just(weatherLocation)
				.flatMap((s) -> Observable.fromCallable(() -> NetUtils.getForecastBlocking(context, s, mUnit)))
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(weather -> {
					mIsRefreshing = false;
					setWeather(weather);

					// Applies a show request that setForecastVisibility deferred while loading or
					// refreshing. The error handler leaves the flag set, so the next successful
					// refresh honours it.
					if (mShowForecastAfterRefresh) {
						setForecastVisibility(VISIBLE);
						mShowForecastAfterRefresh = false;
					}

					if (c != null) {
						c.callback(weather != null);
					}
				}, err -> {
					mIsRefreshing = false;
					setNA();
					// A FileNotFoundException is reported as the location not being found, using
					// the location captured when this refresh started.
					if (err instanceof FileNotFoundException) {
						mCity.setText(getResources().getString(R.string.not_found_for_x, weatherLocation));
					}

					err.printStackTrace();
					// A failed refresh yields no weather, so the chain retries after its error delay.
					if (c != null) {
						c.callback(false);
					}
				});
	}
	
	/**
	 * Any other unit is rejected before it reaches the fetch.
	 */
	public void setUnits(char unit) {
		if (unit != 'c' && unit != 'f') {
			throw new IllegalArgumentException("Can be only 'c' or 'f'!");
		}
		mUnit = unit;
	}
	
	/**
	 * Unlike the int overload, this does not pass the colour to the four forecast views.
	 */
	public void setDayTextColor(String color) {
		mDayTextColorUser = Color.parseColor(color);
		mImageDayAlpha = Color.alpha(mDayTextColorUser);
	}
	
	public void setNightTextColor(String color) {
		mNightTextColorUser = Color.parseColor(color);
		mImageNightAlpha = Color.alpha(mNightTextColorUser);
	}

	/**
	 * Also forwards the colour to every forecast so their next mode switch uses it.
	 */
	public void setDayTextColor(int color) {
		mDayTextColorUser = color;
		mImageDayAlpha = Color.alpha(mDayTextColorUser);

		mForecast1.setDayTextColor(color);
		mForecast2.setDayTextColor(color);
		mForecast3.setDayTextColor(color);
		mForecast4.setDayTextColor(color);
	}

	public void setNightTextColor(int color) {
		mNightTextColorUser = color;
		mImageNightAlpha = Color.alpha(mNightTextColorUser);

		mForecast1.setNightTextColor(color);
		mForecast2.setNightTextColor(color);
		mForecast3.setNightTextColor(color);
		mForecast4.setNightTextColor(color);
	}

	// No-op
	public void showAllPictures(int wait) {
	};

	protected String getWeatherLocation() {
		return mWeatherLocation;
	}
	
	public Weather getLastWeather() {
		return mLastWeather;
	}

	/**
	 * Passes true, so a request made during the first load is kept for after that load.
	 */
	public void setForecastVisibility(int visibility) {
		setForecastVisibility(visibility, true);
	}

	private boolean mIsRefreshing = false;
	private boolean mShowForecastAfterRefresh = false;

	/**
	 * The progress bar is visible only before the first setWeather or setNA, so that is treated as
	 * still loading.
	 */
	public void setForecastVisibility(int visibility, boolean showAfterRefresh) {
		if (mLoadProBar.getVisibility() != GONE) { // still loading, schedule later
			mShowForecastAfterRefresh = showAfterRefresh;
		} else if (mIsForecastVisiblePref) {
			// A deferred request always ends with VISIBLE after the refresh, whatever visibility
			// was asked for.
			if (mIsRefreshing) {
				mShowForecastAfterRefresh = true;
			} else {
				mContentForecastView.setVisibility(visibility);
			}
		}
	}

	/**
	 * Same landscape test as isDisplayLandscape, but it reads getRotation from this view's
	 * context.
	 */
	private boolean isLandscapeOrientation() {
		WindowManager mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display mDisplay = mWindowManager.getDefaultDisplay();
		int rotation= mDisplay.getRotation();
		return rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
	}

	public boolean isForecastVisiblePref() {
		return mIsForecastVisiblePref;
	}

	/**
	 * Turning the preference on does not show the row by itself; the next setWeather or
	 * setForecastVisibility does.
	 */
	public void setForecastVisiblePref(boolean isForecastVisiblePref) {
		this.mIsForecastVisiblePref = isForecastVisiblePref;
		if (!isForecastVisiblePref) {
			mContentForecastView.setVisibility(View.GONE);
		}
	}

}

/*
 * A WeatherView whose location can follow the device. When the weather location is requested, a
 * refresh message is posted to a Handler on the main looper, but only if automatic detection is on
 * and more than 15 minutes have passed since the last stored auto update. That handler reads the
 * application's last Location and looks up localities on an RxJava io thread. On a hit it stores
 * the first locality's id, city, country and the update time in PropertyProvider, then refreshes
 * the weather. mLocality holds the locality id string shared by this lookup and
 * getWeatherLocation, which returns it without waiting for the lookup.
 */
package com.selnovel.nightradiobuzzer.widgets;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import com.selnovel.nightradiobuzzer.N;
import com.selnovel.nightradiobuzzer.NBApplication;
import com.selnovel.nightradiobuzzer.datamodel.Locality;
import com.selnovel.nightradiobuzzer.free.R;
import com.selnovel.nightradiobuzzer.utils.NetUtils;
import com.selnovel.nightradiobuzzer.utils.PropertyProvider;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;


public class AutoWeatherView extends WeatherView {

    /**
     * Fifteen minutes in milliseconds, the minimum gap between automatic locality lookups.
     */
    private static final int LOCATION_WAIT = 15 * 60 * 1000;
    private ThreadHandler mThreadHandler;
    /**
     * Starts as N.Constants.LONDON_LOCATION and is replaced by setWeatherLocation or by the id of
     * a found locality.
     */
    private String mLocality = N.Constants.LONDON_LOCATION;
    private PropertyProvider mPropertyProvider = null;
    private Context mContext = null;
    private Address mLastAddress = null;

    public AutoWeatherView(Context context) {
        super(context);
        init();
    }

    public AutoWeatherView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mContext = getContext();
        mThreadHandler = new ThreadHandler();
        mPropertyProvider = PropertyProvider.getProvider(getContext());
    }

    @Override
    public void setWeatherLocation(String localicity) {
        mLocality = localicity;
    }

    @Override
    protected String getWeatherLocation() {
        // The current mLocality is returned right away. A newer locality from the posted refresh
        // only takes effect through refreshNow after the lookup finishes.
        if (updateLocation()) {
            mThreadHandler.postRefresh();
        }
        return mLocality;
    }

    private void refreshWoeid() {
        NBApplication app = (NBApplication) getContext().getApplicationContext();
        Location loc = app.getLocation();
        if (loc != null) {
            // With no observeOn, both the blocking lookup and the subscriber run on the io
            // scheduler, so onUpdateLocality and refreshNow are called off the main thread.
            // Errors, including those thrown by onUpdateLocality, end in printStackTrace.
            Observable.just(loc)
                    .map(l -> NetUtils.getLocalityBlocking(l.getLatitude(), l.getLongitude()))
                    .subscribeOn(Schedulers.io())
                    .subscribe(localities -> {
                        // An empty result changes nothing and stores no timestamp, so the next
                        // request after the wait posts another lookup.
                        if (localities.size() != 0) {
                            onUpdateLocality(localities.get(0));
                            refreshNow();
                        }
                    }, Throwable::printStackTrace);
        }
    }

    protected void onUpdateLocality(Locality locality) throws Exception {
        mLocality = String.valueOf(locality.id);
        mPropertyProvider.setProperty(mContext.getString(R.string.PREF_LOCALITY_LOCATION), mLocality);
        mPropertyProvider.setProperty(mContext.getString(R.string.PREF_LOCALITY_CITY), locality.city);
        mPropertyProvider.setProperty(mContext.getString(R.string.PREF_LOCALITY_COUNTRY), locality.country);
        // Storing this timestamp is what keeps updateLocation false for the next 15 minutes.
        mPropertyProvider.setProperty(R.string.PREF_LAST_AUTO_LOCATION_UPDATE, System.currentTimeMillis());
    }

    @Override
    protected void setLastUpdateText(String text) {
        String at = text;
        if (mLastAddress != null) {
            // Each coordinate is rounded to three decimals by round3 before it is appended.
            at = String.format("%s (lat: %s,lng: %s)", at, round3(mLastAddress.getLatitude()), round3(mLastAddress.getLongitude()));
        }
        mLastUpdate.setText(at);
    }

    private double round3(double d) {
        // Adds 0.5 and truncates: 51.50735 gives 51507.35 + 0.5 = 51507.85, cut to 51507, returned
        // as 51.507.
        int i = (int) (.5 + d * 1000d);
        return i / 1000d;
    }

    private boolean updateLocation() {
        boolean autoDetect = mPropertyProvider.getBoolean(R.string.PREF_AUTO_DETECT_LOCATION, true);
        long now = System.currentTimeMillis();
        long lastAutoLocationUpdate = mPropertyProvider.getLong(R.string.PREF_LAST_AUTO_LOCATION_UPDATE, 0);
        // Auto detection defaults to on. With no stored timestamp the default 0 makes the first
        // check true.
        return autoDetect && now > (lastAutoLocationUpdate + LOCATION_WAIT);
    }

    private class ThreadHandler extends Handler {
        private static final int REFRESH = 0x1CB;

        public ThreadHandler() {
            // Bound to the main looper, so refreshWoeid starts on the main thread whichever thread
            // called getWeatherLocation.
            super(mContext.getMainLooper());
        }

        public void postRefresh() {
            sendEmptyMessage(REFRESH);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == REFRESH) {
                refreshWoeid();
            } else {
                super.handleMessage(msg);
            }
        }
    }
}

/*
 * Builds the global settings screen from an XML resource and adjusts several entries at runtime.
 * onCreate loads the preferences first, since every later findPreference lookup depends on them,
 * then sets the raising-volume pickers' limits from the device's maximum volume and points the
 * open-radio entry at RadioActivity. The locality entries depend on the location providers and on
 * each other: auto-detection is switched off when neither GPS nor network location is enabled, and
 * the manual locality entry is enabled only while auto-detection is off.
 */
package com.selnovel.nightradiobuzzer;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.selnovel.nightradiobuzzer.free.R;
import com.selnovel.nightradiobuzzer.media.VolumeManager;
import com.selnovel.nightradiobuzzer.preferences.NumberPickerDialogPreference;

public class MainPreferenceActivity extends NRPreferenceActivity {
    /**
     * Manual locality entry, kept opposite to the auto-detect checkbox by
     * onAutoDetectLocalityChange.
     */
    private Preference mFindLocality = null;
    private CheckBoxPreference mAutoDetectLocality = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        addPreferencesFromResource(R.xml.global_preferences);
        
        initMaxVolume();
        init();
    }

    /**
     * Init preference items
     */
    private void init() {
        Context c = getBaseContext();
        // set header to open radio activity
        Preference p = findPreference(c.getString(R.string.PREF_OPEN_RADIO_ACTIVITY));
        // The intent declared on this preference in XML gets its target class replaced, so tapping
        // the entry opens RadioActivity.
        Intent i = p.getIntent();
        i.setClass(getBaseContext(), RadioActivity.class);

        mAutoDetectLocality = (CheckBoxPreference) findPreference(getString(R.string.PREF_AUTO_DETECT_LOCATION));

        mFindLocality = findPreference(c.getString(R.string.PREF_LOCALITY_LOCATION));

        // if gps provider is disabled then disable auto detect and find
        // locality tool
        initAutolocations();
    }

    private void initMaxVolume() {
        // set max settings volume
        Context c = getBaseContext();
        // Both pickers range up to VolumeManager.getMaxVolume(); their defaults are 30% and 80% of
        // it, truncated. With a maximum of 15 the start default is (int) 4.5 = 4 and the end
        // default is (int) 12.0 = 12.
        VolumeManager vm = new VolumeManager(c);
        // init start
        NumberPickerDialogPreference npdStart = (NumberPickerDialogPreference) findPreference(c
                .getString(R.string.PREF_RAISING_VOLUME_START));
        npdStart.setMaximum(vm.getMaxVolume());
        npdStart.setDefaultValue((int) (vm.getMaxVolume() * 0.3f));
        // init end
        NumberPickerDialogPreference npdEnd = (NumberPickerDialogPreference) findPreference(c
                .getString(R.string.PREF_RAISING_VOLUME_END));
        npdEnd.setMaximum(vm.getMaxVolume());
        npdEnd.setDefaultValue((int) (vm.getMaxVolume() * 0.8f));
    }

    private void initAutolocations() {
        boolean isGeoEnabled = false;
        // Any exception from the location service leaves isGeoEnabled false, which disables
        // auto-detection below.
        try {
            LocationManager locationManager = (LocationManager) this
                    .getSystemService(Context.LOCATION_SERVICE);
            // getting GPS status
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                isGeoEnabled = true;
            }
        } catch (Exception e) {
            // dont care
        }

        // enable locations tools just when geoloc is enabled
        if (!isGeoEnabled) {
            // Without a location provider the checkbox is explained, greyed out and unchecked,
            // which in turn makes the manual locality entry usable.
            mAutoDetectLocality.setSummary(getString(R.string.txtEnableGeolocationToActivateIt));
            mAutoDetectLocality.setEnabled(false);
            mAutoDetectLocality.setChecked(false);
        }
        // Applied once on creation so the manual entry matches the current checkbox state before
        // any change event arrives.
        onAutoDetectLocalityChange(mAutoDetectLocality.isChecked());

        // if Auto detection is active then disable manual locality
        mAutoDetectLocality.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                onAutoDetectLocalityChange((Boolean) newValue);
                // Returning true lets the preference store the new value; the cast relies on the
                // checkbox delivering a Boolean.
                return true;
            }
        });
    }
    
    @SuppressWarnings("unused")
    private void initTimeFontSize(){
        Resources res = getBaseContext().getResources();
        float scale = res.getDisplayMetrics().scaledDensity;
        int valId;
        float c = 1;
        float dispMetric = res.getDisplayMetrics().density;
        if(dispMetric < 1){//ldpi
            valId = R.dimen.TimeClockSizeLdpi;
            c = 1/dispMetric;
        }else if(dispMetric > 1){//hdpi
            valId = R.dimen.TimeClockSizeHdpi;
            c = 1/dispMetric;
        }else{// mdpi
            valId = R.dimen.TimeClockSizeMdpi;
        }
        float value = res.getDimension(valId);
        int result = (int) (value / (scale * scale));
        NumberPickerDialogPreference p = (NumberPickerDialogPreference) findPreference(getString(R.string.PREF_TIME_FONT_SIZE));
        p.setDefaultValue(result);
        p.setMinimum((int) (p.getMinimum() * c));
        p.setMaximum((int) (p.getMaximum() * c));
        p.setSummary(getString(R.string.txtDefaultValue, result));
    }

    protected void onAutoDetectLocalityChange(boolean newValue) {
        // Manual locality is enabled exactly when auto-detection is off.
        mFindLocality.setEnabled(!newValue);
        // reset AutoLocation timer
        getPreferenceManager().getSharedPreferences().edit()
                .putLong(getString(R.string.PREF_LAST_AUTO_LOCATION_UPDATE), 0).apply();
    }
}

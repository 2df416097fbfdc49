/*
 * Builds a dialog-themed screen that lists pending items in a fixed order: a radio sleep panel,
 * one entry per alarm notification id stored in a preference, and optional no-wifi and
 * no-electricity warnings, all added to one content holder. Between onStart and onStop the
 * activity is bound to PlayerService, and once the binder arrives the sleep panel and alarm
 * entries get the service through onConnect. Alarm and warning entries leave through the shared
 * remove listener, and the activity finishes whenever the holder is left with no children.
 */
package com.selnovel.nightradiobuzzer;

import static com.selnovel.nightradiobuzzer.N.Constants.EMPTY_STRING;
import static com.selnovel.nightradiobuzzer.N.Constants.ITEM_SEPARATOR;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.selnovel.nightradiobuzzer.controls.MoreActivityNotificationItem;
import com.selnovel.nightradiobuzzer.controls.MoreActivityRadioSleepItem;
import com.selnovel.nightradiobuzzer.controls.MoreActivitySimpleItem;
import com.selnovel.nightradiobuzzer.controls.OnViewWantsRemove;
import com.selnovel.nightradiobuzzer.datamodel.Alarm;
import com.selnovel.nightradiobuzzer.free.R;
import com.selnovel.nightradiobuzzer.service.PlayerService;
import com.selnovel.nightradiobuzzer.service.PlayerServiceBinder;
import com.selnovel.nightradiobuzzer.utils.DataProvider;
import com.selnovel.nightradiobuzzer.utils.MainUtils;
import com.selnovel.nightradiobuzzer.utils.PropertyProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog-styled activity showing radio sleep, alarm and warning notifications.
 * Finishes itself when there is nothing left to show.
 */
public class MoreActivity extends NRActivity implements ServiceConnection {

    private View mContentView = null;
    private ViewGroup mContentHolder = null;
    private Context mContext = null;
    private PropertyProvider mPropertyProvider = null;
    private DataProvider mDataProvider = null;
    /**
     * Stays null when the visible-notifications preference is empty, so onServiceConnected must
     * null-check before iterating.
     */
    private List<MoreActivityNotificationItem> mNotifItems;
    /**
     * Kept only when the panel was actually shown; otherwise reset to null so onServiceConnected
     * skips it.
     */
    private MoreActivityRadioSleepItem mRadioSleepItem;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; the bind is
     * asynchronous, so it is still null right after onStart.
     */
    private PlayerService mPlayerService;

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate and setContentView, or the dialog
        // style would not take effect; below Honeycomb no theme is set here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setTheme(android.R.style.Theme_Material_Dialog);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setTheme(android.R.style.Theme_Holo_Dialog);
        }
        super.onCreate(savedInstanceState);
        init();
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    private void init() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Dims the system bars while this screen is visible.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }

        mContext = getBaseContext();
        mPropertyProvider = PropertyProvider.getProvider(mContext);
        mDataProvider = ((NBApplication) getApplicationContext()).getDataProvider();
        mContentView = View.inflate(mContext, R.layout.moreactivity, null);
        mContentHolder = (ViewGroup) mContentView.findViewById(R.id.contentHolder);
        setContentView(mContentView);

        //load content
        loadVisibleNotifications();
        // None of the four loaders added a view, so the user gets a toast and the activity closes
        // at once.
        if (mContentHolder.getChildCount() == 0) {
            Toast.makeText(mContext, mContext.getString(R.string.txtNothingToShow), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE starts the service if it is not running; the service reference arrives
        // later in onServiceConnected.
        bindService(new Intent(this, PlayerService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Listeners the entries registered on the service are cleared before unbinding; the null
        // check covers a stop that happens before the connection arrived.
        if (mPlayerService != null) {
            mPlayerService.clearStateChangeListeners();
        }
        unbindService(this);
    }

    private void loadVisibleNotifications() {
        handleLoadSleepRadioSubPanel();
        handleLoadAlarms();
        handleLoadNoWifi();
        handleLoadNoElectricity();
    }

    private void handleLoadSleepRadioSubPanel() {
        mRadioSleepItem = new MoreActivityRadioSleepItem(this);
        // The panel is added only if it reports at least one radio; otherwise it is dropped.
        if (mRadioSleepItem.getRadioCount() > 0) {
            mContentHolder.addView(mRadioSleepItem);
        } else {
            mRadioSleepItem = null;
        }
    }

    private void handleLoadAlarms() {
        // The preference holds alarm ids joined by ITEM_SEPARATOR, for example "3;7" yields two
        // entries with ids 3 and 7; an empty value adds nothing.
        String notifIds = mPropertyProvider.getString(mContext.getString(R.string.PREF_VISIBLE_NOTIFICATIONS), EMPTY_STRING);
        if (notifIds.length() > 0) {
            mNotifItems = new ArrayList<>();
            String[] ids = notifIds.split(ITEM_SEPARATOR);
            for (String sId : ids) {
                // Each entry must be a decimal long; a non-numeric entry throws
                // NumberFormatException out of init.
                long id = Long.parseLong(sId);
                String text, summary = EMPTY_STRING;
                String btnText = mContext.getString(R.string.lblDismiss);
                Alarm a = mDataProvider.getAlarm(id);
                // If the alarm is no longer stored, a generic title with an empty summary is
                // shown; otherwise the alarm label and its time converted to text are used.
                if (a == null) {
                    text = "Alarm";
                } else {
                    text = a.Label;
                    summary = MainUtils.convertNumberToTime(a.Time);
                }

                MoreActivityNotificationItem mi = new MoreActivityNotificationItem(mContext);
                mi.setParentRemoveListener(mRemoveListener);
                mi.setMainText(text);
                mi.setSummaryText(summary);
                mi.setButtonText(btnText);
                mi.setNotificationID(id);
                mContentHolder.addView(mi);
                mNotifItems.add(mi);
            }
        }
    }

    private void handleLoadNoWifi() {
        // The warning is shown only while its stored flag is true; it defaults to false.
        boolean showNoWifi = mPropertyProvider.getBoolean(
                mContext.getString(R.string.PREF_VISIBLE_NOTIFICATIONS_NOWIFI), false);
        if (showNoWifi) {
            final MoreActivitySimpleItem si = new MoreActivitySimpleItem(mContext);
            si.setMainText(mContext.getString(R.string.txtNoWifiConnection));
            si.setSummaryText(EMPTY_STRING);
            si.setParentRemoveListener(mRemoveListener);
            String btnText = mContext.getString(R.string.lblDismiss);
            si.setButtonText(btnText);
            // The click clears the stored flag first so the warning stays hidden the next time
            // this screen opens, then asks the entry to remove itself.
            si.setButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPropertyProvider.setProperty(
                            mContext.getString(R.string.PREF_VISIBLE_NOTIFICATIONS_NOWIFI), false);
                    si.removeMe();
                }
            });
            mContentHolder.addView(si);
        }
    }

    private void handleLoadNoElectricity() {
        // Same pattern as the no-wifi warning, driven by its own stored flag.
        boolean showNoEle = mPropertyProvider.getBoolean(
                mContext.getString(R.string.PREF_VISIBLE_NOTIFICATIONS_NOELE), false);
        if (showNoEle) {
            final MoreActivitySimpleItem si = new MoreActivitySimpleItem(mContext);
            si.setMainText(mContext.getString(R.string.txtNoElectricity));
            si.setSummaryText(EMPTY_STRING);
            si.setParentRemoveListener(mRemoveListener);
            String btnText = mContext.getString(R.string.lblDismiss);
            si.setButtonText(btnText);
            si.setButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPropertyProvider.setProperty(
                            mContext.getString(R.string.PREF_VISIBLE_NOTIFICATIONS_NOELE), false);
                    si.removeMe();
                }
            });
            mContentHolder.addView(si);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Assumes the binder returned by PlayerService is a PlayerServiceBinder; any other binder
        // type throws ClassCastException here.
        mPlayerService = ((PlayerServiceBinder) service).getService();
        if (mRadioSleepItem != null) {
            mRadioSleepItem.onConnect(this, mPlayerService);
        }
        // Only alarm entries created in handleLoadAlarms are connected; warning entries get no
        // service.
        if (mNotifItems != null) {
            for (MoreActivityNotificationItem mi : mNotifItems) {
                mi.onConnect(this, mPlayerService);
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mPlayerService = null;
    }

    /**
     * Returns null before the connection completes or after a disconnect, so callers must check.
     */
    public PlayerService getPlayerService() {
        return mPlayerService;
    }

    /**
     * Shared by alarm and warning entries; removing the last child finishes the activity, so
     * dismissing everything closes the dialog.
     */
    private OnViewWantsRemove mRemoveListener = new OnViewWantsRemove() {
        @Override
        public void removeContentView(View source) {
            mContentHolder.removeView(source);
            if (mContentHolder.getChildCount() == 0) {
                finish();
            }
        }
    };
}

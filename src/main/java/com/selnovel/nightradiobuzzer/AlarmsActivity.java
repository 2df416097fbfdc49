/*
 * Shows the stored alarms in a list and lets the user add, edit, copy, delete and switch them on
 * or off. The activity builds the layout and an inner controller in onCreate. onResume then has
 * the controller reload every alarm from the application's DataProvider into a new AlarmsAdapter,
 * so changes made in AlarmEditorActivity appear on return. Long-pressing a row opens a context
 * menu whose choice is routed to the controller, and row checkboxes reach the controller through a
 * listener set on the adapter. Enabling, disabling and deleting write to the DataProvider first
 * and then schedule or cancel the alarm through NBAlarmManager.
 */
package com.selnovel.nightradiobuzzer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selnovel.nightradiobuzzer.adapters.AlarmsAdapter;
import com.selnovel.nightradiobuzzer.datamodel.Alarm;
import com.selnovel.nightradiobuzzer.free.R;
import com.selnovel.nightradiobuzzer.utils.DataProvider;
import com.selnovel.nightradiobuzzer.utils.MainUtils;
import com.selnovel.nightradiobuzzer.widgets.AlarmListItem;

import java.util.List;
import java.util.Random;

public class AlarmsActivity extends NRActivity {
    /**
     * Controller for the alarms list
     */
    public final class AlarmsActivityController {
        private DataProvider mDataProvider = null;
        /**
         * Last ListView handed to handleFillData and reassigned on every call, while the copy and
         * delete handlers refill the activity's own mListViewData.
         */
        private ListView mData = null;
        private NBAlarmManager mAlarmManager = null;

        /**
         * The context's application object must be an NBApplication, or the cast throws
         * ClassCastException.
         */
        public AlarmsActivityController(Context context) {
            NBApplication app = (NBApplication) context.getApplicationContext();
            mDataProvider = app.getDataProvider();
            mAlarmManager = new NBAlarmManager(context);
        }

        /**
         * Duplicates an alarm field by field without copying ID, so addNewAlarm stores it as a
         * separate record. The copy is saved disabled and is not passed to NBAlarmManager, so it
         * is not scheduled until the user ticks its checkbox, which goes through
         * handleEnableAlarm. The list is then reloaded so the copy appears.
         */
        public void onCopyAlarm(Alarm alarm) {
            Alarm a = new Alarm();
            a.AutoDayMode = alarm.AutoDayMode;
            a.Days = alarm.Days;
            a.IsEnabled = false;// set as disabled
            a.Label = alarm.Label;
            a.Length = alarm.Length;
            a.NoInternetUri = alarm.NoInternetUri;
            a.Stream = alarm.Stream;
            a.StreamPlayer = alarm.StreamPlayer;
            a.Time = alarm.Time;
            a.VolumeType = alarm.VolumeType;
            mDataProvider.addNewAlarm(a);
            handleFillData(mListViewData);
        }

        private static final String DEBUG_PREFIX = "_DEBUG_";

        /**
         * Fill listview with data
         * 
         * @param listView
         */
        public void handleFillData(ListView listView) {
            // The view is remembered even when it is null; nothing is loaded in that case.
            mData = listView;
            if (mData != null) {
                // load data
                List<Alarm> list = mDataProvider.getAlarms();
                // fill adapter
                AlarmsAdapter aa = new AlarmsAdapter(mContext, list);
                // Rows report checkbox toggles through this listener, which leads to
                // handleEnableAlarm.
                aa.setCheckBoxLisneter(mCheckBoxListener);
                mData.setAdapter(aa);
            }
        }

        /**
         * Opens the editor with an empty bundle, so no ALARM_EDIT_ID is sent; the label, time and
         * days arguments are not put into it.
         */
        public void handleAddNewAlarm(String label, int time, int days) {
            Bundle b = new Bundle();
            handleStartEditActivity(b);
        }

        /**
         * Handle enable/disable Alarm
         * 
         * @param idAlarm
         * @param enabled
         */
        public void handleEnableAlarm(long idAlarm, boolean enabled) {
            mDataProvider.updateAlarmEnabled(idAlarm, enabled);
            // The alarm is read back after the update so the scheduling choice below uses the
            // stored IsEnabled value rather than the checkbox argument.
            Alarm a = mDataProvider.getAlarm(idAlarm);
            // just activate if after change is alarm enabled, or deactivate
            if (a.IsEnabled)
                mAlarmManager.activateOrUpdateAlarm(a);
            else
                mAlarmManager.deactivateAlarm(a);
        }

        /**
         * Runs delete method
         * 
         * @param a
         */
        public void handleDeleteAlarm(Alarm a) {
            // The stored record is removed and the list refilled first, then the in-memory Alarm,
            // which still carries its ID and settings, is used to cancel the scheduled alarm.
            mDataProvider.deleteAlarm(a.ID);
            handleFillData(mListViewData);
            mAlarmManager.deactivateAlarm(a);
        }

        /**
         * Starts Editor activity for given alarm
         * 
         * @param id
         */
        public void handleEditAlarm(long id) {
            Bundle b = new Bundle();
            // The editor receives the alarm's ID under ALARM_EDIT_ID; handleAddNewAlarm sends no
            // such key, which is how the two requests differ.
            b.putLong(N.Constants.ALARM_EDIT_ID, id);
            handleStartEditActivity(b);
        }

        /**
         * Starts editor activity with given extras
         * 
         * @param extras
         */
        public void handleStartEditActivity(Bundle extras) {
            Intent i = new Intent(mContext, AlarmEditorActivity.class);
            // A null bundle just means the editor starts with no extras.
            if (extras != null)
                i.putExtras(extras);
            // The enclosing activity starts the editor, not the stored base context.
            AlarmsActivity.this.startActivity(i);
        }

        private void DEBUGStart() {
            // create five random alarms
            Random r = new Random();

            for (int i = 0; i < 5; i++) {
                Alarm a = new Alarm();
                a.Label = String.format("%s-%s ABCDEFGHIJKLMNOMQRSTVUCI ASDO ADS ", DEBUG_PREFIX,
                        r.nextFloat());
                a.IsEnabled = r.nextBoolean();
                a.Time = r.nextInt(60 * 60 * 24);
                a.Stream = "http://" + a.Label;
                a.VolumeType = r.nextInt(3);
                a.Days = r.nextInt(128);
                mDataProvider.addNewAlarm(a);
            }
        }

        private void DEBUGEnd() {
            List<Alarm> res = mDataProvider.getAlarms();
            for (Alarm a : res) {
                if (a.Label.startsWith(DEBUG_PREFIX)) {
                    mDataProvider.deleteAlarm(a.ID);
                }
            }
        }

        /**
         * Delegate for switch enabled event
         */
        private AlarmListItem.OnAlarmCheckBoxClickListener mCheckBoxListener = new AlarmListItem.OnAlarmCheckBoxClickListener() {

            @Override
            public void onAlarmCheckBoxClick(long idAlarm, boolean checked) {
                // Errors from the store or NBAlarmManager are caught here and shown with
                // showError, so a failed toggle is not thrown out of the click callback.
                try {
                    handleEnableAlarm(idAlarm, checked);
                } catch (Exception e) {
                    showError(e);
                }
            }
        };
    }

    private static final boolean DEBUG = false;
    private Context mContext = null;
    /**
     * Stays null if init throws; onResume checks it before refreshing.
     */
    AlarmsActivityController mController = null;
    /**
     * List view found in init; handleFillData, onCopyAlarm, handleDeleteAlarm and the context menu
     * handlers all read it.
     */
    private ListView mListViewData = null;
    private NBAlarmManager mAlarmManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both the base setup and init are wrapped so any failure is reported through showError
        // rather than thrown out of onCreate.
        try {
            super.onCreate(savedInstanceState);
            init();
        } catch (Exception e) {
            showError(e);
        }
    }

    private void init() {
        mContext = getBaseContext();
        // The controller is created before setContentView; its constructor only reads the
        // application's DataProvider and creates an NBAlarmManager, so it needs no layout.
        mController = new AlarmsActivityController(mContext);
        setContentView(R.layout.alarmsactivity);
        mListViewData = (ListView) findViewById(R.id.lvData);
        // Registering the list makes a long press on a row open the menu built in
        // onCreateContextMenu.
        registerForContextMenu(mListViewData);
        mAlarmManager = new NBAlarmManager(mContext);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // refresh alarms list
        if (mController != null) {
            // Refreshing here, not only in onCreate, picks up alarms added or changed in
            // AlarmEditorActivity when the user comes back.
            mController.handleFillData(mListViewData);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            // The header is set before the menu is inflated; a failure in either, such as an
            // unexpected menuInfo type, is caught and shown.
            setMenuHeader(menu, menuInfo);
            getMenuInflater().inflate(R.menu.contextmenu_alarms, menu);
        } catch (Exception e) {
            showError(e);
        }
    }

    private void setMenuHeader(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo) {
        // AdapterContextMenuInfo holds the position of the long-pressed row, used to fetch its
        // Alarm from the list's adapter.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Alarm clickedItem = (Alarm) mListViewData.getItemAtPosition(info.position);
        StringBuilder sb = new StringBuilder();
        sb.append(MainUtils.convertNumberToTime(clickedItem.Time));
        // The label part is added only when non-empty, so an unlabeled alarm shows just its
        // formatted time.
        if (clickedItem.Label.length() > 0) {
            sb.append(String.format(" - %s", clickedItem.Label));
        }
        menu.setHeaderTitle(sb.toString());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            int menuItemIndex = item.getItemId();
            Alarm alarm = null;
            // null should be only when menu is deactivate or something like
            // that
            if (info != null)
                alarm = (Alarm) mListViewData.getItemAtPosition(info.position);
            // Dispatch by menu item id: muEdit opens the editor, muDelete removes and cancels the
            // alarm, muCopy stores a disabled copy; other ids do nothing.
            if (menuItemIndex == R.id.muEdit) {
                mController.handleEditAlarm(alarm.ID);
            } else if (menuItemIndex == R.id.muDelete) {
                mController.handleDeleteAlarm(alarm);
            } else if (menuItemIndex == R.id.muCopy) {
                mController.onCopyAlarm(alarm);
            }
        } catch (Exception e) {
            showError(e);
        }
        // Returns true for every item, including ones not matched above, so the selection is
        // treated as handled here.
        return true;
    }

    /**
     * Delegate for click on 'Add new Alarm' button
     * 
     * @param source
     */
    public void btnAddNewAlarm_click(View source) {
        try {
            handleAddNewAlarmClick();
        } catch (Exception e) {
            showError(e);
        }
    }

    private void handleAddNewAlarmClick() {
        // Opens the editor with no extras, the same result as the controller's handleAddNewAlarm.
        Intent i = new Intent(mContext, AlarmEditorActivity.class);
        startActivity(i);
    }

    @Override
    protected void onStop() {
        // Only forwards to the superclass; the list is refreshed in onResume instead.
        super.onStop();
    }
}

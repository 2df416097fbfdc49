/*
 * Exercises the station list and the station editor. It checks the favourite mark, the context
 * menu actions, field checks on save, the default checkbox, and opening a stream link. Stations
 * come from the application's DataProvider; the favourite is the station ID stored in
 * PREF_FAV_SLEEP_ITEM_ID, with -1 for none. The tests expect three stations at the start. Context
 * actions are sent as fake menu items carrying only a list position. The editor is driven by
 * filling its fields and clicking the form's last child as the save button.
 */
package com.selnovel.nightradiobuzzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.selnovel.nightradiobuzzer.datamodel.RadioSleepItem;
import com.selnovel.nightradiobuzzer.free.R;
import com.selnovel.nightradiobuzzer.utils.DataProvider;
import com.selnovel.nightradiobuzzer.utils.PropertyProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {

    private final NBApplication app = (NBApplication) RuntimeEnvironment.getApplication();
    private final DataProvider dp = app.getDataProvider();
    private final PropertyProvider prefs = PropertyProvider.getProvider(app);

    /**
     * The menu info carries the position only, with a null target view and id 0, so the activity
     * must find the item from the position.
     */
    private static RoboMenuItem contextItem(int id, int position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        };
    }

    /**
     * Builds a fresh row view from the adapter, so the favourite icon can be read without a layout
     * pass.
     */
    private static boolean favouriteShown(ListView lv, int position) {
        return lv.getAdapter().getView(position, null, lv).findViewById(R.id.imFavorite).getVisibility() == View.VISIBLE;
    }

    @Test
    public void radioListMarksTheFavouriteAndOffersAddEditDeleteCopyFavourite() {
        MainPreferenceActivity settings = SettingsTest.openFromMainScreen();
        // Clicking the preference starts the station list; that intent is caught and used to build
        // RadioActivity as the system would.
        settings.findPreference(settings.getString(R.string.PREF_OPEN_RADIO_ACTIVITY)).performClick(settings.getPreferenceScreen());
        Intent open = shadowOf(settings).getNextStartedActivity();
        RadioActivity radios = Robolectric.buildActivity(RadioActivity.class, open).setup().get();
        ListView lv = (ListView) radios.findViewById(R.id.lvData);
        assertEquals(3, lv.getAdapter().getCount());
        assertFalse(favouriteShown(lv, 1));

        // Marking row 1 stores its ID as the favourite and shows the icon on that row.
        radios.onContextItemSelected(contextItem(R.id.muSetFavorite, 1));
        RadioSleepItem second = (RadioSleepItem) lv.getAdapter().getItem(1);
        assertEquals(second.ID, prefs.getLong(R.string.PREF_FAV_SLEEP_ITEM_ID, -1));
        assertTrue(favouriteShown(lv, 1));

        // Copy adds a fourth station. The list view is looked up again so the count comes from the
        // current adapter.
        radios.onContextItemSelected(contextItem(R.id.muCopy, 0));
        assertEquals(4, ((ListView) radios.findViewById(R.id.lvData)).getAdapter().getCount());

        radios.onContextItemSelected(contextItem(R.id.muEdit, 0));
        Intent edit = shadowOf(radios).getNextStartedActivity();
        assertEquals(RadioEditorActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(((RadioSleepItem) lv.getAdapter().getItem(0)).ID, edit.getLongExtra("Id", 0));

        // After the copy, rows may have moved, so the favourite is found by its ID, not by its old
        // position.
        ListView refreshed = (ListView) radios.findViewById(R.id.lvData);
        int favourite = 0;
        while (((RadioSleepItem) refreshed.getAdapter().getItem(favourite)).ID != second.ID) favourite++;
        // Deleting the favourite leaves three stations and resets the stored favourite to -1.
        radios.onContextItemSelected(contextItem(R.id.muDelete, favourite));
        assertEquals(3, dp.getRadioSleepItems().size());
        assertEquals(-1, prefs.getLong(R.string.PREF_FAV_SLEEP_ITEM_ID, 0));

        ((android.view.ViewGroup) lv.getParent()).getChildAt(1).performClick();
        assertEquals(RadioEditorActivity.class.getName(), shadowOf(radios).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The player spinner has the id lvData in the editor layout; player is its selected position.
     */
    private static RadioEditorActivity fill(RadioEditorActivity editor, String label, String stream, String minutes, int player) {
        ((EditText) editor.findViewById(R.id.etLabel)).setText(label);
        ((EditText) editor.findViewById(R.id.etStream)).setText(stream);
        ((EditText) editor.findViewById(R.id.etTime)).setText(minutes);
        ((Spinner) editor.findViewById(R.id.lvData)).setSelection(player);
        return editor;
    }

    /**
     * Relies on the save button being the last child of the form that holds etLabel.
     */
    private static void ok(RadioEditorActivity editor) {
        android.view.ViewGroup form = (android.view.ViewGroup) editor.findViewById(R.id.etLabel).getParent();
        form.getChildAt(form.getChildCount() - 1).performClick();
    }

    @Test
    public void editorStoresValidStationsAndRefusesEachInvalidField() {
        RadioEditorActivity editor = Robolectric.buildActivity(RadioEditorActivity.class).setup().get();
        // Each row holds label, stream, minutes and the expected toast. The valid range is 1 to
        // 360, so 0 and 361 are just outside it.
        String[][] bad = {
                {"", "http://s/a.pls", "30", app.getString(R.string.errNoLabelDefined)},
                {"L", "", "30", app.getString(R.string.errNoStreamDefined)},
                {"L", "http://s/a.pls", "", app.getString(R.string.errNoTimeDefined)},
                {"L", "http://s/a.pls", "0", app.getString(R.string.errTimeIsNotInInterval, 1, 360)},
                {"L", "http://s/a.pls", "361", app.getString(R.string.errTimeIsNotInInterval, 1, 360)},
        };
        for (String[] b : bad) {
            ok(fill(editor, b[0], b[1], b[2], 0));
            assertEquals(b[3], ShadowToast.getTextOfLatestToast());
            assertFalse(editor.isFinishing());
        }
        // A non-numeric time is refused as well, and the list still holds three stations, so no
        // invalid attempt was saved.
        ok(fill(editor, "L", "http://s/a.pls", "abc", 0));
        assertFalse(editor.isFinishing());
        assertEquals(3, dp.getRadioSleepItems().size());

        fill(editor, "Jazz", "http://s/jazz.m3u", "45", 2);
        ((CheckBox) editor.findViewById(R.id.chkDefault)).setChecked(true);
        ok(editor);
        assertTrue(editor.isFinishing());
        List<RadioSleepItem> items = dp.getRadioSleepItems();
        RadioSleepItem jazz = null;
        for (RadioSleepItem r : items) if ("Jazz".equals(r.Label)) jazz = r;
        assertEquals(45, jazz.Minutes);
        assertEquals(2, jazz.StreamPlayer);
        assertEquals(jazz.ID, prefs.getLong(R.string.PREF_FAV_SLEEP_ITEM_ID, -1));

        // Opening the editor with the Id extra loads the stored station and checks the box for the
        // favourite. Unchecking it and saving clears the favourite to -1 and updates the minutes
        // in place.
        editor = Robolectric.buildActivity(RadioEditorActivity.class, new Intent(app, RadioEditorActivity.class).putExtra("Id", jazz.ID)).setup().get();
        assertTrue(((CheckBox) editor.findViewById(R.id.chkDefault)).isChecked());
        ((EditText) editor.findViewById(R.id.etTime)).setText("60");
        ((CheckBox) editor.findViewById(R.id.chkDefault)).setChecked(false);
        ok(editor);
        assertEquals(60, dp.getRadioSleepItem(jazz.ID).Minutes);
        assertEquals(-1, prefs.getLong(R.string.PREF_FAV_SLEEP_ITEM_ID, 0));
    }

    @Test
    public void streamListLinkOpensThePrefilledEditor() {
        // A .pls link resolves first to the editor alias. The editor opens with the link as its
        // stream and 30 minutes filled in.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://radio.example/live.pls"));
        List<android.content.pm.ResolveInfo> handlers = app.getPackageManager().queryIntentActivities(view, 0);
        assertEquals("com.selnovel.nightradiobuzzer.RadioEditorActivityAlias", handlers.get(0).activityInfo.name);
        view.setComponent(new ComponentName(app, "com.selnovel.nightradiobuzzer.RadioEditorActivityAlias"));
        RadioEditorActivity editor = Robolectric.buildActivity(RadioEditorActivity.class, view).setup().get();
        assertEquals("http://radio.example/live.pls", ((EditText) editor.findViewById(R.id.etStream)).getText().toString());
        assertEquals("30", ((EditText) editor.findViewById(R.id.etTime)).getText().toString());
    }
}

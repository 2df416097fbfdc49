/*
 * Edits one stored radio sleep item or prepares a new one, then saves it through the application's
 * DataProvider and keeps the favourite-item ID preference in step. onCreate builds the views, and
 * then load fills them from the item named by an "Id" extra, or from the intent's data URL when
 * the screen is launched through the alias component. On OK, getCurrentItem copies the form into
 * mCurrentItem and checks it, and handleSaveOrUpdate updates or inserts the item depending on
 * whether its ID is zero. onUpdateDefault runs last so that a new item's ID is known. Any
 * exception is shown as an error, and during creation it also closes the screen.
 */
package com.selnovel.nightradiobuzzer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.selnovel.nightradiobuzzer.datamodel.RadioSleepItem;
import com.selnovel.nightradiobuzzer.free.R;
import com.selnovel.nightradiobuzzer.utils.DataProvider;

public class RadioEditorActivity extends NRActivity {

	private Context mContext = null;
	private EditText mLabelText = null;
	private EditText mStream = null;
	private Spinner mPlayerType = null;
	private EditText mHowLongPlay = null;
	private DataProvider mDataProvider = null;
	/**
	 * Item loaded for editing, or null until getCurrentItem creates a new one; its ID decides
	 * whether the item is updated or inserted.
	 */
	private RadioSleepItem mCurrentItem = null;
	private CheckBox mDefault = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getBaseContext();
		// init must run before load, because load writes into the views that init looks up.
		try {
			init();
			load();
		} catch (Exception e) {
			showError(e);
			finish();
		}
	}

	private void init() {
		setContentView(R.layout.item_radio);
		mDataProvider = ((NBApplication) getApplicationContext()).getDataProvider();
		mLabelText = (EditText) findViewById(R.id.etLabel);
		mStream = (EditText) findViewById(R.id.etStream);
		mPlayerType = (Spinner) findViewById(R.id.lvData);
		mHowLongPlay = (EditText) findViewById(R.id.etTime);
		mDefault = (CheckBox) findViewById(R.id.chkDefault);
	}

	private void load() {
		Intent i = getIntent();
		Bundle b = i.getExtras();
		if (b != null || i.getData() != null) {
			if (b != null && b.containsKey("Id")) {
				mCurrentItem = mDataProvider.getRadioSleepItem(b.getLong("Id"));
				// The favourite box is checked when this item's ID equals the stored favourite ID,
				// which reads as -1 when none is stored.
				setValues(mCurrentItem, mCurrentItem.ID == getDefaultSleepId());
			} else {
				if (i.getComponent() != null && "com.selnovel.nightradiobuzzer.RadioEditorActivityAlias".equals(i.getComponent().getClassName())) {
					String fromWebUrl = i.getDataString();
					mStream.setText(fromWebUrl);
					// A URL that arrives this way gets a default play time of 30 minutes and no
					// label, so the user must still enter a label before saving.
					mHowLongPlay.setText("30");
				}
			}
		}
	}

	private long getDefaultSleepId() {
		return getApp().getPropertyProvider().getLong(R.string.PREF_FAV_SLEEP_ITEM_ID, -1L);
	}

	private void setValues(RadioSleepItem rsi, boolean isDefault) {
		mLabelText.setText(rsi.Label);
		mStream.setText(rsi.Stream);
		mHowLongPlay.setText(String.valueOf(rsi.Minutes));
		mPlayerType.setSelection(rsi.StreamPlayer);
		mDefault.setChecked(isDefault);
	}

	private RadioSleepItem getCurrentItem() {
		if (mCurrentItem == null) {
			mCurrentItem = new RadioSleepItem();
		}
		// Form values are written into mCurrentItem as each check passes, so a failed check leaves
		// earlier fields changed in memory while nothing is stored.
		mCurrentItem.Label = mLabelText.getText().toString();
		if (mCurrentItem.Label == null || mCurrentItem.Label.length() == 0) {
			throw new IllegalArgumentException(mContext.getString(R.string.errNoLabelDefined));
		}
		mCurrentItem.Stream = mStream.getText().toString();
		if (mCurrentItem.Stream == null || mCurrentItem.Stream.length() == 0) {
			throw new IllegalArgumentException(mContext.getString(R.string.errNoStreamDefined));
		}
		if (mHowLongPlay.getText().toString().length() == 0) {
			throw new IllegalArgumentException(mContext.getString(R.string.errNoTimeDefined));
		}
		// A non-numeric time makes parseInt throw NumberFormatException, which btnOk_click shows
		// like the other validation errors.
		mCurrentItem.Minutes = Integer.parseInt(mHowLongPlay.getText().toString());
		if (mCurrentItem.Minutes < N.Constants.RADIO_SLEEP_MIN || mCurrentItem.Minutes > N.Constants.RADIO_SLEEP_MAX) {
			throw new IllegalArgumentException(mContext.getString(R.string.errTimeIsNotInInterval, N.Constants.RADIO_SLEEP_MIN, N.Constants.RADIO_SLEEP_MAX));
		}

		mCurrentItem.StreamPlayer = mPlayerType.getSelectedItemPosition();
		return mCurrentItem;
	}

	private void handleSaveOrUpdate() {
		RadioSleepItem rsi = getCurrentItem();
		if (rsi.ID != 0) {
			mDataProvider.updateRadioSleepItem(rsi);
		} else {
			mDataProvider.addNewRadioSleepItem(rsi);
		}
		// After storing, so a new item's favourite mark gets its new ID.
		onUpdateDefault(rsi);
	}

	private void onUpdateDefault(RadioSleepItem rsi) {
		if (mDefault.isChecked()) {
			getApp().getPropertyProvider().setProperty(R.string.PREF_FAV_SLEEP_ITEM_ID, rsi.ID);
		} else {
			if (rsi.ID == getDefaultSleepId()) { // means previous was fav
				// This branch runs only when the box is unchecked, so the preference is reset to
				// -1 and no item stays marked as favourite.
				getApp().getPropertyProvider().setProperty(R.string.PREF_FAV_SLEEP_ITEM_ID, mDefault.isChecked() ? rsi.ID : -1L);
			}
		}
	}

	public void btnOk_click(View view) {
		try {
			handleSaveOrUpdate();
			showMessage(getString(R.string.lblDone));
			// The screen closes only after a successful save; on an error it stays open with the
			// entered values.
			finish();
		} catch (Exception e) {
			showError(e);
		}
	}
}

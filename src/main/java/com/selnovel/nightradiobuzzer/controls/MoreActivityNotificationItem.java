/*
 * List row with a button that dismisses one notification entry. On click it stops the
 * PlayerService handed in through onConnect, removes itself with removeMe, and deletes its ID from
 * the visible-notifications preference. The stop and the removal sit in separate try blocks, so a
 * failure while stopping playback still lets the row be removed, and each failure shows as a long
 * toast.
 */
package com.selnovel.nightradiobuzzer.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.selnovel.nightradiobuzzer.N;
import com.selnovel.nightradiobuzzer.free.R;
import com.selnovel.nightradiobuzzer.service.PlayerService;
import com.selnovel.nightradiobuzzer.utils.PropertyProvider;

public class MoreActivityNotificationItem extends MoreActivitySimpleItem implements PlayerService.OnServiceConnectedListener {

	private long mID = 0;
	private Button mButton = null;
	private Context mContext = null;
	private PlayerService mPlayerService;

	public MoreActivityNotificationItem(Context context) {
		super(context);
		init();
	}

	public MoreActivityNotificationItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public long getNotificationID() {
		return mID;
	}

	public void setNotificationID(long ID) {
		mID = ID;
	}

	private void init() {
		mContext = getContext();
		// The button must already be in this view's hierarchy when init runs, since init is called
		// right after the superclass constructor.
		mButton = (Button) findViewById(R.id.button);
		mButton.setOnClickListener(mButtonClickListener);
	}

	private View.OnClickListener mButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				// Until onConnect has been called there is no service, and only the removal
				// happens.
				if (mPlayerService != null) {
					mPlayerService.stop();
				}
			} catch (Exception e) {
				Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			}
			try {
				removeMe();
				handleRemoveIdFromProperties();
			} catch (Exception e) {
				Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
	};

	private void handleRemoveIdFromProperties() {
		PropertyProvider pp = PropertyProvider.getProvider(getContext());
		String sId = pp.getString(mContext.getString(R.string.PREF_VISIBLE_NOTIFICATIONS));
		StringBuilder sb = new StringBuilder();
		// The preference holds IDs joined by ITEM_SEPARATOR; every entry equal to mID is dropped,
		// and entries that don't parse as longs are skipped.
		String[] sIds = sId.split(N.Constants.ITEM_SEPARATOR);
		for (int i = 0; i < sIds.length; i++) {
			try {
				long id = Long.parseLong(sIds[i]);
				if (id != mID) {
					sb.append(id + N.Constants.ITEM_SEPARATOR);
				}
			} catch (Exception e) {
				// noop
			}
		}

		String result = "";
		if (sb.length() > 0) {
			// Cuts the last character, the end of the separator appended after the last kept ID;
			// when no IDs are kept, the stored value becomes empty.
			result = sb.substring(0, sb.length() - 1);
		}

		pp.setProperty(mContext.getString(R.string.PREF_VISIBLE_NOTIFICATIONS), result);
	}

	@Override
	public void onConnect(Object caller, PlayerService service) {
		mPlayerService = service;
	}
}

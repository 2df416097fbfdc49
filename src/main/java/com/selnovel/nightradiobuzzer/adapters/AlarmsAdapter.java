/*
 * Adapts a list of alarms to rows and builds a fresh AlarmListItem for every row instead of
 * reusing convertView. Each row's checkbox clicks go through one inner listener to whatever
 * listener was last set with setCheckBoxLisneter.
 */
package com.selnovel.nightradiobuzzer.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.selnovel.nightradiobuzzer.datamodel.Alarm;
import com.selnovel.nightradiobuzzer.widgets.AlarmListItem;

import java.util.List;

public class AlarmsAdapter extends ArrayAdapter<Alarm> {

	private List<Alarm> mItems;
	private AlarmListItem.OnAlarmCheckBoxClickListener mListener = null;

	public AlarmsAdapter(Context context, List<Alarm> objects) {
		super(context, 0, objects);
		mItems = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Alarm alarm = mItems.get(position);
		AlarmListItem li = new AlarmListItem(getContext());
		li.setCheckBoxClickListener(mAlarmCheckBoxListener);
		li.setAlarm(alarm);
		return li;
	}

	/**
	 * Rows hold this fixed forwarder rather than mListener itself, so a listener that is set or
	 * replaced later also reaches rows already built; when none is set, clicks are dropped.
	 */
	private AlarmListItem.OnAlarmCheckBoxClickListener mAlarmCheckBoxListener = new AlarmListItem.OnAlarmCheckBoxClickListener() {

		@Override
		public void onAlarmCheckBoxClick(long idAlarm, boolean checked) {
			if (mListener != null) {
				mListener.onAlarmCheckBoxClick(idAlarm, checked);
			}
		}
	};

	public void setCheckBoxLisneter(AlarmListItem.OnAlarmCheckBoxClickListener lisneter) {
		mListener = lisneter;
	}
}

/*
 * Binds radio sleep items to list rows that show the label, stream, play minutes and a favourite
 * icon. getView delegates to getViewItem, which inflates a row only when no recycled view is given
 * and caches its child views in a ViewContext tag, so recycled rows skip the lookups. The
 * favourite icon is shown only on the row whose item ID equals mFavId.
 */
package com.selnovel.nightradiobuzzer.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnovel.nightradiobuzzer.datamodel.RadioSleepItem;
import com.selnovel.nightradiobuzzer.free.R;

import java.util.List;

public class RadioItemsAdapter extends ArrayAdapter<RadioSleepItem> {
	private List<RadioSleepItem> mItems;
	private long mFavId;

	public RadioItemsAdapter(Context context, List<RadioSleepItem> objects, long FavId) {
		super(context, 0, objects);
		mItems = objects;
		mFavId = FavId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RadioSleepItem item = mItems.get(position);
		return getViewItem(parent.getContext(), convertView, item);
	}

	private View getViewItem(Context c, View convertView, RadioSleepItem rsi) {
		ViewContext vc;
		if (convertView == null) {
			convertView = (ViewGroup) View.inflate(c, R.layout.listitem_radio, null);
			vc = new ViewContext();
			vc.favorite = (ImageView) convertView.findViewById(R.id.imFavorite);
			vc.label = (TextView) convertView.findViewById(R.id.tvLabel);
			vc.stream = (TextView) convertView.findViewById(R.id.tvStream);
			vc.time = (TextView) convertView.findViewById(R.id.tvTime);
			convertView.setTag(vc);
		} else {
			vc = (ViewContext) convertView.getTag();
		}

		// Visibility is set both ways because a recycled row may still show the icon from a
		// previous item.
		vc.favorite.setVisibility(rsi.ID == mFavId ? View.VISIBLE : View.GONE);
		vc.stream.setText(rsi.Stream);
		vc.label.setText(rsi.Label);
		vc.time.setText(String.valueOf(rsi.Minutes));
		return convertView;
	}

	/**
	 * Only stores the ID; rows show the new mark when they are next bound.
	 */
	public void setFavId(long FavId) {
		mFavId = FavId;
	}

	private static class ViewContext {
		private ImageView favorite;
		private TextView label;
		private TextView stream;
		private TextView time;
	}
}

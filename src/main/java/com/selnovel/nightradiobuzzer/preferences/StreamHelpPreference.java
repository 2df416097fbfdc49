/*
 * Extends the stream-address preference so its edit dialog also offers a drop-down of saved radio
 * streams. At construction the saved streams are loaded from the application's data provider into
 * an adapter. When the dialog view is built, a spinner using that adapter is placed above the text
 * field, and picking an entry copies its URI into the field. With no saved streams the dialog is
 * left unchanged.
 */
package com.selnovel.nightradiobuzzer.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.selnovel.nightradiobuzzer.NBApplication;
import com.selnovel.nightradiobuzzer.datamodel.StreamItem;
import com.selnovel.nightradiobuzzer.utils.DataProvider;

import java.util.List;

public class StreamHelpPreference extends StreamPreference {

    /**
     * Stays null when no streams are saved, which tells onCreateDialogView to leave the dialog
     * alone.
     */
    private ArrayAdapter<StreamItem> mAdapter = null;

    private OnItemSelectedListener mItemSelectedListener = new OnItemSelectedListener() {

	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	    StreamItem si = (StreamItem) parent.getItemAtPosition(position);
	    // Entries with a null or empty URI, such as the blank first entry, leave the typed text
	    // untouched.
	    if (si.URI != null && si.URI.length() > 0) {
		getEditText().setText(si.URI);
	    }
	}

	public void onNothingSelected(AdapterView<?> parent) {}
    };

    public StreamHelpPreference(Context context) {
	super(context);
	initAdapter();
    }

    public StreamHelpPreference(Context context, AttributeSet attrs) {
	super(context, attrs);
	initAdapter();
    }

    public StreamHelpPreference(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
	initAdapter();
    }

    private void initAdapter() {
	DataProvider dp = ((NBApplication) getContext().getApplicationContext()).getDataProvider();
	List<StreamItem> data = dp.getSavedRadioStreams();
	if (data.size() > 0) {
	    StreamItem emptyOne = new StreamItem();
	    // A blank entry at position 0 gives the spinner a neutral starting selection, so its
	    // initial selection does not overwrite the field.
	    data.add(0, emptyOne);
	    mAdapter = new ArrayAdapter<StreamItem>(getContext(), android.R.layout.simple_spinner_item, data);
	    mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
    }

    @Override
    protected View onCreateDialogView() {
	ViewGroup v = (ViewGroup) super.onCreateDialogView();

	if (mAdapter != null) {
	    try {
		// copy container, editText and insert combo box to first position
		ViewGroup sub = (ViewGroup) v.getChildAt(0);
		View vv = sub.getChildAt(0);

		Spinner s = new Spinner(getContext());
		// The spinner borrows the layout params of the field, and the field is re-added after it,
		// so the container ends up holding only these two children in that order.
		s.setLayoutParams(sub.getChildAt(0).getLayoutParams());
		s.setOnItemSelectedListener(mItemSelectedListener);
		s.setAdapter(mAdapter);

		sub.removeAllViews();
		sub.addView(s);
		sub.addView(vv);
	    } catch (Exception e) {
		// On failure the trace is printed and the dialog view is returned as it stands.
		e.printStackTrace();		
	    }
	}
	return v;
    }
}

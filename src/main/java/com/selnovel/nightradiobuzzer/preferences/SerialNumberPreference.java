/*
 * A preference that does nothing when clicked and shows a fixed summary string. Its title is
 * allowed to wrap over several lines by making the title view multi-line with a wrap-content
 * height.
 */
package com.selnovel.nightradiobuzzer.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnovel.nightradiobuzzer.free.R;

public class SerialNumberPreference extends Preference {

    public SerialNumberPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public SerialNumberPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SerialNumberPreference(Context context) {
        super(context);
        init();
    }

    @Override
    protected void onClick() {
        //nothing to do
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View v = super.onCreateView(parent);
        try {
            // Any failure here, such as an id that finds no view, is printed, and the unchanged
            // view is returned.
            TextView tv = (TextView) v.findViewById(getTextViewId());
            tv.setSingleLine(false);

            ViewGroup.LayoutParams lp = tv.getLayoutParams();
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            tv.setLayoutParams(lp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

    private int getTextViewId() {
        try {
            // Reads the platform's internal title id by reflection; 0 is returned if it cannot be
            // read.
            return (Integer) Class.forName("com.android.internal.R$id").getField("title").get(null);
        } catch (Exception e) {
        }
        return 0;
    }

    private void init() {
        setSummary(getContext().getString(R.string.txtSerialNumberSummary));
    }
}

/*
 * Lets the user tick any of the days in the list preference's dialog, and saves the ticks back as
 * the preference value. When the dialog is built, the stored value is parsed into a per-day array,
 * and each label comes from StringUtils.DAYS_REFERENCE_ARRAY. Each click then updates that array's
 * entry. On close, a positive result turns the array back into a string, which change listeners
 * may veto before it is stored.
 */
package com.selnovel.nightradiobuzzer.preferences;

import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.selnovel.nightradiobuzzer.utils.StringUtils;

/**
 * A ListPreference whose dialog ticks any of the seven days, Sunday first. The days are stored in
 * the form StringUtils.convertDaysToPrefString writes.
 */
public class MultiChoiceListPreference extends ListPreference {

    /**
     * One entry per day, 1 ticked and 0 not; null until the dialog is first built, so closing
     * before that stores nothing.
     */
    private short[] mDays = null;

    public MultiChoiceListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onPrepareDialogBuilder(Builder builder) {
        mDays = StringUtils.convertPrefStringToDays(getValue());
        CharSequence[] labels = new CharSequence[StringUtils.DAYS_REFERENCE_ARRAY.length];
        boolean[] checked = new boolean[labels.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = getContext().getString(StringUtils.DAYS_REFERENCE_ARRAY[i]);
            checked[i] = mDays[i] == 1;
        }
        builder.setMultiChoiceItems(labels, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                mDays[which] = (short) (isChecked ? 1 : 0);
            }
        });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult && mDays != null) {
            String value = StringUtils.convertDaysToPrefString(mDays);
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }
}

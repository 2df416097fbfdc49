/*
 * Lists ringtone URIs as choices, plays the one tapped as a preview and saves it only when OK is
 * pressed. The single-choice listener tracks the tapped index and swaps the playing ringtone. The
 * OK listener stops playback and stores the chosen value if the change listener agrees, and
 * onDismiss stops any preview still playing. The summary shows the chosen entry's label.
 */
package com.selnovel.nightradiobuzzer.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.selnovel.nightradiobuzzer.free.R;

/**
 * Ringtone preference
 */
public class RingtonePreference extends ListPreference {

    private int mClickedDialogEntryIndex;
    private String mSavingValue;
    private Ringtone mRingtone;

    public RingtonePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RingtonePreference(Context context) {
        super(context);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // findIndexOfValue gives -1 when the stored value is absent, so no row starts checked and
        // OK saves nothing until a row is tapped.
        mClickedDialogEntryIndex = findIndexOfValue(getValue());
        builder.setSingleChoiceItems(getEntries(), mClickedDialogEntryIndex, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                mClickedDialogEntryIndex = which;
                String v = String.valueOf(getEntryValues()[which]);
                // An entry with an empty value is selected without playing anything.
                if (!TextUtils.isEmpty(v)) {
                    tryStopRingtone();

                    //start selected ringtone
                    mRingtone = RingtoneManager.getRingtone(getContext(), Uri.parse(v));
                    if (mRingtone != null) {
                        mRingtone.play();
                    }
                }
            }
        });
        // No Cancel button is shown; leaving the dialog any other way keeps the old value.
        builder.setNegativeButton(null, null);
        builder.setPositiveButton(getContext().getString(R.string.lblOK), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                tryStopRingtone();
                if (mClickedDialogEntryIndex != -1) {
                    String value = getEntryValues()[mClickedDialogEntryIndex].toString();
                    mSavingValue = value;
                    if (callChangeListener(value)) {
                        setValue(value);
                    }
                    mSavingValue = null;
                }
            }
        });
    }

    private void invalidateSummary() {
        //if you want to update summary
    }

    private void tryStopRingtone() {
        // Only a ringtone that is still playing is stopped and released; one that has finished
        // stays referenced until the next call.
        if (mRingtone != null && mRingtone.isPlaying()) {
            mRingtone.stop();
            mRingtone = null;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        tryStopRingtone();
    }

    @Override
    public CharSequence getSummary() {
        String v = getValue();
        if (!TextUtils.isEmpty(v)) {
            int index = findIndexOfValue(v);
            // An index past the entries array yields an empty summary, and an empty or unknown
            // value falls back to the regular summary.
            if (index > -1) {
                try {
                    return getEntries()[index];
                } catch (Exception e) {
                    return "";
                }
            }
        }
        return super.getSummary();
    }
}

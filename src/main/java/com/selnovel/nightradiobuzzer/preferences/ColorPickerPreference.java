/*
 * Keeps a color as an int preference under this preference's key and edits it through a
 * ColorPicker in the dialog layout. The starting value comes from the stored int, or else from the
 * XML default parsed by Color.parseColor, and falls back to white when neither exists. Binding
 * seeds the picker with that value, and a positive close reads the picker and commits the result.
 */
package com.selnovel.nightradiobuzzer.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.selnovel.nightradiobuzzer.controls.ColorPicker;
import com.selnovel.nightradiobuzzer.free.R;

public class ColorPickerPreference extends DialogPreference {
    private ColorPicker mColorPicker = null;

    private int mColor = Color.WHITE;

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorPickerPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onBindDialogView(View v) {
        ViewGroup parent = (ViewGroup) v;
        mColorPicker = (ColorPicker) parent.findViewById(R.id.colorPicker);
        // The alpha is passed separately, taken from the top byte of the stored int.
        mColorPicker.setColor(mColor, Color.alpha(mColor));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            mColor = mColorPicker.getSelectedColorInt();
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putInt(getKey(), mColor);
            editor.commit();
        }
    }

    public void setColor(int color) {
        if (mColorPicker != null) {
            mColorPicker.setColor(color);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The default attribute must be a string Color.parseColor accepts, such as "#FF0000"; the
        // parsed int also becomes the current color.
        mColor = Color.parseColor(a.getString(index));
        return mColor;
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        mColor = getPersistedInt(defaultValue == null ? Color.WHITE : (Integer) defaultValue);
        setColor(mColor);
    }
}

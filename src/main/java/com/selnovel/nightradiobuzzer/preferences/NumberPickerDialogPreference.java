/*
 * Edits an int preference in a dialog with an EditText, step buttons and jump-to-limit buttons,
 * checking the value against a minimum and maximum read from XML attributes or set through the
 * setters. Binding wires the buttons and loads the stored value from PropertyProvider, falling
 * back to the default. The buttons only rewrite the text, and the field is parsed again on every
 * step. Only a positive click saves, and only when the text is an integer inside the limits; the
 * touch listener adds repeat stepping while Up or Down is held.
 */
package com.selnovel.nightradiobuzzer.preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.selnovel.nightradiobuzzer.N;
import com.selnovel.nightradiobuzzer.free.R;
import com.selnovel.nightradiobuzzer.utils.PropertyProvider;

public class NumberPickerDialogPreference extends DialogPreference {

    /**
     * Attribute names looked up by parseMyAttrs; the limits are read from the app's namespace, the
     * default from the Android one.
     */
    private static final String MAXVALUE = "maxValue";
    private static final String MINVALUE = "minValue";
    private static final String DEFAULT_VALUE = "defaultValue";

    /**
     * Captured once in the constructor from getKey().
     */
    String mKey = null;

    Button mButtonUp = null;
    Button mButtonDown = null;
    Button mButtonMin = null;
    Button mButtonMax = null;
    EditText mNumberPickerValue = null;

    /**
     * Without attributes the limits span the full int range, so any parsed integer passes the
     * range check.
     */
    int mMinValue = Integer.MIN_VALUE;
    int mMaxValue = Integer.MAX_VALUE;
    int mDefaultValue = 0;

    PropertyProvider mPropertyProvider = null;

    long mButtonClickTime = 0L; //when user key down'ed button, this stores time (long press support)
    /**
     * Time of the last repeat step during a long press; reset to 0 when a press starts or ends.
     */
    long mLastFastValueChange = 0L;

    public NumberPickerDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        parseMyAttrs(attrs);

        mPropertyProvider = PropertyProvider.getProvider(context);
        mKey = getKey();
    }

    public NumberPickerDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        parseMyAttrs(attrs);

        mPropertyProvider = PropertyProvider.getProvider(context);
        mKey = getKey();
    }

    private void parseMyAttrs(AttributeSet attrs) {
        try {
            // Missing attributes yield the fallbacks, and a missing default becomes -1, not 0.
            // Exceptions are swallowed, leaving whichever fields were already assigned.
            mMinValue = attrs.getAttributeIntValue(N.Constants.PACKAGE_NAME, MINVALUE, Integer.MIN_VALUE);
            mMaxValue = attrs.getAttributeIntValue(N.Constants.PACKAGE_NAME, MAXVALUE, Integer.MAX_VALUE);
            mDefaultValue = attrs.getAttributeIntValue(N.Constants.ANDROID_XMLNS, DEFAULT_VALUE, -1);
        } catch (Exception e) {
        }
    }

    @Override
    public void setDefaultValue(Object defaultValue) {
        super.setDefaultValue(defaultValue);

        // Only an Integer default replaces the value init falls back to when nothing is stored.
        if (defaultValue instanceof Integer) {
            mDefaultValue = (Integer) defaultValue;
        }
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);

        mButtonUp = (Button) v.findViewById(R.id.btnUp);
        mButtonUp.setOnClickListener(btnUpOnClickListener);
        mButtonUp.setOnTouchListener(btnsOnTouchListener);

        mButtonDown = (Button) v.findViewById(R.id.btnDown);
        mButtonDown.setOnClickListener(btnDownOnClickListener);
        mButtonDown.setOnTouchListener(btnsOnTouchListener);

        mButtonMin = (Button) v.findViewById(R.id.btnMin);
        mButtonMin.setOnClickListener(btnMinOnClickListener);
        mButtonMax = (Button) v.findViewById(R.id.btnMax);
        mButtonMax.setOnClickListener(btnMaxOnClickListener);

        mNumberPickerValue = (EditText) v.findViewById(R.id.etNumberPickerValue);
        init();
    }

    private void init() {
        int value = mPropertyProvider.getInt(mKey, mDefaultValue);
        setNumberPickerValue(value);
    }

    /**
     * Returns null for empty text or for text that does not parse as an int, such as "12a" or a
     * number beyond the int range.
     */
    private Integer getNumberPickerValue() {
        Integer value = null;
        String textValue = mNumberPickerValue.getText().toString();
        if (textValue.length() > 0) { //ensure not empty string
            try {
                value = Integer.parseInt(textValue);
            } catch (Exception e) {
                //nothing to do
            }
        }
        return value;
    }

    private void setNumberPickerValue(Integer value) {
        if (value != null) {
            mNumberPickerValue.setText(String.valueOf(value));
        } else {
            mNumberPickerValue.setText("");
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            handleSaveValue();
        }
    }

    /**
     * Null text saves nothing and shows nothing, and an in-range value is stored. Otherwise a
     * toast lists both limits; for example, with min 0 and max 10, entering 12 triggers it. The
     * returned flag is false whenever nothing was saved.
     */
    private boolean handleSaveValue() {
        Integer value = getNumberPickerValue();
        boolean dismiss = true;
        if (value == null) {
            dismiss = false;
        } else if (value <= mMaxValue && value >= mMinValue) {
            mPropertyProvider.setProperty(mKey, value);
        } else {
            dismiss = false;
            Context context = getContext();
            String msg = String.format("%s %s, %s",
                    context.getString(R.string.txtInvalidInputValues),
                    context.getString(R.string.txtMinValue, mMinValue),
                    context.getString(R.string.txtMaxValue, mMaxValue));
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        }
        return dismiss;
    }

    private void dec() {
        Integer value = getNumberPickerValue();
        if (value != null) {
            value--;
            // A step that would leave the range leaves the field unchanged; with minimum 0 and
            // text 0, the resulting -1 is dropped.
            if (value >= mMinValue) {
                setNumberPickerValue(value);
            }
        }
    }

    private void inc() {
        Integer value = getNumberPickerValue();
        if (value != null) {
            value++;
            if (value <= mMaxValue) {
                setNumberPickerValue(value);
            }
        }
    }

    private void min() {
        setNumberPickerValue(mMinValue);
    }

    private void max() {
        setNumberPickerValue(mMaxValue);
    }

    private View.OnTouchListener btnsOnTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    mButtonClickTime = System.currentTimeMillis();
                    mLastFastValueChange = 0;
                    break;

                case MotionEvent.ACTION_UP:
                    mButtonClickTime = 0;
                    mLastFastValueChange = 0;
                    break;

                case MotionEvent.ACTION_MOVE:
                    long now = System.currentTimeMillis();
                    // For example, if the button is pressed at 1000 ms, a move at 1400 does
                    // nothing, while a move at 1600 steps and records 1600, so the next step needs
                    // a move after 1700. Steps happen only when MOVE events arrive while the
                    // button is held.
                    if ((mButtonClickTime + 500L < now) //at least half of the second elapsed
                            && mLastFastValueChange + 100L < now) { //long press > value change > wait 100ms before next value change
                        if (v == mButtonUp) {
                            inc();
                        }
                        if (v == mButtonDown) {
                            dec();
                        }
                        mLastFastValueChange = now;
                    }
                    break;
            }
            // Returning false leaves the event to the button, so the click listener still runs on
            // release and adds one more step.
            return false;
        }
    };

    private View.OnClickListener btnDownOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dec();
        }
    };

    private View.OnClickListener btnUpOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            inc();
        }
    };

    private View.OnClickListener btnMinOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            min();
        }
    };

    private View.OnClickListener btnMaxOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            max();
        }
    };

    /**
     * The setters change the limits used by later steps and saves; they do not adjust the text
     * already shown.
     */
    public void setMaximum(int maximum) {
        mMaxValue = maximum;
    }

    public void setMinimum(int minimum) {
        mMinValue = minimum;
    }

    public int getMinimum() {
        return mMinValue;
    }

    public int getMaximum() {
        return mMaxValue;
    }
}

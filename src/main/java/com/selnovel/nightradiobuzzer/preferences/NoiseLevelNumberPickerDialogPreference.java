/*
 * Adds a live sound-level readout to the number picker dialog. Each showDialog builds and starts a
 * new SplEngine before the dialog appears, and the engine pushes readings to onValueChange from
 * another thread. Closing the dialog in any way stops the engine and drops it, so a reopened
 * dialog starts a fresh one.
 */
package com.selnovel.nightradiobuzzer.preferences;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.selnovel.nightradiobuzzer.free.R;
import com.splengine.SplEngine;

/**
 * Noise level number picker dialog preference
 */
public class NoiseLevelNumberPickerDialogPreference extends NumberPickerDialogPreference implements SplEngine.OnValueChangeListener {
    private TextView mNoiseLevel = null;
    private SplEngine mEngine;

    public NoiseLevelNumberPickerDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public NoiseLevelNumberPickerDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        mNoiseLevel = (TextView) v.findViewById(R.id.tvNoiseLevelValue);
    }

    @Override
    protected void showDialog(Bundle state) {
        // The engine starts first so readings can arrive as soon as the view is bound.
        startSplEngine();
        super.showDialog(state);
    }

    private void startSplEngine() {
        mEngine = new SplEngine(getContext());
        mEngine.setOnValueChangeListener(this);
        mEngine.setFullNotification(true);
        mEngine.startEngine();
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (mEngine != null) {
            mEngine.stopEngine();
            mEngine = null;
        }
    }

    @Override
    public void onValueChange(double value) {
        //not on main thread
        // A value that comes before the dialog's view is bound is dropped.
        if (mNoiseLevel == null) {
            return;
        }
        // post runs the update on the view's UI thread; formatting uses the default locale with
        // one decimal, so 42.37 shows as "42.4".
        mNoiseLevel.post(new Runnable() {

            @Override
            public void run() {
                String v = String.format("%.1f", value);
                mNoiseLevel.setText(v);
            }
        });
    }
}

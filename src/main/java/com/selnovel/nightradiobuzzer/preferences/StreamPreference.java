/*
 * Text preference for a stream address whose list row, on platform versions newer than FROYO,
 * gains a strip of two buttons under the usual title and summary. getView builds this wrapper for
 * each fresh row: the standard row is nested in a vertical layout, a horizontal strip holding the
 * two buttons is added below it, and a registered listener is handed the buttons to set them up.
 * On older versions the standard row is used and no buttons exist. The edit field is switched to
 * URI input when the custom row is built.
 */
package com.selnovel.nightradiobuzzer.preferences;

import android.content.Context;
import android.os.Build;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.selnovel.nightradiobuzzer.free.R;

public class StreamPreference extends EditTextPreference {

    /**
     * Lets the owner configure the two buttons as soon as they exist.
     */
    public interface OnButtonCreatedListener{
	void onCreateButtonsListenre(Button left, Button right);
    }
    private Button mLeftButton = null;
    private Button mRightButton = null;
    private OnButtonCreatedListener mButtonsListener = null;

    public StreamPreference(Context context) {
	super(context);
    }

    public StreamPreference(Context context, AttributeSet attrs) {
	super(context, attrs);
    }

    public StreamPreference(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
    }

    /**
     * Must be set before the row is first built, because the listener is only called while a fresh
     * row is being created.
     */
    public void setOnButtonCreatedListener(OnButtonCreatedListener listener){
	mButtonsListener = listener;
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
	return (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) ? getViewCustom(convertView, parent) : super.getView(convertView,
		parent);
    }

    private View getViewCustom(View convertView, ViewGroup parent) {
	LinearLayout layout;
	LinearLayout btnLayout;
	View view;
	LinearLayout origPrefView = (LinearLayout) super.getView(convertView, parent);
	if (convertView == null) {
	    try {
		// Both layouts are made with the same class as the standard row through its Context
		// constructor; if that fails the row cannot be built and an IllegalStateException is
		// raised.
		layout = (LinearLayout) origPrefView.getClass().getConstructor(Context.class)
		    .newInstance(getContext());
		view = layout;
		btnLayout = (LinearLayout) origPrefView.getClass().getConstructor(Context.class)
		    .newInstance(getContext());
	    } catch (Exception e) {
		throw new IllegalStateException(e);
	    }

	    layout.setOrientation(LinearLayout.VERTICAL);
	    // The button strip takes the row's layout params and gets gap_mid pixels of padding on the
	    // left and right.
	    btnLayout.setLayoutParams(origPrefView.getLayoutParams());
	    int gap = getContext().getResources().getDimensionPixelSize(R.dimen.gap_mid);
	    btnLayout.setPadding(gap, 0, gap, 0);

	    for (int i = 0; i < 2; i++) {
		Button b = new Button(getContext());
		if (i == 0) {
		    mLeftButton = b;
		} else if (i == 1) {
		    mRightButton = b;
		}
		// With focus turned off the buttons do not take focus from the row but still accept
		// clicks; each has weight 1 and fill width, so the two split the strip equally.
		b.setFocusable(false);
		b.setClickable(true);
		b.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		btnLayout.addView(b);
	    }
	    layout.addView(origPrefView);
	    layout.addView(btnLayout);
	    if(mButtonsListener != null){
		mButtonsListener.onCreateButtonsListenre(mLeftButton,mRightButton);
	    }
	    getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
	} else {
	    // A recycled row is returned as it is; its buttons and the input type were set when it was
	    // first built.
	    view = convertView;
	}
	return view;
    }

    /**
     * Returns null until a custom row has been built, and always on versions up to FROYO.
     */
    public Button getLeftButton() {
	return mLeftButton;
    }

    public Button getRightButton() {
	return mRightButton;
    }

}

/*
 * A list row that inflates a layout holding a label, a spinner and two buttons. Subclasses fetch
 * these widgets through the getters and wire them up, as the radio sleep row does. It follows the
 * same removal contract as the simple row: removeMe forwards this view to the listener given
 * through setParentRemoveListener. showMessage posts a long toast through the content view's
 * message queue.
 */
package com.selnovel.nightradiobuzzer.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selnovel.nightradiobuzzer.free.R;

public class MoreActivitySpinnerItem extends LinearLayout implements RemoveableView {
	
	private Context mContext = null;
	private View mContentView = null;
	
	private Spinner mSpinner = null;
	private Button mButton = null;
	private Button mButton2 = null;
	private OnViewWantsRemove mRemoveListener = null;
	private TextView mLabel = null;
	
	public MoreActivitySpinnerItem(Context context) {
		super(context);
		init(context);
	}
	
	public MoreActivitySpinnerItem(Context context,AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	/**
	 * Has no guard, so each constructor inflates exactly one content view and adds it as a child.
	 */
	private void init(Context context) {
		mContext = context;
		mContentView = View.inflate(mContext, R.layout.moreactivity_simple_spinner_item,null);
		addView(mContentView);
		
		mSpinner = (Spinner)mContentView.findViewById(R.id.spData);
		mButton = (Button)mContentView.findViewById(R.id.button);
		mButton2 = (Button)mContentView.findViewById(R.id.button2);
		mLabel = (TextView)mContentView.findViewById(R.id.tvLabel);
		
	}
	
	public Spinner getContentSpinner() {
		return mSpinner;
	}
	
	public void setButtonClickListener(OnClickListener listener) {
		mButton.setOnClickListener(listener);
	}
	
	public void setButton2ClickListener(OnClickListener listener) {
		mButton2.setOnClickListener(listener);
	}
	
	public void setLabel(CharSequence text) {
		mLabel.setText(text);
	}
	
	@Override
	public void removeMe() {
		mRemoveListener.removeContentView(this);
	}
	
	@Override
	public void setParentRemoveListener(OnViewWantsRemove listener) {
		mRemoveListener = listener;
	}
	
	public Button getContentButton() {
		return mButton;
	}
	
	public Button getContentButton2() {
		return mButton2;
	}
	
	protected TextView getContentLabel() {
		return mLabel;
	}
	
	
	/**
	 * The toast is posted, so callers on background threads, such as the radio sleep worker, can
	 * use this.
	 */
	protected void showMessage(final String msg) {
		mContentView.post(new Runnable(){
			@Override
			public void run() {
				Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
			}
		});
		
	}

}

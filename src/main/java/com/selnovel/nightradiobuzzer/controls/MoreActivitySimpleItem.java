/*
 * A list row that inflates a layout with a main text, a summary text and one button, and passes
 * text and click-listener calls through to those widgets. Removal is delegated: removeMe hands
 * this view to the listener given through setParentRemoveListener, which must be set first.
 * showMessage posts a long toast to the content view, so it can be called from any thread.
 */
package com.selnovel.nightradiobuzzer.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selnovel.nightradiobuzzer.free.R;

public class MoreActivitySimpleItem extends LinearLayout implements RemoveableView {

	private View mContentView = null;
	
	private Context mContext = null;
	
	private TextView mPrimaryText = null;
	private TextView mSummaryText = null;
	private Button mButton = null;
	
	private OnViewWantsRemove mRemoveListener = null;
	
	
	
	public MoreActivitySimpleItem(Context context) {
		super(context);
		init(context);
	}
	
	public MoreActivitySimpleItem(Context context,AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	/**
	 * Inflates without a parent and then adds the result as this layout's only child, so every
	 * widget is found inside mContentView.
	 */
	private void init(Context context) {
		
			mContext = context;
			
			mContentView = View.inflate(mContext, R.layout.moreactivity_simple_item,null);
			
			addView(mContentView);
			
			mPrimaryText = (TextView)mContentView.findViewById(R.id.tvMainText);
			mSummaryText = (TextView)mContentView.findViewById(R.id.tvSummaryText);
			mButton = (Button)mContentView.findViewById(R.id.button);
	}
	
	public void setMainText(CharSequence text) {
		mPrimaryText.setText(text);
	}
	
	public CharSequence getMainText() {
		return mPrimaryText.getText();
	}
	
	public void setSummaryText(CharSequence text) {
		mSummaryText.setText(text);
	}
	
	public CharSequence getSummaryText() {
		return mSummaryText.getText();
	}
	
	public void setButtonText(CharSequence text) {
		mButton.setText(text);
	}
	
	public CharSequence getButtonText() {
		return mButton.getText();
	}
	
	public void setButtonClickListener(OnClickListener listener) {
		mButton.setOnClickListener(listener);
	}
	
	
	
	@Override
	public void removeMe() {
		mRemoveListener.removeContentView(this);
	}
	
	@Override
	public void setParentRemoveListener(OnViewWantsRemove listener) {
		mRemoveListener = listener;
	}
	
	protected Button getContentButton() {
		return mButton;
	}
	
	/**
	 * Posting onto the view's queue shows the toast on the UI thread even when the caller is a
	 * worker thread.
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

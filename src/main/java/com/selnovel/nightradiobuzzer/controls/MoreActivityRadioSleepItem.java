/*
 * A settings row that lets the user pick a sleep duration from the data provider's radio sleep
 * items and start or stop radio playback, with or without a timer. The buttons stay disabled until
 * onConnect supplies the PlayerService, and refreshButtonText then sets their labels on the UI
 * thread. A click hands the work to one background thread, guarded by the static mSleepThread.
 * That thread registers a state listener on the service and then either stops playback or starts
 * the service with a copy of the selected item. On the next state change the listener reports an
 * error or the scheduled start, unregisters itself and refreshes the buttons.
 */
package com.selnovel.nightradiobuzzer.controls;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.selnovel.nightradiobuzzer.MoreActivity;
import com.selnovel.nightradiobuzzer.N;
import com.selnovel.nightradiobuzzer.NBApplication;
import com.selnovel.nightradiobuzzer.datamodel.RadioSleepItem;
import com.selnovel.nightradiobuzzer.free.R;
import com.selnovel.nightradiobuzzer.service.PlayerService;
import com.selnovel.nightradiobuzzer.utils.DataProvider;
import com.selnovel.nightradiobuzzer.utils.MobileSettingsProvider;
import com.selnovel.nightradiobuzzer.utils.PropertyProvider;

import java.util.List;

public class MoreActivityRadioSleepItem extends MoreActivitySpinnerItem  implements PlayerService.OnServiceConnectedListener{
	
	
	/**
	 * Also serves as the init guard: once it is non-null, later init calls do nothing.
	 */
	private MoreActivity mContext = null;
	private DataProvider mDataProvider = null;
	private List<RadioSleepItem> mData = null;
	private ArrayAdapter<RadioSleepItem> mAdapter = null;

	private Spinner mSpinner = null;
	private Button mSleepButton = null;
	private Button mPlayButton = null;
	
	/**
	 * Stays null until onConnect; the label and enable logic check for null, while
	 * onSleepButtonClickImpl relies on it being set.
	 */
	private PlayerService mPlayer;
	private PropertyProvider mPropertyProvider;
	
	public MoreActivityRadioSleepItem(MoreActivity context) {
		super(context);
		init(context);
	}
	
	public MoreActivityRadioSleepItem(MoreActivity context,AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	
	private void init(MoreActivity context) {
		if(mContext == null){
			mContext = context;
			mSpinner = getContentSpinner();
			
			mSleepButton = getContentButton();
			mSleepButton.setOnClickListener(mOnButtonClickListener);
			// Both buttons start disabled because no player service is connected yet;
			// refreshButtonText enables them after onConnect.
			mSleepButton.setEnabled(false);
			
			mPlayButton = getContentButton2();
			mPlayButton.setOnClickListener(mOnButtonClickListener);
			mPlayButton.setEnabled(false);
			
			mDataProvider = ((NBApplication)mContext.getApplicationContext()).getDataProvider();
			mPropertyProvider = ((NBApplication)mContext.getApplicationContext()).getPropertyProvider();
			mData = mDataProvider.getRadioSleepItems();
			// The adapter wraps the provider's list itself, so spinner positions index straight
			// into mData.
			mAdapter = new ArrayAdapter<RadioSleepItem>(getContext(), android.R.layout.simple_spinner_item,mData);
			mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        mSpinner.setAdapter(mAdapter);
	        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					onSpinnerItemSelected(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
	        
	        setLabel(mContext.getString(R.string.lblAutoSleep));
		}
	}
	
	/**
	 * Skipped on an empty list, where the spinner reports INVALID_POSITION (-1) and mData.get
	 * would throw.
	 */
	public void refreshSleepButtonText() {
		if(mData.size() > 0)
			onSpinnerItemSelected(mSpinner.getSelectedItemPosition());
	}
	
	/**
	 * Only updates the text while nothing is playing, since during playback the button shows Stop.
	 * For an item of 30 minutes, the sleep template is formatted with 30 as its argument.
	 */
	public void onSpinnerItemSelected(int position) {
		if(mPlayer != null && !mPlayer.isPlaying()){
			String template = mContext.getString(R.string.lblSleepTemplate);
			mSleepButton.setText(String.format(template, mData.get(position).Minutes));
		}
	}
	
	
	/**
	 * Posted to the spinner so it runs on the UI thread, because it is called from service
	 * callbacks and from the worker thread.
	 */
	private void refreshButtonText() {
		mSpinner.post(new Runnable() {
			
			@Override
			public void run() {
				if(mPlayer != null && mPlayer.isPlaying()){
					mSleepButton.setText(mContext.getString(R.string.lblStop));
					mPlayButton.setText(mContext.getString(R.string.lblStop));
				}else{
					refreshSleepButtonText();
					mPlayButton.setText(mContext.getString(R.string.lblPlay));
				}
				enableButtons(mPlayer != null);
			}
		});
	}
	
	/**
	 * Returns 0 when no list has been loaded.
	 */
	public int getRadioCount(){
		int result = 0;
		if(mData != null){
			result = mData.size();
		}
		return result;
	}
	
	private void onPlayRadio(final boolean useTimer){
		// A click while a worker still runs only disables the buttons; the running worker's own
		// path re-enables them.
		if(mSleepThread == null){
			this.enableButtons(false);
			mSleepThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					try
					{
						onSleepButtonClickImpl(useTimer);
					}
					catch(Exception e)
					{
						// Any failure is shown as a toast, and the buttons are re-enabled so the
						// user can retry.
						MoreActivityRadioSleepItem.this.showMessage(e.getMessage());
						e.printStackTrace();
						enableButtons(true);
					}
					finally
					{
						// Clears the shared guard, also after a failure, so the next click can
						// start a new worker.
						mSleepThread = null;
					}
				}
			},"MoreActivityRadioSleepItem Thread");
			mSleepThread.start();
		}else{
			this.enableButtons(false);	
		}
	}
	
	/**
	 * Static, so the one-worker rule spans every instance of this row, not just this one.
	 */
	private static Thread mSleepThread = null;
	
	private OnClickListener mOnButtonClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The sleep button plays with the timer, and the play button plays without it.
			onPlayRadio(v == mSleepButton);
		}
	};
	
	
	
	/**
	 * Runs on the worker thread and decides whether this click stops playback or starts it.
	 */
	private void onSleepButtonClickImpl(final boolean timer) 
	{
		
		int position = mSpinner.getSelectedItemPosition();
		RadioSleepItem ri = mData.get(position);
		
		try {
			// Works on a clone so that zeroing Minutes below does not change the item shown in the
			// spinner. If cloning fails, the original list item is used and modified.
			ri = (RadioSleepItem)ri.clone();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Zero minutes marks plain playback with no sleep timer.
		if(!timer)
			ri.Minutes = 0;
		
		final RadioSleepItem rsi = ri;
	    // Registered before stop or start so that it catches the resulting state change; it
	    // removes itself after the first change of any kind.
	    PlayerService.OnStateChangeListener stateChange = new PlayerService.OnStateChangeListener() {
			
			@Override
			public void onStateChanged(PlayerService service, int state, Object context) {
				try{
					// STATE_ERROR: context carries the throwable; STATE_STARTED_SLEEP_ITEM: radio
					// scheduled to play
					if(state == PlayerService.STATE_ERROR){
						Throwable t = (Throwable)context;
						showMessage(t.getMessage());	
					}else if(state == PlayerService.STATE_STARTED_SLEEP_ITEM && timer){
						showMessage(mContext.getString(R.string.txtRadioWillPlayNext,rsi.Minutes));
					}
					
					mPlayer.unregisterStateChangeListener(this);
					refreshButtonText();
				}catch(Exception e){
					e.printStackTrace();
					showMessage(e.getMessage());
				}
			}
		};
		mPlayer.registerStateChangeListener(stateChange);
		
		// The same button toggles: if playback is running, this click stops it.
		if(mPlayer.isPlaying()){
			mPlayer.stop();
		}else{			
			try {
				String noMobileDataKey = mContext.getString(R.string.PREF_NO_MOBILE_DATA);
				
				int connectionType = MobileSettingsProvider.getConnectionType(mContext);
				// Defaults to true, so without a stored preference any connection other than Wi-Fi
				// is refused.
				boolean onlyWifi = mPropertyProvider.getBoolean(noMobileDataKey, true);
				
				if(connectionType != ConnectivityManager.TYPE_WIFI && onlyWifi){
					throw new IllegalStateException(mContext.getString(R.string.txtNoWifiConnection));
				}
				
				Intent intent = new Intent(mContext,PlayerService.class);
				// The service gets the (possibly zero-minute) item through the intent extra.
				intent.putExtra(N.Constants.RADIO_SLEEP_ITEM, rsi);
				mContext.startService(intent);
			}catch (IllegalStateException e) {
				// No state change will follow a failed start, so the listener is removed here and
				// the buttons are re-enabled by hand.
				mPlayer.unregisterStateChangeListener(stateChange);
				showMessage(e.getMessage());
				enableButtons(true);
			}catch (Exception e) {
				mPlayer.unregisterStateChangeListener(stateChange);
				String msg = mContext.getString(R.string.errUnableToConnectToServer) + "\n" + e.getMessage();
				showMessage(msg);
				enableButtons(true);
			}
		}
	}
	
	/**
	 * Posted to the button because the worker thread calls this, and views may only be changed on
	 * the UI thread.
	 */
	private void enableButtons(final boolean enabled) {
		mSleepButton.post(new Runnable(){
			@Override
			public void run() {
				mSleepButton.setEnabled(enabled);
				mPlayButton.setEnabled(enabled);
			}
		});
	}

	@Override
	public void onConnect(Object initiator,PlayerService service) {
		mPlayer = service;
		refreshButtonText();
	}
}

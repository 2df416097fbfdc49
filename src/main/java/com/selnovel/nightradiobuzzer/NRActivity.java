/*
 * Base activity that records the screen height, copies the debug preference into NBDebug's Logcat
 * switch, reports itself to NBApplication while resumed and offers toast helpers.
 */
package com.selnovel.nightradiobuzzer;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.selnovel.nightradiobuzzer.free.R;

public class NRActivity extends Activity {

	protected int DISPLAY_HEIGHT = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//init display height
		DISPLAY_HEIGHT = getResources().getDisplayMetrics().heightPixels;
		// Read again each time an activity is created, so a preference change shows up in Logcat
		// output once the next activity opens.
		NBDebug.DEBUG = ((NBApplication)getApplication()).getPropertyProvider().getBoolean(R.string.PREF_DEBUG_WRITE, false);
	}
	
	protected void showError(Exception e)
	{
		showError(e, false);
	}
	
	/**
	 * With withStack, the toast adds a separator and the stack of the thread calling showError. A
	 * null exception shows the generic WEIRD_ERROR text.
	 */
	protected void showError(Exception e, boolean withStack){
		if(e!=null)
		{			
			String msg = withStack ? 
					String.format("%s\n--------\n%s", e.getMessage(), NBDebug.getStackTrace(e)) : 
					e.getMessage();
			Toast.makeText(getBaseContext(), msg , Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(getBaseContext(), N.Errors.WEIRD_ERROR, Toast.LENGTH_LONG).show();		
	}
	
	protected void showMessage(String msg)
	{
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
	
	@Override
	protected void onResume() {		
		super.onResume();
		((NBApplication)this.getApplication()).setCurrentActivity(this);
	}
	
	/**
	 * Cleared before the superclass pause, so the application stops pointing at this activity.
	 */
	@Override
	protected void onPause() {
		((NBApplication)this.getApplication()).setCurrentActivity(null);
		super.onPause();
	}
	
	public NBApplication getApp()
	{
		return (NBApplication)getApplicationContext();
	}

}

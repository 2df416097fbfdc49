/*
 * Base for preference screens, with the same reporting of the resumed activity as NRActivity,
 * toast helpers that can be called from any thread, and a guard around activity launches.
 */
package com.selnovel.nightradiobuzzer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.widget.Toast;

public class NRPreferenceActivity extends PreferenceActivity {

	/**
	 * Posts to the UI thread so background work can report errors. It shows e.toString(), which
	 * includes the exception class, unlike the message-only text in NRActivity.
	 */
	protected void showError(final Exception e) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (e != null)
					Toast.makeText(getBaseContext(), e.toString(),Toast.LENGTH_LONG)
							.show();
				else
					Toast.makeText(getBaseContext(),
							N.Errors.WEIRD_ERROR,Toast.LENGTH_LONG)
							.show();				
			}
		});		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	protected void showMessage(final String msg) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(getBaseContext(),msg, Toast.LENGTH_LONG).show();
			}
		});		
	}

	@Override
	protected void onResume() {
		super.onResume();
		((NBApplication) this.getApplication()).setCurrentActivity(this);
	}

	/**
	 * Cleared before the superclass pause, mirroring onResume.
	 */
	@Override
	protected void onPause() {
		((NBApplication) this.getApplication()).setCurrentActivity(null);
		super.onPause();
	}
	
	/**
	 * When no activity can handle the intent, its message is shown as a toast instead of the
	 * exception leaving this call.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode,
			Bundle options) {
		try
		{
			super.startActivityForResult(intent, requestCode, options);
		}
		catch (ActivityNotFoundException anfe)
		{
			Toast.makeText(this, anfe.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

}

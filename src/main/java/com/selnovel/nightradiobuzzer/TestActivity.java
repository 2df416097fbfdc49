/*
 * Activity whose three button handlers each run a separate action inside a try block and report
 * any exception's message as a short toast.
 */
package com.selnovel.nightradiobuzzer;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.selnovel.nightradiobuzzer.free.R;

public class TestActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.testactivity);
	}

	public void click1Impl() {
		// A MAIN intent in the HOME category brings the launcher forward; NEW_TASK is set so that
		// it starts in its own task.
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(startMain);
	}

	public void click2Impl() {
		WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
		// Turns Wi-Fi on through WifiManager, then confirms with a toast.
		wifi.setWifiEnabled(true);
		showMessage("Enabled");
	}

	public void click3Impl() {
	}

	public void onBtn1Click(View v) {
		try {
			click1Impl();
		} catch (Exception e) {
			showMessage(e);
		}
	}

	public void onBtn2Click(View v) {
		try {
			click2Impl();
		} catch (Exception e) {
			showMessage(e);
		}
	}

	public void onBtn3Click(View v) {
		try {
			click3Impl();
		} catch (Exception e) {
			showMessage(e);
		}
	}

	public void showMessage(String t) {
		Toast.makeText(this, t, Toast.LENGTH_SHORT).show();
	}

	public void showMessage(Throwable t) {
		// Shows only the exception's message, not its type.
		Toast.makeText(this, t.getMessage(), Toast.LENGTH_SHORT).show();
	}

}

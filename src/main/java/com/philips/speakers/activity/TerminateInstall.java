/*
 * Progress page shown while setup finishes. It fills the home Wi-Fi placeholder, asks WifiService
 * to connect using that name, and starts a worker thread. The thread shows five tip strings in
 * turn with fixed pauses (45 seconds in all) and then opens SpeakerConnect with both names. The
 * label updates and the final start are posted through a Handler to the UI thread. Back is
 * consumed, and the page closes only when SpeakerConnect broadcasts the finish action.
 */
package com.philips.speakers.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import com.philips.airstudio.R;
import com.philips.speakers.service.WifiService;

public class TerminateInstall extends TemplateActivity implements Runnable {

	private static final boolean QUICK_INSTALL = false;
	
	/**
	 * TIPS[i] is shown for DELAY_MILLIS[i]; the loop indexes both by TIPS.length, so the arrays
	 * must keep the same length.
	 */
	private static final int[] TIPS = { R.string.hifi_terminate_starting_setup, R.string.hifi_terminate_applying_settings,
			R.string.hifi_terminate_restarting_speakers, R.string.hifi_terminate_connecting, R.string.hifi_terminate_waiting_connect };

	/**
	 * The delays add up to 11000 + 9000 + 9000 + 8000 + 8000 = 45000 ms before SpeakerConnect
	 * opens.
	 */
	private static final long[] DELAY_MILLIS = { 11000, 9000, 9000, 8000, 8000 };

	private TextView mTipLabel;
	/**
	 * Created in a field initializer on the thread that builds the activity, so its posts run on
	 * the UI thread.
	 */
	private final Handler mHandler = new Handler();

	private WifiService mWifiService;

	private String speakerName;

	private String homeWiFiName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.e("TemplateActivity", "TerminateInstall >> onCreate ..");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hifi_terminate_install);

		homeWiFiName = getIntent().getStringExtra("HomeWiFiName");
		TextView topLabel = (TextView) findViewById(R.id.hifi_terminate_top_label);
		Log.e("TemplateActivity", "Home Wi-Fi Name >>>> " + homeWiFiName);
		// The HomeWiFiName extra is required here, because String.replace throws on a null
		// replacement.
		topLabel.setText(topLabel.getText().toString().replace("#HomeWiFi#", homeWiFiName));
		mTipLabel = (TextView) findViewById(R.id.hifi_terminate_setup_label);
		mWifiService = new WifiService(getAppApplication());
		mWifiService.connectToSpeaker(homeWiFiName);

		// The sleeps run on this separate thread so the UI thread stays responsive.
		new Thread(this).start();
	}

	@Override
	public void run() {
		searchSpeaker();

		for (int i = 0; i < TIPS.length; i++) {
			// The anonymous Runnable needs a final copy of the loop index.
			final int index = i;
			try {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mTipLabel.setText(TIPS[index]);
					}
				});
				Thread.sleep(DELAY_MILLIS[i]);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// This page is not finished here; it stays under SpeakerConnect until that page's finish
		// broadcast arrives.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				Log.e("TemplateActivity", "Start Activity >> SpeakerConnect ..");
				
				Intent intent = new Intent(TerminateInstall.this, SpeakerConnect.class);
				intent.putExtra("SpeakerName", speakerName);
				intent.putExtra("HomeWiFiName", homeWiFiName);
				startActivity(intent);
				
			
			}
			
		});
	}

	private void searchSpeaker() {
		Intent intent = getIntent();
		// Read on the worker thread before the tips start, so it is set before the final post uses
		// it.
		speakerName = intent.getStringExtra("SpeakerName");
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

		} else {
			return super.onKeyUp(keyCode, event);
		}
		return true;
	}

}

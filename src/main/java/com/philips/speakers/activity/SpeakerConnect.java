/*
 * Final setup page: it shows a tip built from the home Wi-Fi name passed in the intent. Tapping
 * the rock button or the tick view stores a setup-done flag in FileDB. It then broadcasts the
 * finish action that closes every open TemplateActivity and opens TabActivity. The Back key is
 * consumed, so the page can only be left through those two views.
 */
package com.philips.speakers.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.philips.airstudio.R;
import com.philips.airstudio.TabActivity;
import com.philips.simplyshare.db.FileDB;

public class SpeakerConnect extends TemplateActivity implements View.OnClickListener {

	private Button mRockButton;

	private TextView mSetupDoneTip;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.hifi_speaker_connect);
		initComponent();

		String homeWiFiName = getIntent().getStringExtra("HomeWiFiName");
		// The name fills the format argument of the string resource; a missing extra is formatted
		// as the text "null".
		String connectTip = getString(R.string.hifi_setup_done_tip, homeWiFiName);
		mSetupDoneTip.setText(connectTip);
	}

	private void initComponent() {
		mRockButton = (Button) findViewById(R.id.hifi_rock_n_roll);
		mSetupDoneTip = (TextView) findViewById(R.id.hifi_setup_done_tip);

		mRockButton.setOnClickListener(this);
		findViewById(R.id.hifi_speaker_tick).setOnClickListener(this);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back returns true without acting, so the page stays open instead of going back into
		// earlier setup steps.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

		} else {
			return super.onKeyUp(keyCode, event);
		}
		return true;
	}

	

	@Override
	public void onClick(View v) {
		// TemplateActivity points the LED icon's listener at this, which resolves to this
		// override, so that id is handed back to the base handler that opens LEDExplanation.
		if(v.getId() == R.id.hifi_led_ico){
			super.onClick(v);
			return;
		}
		
		// FileDB is initialized with a context before getInstance() is used.
		FileDB.init(this);
		FileDB.getInstance().saveFlagPass("SpeakerSetup.db", true);
		// Every TemplateActivity registers for this action and finishes on it, so earlier setup
		// pages such as TerminateInstall close here.
		sendBroadcast(new Intent("com.philips.speakers.activity.action.finishOtherActivity"));
		
		Intent intent = new Intent(this, TabActivity.class);
		intent.putExtra("NeedRefresh", true);
		intent.putExtra("seek_help", true);
		startActivity(intent);
		finish();
	}
}

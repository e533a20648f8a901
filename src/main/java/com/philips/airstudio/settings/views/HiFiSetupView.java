/*
 * Builds, in code, a centred column with the HiFi setup label and one button. Pressing the button
 * hands off to the controller's setupHiFi, and the view keeps no other state.
 */
package com.philips.airstudio.settings.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.philips.airstudio.R;
import com.philips.airstudio.settings.interfaces.SettingsController;
import com.philips.simplyshare.util.ComputeTool;

public class HiFiSetupView extends LinearLayout {
	
	private Context mContext;
	
	private SettingsController mController;
	
	private boolean isPad;

	public HiFiSetupView(SettingsController controller,Context context) {
		super(context);
		mController = controller;
		mContext = context;
		isPad = ComputeTool.isPad(mContext);
		initComponent();
	}
	
	private void initComponent() {
		this.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		this.setOrientation(LinearLayout.VERTICAL);
		this.setGravity(Gravity.CENTER);
		TextView label = new TextView(mContext);
		Button okBtn = new Button(mContext);
		label.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		label.setGravity(Gravity.CENTER);
		label.setText(R.string.settings_hifi_label);
		// The width of 120 and the 10-pixel top and bottom margins are raw pixels, not dip, so the
		// button's physical size changes with screen density.
		LayoutParams buttonParms = new LayoutParams(120, LayoutParams.WRAP_CONTENT);
		buttonParms.setMargins(0, 10, 0, 10);
		okBtn.setLayoutParams(buttonParms);
		// setTextSize with a plain float uses sp, which gives 20 sp on tablets and 18 sp on
		// phones.
		okBtn.setTextSize(isPad ? 20 : 18);
		okBtn.setTextColor(Color.WHITE);
		okBtn.setText(R.string.settings_hifi_okbtn);
		okBtn.setBackgroundResource(R.drawable.settings_btn);
		okBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mController.setupHiFi();	
			}
		});
		this.addView(label);
		this.addView(okBtn);
	}

}

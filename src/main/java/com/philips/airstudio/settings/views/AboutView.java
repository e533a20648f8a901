/*
 * Builds, in code rather than from a layout, a centred vertical column with the app version label,
 * a fixed 30-pixel gap and an OK button. Its only outward call is the OK click, which asks the
 * controller to switch back to the settings menu.
 */
package com.philips.airstudio.settings.views;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.philips.airstudio.R;
import com.philips.airstudio.settings.interfaces.SettingsController;
import com.philips.simplyshare.util.ComputeTool;

public class AboutView extends LinearLayout {
	
	// the context.
	private Context mContext;
	
	// the settings controller.
	private SettingsController mController;

	public AboutView(SettingsController controller, Context context) {
		super(context);
		mController = controller;
		mContext = context;
		this.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		this.setOrientation(LinearLayout.VERTICAL);
		this.setGravity(Gravity.CENTER);
		initComponent();
	}
	
	private void initComponent() {
		
		TextView versionLabel = new TextView(mContext);
		View spaceHolder = new View(mContext);
		Button okBtn = new Button(mContext);
		
		versionLabel.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		versionLabel.setGravity(Gravity.CENTER);
		versionLabel.setTextColor(Color.WHITE);
		versionLabel.setText(mContext.getText(R.string.settings_about_version)+ComputeTool.getAppVersion(mContext));
		
		spaceHolder.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 30));
		
		// The size is given in dip and converted, so the button is 120 by 50 dip at any screen
		// density, and its text size of 20 is in sp.
		okBtn.setLayoutParams(new LayoutParams((int)ComputeTool.dip2px(mContext,120), (int)ComputeTool.dip2px(mContext,50)));
		okBtn.setBackgroundResource(R.drawable.settings_btn);
		okBtn.setText(R.string.button_ok);
		okBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		okBtn.setTextColor(Color.WHITE);
		// INVISIBLE rather than GONE keeps the button's space, so on tablets the version label
		// stays at the same height while the button cannot be seen or pressed.
		okBtn.setVisibility(ComputeTool.isPad(mContext)?View.INVISIBLE:View.VISIBLE);
		okBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mController.toMenuView();
			}
		});
		
		this.addView(versionLabel);
		this.addView(spaceHolder);
		this.addView(okBtn);
	}
}

/*
 * Shows an explanation page inside the shared header template and puts a close button in the
 * header's right slot. Tapping the button closes the page with a slide-out-downward animation.
 */
package com.philips.speakers.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.philips.airstudio.R;

public class LEDExplanation extends TemplateActivity {

	private Button mCloseBtn;
	
	private TextView mBottomLabel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// This must run before setTitle and addRightView, because the template's setContentView is
		// what finds headerItem; both later calls go through that header.
		setContentView(R.layout.hifi_led_explanation);
		super.setTitle(getString(R.string.hifi_led_title));
		initComponent();
	}
	
	private void initComponent(){
		mCloseBtn = new Button(this);
		
		LinearLayout.LayoutParams btnLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		mBottomLabel = (TextView) findViewById(R.id.hifi_led_bottom_label);
		mCloseBtn.setLayoutParams(btnLayoutParams);
		mCloseBtn.setBackgroundResource(R.drawable.settings_btn_close);

		
		// The base addRightView only adds views when hasNextButton() is false, which is the
		// inherited default here, so the button does appear.
		super.addRightView(mCloseBtn);
		
		mCloseBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
	}

	@Override
	public void finish() {
		super.finish();
		
		// The exit animation is set after super.finish() so it applies to this page closing; it
		// mirrors the push_top_in entry used when TemplateActivity opens this page.
		overridePendingTransition(R.anim.stay, R.anim.push_bottom_out);
	}
}

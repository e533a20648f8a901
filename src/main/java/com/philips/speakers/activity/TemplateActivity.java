/*
 * Base activity for setup pages. It locks orientation (landscape on a pad, portrait otherwise) and
 * registers a receiver that finishes the page on the shared finish action. Every setContentView
 * overload funnels into the two-argument one, which swaps in page_template_main, places the given
 * view in its content container and exposes the header. The one-argument overload also routes the
 * LED icon to onClick, which opens LEDExplanation. A Next button is added only when a subclass
 * overrides hasNextButton, and its clicks are forwarded to onClickNextBtnListener.
 */
package com.philips.speakers.activity;

import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.philips.airstudio.R;
import com.philips.simplyshare.SimplyshareApplication;
import com.philips.simplyshare.util.ComputeTool;
import com.philips.speakers.item.ItemHeader;

/**
 * Base Activity that wraps its content in the common page template with a header.
 */
public class TemplateActivity extends ActivityGroup implements View.OnClickListener {
	/**
	 * Both fields stay null until setContentView runs, so setTitle, addRightView and addLeftView
	 * must come after it.
	 */
	protected ViewGroup contentContainer;
	protected ItemHeader headerItem;

	public static final String TAG = "TemplateActivity";
	/**
	 * When null, Next button clicks are ignored.
	 */
	protected OnClickNextBtnListener onClickNextBtnListener = null;

	/**
	 * Any broadcast with the finish action, such as the one sent from SpeakerConnect, closes this
	 * page.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
			
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(ComputeTool.isPad(this)){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		IntentFilter filter = new IntentFilter("com.philips.speakers.activity.action.finishOtherActivity");
		// Registered here and unregistered in onDestroy, so each instance holds one registration
		// for its lifetime.
		registerReceiver(receiver, filter);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		// The template becomes the real content, and the given view becomes a child of its content
		// container.
		super.setContentView(R.layout.page_template_main);
		headerItem = (ItemHeader) findViewById(R.id.TemplateMain_header);
		contentContainer = (ViewGroup) findViewById(R.id.TemplateMain_contentContainer);
		if (params == null) {
			contentContainer.addView(view);
		} else {
			contentContainer.addView(view, params);
		}
		// The header exists only after the template is set, so the Next button is added last.
		if (hasNextButton()) {
			addNextButton();
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(layoutResID, null);
		// The layout is inflated with no parent, then passed to the one-argument overload so the
		// LED icon is also hooked.
		setContentView(view);
	}

	@Override
	public void setContentView(View view) {
		setContentView(view, null);
		
		ImageView ledIcon = (ImageView) findViewById(R.id.hifi_led_ico);
		// Layouts without an LED icon return null here and get no listener.
		if(ledIcon != null)
			ledIcon.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(this, LEDExplanation.class);
		startActivity(intent);
		overridePendingTransition(R.anim.push_top_in, R.anim.stay);
	}

	protected void addNextButton() {
		Button nextButton = new Button(this);
		nextButton.setText(getString(R.string.next_label));
		// Once this button is in place, addRightView refuses any other right-side view, because
		// hasNextButton() is true.
		headerItem.addRightView(nextButton);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onClickNextBtnListener != null) {
					onClickNextBtnListener.onNextBtnClick(TemplateActivity.this);
				}
			}
		});
	}

	protected SimplyshareApplication getAppApplication() {
		return (SimplyshareApplication) getApplication();
	}

	protected boolean hasNextButton() {
		// Default is no Next button; subclasses return true to get one.
		return false;
	}

	protected void setTitle(String title) {
		headerItem.setTitle(title);
	}

	protected void addRightView(View view) {
		if (!hasNextButton()) {
			headerItem.addRightView(view);
		}
	}

	protected void addLeftView(View view) {
		headerItem.addLeftView(view);
	}

	public void setOnClickNextBtnListener(OnClickNextBtnListener onClickNextBtnListener) {
		this.onClickNextBtnListener = onClickNextBtnListener;
	}

	public static interface OnClickNextBtnListener {
		public void onNextBtnClick(TemplateActivity ac);
	}

	@Override
	protected void onDestroy() {
		// The receiver is removed before the superclass teardown, matching the registration in
		// onCreate.
		unregisterReceiver(receiver);
		
		super.onDestroy();
	}

	@Override
	public void finish(){
		Log.e(TAG, "TemplateActivity on finish ...");
		
		super.finish();
	}
}

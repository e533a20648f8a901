/*
 * Help page for a speaker that cannot be found. A menu of buttons is built from a string array,
 * and each of the first three buttons swaps a matching help view into a FrameLayout. All views are
 * inflated once, and addView is the single place that swaps the frame's child and records it in
 * currentView. Back returns from a help view to the menu, or closes the page when the menu is
 * shown. The setup button returns to ActivitySetupPage4.
 */
package com.philips.speakers.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.philips.airstudio.R;

public class SpeakerNotFoundHelp extends TemplateActivity implements View.OnClickListener {

	//These won't change
	private ViewGroup mMenuView;
	private LayoutInflater mInflater;
	private Button mSetupButton;
	
	//These two will change accordingly
	private ViewGroup mGlobalView;
	/**
	 * Compared against mMenuView in onKeyUp to decide between leaving the page and going back to
	 * the menu.
	 */
	private View currentView;

	private ViewGroup mWiFiNetworkView;

	private ViewGroup mWrongPasswordView;

	private ViewGroup mSpeakerOutOfRangeView;
	
	/**
	 * Menu buttons get ids of this value plus their index, and onClick subtracts it to recover the
	 * index. For example, with a value of 1000, the third button has id 1002 and maps to case 2.
	 * The value is fixed once per class load.
	 */
	private static final int BUTTON_ID_PREFIX  = (int) System.currentTimeMillis();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initComponent builds mGlobalView, which setContentView needs next.
		initComponent();

		currentView = mMenuView;
		// This goes through the one-argument override, so the frame is wrapped in the
		// TemplateActivity page template.
		setContentView(mGlobalView);
	}

	private void initComponent() {
		mGlobalView = new FrameLayout(this);
		mGlobalView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		mInflater = getLayoutInflater();

		// Inflated with no parent so each view can be attached to and detached from mGlobalView
		// freely.
		mMenuView = (ViewGroup) mInflater.inflate(R.layout.hifi_speaker_not_found_help_menu, null);

		mWiFiNetworkView = (ViewGroup) mInflater.inflate(R.layout.hifi_speaker_not_found_help_wifi_network, null);
		mWrongPasswordView = (ViewGroup) mInflater.inflate(R.layout.hifi_speaker_not_found_help_wrong_password, null);
		mSpeakerOutOfRangeView = (ViewGroup) mInflater.inflate(R.layout.hifi_speaker_not_found_help_out_of_range, null);

		mSetupButton = (Button) mMenuView.findViewById(R.id.setup);

		addMenuButtons();

		setListeners();
		
		addView(mMenuView);
	}

	private void addMenuButtons() {

		ViewGroup menuContainer = (ViewGroup) mMenuView.findViewById(R.id.menu_container);
		// Only indexes 0 to 2 have a view in onClick; any later entry still gets a button, but a
		// click on it returns without a change.
		String[] menuList = getResources().getStringArray(R.array.hifi_speaker_not_found_help_menu);
		Button button;
		for (int i = 0; i < menuList.length; i++) {
			button = new Button(this);
			button.setId(BUTTON_ID_PREFIX + i);
			button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			button.setGravity(Gravity.CENTER);
			button.setBackgroundResource(R.drawable.btn_corner);
			button.setTextColor(Color.BLACK);
			button.setText(menuList[i]);
			button.setOnClickListener(this);
			menuContainer.addView(button);
		}
	}

	private void setListeners() {
		
		mSetupButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SpeakerNotFoundHelp.this, ActivitySetupPage4.class);
				// CLEAR_TOP closes activities stacked above an existing ActivitySetupPage4 and
				// brings it back, and this page then finishes itself.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				finish();
			}
			
		});

		
		
	}

	@Override
	public void onClick(View v) {
		
		// Any id outside the menu range, such as the setup button's, hits default and leaves the
		// current view shown.
		switch(v.getId() - BUTTON_ID_PREFIX){
		case 0:
			currentView = mWiFiNetworkView;
			break;
		case 1:
			currentView =mWrongPasswordView;
			break;
		case 2:
			currentView = mSpeakerOutOfRangeView;
			break;
		default:
			return;
		}
		
		mGlobalView.removeAllViews();
		addView(currentView);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Both branches consume the key by returning true below.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(currentView == mMenuView)
				finish();
			else{
				mGlobalView.removeAllViews();
				addView(mMenuView);
			}	
		} else {
			return super.onKeyUp(keyCode, event);
		}
		return true;
	}
	
	@Override
	public void setContentView(View view) {
		super.setContentView(view);
	}
	
	/**
	 * All view swaps pass through here, which keeps currentView matching the frame's single child.
	 */
	private void addView(View view){
		
		currentView = view;

		mGlobalView.removeAllViews();
		// The frame's own layout params, set to MATCH_PARENT both ways in initComponent, are
		// reused so each child fills the frame.
		mGlobalView.addView(view, mGlobalView.getLayoutParams());
	}

}

/*
 * Introduction screen built around a HelpView that receives this activity's touch events. The skip
 * listener finishes the screen when the result is 0. For any other result it reads the
 * speaker-setup flag from FileDB and the help-shown count from preferences. While the count is
 * below 5 and setup isn't done, it opens ActivitySetupPage2; otherwise the parent TabActivity
 * starts control loading and switches view. The back key is consumed.
 */
package com.philips.simplyshare;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.philips.airstudio.TabActivity;
import com.philips.simplyshare.db.FileDB;
import com.philips.simplyshare.util.ComputeTool;
import com.philips.simplyshare.view.HelpView;
import com.philips.speakers.activity.ActivitySetupPage2;

public class IntroductionActivity extends Activity {

	private static final String TAG = "IntroductionActivity";
	
	private HelpView hv;
	private static final int SLEEP_TIME = 1500;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The orientation is requested both before and after super.onCreate, using the same pad or
		// phone rule.
		if (ComputeTool.isPad(this)){
			Log.i(TAG, "onCreate>>>>setRequestedOrientation SCREEN_ORIENTATION_LANDSCAPE");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
		} else {
			Log.i(TAG, "onCreate>>>>setRequestedOrientation SCREEN_ORIENTATION_PORTRAIT");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
		}
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (ComputeTool.isPad(this)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
		}
		
		// Must run before the skip listener calls FileDB.getInstance().
		FileDB.init(this);
		
		hv = new HelpView(this);
		hv.setSkipListenter(new HelpView.SkipListenter() {
			@Override
			public void onClick(View v, int result) {
				if (result == 0) {
					finish();
				} else {
					TabActivity ta = (TabActivity) getParent();
					// A missing flag counts as false, meaning setup not done.
					boolean isSpeakerSetup = FileDB.getInstance().isFlagPassed("isSetting.db", false);
					int t = getSharedPreferences(Constant.VERSION_SHOWHELP, 0).getInt(Constant.SHOW_TIME, 0);
					// Example: t = 3 with no setup opens the setup page, while t = 5 goes to the
					// main view even without setup.
					if (t < Constant.MAX_SHOW_HELP_TIMES && !isSpeakerSetup){
						Intent intent = new Intent(IntroductionActivity.this, ActivitySetupPage2.class);
						startActivity(intent);
					} else {
						// Control loading is started before switching, both through the parent,
						// which must be a TabActivity.
						ta.startControlLoading();
						ta.changeSimplyShare(true);
					}
				}
			}
		});
		hv.setCloseListener(new HelpView.CloseListener() {
			@Override
			public void onClick(View v) {
			}
		});
		setContentView(hv);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Forwards every activity-level touch to the HelpView and still returns the default
		// result.
		hv.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.i(TAG, "onKeyUp~~");
		// Back returns false without calling super, so onKeyUp never runs its default back
		// handling. Every other key goes to super.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			Log.i(TAG, "CANCELED~~");
		} else 
			return super.onKeyUp(keyCode, event);
		return false;
	}
	
}

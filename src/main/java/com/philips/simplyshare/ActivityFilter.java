/*
 * Forwards whatever intent launched it to MainActivity and then ends the process. A clone of the
 * launching intent is retargeted at MainActivity, kept in the public static field intent and
 * started. If the Twonky SDK is loaded, the beam info from the original intent is only logged,
 * then the activity finishes and TwonkyManager shuts down. System.exit(0) follows in every case.
 */
package com.philips.simplyshare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.philips.twonky.TwonkyManager;
import com.pv.beam.BeamInfo;
import com.pv.twonkysdk.TwonkySDK;

public class ActivityFilter extends Activity{

    public static final String TAG = "ActivityFilter";

    public static Intent intent;
    private BeamInfo mBeamInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	Log.i(TAG, "onCreate~~~~");
	// The clone lets the flag and class changes below leave getIntent() untouched, since
	// getBeamInfo still reads the original intent.
	ActivityFilter.intent = (Intent) getIntent().clone();
	// setFlags replaces every flag with SINGLE_TOP. A MainActivity already on top of its task then
	// gets onNewIntent instead of a second instance.
	ActivityFilter.intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	ActivityFilter.intent.setClass(this, MainActivity.class);
	startActivity(ActivityFilter.intent);
	if (TwonkySDK.isLoaded()) {
	    mBeamInfo = TwonkySDK.browse.getBeamInfo(getIntent());
	    if (mBeamInfo != null) {
		Log.i(TAG, "mBeamInfo>>>" + mBeamInfo.getUris());
	    } else {
		Log.i(TAG, "mBeamInfo>>>NULL");
	    }
	    finish();
	    TwonkyManager.getInstance().shutDown();
	}
	// This runs whether or not the SDK was loaded, so the process ends right after MainActivity is
	// asked to start.
	System.exit(0);
    }

    @Override
    protected void onStart() {
	Log.i(TAG, "onStart~~~~");
	super.onStart();
    }

    @Override
    protected void onRestart() {
	Log.i(TAG, "onRestart~~~~");
	super.onRestart();
    }

    @Override
    protected void onResume() {
	Log.i(TAG, "onResume~~~~");
	super.onResume();
    }

    @Override
    protected void onPause() {
	Log.i(TAG, "onPause~~~~");
	super.onPause();
    }

    @Override
    protected void onStop() {
	Log.i(TAG, "onStop~~~~");
	super.onStop();
    }

    @Override
    protected void onDestroy() {
	Log.i(TAG, "onDestroy~~~~");
	super.onDestroy();
    }
}

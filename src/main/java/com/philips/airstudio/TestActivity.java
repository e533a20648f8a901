/*
 * Activity that only shows the test_main layout when created; it keeps no state.
 */
package com.philips.airstudio;

import android.app.Activity;
import android.os.Bundle;

public class TestActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_main);
	}
	
}

/*
 * Shows, in a WebView, the URL passed in the TerminateInstall extra and turns page events into
 * navigation. A full-screen LoadingView covers the page until load progress passes 90. Each link
 * navigation shows a ProgressDialog overlay with a 5-second timer; if the overlay is still up when
 * the timer fires, the activity opens TerminateInstall. A finished URL containing "20=1" after its
 * first character opens TerminateInstall and finishes; one containing "20=2" just finishes. Errors
 * on other URLs finish with result code 1. Every activity started here inherits the SpeakerName
 * and HomeWiFiName extras.
 */
package com.philips.speakers.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.philips.airstudio.R;
import com.philips.myremote.LoadingView;
import com.philips.myremote.WebView;

import java.util.Timer;
import java.util.TimerTask;

public class BrowserActivity extends Activity {
	private WebView mWebView;
	/**
	 * Set in onDestroy so a late error callback does not set a result or finish again.
	 */
	private boolean isDestroyed;
	private boolean isScale = false;
	/**
	 * The start URL; navigations are compared with it to choose the zoom level.
	 */
	private String url;
	private static final String TAG = "BrowserActivity";
	private ProgressDialog mProgressDialog;
	private LoadingView mLoadingView;
	private static final boolean isHandle20Equals1 = true;
	private boolean isLoad = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hifi_browser);
		// Read before initComponent, which applies FAR zoom when it is set.
		isScale = getIntent().getBooleanExtra("webview_scale", false);
		initComponent();
		url = getIntent().getStringExtra("TerminateInstall");
		Log.e("URL", url);
		mWebView.loadUrl(url);

		// The loading view is added first, so the progress overlay, added second, sits above it.
		getWindow().addContentView(mLoadingView,
				mLoadingView.getLayoutParams());
		getWindow().addContentView(mProgressDialog,
				mProgressDialog.getLayoutParams());
	}

	private void initComponent() {
		mWebView = (WebView) findViewById(R.id.hifi_webview);
		mLoadingView = new LoadingView(this);
		mLoadingView.setBackgroundColor(getResources().getColor(R.color.brown));
		mLoadingView.setIndeterminateDrawable(R.drawable.loading_progress);
		mLoadingView.show();

		WebSettings set = mWebView.getSettings();
		set.setJavaScriptEnabled(true);
		set.setUseWideViewPort(true);
		set.setSupportZoom(false);
		set.setBuiltInZoomControls(false);
		set.setLoadWithOverviewMode(true);

		if (isScale) {
			mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		}

		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.setWebChromeClient(new WebChromeClient() {

					@Override
					public void onProgressChanged(android.webkit.WebView view, int newProgress) {
						// The full-screen cover is removed once progress passes 90, not at 100.
						if (newProgress > 90) {
							mLoadingView.dismiss();
						}
						super.onProgressChanged(view, newProgress);
					}

					@Override
					public void onConsoleMessage(String message, int lineNumber,
							String sourceID) {
						super.onConsoleMessage(message, lineNumber, sourceID);
						Log.e("console",message);
					}

		});

		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
				Log.e(TAG, "shouldOverrideUrlLoading");
				// WebView does not call this for the initial loadUrl, so the overlay and its
				// timeout start only with link navigations.
				if (mProgressDialog != null && !mProgressDialog.isShowing()) {
					mProgressDialog.show();
				}

				// Phones keep FAR zoom on the start page; onPageFinished switches other pages to
				// MEDIUM.
				if (BrowserActivity.this.url.equals(url) && isScale) {
					view.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
				}
				// The default returns false, so the WebView loads the link itself.
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageFinished(android.webkit.WebView view, String url) {
				super.onPageFinished(view, url);

				Log.i("URL", url);
				if (!BrowserActivity.this.url.equals(url) && isScale) {
					view.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
				}

				Log.e(TAG, "BrowserActivity >> onPageFinished ..");
				if (mProgressDialog != null) {
					if (mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				}
				// lastIndexOf must be above 0, so a marker at index 0 is ignored. For example, a
				// URL ending in ";20=1;" matches and opens TerminateInstall. CLEAR_TOP with
				// SINGLE_TOP reuses an instance already in the task.
				if (url.lastIndexOf("20=1") > 0) {
					Intent terminateIntent = new Intent(BrowserActivity.this,
							TerminateInstall.class);
					terminateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(terminateIntent);
					BrowserActivity.this.finish();
				} else {
					if (url.lastIndexOf("20=2") > 0) {
						BrowserActivity.this.finish();
					}
				}
			}

			@Override
			public void onReceivedError(android.webkit.WebView view, int errorCode,
					String description, String failingUrl) {
				Log.e(TAG,"onReceivedError");
				super.onReceivedError(view, errorCode, description, failingUrl);

				// Errors on URLs that carry either marker are ignored, so the marker handling in
				// onPageFinished decides what happens.
				boolean isFinished = false;
				if (failingUrl.lastIndexOf("20=1") > 0) {
					isFinished = true;
				} else if (failingUrl.lastIndexOf("20=2") > 0) {
					isFinished = true;
				}

				if (!isDestroyed && !isFinished) {
					// ActivitySetupPage5b treats result code 1 as a load error and offers a
					// reconnect dialog.
					BrowserActivity.this.setResult(1);
					BrowserActivity.this.finish();
				}
			}

		});

		mProgressDialog = new ProgressDialog(this, new OnTimeoutListener() {

					@Override
					public void onTimeOut() {
						Log.e(TAG, "onTimeout");
						// onTimeOut runs on the Timer's background thread, so the dismiss is
						// posted to the view's UI queue. The activity is started from that thread.
						if (mProgressDialog.isShowing()) {
							mProgressDialog.post(new Runnable() {
								public void run() {
									mProgressDialog.dismiss();
								}
							});

							Intent b20Intent = new Intent(BrowserActivity.this, TerminateInstall.class);
							b20Intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(b20Intent);
							BrowserActivity.this.finish();
						}
					}
				});

		// Color 0 makes the overlay background transparent, unlike the brown full-screen loading
		// view.
		mProgressDialog.setBackgroundColor(0);
		mProgressDialog.setIndeterminateDrawable(R.drawable.loading_progress);
	}

	/**
	 * A LoadingView overlay that calls its listener 5000 ms after each show unless dismiss cancels
	 * the timer first.
	 */
	private class ProgressDialog extends LoadingView {

		private OnTimeoutListener mOnTimeoutListener;
		private Timer mTimer;

		public ProgressDialog(Context context, OnTimeoutListener listener) {
			super(context);
			mOnTimeoutListener = listener;

		}

		@Override
		public void show() {
			super.show();
			// A cancelled Timer cannot schedule again, so dismiss drops it and the next show
			// creates a fresh one.
			if (mTimer == null) {
				mTimer = new Timer();
			}
			mTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					if (mOnTimeoutListener != null) {
						mOnTimeoutListener.onTimeOut();
					}

				}
			}, 5000L);
		}

		@Override
		public void dismiss() {
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
			super.dismiss();
		}
		
	}

	public interface OnTimeoutListener {
		public void onTimeOut();
	}

	@Override
	public void startActivity(Intent i) {
		// Copies both names from this activity's own intent into every intent it starts, including
		// the TerminateInstall launches.
		i.putExtra("SpeakerName", getIntent().getStringExtra("SpeakerName"));
		i.putExtra("HomeWiFiName", getIntent().getStringExtra("HomeWiFiName"));
		super.startActivity(i);
	}

	@Override
	protected void onDestroy() {
		// Dismissing the overlay cancels its timer, so a timeout cannot start TerminateInstall
		// after the activity is destroyed.
		isDestroyed = true;
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		if (mWebView != null) {
			mWebView.stopLoading();
		}
		super.onDestroy();
	}
}

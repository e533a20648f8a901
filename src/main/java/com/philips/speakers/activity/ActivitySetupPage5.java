/*
 * Runs the speaker scan step of setup. On creation it shows the scanning state and starts a
 * ScanSpeakers task, which asks the shared WifiService to scan for the speaker. A true result goes
 * to onConnected, which shows the found label and opens ActivitySetupPage5b three seconds later. A
 * false result goes to onFailConnect, which shows the retry button and the not-found Next button.
 * Each retry cancels the held task and starts a new one, and the back key cancels it. If the
 * service's pre-connection check fails, the task's constructor shows a dialog offering wireless
 * settings and reports failure at once.
 */
package com.philips.speakers.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gt.common.http.ConnectionException;
import com.gt.common.http.InvalidNetworkException;
import com.philips.airstudio.R;
import com.philips.simplyshare.util.ComputeTool;
import com.philips.speakers.service.WifiService;
import com.philips.speakers.util.AppAsyncTask;

public class ActivitySetupPage5 extends TemplateActivity {

    /**
     * Assigned by every ScanSpeakers constructor and read in its doInBackground, so the activity
     * and the current task share one service reference.
     */
    private WifiService mWIfiService;
    private TextView mTvScanTip;
    private ProgressBar mProgressBar;
    private Button mBtnRetry;
    /**
     * Holds the only task that retry and the back key can cancel; it is replaced, never reused,
     * for each new attempt.
     */
    private ScanSpeakers mScanTask;
    private ViewGroup mSpeakerScanningLayout;
    private Button mNextButton;

    public static final boolean IGNORE_PHILIPS_INSTALL = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.page_setup_5);
        mTvScanTip = (TextView) findViewById(R.id.setup5_speaker_looking_tip);
        mProgressBar = (ProgressBar) findViewById(R.id.setup5_progressBar);
        mBtnRetry = (Button) findViewById(R.id.btnRetry);
        mSpeakerScanningLayout = (ViewGroup) findViewById(R.id.hifi_speaker_scanning);
        mNextButton = (Button) findViewById(R.id.hifi_speaker_not_found_next);

        // init view
        displayScanning();

        // prepare the speaker scan for this activity
        mScanTask = new ScanSpeakers(this);

        // Retry first hides the not-found Next button through displayScanning, then restores the
        // spinner and tip and starts a new scan.
        mBtnRetry.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                displayScanning();
                retry();
            }
        });

        mNextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent i = new Intent(ActivitySetupPage5.this, SpeakerNotFoundHelp.class);
                startActivity(i);

            }
        });

        // If the constructor's connectivity check already failed, the task was cancelled there and
        // the failure layout is already showing before this call.
        mScanTask.execute();
    }

    /**
     * Reached only from doOnSuccess with a true result.
     */
    public void onConnected() {
        mTvScanTip.setText(R.string.speaker_found_label);
        mProgressBar.setVisibility(View.GONE);

        // open the network selection page after a short delay
        mTvScanTip.postDelayed(new Runnable() {

            @Override
            public void run() {

                // Runs 3000 ms after the found label appears. It is posted on the tip view, so it
                // runs on the UI thread. This activity is not finished, so it stays below the next
                // page.
                Intent intent = new Intent();
                intent.setClass(ActivitySetupPage5.this, ActivitySetupPage5b.class);
                startActivity(intent);

            }
        }, 3000);

    }

    /**
     * Reached either from a false scan result or from a failed connectivity check in the task's
     * constructor, so it may run before any scan was executed.
     */
    public void onFailConnect() {
        mTvScanTip.setText(R.string.fail_to_connect_speaker);
        mProgressBar.setVisibility(View.GONE);
        mBtnRetry.setVisibility(View.VISIBLE);
        displayNotFoundScenario();
    }

    /**
     * The new task's constructor repeats the connectivity check, so while the phone is still not
     * connected each retry shows the settings dialog and the failure layout again.
     */
    public void retry() {
        mProgressBar.setVisibility(View.VISIBLE);
        mBtnRetry.setVisibility(View.GONE);
        mTvScanTip.setText(R.string.looking_speaker_label);
        mScanTask.cancel(true);
        mScanTask = new ScanSpeakers(this);
        mScanTask.execute();
    }

    /**
     * Init view -> the speaker is scanning
     */
    private void displayScanning() {
        mNextButton.setVisibility(View.GONE);

    }

    /**
     * Not found scenario
     */
    private void displayNotFoundScenario() {
        mNextButton.setVisibility(View.VISIBLE);
    }

    /**
     * Takes no parameters and reports no progress; its Boolean result is whether the scan found
     * the speaker.
     */
    private class ScanSpeakers extends AppAsyncTask<Void, Void, Boolean> {

        public ScanSpeakers(Context context) {
            super(context);
            mWIfiService = getAppApplication().getWifiService();
            // The check runs in the constructor, on the thread that creates the task, which is the
            // UI thread for both call sites, so it can show a dialog directly.
            if (!mWIfiService.checkBeforeConnecting()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySetupPage5.this);
                builder.setMessage(getString(R.string.not_connected_homework));
                builder.setNeutralButton(getString(R.string.setting), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        Intent intent = new Intent();
                        // API level 14 and above opens the Wi-Fi settings screen directly; lower
                        // levels open the general wireless settings screen.
                        if (ComputeTool.getAPILevel(context) >= 14) {
                            intent.setAction(Settings.ACTION_WIFI_SETTINGS);
                        } else {
                            intent.setAction(Settings.ACTION_WIRELESS_SETTINGS);
                        }
                        startActivityForResult(intent, 0);
                    }
                });

                builder.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog alert = builder.create();

                alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                        return false;
                    }
                });

                alert.show();
                // Cancels this task before it is executed and reports failure, so the screen
                // offers Retry after the user returns from settings.
                this.cancel(true);
                onFailConnect();
            }
        }

        @Override
        protected Boolean doInBackground(Void arg) throws ConnectionException, InvalidNetworkException {
            // Runs off the UI thread; the two declared exceptions are passed on to AppAsyncTask
            // rather than handled here.
            return mWIfiService.scanSpeaker();
        }

        @Override
        protected void doOnSuccess(Boolean isConnected) {
            if (isConnected) {
                onConnected();
            } else {
                onFailConnect();
            }

        }

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // On release of the back key, cancels any running scan before the default back handling
        // runs in super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mScanTask != null) {
                mScanTask.cancel(true);
            }
        }
        return super.onKeyUp(keyCode, event);
    }
}

/*
 * The first setup screen, which decides between skipping setup and scanning for speakers. If a
 * persisted pass flag is set, it opens TabActivity at once and finishes. Otherwise it shows a
 * spinner, starts a ScanDeviceManager and runs a background poller that waits up to 10 s for the
 * device list to fill. If a device is found, the poller saves the flag, opens the tabs and stops
 * the scanner. On timeout, the content and retry button come back, and retry restarts only the
 * poller. Back asks for confirmation, then shuts down the media service and ends the process.
 */
package com.philips.speakers.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.philips.airstudio.R;
import com.philips.airstudio.TabActivity;
import com.philips.myremote.ScanDeviceManager;
import com.philips.simplyshare.SimplyshareApplication;
import com.philips.simplyshare.db.FileDB;
import com.philips.simplyshare.util.CheckActivationCodeUtil;
import com.philips.speakers.Constant;
import com.philips.speakers.util.ItemUtil;
import com.philips.twonky.TwonkyManager;

public class ActivitySetupPage1 extends TemplateActivity {
    private Button                view_demo_btn;
    private Button                retry_btn;
    private LinearLayout          contentLayout;
    private ProgressBar           progressBar;
    private RelativeLayout        backgound;

    private ScanDeviceManager     mScanDeviceManager;
    private SimplyshareApplication  mAppApplication;
    private AsyncTask loadingControl;
    private boolean result = false;
    /**
     * The demo button skips scanning entirely and goes straight to the tab screen, without saving
     * the pass flag.
     */
    private final View.OnClickListener onClickViewDemoBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            handleOtherApp(false);
        }
    };
    
    /**
     * Opens the download link with ACTION_VIEW, so the system picks an app to handle the address.
     */
    private final DialogInterface.OnClickListener clickConfirmDownloadBtn = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constant.DOWNLOAD_APKLINK)));
        }
    };

    private boolean enterHandleCode;
    /**
     * Written by findPhilipsDevice on the poller's background thread, then read in onPostExecute
     * on the UI thread to decide whether to show the content again.
     */
    private boolean isFoundDevices = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_setup_1);
        mAppApplication = getAppApplication();

        view_demo_btn = (Button) findViewById(R.id.setup1_view_demo);
        retry_btn = (Button) findViewById(R.id.page1_retry);
        progressBar = (ProgressBar) findViewById(R.id.page1_loading_page);
        contentLayout = (LinearLayout) findViewById(R.id.page1_content_page);
        backgound = (RelativeLayout)findViewById(R.id.page1_background);
        
        view_demo_btn.setOnClickListener(onClickViewDemoBtnListener);
        // FileDB must be initialised before getInstance is used, here and in findPhilipsDevice.
        FileDB.init(this);
        // The flag is written by findPhilipsDevice, so after the first successful scan every later
        // launch bypasses the scan.
        if (FileDB.getInstance().isFlagPassed("isPass1.db", false)) {
            handleOtherApp(true);
        } else {
            // The spinner is shown before the scan starts. It is hidden again only by
            // onPostExecute when nothing was found.
            showLoading(true);
            scanPhilipsDevices();
        }
        
        
        retry_btn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Retry reuses the scanner created by scanPhilipsDevices and only starts a new 10
                // s poll of its device list.
                showLoading(true);
                startControlLoading();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The logged-in flag is reset every time this screen returns to the foreground.
        // gotoNextView sets it back to true just before it opens page 2.
        mAppApplication.setLogined(false);
    }
    
    private void gotoNextView() {
        enterHandleCode = true;
        mAppApplication.setLogined(true);
        Intent in = new Intent(this, ActivitySetupPage2.class);
        startActivity(in);
    }
    
    
    /**
     * The pass argument has no effect: both callers get the same result. Finishing removes this
     * screen, so back from the tab screen does not land here.
     */
    private void handleOtherApp(boolean pass) {
            	Intent in = new Intent(ActivitySetupPage1.this, TabActivity.class);
            	startActivity(in);
            	finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("TemplateActivity", requestCode + "");
        super.onActivityResult(requestCode, resultCode, data);
        
    }
    
    /**
     * Valid only when the length is exactly 8. A null or empty code counts as length 0, so it
     * fails. For example, "1234567" gives 7 and returns false, while "12345678" returns true.
     */
    private boolean checkCodeValid(String inputCode) {
        boolean valid = true;
        int codeLenght = checkCodeLenght(inputCode);
        if (valid && codeLenght != 8) {
            valid = false;
        }
        return valid;
    }

    private int checkCodeLenght(String code) {
        int length = 0;
        if (code == null || code.equals("")) {
            return length;
        } else {
            return code.length();
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is kept from super, so the default back handling never starts and the activity is
        // not closed. The exit prompt is the only way out.
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitHandle();
            result = false;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    private void exitHandle() {
        ItemUtil.showTowButtonAlert(this, R.string.exit_config_label,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The order matters: the media service is shut down, the activity
                        // finishes, and System.exit(0) then ends the whole process.
                        TwonkyManager.getInstance().shutDownNotKillPid();
                        ActivitySetupPage1.this.finish();
                        System.exit(0);
                    }
                });
    }
    
    public boolean checkNumber(final int number) {
        return CheckActivationCodeUtil.isActivationCodeValid(number);
    }

    /**
     * The progress bar and content always switch together in opposite states. INVISIBLE keeps
     * their layout space, so the screen does not reflow.
     */
    private void showLoading(boolean isShow) {
        if (isShow) {
            progressBar.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.INVISIBLE);
            
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            contentLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The scanner must be assigned before the poller starts. If it were null, the poller could
     * never detect a device and would simply time out after 10 s.
     */
    private void scanPhilipsDevices() {
          mScanDeviceManager = new ScanDeviceManager(this);
          mScanDeviceManager.start();
          startControlLoading();
    }

    private void stopScaning() {
        if (mScanDeviceManager != null) {
            mScanDeviceManager.stop();
        }
    }

    /**
     * Runs on the poller's background thread. The flag saved here makes every later launch skip
     * the scan, as the check in onCreate shows.
     */
    private void findPhilipsDevice() {
        isFoundDevices = true;
        FileDB.getInstance().saveFlagPass("isPass1.db", true);
        handleOtherApp(true);
        stopScaning();
    }
    
    /**
     * Polls every 100 ms for up to 10000 ms. It returns early as soon as the device list is
     * non-empty.
     */
    public void startControlLoading() {
        loadingControl = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                long startTime = System.currentTimeMillis();
                // Each pass checks for devices first, then the deadline, then sleeps. A device
                // that appears at about 350 ms is seen on the check at about 400 ms. A device
                // found on the last pass still wins over the timeout. An interrupt is only
                // printed, and the loop keeps going.
                while (true) {
                    if (mScanDeviceManager != null
                            && mScanDeviceManager.getDeviceList().size() > 0) {
                        findPhilipsDevice();
                        return null;
                    }
                    if (System.currentTimeMillis() > (startTime + 10000)) {
                        return null;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            protected void onPostExecute(Void result) {
                // After a device is found the activity is already finishing, so the content is
                // shown again only when the poll timed out.
                if (isFoundDevices == false) {
                    showLoading(false);
                }
                super.onPostExecute(result);
            }
        }.execute();
    }
    

    @Override
    protected void onDestroy() {

        // Stops the scanner even when the poll is still running. The poller itself is not
        // cancelled here.
        stopScaning();
        super.onDestroy();
    }
}

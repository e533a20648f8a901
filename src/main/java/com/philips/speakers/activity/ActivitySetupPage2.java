/*
 * The second setup screen offers two paths. "New speaker" asks the Wi-Fi service whether the phone
 * is ready to connect. If it is not, an alert offers the system Wi-Fi settings or OK. If it is,
 * the flow moves to page 3. "Already have a speaker" broadcasts the finish action, marks the user
 * as logged in, persists a settings flag and opens the tab screen with refresh and help extras,
 * then finishes this screen. A helper method launches a companion package if it is installed, or
 * offers its download.
 */
package com.philips.speakers.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.philips.airstudio.R;
import com.philips.airstudio.TabActivity;
import com.philips.simplyshare.db.FileDB;
import com.philips.simplyshare.util.ComputeTool;
import com.philips.speakers.Constant;
import com.philips.speakers.util.ItemUtil;

public class ActivitySetupPage2 extends TemplateActivity {
    private Button            new_speaker_btn;
    private Button            already_speaker_btn;

    private final View.OnClickListener onClickNewSpeakerListener = new View.OnClickListener() {
                                                                     @Override
                                                                     public void onClick(View view) {
                                                                         // The initial true is overwritten at once. Only a
                                                                         // false result from checkBeforeConnecting leads to
                                                                         // the alert, and any true result moves on to page 3.
                                                                         boolean flag = true;
                                                                         flag = getAppApplication()
                                                                                 .getWifiService()
                                                                                 .checkBeforeConnecting();
                                                                         if (flag == false) {
                                                                             AlertDialog.Builder builder = new AlertDialog.Builder(
                                                                                     ActivitySetupPage2.this);

                                                                             builder.setIcon(android.R.drawable.stat_notify_error);

                                                                             builder.setTitle(getString(R.string.dialog_title));
                                                                             builder.setMessage(getString(R.string.not_connected_homework));
                                                                             builder.setNeutralButton(
                                                                                     getString(R.string.setting),
                                                                                     new DialogInterface.OnClickListener() {
                                                                                         @Override
                                                                                         public void onClick(
                                                                                                 DialogInterface d,
                                                                                                 int whichButton) {
                                                                                             // The alert is cancelled before the settings screen
                                                                                             // opens, so it is not still showing when the user
                                                                                             // comes back.
                                                                                             d.cancel();
                                                                                             Intent intent = new Intent();
                                                                                             // ICE_CREAM_SANDWICH is API 14. A device on API 10,
                                                                                             // for example, gets the wider wireless settings
                                                                                             // screen, while API 14 and above go straight to the
                                                                                             // Wi-Fi list.
                                                                                             if (ComputeTool
                                                                                                     .getAPILevel(ActivitySetupPage2.this) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                                                                                 intent.setAction(Settings.ACTION_WIFI_SETTINGS);
                                                                                             } else {
                                                                                                 intent.setAction(Settings.ACTION_WIRELESS_SETTINGS);
                                                                                             }
                                                                                             // Started for a result with request code 0. This
                                                                                             // class does not override onActivityResult, so
                                                                                             // coming back simply returns to this screen.
                                                                                             startActivityForResult(
                                                                                                     intent,
                                                                                                     0);
                                                                                         }
                                                                                     });
                                                                             builder.setNegativeButton(
                                                                                     getString(R.string.ok),
                                                                                     new DialogInterface.OnClickListener() {
                                                                                         @Override
                                                                                         public void onClick(
                                                                                                 DialogInterface d,
                                                                                                 int whichButton) {
                                                                                             // OK only closes the alert, and the user stays on
                                                                                             // this screen.
                                                                                             d.cancel();
                                                                                         }
                                                                                     });
                                                                             AlertDialog alert = builder
                                                                                     .create();
                                                                             // Returning false for every key lets the dialog's
                                                                             // default key handling run. Since the builder was
                                                                             // not made non-cancelable, back still cancels the
                                                                             // alert.
                                                                             alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                                                                 @Override
                                                                                 public boolean onKey(
                                                                                         DialogInterface dialog,
                                                                                         int keyCode,
                                                                                         KeyEvent event) {

                                                                                     return false;
                                                                                 }
                                                                             });
                                                                             alert.show();
                                                                         } else {
                                                                             // This screen stays on the back stack, so back from
                                                                             // page 3 returns here.
                                                                             Intent in = new Intent(
                                                                                     ActivitySetupPage2.this,
                                                                                     ActivitySetupPage3.class);
                                                                             startActivity(in);
                                                                         }
                                                                     }
                                                                 };
                                                                 

    private final View.OnClickListener onClickAlreadySpeakerListener = new View.OnClickListener() {
                                                                         @Override
                                                                         public void onClick(
                                                                                 View view) {
                                                                             // The broadcast goes out first, so activities
                                                                             // listening for this action can close before the tab
                                                                             // screen opens.
                                                                             sendBroadcast(new Intent(
                                                                                     Constant.ACTION_FINISH_OTHER_ACTIVITY));
                                                                             // Setting the logged-in flag here marks setup as
                                                                             // done. ActivitySetupPage1.onResume resets it to
                                                                             // false.
                                                                             getAppApplication()
                                                                                     .setLogined(true);
                                                                             // FileDB must be initialised before getInstance. The
                                                                             // stored "isSetting.db" flag records that this path
                                                                             // was taken.
                                                                             FileDB.init(ActivitySetupPage2.this);
                                                                             FileDB.getInstance()
                                                                                     .saveFlagPass(
                                                                                             "isSetting.db",
                                                                                             true);
                                                                             Intent in = new Intent(
                                                                                     ActivitySetupPage2.this,
                                                                                     TabActivity.class);
                                                                             // SINGLE_TOP reuses a TabActivity that is already at
                                                                             // the top of the stack, and that instance gets this
                                                                             // intent through onNewIntent instead of a new
                                                                             // instance being created.
                                                                             in.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                                                                     | Intent.FLAG_FROM_BACKGROUND);
                                                                             // The keys "NeedRefresh" and "seek_help" must match
                                                                             // the keys the tab screen reads.
                                                                             in.putExtra(
                                                                                     "NeedRefresh",
                                                                                     true);
                                                                             in.putExtra(
                                                                                     "seek_help",
                                                                                     true);
                                                                             startActivity(in);
                                                                             // Finishing removes this page, so back from the tab
                                                                             // screen does not return to setup.
                                                                             finish();
                                                                         }
                                                                             
                                                                     };
    
    /**
     * Opens the download link with ACTION_VIEW. It is used only as the confirm action of the
     * missing-app alert in handleOtherApp.
     */
    private final DialogInterface.OnClickListener clickConfirmDownloadBtn = new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(
                                                                                DialogInterface dialog,
                                                                                int which) {
                                                                            startActivity(new Intent(
                                                                                    Intent.ACTION_VIEW,
                                                                                    Uri.parse(Constant.DOWNLOAD_APKLINK)));
                                                                        }
                                                                    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_setup_2);
        new_speaker_btn = (Button) findViewById(R.id.setup2_new_speaker);
        already_speaker_btn = (Button) findViewById(R.id.setup2_already_speaker);
        // Both choices are wired here. All navigation from this screen starts in these two
        // listeners.
        new_speaker_btn.setOnClickListener(onClickNewSpeakerListener);
        already_speaker_btn.setOnClickListener(onClickAlreadySpeakerListener);
    }
    
    /**
     * getLaunchIntentForPackage returns null when the package is not installed or has no
     * launchable activity. In that case a two-button alert offers the download. The first Intent
     * created is always replaced by the lookup result.
     */
    private void handleOtherApp() {
        PackageManager manager = this.getPackageManager();
        Intent in = new Intent();
        in = manager.getLaunchIntentForPackage(Constant.PACKAGE_PATH);
        if (in != null) {
            startActivity(in);
        } else {
            ItemUtil.showTwoButtonAlert(this, getString(R.string.no_app_label),
                    getString(R.string.confirm), clickConfirmDownloadBtn);
        }
    }
}

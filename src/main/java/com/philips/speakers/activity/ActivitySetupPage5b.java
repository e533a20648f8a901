/*
 * Lets the user pick the home Wi-Fi network for the speaker and then opens BrowserActivity at a
 * page on the Wi-Fi gateway. The list starts with only the network WifiService reports as the home
 * network. Tapping the show-more control enlarges the list and starts a loop that reloads
 * WifiService's networks every 2.5 seconds while the activity is active. A tapped row becomes the
 * selection, and the adapter checks every row whose SSID matches it. Next builds a
 * semicolon-separated parameter URL from the selection, gateway IP, a random install ID, a
 * language code and screen metrics. A result code of 1 from the browser shows a reconnect dialog
 * whose Retry repeats Next.
 */
package com.philips.speakers.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.philips.airstudio.R;
import com.philips.simplyshare.util.ComputeTool;
import com.philips.speakers.item.ItemSelector;
import com.philips.speakers.wifi.WifiUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements Runnable so the activity itself can be posted as the periodic network-list refresh.
 */
public class ActivitySetupPage5b extends TemplateActivity implements AdapterView.OnItemClickListener, Runnable {

    public static final String TAG = "ActivitySetupPage5b";

    private Button mBtnNext;
    private WifiUtil wifiUtil;
    public static final String tag = "ActivitySetupPage5b";
    private TextView tvInfo;
    /**
     * Holds the URL built by the most recent Next press.
     */
    private String url = "";
    private String installID;
    private String language;
    private String OSVersion;

    private int screenWidth;
    private int screenHeight;
    private int screenOrientation;

    private ListView mLvNetworks;
    private ImageView showMoreNetworksArrow;
    private TextView showMoreNetworksText;

    /**
     * Starts as WifiService's home network, which may be null; while it is null, Next does
     * nothing.
     */
    private ScanResult mSelectedItem;
    private NetworkAdapter mNetworkAdapter;
    /**
     * Final so the adapter always reads the same instance; refreshes clear and refill it in place.
     */
    private final List<ScanResult> mNetworkList = new ArrayList<ScanResult>();
    private int screenDensity;
    /**
     * Set to true only by the show-more click and never reset here; together with
     * mActivityIsActive it gates the refresh loop.
     */
    private boolean mIsShowMore;

    /**
     * Parallel to HIFI_LANGUAGE_CODE by index, so both arrays must keep the same length and order.
     * For example, "FR" at index 1 maps to "FRE", and "GF" at index 2 also maps to "FRE".
     */
    private static final String[] SYSTEM_COUNTRY_CODE = {
            "DE",
            "FR",
            "GF",
            "IT",
            "ES",
            "NL",
            "PT",
            "SE",
            "RU",
            "TW",
            "CN"
    };
    private static final String[] HIFI_LANGUAGE_CODE = {
            "GER",
            "FRE",
            "FRE",
            "ITA",
            "SPA",
            "DUT",
            "POR",
            "SWE",
            "RUS",
            "ZHT",
            "ZHS"
    };
    /**
     * Built once in onCreate. Its Retry reads mBtnNext only when clicked, so creating it before
     * the button is looked up works.
     */
    private AlertDialog mReconnectDialog;

    private static final boolean SHOW_URL_DIALOG = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.page_setup_5b);
        Log.e(TAG, "Running >> " + ComputeTool.countRunningActivities(this));

        initReconnectDialog();

        wifiUtil = new WifiUtil(this);
        mBtnNext = (Button) findViewById(R.id.steps_next_btn);
        tvInfo = (TextView) findViewById(R.id.url_info);

        mLvNetworks = (ListView) findViewById(R.id.network_select_list);
        showMoreNetworksText = (TextView) findViewById(R.id.hifi_show_more_txt);
        showMoreNetworksArrow = (ImageView) findViewById(R.id.hifi_show_more_arrow);
        mNetworkAdapter = new NetworkAdapter();
        mLvNetworks.setAdapter(mNetworkAdapter);
        // A null home network still becomes a list row, because getView skips setting info and
        // title for null entries.
        mSelectedItem = getAppApplication().getWifiService().getHomeworkScanResult();

        // reset network list
        mNetworkList.add(mSelectedItem);

        String info = "HiFi IP=" + getAppApplication().getWifiService().getHifiIpAddress();

        tvInfo.setText(info);

        // The selection is read at click time, so a tap on another row before Next changes both
        // the URL and the HomeWiFiName extra.
        mBtnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View paramView) {

                if (mSelectedItem == null) {
                    return;
                }
                String ipAddress = getAppApplication().getWifiService().getHifiIpAddress();
                // getUrl regenerates installID on every call, so each Next press, including a
                // Retry from the reconnect dialog, sends a new install ID.
                url = getUrl();
                Log.i(TAG, "url >> http://www.vendor.example/wp/home?ipAddress=" + ipAddress);

                Intent goUrl = new Intent(ActivitySetupPage5b.this, BrowserActivity.class);

                // BrowserActivity loads the URL from the TerminateInstall extra and forwards
                // SpeakerName and HomeWiFiName to each activity it starts. SpeakerName is the SSID
                // WifiUtil currently reports.
                goUrl.putExtra("TerminateInstall", url);

                goUrl.putExtra("SpeakerName", wifiUtil.getSSID());
                goUrl.putExtra("HomeWiFiName", mSelectedItem.SSID);
                // Scaling is requested on every device except pads.
                goUrl.putExtra("webview_scale", !ComputeTool.isPad(getApplicationContext()));

                Log.i(tag, "goUrl >> " + url);
                tvInfo.setText(url);

                // Request code 0; a result code of 1 from the browser is handled in
                // onActivityResult.
                startActivityForResult(goUrl, 0);

            }
        });

        // Shared by the text and arrow controls. It hides the control's parent group and the
        // divider, then enlarges the list and starts the refresh loop.
        View.OnClickListener l = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ((ViewGroup) v.getParent()).setVisibility(View.GONE);
                findViewById(R.id.devider).setVisibility(View.GONE);
                mLvNetworks.getLayoutParams().height =
                        (int) ComputeTool.px2dip(ActivitySetupPage5b.this, 550);

                mIsShowMore = true;
                // The first call clears the one-item list and fills it with all networks
                // WifiService returns; later runs come from the posted Runnable.
                scanNetworkList();
            }
        };

        showMoreNetworksText.setOnClickListener(l);
        showMoreNetworksArrow.setOnClickListener(l);
        mLvNetworks.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        // The flag is set before scanning, so a resume after show-more restarts the loop. onPause
        // clears it, so a pending run then stops rescheduling.
        mActivityIsActive = true;
        scanNetworkList();
        super.onResume();
    }

    @Override
    protected void onPause() {
        mActivityIsActive = false;
        super.onPause();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The cast holds because getView builds every row as an ItemSelector.
        ItemSelector itemSelector = (ItemSelector) view;

        mSelectedItem = itemSelector.getWifiInfo();

        // Redraws all rows so getView moves the check mark to rows matching the new SSID.
        mNetworkAdapter.notifyDataSetChanged();
    }

    /**
     * Rows are matched to the selection by SSID only, so two networks with the same SSID are both
     * shown as checked.
     */
    public class NetworkAdapter extends BaseAdapter {

        private ItemSelector view = null;

        @Override
        public int getCount() {
            return mNetworkList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows are reused as they are; every branch below resets info, title, index,
            // background and check state so no stale values remain.
            if (convertView == null) {
                view = new ItemSelector(ActivitySetupPage5b.this);
            } else {
                view = (ItemSelector) convertView;
            }

            ScanResult wifiInfo = mNetworkList.get(position);
            if (wifiInfo != null) {
                view.setWifiInfo(wifiInfo);
                view.setItemTitle(wifiInfo.SSID);

            }

            view.setIndex(position);

            // Position 0 is tested first, so a single-row list gets the first-corner background,
            // not the last-corner one.
            if (position == 0) {
                view.setBackgroundResource(R.drawable.list_corner_first);
            } else if (position == getCount() - 1) {
                view.setBackgroundResource(R.drawable.list_corner_last);
            } else {
                view.setBackgroundResource(R.drawable.list_corner_center);
            }
            if (mSelectedItem != null && mSelectedItem.SSID != null && wifiInfo != null
                    && mSelectedItem.SSID.equals(wifiInfo.SSID)) {
                view.setChecked(true);
            } else {
                view.setChecked(false);
            }

            return view;
        }
    }

    @Override
    public void run() {
        scanNetworkList();
    }

    private boolean mActivityIsActive;

    /**
     * Each call replaces the whole list with WifiService's current networks and schedules the next
     * run 2500 ms later on the list view's queue. When either flag is false, nothing happens and
     * the loop ends.
     */
    private void scanNetworkList() {
        if (mIsShowMore && mActivityIsActive) {
            mNetworkList.clear();
            mNetworkList.addAll(getAppApplication().getWifiService().getWifiNetworks());
            mNetworkAdapter.notifyDataSetChanged();

            mLvNetworks.postDelayed(this, 2500);
        }
    }

    private String getUrl() {
        // prepare parameters
        installID = ComputeTool.generateRandomNumber(5);
        language = getHiFiLanguage();
        OSVersion = ComputeTool.getOSVersion(this);

        screenWidth = ComputeTool.getScreenWidth(this);
        screenHeight = ComputeTool.getScreenHeight(this);
        screenDensity = ComputeTool.getDensityDpi(this);
        screenOrientation = ComputeTool.getOrientation(this) == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;

        String url = "";

        if (mSelectedItem != null) {
            try {
                url +=
                        "http://" + wifiUtil.getGateWayIP() + ":8889/Passphrase.html$" + "01="
                                + URLEncoder.encode(mSelectedItem.SSID,
                                        "UTF-8")
                                + "" + ";" + "12=" + wifiUtil.getGateWayIP() + ";" + "19=" + installID
                                + ";" + "21=" + language
                                + ";" + "25=" + "And" + ";" + "26=" + OSVersion + ";" + "31="
                                + screenWidth
                                + ";" + "32=" + screenHeight + ";" + "33=" + screenDensity + ";"
                                + "35=" + screenOrientation + ";";
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported on Java platforms, so this branch leaves the URL empty
                // only in theory.
                e.printStackTrace();
            }
        }
        return url;
    }

    /**
     * Maps the system locale's country code, not its language, to a code from HIFI_LANGUAGE_CODE.
     * For example, "tw" becomes "TW", matches index 9 and yields "ZHT". An unmatched country such
     * as "US", or an empty one, keeps "ENG". The first match wins.
     */
    private String getHiFiLanguage() {
        Locale l = ComputeTool.getSystemLocale(this);
        String code = l.getCountry();
        String hifiLanguageCode = "ENG";

        if (code != null) {
            code = code.toUpperCase().trim();
            for (int i = 0; i < SYSTEM_COUNTRY_CODE.length; i++) {
                if (code.equals(SYSTEM_COUNTRY_CODE[i])) {
                    hifiLanguageCode = HIFI_LANGUAGE_CODE[i];
                    break;
                }
            }
        }

        return hifiLanguageCode;
    }

    @Override
    public void finish() {
        Log.e(TAG, "ActivitySetupPage5b on finish...");
        // Clearing the flag here stops the refresh loop as soon as the activity finishes, before
        // onPause runs.
        mActivityIsActive = false;
        super.finish();
    }

    @Override
    protected void onDestroy() {
        mActivityIsActive = false;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult >> " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // the browser reports a load error with result code 1
        if (resultCode == 1) {
            // Shows the dialog only when it is not already up, so repeated failures do not stack
            // dialogs.
            if (mReconnectDialog != null) {
                if (!mReconnectDialog.isShowing()) {
                    mReconnectDialog.show();
                }
            }
        }
    }

    /**
     * Not cancelable, so only a button closes it. Retry clicks Next, which rebuilds the URL and
     * relaunches the browser; Cancel only dismisses.
     */
    private void initReconnectDialog() {
        mReconnectDialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.reconnect_dialog_title)
                .setMessage(R.string.reconnect_dialog_content)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mBtnNext != null) {
                            mBtnNext.performClick();
                        }
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .create();
    }

    private static final boolean ENABLED_SECURITY_TYPE = false;

}

/*
 * Lists the devices found by the parent TabActivity's ScanDeviceManager and opens a device's web
 * presentation page in BrowserActivity. Scanning runs only between onResume and onPause. The
 * adapter reads the manager's list directly, so a background thread redraws the list once a second
 * for the first five seconds. refreshDevices lets other code trigger the same redraw. Clicking a
 * row with an http or https presentation URL stops playback on matching renderers on a worker
 * thread, then swaps the tab content to the browser.
 */
package com.philips.myremote;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.philips.airstudio.R;
import com.philips.airstudio.TabActivity;
import com.philips.simplyshare.SimplyshareApplication;
import com.philips.simplyshare.util.ComputeTool;
import com.philips.twonky.player.PlayerHandler;
import com.pv.twonkysdk.TwonkySDK;
import com.pv.twonkysdk.rendererqueue.IRenderer;

import java.util.Vector;

import philips.myremote.Device;

public class MyRemoteMainActivity extends Activity implements AdapterView.OnItemClickListener {
    private static final String TAG = "MyRemoteMainActivity";
    private DeviceListAdapter mDeviceListAdapter;
    private ListView mDeviceList;
    private TabActivity tab;

    private static final long DELAY_MILLIS = 60 * 1000;

    /**
     * Copied from the clicked device just before the worker thread starts; the worker reads them
     * back from these fields.
     */
    private String lastClickedModelName = null;
    private String lastClickedModelNumber = null;
    private String lastClickedModelFriendlyName = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_my_remote);
        initComponent();

        new Thread(new Runnable() {
            // The post-decrement loop runs with times at 5, 4, 3, 2 and 1, giving five redraws
            // about one second apart.
            int times = 5;
            public void run() {
                while (times-- > 0) {
                    // refresh the device list once a second, a few times after start
                    mDeviceList.post(new Runnable() {
                        public void run() {
                            mDeviceListAdapter.notifyDataSetChanged();
                        }
                    });

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    private void initComponent() {
        // The parent must be a TabActivity; its ScanDeviceManager is the one shared with the
        // adapter and the click handler.
        tab = (TabActivity) getParent();

        mDeviceList = (ListView) findViewById(R.id.deviceList);
        mDeviceListAdapter = new DeviceListAdapter(this, tab.getScanDeviceManager());

        mDeviceList.setAdapter(mDeviceListAdapter);
        mDeviceList.setOnItemClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        // Repeated resumes are safe, since start() does nothing while already started.
        tab.getScanDeviceManager().start();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Scanning stops whenever the activity leaves the foreground.
        tab.getScanDeviceManager().stop();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Uses the same list the adapter shows, so position matches the clicked row.
        Device device = (Device) tab.getScanDeviceManager().getDeviceList().get(position);
        String url = device.getPresentationURL();

        if (url != null && isWebUrl(url)) {
            lastClickedModelName = device.getModelName();
            lastClickedModelNumber = device.getModelNumber();
            lastClickedModelFriendlyName = device.getFriendlyName();
            new Thread() {
                @Override
                public void run() {
                    // If the SDK is not loaded, nothing is stopped and the browser still opens.
                    if (TwonkySDK.isLoaded()) {
                        Vector<IRenderer> renderers = PlayerHandler.searchRenderers(
                                        lastClickedModelName
                                        , lastClickedModelNumber
                                        , lastClickedModelFriendlyName
                        );
                        for (IRenderer renderer : renderers) {
                            // Renderers not in the application's device pairs are stopped
                            // directly; paired ones are stopped through their PlayerHandler, and
                            // are skipped when none exists.
                            if (!(((SimplyshareApplication) getApplication()).isRendererInDevicePairs(renderer.getBookmark()))) {
                                renderer.stop(false);
                            } else {
                                PlayerHandler playerHandler = PlayerHandler.getInstance(renderer.getBookmark());
                                if (playerHandler != null)
                                    playerHandler.stopPlayer();
                            }
                        }
                    }
                }
            }.start();

            Intent intent = new Intent(this, BrowserActivity.class);
            intent.putExtra("url", url);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Same parent object as the tab field.
            TabActivity tab = (TabActivity) getParent();
            tab.changeTab(intent);
            // On phones the top bar is hidden for the browser; BrowserActivity's back handling
            // shows it again.
            if (!ComputeTool.isPad(this)) {
                tab.showTopBar(false);
            }
        }
    }

    private static boolean isWebUrl(String url) {
        // A relative URL such as "page.html" has no scheme, so the result is false.
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    public void refreshDevices() {
        if (mDeviceListAdapter != null) {
            mDeviceListAdapter.notifyDataSetChanged();
        }
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is forwarded to the tab host and reported as not consumed.
            getParent().onKeyUp(keyCode, event);
            return false;
        }

        return super.onKeyUp(keyCode, event);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}

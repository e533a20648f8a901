/*
 * Joins the Wi-Fi network named Philips_Install and records its gateway address. scanSpeaker
 * blocks the calling thread while it scans, joins the network through connectToSpeaker and
 * getConfigBySSID, and waits for an IP. If no IP arrives, it falls back to the network connected
 * before. checkBeforeConnecting caches the current connection in mConnectWifiInfo, which
 * getHomework, getSelectedWifiInfo and getHomeworkScanResult reuse, filling it on first call if it
 * is still empty.
 */
package com.philips.speakers.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.philips.simplyshare.SimplyshareApplication;
import com.philips.speakers.wifi.WifiUtil;

import java.util.Iterator;
import java.util.List;

public class WifiService {
	public static final String tag = "WifiService";
	private WifiManager mWifiManager;
	private SimplyshareApplication mApplication;
	private WifiInfo mConnectWifiInfo;
	/**
	 * Connection captured at the start of scanSpeaker; its SSID is rejoined when the joined
	 * network yields no IP.
	 */
	private WifiInfo mHomeWifiInfo;
	private boolean mScanCompleted;
	private String mHifiIpAddress;

	public WifiService(SimplyshareApplication application) {
		this.mApplication = application;
		mWifiManager = (WifiManager) mApplication
				.getSystemService(Context.WIFI_SERVICE);
	}

	public boolean scanSpeaker() {
		boolean bConnect = false;
		// check wifi state
		boolean enable = mWifiManager.isWifiEnabled();
		if (!enable) {
			mWifiManager.setWifiEnabled(true);
			Log.i(tag, "scanSpeaker >> wifi is not enable, turn on wifi");
		}
		Log.i(tag, "scanSpeaker >> wifi is enable");

		// 保存本地网络信息
		mHomeWifiInfo = mWifiManager.getConnectionInfo();

		Log.i(tag, "scanSpeaker >> start scan result list for wifi");
		mWifiManager.startScan();

		// The receiver only sets mScanCompleted. The results themselves are read with
		// getScanResults after the wait.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		mScanCompleted = false;
		BroadcastReceiver mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.i(tag, "scanSpeaker >> scan completed");
				mScanCompleted = true;
			}
		};
		mApplication.registerReceiver(mReceiver, intentFilter);

		// wait at most 5 seconds before WifiManager get scanResuts.
		int wait = 10;
		// Polls every 500 ms for at most 10 rounds, about 5 seconds, then goes on with whatever
		// results exist even if no broadcast arrived.
		while (wait-- > 0) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			Log.i(tag, "scanSpeaker >> scan waiting... " + wait);
			if (mScanCompleted) {
				break;
			}
		}
		mApplication.unregisterReceiver(mReceiver);

		Log.i(tag, "scanSpeaker >> get scan result list for wifi");
		List<ScanResult> scanResultList = mWifiManager.getScanResults();
		Log.i(tag, "scanSpeaker >> scan result list >>");
		ScanResult result = null;
		// result is reset to null after each non-matching entry. After the loop it is therefore
		// non-null only for the first exact Philips_Install match, and an empty or null list
		// leaves it null.
		for (int i = 0; (scanResultList != null) && i < scanResultList.size(); i++) {
			result = scanResultList.get(i);
			Log.i(tag, "scanSpeaker >> result 1 : + " + result);

			// 找到AP networks
			if (result.SSID.equals("Philips_Install")) {
				Log.i(tag,
						"scanSpeaker >> have find the ap speaker >> Philips_Install");
				break;
			}
			result = null;
		}

		if (result == null) {
			Log.e(tag, "scanSpeaker >> result is null ");
		} else {
			Log.e(tag, "scanSpeaker >> result exists ");
			// connect to speaker
			boolean success = connectToSpeaker(result.SSID);

			// check whether connted to speaker.
			if (success) {
				Log.e(tag, "scanSpeaker >> success");
				wait = 10;
				// Up to 10 checks, 3 s apart, each needing an SSID containing the target and a
				// COMPLETED supplicant state. In the worst case, 5 s of scan wait, 27 s of failed
				// checks and 20 s of IP attempts block the caller about 52 s.
				while (!bConnect && wait-- > 0) {
					WifiInfo wi = mWifiManager.getConnectionInfo();
					if ((wi != null && wi.getSSID() != null)
							&& wi.getSSID().contains(result.SSID)
							&& wi.getSupplicantState() == SupplicantState.COMPLETED) {
						Log.i(tag, "scanSpeaker >> have connted " + result.SSID);

						// 获取HiFi IP
						boolean ipExist = false;
						int waitAddress = 10;
						// The 2-second sleep runs even after an IP is found, so a success still
						// costs 2 s and a failure 20 s.
						while (!ipExist && waitAddress-- > 0) {
							WifiUtil wifiUtil = new WifiUtil(mApplication);
							int ipi = wifiUtil.getIP();
							Log.e(tag, "getGateWayIp >>> " + ipi);

							// 判断Address为 != 0
							if (ipi != 0) {
								ipExist = true;
								mHifiIpAddress = wifiUtil.getGateWayIP();
							}

							try {
								Thread.sleep(2 * 1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						if (ipExist) {
							bConnect = true;
						} else {
							// 连接失败
							bConnect = false;
							// No address was obtained, so the network saved before the scan is
							// enabled again.
							connectToSpeaker(mHomeWifiInfo.getSSID());
						}
						break;
					}

					Log.i(tag, "scanSpeaker >> check whether connected the "
							+ result.SSID + " network >> timeout : " + wait);
					// waiting connect to network, at most 30 seconds
					try {
						Thread.sleep(3 * 1000);
					} catch (InterruptedException e) {
						bConnect = false;
						e.printStackTrace();
					}
				}
			}
		}

		return bConnect;
	}

	/**
	 * Returns false when no configuration exists or can be made. Otherwise enableNetwork with true
	 * disables the other saved networks and reconnect's result is returned; scanSpeaker polls
	 * separately for the real link.
	 */
	public boolean connectToSpeaker(String value) {
		boolean bConnect = false;
		// get wifi configuration for this particular SSID
		WifiConfiguration config = getConfigBySSID(value);
		if (config != null) {
			mWifiManager.enableNetwork(config.networkId, true);
			bConnect = mWifiManager.reconnect();
		}
		return bConnect;
	}

	private WifiConfiguration getConfigBySSID(String value) {
		WifiConfiguration rez = null;
		// The list is null while wifi is disabled, in which case no config is returned.
		List<WifiConfiguration> cfgList = mWifiManager.getConfiguredNetworks();
		if (cfgList == null) {
			return null;
		}
		int size = cfgList.size();
		for (int i = 0; i < size; ++i) {
			Log.i(tag, "getConfigBySSID >> ssid " + i + " : "
					+ cfgList.get(i).SSID);
			// compare the SSID
			if (cfgList.get(i).SSID.contains(value)) {
				Log.i(tag,
						"getConfigBySSID >> get the ssid from the wifi config list >> ssid : "
								+ value);
				rez = cfgList.get(i);
				break;
			}
		}
		// No saved entry matched, so an open network with no key management is added under the
		// quoted SSID, enabled without disabling others, and saved. If addNetwork returns -1, the
		// unsaved config is still returned.
		if (rez == null) {
			rez = new WifiConfiguration();
			rez.SSID = convertToQuotedString(value);
			rez.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			int networkId = mWifiManager.addNetwork(rez);
			if (networkId != -1) {
				mWifiManager.enableNetwork(networkId, false);
				rez.networkId = networkId;
				mWifiManager.saveConfiguration();
				Log.i(tag,
						"getConfigBySSID >> create a new wifi config and save wifi configuration");
			} else {
				Log.i(tag,
						"getConfigBySSID >> can't create a new wifi network");
			}
		}
		return rez;
	}

	/**
	 * Starts a scan but returns the results already available, without waiting. Wi-Fi is switched
	 * on only after the scan request, and only when it was off.
	 */
	public List<ScanResult> getWifiNetworks() {
		mWifiManager.startScan();
		if (!mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(true);
		}
		return mWifiManager.getScanResults();
	}

	/**
	 * Returns true only when Wi-Fi is on and the current SSID is known and does not contain
	 * Philips_Install. The info read here is cached for the getters below.
	 */
	public boolean checkBeforeConnecting() {
		boolean rez = false;
		// check wifi state
		boolean enable = mWifiManager.isWifiEnabled();
		if (enable) {
			// check whether connect to speaker
			mConnectWifiInfo = mWifiManager.getConnectionInfo();
			Log.i(tag, "checkBeforeConnect >> mConnectWifiInfo :"
					+ mConnectWifiInfo);
			if (mConnectWifiInfo == null || mConnectWifiInfo.getSSID() == null || WifiManager.UNKNOWN_SSID.equals(mConnectWifiInfo.getSSID())) {
				rez = false;
			} else {
				rez = mConnectWifiInfo.getSSID().contains(
						"Philips_Install") ? false
						: true;
			}
		}

		return rez;
	}

	public String getHifiIpAddress() {
		return mHifiIpAddress;
	}

	private String convertToQuotedString(String value) {
		return "\"" + value + "\"";
	}

	public String getHomework() {
		if (mConnectWifiInfo == null) {
			mConnectWifiInfo = mWifiManager.getConnectionInfo();
		}
		return mConnectWifiInfo.getSSID();
	}

	public WifiInfo getSelectedWifiInfo() {
		if (mConnectWifiInfo == null) {
			mConnectWifiInfo = mWifiManager.getConnectionInfo();
		}
		return mConnectWifiInfo;
	}

	public ScanResult getHomeworkScanResult() {
		ScanResult rez = null;
		List<ScanResult> wifis = getWifiNetworks();
		if (wifis != null) {
			Iterator<ScanResult> iter = wifis.iterator();
			while (iter.hasNext()) {
				// For example, a connected SSID reported as "Home Net" with quotes becomes home
				// net and matches a scan entry Home Net. The first match is returned, or null if
				// none matches.
				ScanResult result = iter.next();
				// Case and space insensitive match, without the quotes Android puts around the
				// connected SSID.
				if (result.SSID != null
						&& getHomework() != null
						&& getHomework().replace("\"", "").trim().toLowerCase()
								.equals(result.SSID.trim().toLowerCase())) {
					rez = result;
					break;
				}
			}
		}
		return rez;
	}
}

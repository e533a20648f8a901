/*
 * Stores, builds, compares and transfers per-network lists of shared media folders, each entry
 * encoding image, video and music sharing flags plus a folder path as one string such as
 * "+A|/sdcard". ShareSetting holds one encoded entry and ShareSettings a comma-joined list of
 * them. The helper's static methods persist a list in the "share_prefs" preferences under a BSSID
 * key, build defaults from storage mounts that exist, and fetch or push the encoded list as the
 * contentdir option of a server over RpcClient. getNetworkId supplies the BSSID, and for non-TMS
 * packages it falls back to the same placeholder key that ensureDefaultSettings seeds.
 */
package com.pv.tmsutil;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;

import com.pv.utils.Log;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public final class ShareSettingsHelper
{	
	public final static class NetworkId
	{
		public String bssid = null;
		public String ssid = null;
	}

	public final static class ShareSetting
	{
		/**
		 * Encoded as flag prefix, '|' and path; null until a constructor or setPath assigns it.
		 */
		private String value;

		public ShareSetting(String string)
		{
			// keeps the part before the first comma
			if ((string != null) && (string.length() > 0))
			{
				// Only terms[0] is kept, so "+A|/a,+M|/b" yields "+A|/a"; for null or empty input
				// value stays null.
				String[] terms = string.split(",");
				if (terms.length > 0)
				{
					value = terms[0];
				}
			}
		}

		public ShareSetting(boolean shareImages, boolean shareVideo,
				boolean shareMusic, String path)
		{
			String prefix = prefixFor(shareImages, shareVideo, shareMusic);
			// The folder must exist on disk at construction, otherwise value stays null.
			if (path != null && new File(path).exists())
			{
				value = prefix + path;
			}
		}

		public final boolean allowsImages()
		{
			// Each check matches the prefixes prefixFor emits for every flag combination that
			// includes images; the other two checks mirror this for video and music.
			return (value.startsWith("+A|") || value.startsWith("+M|")
					|| value.startsWith("+v|") || value.startsWith("+p|"));
		}

		public final boolean allowsVideo()
		{
			return (value.startsWith("+A|") || value.startsWith("+V|")
					|| value.startsWith("+m|") || value.startsWith("+p|"));
		}

		public final boolean allowsMusic()
		{
			return (value.startsWith("+A|") || value.startsWith("+P|")
					|| value.startsWith("+v|") || value.startsWith("+m|"));
		}

		public final void setImageFlag(boolean flag)
		{
			// Rebuilds the whole prefix from the current flags, so the other two flags and the
			// path are preserved.
			value = prefixFor(flag, allowsVideo(), allowsMusic()) + getPath();
		}

		public final void setMusicFlag(boolean flag)
		{
			value = prefixFor(allowsImages(), allowsVideo(), flag) + getPath();
		}

		public final void setVideoFlag(boolean flag)
		{
			value = prefixFor(allowsImages(), flag, allowsMusic()) + getPath();
		}

		public final String getPath()
		{
			String path = null;
			// The path is the text after the last '|', so "+v|/mnt/sdcard2" gives "/mnt/sdcard2".
			String[] terms = value.split("\\|");
			if (terms.length > 0)
			{
				path = terms[terms.length - 1];
			}
			return path;
		}

		public final boolean setPath(String path)
		{
			boolean ok = false;
			// Leaves value unchanged and returns false when the path is null or does not exist.
			if (path != null && new File(path).exists())
			{
				value = prefixFor(allowsImages(), allowsVideo(), allowsMusic())
						+ path;
				ok = true;
			}
			return ok;
		}

		public final boolean sameAs(ShareSetting pair)
		{
			// Compares encoded strings, so both flags and path must match exactly.
			return (pair == this) || (pair != null)
					&& (value.equals(pair.value));
		}

		@Override
		public final String toString()
		{
			return value;
		}

		private static String prefixFor(boolean shareImages, boolean shareVideo,
				boolean shareMusic)
		{
			// Each of the eight flag combinations maps to one prefix; "-|" is the all-false case.
			String prefix = "-|";
			if (shareImages && shareVideo && shareMusic)
			{
				prefix = "+A|";
			} else if (shareImages && !shareVideo && !shareMusic)
			{
				prefix = "+M|";
			} else if (!shareImages && shareVideo && !shareMusic)
			{
				prefix = "+V|";
			} else if (!shareImages && !shareVideo && shareMusic)
			{
				prefix = "+P|";
			} else if (!shareImages && shareVideo && shareMusic)
			{
				prefix = "+m|"; // video and music
			} else if (shareImages && !shareVideo && shareMusic)
			{
				prefix = "+v|"; // images and music
			} else if (shareImages && shareVideo && !shareMusic)
			{
				prefix = "+p|"; // images and video
			}
			return prefix;
		}
	}

	public final static class ShareSettings
	{
		/**
		 * Order follows input or insertion; toString writes items in this order.
		 */
		private ArrayList<ShareSetting> items = new ArrayList<ShareSetting>();

		public ShareSettings()
		{
		}

		public ShareSettings(String string)
		{
			if ((string != null) && (string.length() > 0))
			{
				// Each comma-separated term becomes one ShareSetting, so this reverses toString.
				String[] terms = string.split(",");
				for (String term : terms)
				{
					items.add(new ShareSetting(term));
				}
			}
		}

		public final boolean allowsImages()
		{
			// An empty list allows nothing; otherwise every item must allow the type.
			if (items.size() == 0)
			{
				return false;
			}
			for (ShareSetting item : items)
			{
				if (!item.allowsImages())
				{
					return false;
				}
			}
			return true;
		}

		public final boolean allowsVideo()
		{
			if (items.size() == 0)
			{
				return false;
			}
			for (ShareSetting item : items)
			{
				if (!item.allowsVideo())
				{
					return false;
				}
			}
			return true;
		}

		public final boolean allowsMusic()
		{
			if (items.size() == 0)
			{
				return false;
			}
			for (ShareSetting item : items)
			{
				if (!item.allowsMusic())
				{
					return false;
				}
			}
			return true;
		}

		public final List<ShareSetting> getItems()
		{
			// Returns the live backing list, so callers' changes alter this object.
			return items;
		}

		public final boolean matchesAll(ShareSettings settings)
		{
			boolean ok = true;
			if (settings != this)
			{
				if (settings != null)
				{
					// Sizes must match first; then each own item needs some equal item in the
					// other list, searched with sameAs. Matching is by membership, so [a,a]
					// against [a,b] still passes, and the loop stops at the first own item without
					// a partner.
					ok = items.size() == settings.items.size();
					for (ShareSetting thisItem : items)
					{
						if (!ok)
						{
							break;
						}
						for (ShareSetting thatItem : settings.items)
						{
							ok = thatItem.sameAs(thisItem);
							if (ok)
							{
								ok = true;
								break;
							}
						}
					}
				} else
				{
					ok = false;
				}
			}
			return ok;
		}

		@Override
		public final String toString()
		{
			// Joins encoded items with commas, giving the format loadSettings, saveSettings and
			// the server exchange use.
			String string = new String();
			for (int i = 0; i < items.size(); ++i)
			{
				ShareSetting item = items.get(i);
				string += string.length() > 0 ? "," + item.toString() : item
						.toString();
			}

			return string;
		}

		public final ShareSetting addItem(boolean shareImages, boolean shareVideo,
				boolean shareMusic, String path)
		{
			ShareSetting item = null;
			// Skips folders that do not exist and returns null in that case.
			if (path != null && new File(path).exists())
			{
				item = new ShareSetting(shareImages, shareVideo, shareMusic, path);
				items.add(item);
			}
			return item;
		}
	}

	/**
	 * Candidate storage mount points; createDefaultSettings keeps only those that exist on this
	 * device.
	 */
	private final static String[] externalStoragePaths = new String[]
	{ Environment.getExternalStorageDirectory().getAbsolutePath(),
			"/Removable/MicroSD", "/Removable/SD", "/Removable/SDCARD",
			"/mnt/external1", "/sdcard-ext", "/mnt/sdcard2", };
	private final static String TAG = "ShareSettingsHelper";

	public static ShareSettings createDefaultSettings(
			boolean shareImages, boolean shareMusic, boolean shareVideo)
	{
		ShareSettings shareSettings = new ShareSettings();
		for (String path : externalStoragePaths)
		{
			if (new File(path).exists())
			{
				// Parameter order differs from this method's signature (images, music, video), so
				// values are passed by name, not position.
				shareSettings.addItem(shareImages, shareVideo, shareMusic, path);
			}
		}

		Log.v(TAG, "Default share settings created: \""
				+ shareSettings.toString() + "\"");

		return shareSettings;
	}

	public static NetworkId getNetworkId(Context context)
	{
		NetworkId networkId = new NetworkId();

		// The emulator gets a fixed SSID and the placeholder BSSID that ensureDefaultSettings uses
		// as its key.
		if (Build.MODEL.equals("sdk")) // is emulator?
		{
			networkId.ssid = "EMULATOR";
			networkId.bssid = "--.--.--.--.--.--";
		} else
		{
			final WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager.isWifiEnabled())
			{
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				if (wifiInfo != null)
				{
					networkId.ssid = wifiInfo.getSSID();
					networkId.bssid = wifiInfo.getBSSID();
				}

				// Outside the TMS package, missing connection info falls back to the placeholder
				// BSSID; inside it, the fields can stay null, and loadSettings then returns null.
				if (!isTmsApp(context) && networkId.bssid == null)
				{
					networkId.ssid = "No network found";
					networkId.bssid = "--.--.--.--.--.--";
				}

			} else
			{
				if (!isTmsApp(context))
				{
					networkId.ssid = "No network found";
					networkId.bssid = "--.--.--.--.--.--";
				}
			}
		}

		Log.d(TAG, "getNetworkID BSSID " + networkId.bssid + " SSID "
				+ networkId.ssid);

		return networkId;
	}

	private static boolean isTmsApp(Context context)
	{
		return context.getPackageName().equals("com.pv.TMS");
	}

	public static ShareSettings loadSettings(Context context, String bssid)
	{
		String string = null;
		if (bssid != null)
		{
			// Settings are stored in the private "share_prefs" file, one encoded string per BSSID
			// key.
			string = context.getSharedPreferences("share_prefs",
					Context.MODE_PRIVATE).getString(bssid, null);
		}

		Log.v(TAG, "Share settings \"" + string + "\" found for BSSID "
				+ bssid + ".");

		// Null when no string is stored or bssid is null.
		return string != null ? new ShareSettings(string) : null;
	}

	public static void saveSettings(Context context, String bssid,
			ShareSettings shareSettings, boolean usePerNetworkSettings)
	{
		if (bssid != null)
		{
			SharedPreferences settings = context.getSharedPreferences(
					"share_prefs", Context.MODE_PRIVATE);

			// When per-network settings are off, any entry stored for this BSSID is removed
			// instead of written.
			if (usePerNetworkSettings)
			{
				Log.v(TAG, "Saving share settings \"" + shareSettings
						+ "\" for BSSID " + bssid + ".");

				SharedPreferences.Editor editor = settings.edit();
				editor.putString(bssid, shareSettings.toString());
				// commit writes synchronously, so a following loadSettings sees the new value.
				editor.commit();
			} else
			{
				if (settings.contains(bssid))
				{
					Log.w(TAG, "Discarding share settings for BSSID " + bssid
							+ ".");

					SharedPreferences.Editor editor = settings.edit();
					editor.remove(bssid);
					editor.commit();
				}
			}
		}
	}

	public static void ensureDefaultSettings(Context context)
	{
		// Seeds the placeholder key with all-types defaults only when nothing is stored there yet,
		// so an existing entry is never overwritten.
		ShareSettings shareSettings = ShareSettingsHelper.loadSettings(context,
				"--.--.--.--.--.--");
		if (shareSettings == null)
		{
			shareSettings = ShareSettingsHelper.createDefaultSettings(true, true,
					true);
			ShareSettingsHelper.saveSettings(context, "--.--.--.--.--.--",
					shareSettings, true);
		}
	}

	public static ShareSettings fetchSettingsFromServer(String uri)
	{
		String responseText = null;
		ShareSettings shareSettings = null;

		if (uri != null)
		{
			// The option path is appended directly, so uri must already end where "get_option"
			// begins.
			responseText = RpcClient.sendRpcWithRetries(uri + "get_option?contentdir",
					2000, 2);
		}

		if (responseText != null && responseText.length() > 0)
		{
			Log.v(TAG, "Share settings \"" + responseText
					+ "\" retrieved from server " + uri + ".");
			// An empty or null response yields null rather than an empty list.
			shareSettings = new ShareSettings(responseText);
		} else
		{
			Log.e(TAG, "Share settings could not be retrieved from server "
					+ uri + ".");
		}

		return shareSettings;
	}

	public static String pushSettingsToServer(String uri,
			ShareSettings shareSettings)
	{
		String responseText = null;

		if (uri != null)
		{
			try
			{
				// The encoded list is URL-encoded as UTF-8 because it contains '|', ',' and '/';
				// shareSettings must be non-null whenever uri is.
				responseText = RpcClient.sendRpcWithRetries(uri
						+ "set_option?contentdir="
						+ URLEncoder.encode(shareSettings.toString(), "UTF-8"),
						2000, 2);
			} catch (UnsupportedEncodingException e)
			{
				Log.e(TAG, "Exception " + e.toString());
			}
		}

		if (responseText != null)
		{
			Log.v(TAG, "Share settings \"" + shareSettings
					+ "\" saved to server " + uri + ", result=\""
					+ responseText + "\"");
		} else
		{
			Log.e(TAG, "Share settings could not be saved to server " + uri
					+ ".");
		}

		return responseText;
	}

	public static String getFriendlyName(String URI)
	{
		String friendlyname = null;

		if (URI != null)
		{
			try
			{
				// An IOException is swallowed, so null means either no uri or a failed request.
				friendlyname = RpcClient.sendRpc(URI
						+ "get_option?friendlyname", 2000);

			} catch (IOException e)
			{
				// it fails
				// don't do anything and return null

			}
		}
		return friendlyname;
	}

	public static boolean setFriendlyName(String URI, String friendlyname)
	{
		boolean ok = false;

		if (URI != null)
		{
			String reqstr = URI + "set_option?friendlyname="
					+ Uri.encode(friendlyname);
			try
			{
				// The response is discarded; success means only that no IOException was thrown.
				RpcClient.sendRpc(reqstr, 2000);
				ok = true;
			} catch (IOException e)
			{
				// ignored, returns false
			}
		}
		return ok;
	}
	
	public static boolean setReportDevice(String URI, String str)
	{
		boolean ok = false;

		if (URI != null)
		{
			String reqstr = URI + "set_option?reportdevice="
					+ str;
			try
			{
				// ok becomes true as soon as sendRpc returns, whatever the response text says.
				String response = RpcClient.sendRpc(reqstr, 2000);
				ok = true;
				Log.d(TAG, "SetServerPrivacyFlag set_option reportdevice response is " + response);
			} catch (IOException e)
			{
				// ignored, returns false
			}
		}
		return ok;
	}
}

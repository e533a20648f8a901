/*
 * Resolves a Drawable icon for a media device, first from its device-name metadata, then from its
 * model name and number, and for the local device from its build model or its phone or tablet
 * form. Resolved icons are kept in two static Hashtables shared by every instance. One is filled
 * by this class's own lookups. The other is filled through putIconToMap for remote devices, and
 * the own lookup falls back to it. Keys are built by convertKey as a name, a colon and a value.
 * The shared instance exists only after initInstance has run; until then getInstance returns null.
 */
package com.philips.twonky.provider;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;

import com.philips.airstudio.R;
import com.philips.simplyshare.util.ComputeTool;
import com.philips.simplyshare.util.OurLog;
import com.philips.twonky.pojo.DataListItem;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.browse.Browse;
import com.pv.twonkysdk.list.ListItem;

import java.util.Hashtable;

import philips.myremote.Device;

public class PhilipsIconProvider implements Browse.IconProvider {

	private static final String TAG = "PhilipsIconProvider";
	private static final String DEVICENAME_CSS5123 = "5123";
	private static final String DEVICENAME_GGC3 = "sa3cnt";
	private static final String DEVICENAME_GGC8 = "brownstone";
	private static final String KEY_PHONE = "KEY_PHONE";
	private static final String KEY_TABLET = "KEY_TABLET";
	private static final String AMODEL_GGC3 = "sa3cnt";
	
	private Context context = null;
	/**
	 * Set by the first initInstance call; null until then.
	 */
	private static PhilipsIconProvider instance = null;
	private Resources resources = null;

	/**
	 * Holds icons found by device name or by model, plus the local phone and tablet icons under
	 * KEY_PHONE and KEY_TABLET; those two keys contain no colon, so they cannot clash with keys
	 * from convertKey.
	 */
	private static Hashtable<String,Drawable> deviceIcons = new Hashtable<String, Drawable>();
	/**
	 * Holds icons registered through putIconToMap, keyed by model name and number;
	 * getDeviceIconForMyRemote reads and fills it, and getIcon falls back to it.
	 */
	private static Hashtable<String, Drawable> deviceIconsForMyRemote = new Hashtable<String, Drawable>();

	public PhilipsIconProvider(Context context) {
		this.context = context;
		resources = context.getResources();
	}

	/**
	 * Built this way, context stays null, so setupDeviceIcon passes null to ComputeTool.isPad for
	 * a local item.
	 */
	public PhilipsIconProvider(Resources resources) {
		this.resources = resources;
	}

	@Override
	public Drawable getIcon(ListItem listItem, int width, int height) {
		Drawable drawable = getDrawableByListItemDeviceName(listItem, resources);

		if (drawable == null) {
			String modelName = listItem.getProperty(Enums.Metadata.MODELNAME);
			String modelNumber = listItem.getProperty(Enums.Metadata.MODELNUMBER);

			drawable = getDeviceIconForSS(modelName, modelNumber);
		}
		return drawable;
	}

	/**
	 * Joins with a colon, e.g. ("NP", "3500") gives "NP:3500"; String.valueOf turns a null key
	 * into "null".
	 */
	private static String convertKey(String key, String val) {
		StringBuilder sb = new StringBuilder(String.valueOf(key));
		sb.append(":").append(val);
		return sb.toString();
	}
	
	private static final Drawable getDrawableByListItemDeviceName(ListItem listItem, final Resources resources) {
		Drawable bm = null;
		String deviceName = listItem.getProperty(Enums.Metadata.DEVICENAME);

		if (deviceName == null) {
			return bm;
		}

		// Name-based entries use the fixed second part "temp", so "Brownstone" is cached as
		// "Brownstone:temp"; the key keeps the original case, while the matching below uses the
		// lower-cased name.
		String key = convertKey(deviceName, "temp");
		if (deviceIcons.containsKey(key)) {
			bm = deviceIcons.get(key);
		} else {
			deviceName = deviceName.toLowerCase();
			
			if (deviceName.equals(DEVICENAME_GGC3)) {
				OurLog.error(TAG, "getBitmapByListItem>>>this is ggc3");
				bm = resources.getDrawable(R.drawable.device_ggc3);
			} else if (deviceName.equals(DEVICENAME_GGC8)) {
				OurLog.error(TAG, "getBitmapByListItem>>>this is ggc8");
				bm = resources.getDrawable(R.drawable.device_ggc8);
			} else if (deviceName.contains(DEVICENAME_CSS5123)) {
				OurLog.error(TAG, "getBitmapByListItem>>>this is CSS 5123");
				bm = resources.getDrawable(R.drawable.device_css5123);
			}

			// Misses are not cached, so an unknown name is checked again on every call before
			// falling through to the model lookup.
			if (bm != null) {
				deviceIcons.put(key, bm);
			}
		}

		return bm;
	}
	
	/**
	 * A null device or drawable is ignored; a later call for the same model name and number
	 * replaces the earlier icon.
	 */
	public void putIconToMap(Device device, Drawable drawable) {
		if (device == null || drawable == null) {
			return;
		}
		String key = convertKey(device.getModelName(), device.getModelNumber());
		deviceIconsForMyRemote.put(key, drawable);
	}
	
	/**
	 * Only the first call creates the instance; contexts passed later are ignored.
	 */
	public static void initInstance(Context context) {
		if (instance == null) {
			instance = new PhilipsIconProvider(context);
		}
	}

	public static PhilipsIconProvider getInstance() {
		return instance;
	}

	/**
	 * Does nothing for null arguments, and leaves the view's current image in place when no icon
	 * is found, as for a remote item with no match.
	 */
	public void setupDeviceIcon(ListItem listItem, ImageView iconView) {
		if (listItem == null || iconView == null) {
			return;
		}

		Drawable bm = getIcon(listItem, 0, 0);

		// Only an item that is the local device gets a default icon, chosen from the build model
		// or the screen class.
		if (bm == null) {
			boolean isLocal = DataListItem.isLocalByListItem(listItem);
			if (isLocal) {
				String model = Build.MODEL;

				// the local device itself may be a GGC3 player
				if (AMODEL_GGC3.equals(model.toLowerCase())) {
					bm = resources.getDrawable(R.drawable.device_ggc3);
				} else {
					boolean tablet = ComputeTool.isPad(context);
					String key = (tablet) ? KEY_TABLET : KEY_PHONE;
					// The phone and tablet icons are loaded once and then reused from the shared
					// cache.
					bm = deviceIcons.get(key);
					if (bm == null) {
						if (tablet) {
							bm = resources.getDrawable(R.drawable.device_tablet);
						} else {
							bm = resources.getDrawable(R.drawable.device_phone);
						}
						deviceIcons.put(key, bm);
					}
				}
			}
		}

		if (bm != null) {
			iconView.setImageDrawable(bm);
		}
	}

	/**
	 * Reads and fills the remote map, not the one getIcon uses first.
	 */
	public Drawable getDeviceIconForMyRemote(String modelName, String modelNumber) {
		Drawable bm = getDeviceIconAndCache(modelName, modelNumber, deviceIconsForMyRemote);
		return bm;
	}
	
	private Drawable getDeviceIconForSS(String modelName, String modelNumber) {
		Drawable bm = getDeviceIconAndCache(modelName, modelNumber, deviceIcons);
		return bm;
	}

	/**
	 * The parameter shadows the static field of the same name and decides which map is read and
	 * filled.
	 */
	private Drawable getDeviceIconAndCache(String modelName, String modelNumber,
			Hashtable<String, Drawable> deviceIcons) {
		// Both values are needed to build the key, so if either is null there is no icon.
		if (modelName == null || modelNumber == null) {
			return null;
		}

		Drawable bm = null;
		String key = convertKey(modelName, modelNumber);
		if (deviceIcons.containsKey(key)) {
			bm = deviceIcons.get(key);
		} else {
			// Matching is by substring of the lower-cased model name, then by exact model number,
			// e.g. "NP" with "3500" picks device_np3500 and is cached as "NP:3500"; the number
			// "3300" and any unlisted number give no icon.
			if (modelName.toLowerCase().contains("np")) {
				if (modelNumber.equals("3300")){
					bm = null;
				}else if(modelNumber.equals("3500")){
					bm = resources.getDrawable(R.drawable.device_np3500);
				}else if(modelNumber.equals("3700")){
					bm = resources.getDrawable(R.drawable.device_np3700);
				}else if(modelNumber.equals("3900")){
					bm = resources.getDrawable(R.drawable.device_np3900);
				}else if(modelNumber.equals("2500")){
					bm = resources.getDrawable(R.drawable.np2500_200px);
				}else if(modelNumber.equals("2900")){
					bm = resources.getDrawable(R.drawable.np2900_200px);
				}else if(modelNumber.equals("1100")){
					bm = resources.getDrawable(R.drawable.np1100_200px);
				}
			} else if (modelName.toLowerCase().contains("mci")) {
				// These numbers compare without case, so "MCI298" matches as well as "mci298".
				if (modelNumber.equalsIgnoreCase("900")) {
					bm = resources.getDrawable(R.drawable.device_mci900);
				} else if (modelNumber.equalsIgnoreCase("8080")) {
					bm = resources.getDrawable(R.drawable.device_mci8080);
				} else if(modelNumber.equalsIgnoreCase("mci298")) {
					bm=resources.getDrawable(R.drawable.mci298_200px);
				} else if (modelNumber.equalsIgnoreCase("mci730")) {
					bm=resources.getDrawable(R.drawable.mci730_200px);
				}
			}
			else if (modelName.equalsIgnoreCase("Philips Wireless Music Station")) {
				if (modelNumber.equalsIgnoreCase("MCI500H")) {
					bm = resources.getDrawable(R.drawable.mci500h_200px);
				}
			} else if (modelName.equalsIgnoreCase("a")) {
				if (modelNumber.equalsIgnoreCase("1")) {
					bm = resources.getDrawable(R.drawable.a1_300);
				} else if (modelNumber.equalsIgnoreCase("2")) {
					bm = resources.getDrawable(R.drawable.a2_300);
				} else if (modelNumber.equalsIgnoreCase("3")) {
					bm = resources.getDrawable(R.drawable.device_aw3000);
				} else if (modelNumber.equalsIgnoreCase("5")) {
					bm = resources.getDrawable(R.drawable.a5_120);
				} else if (modelNumber.equalsIgnoreCase("9")) {
					bm = resources.getDrawable(R.drawable.a9_120);
				}
			} else {
				// Only the lookup behind getIcon, which passes the static cache itself, falls back
				// to the remote map.
				if(deviceIcons == PhilipsIconProvider.deviceIcons){
					if (modelName.toLowerCase().equals("a") && modelNumber.toLowerCase().equals("3")) {
						Log.i(TAG, "a>> number " + modelNumber);
						bm = resources.getDrawable(R.drawable.device_aw3000);
					}

					// fall back to icons registered for the remote devices
					if (bm == null && deviceIconsForMyRemote.containsKey(key)) {
						bm = deviceIconsForMyRemote.get(key);
						// Returned without being copied into the local cache, so later calls read
						// the remote map again.
						return bm;
					}
				}
			}

			// Null results are not stored, so a miss is retried on the next call.
			if (bm != null) {
				deviceIcons.put(key, bm);
			}
		}

		return bm;
	}

	/**
	 * Only reads the item's model name, model number, extra info and service name, and logs them
	 * on one line.
	 */
	public static void printListItemInfo(final ListItem listItem) {
		String modelName = listItem.getProperty(Enums.Metadata.MODELNAME);
		String modelNumber = listItem.getProperty(Enums.Metadata.MODELNUMBER);
		String extraInfo = listItem.getProperty(Enums.Metadata.EXTRA_INFO);
		String osn = listItem.getProperty(Enums.Metadata.ONLINE_SERVICE_NAME);

		String txt = "modelName=" + modelName + ";modelNumber=" + modelNumber
				+ ";extraInfo=" + extraInfo + ";serviceName=" + osn;
		OurLog.info(TAG, txt);
	}
}

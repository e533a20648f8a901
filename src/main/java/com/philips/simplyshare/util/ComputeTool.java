/*
 * Reads device facts fresh on each call from the Context's resources, system services and Build,
 * so results follow rotation and other configuration changes. The percent helpers build on the
 * screen size getters, and isSmallPhone combines isPad with getDensityDpi. The one shared state is
 * a single Random used for digit strings.
 */
package com.philips.simplyshare.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.pv.twonkysdk.list.ListItem;

import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Screen, unit and system facts that the screens lay themselves out by.
 */
public class ComputeTool {
	private static final Random random = new Random();

	/**
	 * A large or extra-large screen counts as a pad.
	 */
	public static boolean isPad(Context context) {
		// screenLayout packs several fields, so the mask keeps only the size bits; LARGE and
		// XLARGE are the two highest size values, and >= catches both.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * A phone of medium density or less.
	 */
	public static boolean isSmallPhone(Context context) {
		return !isPad(context) && getDensityDpi(context) <= DisplayMetrics.DENSITY_MEDIUM;
	}

	public static float dip2px(Context context, float dip) {
		// The result is not rounded; at density 1.5, 10 dip gives 15.0 px, and px2dip turns 15
		// back into 10.
		return dip * context.getResources().getDisplayMetrics().density;
	}

	public static float px2dip(Context context, float px) {
		return px / context.getResources().getDisplayMetrics().density;
	}

	public static int computePercentOfScreenWidth(Context context, int percent) {
		// Multiplying before dividing keeps precision: width 1080 at 25 percent gives 27000 / 100
		// = 270, while dividing first would give 10 * 25 = 250.
		return getScreenWidth(context) * percent / 100;
	}

	public static int computePercentOfScreenHeight(Context context, int percent) {
		return getScreenHeight(context) * percent / 100;
	}

	/**
	 * The number of activities in the task at the top, 0 when none is known.
	 */
	public static int countRunningActivities(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		// Only the top task is asked for; a null or empty answer gives 0.
		return tasks == null || tasks.isEmpty() ? 0 : tasks.get(0).numActivities;
	}

	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An empty string when the package lookup fails.
			return "";
		}
	}

	public static boolean isExistSDCard(Context context) {
		// Storage mounted read-only reports a different state, so it gives false here.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static int getAPILevel(Context context) {
		return Build.VERSION.SDK_INT;
	}

	public static String getOSVersion(Context context) {
		return Build.VERSION.RELEASE;
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static int getDensityDpi(Context context) {
		return context.getResources().getDisplayMetrics().densityDpi;
	}

	public static int getOrientation(Context context) {
		return context.getResources().getConfiguration().orientation;
	}

	public static Locale getSystemLocale(Context context) {
		return context.getResources().getConfiguration().locale;
	}

	/**
	 * Two items are equal when both are there and their bookmarks match.
	 */
	public static boolean isListItemEquals(ListItem a, ListItem b) {
		return a != null && b != null && a.getBookmark().matches(b.getBookmark());
	}

	/**
	 * A string of the given number of random decimal digits.
	 */
	public static String generateRandomNumber(int digits) {
		// A count of 0 gives "", and a negative count throws NegativeArraySizeException.
		StringBuilder sb = new StringBuilder(digits);
		for (int i = 0; i < digits; i++) {
			// Each digit is drawn from 0 to 9 on its own, so leading zeros occur; 4 digits can
			// give "0427".
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}
}

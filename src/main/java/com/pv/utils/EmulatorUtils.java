package com.pv.utils;

import android.os.Build;

public final class EmulatorUtils {

	public static boolean isEmulator() {
		// Matches only devices whose model reports exactly "sdk".
		return Build.MODEL.equals("sdk");
	}
}

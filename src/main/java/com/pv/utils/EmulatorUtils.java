package com.pv.utils;

import android.os.Build;

import java.util.Locale;

public final class EmulatorUtils {

	public static boolean isEmulator() {
		// Matches devices whose model name contains "sdk", ignoring case.
		return Build.MODEL.toLowerCase(Locale.ROOT).contains("sdk");
	}
}

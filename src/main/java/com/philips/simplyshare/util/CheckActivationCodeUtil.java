package com.philips.simplyshare.util;

import com.philips.speakers.Constant;

/**
 * The activation check: a number is valid only when it is one of Constant.ACTIVATION_CODES.
 */
public class CheckActivationCodeUtil {

	public static boolean isActivationCodeValid(int number) {
		// A linear scan; with an empty code list no number is valid.
		for (int code : Constant.ACTIVATION_CODES) {
			if (code == number) {
				return true;
			}
		}
		return false;
	}
}

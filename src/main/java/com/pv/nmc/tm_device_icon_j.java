package com.pv.nmc;

import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;

/**
 * java interface to the icon list of the device a context is connected to
 *
 */
public class tm_device_icon_j {

	/**
	 * @param context [input] the context connected to the device
	 * @param count [output] number of icons of the device
	 * @return 0 on success, else an error code
	 */
	public static native int tm_get_device_icon_count_jni(int context, tm_int32_class_j count);

	/**
	 * @param context [input] the context connected to the device
	 * @param index [input] index of the icon
	 * @param width [output] icon width
	 * @param height [output] icon height
	 * @param mimeType [output] icon mime type
	 * @param url [output] icon URL
	 * @return 0 on success, else an error code
	 */
	public static native int tm_get_device_icon_info_jni(int context, int index, tm_int32_class_j width,
			tm_int32_class_j height, tm_string_class_j mimeType, tm_string_class_j url);
}

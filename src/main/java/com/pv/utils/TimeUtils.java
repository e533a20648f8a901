package com.pv.utils;

import java.util.regex.PatternSyntaxException;

public final class TimeUtils {

	// Parse a duration in H:MM:SS format into seconds, ignoring any fractional part. Returns -1 if a component is not a number.
	public static int parseDuration(String input) {
		// Everything after the first '.' is dropped, so "1:02:03.9" parses as 3723.
		int dotPos = input != null ? input.indexOf('.') : -1;
		if (dotPos != -1) {
			input = input.substring(0, dotPos);
		}
		int result = 0;
		if (input != null && input.length() > 0) {
			try {
				String components[] = input.split(":");
				int magnitude = 3600;
				// The first part is always hours: "5:30" gives 5*3600+30*60 = 19800, not 330. A
				// fourth part gets magnitude 0. Null or empty input gives 0.
				for (int i = 0; i < components.length; magnitude /= 60, i++) {
					result += Integer.parseInt(components[i]) * magnitude;
				}
			} catch (NumberFormatException ignored) {
				result = -1;
			} catch (PatternSyntaxException ignored) {
				result = -1;
			}
		}
		return result;
	}

	// Convert a duration in seconds into the form HH:MM:SS (hours wrap at 30).
	public static String formatDuration(int time) {
		// 108000 seconds (30 hours) formats as "00:00:00". Negative input yields minus signs
		// inside the parts.
		int hours = time / 3600 % 30;
		int minutes = time / 60 % 60;
		int seconds = time % 60;
		return (hours < 10 ? "0" + hours : hours) + ":" + (minutes < 10 ? "0" + minutes : minutes) + ":" + (seconds < 10 ? "0" + seconds : seconds);
	}
}

// Part of the stand-in for the recharge library cn.m4399.recharge.
package cn.m4399.recharge.utils.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FtnnTimeUtils {

	/** Seconds since the epoch as "yyyy-MM-dd", in the default time zone. */
	public static String formatDate(int seconds) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(seconds * 1000L));
	}
}

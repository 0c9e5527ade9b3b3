// Part of the stand-in for the recharge library cn.m4399.recharge.
package cn.m4399.recharge.utils.common;

import android.util.Log;

public class FtnnLog {

	public static void d(String tag, String message) {
		Log.d(tag, String.valueOf(message));
	}

	public static void v(String tag, String message) {
		Log.v(tag, String.valueOf(message));
	}

	public static void i(String tag, String message) {
		Log.i(tag, String.valueOf(message));
	}

	public static void e(String tag, String message) {
		Log.e(tag, String.valueOf(message));
	}
}

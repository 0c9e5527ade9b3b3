// Part of the stand-in for the recharge library cn.m4399.recharge.
package cn.m4399.recharge.utils.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.util.UUID;

public class SystemUtils {

	/**
	 * The active network's type name, e.g. "WIFI" or "MOBILE"; "NONE" when there is none. A
	 * network without a type name is named from its type.
	 */
	public static String getActiveNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null) {
			return "NONE";
		}
		if (info.getTypeName() != null) {
			return info.getTypeName();
		}
		switch (info.getType()) {
		case ConnectivityManager.TYPE_WIFI:
			return "WIFI";
		case ConnectivityManager.TYPE_ETHERNET:
			return "ETHERNET";
		default:
			return "MOBILE";
		}
	}

	public static DisplayMetrics getResolution(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		metrics.setTo(context.getResources().getDisplayMetrics());
		return metrics;
	}

	/** ANDROID_ID, else a random UUID kept in the "recharge_device" store. */
	public static String getUniqueID(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if (!StringUtils.isEmpty(id)) {
			return id;
		}
		PropertyUtils store = new PropertyUtils(context, "recharge", "device");
		id = store.getProperty("uuid");
		if (StringUtils.isEmpty(id)) {
			id = UUID.randomUUID().toString();
			store.setProperty("uuid", id);
		}
		return id;
	}

	public static PackageInfo getPkgInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static ApplicationInfo getAppInfo(Context context) {
		return context.getApplicationInfo();
	}

	public static Object getMetadata(Context context, String key) {
		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			return metaData == null ? null : metaData.get(key);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}

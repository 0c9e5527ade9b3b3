// Part of the stand-in for the recharge library cn.m4399.recharge.
package cn.m4399.recharge.utils.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Key-value store kept across runs: the SharedPreferences named folder + "_" + name.
 * A null value removes the key.
 */
public class PropertyUtils {

	private final SharedPreferences prefs;

	public PropertyUtils(Context context, String folder, String name) {
		Context app = context.getApplicationContext();
		prefs = (app != null ? app : context).getSharedPreferences(folder + "_" + name,
				Context.MODE_PRIVATE);
	}

	public String getProperty(String key) {
		return prefs.getString(key, null);
	}

	public String getProperty(String key, String defaultValue) {
		return prefs.getString(key, defaultValue);
	}

	public void setProperty(String key, String value) {
		SharedPreferences.Editor editor = prefs.edit();
		put(editor, key, value);
		editor.commit();
	}

	public void setProperties(HashMap<String, String> properties) {
		SharedPreferences.Editor editor = prefs.edit();
		for (Map.Entry<String, String> entry : properties.entrySet()) {
			put(editor, entry.getKey(), entry.getValue());
		}
		editor.commit();
	}

	private static void put(SharedPreferences.Editor editor, String key, String value) {
		if (value == null) {
			editor.remove(key);
		} else {
			editor.putString(key, value);
		}
	}
}

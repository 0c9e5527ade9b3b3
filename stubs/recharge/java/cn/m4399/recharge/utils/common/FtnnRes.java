// Part of the stand-in for the recharge library cn.m4399.recharge.
package cn.m4399.recharge.utils.common;

import android.app.Application;

/**
 * Resource ids looked up by name in the current Application, found anew on every call.
 * An unknown name gives 0, and RStringStr then gives the name itself.
 */
public class FtnnRes {

	public static int RLayout(String name) {
		return id(name, "layout");
	}

	public static int RId(String name) {
		return id(name, "id");
	}

	public static int RDrawable(String name) {
		return id(name, "drawable");
	}

	public static int RString(String name) {
		return id(name, "string");
	}

	public static int RStyle(String name) {
		return id(name, "style");
	}

	public static String RStringStr(String name) {
		int id = RString(name);
		Application app = application();
		if (id == 0 || app == null) {
			FtnnLog.e("FtnnRes", "No string resource: " + name);
			return name;
		}
		return app.getString(id);
	}

	private static int id(String name, String type) {
		Application app = application();
		if (app == null || name == null) {
			return 0;
		}
		return app.getResources().getIdentifier(name, type, app.getPackageName());
	}

	private static Application application() {
		try {
			return (Application) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			FtnnLog.e("FtnnRes", "No current application: " + e);
			return null;
		}
	}
}

/*
 * Process-wide store of device, game and user info for the current session. init builds the three
 * objects in that order, and each setter mirrors its fields into a persistent property store, so
 * the next launch's initUserInfo reads back what this session saved. Both init and setDeviceInfo
 * read OperateCenter's config, so the config must be set before init. toJson and toJsonWithUid
 * assemble these fields into the JSON string other components send, refreshing the network type
 * first.
 */
package cn.m4399.operate.store;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.model.DeviceInfo;
import cn.m4399.operate.model.GameInfo;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.util.FileHasher;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.PropertyUtils;
import cn.m4399.recharge.utils.common.SystemUtils;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager {

	static SessionManager instance;
	protected Context appContext;
	private DeviceInfo deviceInfo = null;
	private GameInfo gameInfo = null;
	private UserInfo userInfo = null;
	private PropertyUtils properties;

	private String storeUrl;

	public static SessionManager getInstance() {
		synchronized (SessionManager.class) {
			if (instance == null) {
				instance = new SessionManager();
			}
		}
		return instance;
	}

	private SessionManager() {
	}

	/**
	 * properties must be created before the three init steps, because their setters write through
	 * it and initGameInfo and initUserInfo read saved values with get.
	 */
	public void init(Context context) {
		appContext = context;
		properties = new PropertyUtils(appContext, "ope_sdk", "device");
		initDeviceInfo();
		initGameInfo();
		initUserInfo();
	}

	/**
	 * Build.VERSION.SDK is the API level as a string; it is stored as SDK_VERSION by
	 * setDeviceInfo.
	 */
	private void initDeviceInfo() {
		String activeNetworkType = SystemUtils.getActiveNetworkType(appContext);
		DisplayMetrics resolution = SystemUtils.getResolution(appContext);
		String uniqueID = SystemUtils.getUniqueID(appContext);
		DeviceInfo deviceInfo = new DeviceInfo(activeNetworkType, uniqueID,
				resolution.widthPixels, resolution.heightPixels, Build.MODEL,
				Build.VERSION.RELEASE, Build.VERSION.SDK);
		FtnnLog.d("Device", "DeviceInfo inited: " + deviceInfo);
		setDeviceInfo(deviceInfo);
	}

	/**
	 * Name, key and channel come from manifest metadata with config fallbacks. Package name,
	 * version and versionCode stay "", "" and 0 when getPkgInfo returns null. client_id and
	 * game_union are the values saved by an earlier session, or "" if none.
	 */
	private void initGameInfo() {
		String pkgName = "", version = "", gameName = getMetaGameName(), gameKey = getMetaGameKey(), gameChannel = getMetaGameChannel();
		String apkPath = "";
		int versionCode = 0;

		PackageInfo pkgInfo = SystemUtils.getPkgInfo(this.appContext);
		if (pkgInfo != null) {
			pkgName = pkgInfo.packageName;
			version = pkgInfo.versionName;
			versionCode = pkgInfo.versionCode;
		}
		ApplicationInfo appInfo = SystemUtils.getAppInfo(this.appContext);
		if (appInfo != null) {
			// The installed APK, which is hashed on the next lines.
			apkPath = appInfo.sourceDir;
		}
		GameInfo gameInfo = new GameInfo(gameName, pkgName, version, gameKey,
				gameChannel);
		gameInfo.setApkPath(apkPath);
		gameInfo.setMd5File(computeApkMd5(gameInfo.getApkPath()));
		gameInfo.setClientId(get("client_id", ""));
		gameInfo.setGameUnion(get("game_union", ""));
		gameInfo.setVersionCode(versionCode);
		FtnnLog.d("Device", "GameInfo inited: " + gameInfo);
		setGameInfo(gameInfo);
	}

	/**
	 * Returns null for a null or empty path, or for a file that is missing or unreadable;
	 * otherwise it returns the FileHasher MD5.
	 */
	private String computeApkMd5(String path) {
		if ((path == null) || ("".equals(path)))
			return null;
		File file = new File(path);
		if ((file.exists()) && (file.canRead())) {
			return FileHasher.getMd5(file);
		}
		return null;
	}

	/**
	 * Restores the user info saved by the last session
	 */
	private void initUserInfo() {
		// Reads the keys that setUserInfo and setServer wrote. The server defaults to "0" and the
		// access token, bound phone and account type start empty; setUserInfo then writes these
		// values straight back.
		String uid = get("UID", "");
		String name = get("USER_NAME", "");
		String nick = get("NICK", "");
		String code = get("code", "");
		String state = get("state", "");
		String server = get("SERVER_SERIAL", "0");

		UserInfo userInfo = new UserInfo(state, code, name, nick, uid, "",
				server, "", "", "4399");
		FtnnLog.d("Device", "UserInfo inited: " + userInfo);
		setUserInfo(userInfo);
	}

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public void setDeviceInfo(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;

		HashMap<String, String> properties = new HashMap<String, String>();
		properties.put("NET_WORKTYPE", deviceInfo.getNetworkType());
		properties.put("DEVICE_IDENTIFIER", deviceInfo.getId());
		// Resolution is stored as width*height, for example 1080*1920.
		properties.put("SCREEN_RESOLUTION", deviceInfo.getWidth() + "*" + deviceInfo.getHeight());
		properties.put("DEVICE_MODEL", deviceInfo.getModel());
		properties.put("SYSTEM_VERSION", deviceInfo.getSystemVersion());
		properties.put("PLATFORM_TYPE", "Android");
		properties.put("SDK_VERSION", deviceInfo.getApiLevel());
		// Reads the debug flag from OperateCenter's config, so a config must be set before init.
		properties.put("DEBUG", String.valueOf(OperateCenter.getInstance().getConfig().isDebugEnabled()));

		setProperties(properties);
	}

	public GameInfo getGameInfo() {
		return gameInfo;
	}

	/**
	 * Persists the game key, channel, version, package name and client id under the keys listed
	 * here; gameName and the APK MD5 stay in memory only.
	 */
	public void setGameInfo(GameInfo gameInfo) {
		this.gameInfo = gameInfo;

		HashMap<String, String> properties = new HashMap<String, String>();
		properties.put("GAME_KEY", gameInfo.getGameKey());
		properties.put("CANAL_IDENTIFIER", gameInfo.getGameChannel());
		properties.put("GAME_VERSION", gameInfo.getVersion());
		properties.put("BID", gameInfo.getPkgName());
		properties.put("client_id", gameInfo.getClientId());

		setProperties(properties);
	}

	/**
	 * Needs gameInfo from init; the in-memory value and the persisted client_id are updated
	 * together.
	 */
	public void setClientId(String clientId) {
		gameInfo.setClientId(clientId);
		setProperty("client_id", clientId);
	}

	public void setGameUnion(String gameUnion) {
		gameInfo.setGameUnion(gameUnion);
		setProperty("game_union", gameUnion);
	}

	/**
	 * Persists SERVER_SERIAL so that initUserInfo restores this server on the next launch.
	 */
	public void setServer(String server) {
		userInfo.setServer(server);
		setProperty("SERVER_SERIAL", server);
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;

		HashMap<String, String> properties = new HashMap<String, String>();
		properties.put("USER_NAME", userInfo.getName());
		properties.put("NICK", userInfo.getNick());
		properties.put("UID", userInfo.getUid());
		properties.put("access_token", userInfo.getAccessToken());
		properties.put("state", userInfo.getState());
		properties.put("code", userInfo.getCode());
		properties.put("bindedphone", userInfo.getBindedPhone());
		properties.put("account_type", userInfo.getAccountType());
		properties.put("SERVER_SERIAL", userInfo.getServer());

		setProperties(properties);
	}

	/**
	 * The empty user, with server "0", goes through setUserInfo, so the persisted keys are
	 * overwritten too and the next launch restores no user.
	 */
	public void clearUserInfo() {
		UserInfo userInfo = new UserInfo("", "", "", "", "", "", "0", "", "",
				"4399");
		setUserInfo(userInfo);
	}

	/**
	 * Returns "{}" if building the JSON throws JSONException. DEBUG is sent as the string "true"
	 * or "false".
	 */
	public String toJson() {
		String json = "{}";
		JSONObject jsonDeviceStr = new JSONObject();

		refreshNetworkType();
		String debug = "false";
		if (OperateCenter.getInstance().getConfig().isDebugEnabled()) {
			debug = "true";
		}
		try {
			// The JSON key is NETWORK_TYPE, while the persisted property is NET_WORKTYPE.
			jsonDeviceStr.put("NETWORK_TYPE", this.deviceInfo.getNetworkType());
			jsonDeviceStr.put("DEVICE_IDENTIFIER", this.deviceInfo.getId());
			jsonDeviceStr.put("SCREEN_RESOLUTION",
					this.deviceInfo.getWidth() + "*" + this.deviceInfo.getHeight());
			jsonDeviceStr.put("DEVICE_MODEL", this.deviceInfo.getModel());
			jsonDeviceStr.put("SYSTEM_VERSION", this.deviceInfo.getSystemVersion());

			jsonDeviceStr.put("PLATFORM_TYPE", DeviceInfo.getPlatform());

			// Here SDK_VERSION carries getSdkVersion(), whereas the persisted property of the same
			// name holds the API level.
			jsonDeviceStr.put("SDK_VERSION", getSdkVersion());

			jsonDeviceStr.put("GAME_KEY", this.gameInfo.getGameKey());
			jsonDeviceStr.put("CANAL_IDENTIFIER", this.gameInfo.getGameChannel());
			jsonDeviceStr.put("SERVER_SERIAL", this.userInfo.getServer());
			jsonDeviceStr.put("GAME_VERSION", this.gameInfo.getVersion());
			jsonDeviceStr.put("BID", this.gameInfo.getPkgName());
			jsonDeviceStr.put("UID", this.userInfo.getUid());
			jsonDeviceStr.put("DEBUG", debug);

			json = jsonDeviceStr.toString();
		} catch (JSONException e) {
			FtnnLog.e("Device", "Failed to create device JSON String: " + e.getMessage());
		}

		return json;
	}

	/**
	 * Parses toJson's output and overrides UID; if toJson returned "{}", the result is just
	 * {"UID": uid}.
	 */
	public String toJsonWithUid(String uid) {
		String json = "{}";
		JSONObject jsonDeviceStr = null;
		try {
			jsonDeviceStr = new JSONObject(toJson());
			if (jsonDeviceStr != null) {
				jsonDeviceStr.put("UID", uid);
				json = jsonDeviceStr.toString();
			}
		} catch (JSONException e) {
			FtnnLog.e("Device", "Failed to create device JSON String with new uid: "
					+ e.getMessage());
		}

		return json;
	}

	@Override
	public String toString() {
		return "Device: \n" + getDeviceInfo().toString() + "\n" + getGameInfo().toString() + "\n"
				+ getUserInfo().toString();
	}

	/**
	 * Re-reads the active network type on each toJson call and persists it; needs deviceInfo and
	 * properties from init.
	 */
	private void refreshNetworkType() {
		String activeNetworkType = SystemUtils.getActiveNetworkType(appContext);
		deviceInfo.setNetworkType(activeNetworkType);
		setProperty("NET_WORKTYPE", activeNetworkType);
	}

	private String get(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	/**
	 * Before init sets properties, writes are dropped silently instead of throwing.
	 */
	private void setProperty(String key, String value) {
		if (properties != null) {
			properties.setProperty(key, value);
		}
	}

	private void setProperties(HashMap<String, String> properties) {
		if (this.properties != null) {
			if (properties != null)
				this.properties.setProperties(properties);
		}
	}

	/**
	 * toString lets non-string metadata, such as a numeric gamekey, come back as text; returns
	 * null when the key is absent.
	 */
	private String getMetadata(Context context, String key) {
		Object result = SystemUtils.getMetadata(context, key);
		return result == null ? null : result.toString();
	}

	/**
	 * Manifest metadata wins; the config value is used only when the metadata is absent.
	 */
	private String getMetaGameKey() {
		String metadata = getMetadata(appContext, "gamekey");
		if (metadata == null) {
			metadata = OperateCenter.getInstance().getConfig().getGameKey();
		}
		return metadata;
	}

	private String getMetaGameName() {
		String metadata = getMetadata(appContext, "name");
		if (metadata == null) {
			metadata = OperateCenter.getInstance().getConfig().getGameName();
		}
		return metadata;
	}

	private String getMetaGameChannel() {
		String metadata = getMetadata(appContext, "channelId");
		if (metadata == null) {
			metadata = OperateCenter.getInstance().getConfig().getGameChannel();
		}
		return metadata;
	}

	public String getSdkVersion() {
		return "2.0.0.6 beta";
	}

	public String getStoreUrl() {
		return this.storeUrl;
	}

	/**
	 * Set from the server config's game_store_url in OperateCenter's onConfigLoaded; it is null
	 * until then.
	 */
	public void setStoreUrl(String storeUrl) {
		this.storeUrl = storeUrl;
	}
}

/*
 * Single entry point to the SDK: a lazily created singleton that builds the session plus the
 * initializer, data collector, account and recharge helpers from the stored config, then forwards
 * login, logout, account-cache and recharge calls to them. Callers must call setConfig and then
 * init before any method that uses those helpers, because the helper fields stay null until init
 * runs. When the initializer reports the loaded server config, the collector, recharge helper,
 * forum id and store URL are set up and the lifecycle manager is started. destroy tears down the
 * collector and lifecycle manager and clears the singleton, so the next getInstance builds a fresh
 * object.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;

import cn.m4399.operate.control.accountcenter.AccountCenter;
import cn.m4399.operate.control.collect.DataCollector;
import cn.m4399.operate.control.init.Initializer;
import cn.m4399.operate.control.lifecycle.LifecycleManager;
import cn.m4399.operate.control.recharge.RechargeHelper;
import cn.m4399.operate.control.update.GameUpdateController;
import cn.m4399.operate.store.ListenerHolder;
import cn.m4399.operate.store.ResultMessages;
import cn.m4399.operate.store.SessionManager;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

import org.json.JSONObject;

public class OperateCenter {

	private Initializer initializer;
	private DataCollector dataCollector;
	private AccountCenter accountCenter;
	private RechargeHelper rechargeHelper;
	private Context appContext;
	/**
	 * Set through setConfig; read by init for the app context and by SessionManager through
	 * getConfig for the debug flag and game key, name and channel fallbacks.
	 */
	private OperateCenterConfig config;
	private static OperateCenter instance;

	public void setConfig(OperateCenterConfig config) {
		this.config = config;
	}

	public OperateCenterConfig getConfig() {
		return config;
	}

	private OperateCenter() {
	}

	/**
	 * Steps run in order inside one try, and any Throwable is caught and printed. If dataCollector
	 * is still null because init never ran, the NullPointerException ends the block early, so
	 * instance is cleared only when every earlier step completes.
	 */
	public void destroy() {
		try {
			dataCollector.finalize();
			LifecycleManager.getInstance().destroy();
			super.finalize();
			instance = null;
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * The class-level lock makes concurrent first calls share one instance; the read after the
	 * block happens outside the lock.
	 */
	public static OperateCenter getInstance() {
		synchronized (OperateCenter.class) {
			if (instance == null) {
				instance = new OperateCenter();
			}
		}

		return instance;
	}

	/**
	 * Requires setConfig first: the app context comes from the config, and SessionManager.init
	 * reads the config again for game key, name and channel fallbacks. All four components are
	 * built before initializer.init so the callback below can use them.
	 */
	public void init(OnInitGloabListener initListener) {
		FtnnLog.d("OperateCenter", "Before init, OperateCenterConfig: " + config);
		// init listeners
		ListenerHolder.getInstance().setInitListener(initListener);

		appContext = this.config.getAppContext();

		// Init single session
		SessionManager.getInstance().init(appContext);
		initializer = new Initializer(appContext);
		dataCollector = new DataCollector(appContext);
		accountCenter = new AccountCenter(appContext);
		rechargeHelper = new RechargeHelper(appContext);

		// Both callbacks close over the helpers built just above, which is why they must exist
		// before this call.
		initializer.init(new Initializer.InitCallback() {

			@Override
			public void onUserLoaded(boolean hasUserLogged, User user) {
				// Forwards whether a user was already logged in, with that user, to the listener
				// given to init.
				initListener.onInitFinished(hasUserLogged, user);
			}

			@Override
			public void onConfigLoaded(JSONObject config) {
				// Inside this method, config is the server JSONObject parameter, which shadows the
				// OperateCenterConfig field of the same name.
				FtnnLog.v("OperateCenter", "OperateCenter, init, onConfigInited: " + config);
				// Start collector data
				int heartBeatInterval = StringUtils.str2Int(
						config.optString("heartbeat"), 20);
				int intervalTime = StringUtils.str2Int(
						config.optString("interval_time"), 5);
				// heartbeat and interval_time arrive as strings; optString gives "" for a missing
				// key, and str2Int is passed 20 and 5 as fallback values.
				dataCollector.start(heartBeatInterval, intervalTime);

				rechargeHelper.init(config);

				// Set forum id
				SessionManager.getInstance().getGameInfo()
						.setForumId(config.optInt("forums_id"));

				// For missing keys, optInt gives forum id 0 above and optString gives an empty
				// store URL here.
				SessionManager.getInstance().setStoreUrl(
						config.optString("game_store_url"));

				// Started last, after the collector, recharge helper and session fields have been
				// set from the server config.
				LifecycleManager.getInstance().start();
			}
		});
	}

	public void setSwitchUserAccountListener(
			OnSwitchUserAccountListener listener) {
		ListenerHolder.getInstance().setSwitchUserAccountListener(listener);
	}

	public void checkUpdateApk(Context context) {
		new GameUpdateController(context).checkUpgrade();
	}

	public void login(Context context, OnLoginFinishedListener listener) {
		accountCenter.login(context, listener);

		// context must be an Activity or this cast throws ClassCastException; the cast runs after
		// the login call has already been made.
		LifecycleManager.getInstance().setActivity((Activity) context);
	}

	public void switchAccount(Context context,
			final OnLoginFinishedListener listener) {
		// Logs out first. The callback ignores isSuccessful and resultCode, so the stored user is
		// cleared and a new login starts even when logout reports failure.
		this.logout(new OnLogoutFinishedListener() {

			@Override
			public void onLogoutFinished(boolean isSuccessful, int resultCode) {
				SessionManager.getInstance().clearUserInfo();
				accountCenter.login(context, listener);

				LifecycleManager.getInstance().setActivity((Activity) context);
			}
		});
	}

	public void setServer(String server) {
		accountCenter.setServer(server);
	}

	public void logout(OnLogoutFinishedListener listener) {
		accountCenter.logout(listener);
	}

	public User getCurrentAccount() {
		return accountCenter.getCurrentAccount();
	}

	public boolean removeCacheAccount(String username) {
		return accountCenter.removeCacheAccount(username);
	}

	public String[] getCacheAccounts() {
		return accountCenter.getCacheAccounts();
	}

	public boolean isLogin() {
		return AccountCenter.isLogin();
	}

	public void recharge(Context context, String server_id, String role_id,
			String role_name, OnRechargeFinishedListener listener) {
		rechargeHelper.recharge(context, server_id, role_id, role_name,
				listener);
	}

	/**
	 * @param id result code
	 * @return result message
	 */
	public static String getResultMsg(int id) {
		// SparseArray.get returns the fallback for unmapped ids; getResultMsg(16) gives the
		// login-success string, while getResultMsg(99) gives the unknown-circumstance string.
		return ResultMessages.resultMessages.get(id, FtnnRes
				.RStringStr("m4399_ope_sdk_unknown_circumstance"));
	}

	public void setSupportExcess(boolean isSupport) {
		rechargeHelper.setSupportExcess(isSupport);
	}

	/**
	 * @return sdk version
	 */
	public String getVersion() {
		// A fixed string held by SessionManager, also sent as SDK_VERSION in
		// SessionManager.toJson.
		return SessionManager.getInstance().getSdkVersion();
	}

	// --------------Global
	// initialize----------------------------------------------------------
	public interface OnInitGloabListener {

		void onUserAccountLogout();

		void onInitFinished(boolean autoLogin, User user);
	}

	// --------------Global switch user account
	// change----------------------------------------------------------
	public interface OnSwitchUserAccountListener {

		void onSwitchUserAccountListener(User user);
	}

	// --------------Login-----------------------------------------------------------------------------------
	public interface OnLoginFinishedListener {

		// check the resultCode in order to judge login success or not
		void onLoginFinished(boolean isSuccessful, int resultCode, User user);
	}

	// --------------Logout----------------------------------------------------------------------------------
	public interface OnLogoutFinishedListener {

		// check the resultCode in order to judge logout success or not
		void onLogoutFinished(boolean isSuccessful, int resultCode);
	}

	// --------------Recharge----------------------------------------------------------------------------------
	public interface OnRechargeFinishedListener {

		// check the resultCode in order to judge recharge success or not
		void onRechargeFinished(boolean isSuccessful, int resultCode,
				String resultMsg);
	}

}

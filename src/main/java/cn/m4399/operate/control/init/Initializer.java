package cn.m4399.operate.control.init;

import android.content.Context;

import cn.m4399.operate.User;
import cn.m4399.operate.control.accountcenter.AccountManager;
import cn.m4399.operate.control.accountcenter.LoginManager;
import cn.m4399.operate.store.ConfigLoader;
import cn.m4399.recharge.utils.common.FtnnLog;

import org.json.JSONObject;

/**
 * Initialize necessary configurations for later modules. 初始化后续功能模块所必需的配置文件和处理。
 * */
public class Initializer {

	/**
	 * Init after loaded. 准备工作完成后的回调。
	 */
	public interface InitCallback {
		/**
		 * Config has been loaded. 配置文件已加载。
		 * */
		void onConfigLoaded(JSONObject config);

		/**
		 * User has been loaded. 用户信息已加载。
		 * */
		void onUserLoaded(boolean fromAccountCenter, User user);
	}

	private LoginManager loginManager;
	private AccountManager accountManager;

	private ConfigLoader configLoader;

	public Initializer(Context context) {
		accountManager = new AccountManager(context);
		loginManager = new LoginManager();
		configLoader = new ConfigLoader(context);
	}

	/**
	 * Pre-init, loads the configurations and the user.
	 * 
	 * 预加载配置和用户信息。
	 * 
	 * @param callback
	 *            Notify what configurations have been loaded. 配置加载完成后的回调。
	 */
	public void init(final InitCallback callback) {
		// Get config from server. 从服务器拉取配置文件。
		configLoader.load(true, new ConfigLoader.Callback() {

					@Override
					public void onSuccess(JSONObject config) {
						callback.onConfigLoaded(config);
					}

					@Override
					public void onFailure() {
						FtnnLog.i("OpeInitilizer",
								"Failed to pre-init sdk config...");
					}

				});

		// Load user logined last time. 加载用户上次登录账号信息。
		accountManager.loadLastUser();

		// Load user logged in SP. 自动登录。
		loginManager
				.autoLogin(true, new LoginManager.Callback() {

							@Override
							public void onSuccess(User user) {
								callback.onUserLoaded(true, user);
							}

							@Override
							public void onFailure(String reason) {
								callback.onUserLoaded(false, new User());
							}
						});
	}

}

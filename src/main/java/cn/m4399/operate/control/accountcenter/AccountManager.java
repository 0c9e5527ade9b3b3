package cn.m4399.operate.control.accountcenter;

import android.content.Context;

import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.store.SessionManager;
import cn.m4399.recharge.utils.common.PropertyUtils;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * The accounts kept on this device.
 */
public class AccountManager {

	private final PropertyUtils properties;

	public AccountManager(Context context) {
		properties = new PropertyUtils(context, "ope_sdk", "device");
	}

	/**
	 * The user that the last run saved. SessionManager restores its name, uid and state; the
	 * account type and bound phone saved beside them are added here. The access token is not kept
	 * across runs: auto-login renews it.
	 * 
	 * @return that user, or null when nobody was signed in
	 */
	public UserInfo loadLastUser() {
		UserInfo user = SessionManager.getInstance().getUserInfo();
		if (StringUtils.isEmpty(user.getState())) {
			return null;
		}
		user.setAccountType(properties.getProperty("account_type", "4399"));
		user.setBindedPhone(properties.getProperty("bindedphone", ""));
		return user;
	}
}

package cn.m4399.operate.control.accountcenter;

import cn.m4399.operate.User;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.store.AccountStore;
import cn.m4399.operate.store.SessionManager;
import cn.m4399.operate.util.ServerResponseHandler;
import cn.m4399.recharge.thirdparty.http.AsyncHttpClient;
import cn.m4399.recharge.thirdparty.http.RequestParams;
import cn.m4399.recharge.utils.common.StringUtils;

import org.json.JSONObject;

/**
 * Signs the user of the last run in again through the server.
 */
public class LoginManager {

	public interface Callback {
		void onSuccess(User user);

		void onFailure(String reason);
	}

	/**
	 * The server takes the saved state and answers the user's record with a new access token,
	 * which replaces the session's user.
	 * 
	 * @param rememberAccount
	 *            whether the name goes to the front of the cached accounts
	 */
	public void autoLogin(final boolean rememberAccount, final Callback callback) {
		final SessionManager session = SessionManager.getInstance();
		String state = session.getUserInfo().getState();
		if (StringUtils.isEmpty(state)) {
			callback.onFailure("no saved user");
			return;
		}

		RequestParams params = new RequestParams();
		params.put("state", state);
		params.put("device", session.toJson());
		new AsyncHttpClient().post("https://mobi.sdk-api.example/openapi/oauth-AutoLogin.html",
				params, new ServerResponseHandler() {

					@Override
					protected void onResult(JSONObject result) {
						UserInfo user = new UserInfo(result, session.getUserInfo().getServer());
						session.setUserInfo(user);
						if (rememberAccount) {
							AccountStore.getInstance().addAccount(user.getName());
						}
						callback.onSuccess(user.toUser());
					}

					@Override
					protected void onRefused(String message) {
						callback.onFailure(message);
					}
				});
	}
}

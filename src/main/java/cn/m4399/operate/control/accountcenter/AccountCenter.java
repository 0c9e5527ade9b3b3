package cn.m4399.operate.control.accountcenter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import cn.m4399.operate.OperateCenter.OnLoginFinishedListener;
import cn.m4399.operate.OperateCenter.OnLogoutFinishedListener;
import cn.m4399.operate.User;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.store.AccountStore;
import cn.m4399.operate.store.SessionManager;
import cn.m4399.operate.ui.activity.OperateActivity;
import cn.m4399.operate.util.ServerResponseHandler;
import cn.m4399.recharge.thirdparty.http.AsyncHttpClient;
import cn.m4399.recharge.thirdparty.http.RequestParams;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

import org.json.JSONObject;

/**
 * Sign-in, sign-out and the accounts of this device. The sign-in page is the server's web page,
 * shown in the SDK's own screen; it answers by redirecting to REDIRECT_URI with a one-time code.
 */
public class AccountCenter {

	private static final String REDIRECT_URI = "https://mobi.sdk-api.example/openapi/oauth-Callback.html";

	/** The game's listener for the sign-in page that is open, if any. */
	private static OnLoginFinishedListener loginListener;

	public AccountCenter(Context context) {
		AccountStore.getInstance().init(context);
	}

	public void login(Context context, OnLoginFinishedListener listener) {
		loginListener = listener;
		String url = Uri.parse("https://mobi.sdk-api.example/openapi/oauth.html").buildUpon()
				.appendQueryParameter("gamekey", SessionManager.getInstance().getGameInfo().getGameKey())
				.appendQueryParameter("redirect_uri", REDIRECT_URI).build().toString();
		OperateActivity.show(context, OperateActivity.SCREEN_SIGN_IN, url,
				FtnnRes.RStringStr("m4399_ope_login_nav_title"));
	}

	/**
	 * Takes each url the sign-in page would load. The redirect's code is exchanged with the server
	 * for the user's record, which becomes the session's user.
	 * 
	 * @return whether url was the page's answer
	 */
	public static boolean onSignInRedirect(final Activity page, String url) {
		if (!url.startsWith(REDIRECT_URI)) {
			return false;
		}
		String code = Uri.parse(url).getQueryParameter("code");
		if (StringUtils.isEmpty(code)) {
			finishSignIn(page, 19, null);
			return true;
		}

		RequestParams params = new RequestParams();
		params.put("code", code);
		params.put("device", SessionManager.getInstance().toJson());
		new AsyncHttpClient().post("https://mobi.sdk-api.example/openapi/oauth-AccessToken.html",
				params, new ServerResponseHandler() {

					@Override
					protected void onResult(JSONObject result) {
						SessionManager session = SessionManager.getInstance();
						UserInfo user = new UserInfo(result, session.getUserInfo().getServer());
						session.setUserInfo(user);
						AccountStore.getInstance().addAccount(user.getName());
						finishSignIn(page, 16, user.toUser());
					}

					@Override
					protected void onRefused(String message) {
						finishSignIn(page, 19, null);
					}
				});
		return true;
	}

	/**
	 * Closes the sign-in page and reports to the game: 16 signed in, 17 page unreachable, 18
	 * closed by the user, 19 refused.
	 */
	public static void finishSignIn(Activity page, int resultCode, User user) {
		page.finish();
		OnLoginFinishedListener listener = loginListener;
		loginListener = null;
		if (listener != null) {
			listener.onLoginFinished(resultCode == 16, resultCode, user);
		}
	}

	/**
	 * 32 when the session ended; 2 when nobody was signed in.
	 */
	public void logout(OnLogoutFinishedListener listener) {
		if (!isLogin()) {
			listener.onLogoutFinished(false, 2);
			return;
		}
		SessionManager.getInstance().clearUserInfo();
		listener.onLogoutFinished(true, 32);
	}

	public void setServer(String server) {
		SessionManager.getInstance().setServer(server);
	}

	/**
	 * @return the signed-in user, or null
	 */
	public User getCurrentAccount() {
		return isLogin() ? SessionManager.getInstance().getUserInfo().toUser() : null;
	}

	public boolean removeCacheAccount(String username) {
		return AccountStore.getInstance().removeAccount(username);
	}

	/**
	 * @return the names signed in on this device, newest first
	 */
	public String[] getCacheAccounts() {
		String[] accounts = AccountStore.getInstance().getAccounts();
		return accounts == null ? new String[0] : accounts;
	}

	/**
	 * Signed in means the session's user holds an access token: the last run's user is restored
	 * without one until auto-login renews it.
	 */
	public static boolean isLogin() {
		UserInfo user = SessionManager.getInstance().getUserInfo();
		return user != null && !StringUtils.isEmpty(user.getAccessToken());
	}
}

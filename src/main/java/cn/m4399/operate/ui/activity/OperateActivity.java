/*
 * Hosts one fragment, chosen by the screen extra: the user center, or a CustomWebFragment for the
 * web and sign-in screens. The sign-in screen differs only in how it answers the web listener. It
 * hands each url to AccountCenter.onSignInRedirect and reports closing and load errors through
 * AccountCenter.finishSignIn, which finishes this screen and clears the game's login listener. The
 * user center's buttons open further web screens of this activity, or sign out or switch the
 * account through OperateCenter.
 */
package cn.m4399.operate.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.control.accountcenter.AccountCenter;
import cn.m4399.operate.control.lifecycle.LifecycleManager;
import cn.m4399.operate.store.ListenerHolder;
import cn.m4399.operate.ui.fragment.CustomWebFragment;
import cn.m4399.operate.ui.fragment.UserCenterFragment;
import cn.m4399.operate.ui.fragment.WebFragmentListener;
import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * The SDK's own screen: a web page (the sign-in page among them) or the user center.
 */
public class OperateActivity extends FragmentActivity implements WebFragmentListener,
		UserCenterFragment.UserCenterListener {

	public static final int SCREEN_WEB = 0;
	public static final int SCREEN_SIGN_IN = 1;
	public static final int SCREEN_USER_CENTER = 2;

	private int screen;
	private CustomWebFragment webFragment;

	/**
	 * A context that is not an Activity has no task to start into, so NEW_TASK is added. All three
	 * extras are put even when they are null.
	 */
	public static void show(Context context, int screen, String url, String title) {
		Intent intent = new Intent(context, OperateActivity.class);
		intent.putExtra("screen", screen);
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the extra is missing, the plain web screen is used.
		screen = getIntent().getIntExtra("screen", SCREEN_WEB);
		Fragment fragment;
		if (screen == SCREEN_USER_CENTER) {
			UserCenterFragment userCenter = new UserCenterFragment();
			userCenter.setListener(this);
			fragment = userCenter;
		} else {
			// webFragment stays null on the user center, and onBackPressed relies on that.
			webFragment = new CustomWebFragment();
			webFragment.setUrl(getIntent().getStringExtra("url"));
			webFragment.setTitle(getIntent().getStringExtra("title"));
			webFragment.setListener(this);
			fragment = webFragment;
		}
		// The fragment goes straight into android.R.id.content, so no layout file is needed.
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment)
				.commit();
	}

	@Override
	public void onBackPressed() {
		if (webFragment != null) {
			// On web screens, back goes to the fragment's goBackOrClose instead of finishing at
			// once.
			webFragment.goBackOrClose();
		} else {
			super.onBackPressed();
		}
	}

	// ---------- WebFragmentListener ----------

	@Override
	public void onClose(CustomWebFragment fragment) {
		if (screen == SCREEN_SIGN_IN) {
			// 18 means the user closed the sign-in page. finishSignIn finishes this screen itself,
			// so finish is not called here.
			AccountCenter.finishSignIn(this, 18, null);
		} else {
			finish();
		}
	}

	@Override
	public boolean shouldOverrideUrl(CustomWebFragment fragment, WebView view, String url) {
		// Only the sign-in screen intercepts urls; true means onSignInRedirect took the redirect.
		return screen == SCREEN_SIGN_IN && AccountCenter.onSignInRedirect(this, url);
	}

	@Override
	public void onPageStarted(CustomWebFragment fragment, WebView view, String url, Bitmap favicon) {
	}

	@Override
	public void onPageFinished(CustomWebFragment fragment, WebView view, String url) {
	}

	@Override
	public void onLoadResource(CustomWebFragment fragment, WebView view, String url) {
	}

	@Override
	public void onReceivedError(CustomWebFragment fragment, WebView view, int errorCode,
			String description, String failingUrl) {
		if (screen == SCREEN_SIGN_IN) {
			// 17 means the sign-in page could not be reached; other screens ignore load errors.
			AccountCenter.finishSignIn(this, 17, null);
		}
	}

	@Override
	public void onReceivedSslError(CustomWebFragment fragment, WebView view,
			SslErrorHandler handler, SslError error) {
	}

	// ---------- UserCenterListener ----------

	/**
	 * The switch-user button: signs out and opens the sign-in page over the game's activity; the
	 * new user goes to the game's switch-account listener.
	 */
	@Override
	public void onUserInfoClick() {
		// This screen closes first, and the sign-in page uses the game's activity from
		// LifecycleManager as its context.
		finish();
		OperateCenter.getInstance().switchAccount(LifecycleManager.getInstance().getActivity(),
				new OperateCenter.OnLoginFinishedListener() {
					@Override
					public void onLoginFinished(boolean isSuccessful, int resultCode, User user) {
						OperateCenter.OnSwitchUserAccountListener listener = ListenerHolder
								.getInstance().getSwitchUserAccountListener();
						// Failed or cancelled switches reach no listener; the game hears only of a
						// new user.
						if (isSuccessful && listener != null) {
							listener.onSwitchUserAccountListener(user);
						}
					}
				});
	}

	@Override
	public void onPhoneBound(String uri) {
		// Opens another instance of this activity, as a plain web screen, on top of the user
		// center.
		show(this, SCREEN_WEB, uri, FtnnRes.RStringStr("m4399_ope_usercenter_action_bind_phone"));
	}

	@Override
	public void onPasswordChanged(String uri) {
		show(this, SCREEN_WEB, uri, FtnnRes.RStringStr("m4399_ope_usercenter_action_change_pwd"));
	}

	/**
	 * Signs out, tells the game and closes the user center.
	 */
	@Override
	public void onLogout() {
		OperateCenter.getInstance().logout(new OperateCenter.OnLogoutFinishedListener() {
			@Override
			public void onLogoutFinished(boolean isSuccessful, int resultCode) {
				OperateCenter.OnInitGloabListener listener = ListenerHolder.getInstance()
						.getInitListener();
				// The screen finishes whatever the result, but the game's init listener hears only
				// of a successful logout.
				if (isSuccessful && listener != null) {
					listener.onUserAccountLogout();
				}
				finish();
			}
		});
	}
}

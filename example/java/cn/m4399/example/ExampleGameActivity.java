/*
 * Builds a column of six buttons above a report view, gives the shared OperateCenter singleton its
 * config, starts it with init, and then sends each button click, matched by view id, to one SDK
 * call. The answers come back through listeners and all go through show. login and switch account
 * share one listener field, so both report under the "login: " prefix. onDestroy tears the
 * singleton down, so setConfig and init run again in each new onCreate.
 */
package cn.m4399.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.User;

import java.util.Arrays;

/**
 * An example game. It starts the SDK in onCreate and has one button per SDK call; every answer of
 * the SDK is added to the text on screen and printed, prefixed "example: ".
 */
public class ExampleGameActivity extends Activity implements View.OnClickListener {

	/** The ids of the report and of the buttons. */
	public static final int ID_REPORT = 1;
	/**
	 * These values are used both as view ids in onCreate and as the cases of onClick, and
	 * ExampleRun finds the report by ID_REPORT, so each must stay distinct.
	 */
	public static final int ID_LOGIN = 2;
	public static final int ID_SWITCH_ACCOUNT = 3;
	public static final int ID_LOGOUT = 4;
	public static final int ID_RECHARGE = 5;
	public static final int ID_CHECK_UPDATE = 6;
	public static final int ID_CACHED_ACCOUNTS = 7;

	private TextView report;

	/**
	 * One instance serves both login and switch account. It reports the success flag, the code
	 * with the SDK's text for it, and the user.
	 */
	private final OperateCenter.OnLoginFinishedListener loginListener = new OperateCenter.OnLoginFinishedListener() {

		@Override
		public void onLoginFinished(boolean isSuccessful, int resultCode, User user) {
			show("login: " + isSuccessful + ", " + resultCode + " "
					+ OperateCenter.getResultMsg(resultCode) + ", " + describe(user));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		addButton(layout, ID_LOGIN, "Login");
		addButton(layout, ID_SWITCH_ACCOUNT, "Switch account");
		addButton(layout, ID_LOGOUT, "Logout");
		addButton(layout, ID_RECHARGE, "Recharge 6");
		addButton(layout, ID_CHECK_UPDATE, "Check update");
		addButton(layout, ID_CACHED_ACCOUNTS, "Cached accounts");
		report = new TextView(this);
		report.setId(ID_REPORT);
		layout.addView(report);
		setContentView(layout);

		// The pop window flag set here matters later: LifecycleManager.start shows the floating
		// window only when isShowPopWindow is true.
		OperateCenterConfig config = new OperateCenterConfig.Builder(this)
				.setGameKey("40027")
				.setDebugEnabled(true)
				.setOrientation(OperateCenterConfig.SCREEN_ORIENTATION_LANDSCAPE)
				.setSupportExcess(false)
				.setShowPopWindow(true)
				.build();
		OperateCenter center = OperateCenter.getInstance();
		center.setConfig(config);
		// onUserAccountLogout is also how a sign-out from the user center reaches the game, since
		// OperateActivity.onLogout calls the init listener that ListenerHolder holds.
		center.init(new OperateCenter.OnInitGloabListener() {

			@Override
			public void onInitFinished(boolean autoLogin, User user) {
				show("init: autoLogin " + autoLogin + ", " + describe(user));
			}

			@Override
			public void onUserAccountLogout() {
				show("init: the user logged out");
			}
		});
	}

	@Override
	public void onClick(View view) {
		OperateCenter center = OperateCenter.getInstance();
		switch (view.getId()) {
		case ID_LOGIN:
			center.login(this, loginListener);
			break;
		case ID_SWITCH_ACCOUNT:
			center.switchAccount(this, loginListener);
			break;
		case ID_LOGOUT:
			center.logout(new OperateCenter.OnLogoutFinishedListener() {

				@Override
				public void onLogoutFinished(boolean isSuccessful, int resultCode) {
					show("logout: " + isSuccessful + ", " + resultCode + " "
							+ OperateCenter.getResultMsg(resultCode));
				}
			});
			break;
		case ID_RECHARGE:
			// The arguments are the amount "6", an order id that is the same on every tap, and the
			// item text. Unlike login and logout, this listener gets the message directly, so no
			// getResultMsg lookup is needed.
			center.recharge(this, "6", "example-order-1", "60元宝",
					new OperateCenter.OnRechargeFinishedListener() {

						@Override
						public void onRechargeFinished(boolean isSuccessful, int resultCode,
								String resultMsg) {
							show("recharge: " + isSuccessful + ", " + resultCode + " " + resultMsg);
						}
					});
			break;
		case ID_CHECK_UPDATE:
			// The SDK shows its own dialog when there is a newer release, and nothing otherwise.
			center.checkUpdateApk(this);
			// checkUpdateApk takes no listener, so this line only records that the check was asked
			// for.
			show("update: checking");
			break;
		case ID_CACHED_ACCOUNTS:
			// The accounts are read at once, with no listener; Arrays.toString prints "null" for a
			// null array and "[]" for an empty one.
			show("cached accounts: " + Arrays.toString(center.getCacheAccounts()));
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// The SDK is shut down before the activity itself goes away.
		OperateCenter.getInstance().destroy();
		super.onDestroy();
	}

	private void addButton(LinearLayout layout, int id, String text) {
		Button button = new Button(this);
		button.setId(id);
		button.setText(text);
		button.setOnClickListener(this);
		layout.addView(button);
	}

	/** The user's id, name and nick; the login state stays out of the report. */
	private static String describe(User user) {
		// A null user and a User with an empty uid both report "no user"; the default User
		// constructor builds the latter.
		if (user == null || user.getUid().length() == 0) {
			return "no user";
		}
		return "user " + user.getUid() + " " + user.getName() + " (" + user.getNick() + ")";
	}

	/** Adds a line to the report and prints it. */
	private void show(final String line) {
		System.out.println("example: " + line);
		// The line is printed at once on the calling thread, but the append is posted, because a
		// TextView may only be changed on the UI thread and listeners can be called from other
		// threads.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				report.append(line + "\n");
			}
		});
	}
}

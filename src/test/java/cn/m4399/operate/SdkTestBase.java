package cn.m4399.operate;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;

import cn.m4399.operate.control.collect.GameStateWatcher;
import cn.m4399.operate.control.collect.HeartBeatTask;
import cn.m4399.operate.ui.activity.OperateActivity;
import cn.m4399.operate.ui.widget.SDKPopContentView;
import cn.m4399.standin.StandInServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the stand-in server with a game and two accounts, and a game activity that calls the
 * SDK as a game would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

	protected StandInServer server;
	protected Activity game;
	protected Boolean initAutoLogin;
	protected User initUser;
	protected int logouts;

	protected JSONObject data() throws Exception {
		return new JSONObject("{games:[{gamekey:'40027', config:{heartbeat:'1', interval_time:'1',"
				+ " forums_id:77, game_store_url:'http://store.example/40027', money_rate:'10',"
				+ " name:'测试游戏', key:'union40027', money_name:'元宝', pay_config:{channel:'alipay'}}}],"
				+ " accounts:[{username:'alice', password:'pw', uid:'1001', nick:'Alice', account_type:'4399',"
				+ " bindedphone:'', avatar_middle:'', balance:12},"
				+ " {username:'bob', password:'pw2', uid:'1002', nick:'', account_type:'qq',"
				+ " bindedphone:'13800000000', avatar_middle:'', balance:3.5}]}");
	}

	@Before
	public void startServer() throws Exception {
		HeartBeatTask.sharedState = "APP_DID_FINISH_LAUNCHING";
		new GameStateWatcher(RuntimeEnvironment.getApplication()).setState("APP_DID_FINISH_LAUNCHING");
		server = StandInServer.start(data());
		game = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopServer() {
		if (OperateCenter.getInstance().getConfig() != null) {
			OperateCenter.getInstance().destroy();
		}
		server.stop();
	}

	/** The game's start: Builder, setConfig and init, waiting for onInitFinished. */
	protected void init(String gameKey, boolean popWindow) throws Exception {
		OperateCenter center = OperateCenter.getInstance();
		center.setConfig(new OperateCenterConfig.Builder(game).setGameKey(gameKey)
				.setDebugEnabled(true)
				.setOrientation(OperateCenterConfig.SCREEN_ORIENTATION_PORTRAIT).setSupportExcess(true)
				.setShowPopWindow(popWindow).build());
		initAutoLogin = null;
		center.init(new OperateCenter.OnInitGloabListener() {
			@Override
			public void onUserAccountLogout() {
				logouts++;
			}

			@Override
			public void onInitFinished(boolean autoLogin, User user) {
				initAutoLogin = autoLogin;
				initUser = user;
			}
		});
		// The config's answer is awaited too, so that no test ends with it on the way.
		waitFor(() -> initAutoLogin != null && (!ShadowLog.getLogsForTag("OpeInitilizer").isEmpty()
				|| ShadowLog.getLogsForTag("OperateCenter").size() > 1));
	}

	/** Runs the main looper until the condition holds, for 10 s at most; whether it held. */
	public static boolean idleUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return condition.call();
	}

	protected void waitFor(Callable<Boolean> condition) throws Exception {
		assertTrue("condition not met in time", idleUntil(condition));
	}

	/** The SDK screen that the given activity started last, created and shown. */
	public static OperateActivity nextScreen(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(OperateActivity.class, intent).setup().get();
	}

	/**
	 * Plays the sign-in page: posts the name and password to the stand-in's form and hands the
	 * page's redirect to the fragment's WebViewClient.
	 */
	public static void signIn(OperateActivity page, String name, String password) throws Exception {
		String url = page.getIntent().getStringExtra("url");
		String redirectUri = android.net.Uri.parse(url).getQueryParameter("redirect_uri");
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		out.write(("username=" + URLEncoder.encode(name, "UTF-8") + "&password="
				+ URLEncoder.encode(password, "UTF-8") + "&redirect_uri="
				+ URLEncoder.encode(redirectUri, "UTF-8")).getBytes("UTF-8"));
		out.close();
		String redirect = connection.getHeaderField("Location");
		connection.disconnect();
		WebView webView = webView(page);
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
	}

	public static WebView webView(Activity screen) {
		return (WebView) screen.findViewById(screen.getResources().getIdentifier("webview_browser",
				"id", screen.getPackageName()));
	}

	/** The pop window's view among the windows on screen, or null. */
	public static SDKPopContentView popView() {
		for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (view instanceof SDKPopContentView) {
				return (SDKPopContentView) view;
			}
		}
		return null;
	}

	protected int id(String name) {
		return game.getResources().getIdentifier(name, "id", game.getPackageName());
	}

	protected User loginResultUser;
	protected Integer loginResultCode;

	/** login from the game, signing in on the page with the given password. */
	protected OperateActivity login(String name, String password) throws Exception {
		loginResultCode = null;
		OperateCenter.getInstance().login(game, new OperateCenter.OnLoginFinishedListener() {
			@Override
			public void onLoginFinished(boolean isSuccessful, int resultCode, User user) {
				loginResultCode = resultCode;
				loginResultUser = user;
			}
		});
		OperateActivity page = nextScreen(game);
		signIn(page, name, password);
		waitFor(() -> loginResultCode != null);
		return page;
	}
}

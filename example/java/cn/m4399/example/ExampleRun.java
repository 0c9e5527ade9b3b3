package cn.m4399.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.TextView;

import cn.m4399.operate.ui.activity.OperateActivity;
import cn.m4399.operate.ui.widget.SDKPopContentView;
import cn.m4399.operate.ui.widget.UpgradeDialog;
import cn.m4399.standin.StandInServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the example game against the stand-in server with stubs/example-data.json: starts the
 * game, logs in with the data's account, lists the cached accounts, recharges and checks for an
 * update. It is not named *Test, so only an explicit -Dtest=ExampleRun runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	private ExampleGameActivity game;

	@Test
	public void run() throws Exception {
		JSONObject data = new JSONObject(new String(
				Files.readAllBytes(Paths.get("stubs/example-data.json")), "UTF-8"));
		JSONObject account = data.getJSONArray("accounts").getJSONObject(0);
		StandInServer server = StandInServer.start(data);
		ActivityController<ExampleGameActivity> controller = null;
		try {
			controller = Robolectric.buildActivity(ExampleGameActivity.class).setup();
			game = controller.get();
			assertTrue("init did not report in time", waitFor(() -> report().contains("init: ")));
			System.out.println("run: init reported: " + line("init: "));
			System.out.println("run: pop window shown: " + waitFor(() -> popWindowShown()));

			System.out.println("run: tapping login, signing in as " + account.getString("username"));
			tap(ExampleGameActivity.ID_LOGIN);
			signIn(nextScreen(), account.getString("username"), account.getString("password"));
			waitFor(() -> report().contains("login: "));

			System.out.println("run: tapping cached accounts");
			tap(ExampleGameActivity.ID_CACHED_ACCOUNTS);

			System.out.println("run: tapping recharge");
			tap(ExampleGameActivity.ID_RECHARGE);
			waitFor(() -> report().contains("recharge: "));

			System.out.println("run: tapping check update");
			tap(ExampleGameActivity.ID_CHECK_UPDATE);
			if (waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpgradeDialog
					&& ShadowDialog.getLatestDialog().isShowing())) {
				Dialog dialog = ShadowDialog.getLatestDialog();
				System.out.println("run: update dialog: " + text(dialog, "tv_dialog_title")
						+ " / " + text(dialog, "tv_dialog_msg").replace('\n', ' '));
				dialog.dismiss();
			} else {
				System.out.println("run: no update dialog in time");
			}
		} finally {
			if (controller != null) {
				game.finish();
				controller.pause().stop().destroy();
			}
			server.stop();
		}
		System.out.println("run: done");
	}

	private String report() {
		return ((TextView) game.findViewById(ExampleGameActivity.ID_REPORT)).getText().toString();
	}

	/** The report's first line that starts with the prefix. */
	private String line(String prefix) {
		for (String line : report().split("\n")) {
			if (line.startsWith(prefix)) {
				return line;
			}
		}
		return null;
	}

	private boolean popWindowShown() {
		for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (view instanceof SDKPopContentView) {
				return true;
			}
		}
		return false;
	}

	private void tap(int id) {
		game.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for 10 s at most; whether it held. */
	private boolean waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return condition.call();
	}

	/** The SDK screen that the game started last, created and shown. */
	private OperateActivity nextScreen() {
		Intent intent = shadowOf(game).getNextStartedActivity();
		return Robolectric.buildActivity(OperateActivity.class, intent).setup().get();
	}

	/**
	 * Plays the sign-in page: posts the name and password to the stand-in's form and hands the
	 * page's redirect to the page's WebViewClient.
	 */
	private void signIn(OperateActivity page, String name, String password) throws Exception {
		String url = page.getIntent().getStringExtra("url");
		String redirectUri = Uri.parse(url).getQueryParameter("redirect_uri");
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
		WebView webView = (WebView) page.findViewById(page.getResources().getIdentifier(
				"webview_browser", "id", page.getPackageName()));
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
	}

	private String text(Dialog dialog, String id) {
		int resId = game.getResources().getIdentifier(id, "id", game.getPackageName());
		return ((TextView) dialog.findViewById(resId)).getText().toString();
	}
}

/*
 * Runs ExampleGameActivity under Robolectric against a local server fed from a JSON file, signing
 * in with the first entry of its accounts array. Each step taps a button by id, idles the main
 * looper, and then polls the report text with idleUntil until the expected prefix appears. Only
 * init's report is asserted; later waits just print what happened, so a slow step lets the run go
 * on. The finally block shuts the activity down and stops the server even when a step throws.
 */
package cn.m4399.example;

import static org.junit.Assert.assertTrue;
import static cn.m4399.operate.SdkTestBase.idleUntil;
import static cn.m4399.operate.SdkTestBase.nextScreen;
import static cn.m4399.operate.SdkTestBase.popView;
import static cn.m4399.operate.SdkTestBase.signIn;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import cn.m4399.operate.ui.widget.UpgradeDialog;
import cn.m4399.standin.StandInServer;

import java.nio.file.Files;
import java.nio.file.Paths;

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
		// The path is relative, so the run must start in the directory that holds stubs.
		JSONObject data = new JSONObject(new String(
				Files.readAllBytes(Paths.get("stubs/example-data.json")), "UTF-8"));
		JSONObject account = data.getJSONArray("accounts").getJSONObject(0);
		// The server must be up before the activity is built, because onCreate already calls init.
		StandInServer server = StandInServer.start(data);
		ActivityController<ExampleGameActivity> controller = null;
		try {
			controller = Robolectric.buildActivity(ExampleGameActivity.class).setup();
			game = controller.get();
			// This is the only hard check: the run fails if init never reports.
			assertTrue("init did not report in time", idleUntil(() -> report().contains("init: ")));
			System.out.println("run: init reported: " + line("init: "));
			System.out.println("run: pop window shown: " + idleUntil(() -> popView() != null));

			System.out.println("run: tapping login, signing in as " + account.getString("username"));
			tap(ExampleGameActivity.ID_LOGIN);
			// signIn fills the sign-in screen that login just opened, which nextScreen finds.
			signIn(nextScreen(game), account.getString("username"), account.getString("password"));
			// The result is ignored: if login never reports, the later steps simply run without a
			// user.
			idleUntil(() -> report().contains("login: "));

			System.out.println("run: tapping cached accounts");
			tap(ExampleGameActivity.ID_CACHED_ACCOUNTS);

			System.out.println("run: tapping recharge");
			tap(ExampleGameActivity.ID_RECHARGE);
			idleUntil(() -> report().contains("recharge: "));

			System.out.println("run: tapping check update");
			tap(ExampleGameActivity.ID_CHECK_UPDATE);
			// Both checks are needed, because getLatestDialog may return an older dialog, or an
			// UpgradeDialog that is already dismissed.
			if (idleUntil(() -> ShadowDialog.getLatestDialog() instanceof UpgradeDialog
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
				// The game is finished before the controller's lifecycle runs, so destroy reaches
				// the game's onDestroy, which tears down the SDK singleton.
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
		// Returns null when no line starts with the prefix.
		for (String line : report().split("\n")) {
			if (line.startsWith(prefix)) {
				return line;
			}
		}
		return null;
	}

	private void tap(int id) {
		game.findViewById(id).performClick();
		// Idling runs the work that the click posted, such as report appends, before the caller
		// reads the report.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(Dialog dialog, String id) {
		// The dialog's views are looked up by resource name through the game's resources, since no
		// id constants are at hand here.
		int resId = game.getResources().getIdentifier(id, "id", game.getPackageName());
		return ((TextView) dialog.findViewById(resId)).getText().toString();
	}
}

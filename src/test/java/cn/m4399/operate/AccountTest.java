/*
 * Runs the SDK's account flows end to end against the test server: sign-in through the web page,
 * each failure code, auto sign-in on a later run, logout, account switching and the cached account
 * list. Tests reach the SDK only through OperateCenter's public calls, the inherited helpers that
 * play the sign-in page, and the requests the server records. The SDK is a singleton, so each step
 * sees the state left by the steps before it in the same test.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import cn.m4399.operate.store.SessionManager;
import cn.m4399.operate.ui.activity.OperateActivity;

import org.json.JSONObject;
import org.junit.Test;

public class AccountTest extends SdkTestBase {

	/**
	 * Null until the logout callback fires; logout() clears it first so the second call's answer
	 * can't be mistaken for the first's.
	 */
	private Boolean logoutResult;
	private int logoutCode;

	private void logout() {
		logoutResult = null;
		OperateCenter.getInstance().logout(new OperateCenter.OnLogoutFinishedListener() {
			@Override
			public void onLogoutFinished(boolean isSuccessful, int resultCode) {
				logoutResult = isSuccessful;
				logoutCode = resultCode;
			}
		});
	}

	/** Ends this run and starts the next one on the same device. */
	private void nextRun() throws Exception {
		// What survives destroy is what the following init can use for auto sign-in, as the later
		// tests check.
		OperateCenter.getInstance().destroy();
		init("40027", false);
	}

	@Test
	public void loginOnTheSignInPageGivesTheServersUser() throws Exception {
		init("40027", false);
		assertFalse(OperateCenter.getInstance().isLogin());

		OperateActivity page = login("alice", "pw");

		// 16 is the code whose message is the login-success text, as ResultMessagesTest checks.
		assertEquals(16, (int) loginResultCode);
		assertEquals("1001", loginResultUser.getUid());
		assertEquals("Alice", loginResultUser.getNick());
		assertTrue(page.isFinishing());
		assertTrue(OperateCenter.getInstance().isLogin());
		assertEquals("alice", OperateCenter.getInstance().getCurrentAccount().getName());
		// The sign-in page's URL carries the game key as its gamekey query parameter.
		assertEquals("40027", android.net.Uri.parse(page.getIntent().getStringExtra("url")).getQueryParameter("gamekey"));
	}

	@Test
	public void aRefusedClosedOrUnreachablePageFailsTheLogin() throws Exception {
		init("40027", false);

		login("alice", "wrong");
		// A wrong password ends the login with code 19 and no user.
		assertEquals(19, (int) loginResultCode);
		assertNull(loginResultUser);

		OperateCenter.getInstance().login(game, (ok, code, user) -> loginResultCode = code);
		OperateActivity page = nextScreen(game);
		// Closing the page with its close button ends the login with code 18 and finishes the
		// page.
		page.findViewById(id("webview_close")).performClick();
		assertEquals(18, (int) loginResultCode);
		assertTrue(page.isFinishing());

		OperateCenter.getInstance().login(game, (ok, code, user) -> loginResultCode = code);
		page = nextScreen(game);
		WebView webView = webView(page);
		// A load error (-2 here) reported to the page's WebViewClient ends the login with code 17
		// and leaves nobody signed in.
		shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "unreachable",
				page.getIntent().getStringExtra("url"));
		assertEquals(17, (int) loginResultCode);
		assertFalse(OperateCenter.getInstance().isLogin());
	}

	@Test
	public void theNextRunSignsTheUserInAgainWithARenewedToken() throws Exception {
		init("40027", false);
		login("alice", "pw");
		String firstToken = SessionManager.getInstance().getUserInfo().getAccessToken();
		// The server set after sign-in must reach the next run's auto-login request as
		// SERVER_SERIAL (checked below) and stay on the renewed user.
		OperateCenter.getInstance().setServer("s7");

		nextRun();

		assertTrue(initAutoLogin);
		assertEquals("1001", initUser.getUid());
		String renewed = SessionManager.getInstance().getUserInfo().getAccessToken();
		// The renewed token must be non-empty and must differ from the first run's token.
		assertFalse(renewed.isEmpty() || renewed.equals(firstToken));
		JSONObject device = new JSONObject(server.received("/openapi/oauth-AutoLogin.html").get(0).get("device"));
		assertEquals("s7", device.getString("SERVER_SERIAL"));
		assertEquals("s7", SessionManager.getInstance().getUserInfo().getServer());
	}

	@Test
	public void aStateTheServerRefusesGivesNoAutoLogin() throws Exception {
		init("40027", false);
		login("alice", "pw");
		server.stop();
		// A new server started from the same data refuses the state saved by the first sign-in.
		// One auto-login request is still made, but init reports no auto sign-in.
		server = cn.m4399.standin.StandInServer.start(data());

		nextRun();

		assertFalse(initAutoLogin);
		assertEquals(1, server.received("/openapi/oauth-AutoLogin.html").size());
		assertFalse(OperateCenter.getInstance().isLogin());
	}

	@Test
	public void logoutEndsTheSessionOnceOnly() throws Exception {
		init("40027", false);
		login("alice", "pw");

		logout();
		assertTrue(logoutResult);
		// The first logout succeeds with code 32 and clears the current account. The second, with
		// nobody signed in, fails with code 2.
		assertEquals(32, logoutCode);
		assertNull(OperateCenter.getInstance().getCurrentAccount());

		logout();
		assertFalse(logoutResult);
		assertEquals(2, logoutCode);
	}

	@Test
	public void switchAccountSignsOutAndHandsOnTheNewUser() throws Exception {
		init("40027", false);
		login("alice", "pw");

		loginResultCode = null;
		OperateCenter.getInstance().switchAccount(game, (ok, code, user) -> {
			loginResultCode = code;
			loginResultUser = user;
		});
		// switchAccount signs the old user out at once, before the new sign-in page is used.
		assertFalse(OperateCenter.getInstance().isLogin());
		signIn(nextScreen(game), "bob", "pw2");
		waitFor(() -> loginResultCode != null);

		assertEquals("1002", loginResultUser.getUid());
		assertEquals("1002", OperateCenter.getInstance().getCurrentAccount().getUid());
	}

	@Test
	public void cachedAccountsAreNewestFirstAtMostFiveWithoutRepeats() throws Exception {
		init("40027", false);
		assertEquals(0, OperateCenter.getInstance().getCacheAccounts().length);
		// Trace: after c1 to c4 and alice the list is alice,c4,c3,c2,c1. Adding c5 drops c1,
		// giving c5,alice,c4,c3,c2. The second alice moves to the front without repeating:
		// alice,c5,c4,c3,c2.
		for (String name : new String[] { "c1", "c2", "c3", "c4", "alice", "c5", "alice" }) {
			login(name, "pw");
		}

		assertArrayEquals(new String[] { "alice", "c5", "c4", "c3", "c2" },
				OperateCenter.getInstance().getCacheAccounts());
		assertTrue(OperateCenter.getInstance().removeCacheAccount("c4"));
		// Removing a name returns true only while the name is still cached.
		assertFalse(OperateCenter.getInstance().removeCacheAccount("c4"));
		assertArrayEquals(new String[] { "alice", "c5", "c3", "c2" },
				OperateCenter.getInstance().getCacheAccounts());
	}

	@Override
	protected JSONObject data() throws Exception {
		JSONObject data = super.data();
		for (int i = 1; i <= 5; i++) {
			data.getJSONArray("accounts").put(new JSONObject().put("username", "c" + i)
					.put("password", "pw").put("uid", "200" + i).put("account_type", "4399"));
		}
		return data;
	}
}

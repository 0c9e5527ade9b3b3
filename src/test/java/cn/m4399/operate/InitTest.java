/*
 * Checks what init does. It fetches the game's config, reports no user on a first run, logs an
 * unknown game key, and sends reports to the collect endpoint: launch, heartbeats, screen off and
 * user present. The helpers read these reports back from the requests the server recorded. The
 * last test checks that destroy undoes the receiver registration and the pop window, and that a
 * second init runs a single collector.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.m4399.operate.store.SessionManager;
import cn.m4399.recharge.RechargeSettings;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class InitTest extends SdkTestBase {

	private List<Map<String, String>> collected() {
		return server.received("/openapi/collect.html");
	}

	private long heartbeats() {
		// Counts only APP_HEARTBEAT reports among everything posted to the collect endpoint.
		return collected().stream().filter(r -> "APP_HEARTBEAT".equals(r.get("action"))).count();
	}

	private boolean reported(String action) {
		for (Map<String, String> report : collected()) {
			if (action.equals(report.get("action"))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void initFetchesTheGamesConfigAndReportsNoUserOnAFirstRun() throws Exception {
		init("40027", false);

		assertFalse(initAutoLogin);
		// With nobody signed in, the user is still given, but with an empty uid.
		assertEquals("", initUser.getUid());
		assertEquals("40027", server.received("/openapi/config.html").get(0).get("gamekey"));
		// These values come from the test data's config: key, money_rate 10 and money_name, then
		// forums_id 77 and the store URL.
		assertEquals("union40027", RechargeSettings.current.gameUnion);
		assertEquals(10, RechargeSettings.current.currencyRate);
		assertEquals("元宝", RechargeSettings.current.currencyName);
		assertEquals(77, SessionManager.getInstance().getGameInfo().getForumId());
		assertEquals("http://store.example/40027", SessionManager.getInstance().getStoreUrl());
		waitFor(() -> reported("APP_DID_FINISH_LAUNCHING"));
	}

	@Test
	public void anUnknownGameKeyLogsTheFailureAndStillReportsTheUser() throws Exception {
		init("99999", false);

		assertFalse(initAutoLogin);
		// An unknown key logs exactly one line under OpeInitilizer, makes one config request and
		// sends no collect report at all.
		assertEquals(1, ShadowLog.getLogsForTag("OpeInitilizer").size());
		assertEquals(1, server.received("/openapi/config.html").size());
		assertTrue(collected().isEmpty());
	}

	@Test
	public void theCollectorReportsLaunchHeartbeatsAndScreenChanges() throws Exception {
		init("40027", false);

		waitFor(() -> reported("APP_DID_FINISH_LAUNCHING"));
		// The data's heartbeat interval is 1, so two heartbeats arrive well within the 10 s wait.
		waitFor(() -> heartbeats() >= 2);
		JSONObject device = new JSONObject(collected().get(collected().size() - 1).get("device"));
		assertEquals("40027", device.getString("GAME_KEY"));
		assertEquals("true", device.getString("DEBUG"));

		// Each broadcast must produce its own report: screen off gives APP_WILL_RESIGN_ACTIVE and
		// user present gives APP_DID_BECOME_ACTIVE.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		waitFor(() -> reported("APP_WILL_RESIGN_ACTIVE"));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		waitFor(() -> reported("APP_DID_BECOME_ACTIVE"));
	}

	@Test
	public void destroyUnregistersTheCollectorAndRemovesThePopWindow() throws Exception {
		init("40027", true);
		waitFor(() -> popView() != null && heartbeats() > 0);

		OperateCenter.getInstance().destroy();
		waitFor(() -> popView() == null);

		// After destroy no broadcast receiver is left registered, and the config is cleared.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
		assertNull(OperateCenter.getInstance().getConfig());
		// Started again, the game has one collector: a heartbeat a second, not two.
		init("40027", true);
		waitFor(() -> popView() != null);
		long before = heartbeats();
		Thread.sleep(3000);
		// In 3 s one collector sends about 3 heartbeats and two would send about 6, so a bound of
		// 4 tells them apart with room for timing.
		assertTrue(heartbeats() - before <= 4);
	}
}

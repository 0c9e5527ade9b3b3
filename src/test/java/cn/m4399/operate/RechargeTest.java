/*
 * Drives recharge through OperateCenter after init. It checks the order handed to billing when the
 * user is signed in, and the failure codes when there is no token or no config.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.m4399.operate.store.SessionManager;
import cn.m4399.recharge.RechargeCenter;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.ui.widget.MyProgressDialog;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class RechargeTest extends SdkTestBase {

	private Integer code;
	private String message;

	/**
	 * Every recharge in these tests must fail (ok is false). The helper runs the looper until the
	 * callback sets a code.
	 */
	private void recharge() throws Exception {
		code = null;
		OperateCenter.getInstance().recharge(game, "10", "order-1", "100元宝", (ok, resultCode, msg) -> {
			code = resultCode;
			message = msg;
			assertFalse(ok);
		});
		waitFor(() -> code != null);
	}

	@Test
	public void theOrderWithTheServersTokenReachesBillingWhichAnswersUnpaid() throws Exception {
		init("40027", false);
		// init turns excess support on. The later setSupportExcess(false) is what billing must
		// receive, as lastSupportExcess shows below.
		assertTrue(RechargeSettings.current.supportExcess);
		login("alice", "pw");
		OperateCenter.getInstance().setServer("s7");
		OperateCenter.getInstance().setSupportExcess(false);

		recharge();

		assertEquals(RechargeCenter.RESULT_UNPAID, (int) code);
		Map<String, String> asked = server.received("/openapi/pay.html").get(0);
		// The pay request sends the signed-in user's state, and the order carries a 32-character
		// token along with the user, server and purchase details.
		assertEquals(SessionManager.getInstance().getUserInfo().getState(), asked.get("state"));
		HashMap<String, String> order = RechargeCenter.lastOrder;
		assertEquals(32, order.get("token").length());
		assertEquals("1001", order.get("uid"));
		assertEquals("alice", order.get("uname"));
		assertEquals("s7", order.get("server"));
		assertEquals("10", order.get("je"));
		assertEquals("order-1", order.get("mark"));
		assertEquals("100元宝", order.get("subject"));
		assertFalse(RechargeCenter.lastSupportExcess);
		assertTrue(ShadowDialog.getLatestDialog() instanceof MyProgressDialog);
		// The last dialog shown is the progress dialog, and it is closed by the time the result
		// arrives.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void withoutATokenOrAConfigTheRechargeFails() throws Exception {
		init("40027", false);
		recharge();
		// Without a sign-in, recharge fails with 68, whose message says that getting the recharge
		// credential failed.
		assertEquals(68, (int) code);
		assertEquals(OperateCenter.getResultMsg(68), message);

		OperateCenter.getInstance().destroy();
		init("99999", false);
		RechargeCenter.lastOrder = null;
		recharge();
		assertEquals(66, (int) code);
		// With an unknown key there is no config, so recharge fails with 66 and no order reaches
		// billing. The count of three is one config request for each init plus one more during the
		// recharge.
		assertEquals(3, server.received("/openapi/config.html").size());
		assertEquals(null, RechargeCenter.lastOrder);
	}
}

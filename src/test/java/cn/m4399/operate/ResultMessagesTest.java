/*
 * Checks OperateCenter's code-to-message table: two known codes give their own text, and any
 * unlisted code, large or negative, gives one shared "unknown circumstance" text; it also fixes
 * the SDK's version string.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultMessagesTest {

	@Test
	public void knownCodesGiveTheirTextAndOthersTheUnknownCircumstance() {
		assertEquals("登录成功", OperateCenter.getResultMsg(16));
		assertEquals("充值失败：获取充值凭证失败", OperateCenter.getResultMsg(68));
		String unknown = OperateCenter.getResultMsg(12345);
		assertEquals(OperateCenter.getResultMsg(-99), unknown);
		assertEquals("未知情况", unknown);
		assertEquals("2.0.0.6 beta", OperateCenter.getInstance().getVersion());
	}
}

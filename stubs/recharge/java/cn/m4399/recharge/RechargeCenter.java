// Part of the stand-in for the recharge library cn.m4399.recharge: a plain stand-in of the billing service.
package cn.m4399.recharge;

import android.content.Context;

import cn.m4399.recharge.utils.common.FtnnLog;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Takes no money: pay() records the order and answers at once. It answers "unpaid" unless a
 * test has called answerPaid(true).
 */
public class RechargeCenter {

	public static final int RESULT_PAID = 9000;
	public static final int RESULT_UNPAID = 6001;
	public static final int RESULT_NOT_READY = 6002;

	/** The order of the last pay() call, copied; null before. */
	public static HashMap<String, String> lastOrder;
	/** The setSupportExcess value at the last pay() call. */
	public static boolean lastSupportExcess;

	private static boolean paid;

	private boolean initialized;
	private JSONObject payConfig;
	private boolean supportExcess;

	public interface OnPayFinishedListener {
		void onPayFinished(boolean success, int resultCode, String message);
	}

	public RechargeCenter(Context context) {
	}

	/** For tests: whether pay() answers paid (true) or unpaid (false, the default). */
	public static void answerPaid(boolean answer) {
		paid = answer;
	}

	/** Keeps the pay config (null allowed); afterwards the service is ready. */
	public void init(JSONObject payConfig) {
		this.payConfig = payConfig;
		initialized = true;
	}

	public void setSupportExcess(boolean supportExcess) {
		this.supportExcess = supportExcess;
	}

	public void pay(Context context, HashMap<String, String> order,
			OnPayFinishedListener listener) {
		lastOrder = order == null ? null : new HashMap<String, String>(order);
		lastSupportExcess = supportExcess;
		FtnnLog.v("RechargeCenter", "pay, config: " + payConfig + ", excess: " + supportExcess);

		if (!initialized || RechargeSettings.current == null) {
			listener.onPayFinished(false, RESULT_NOT_READY, "充值服务未初始化");
		} else if (paid) {
			listener.onPayFinished(true, RESULT_PAID, "支付成功");
		} else {
			listener.onPayFinished(false, RESULT_UNPAID, "用户未完成支付");
		}
	}
}

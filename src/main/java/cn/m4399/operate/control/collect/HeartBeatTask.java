/*
 * Sends a periodic heartbeat post with device data, gated by a static state that GameStateWatcher
 * updates whenever it reports.
 */
package cn.m4399.operate.control.collect;

import android.content.Context;

import cn.m4399.operate.store.SessionManager;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.NetUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class HeartBeatTask implements Runnable {

	/**
	 * Written by GameStateWatcher.reportState from another executor thread; starts at the launch
	 * value so heartbeats run before the first report.
	 */
	public static String sharedState = "APP_DID_FINISH_LAUNCHING";

	public HeartBeatTask(Context context) {
	}

	@Override
	public void run() {
		// Any resign-active state skips the post, so no heartbeats are sent while the screen is
		// off or the app is not visible.
		if (sharedState.equals("APP_DID_FINISH_LAUNCHING")
				|| sharedState.equals("APP_DID_BECOME_ACTIVE")) {
			sendHeartBeat();
		}
	}

	/**
	 * 发送心跳包
	 */
	private void sendHeartBeat() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("action", "APP_HEARTBEAT");
		params.put("device", SessionManager.getInstance().toJson()); // device设备信息
		String response = NetUtils.post("http://sdk-api.example/openapi/collect.html", params);

		JSONObject json = NetUtils.analyzeResponse(response);
		FtnnLog.v("HeartBeat",
				json.optString("code") + " at: "
						+ System.currentTimeMillis());
	}

}

/*
 * Runs on a timer and turns the static lastState marker into app lifecycle reports. The screen
 * receiver stores SCREEN_OFF or SCREEN_UNLOCK through setState, and the next run consumes that
 * marker. Otherwise each run polls this package's process importance and reports only when the
 * result changes. reportState posts the state and copies it into HeartBeatTask.sharedState, so
 * heartbeats are sent only while the app counts as launched or active.
 */
package cn.m4399.operate.control.collect;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import cn.m4399.operate.store.SessionManager;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.NetUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * the interface to collect game state 收集游戏状态信息的接口
 */
public class GameStateWatcher implements Runnable {

	/* Default interval. 默认周期 */
	public static int defaultInterval = 5;

	/* Application context. 应用上下文 */
	private Context mContext;

	/* Current session manager. 当前会话管理器 */
	private SessionManager sessionManager;

	private ActivityManager activityManager;
	private boolean inBackground;

	/**
	 * Static, so every watcher and setState caller shares it; it starts at the launch value so the
	 * first run reports launch once.
	 */
	static String lastState = "APP_DID_FINISH_LAUNCHING";

	public GameStateWatcher(Context context) {
		this.mContext = context;
		this.sessionManager = SessionManager.getInstance();
		this.activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
	}

	public void setState(String state) {
		lastState = state;
	}

	/**
	 * 获取当前游戏所处的状态
	 * 
	 * @return 返回游戏状态
	 */
	private final String currentState() {

		// Screen is off or locked. 屏幕已关闭或锁屏。
		if (inBackground)
			return "APP_WILL_RESIGN_ACTIVE";

		// Stays at background if no running process matches the package name, which makes the
		// result resign-active.
		int importance = RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		List<RunningAppProcessInfo> runningProcesses = activityManager
				.getRunningAppProcesses();
		String processName = mContext.getPackageName();
		// 获取应用当前状态
		for (RunningAppProcessInfo info : runningProcesses) {
			if (info.processName.equals(processName)) {
				importance = info.importance;
				break;
			}
		}

		// FOREGROUND, PERCEPTIBLE or VISIBLE map to active; any other value, such as SERVICE or
		// BACKGROUND, maps to resign-active.
		switch (importance) {
		case RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
		case RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE:
		case RunningAppProcessInfo.IMPORTANCE_VISIBLE:
			return "APP_DID_BECOME_ACTIVE";

		default:
			return "APP_WILL_RESIGN_ACTIVE";
		}
	}

	@Override
	public void run() {
		if (lastState.equals("APP_DID_FINISH_LAUNCHING")) {
			notifyLaunched();
		} else if (lastState.equals("SCREEN_OFF")) {
			// While set, currentState returns resign-active without polling, so the polling branch
			// cannot report active until an unlock clears it.
			inBackground = true;
			notifyResignActive();
		} else if (lastState.equals("SCREEN_UNLOCK")) {
			inBackground = false;
			if (currentState().equals(
					"APP_DID_BECOME_ACTIVE")) {
				notifyBecomeActive();
			} else {
				// Nothing is posted here; resign-active was already reported at screen off, and
				// the next poll reports only if the app later becomes visible.
				lastState = "APP_WILL_RESIGN_ACTIVE";
			}
		} else {
			String newState = currentState();
			// Example: lastState active and poll gives resign-active, so one post is made, then
			// later runs stay silent until it changes back.
			if (!lastState.equals(newState)) {
				reportState(newState);
				lastState = newState;
			}
		}
	}

	private void notifyLaunched() {
		reportState("APP_DID_FINISH_LAUNCHING");
		// Moves past the launch marker so later runs poll instead of reporting launch again.
		lastState = "APP_DID_BECOME_ACTIVE";
	}

	private void notifyResignActive() {
		reportState("APP_WILL_RESIGN_ACTIVE");
		lastState = "APP_WILL_RESIGN_ACTIVE";
	}

	private void notifyBecomeActive() {
		reportState("APP_DID_BECOME_ACTIVE");
		lastState = "APP_DID_BECOME_ACTIVE";
	}

	private void setSharedState(String sharedState) {
		HeartBeatTask.sharedState = sharedState;
	}

	private void reportState(String current) {
		// The heartbeat gate changes before the network call, and the log below shows lastState as
		// the previous state, since callers update it after this returns.
		setSharedState(current);

		// Just push to server
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("action", current);
		params.put("device", sessionManager.toJson()); // device设备信息
		String response = NetUtils.post("http://sdk-api.example/openapi/collect.html", params);

		JSONObject json = NetUtils.analyzeResponse(response);
		FtnnLog.v("GameStateWatcher", "notifyState: " + sessionManager.toJson());
		FtnnLog.v("GameStateWatcher", "notifyState" + lastState + ": send ==>"
				+ current + ": " + json + " at: "
				+ System.currentTimeMillis());
	}
}

package cn.m4399.operate.control.lifecycle;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.model.GameInfo;
import cn.m4399.operate.store.SessionManager;
import cn.m4399.operate.ui.activity.OperateActivity;
import cn.m4399.operate.ui.widget.PopWindowCallback;
import cn.m4399.operate.ui.widget.SDKPopContentView;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * Keeps the game's current activity and shows the floating pop window over it, moving the window
 * as the pop view asks.
 */
public class LifecycleManager implements PopWindowCallback {

	private static LifecycleManager instance;

	private Activity activity;
	private WindowManager windowManager;
	private SDKPopContentView popView;
	private WindowManager.LayoutParams popParams;

	public static LifecycleManager getInstance() {
		synchronized (LifecycleManager.class) {
			if (instance == null) {
				instance = new LifecycleManager();
			}
		}
		return instance;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public Activity getActivity() {
		return activity;
	}

	/**
	 * Shows the pop window over the game's activity, at its left edge, when the config asks for
	 * it. It is added once the activity's window is attached.
	 */
	public void start() {
		if (popView != null || activity == null
				|| !OperateCenter.getInstance().getConfig().isShowPopWindow()) {
			return;
		}
		windowManager = activity.getWindowManager();
		popView = (SDKPopContentView) LayoutInflater.from(activity).inflate(
				FtnnRes.RLayout("m4399_ope_pop_window"), null);
		popView.setCallback(this);
		popParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				PixelFormat.TRANSLUCENT);
		popParams.gravity = Gravity.LEFT | Gravity.TOP;
		popParams.y = SessionManager.getInstance().getDeviceInfo().getHeight() / 3;
		final SDKPopContentView shown = popView;
		activity.getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				if (shown == popView) {
					windowManager.addView(popView, popParams);
				}
			}
		});
	}

	/**
	 * Removes the pop window; the next getInstance starts afresh.
	 */
	public void destroy() {
		if (popView != null) {
			popView.cancelCollapse();
			if (popView.getParent() != null) {
				windowManager.removeView(popView);
			}
			popView = null;
		}
		activity = null;
		instance = null;
	}

	/**
	 * Opens the user center in the SDK's screen.
	 */
	public static void openUserCenter(Context context) {
		OperateActivity.show(context, OperateActivity.SCREEN_USER_CENTER, null, null);
	}

	/**
	 * Opens the game's forum page in the SDK's web screen; a game with no forum has nothing to
	 * open.
	 */
	public void openCircle() {
		GameInfo gameInfo = SessionManager.getInstance().getGameInfo();
		if (!gameInfo.hasForum()) {
			FtnnLog.i("LifecycleManager", "no forum for " + gameInfo.getGameKey());
			return;
		}
		OperateActivity.show(activity, OperateActivity.SCREEN_WEB,
				"http://mobi.sdk-api.example/forums-mtag-" + gameInfo.getForumId() + ".html",
				FtnnRes.RStringStr("m4399_ope_circle_nav_title"));
	}

	/**
	 * An open list takes keys, so that back can close it.
	 */
	@Override
	public void onExpand() {
		popParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		relayout();
	}

	@Override
	public void onCollapse() {
		popParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		relayout();
	}

	@Override
	public void updatePosition(int x, int y, int width, int height) {
		popParams.x = x;
		popParams.y = y;
		if (width != -1) {
			popParams.width = width;
		}
		if (height != -1) {
			popParams.height = height;
		}
		relayout();
	}

	private void relayout() {
		if (popView != null && popView.getParent() != null) {
			windowManager.updateViewLayout(popView, popParams);
		}
	}
}

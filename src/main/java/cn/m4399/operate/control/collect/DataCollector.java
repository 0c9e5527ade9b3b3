package cn.m4399.operate.control.collect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.m4399.recharge.utils.common.FtnnLog;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * It contains the all functions we want to collect. and start them
 * asynchronously
 */
public class DataCollector {

	protected Context context;
	GameStateWatcher stateWatcher;
	HeartBeatTask heartBeatTask;
	ScheduledExecutorService heartBeatExecutor;
	ScheduledExecutorService stateExecutor;

	private GameStateBroadcastReceiver stateReceiver;

	public DataCollector(Context context) {
		this.context = context;
		this.stateWatcher = new GameStateWatcher(this.context);
		this.heartBeatTask = new HeartBeatTask(this.context);
	}

	/**
	 * 
	 * Starts the heart beat task and the game state watcher, and registers
	 * the screen state receiver.
	 * 
	 * @param hbInterval
	 *            Interval of the heart beat task, in seconds.
	 * @param scInterval
	 *            Interval of the game state's watcher, in seconds.
	 */
	public void start(int hbInterval, int scInterval) {

		FtnnLog.v("DataCollector", "hbInterval : " + hbInterval
				+ ", scInterval: " + scInterval);

		// 开启状态监测
		stateExecutor = Executors.newScheduledThreadPool(1);
		heartBeatExecutor = Executors.newScheduledThreadPool(1);
		heartBeatExecutor.scheduleAtFixedRate(this.heartBeatTask, 0,
				hbInterval, TimeUnit.SECONDS);
		stateExecutor.scheduleAtFixedRate(this.stateWatcher, 0, scInterval,
				TimeUnit.SECONDS);

		registerStateReceiver();
	}

	@Override
	public void finalize() {
		if (heartBeatExecutor != null) {
			heartBeatExecutor.shutdownNow();
			stateExecutor.shutdownNow();
		}
		if (stateReceiver != null) {
			// Registered on the application context, so unregister there.
			context.getApplicationContext().unregisterReceiver(stateReceiver);
			stateReceiver = null;
		}
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void registerStateReceiver() {
		IntentFilter screenStatusIF = new IntentFilter();
		screenStatusIF.addAction(Intent.ACTION_SCREEN_OFF);
		screenStatusIF.addAction(Intent.ACTION_USER_PRESENT);

		this.stateReceiver = new GameStateBroadcastReceiver();
		if (stateReceiver != null)
			context.getApplicationContext().registerReceiver(this.stateReceiver,
					screenStatusIF);
	}

	public class GameStateBroadcastReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				stateWatcher.setState("SCREEN_OFF");

				FtnnLog.v("DataCollector", "Screen off...");
			} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
				stateWatcher.setState("SCREEN_UNLOCK");

				FtnnLog.v("DataCollector", "Unlock keyguard...");
			}
		}
	}
}

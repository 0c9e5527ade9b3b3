/*
 * Holds the settings the SDK reads at init: the application context, debug flag, screen
 * orientation, the supportExcess flag, game key, name and channel, and the pop-window switch.
 * Values are gathered in the nested Builder, which starts from fixed defaults, and are copied once
 * into the config by the constructor; the config itself has only getters. OperateCenter.init reads
 * the context from it, and SessionManager falls back to its game key, name and channel when
 * manifest metadata lacks them.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import cn.m4399.operate.control.lifecycle.LifecycleManager;

/**
 * @description The init config bean for operate center
 */
public class OperateCenterConfig {

	// debug switch
	public static final boolean DEBUG_UPGRADE = false;
	public static final String DEBUG_GAME_KEY = "40027";
	public static final int DEBUG_VERSION_CODE = 140;
	public static final String DEBUG_GAME_MD5 = "7ded9a678e360cd05b0cdb70c5d394a1";
	/**
	 * Computed once, when the class loads, from the external storage directory plus a fixed
	 * relative path.
	 */
	public static final String DEBUG_GAME_PATH = Environment
			.getExternalStorageDirectory()
			+ "/sdk/yjmobile.zmxy.v43086.apk";

	/**
	 * The two orientation values setOrientation accepts; any other int is ignored.
	 */
	public static final int SCREEN_ORIENTATION_PORTRAIT = 1;

	public static final int SCREEN_ORIENTATION_LANDSCAPE = 0;

	private Context appContext;

	private boolean debugEnabled;
	private int orientation;
	private boolean supportExcess;
	private String gameKey, gameName, gameChannel;
	private boolean showPopWindow = true;

	public boolean isDebugEnabled() {
		return debugEnabled;
	}

	public Context getAppContext() {
		return appContext;
	}

	/**
	 * Copies every builder field, so later builder calls do not change a config that has already
	 * been built.
	 */
	public OperateCenterConfig(Builder builder) {
		this.appContext = builder.context;
		this.debugEnabled = builder.debugEnabled;
		this.orientation = builder.orientation;
		this.supportExcess = builder.supportExcess;
		this.gameKey = builder.gameKey;
		this.gameName = builder.gameName;
		this.gameChannel = builder.gameChannel;
		this.showPopWindow = builder.showPopWindow;
	}

	public int getOrientation() {
		return this.orientation;
	}

	public boolean isSupporExcess() {
		return this.supportExcess;
	}

	public String getGameKey() {
		return this.gameKey;
	}

	public String getGameName() {
		return this.gameName;
	}

	public String getGameChannel() {
		return this.gameChannel;
	}

	public boolean isShowPopWindow() {
		return this.showPopWindow;
	}

	@Override
	public String toString() {
		return "OperateCenterConfig: {debug: " + this.debugEnabled + "orientation"
				+ this.orientation + "supportExcess" + this.supportExcess + "game key"
				+ this.gameKey + "game name" + this.gameName + "game channel" + this.gameChannel
				+ "showPopWindow" + this.showPopWindow + "}";
	}

	public static class Builder {

		Context context;

		boolean debugEnabled;

		int orientation;
		String gameKey;
		String gameName;
		String gameChannel;
		boolean supportExcess;
		boolean showPopWindow = true;

		public Builder setDebugEnabled(boolean debugEnabled) {
			this.debugEnabled = debugEnabled;

			return this;
		}

		/**
		 * setOrientation(2) leaves the field unchanged, which is landscape (0) unless an earlier
		 * call set portrait.
		 */
		public Builder setOrientation(int orientation) {
			if ((orientation == SCREEN_ORIENTATION_LANDSCAPE)
					|| (orientation == SCREEN_ORIENTATION_PORTRAIT)) {
				this.orientation = orientation;
			}
			return this;
		}

		public Builder setSupportExcess(boolean supportExcess) {
			this.supportExcess = supportExcess;
			return this;
		}

		public Builder setGameKey(String gameKey) {
			this.gameKey = gameKey;
			return this;
		}

		public Builder setGameName(String gameName) {
			this.gameName = gameName;
			return this;
		}

		public Builder setGameChannel(String gameChannel) {
			this.gameChannel = gameChannel;
			return this;
		}

		public Builder setShowPopWindow(boolean showPopWindow) {
			this.showPopWindow = showPopWindow;
			return this;
		}

		/**
		 * initDefaults runs first so that chained setters override it. context must be an Activity
		 * or the cast throws ClassCastException; the activity goes to LifecycleManager, while the
		 * config keeps only the application context.
		 */
		public Builder(Context context) {

			initDefaults();

			LifecycleManager.getInstance().setActivity((Activity) context);
			this.context = context.getApplicationContext();
		}

		public OperateCenterConfig build() {
			return new OperateCenterConfig(this);
		}

		private void initDefaults() {
			// Defaults: debug off via DEBUG_UPGRADE, landscape, supportExcess false,
			// DEBUG_GAME_KEY with fixed name and channel strings, and the pop window on.
			this.debugEnabled = DEBUG_UPGRADE;
			this.orientation = OperateCenterConfig.SCREEN_ORIENTATION_LANDSCAPE;
			this.supportExcess = false;
			this.gameKey = DEBUG_GAME_KEY;
			this.gameName = "测试游戏";
			this.gameChannel = "4399平台";
			this.showPopWindow = true;
		}
	}
}

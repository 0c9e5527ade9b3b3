/*
 * Process-wide holder for the init and switch-account listeners, created on the first getInstance
 * under a class lock. OperateCenter.init and setSwitchUserAccountListener store them here, each
 * call replacing the previous listener, and the getters return null until a listener is set.
 */
package cn.m4399.operate.store;

import cn.m4399.operate.OperateCenter.OnInitGloabListener;
import cn.m4399.operate.OperateCenter.OnSwitchUserAccountListener;

public class ListenerHolder {

	private static ListenerHolder instance;
	private OnInitGloabListener initListener;
	private OnSwitchUserAccountListener switchListener;

	public static ListenerHolder getInstance() {
		synchronized (ListenerHolder.class) {
			if (instance == null) {
				instance = new ListenerHolder();
			}
		}

		return instance;
	}

	public OnInitGloabListener getInitListener() {
		return this.initListener;
	}

	public void setInitListener(OnInitGloabListener initListener) {
		this.initListener = initListener;
	}

	public OnSwitchUserAccountListener getSwitchUserAccountListener() {
		return this.switchListener;
	}

	public void setSwitchUserAccountListener(
			OnSwitchUserAccountListener switchListener) {
		this.switchListener = switchListener;
	}
}

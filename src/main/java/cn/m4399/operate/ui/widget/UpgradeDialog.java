package cn.m4399.operate.ui.widget;

import android.content.Context;

import cn.m4399.operate.model.ApkInfo;
import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * Tells of a newer release: version, update notes and size. The normal mode offers later and
 * update; the compel mode only update, and it can't be cancelled.
 */
public class UpgradeDialog extends CommonDialog {

	private ApkInfo apkInfo;

	public UpgradeDialog(Context context) {
		super(context);
	}

	public void setApkInfo(ApkInfo apkInfo) {
		this.apkInfo = apkInfo;
	}

	/**
	 * Needs both listeners set: left is later, right is update.
	 */
	public void showNormalMode() {
		showButtons(new String[] { FtnnRes.RStringStr("m4399_ope_update_later"),
				FtnnRes.RStringStr("m4399_ope_update_now") }, true);
	}

	/**
	 * Needs the right listener set, and no left one.
	 */
	public void showCompelMode() {
		showButtons(new String[] { FtnnRes.RStringStr("m4399_ope_update_now") }, false);
	}

	private void showButtons(String[] buttonTexts, boolean cancelable) {
		DialogParams dialogParams = new DialogParams();
		dialogParams.buttonTexts = buttonTexts;
		dialogParams.cancelable = cancelable;
		dialogParams.title = String.format(FtnnRes.RStringStr("m4399_ope_dialog_update_title"),
				apkInfo.getVersion());
		dialogParams.message = String.format(FtnnRes.RStringStr("m4399_ope_dialog_update_msg"),
				apkInfo.getUpdateInfo(), apkInfo.hasPatch() ? apkInfo.getPatchSize() : apkInfo.getSize());
		setParams(dialogParams);
		show();
	}
}

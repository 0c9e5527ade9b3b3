// Part of the stand-in for the recharge library cn.m4399.recharge.
package cn.m4399.recharge.ui.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.WindowManager;

import cn.m4399.recharge.utils.common.FtnnLog;

public class MyProgressDialog extends ProgressDialog {

	private MyProgressDialog(Context context) {
		super(context);
	}

	public static MyProgressDialog create(Context context, String message) {
		MyProgressDialog dialog = new MyProgressDialog(context);
		dialog.setMessage(message);
		return dialog;
	}

	/** Shows the dialog unless it is showing; a window that cannot be shown is only logged. */
	public void showDialog() {
		if (!isShowing()) {
			try {
				show();
			} catch (WindowManager.BadTokenException e) {
				FtnnLog.e("MyProgressDialog", "Cannot show: " + e.getMessage());
			}
		}
	}

	/** Dismisses the dialog if it is showing. */
	public void hideDialog() {
		if (isShowing()) {
			try {
				dismiss();
			} catch (IllegalArgumentException e) {
				FtnnLog.e("MyProgressDialog", "Cannot dismiss: " + e.getMessage());
			}
		}
	}
}

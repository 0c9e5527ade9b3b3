/*
 * Turns the common dialog into an update-download progress box. showUpdateInfo builds a one-button
 * dialog titled with the APK version, then adds a status, size and progress row under the message.
 * The download loop feeds updateProgress, which throttles UI work and now and then derives a KB/s
 * figure. showRetry turns the right button into a retry action.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.operate.model.ApkInfo;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.util.Locale;

public class DownloadDialog extends CommonDialog {
	private TextView statusText = null;
	private TextView sizeText = null;
	private ProgressBar progressBar = null;

	/**
	 * The UI refreshes on calls 1, 31, 61 and so on. A speed sample is taken on refreshes 1, 11,
	 * 21, so once every 300 calls.
	 */
	private int tickCount = 0;
	private int speedTick = 0;
	private long lastSpeedTime;
	private int lastBytes;
	
	private String cancelLabel;

	public DownloadDialog(Context context) {
		super(context);
	}

	public void showUpdateInfo(ApkInfo apkInfo) {
		bindUpdateInfo(apkInfo);
	}
	
	private void bindUpdateInfo(ApkInfo apkInfo) {
		String title = FtnnRes.RStringStr("m4399_ope_dialog_update_title");
		String msg = FtnnRes.RStringStr("m4399_ope_dialog_downloding_msg");
		cancelLabel = FtnnRes.RStringStr("m4399_ope_cancel");
		
		DialogParams dialogParams = new DialogParams();
		dialogParams.buttonTexts = new String[] {
			cancelLabel
		};
		dialogParams.cancelable = (apkInfo.getCompel()!=1); //强制升级，不可返回取消
		
		dialogParams.message = msg;
		dialogParams.title = String.format(title, apkInfo.getVersion());
        // setParams re-inflates contentView, so the download row must be added after it. The
        // cancel button is placed and bound only if a listener was set before this call.
        setParams(dialogParams);
		
        LinearLayout contentGroup = (LinearLayout) contentView.findViewById(FtnnRes.RId("dialog_content"));
        int layoutId = FtnnRes.RLayout("m4399_ope_dialog_downloading_item");
		View view = LayoutInflater.from(mContext).inflate(layoutId, null);
		contentGroup.addView(view);
		
		statusText = (TextView) view.findViewById(FtnnRes.RId("tv_download_status"));
		sizeText = (TextView) view.findViewById(FtnnRes.RId("tv_download_size"));
		progressBar = (ProgressBar) view.findViewById(FtnnRes.RId("dialog_progress_bar"));
		progressBar.setMax(100);
		
		String size = String.format("0M/%sM", apkInfo.getSize());
		sizeText.setText(size);
	}

	public void updateProgress(int readLen, int fileLen) {
		if(tickCount % 30 == 0) {
			// The 100L widening keeps readLen * 100 from overflowing int: 30,000,000 bytes give
			// 3,000,000,000. fileLen must be nonzero.
			progressBar.setProgress((int) (readLen * 100L / fileLen));
			String size = String.format(Locale.US, "%.2fM/%.2fM",
					readLen / (1024.0f * 1024.0f), fileLen / (1024.0f * 1024.0f) );
			sizeText.setText(size);
			if(speedTick % 10 == 0) {
				updateSpeed(readLen - lastBytes);
				lastBytes = readLen;
				speedTick = 1;
			} else {
				speedTick ++;
			}
			tickCount = 1;
		} else {
			tickCount ++;
		}
	}
	
	private void updateSpeed(int cur) {
		// The first sample only stores a start time, so no speed shows until the second one.
		if(lastSpeedTime == 0) {
			lastSpeedTime = System.nanoTime();
			return;
		}
		long time = 1000*1000*1000;
		long byte2kb = 1024; 
		// Bytes times (1e9 / 1024), divided by elapsed nanoseconds, gives KB/s: 512,000 bytes in
		// 0.5 s is 500 KB / 0.5 s = 1000 KB/s. The + 1 keeps a zero interval from dividing by
		// zero.
		double kbPerS = (cur * ((double)time/byte2kb) / (System.nanoTime() - lastSpeedTime + 1));
		statusText.setText(String.format("%.0f KB/s", kbPerS));
		lastSpeedTime = System.nanoTime();
	}

	public void showRetry(int errorCode, final OnRetryListener listener) {
		leftButton.setVisibility(View.GONE);
		leftListener = null;
		
		// Only a hidden right button becomes retry; a visible one keeps its text and click
		// handler.
		if (rightButton.getVisibility() == View.GONE) {
			rightButton.setVisibility(View.VISIBLE);
			rightButton.setText(FtnnRes.RStringStr("m4399_ope_retry"));
			rightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FtnnLog.d("DialogLoading", "onPositive btn click in Loading dialog");
					listener.onRetry();
				}
			});
		}
	}
	
	public interface OnRetryListener{
		public void onRetry();
	}
}

/*
 * The host receives each WebView event together with the fragment that raised it, and onClose when
 * that fragment asks to be closed.
 */
package cn.m4399.operate.ui.fragment;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

/**
 * Implemented by the SDK screens that show CustomWebFragment.
 */
public interface WebFragmentListener {

	void onClose(CustomWebFragment fragment);

	/**
	 * A true result claims the url for the host; OperateActivity returns true only for the sign-in
	 * redirect.
	 */
	boolean shouldOverrideUrl(CustomWebFragment fragment, WebView view, String url);

	void onPageStarted(CustomWebFragment fragment, WebView view, String url, Bitmap favicon);

	void onPageFinished(CustomWebFragment fragment, WebView view, String url);

	void onLoadResource(CustomWebFragment fragment, WebView view, String url);

	void onReceivedError(CustomWebFragment fragment, WebView view, int errorCode,
			String description, String failingUrl);

	void onReceivedSslError(CustomWebFragment fragment, WebView view, SslErrorHandler handler,
			SslError error);
}

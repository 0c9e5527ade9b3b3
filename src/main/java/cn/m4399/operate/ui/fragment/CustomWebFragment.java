/*
 * Hosts a WebView in a fragment, with a navigation bar that holds a close button, back, forward
 * and close controls, and a progress dialog shown while a page loads. The url, title, close text
 * and JavaScript interface can be set before or after the view exists. Values set early are kept
 * in fields and applied in onCreateView, and later ones go straight to the live views. The
 * embedded WebViewClient hands sms: links to the system and passes the remaining navigation, page,
 * resource and error events to the WebFragmentListener, which also gets close requests. Downloads
 * are handed to another app through an ACTION_VIEW intent.
 */
package cn.m4399.operate.ui.fragment;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.m4399.operate.util.DensityUtil;
import cn.m4399.operate.ui.widget.NavigationBarView;
import cn.m4399.recharge.ui.widget.MyProgressDialog;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

public class CustomWebFragment extends Fragment implements View.OnClickListener {

	private WebView webView 				= null;
	private String 	url 					= null;
	private WebFragmentListener listener 	= null;
	private MyProgressDialog progressDialog = null;
	private String	title					= null;
	private NavigationBarView navigationBar = null;
	private Button  closeButton;
	/**
	 * Read from resources when the fragment is constructed; setCloseText replaces it, and
	 * onCreateView puts the current value on the button.
	 */
	private String 	closeText 				= FtnnRes.RStringStr("m4399_ope_close");
	/**
	 * jsInterfaceName and jsInterface hold an interface only when addJavascriptInterface runs
	 * before the view exists; a non-null name is what makes onCreateView register it.
	 */
	private String 	jsInterfaceName			= null;
	private Object  jsInterface				= null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}
	
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentForm = inflater.inflate(FtnnRes.RLayout("m4399_ope_fragment_webview"), container, false);
		webView = (WebView)fragmentForm.findViewById(FtnnRes.RId("webview_browser"));
		
		// core initializer
		WebSettings webSettings = webView.getSettings();
		// JavaScript must be on for pages to run scripts and to reach any object registered below.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// Both the client and the download listener are field initializers, so they already exist
		// when the view is built.
		webView.setWebViewClient(webViewClient);
		webView.setDownloadListener(downloadListener);
		// Only the most recent pending interface is kept, because each early
		// addJavascriptInterface call overwrites both fields.
		if(jsInterfaceName != null) {
			webView.addJavascriptInterface(jsInterface, jsInterfaceName);
		}
		
		// A url given through setUrl or loadUrl before the view existed is loaded here, after the
		// interface is registered, so that the first page sees it. Later loadUrl calls go straight
		// to the WebView.
		if(url != null) {
			webView.loadUrl(url);
		}
		
		// navigation bar
		navigationBar = (NavigationBarView)fragmentForm.findViewById(FtnnRes.RId("webview_navigation_bar"));
		// Title is null here if setTitle was never called.
		navigationBar.setTitle(title);
		closeButton = new Button(getActivity());
		closeButton.setBackgroundResource(FtnnRes.RDrawable("m4399_ope_nav_btn_selector"));
		closeButton.setText(closeText);
		
		int buttonPaddingHorizontal = DensityUtil.dpToPx(17.0f);
		int buttonPaddingVertical	= DensityUtil.dpToPx(10.0f);
		closeButton.setPadding(	buttonPaddingHorizontal, buttonPaddingVertical, 
								buttonPaddingHorizontal, buttonPaddingVertical);
		closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
		closeButton.setTextColor(0xff8f5005);
		// This button and the webview_close control both end in onClose on the listener.
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClose(CustomWebFragment.this);
			}
		});
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		navigationBar.addRightView(closeButton, layoutParams);
		fragmentForm.findViewById(FtnnRes.RId("webview_go_back")).setOnClickListener(this);
		fragmentForm.findViewById(FtnnRes.RId("webview_go_forward")).setOnClickListener(this);
		fragmentForm.findViewById(FtnnRes.RId("webview_close")).setOnClickListener(this);
		
		// progress
		progressDialog = MyProgressDialog.create(getActivity(), FtnnRes.RStringStr("m4399_ope_loading_page"));
		return fragmentForm;
	}

	/**
	 * Set the url to load when the view is created
	 * @param url
	 */
	public void setUrl(String url) {
		this.url = url;
	}
	
	/**
	 * Fire to browse a given url
	 * @param url
	 */
	public void loadUrl(String url) {
		// The url is stored even when the view exists, so a view rebuilt by onCreateView reloads
		// the latest page rather than the first.
		this.url = url;
		if(webView != null) {
			webView.loadUrl(url);
		}
	}
	
	/**
	 * Set listener
	 * @param listener
	 */
	public void setListener(WebFragmentListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Every download the page starts is opened as an ACTION_VIEW intent on its url, started from
	 * this fragment.
	 */
	private DownloadListener downloadListener = new DownloadListener() {

		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
				long contentLength) {
			FtnnLog.i(CustomWebFragment.class.getSimpleName(), "onDownloadStart:URL=" + url);
			
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
		}
		
	};
	
	private WebViewClient webViewClient = new WebViewClient() {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops the WebView from loading the sms: url itself.
			if (url != null && url.startsWith("sms:")) {
				FtnnLog.i(CustomWebFragment.class.getSimpleName(), "shouldOverrideUrlLoading:SMS-URL=" + url);

				// Hand sms: links to the system
				Context context = view.getContext();
				Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// A device with no messaging app has no handler; the link is then dropped.
				try {
					context.startActivity(sendIntent);
				} catch (ActivityNotFoundException e) {
					FtnnLog.e(CustomWebFragment.class.getSimpleName(), "no handler for " + url);
				}
				return true;
			}
			
			// When a listener is set, its return value decides: true cancels the load in the
			// WebView, false lets it proceed.
			if(listener != null) {
				return listener.shouldOverrideUrl(CustomWebFragment.this, view, url);
			}
			
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// An sms: url that reaches page start is handed to the system, and the view then steps
			// back to the previous page. The progress dialog and the listener still see this
			// start.
			if (url != null && url.startsWith("sms:")) {
				FtnnLog.i(CustomWebFragment.class.getSimpleName(), "onPageStarted:SMS-URL=" + url);
				// Hand sms: links to the system
				Context context = view.getContext();
				Intent sendIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));
				try {
					context.startActivity(sendIntent);
				} catch (ActivityNotFoundException e) {
					FtnnLog.e(CustomWebFragment.class.getSimpleName(), "no handler for " + url);
				}
				view.goBack();
			}
			showProgress();
			super.onPageStarted(view, url, favicon);
			
			if(listener != null) {
				listener.onPageStarted(CustomWebFragment.this, view, url, favicon);
			}
		}

		public void onPageFinished(WebView view, String url) {
			FtnnLog.d(CustomWebFragment.class.getSimpleName(), "onPageFinishedURL=" + url);
			// Focus goes to the page after each load so its inputs can take key events.
			view.requestFocus();
			hideProgress();
			
			if(listener != null) {
				listener.onPageFinished(CustomWebFragment.this, view, url);
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
			
			if(listener != null) {
				listener.onLoadResource(CustomWebFragment.this, view, url);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			
			if(listener != null) {
				listener.onReceivedError(CustomWebFragment.this, view, errorCode, description, failingUrl);
			}
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// The default handling runs first, then the listener is told of the error and gets the
			// same handler.
			super.onReceivedSslError(view, handler, error);
			
			if(listener != null) {
				listener.onReceivedSslError(CustomWebFragment.this, view, handler, error);
			}
		}
		
	};

	@Override
	public void onClick(View v) {
		// Ids are resolved by resource name on each click; a view with any other id does nothing.
		int id = v.getId();
		if(id == FtnnRes.RId("webview_go_back")) {
			if(webView.canGoBack()) {
				webView.goBack();
			}
		} else if(id == FtnnRes.RId("webview_go_forward")) {
			if(webView.canGoForward()) {
				webView.goForward();
			}
		} else if(id == FtnnRes.RId("webview_close")) {
			if(listener != null) {
				listener.onClose(this);
			}
		}
	}

	@Override
	public void onDestroyView() {
		// Dismissing here keeps the dialog from outliving the view it was shown over.
		hideProgress();
		super.onDestroyView();
	}

	/**
	 * Display progress
	 */
	private void showProgress() {
		// The isShowing check makes repeated page starts, such as redirects, show the dialog only
		// once.
		if (progressDialog != null && !progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	/**
	 * Hide progress
	 */
	private void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Go back pre-page or close current
	 */
	public void goBackOrClose() {
		// Uses the WebView, so it may be called only after onCreateView.
		if(webView.canGoBack()) {
			webView.goBack();
		} else {
			listener.onClose(this);
		}
	}
	
	/**
	 * Set the title of navigation-bar
	 * @param title
	 */
	public void setTitle(String title) {
		this.title = title;
		// Before the view exists, only the field is set, and onCreateView applies it.
		if(navigationBar != null) {
			navigationBar.setTitle(title);
		}
	}
	
	/**
	 * Set the text on the close-button of navigation-bar
	 * @param closeText
	 */
	public void setCloseText(String closeText) {
		this.closeText = closeText;
		if(closeButton != null) {
			closeButton.setText(closeText);
		}
	}
	
	/**
	 * Dynamic add JavaScript interface
	 * @param jsInterface
	 */
	public void addJavascriptInterface(Object jsInterface, String jsInterfaceName) {
		// Once the view exists, the object is registered at once; pages see it only after the next
		// load.
		if(this.webView != null) {
			webView.addJavascriptInterface(jsInterface, jsInterfaceName);
		} else {
			this.jsInterfaceName = jsInterfaceName;
			this.jsInterface	 = jsInterface;
		}
	}
}

// Part of the stand-in for the recharge library cn.m4399.recharge.
package cn.m4399.recharge.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.thirdparty.http.AsyncHttpClient;
import cn.m4399.recharge.thirdparty.http.JsonHttpResponseHandler;
import cn.m4399.recharge.thirdparty.http.RequestParams;
import cn.m4399.recharge.utils.common.FtnnLog;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows prefix + youbi balance + suffix in one TextView, and asks the server for the balance.
 * The inquiry does not change the text: the caller sets it with setYoubiBalance.
 */
public class InquiryBar extends LinearLayout {

	private static final String BALANCE_URL = "https://sdk-api.example/openapi/youbi-Balance.html";

	private final TextView textView;
	private String prefix = "";
	private String suffix = "";
	private String balance = "";

	public interface OnInquiryFinihsedListener {
		void onInquiryFinished(boolean isSuccessful, String message, String value);
	}

	public InquiryBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		textView = new TextView(context);
		addView(textView);
		updateText();
	}

	public void setInquiryPrefix(String prefix) {
		this.prefix = prefix == null ? "" : prefix;
		updateText();
	}

	public void setInquirySuffix(String suffix) {
		this.suffix = suffix == null ? "" : suffix;
		updateText();
	}

	public void setYoubiBalance(String balance) {
		this.balance = balance == null ? "" : balance;
		updateText();
	}

	private void updateText() {
		textView.setText(prefix + balance + suffix);
	}

	/**
	 * Code 100: (true, message, result.balance); anything else: (false, the server's message or
	 * the error, null).
	 */
	public void startInquiry(String uid, String token, String gameUnion,
			final OnInquiryFinihsedListener listener) {
		RequestParams params = new RequestParams();
		params.put("uid", uid);
		params.put("access_token", token);
		params.put("union", gameUnion);

		new AsyncHttpClient().post(BALANCE_URL, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				JSONObject result = response.optJSONObject("result");
				if (response.optInt("code") == 100 && result != null && result.has("balance")) {
					finish(true, response.optString("message"), result.optString("balance"));
				} else {
					finish(false, response.optString("message", "code " + response.opt("code")), null);
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				finish(false, "Unexpected response: " + response, null);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				String message = errorResponse == null ? null : errorResponse.optString("message", null);
				finish(false, message != null ? message : String.valueOf(throwable), null);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
					Throwable throwable) {
				finish(false, String.valueOf(throwable), null);
			}

			private void finish(boolean isSuccessful, String message, String value) {
				FtnnLog.v("InquiryBar", "Inquiry finished: " + isSuccessful + ", " + message);
				if (listener != null) {
					listener.onInquiryFinished(isSuccessful, message, value);
				}
			}
		});
	}
}

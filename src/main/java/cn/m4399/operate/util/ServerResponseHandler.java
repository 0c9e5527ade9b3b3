package cn.m4399.operate.util;

import cn.m4399.recharge.thirdparty.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Splits the server's JSON answers in two: code 100 with a result object, and everything else
 * (a refusal, a bad answer or no answer).
 */
public abstract class ServerResponseHandler extends JsonHttpResponseHandler {

	protected abstract void onResult(JSONObject result);

	protected abstract void onRefused(String message);

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		JSONObject result = response.optJSONObject("result");
		if (response.optInt("code") == 100 && result != null) {
			onResult(result);
		} else {
			onRefused(response.optString("message"));
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable,
			JSONObject errorResponse) {
		onRefused(statusCode + ": " + throwable);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString,
			Throwable throwable) {
		onRefused(statusCode + ": " + throwable);
	}
}

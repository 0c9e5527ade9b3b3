package cn.m4399.operate.store;

import android.content.Context;

import cn.m4399.operate.util.ServerResponseHandler;
import cn.m4399.recharge.thirdparty.http.AsyncHttpClient;
import cn.m4399.recharge.thirdparty.http.RequestParams;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.PropertyUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the SDK config of this game (keyed by its game key) from the server. Each config the
 * server gives is kept on the device.
 */
public class ConfigLoader {

	public interface Callback {
		void onSuccess(JSONObject config);

		void onFailure();
	}

	private final PropertyUtils properties;

	public ConfigLoader(Context context) {
		properties = new PropertyUtils(context, "ope_sdk", "config");
	}

	/**
	 * @param refresh
	 *            true asks the server in any case; false takes the config kept by an earlier
	 *            load when there is one, and asks the server only when there is none.
	 */
	public void load(boolean refresh, final Callback callback) {
		final String gameKey = SessionManager.getInstance().getGameInfo().getGameKey();
		if (!refresh) {
			JSONObject kept = keptConfig(gameKey);
			if (kept != null) {
				callback.onSuccess(kept);
				return;
			}
		}

		RequestParams params = new RequestParams();
		params.put("gamekey", gameKey);
		params.put("device", SessionManager.getInstance().toJson());
		new AsyncHttpClient().post("http://sdk-api.example/openapi/config.html", params,
				new ServerResponseHandler() {

					@Override
					protected void onResult(JSONObject config) {
						properties.setProperty(gameKey, config.toString());
						callback.onSuccess(config);
					}

					@Override
					protected void onRefused(String message) {
						FtnnLog.i("ConfigLoader", "config not loaded: " + message);
						callback.onFailure();
					}
				});
	}

	private JSONObject keptConfig(String gameKey) {
		String kept = properties.getProperty(gameKey);
		if (kept == null) {
			return null;
		}
		try {
			return new JSONObject(kept);
		} catch (JSONException e) {
			return null;
		}
	}
}

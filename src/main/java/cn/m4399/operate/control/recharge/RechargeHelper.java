package cn.m4399.operate.control.recharge;

import android.content.Context;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.store.ConfigLoader;
import cn.m4399.operate.store.ResultMessages;
import cn.m4399.operate.store.SessionManager;
import cn.m4399.recharge.RechargeCenter;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.thirdparty.http.AsyncHttpClient;
import cn.m4399.recharge.thirdparty.http.JsonHttpResponseHandler;
import cn.m4399.recharge.thirdparty.http.RequestParams;
import cn.m4399.recharge.ui.widget.MyProgressDialog;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 充值助手。<br/>
 * 
 * 处理充值请求，解析数据并打给充值SDK。
 */
public class RechargeHelper {

	/**
	 * It requires to get server configuration, user data. 需要服务器配置信息和用户中心数据。
	 */
	/* Current session manager. 当前会话管理器。 */
	private final SessionManager sessionManager;
	/* Recharge SDK. 充值SDK。 */
	private RechargeCenter rechargeCenter;
	/* If support orders with money excess. 是否支持订单超额。 */
	private boolean supportExcess;
	/*
	 * whether initialized. true, if configuration have been loaded. 是否已初始化，充值请求时，
	 * 若没有拿到配置信息，需要先取服务器配置。
	 */
	private boolean initialized;

	/*
	 * Recharge required information: 充值请求所需信息:
	 */
	private String money;
	private String mark;
	private String subject;
	/*
	 * Calls when recharge finished. If not setup, do nothing.<br/> 充值完成后回调，未设置时，不做处理。
	 */
	private OperateCenter.OnRechargeFinishedListener rechargeFinishedListener = new OperateCenter.OnRechargeFinishedListener() {
		@Override
		public void onRechargeFinished(boolean success, int resultCode,
				String message) {
		}
	};

	public RechargeHelper(Context context) {
		sessionManager = SessionManager.getInstance();
		rechargeCenter = new RechargeCenter(context);
		supportExcess = OperateCenter.getInstance().getConfig().isSupporExcess();
	}

	public void setSupportExcess(boolean supportExcess) {
		this.supportExcess = supportExcess;
	}

	/**
	 * Init the helper. 初始化帮助类。
	 * 
	 * @param config
	 *            Configration to init. sdk with. 用以为充值SDK初始化的配置。
	 */
	public void init(JSONObject config) {
		FtnnLog.v("RechargeHelper", "Rehcarge Helper init: " + config);

		if (config != null) {
			String moneyRate = config.optString("money_rate");
			OperateCenterConfig operateConfig = OperateCenter.getInstance()
					.getConfig();

			// Init recharge config. 初始化充值配置。
			RechargeSettings.Builder config2SDK = new RechargeSettings.Builder();
			config2SDK.setDebugEnabled(operateConfig.isDebugEnabled())
					.setGameName(config.optString("name"))
					.setGameUnion(config.optString("key"))
					.setOrientation(operateConfig.getOrientation())
					.setSupportExcess(supportExcess)
					.setGameCurrency(config.optString("money_name"),
							StringUtils.str2Int(moneyRate, 100));
			config2SDK.create();

			// Recharge funcs. initialized. 充值功能初始化.
			rechargeCenter.init(config.optJSONObject("pay_config"));

			initialized = true;
		}
	}

	/**
	 * Start recharge. If the SDK has configurations then recharge immediately
	 * or else fetch server configuration then. 触发充值.若充值SDK有配置信息则立即充值或否则从服务器拉取配置后立即充值。
	 * 
	 * @param context
	 * @param money
	 *            Amount of money. 充值金额。
	 * @param mark
	 *            Order mark. 订单标志。
	 * @param subject
	 *            Subject of product. 商品标题。
	 * @param listener
	 *            Recharge listener. 充值监听回调。
	 */
	public void recharge(Context context, String money, String mark,
			String subject,
			OperateCenter.OnRechargeFinishedListener listener) {
		this.money = money;
		this.mark = mark;
		this.subject = subject;

		// Cache the callback. 缓存回调，若有则更新。
		if (listener != null) {
			this.rechargeFinishedListener = listener;
		}

		// Has been initialized or fetch configuration from server. 若已经初始化或从服务器获取配置。
		if (initialized) {
			requestToken(context);
		} else {
			fetchConfigAndRecharge(context);
		}
	}

	/**
	 * Fetch server configuration then recharge. 从服务器获取配置后充值。
	 */
	private void fetchConfigAndRecharge(final Context context) {
		ConfigLoader configLoader = new ConfigLoader(
				context.getApplicationContext());
		configLoader.load(false,
				new ConfigLoader.Callback() {

					@Override
					public void onSuccess(JSONObject config) {
						RechargeHelper.this.init(config);

						requestToken(context);
					}

					@Override
					public void onFailure() {
						int resultCode = 66;
						// Report the error.报告错误。
						rechargeFinishedListener.onRechargeFinished(false,
								resultCode, errorMessage(resultCode));
					}
				});
	}

	/**
	 * Recharge request. 充值请求。
	 */
	/* Request token. 请求token。 */
	private void requestToken(final Context context) {
		rechargeCenter.setSupportExcess(supportExcess);

		final AsyncHttpClient httpClient = new AsyncHttpClient();

		RequestParams requestParams = new RequestParams();
		requestParams.put("state", sessionManager.getUserInfo().getState());
		requestParams.put("device", sessionManager.toJson()); // device设备信息
		requestParams.put("rtnType", "info");

		FtnnLog.v("RechargeHelper", "rechargeImp, request token params: "
				+ requestParams);

		/* Show progress dialog when requesting. 请求充值时展示进度层。 */
		final MyProgressDialog progressDialog = MyProgressDialog.create(
				context,
				FtnnRes.RStringStr("m4399_ope_requesting_recharge"));
		httpClient.post("https://sdk-api.example/openapi/pay.html", requestParams,
				new JsonHttpResponseHandler() {

					@Override
					public void onStart() {
						super.onStart();
						progressDialog.showDialog();
					}

					@Override
					public void onFinish() {
						super.onFinish();
						progressDialog.hideDialog();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						FtnnLog.v("RechargeHelper", "onSuccess: [ statusCode="
								+ statusCode + ", response=" + response + "]");

						// Token fetched, pay through the recharge SDK. 获取token成功，调用充值SDK。
						if (response != null && response.optInt("code") == 100) {
							String token = response.optJSONObject("result")
									.optString("token");

							payWithToken(context, token);
						} else {
							reportFailure();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						FtnnLog.v("RechargeHelper", "onSuccess: [ statusCode="
								+ statusCode + ", errorResponse="
								+ errorResponse + "]");

						reportFailure();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						FtnnLog.v("RechargeHelper", "onSuccess: [ statusCode="
								+ statusCode + ", responseString="
								+ responseString + "]");

						reportFailure();
					}

					private void reportFailure() {
						int resultCode = 68;
						// Error report. 错误状态报告。
						rechargeFinishedListener.onRechargeFinished(false,
								resultCode, errorMessage(resultCode));
					}
				});
	}

	/**
	 * Pay the order. 发起充值。
	 * 
	 * @param context
	 * @param token
	 *            Token from the server. 从服务器获取的token。
	 */
	private void payWithToken(Context context, String token) {
		HashMap<String, String> orderInfo = new HashMap<String, String>();
		orderInfo.put("token", token);
		orderInfo.put("uid", sessionManager.getUserInfo().getUid());
		orderInfo.put("uname", sessionManager.getUserInfo().getName());
		orderInfo.put("server", sessionManager.getUserInfo().getServer());
		orderInfo.put("mark", mark);
		orderInfo.put("subject", subject);
		orderInfo.put("je", money);
		orderInfo.put("jelock", "1");

		// The token is left out of the log. 日志中不输出token。
		HashMap<String, String> loggedInfo = new HashMap<String, String>(orderInfo);
		loggedInfo.remove("token");
		FtnnLog.v("RechargeHelper", "RechargeHelper, pay params: " + loggedInfo);

		rechargeCenter.pay(context, orderInfo,
				new RechargeCenter.OnPayFinishedListener() {

					@Override
					public void onPayFinished(boolean success, int resultCode,
							String message) {
						rechargeFinishedListener.onRechargeFinished(success,
								resultCode, message);
					}
				});
	}

	private String errorMessage(int resultCode) {
		return ResultMessages.resultMessages
				.get(resultCode,
						FtnnRes.RStringStr("m4399_ope_pay_failed_unknown_error"));
	}

}

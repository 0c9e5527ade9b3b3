/*
 * Maps SDK result codes to display strings. The strings are looked up through FtnnRes once, when
 * the class is first loaded, and are read by OperateCenter.getResultMsg, which supplies a fallback
 * string for unmapped codes. Codes are grouped by area: -2 for no network, login 16–19, logout 32,
 * 33, 35 plus 2, update 48–54, and pay 66 and 68.
 */
package cn.m4399.operate.store;

import android.util.SparseArray;

import cn.m4399.recharge.utils.common.FtnnRes;

public class ResultMessages {

	/**
	 * Public and mutable, so a put made after loading changes what getResultMsg returns for that
	 * code.
	 */
	public static SparseArray<String> resultMessages = new SparseArray<String>();

	static {
		// ////////////Network/////////////
		resultMessages.put(-2, FtnnRes.RStringStr("m4399_ope_no_network"));

		// ////////////Login/////////////
		resultMessages.put(16, FtnnRes.RStringStr("m4399_ope_login_success"));
		resultMessages.put(19, FtnnRes.RStringStr("m4399_ope_login_failed_error_known"));
		resultMessages.put(17, FtnnRes.RStringStr("m4399_ope_sdk_login_failed_unable_access_oauth2"));
		resultMessages.put(18, FtnnRes.RStringStr("m4399_ope_login_failed_user_cancelled"));

		// ////////////Logout/////////////
		resultMessages.put(32, FtnnRes.RStringStr("m4399_ope_logout_success"));
		resultMessages.put(33, FtnnRes.RStringStr("m4399_ope_logout_failed_repeated"));
		resultMessages.put(2, FtnnRes.RStringStr("m4399_ope_logout_failed_not_logging"));
		resultMessages.put(35, FtnnRes.RStringStr("m4399_ope_logout_failed_error_unknown"));

		// ////////////Update/////////////
		resultMessages.put(48, FtnnRes.RStringStr("m4399_ope_sdk_update_success"));
		resultMessages.put(49, FtnnRes.RStringStr("m4399_ope_update_result_no_update"));
		resultMessages.put(50, FtnnRes.RStringStr("m4399_ope_update_result_user_canclled"));
		resultMessages.put(51, FtnnRes.RStringStr("m4399_ope_update_result_update_now"));
		resultMessages.put(52, FtnnRes.RStringStr("m4399_ope_update_result_download_success"));
		resultMessages.put(53, FtnnRes.RStringStr("m4399_ope_update_result_check_error"));
		resultMessages.put(54, FtnnRes.RStringStr("m4399_ope_update_result_download_error"));

		// ////////////Pay/////////////
		resultMessages.put(66, FtnnRes.RStringStr("m4399_ope_pay_failed_init_error"));
		resultMessages.put(68, FtnnRes.RStringStr("m4399_ope_pay_failed_fetch_token"));
	}
}

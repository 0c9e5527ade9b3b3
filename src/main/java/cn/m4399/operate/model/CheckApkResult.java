/*
 * Turns the check-upgrade response into a result code and, only when an update is available, an
 * ApkInfo. Code 101 maps to 0, code 100 with a result object to 1 with apkInfo set, and anything
 * else to 10; the no-argument constructor gives -1 and null.
 */
package cn.m4399.operate.model;

import org.json.JSONObject;

public class CheckApkResult {

    private int resultCode;
    private ApkInfo apkInfo;

    public CheckApkResult() {
        this.resultCode = -1;
        this.apkInfo = null;
    }

    public CheckApkResult(JSONObject responseJsonObject) {

        // The code is read as text and then parsed, so a missing or non-numeric code throws
        // NumberFormatException instead of reaching the error branch.
        int code = Integer.parseInt(responseJsonObject.optString("code"));
        JSONObject result = responseJsonObject.optJSONObject("result");

        if (code == 101) {//无更新
            this.resultCode = 0;
        } else if (code == 100 && result != null) {//有更新
            this.resultCode = 1;
            apkInfo = new ApkInfo(result);
        } else {//error
            this.resultCode = 10;
        }
    }

    public int getResultCode() {
        return this.resultCode;
    }

    public ApkInfo getApkInfo() {
        return apkInfo;
    }

    @Override
    public String toString() {
        return "CheckApkResult: [ " + getResultCode()
                + ", " + getApkInfo() + "]";
    }

}

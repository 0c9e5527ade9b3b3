/*
 * Holds one update offer parsed from the result object of the check response: version labels, full
 * and patch download URLs, sizes, checksums, the forced-update flag and a local downloaded flag.
 * Every field is read with opt calls, so absent keys become empty strings or 0 instead of
 * exceptions, and hasPatch treats an empty patch URL as an offer of the full APK only.
 */
package cn.m4399.operate.model;

import cn.m4399.recharge.utils.common.FtnnTimeUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class ApkInfo implements Serializable {
    private String version;        // 版本号
    private int versionCode;
    private String date;           // 发布日期
    private String updateInfo;     // 更新内容
    private String downloadUrl;    // 更新的URL
    private String md5File;
    /**
     * Not read from JSON; GameUpdateController sets it when a matching APK is already on disk.
     */
    private boolean apkDownloaded; // 该版本的apk已经下载好
    /**
     * 1 means a forced update; the JSON key is is_compel, and an absent key gives 0.
     */
    private int compel;            // 是否为强制更新
    private String size;           //size
    private long sizeBytes;

    private String patchUrl;
    private String patchSize;
    private String patchMd5;
    /**
     * @return the apkDownloaded
     */
    public boolean isApkDownloaded() {
        return apkDownloaded;
    }

    /**
     * @param apkExist the apkDownloaded to set
     */
    public void setApkDownloaded(boolean apkExist) {
        this.apkDownloaded = apkExist;
    }

    /**
     * @return the versionCode
     */
    public int getVersionCode() {
        return versionCode;
    }

    /**
     * @return the downloadUrl
     */
    public String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * @return the patchUrl
     */
    public String getPatchUrl() {
        return patchUrl;
    }

    public ApkInfo(JSONObject result) {
        parseJson(result);
    }

    private void parseJson(JSONObject result) {
        version = result.optString("version");
        versionCode = result.optInt("versioncode");
        md5File = result.optString("md5_file");
        // dateline is read as an int and formatted by FtnnTimeUtils, and a missing key passes 0 to
        // it.
        date = FtnnTimeUtils.formatDate(result.optInt("dateline"));

        size = result.optString("size");
        sizeBytes = result.optInt("size_byte");

        downloadUrl = result.optString("downurl");
        patchUrl = result.optString("patch");
        patchSize = result.optString("patchSize");
        patchMd5 = result.optString("patchMd5");
        updateInfo = result.optString("update_info");
        compel = result.optInt("is_compel");
    }

    public String getVersion() {
        return version;
    }

    public String getDate() {
        return date;
    }

    public int getCompel() {
        return compel;
    }

    @Override
    public String toString() {
        return "ApkInfo: [" + getVersion() + ", " + getDate() + ", "
                + getVersionCode() + ", " + getCompel() + ", " + getDownloadUrl() + "," + getPatchUrl() + "]";
    }


    /**
     * A null or empty patch URL means no patch, so callers fall back to downloadUrl.
     */
    public boolean hasPatch() {
        if (patchUrl == null || "".equals(patchUrl)) {
            return false;
        }
        return true;
    }

    public String getUpdateInfo() {
        return updateInfo;
    }

    public String getPatchSize() {
        return patchSize;
    }

    public String getSize() {
        return size;
    }

}

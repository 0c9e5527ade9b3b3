/*
 * Checks a server for a newer game build, asks the player through an upgrade dialog, downloads
 * either a binary patch or a full APK behind a progress dialog, and hands the result to the system
 * installer. Control runs checkUpgrade, handleCheckResult, showUpgradeDialog, then on the right
 * button downloadApk, onPatchDownloaded, and applyPatch or installApk; the download handler and
 * dialogs drive the progress, failure and cancel callbacks. These methods share mutable state:
 * apkInfo from the last check, both dialogs, and apkPath, which is recomputed before each
 * existence check. installApk launches the installer only for an archive signed like the installed
 * app.
 */
package cn.m4399.operate.control.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import cn.m4399.operate.model.ApkInfo;
import cn.m4399.operate.model.CheckApkResult;
import cn.m4399.operate.store.SessionManager;
import cn.m4399.operate.ui.widget.DownloadDialog;
import cn.m4399.operate.ui.widget.UpgradeDialog;
import cn.m4399.operate.ui.widget.CommonDialog.OnLeftClickListener;
import cn.m4399.operate.ui.widget.CommonDialog.OnRightClickListener;
import cn.m4399.operate.util.DensityUtil;
import cn.m4399.recharge.thirdparty.http.AsyncHttpClient;
import cn.m4399.recharge.thirdparty.http.JsonHttpResponseHandler;
import cn.m4399.recharge.thirdparty.http.RangeFileAsyncHttpResponseHandler;
import cn.m4399.recharge.thirdparty.http.RequestParams;
import cn.m4399.recharge.utils.common.FtnnLog;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * SDK更新控制类，主要功能有：
 * 1. 更新请求检查
 * 2. Apk下载，同时需要展示下载进度
 * 3. 更新提示，以及展示更新提示详情
 */
public class GameUpdateController {
    protected Context mContext;
    protected SessionManager sessionManager;
    /**
     * Shared client for patch and APK downloads, so cancelDownload and the retry path can cancel
     * its requests; checkUpgrade uses its own separate client.
     */
    private AsyncHttpClient httpClient = new AsyncHttpClient();

    /**
     * Update offer from the latest check; null until an update response arrives, and
     * showUpgradeDialog and downloadApk return early while it is null.
     */
    private ApkInfo apkInfo;
    /**
     * Set by showDownloadDialog when a download starts; the progress, failure and cancel callbacks
     * all call into it, so they expect the download to have started first.
     */
    private DownloadDialog progressDialog;
    private UpgradeDialog upgradeDialog;

    /**
     * Where the finished APK is expected: new.apk when a patch is applied, otherwise the
     * temp.patch path, because a full APK is downloaded into that same file; showUpgradeDialog,
     * downloadApk and onPatchDownloaded reassign it.
     */
    private String apkPath;
    /**
     * Every download, patch or full APK, is written to this file.
     */
    private String patchPath;
    private String downloadUrl;
    private String downloadDir;

    /**
     * True when files go to external storage; installApk widens file permissions only when this is
     * false, because files in the app cache directory are private to the app.
     */
    private boolean useExternalStorage;

    /**
     * 构造方法
     *
     * @param context Context
     */
    public GameUpdateController(Context context) {
        mContext = context;
        sessionManager = SessionManager.getInstance();

        // Paths are built at construction, so the sdk folder exists before any check or download.
        initDownloadInfo(context);
    }


    /**
     * 初始化文件下载相关信息：
     * 文件保存路径
     */
    private void initDownloadInfo(Context context) {
        useExternalStorage = DensityUtil.hasExternalStorage();
        String storePath = useExternalStorage ? Environment.getExternalStorageDirectory().getAbsolutePath() :
                context.getCacheDir().getAbsolutePath();
        // Example: with external storage at /storage/emulated/0 this gives
        // /storage/emulated/0/sdk/, and the files below become .../sdk/new.apk and
        // .../sdk/temp.patch.
        downloadDir = storePath + "/" + "sdk/";

        File file = new File(downloadDir);
        FtnnLog.d("GameUpdateController", "initDownloadInfo " + file.exists());
        if (!file.exists()) {
            // mkdir creates only the final sdk folder, which suffices because storePath already
            // exists; a failure is only logged.
            boolean success = file.mkdir();
            FtnnLog.d("GameUpdateController", "make dir" + success);
        }

        apkPath = downloadDir + "new.apk";
        patchPath = downloadDir + "temp.patch";
    }

    /**
     * Makes the file readable and executable by all users so the installer, running as another
     * process, can open it; above API 9 it uses the File setters with ownerOnly false, older
     * versions run chmod 777 through a shell command.
     */
    private void makeExecutable(String archiveFilePath) {
        File f = new File(archiveFilePath);

        if (Build.VERSION.SDK_INT > 9) {
            f.setReadable(true, false);
            f.setExecutable(true, false);
        } else {
            String command = "chmod 777 " + archiveFilePath;
            try {
                Runtime.getRuntime().exec(command);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 检测是否有更新
     */
    public void checkUpgrade() {
        // A fresh client per check, separate from httpClient, so cancelling downloads does not
        // touch a pending check.
        final AsyncHttpClient client = new AsyncHttpClient();

        RequestParams params = new RequestParams();

        // Device data, the installed version code and the installed file's MD5 come from
        // SessionManager, so its game info must be filled in before checking.
        params.put("device", sessionManager.toJson());
        params.put("versioncode", sessionManager.getGameInfo().getVersionCode());
        params.put("md5File", sessionManager.getGameInfo().getMd5File());
        FtnnLog.d("GameUpdateController",
                "check request new, params " + params.toString());
        client.post("http://mobi.api.example/openapi/check-upgrade.html", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                handleCheckResult(response);
            }

            // Failures do nothing: no dialog appears and no retry is made.
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
            }

        });
    }

    /**
     * 检测是否有更新的回调
     *
     * @param jsonObject JSONObject
     */
    protected synchronized void handleCheckResult(JSONObject jsonObject) {
        // 检测回调
        FtnnLog.d("GameUpdateController", jsonObject.toString());
        // CheckApkResult gives an ApkInfo only for code 100 with a result object; for no update or
        // an error apkInfo becomes null, replacing any earlier offer, and showUpgradeDialog shows
        // nothing.
        CheckApkResult checkApkResult = new CheckApkResult(jsonObject);
        apkInfo = checkApkResult.getApkInfo();
        showUpgradeDialog(apkInfo);
    }

    /**
     * 显示SDK更新提示
     */
    private synchronized void showUpgradeDialog(ApkInfo apkInfo) {
        if (apkInfo == null) {
            return;
        }

        // With a patch the finished file will be the patched new.apk; without one the full APK
        // lands in temp.patch, so that path is checked instead.
        apkPath = apkInfo.hasPatch() ? apkPath : patchPath;
        // 是否有新版本已经下载好
        if (hasNewerApkDown()) {
            // Flags the offer before it is handed to the dialog; here this.apkInfo and the
            // parameter are the same object.
            this.apkInfo.setApkDownloaded(true);
        }

        upgradeDialog = new UpgradeDialog(mContext);
        // The right button starts downloadApk, which installs at once if a matching APK is already
        // on disk.
        upgradeDialog.setRightListener(new OnRightClickListener() {
            @Override
            public void onRightClick() {
                upgradeDialog.dismiss();
                downloadApk();
            }
        });

        upgradeDialog.setApkInfo(apkInfo);

        // For compel 1 the forced mode is shown with no left-button listener set; any other value
        // wires a left button that only dismisses.
        if (apkInfo.getCompel() == 1) {
            upgradeDialog.showCompelMode();
        } else {
            upgradeDialog.setLeftListener(new OnLeftClickListener() {
                @Override
                public void onLeftClick() {
                    upgradeDialog.dismiss();
                }
            });

            upgradeDialog.showNormalMode();
        }
    }

    /**
     * 显示下载提示对话框
     */
    private void showDownloadDialog() {
        DownloadDialog downloadDialog = new DownloadDialog(mContext);
        downloadDialog.setLeftListener(new OnLeftClickListener() {
            @Override
            public void onLeftClick() {
                cancelDownload();
            }
        });

        // 显示更新提示
        downloadDialog.showUpdateInfo(apkInfo);

        // Back press cannot close it, so leaving goes through the left button, which cancels the
        // download.
        downloadDialog.setCancelable(false);
        downloadDialog.show();
        // Kept so later progress, failure and cancel callbacks reach this dialog.
        progressDialog = downloadDialog;
    }

    /**
     * 开始下载APK
     */
    protected void downloadApk() {
        if (apkInfo == null) {
            return;
        }

        // Created up front so the range handler has a target file; a partial file left by a
        // cancelled download stays here until deleteTempFiles runs.
        File saveFile = new File(patchPath);
        if (!saveFile.exists()) {
            // 生成相应的文件。
            FtnnLog.d("GameUpdateController", "make saveFile ");
            try {
                saveFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        RangeFileAsyncHttpResponseHandler rangeFileAsyncHttpResponseHandler = new RangeFileAsyncHttpResponseHandler(
                saveFile) {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, File file) {
                onDownloadFail(statusCode);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                FtnnLog.d("GameUpdateController", "onSuccess " + statusCode);
                // 这个可能是4xx或者5xx
                if (statusCode != 200 && statusCode != 206) {
                    onDownloadFail(statusCode);
                    return;
                }
                onPatchDownloaded(file);
            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                super.onProgress(bytesWritten, totalSize);
                onDownloadProgress(bytesWritten, totalSize);
            }

            @Override
            public void onStart() {
                super.onStart();
                // Showing the dialog in onStart makes progressDialog exist before the first
                // progress callback.
                showDownloadDialog();
            }
        };

        // Recomputed because a retry reaches downloadApk without going through showUpgradeDialog.
        apkPath = apkInfo.hasPatch() ? apkPath : patchPath;
        // 检验是否有新版本的apk已经下载好
        if (hasNewerApkDown()) {
            // A finished APK whose version code matches the offer is installed without downloading
            // again.
            installApk(apkPath);
            return;
        }

        httpClient.clearBasicAuth();
        // The patch URL wins; the full APK URL is used only when the patch URL is null or empty.
        downloadUrl = apkInfo.hasPatch() ? apkInfo.getPatchUrl() :
                apkInfo.getDownloadUrl();
        httpClient.get(mContext, downloadUrl, rangeFileAsyncHttpResponseHandler);
    }

    /**
     * True only when the file at apkPath exists, parses as an APK and reports exactly the offered
     * version code; e.g. offer 120 and file 120 gives true, while file 119, or an unreadable file
     * reading 0, gives false.
     */
    private boolean hasNewerApkDown() {

        FtnnLog.d("GameUpdateController", "checkHaveNewerApkDown "
                + apkPath);

        File f = new File(apkPath);
        // 必须已经存在文件
        if (apkPath == null || !f.exists() || apkInfo == null) {
            return false;
        }

        // A result of 0 means the archive could not be parsed, and it is rejected below even if
        // the offer also says 0.
        int current = getApkVersionCode(mContext, apkPath);
        boolean notSame = current != apkInfo.getVersionCode();

        FtnnLog.d("GameUpdateController", "checkHaveNewerApkDown "
                + notSame
                + " current version " + current + " upgrade info "
                + apkInfo.getVersionCode());
        // 不相同，或者解析出错
        if (notSame || current == 0) {
            return false;
        }

        return true;
    }

    /**
     * 下载完成的回调
     *
     * @param fileObj 下载的文件对象
     */
    protected int onPatchDownloaded(File fileObj) {

        // Returns 0 when a patch is applied, because installation then happens later on the patch
        // thread; otherwise it returns installApk's result, -1 if the file is missing or fails the
        // signature check.
        FtnnLog.d("GameUpdateController", "onSuccess download patch in " + fileObj.getAbsolutePath());
        progressDialog.dismiss();

        if (apkInfo.hasPatch()) {
            // The installed APK path from GameInfo is the base the patch is applied to, and the
            // output goes to apkPath.
            applyPatch(SessionManager.getInstance().getGameInfo().getApkPath(),
                    fileObj.getAbsolutePath(), apkPath);
            return 0;
        } else {
            apkPath = fileObj.getAbsolutePath();
            return installApk(apkPath);
        }
    }

    /**
     * Patching runs on a new thread and installApk follows on that same thread, so the caller
     * returns before the new APK exists; installApk's own checks stop the install if no patched
     * file appears.
     */
    private void applyPatch(final String oldApkPath, final String patchFilePath, final String newApkPath) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                new BSpatch().applyPatch(oldApkPath, patchFilePath, newApkPath);
                installApk(newApkPath);
            }
        });
        thread.start();
    }

    /**
     * Returns -1 without starting anything when the path is not an existing regular file or the
     * archive fails matchesInstalledSignature; otherwise it launches the installer and returns 0.
     */
    private int installApk(String savePath) {
        File apkfile = new File(savePath);
        if (apkfile == null || !apkfile.exists() || !apkfile.isFile()) {
            return -1;
        }

        if (!matchesInstalledSignature(savePath)) {
            FtnnLog.d("GameUpdateController", "signature mismatch " + savePath);
            return -1;
        }

        if (!useExternalStorage) {
            makeExecutable(savePath);
        }

        // A file URI with the package-archive MIME type opens the system installer; NEW_TASK is
        // added because mContext need not be an Activity.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse("file://" + savePath),
                "application/vnd.android.package-archive");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(i);
        return 0;
    }

    /**
     * True only when the archive declares this app's package name and its signatures equal the
     * installed app's as sets, so order and duplicates do not matter; missing data or an unknown
     * package gives false.
     */
    private boolean matchesInstalledSignature(String archivePath) {
        PackageManager pm = mContext.getPackageManager();
        String packageName = mContext.getPackageName();
        try {
            PackageInfo archive = pm.getPackageArchiveInfo(archivePath, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !packageName.equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (installed == null || installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            Set<Signature> archiveSignatures = new HashSet<Signature>(Arrays.asList(archive.signatures));
            Set<Signature> installedSignatures = new HashSet<Signature>(Arrays.asList(installed.signatures));
            return archiveSignatures.equals(installedSignatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 下载进度回调
     *
     * @param progress    已下载的大小
     * @param maxProgress 总大小
     */
    protected void onDownloadProgress(int progress, int maxProgress) {

        FtnnLog.d("GameUpdateController", "on down progess " + progress);
        // Both values are the byte counts reported by the download handler, passed to the dialog
        // unscaled.
        progressDialog.updateProgress(progress, maxProgress);
    }

    /**
     * 取消下载
     */
    protected void cancelDownload() {

        FtnnLog.d("GameUpdateController", "cancel request download ");
        // Cancels only this client's requests tied to mContext, interrupting any that are running;
        // the partial file stays on disk.
        httpClient.cancelRequests(mContext, true);
        progressDialog.dismiss();
        // In forced mode the upgrade dialog is shown again after cancelling; in normal mode the
        // flow just ends.
        if (apkInfo.getCompel() == 1) {
            upgradeDialog.show();
        }
    }

    /**
     * 下载失败的回调
     */
    protected void onDownloadFail(int errorCode) {
        FtnnLog.d("GameUpdateController", "onSuccess download fail "
                + errorCode);
        // Retry closes the failure dialog and calls downloadApk again, which builds a new handler
        // and recreates the file.
        progressDialog.showRetry(errorCode, new DownloadDialog.OnRetryListener() {
            @Override
            public void onRetry() {
                // Cancels at once: cancelRequests would cancel on another thread, which could
                // also cancel the retry's own request.
                httpClient.cancelAllRequests(true);
                progressDialog.dismiss();
                downloadApk();
            }
        });
        // Deleting the partial download and any finished APK means a retry starts from byte zero.
        deleteTempFiles();
    }

    /**
     * 获取apk的versionCode
     *
     * @param context     上下文
     * @param archivePath 文件路径
     * @return int 版本号
     */
    private int getApkVersionCode(Context context, String archivePath) {
        // Reads the version code from an APK file on disk rather than an installed package; it
        // stays 0 when the archive cannot be parsed.
        PackageManager pm = context.getPackageManager();
        int versionCode = 0;

        PackageInfo pkinfo = pm.getPackageArchiveInfo(archivePath, 0);
        if (pkinfo != null) {
            versionCode = pkinfo.versionCode;
        }

        return versionCode;
    }

    /**
     * When no patch is offered, apkPath can name the same temp.patch file, and the exists check
     * turns the second delete into a no-op.
     */
    public void deleteTempFiles() {
        File patchFile = new File(patchPath);
        File apkFile = new File(apkPath);
        if (patchFile.exists()) {
            patchFile.delete();
        }
        if (apkFile.exists()) {
            apkFile.delete();
        }
    }

}

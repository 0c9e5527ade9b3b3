/*
 * Tests checkUpdateApk against release data on the server: the upgrade dialog, a full download, a
 * patch applied to the installed apk, a failed download with retry, a foreign signature that
 * blocks the install, and no dialog when nothing newer exists. Each setup builds two real apks
 * with aapt in a temp directory, version 1 as the installed game and version 2 as the release,
 * plus, if asked, a jbsdiff patch from one to the other. The device side is arranged by
 * installGame and archive. Results are read from the install intent, the downloaded file's bytes
 * and the server's request log.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.operate.ui.widget.DownloadDialog;
import cn.m4399.operate.ui.widget.UpgradeDialog;
import cn.m4399.operate.util.DensityUtil;

import io.sigpipe.jbsdiff.Diff;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class UpdateTest extends SdkTestBase {

	/**
	 * The installed game's signature. A downloaded archive reporting this one gets installed; one
	 * reporting another signature does not.
	 */
	private static final Signature GAME_KEY = new Signature("0a0b0c");

	private File dir;
	private File installed;
	private File release;

	/** An apk of this game made with aapt. */
	private File apk(String name, int versionCode) throws Exception {
		// A minimal manifest with the SDK's package name and the given versionCode is packaged
		// against the framework resources; a non-zero aapt exit fails the test.
		File manifest = new File(dir, name + ".d/AndroidManifest.xml");
		manifest.getParentFile().mkdirs();
		Files.write(manifest.toPath(), ("<manifest xmlns:android='http://schemas.android.com/apk/res/android'"
				+ " package='cn.m4399.operate' android:versionCode='" + versionCode + "'/>").getBytes("UTF-8"));
		File apk = new File(dir, name);
		Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
				"/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
		assertEquals(0, aapt.waitFor());
		return apk;
	}

	private JSONObject releaseData(int compel, boolean withPatch) throws Exception {
		// This runs from data() in the base setup before every test, so dir, installed and release
		// always exist; restartServer replaces them with a fresh set.
		dir = Files.createTempDirectory("update").toFile();
		installed = apk("game-1.apk", 1);
		release = apk("game-2.apk", 2);
		JSONObject data = super.data();
		// compel becomes is_compel. Version 2 is newer than the installed version 1, so the check
		// offers it.
		JSONObject entry = new JSONObject().put("versioncode", 2).put("version", "1.1")
				.put("update_info", "修复若干问题").put("is_compel", compel).put("apk", release.getPath());
		if (withPatch) {
			File patch = new File(dir, "game-1-2.patch");
			FileOutputStream out = new FileOutputStream(patch);
			Diff.diff(Files.readAllBytes(installed.toPath()), Files.readAllBytes(release.toPath()), out);
			out.close();
			// The patch goes with the MD5 of version 1, the same hash FileHasher gives for the
			// file installGame marks as installed.
			entry.put("patch", patch.getPath()).put("patch_from_md5", cn.m4399.operate.util.FileHasher.getMd5(installed));
		}
		data.getJSONArray("games").getJSONObject(0).put("releases", new org.json.JSONArray().put(entry));
		return data;
	}

	@Override
	protected JSONObject data() throws Exception {
		return releaseData(0, false);
	}

	private void restartServer(int compel, boolean withPatch) throws Exception {
		server.stop();
		server = cn.m4399.standin.StandInServer.start(releaseData(compel, withPatch));
	}

	/** Plays the device: where the game is installed, and its signatures. */
	private void installGame() {
		// sourceDir points the app at version 1, the file that a patch is applied to.
		RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = installed.getPath();
		shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).signatures =
				new Signature[] { GAME_KEY };
	}

	/**
	 * Plays the device's reading of the archive that the download is about to write, which
	 * Robolectric can't collect signatures from.
	 */
	private void archive(String archive, Signature archiveSignature) {
		PackageInfo info = new PackageInfo();
		info.packageName = game.getPackageName();
		// versionCode 2 and the given signature are what the SDK's check of the downloaded file
		// reads back.
		info.versionCode = 2;
		info.signatures = new Signature[] { archiveSignature };
		shadowOf(game.getPackageManager()).setPackageArchiveInfo(archive, info);
	}

	private String downloadDir() {
		// Downloads go to external storage when it is mounted, otherwise to the cache dir, in an
		// sdk/ folder.
		return (DensityUtil.hasExternalStorage() ? android.os.Environment.getExternalStorageDirectory()
				: game.getCacheDir()).getAbsolutePath() + "/sdk/";
	}

	private Dialog checkUpdate() throws Exception {
		OperateCenter.getInstance().checkUpdateApk(game);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpgradeDialog);
		return ShadowDialog.getLatestDialog();
	}

	private Intent installer() throws Exception {
		// The installer starts only after the download completes on its own, so the looper is run
		// until an activity start appears.
		waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
		return shadowOf(game).getNextStartedActivity();
	}

	private String text(Dialog dialog, String id) {
		return ((TextView) dialog.findViewById(id(id))).getText().toString();
	}

	@Test
	public void aFullReleaseIsShownDownloadedCheckedAndInstalled() throws Exception {
		installGame();
		init("40027", false);

		Dialog upgrade = checkUpdate();
		assertTrue(text(upgrade, "tv_dialog_title").contains("1.1"));
		assertTrue(text(upgrade, "tv_dialog_msg").contains("修复若干问题"));
		// is_compel 0 gives a cancelable dialog with its left button shown.
		assertTrue(shadowOf(upgrade).isCancelable());
		assertEquals(View.VISIBLE, upgrade.findViewById(id("btn_dialog_left")).getVisibility());
		// A release of 22 MB: past 21 MB the percentage must not overflow.
		try (java.io.RandomAccessFile large = new java.io.RandomAccessFile(release, "rw")) {
			// 22 << 20 is 23,068,672 bytes. Times 100 that is 2,306,867,200, above
			// Integer.MAX_VALUE (2,147,483,647). The zero-filled tail also has to come through the
			// download byte for byte.
			large.setLength(22 << 20);
		}
		upgrade.findViewById(id("btn_dialog_right")).performClick();
		// A full download is written as temp.patch, and here it reports the game's own signature,
		// so the install goes ahead.
		archive(downloadDir() + "temp.patch", GAME_KEY);

		Intent install = installer();
		assertTrue(((ProgressBar) ShadowDialog.getLatestDialog().findViewById(id("dialog_progress_bar"))).getProgress() >= 99);
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("file://" + downloadDir() + "temp.patch", install.getData().toString());
		assertTrue(java.util.Arrays.equals(Files.readAllBytes(release.toPath()),
				Files.readAllBytes(new File(downloadDir() + "temp.patch").toPath())));
		// The full apk is requested exactly once.
		assertEquals(1, server.received("/files/game-2.apk").size());
	}

	@Test
	public void aPatchIsAppliedToTheInstalledApk() throws Exception {
		restartServer(0, true);
		installGame();
		init("40027", false);

		checkUpdate().findViewById(id("btn_dialog_right")).performClick();
		// When a patch is offered, the rebuilt apk is new.apk. Only the patch is fetched, and the
		// result must equal the release byte for byte.
		archive(downloadDir() + "new.apk", GAME_KEY);

		Intent install = installer();
		assertEquals("file://" + downloadDir() + "new.apk", install.getData().toString());
		assertTrue(java.util.Arrays.equals(Files.readAllBytes(release.toPath()),
				Files.readAllBytes(new File(downloadDir() + "new.apk").toPath())));
		assertEquals(1, server.received("/files/game-1-2.patch").size());
	}

	@Test
	public void aFailedDownloadOffersRetryAndAForeignSignatureIsNotInstalled() throws Exception {
		restartServer(1, false);
		installGame();
		init("40027", false);
		Dialog upgrade = checkUpdate();
		byte[] apk = Files.readAllBytes(release.toPath());
		// Deleting the release makes the first download fail. is_compel 1 gives a dialog that
		// can't be cancelled and has no left button.
		release.delete();
		assertFalse(shadowOf(upgrade).isCancelable());
		assertEquals(View.GONE, upgrade.findViewById(id("btn_dialog_left")).getVisibility());
		upgrade.findViewById(id("btn_dialog_right")).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof DownloadDialog
				&& ShadowDialog.getLatestDialog().findViewById(id("btn_dialog_right")).getVisibility() == View.VISIBLE);

		// With the file restored the retry succeeds (two requests in all), but the archive reports
		// a foreign signature, so the dialog closes and no installer starts.
		Files.write(release.toPath(), apk);
		ShadowDialog.getLatestDialog().findViewById(id("btn_dialog_right")).performClick();
		archive(downloadDir() + "temp.patch", new Signature("ffff"));
		waitFor(() -> server.received("/files/game-2.apk").size() == 2);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void noNewerReleaseShowsNothing() throws Exception {
		// Version 2 is already installed, so the release is not newer. After the check request the
		// looper is idled twice around a short sleep, letting any late dialog appear before
		// asserting none did.
		shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).versionCode = 2;
		init("40027", false);

		OperateCenter.getInstance().checkUpdateApk(game);
		waitFor(() -> server.received("/openapi/check-upgrade.html").size() == 1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Thread.sleep(200);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(ShadowDialog.getLatestDialog());
	}
}

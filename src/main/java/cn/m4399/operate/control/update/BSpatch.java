/*
 * Reads the old file and the patch wholly into memory, then writes the patched bytes straight into
 * newPath. If any step throws, the error is logged, newPath is deleted so that a half-written file
 * is not left behind, and false is returned.
 */
package cn.m4399.operate.control.update;

import cn.m4399.recharge.utils.common.FtnnLog;

import io.sigpipe.jbsdiff.Patch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Applies a bsdiff patch to the installed apk, through jbsdiff.
 */
public class BSpatch {

	/**
	 * @return true when newPath holds the patched file
	 */
	public boolean applyPatch(String oldPath, String patchPath, String newPath) {
		OutputStream out = null;
		try {
			byte[] old = readAll(oldPath);
			byte[] patch = readAll(patchPath);
			out = new FileOutputStream(newPath);
			Patch.patch(old, patch, out);
			return true;
		} catch (Exception e) {
			FtnnLog.e("BSpatch", "applyPatch failed: " + e);
			new File(newPath).delete();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private byte[] readAll(String path) throws Exception {
		RandomAccessFile file = new RandomAccessFile(path, "r");
		try {
			// The whole file becomes one array, so its length must fit in an int.
			byte[] data = new byte[(int) file.length()];
			file.readFully(data);
			return data;
		} finally {
			file.close();
		}
	}
}

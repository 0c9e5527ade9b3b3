/*
 * Streams the file through an MD5 digest in 8 KiB chunks and turns the 16-byte result into 32
 * lower-case hex characters. It returns null when reading fails or when the runtime has no MD5.
 */
package cn.m4399.operate.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileHasher {

	/**
	 * Hex MD5 of the file's bytes, lower case; null when the file can't be read.
	 */
	public static String getMd5(File file) {
		InputStream in = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				// Only the first read bytes of the buffer are digested, so a short last chunk adds
				// no stale bytes left over from the chunk before it.
				digest.update(buffer, 0, read);
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				// Masking with 0xff stops negative bytes from sign-extending, and %02x pads to two
				// digits, so byte 0x0a becomes "0a".
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (IOException e) {
			return null;
		} catch (NoSuchAlgorithmException e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}

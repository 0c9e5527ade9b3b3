package cn.m4399.operate.util;

import android.content.res.Resources;
import android.os.Environment;

public class DensityUtil {

	public static boolean hasExternalStorage() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Density-independent pixels to pixels, on the screen's density, rounded.
	 */
	public static int dpToPx(float dp) {
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}
}

// Part of the stand-in for the recharge library cn.m4399.recharge.
package cn.m4399.recharge.thirdparty.imageloader.core;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Hands on to Universal Image Loader 1.9.5's ImageLoader, giving it the default configuration
 * the first time it is used.
 */
public class ImageLoader {

	private static final ImageLoader instance = new ImageLoader();

	private ImageLoader() {
	}

	public static ImageLoader getInstance() {
		return instance;
	}

	public void displayImage(String uri, ImageView imageView, DisplayImageOptions options) {
		com.nostra13.universalimageloader.core.ImageLoader loader =
				com.nostra13.universalimageloader.core.ImageLoader.getInstance();
		synchronized (this) {
			if (!loader.isInited()) {
				Context context = imageView.getContext().getApplicationContext();
				loader.init(ImageLoaderConfiguration.createDefault(
						context != null ? context : imageView.getContext()));
			}
		}
		loader.displayImage(uri, imageView, options == null ? null : options.options);
	}
}

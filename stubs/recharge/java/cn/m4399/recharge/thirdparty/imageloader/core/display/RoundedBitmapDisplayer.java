// Part of the stand-in for the recharge library cn.m4399.recharge.
package cn.m4399.recharge.thirdparty.imageloader.core.display;

/** Universal Image Loader 1.9.5's RoundedBitmapDisplayer under this library's name. */
public class RoundedBitmapDisplayer extends
		com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer {

	public RoundedBitmapDisplayer(int cornerRadiusPixels) {
		super(cornerRadiusPixels);
	}
}

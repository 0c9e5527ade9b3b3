// Part of the stand-in for the recharge library cn.m4399.recharge.
package cn.m4399.recharge.thirdparty.http;

import java.io.File;

/** loopj android-async-http 1.4.5's RangeFileAsyncHttpResponseHandler under this library's name. */
public abstract class RangeFileAsyncHttpResponseHandler extends
		com.loopj.android.http.RangeFileAsyncHttpResponseHandler {

	public RangeFileAsyncHttpResponseHandler(File file) {
		super(file);
	}
}

// Part of the stand-in for the recharge library cn.m4399.recharge.
package cn.m4399.recharge.thirdparty.http;

/** loopj android-async-http 1.4.5's client under this library's name. */
public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {
}

/*
 * Static wrapper around one shared AsyncHttpClient that sends POST requests to the URL passed in,
 * with the timeout set to 120 seconds before every call.
 */
package com.syberio.picit;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class PicitRestClient {
	private static final String BASE_URL = "https://app-server.example/~app/";
	
	public static String INFO_URL = "";
	public static String GET_URL = "";
	public static String STORE_URL = "";
	public static String D_URL = "";
	public static String CONFIRM_URL = "";
	
	public static String INFO_MSG = "";
	
	private static AsyncHttpClient client = new AsyncHttpClient();

	public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		// 120 * 1000 gives 120000 milliseconds; it is set on the shared client each time, so it
		// applies to every post.
		client.setTimeout(120 * 1000);
		client.post(url, params, responseHandler);
	}
	
	private static String getAbsoluteUrl(String relativeUrl) {
		return BASE_URL + relativeUrl;
	}
}

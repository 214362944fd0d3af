/*
 * Offers a blocking GET that turns every failure into an empty string, and a connectivity check
 * based on the active network.
 */
package com.selsaro.FoodBeverage;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.common.io.ByteStreams;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpGetUtils {

	/**
	 * GET 请求，返回响应体；任何失败都返回空字符串
	 */
	public static String getRequest(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Any status other than 200 returns "", so callers cannot tell a failed request from
			// an empty body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "";
			}
			try (InputStream in = conn.getInputStream()) {
				// The whole body is read into memory and decoded as UTF-8.
				return new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			Log.d("get request fail:" + e.toString());
			return "";
		} finally {
			if (conn != null) {
				// Runs on every exit path, including both empty-string returns.
				conn.disconnect();
			}
		}
	}

	/**
	 * 判断网络是否可用
	 */
	public static boolean isOpenNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service and a missing active network both count as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}

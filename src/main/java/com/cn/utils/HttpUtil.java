/*
 * Performs one blocking HTTP GET and returns the body as UTF-8 text, or null on any failure.
 * Callers must therefore run it off the main thread and check for null.
 */
package com.cn.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {
	/**
	 * GET请求，params为查询串（可为空），返回响应内容，失败返回null
	 */
	public static String get(String url, String params) {
		HttpURLConnection connection = null;
		try {
			String full = (params == null || params.length() == 0) ? url : url + "?" + params;
			connection = (HttpURLConnection) new URL(full).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// Any status other than 200 gives null, even when the response has a body.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			Log.w("HttpUtil", "get " + url + " failed: " + e);
			return null;
		} finally {
			// The connection is released on every path, including the early null return.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}

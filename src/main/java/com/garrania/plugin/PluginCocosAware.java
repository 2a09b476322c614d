/*
 * Shared base for channel plugins bound to a Cocos2dxActivity. It delivers results to Lua on the
 * GL thread, keeps a per-plugin pending-order list in SharedPreferences, and runs blocking HTTP
 * GETs on a worker thread. The constructor's name serves as the log tag, the HTTP user agent and
 * the suffix of the preferences file. Unsupported operations only log an error, though quickStart
 * still answers Lua with an empty string.
 */
package com.garrania.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PluginCocosAware implements Plugin {
	public static final String PREFIX_ORDER_PREFS = "ORDERS_", ORDER_STATUS_PENDING = "pending";
	
	protected static final String SALT = "YOUR_SIGN_SALT";
	
	protected Cocos2dxActivity ctx;
	protected String name;
	
	public PluginCocosAware(Cocos2dxActivity ctx, String name) {
		this.ctx = ctx;
		this.name = name;
	}
	
	/**
	 * A zero handler means no answer is wanted. The Lua reference is released right after the
	 * call, so each handler is meant to be answered exactly once.
	 */
	public void luaCallback(final int callbackHandler, final String ret) {
		if (0 == callbackHandler) return;
		ctx.runOnGLThread(new Runnable() { public void run() {
			Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callbackHandler, ret);
			Cocos2dxLuaJavaBridge.releaseLuaFunction(callbackHandler); // 注意分配和回收lua函数，防止资源泄露
		}});
	}
	
	/**
	 * Returns the first key whose value is "pending", or null when there is none. The iteration
	 * order of getAll is unspecified, so with several pending orders any one of them may be
	 * returned.
	 */
	protected String getPendingOid() {
		SharedPreferences sp = ctx.getSharedPreferences(PREFIX_ORDER_PREFS + name, Context.MODE_PRIVATE);
		Map<String, String> orders = (Map<String, String>) sp.getAll();
		for (String key : orders.keySet()) {
			if (ORDER_STATUS_PENDING.equals(orders.get(key))) {
				return key;
			}
		}
		
		return null;
	}
	
	/**
	 * commit writes synchronously, so the order is on disk before this returns;
	 * completePendingOrder removes the key the same way.
	 */
	protected void pushPendingOrder(String oid) {
		SharedPreferences sp = ctx.getSharedPreferences(PREFIX_ORDER_PREFS + name, Context.MODE_PRIVATE);
		sp.edit().putString(oid, ORDER_STATUS_PENDING).commit();
	}
	
	protected void completePendingOrder(String oid) {
		SharedPreferences sp = ctx.getSharedPreferences(PREFIX_ORDER_PREFS + name, Context.MODE_PRIVATE);
		sp.edit().remove(oid).commit();
	}
	
	public void pause() {
		Log.d(name, "pause not implemented in this plugin");
	}
	public void resume() {
		Log.d(name, "resume not implemented in this plugin");
	}

	@Override
	public void luaCallback(final String globalFunc, final String jsonReturn) {
		ctx.runOnGLThread(new Runnable() { public void run() {
			Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(globalFunc, jsonReturn);
		}});
	}
	
	/**
	 不实现
	 */
	@Override
	public void quickStart(int callbackHandler) {
		Log.e(name, "Not implemented in this plugin");
		this.luaCallback(callbackHandler, "");
	}
	
	@Override
	public void openBBS(String bbsurl) {
		Log.e(name, "Not implemented in this plugin");
	}
	
	@Override
	public void antiAddictionQuery(String platformUid, String gameUid, int callbackHandler) {
		Log.e(name, "Not implemented in this plugin");
	}
	
	public static interface OnHttpComplete {
		void onComplete(String ret);
	}
	
	/**
	 * Despite the name, the request runs on a new thread and the callback fires on that thread,
	 * not on the UI or GL thread. The result is the body on HTTP 200, "" on any other status and
	 * "fail" on IOException. The callback comes after the client is closed. Only the connect
	 * timeout of 30000 ms is set.
	 */
	protected void httpSyncGet(final String uri, final OnHttpComplete callback) {
		(new Thread() { public void run() {
			AndroidHttpClient client = AndroidHttpClient.newInstance(PluginCocosAware.this.name, ctx);
			HttpResponse res;
			HttpGet httpget;
			HttpConnectionParams.setConnectionTimeout(client.getParams(), 30000);
			
			httpget = new HttpGet(uri);
			String ret = "";
			try {
				res = client.execute(httpget);	// 同步调用，耗时操作不要放在主线程里
				if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream content = res.getEntity().getContent();
					ret = readFromInput(content);
				}
				res.getEntity().consumeContent();
			} catch (IOException e) {
				e.printStackTrace();
				ret = "fail";
			} finally {
				client.close();
			}
			
			callback.onComplete(ret);
		}}).start();
	}
	
	/**
	 * readLine strips line terminators, so "a\nb" becomes "ab". Bytes are decoded with the
	 * platform default charset.
	 */
	protected String readFromInput(InputStream is) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		StringBuilder ret = new StringBuilder();
		String line;
		while ((line = br.readLine()) != null) {
			ret.append(line);
		}
		
		return ret.toString();
	}
	
	/**
	 * Returns null for null, empty or unparsable input, so callers test for null instead of
	 * catching.
	 */
	protected JSONObject toJson(String s) {
		JSONObject ret = null;
		if (!TextUtils.isEmpty(s)) {
			try {
				ret = new JSONObject(s);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return ret;
	}
}

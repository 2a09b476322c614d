/*
 * Static entry points that forward each channel operation to one lazily chosen Plugin instance.
 * plugin() reads the BRIDGE_CHANNEL_USING meta value through App.getMetaStr, caches the resulting
 * plugin in sPlugin and records the channel in platformTag. As a result, platformTag() and
 * isQihu360() only reflect the channel after the first forwarded call. Callback handlers pass
 * through unchanged, and the plugin decides when and on which thread to answer them.
 */
package com.garrania.plugin;

import com.cn.garrania.tfccckrcbt.TowerActivity;
import com.cn.jallano.DeviceUuidFactory;
import com.garrania.App;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Bridge {
	
	private static String platformTag = "";
	private static Plugin sPlugin;
	public static int resVersion = 0;
	/**
	 * Only "uc" produces an instance. "qihu360", "baidu91" and any other value leave sPlugin null,
	 * so each later call repeats the meta lookup. An unknown or missing tag is rewritten to
	 * "qihu360", so an empty meta value makes isQihu360() true afterwards.
	 */
	private static Plugin plugin() {
		if (sPlugin != null) return sPlugin;
		Cocos2dxActivity ctx = TowerActivity.getMainActivity();
        platformTag = App.getMetaStr("BRIDGE_CHANNEL_USING");
        
		if ("qihu360".equals(platformTag)) {
			sPlugin = null;
		} else if ("baidu91".equals(platformTag)) {
			sPlugin = null;
		}else if ("uc".equals(platformTag)) {
			sPlugin = new PluginUC(ctx, PluginUC.TAG);
		} else {
			platformTag = "qihu360";
		}
		
		return sPlugin;
	}

	public static String platformTag() {
		return platformTag;
	}
	
	public static boolean isBaidu91() {
		return false;
	}

	public static boolean isQihu360() {
		return "qihu360".equals(platformTag);
	}
	
	/**
	 * isBaidu91() always returns false, so this always calls onOpenGlReady on the UI thread,
	 * casting the main activity to TowerActivity.
	 */
	public static void secondaryBoot() {
		final Cocos2dxActivity ctx = TowerActivity.getMainActivity();
		ctx.runOnUiThread(new Runnable() { public void run() {
			if (isBaidu91()) {
				// do nothing
			} else {
				((TowerActivity)ctx).onOpenGlReady();
			}
		}});
	}

	public static String metaData(String key) {
		return App.getMetaStr(key);
	}
	
	/**
	 * Builds a new DeviceUuidFactory on every call and returns its UUID in string form.
	 */
	public static String getHashedDeviceId() {
		DeviceUuidFactory uuidFactory = new DeviceUuidFactory(TowerActivity.getMainActivity());
		return uuidFactory.getDeviceUuid().toString();
	}
	
	/**
	 * 根据"BRIDGE_CHANNEL_USING"中配置的渠道使用对应的渠道插件
	 */
	public static void init(Plugin.PluginInitComplete listener) {
		plugin().init(listener);
	}

	/**
	 * 清理渠道插件（如sdk的浮空按钮）
	 */
	public static void destroy() {
		plugin().destroy();
	}
	
	/**
	 * 登录接口，调用sdk进行登录，登录成功后取得token，由服务器验证该token的登录信息，结果回调给lua
	 */
	public static void login(String deviceId, int callbackHandler) {
		plugin().login(deviceId, callbackHandler);
	}
	
	/**
	 * 帐号切换接口，一般就是再调用一次sdk的login函数，然后把回调信息交给lua处理，流程和login接口一致
	 */
	public static void switchAccount(String deviceId, int callbackHandler) {
		plugin().switchAccount(deviceId, callbackHandler);
	}
	
	public static void quickStart(int callbackHandler) {
		plugin().quickStart(callbackHandler);
	}
	
	public static void purchase(String jsonMsg, int callbackHandler) {
		plugin().purchase(jsonMsg, callbackHandler);
	}
	
	public static void logout(int callbackHandler) {
		plugin().logout(callbackHandler);
	}
	
	public static void openBBS(String bbsurl) {
		plugin().openBBS(bbsurl);
	}
	
	public static void antiAddictionQuery(String platformUid, String gameUid, int callbackHandler) {
		plugin().antiAddictionQuery(platformUid, gameUid, callbackHandler);
	}
	
	public static void realNameRegister(String realNameRegInfo) {
		plugin().realNameRegister(realNameRegInfo);
	}
	
	public static void onPause() {
		plugin().pause();
	} 
	
	public static void onResume() {
		plugin().resume();
	}
	
	public static boolean isTest(){
		return false;
	}
	
	public static void onLoginSuccessed(String jsonExData){
		plugin().onLoginSuccessed(jsonExData);
	}
	
	public static int getResVesion(){
		return resVersion;
	}
}

/*
 * Channel operations that Bridge forwards one-to-one. Each int callbackHandler is a Lua function
 * reference that the implementation later answers through Plugin.luaCallback.
 */
package com.garrania.plugin;

public interface MarketPlugin {
	// 提供给某些sdk动态登录，token等信息或者切换帐号的需要
	public void login(String deviceId, int callbackHandler);
	
	public void switchAccount(String deviceId, int callbackHandler);
	
	public void quickStart(int callbackHandler);
	
	public void purchase(String jsonMsg, int callbackHandler);
	
	public void logout(int callbackHandler);
	
	/**
	 * 打开论坛
	 */
	public void openBBS(String bbsurl);
	
	public void antiAddictionQuery(String platformUid, String gameUid, int callbackHandler);
	
	public void realNameRegister(String realNameRegInfo);
	
	public void onLoginSuccessed(String jsonExData);
}

/*
 * Tells the Lua script that the app is back in the foreground by calling its global onResume with
 * an empty string.
 */
package com.cn.utils;

import com.cn.garrania.tfccckrcbt.TowerActivity;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class CallLuaUtil {
	/**
	 * 回到前台时通知lua的全局函数onResume
	 */
	public static void callResume() {
		// The call is queued on the GL thread, where Cocos2dx runs Lua.
		TowerActivity.getMainActivity().runOnGLThread(new Runnable() { public void run() {
			Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("onResume", "");
		}});
	}
}

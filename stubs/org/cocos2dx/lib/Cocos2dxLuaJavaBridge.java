/*
 * Stand-in for the cocos2d-x Lua VM's Java bridge (the Lua VM is not rebuilt): each call is logged and kept
 * in CALLS, in order, as "function(argument)" strings that a caller can read; each returns 0.
 */
package org.cocos2dx.lib;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Cocos2dxLuaJavaBridge {
	public static final List<String> CALLS = new CopyOnWriteArrayList<String>();

	public static int callLuaFunctionWithString(int luaFunctionId, String value) {
		return keep("function#" + luaFunctionId + "(" + value + ")");
	}

	public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
		return keep(luaFunctionName + "(" + value + ")");
	}

	public static int releaseLuaFunction(int luaFunctionId) {
		return keep("release#" + luaFunctionId);
	}

	/**
	 * No Lua code runs here, while the engine's native bridge calls into the Lua VM and returns
	 * what that call gives.
	 */
	private static int keep(String call) {
		Log.i("Lua", call);
		CALLS.add(call);
		return 0;
	}
}

/*
 * Adds the SDK lifecycle (init with a completion listener, destroy, pause, resume) and the two
 * ways of answering Lua to the MarketPlugin operations.
 */
package com.garrania.plugin;

public interface Plugin extends MarketPlugin {
	/**
	 * 通过luaL_ref的返回值回调lua函数，callbackHandler为0时不回调
	 */
	public void luaCallback(int callbackHandler, String ret);
	
	/**
	 * 和上面那个一样，只是lua回调函数入口是__g，触发方式就是直接调用lua的函数名而不是luaL_ref的返回值
	 */
	public void luaCallback(String globalFunc, String jsonReturn);
	
	/**
	 * sdk初始化完成回调
	 */
	interface PluginInitComplete {
		void initComplete(boolean successed);
	}
	void init(PluginInitComplete listener);
	
	void destroy();
	
	void pause();
	
	void resume();
}

/*
 * Stand-in for the cocos2d-x engine's activity (its GL view and renderer are not rebuilt):
 * a plain Activity whose runOnGLThread runs the task at once on the calling thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
	public void runOnGLThread(Runnable runnable) {
		// This runs the task at once on the caller's thread, while cocos2d-x queues it on its GL
		// surface view's render thread.
		runnable.run();
	}
}

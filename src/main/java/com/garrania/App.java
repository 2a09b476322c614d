/*
 * Keeps the running Application in a static field so static code can read the manifest's
 * application meta-data without a Context.
 */
package com.garrania;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class App extends Application {
	private static App sApp;

	@Override
	public void onCreate() {
		super.onCreate();
		sApp = this;
	}

	/**
	 * 读取AndroidManifest.xml中application下的meta-data
	 */
	public static String getMetaStr(String key) {
		// Needs onCreate to have run, since sApp is null before that. Returns null when there is
		// no meta-data, when the key is missing, or when the value is not a string.
		try {
			ApplicationInfo info = sApp.getPackageManager().getApplicationInfo(sApp.getPackageName(),
					PackageManager.GET_META_DATA);
			return info.metaData == null ? null : info.metaData.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("App", "meta-data " + key, e);
			return null;
		}
	}
}

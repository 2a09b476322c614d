/*
 * Runs the game's startup update check and shows its progress on screen. onCreate picks the server
 * root, prepares a private update folder and calls startGame. startGame reads the bundled client
 * version, resets the folder when the build identity changed, and starts a worker thread. That
 * thread downloads the server version list. If a newer APK is listed, it is fetched through
 * DownloadManager (polled every second for progress) or, failing that, over plain HTTP, and the
 * installer is opened. Otherwise the resource list is downloaded; after the user confirms in a
 * dialog, each changed file goes to a temp path, is checked against its MD5, and is swapped in
 * only if every file passed.
 */
package com.cn.jallano;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.app.DownloadManager.Request;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.garrania.alarm.MyAlarm;
import com.cn.garrania.jallano.uc.R;
import com.cn.garrania.tfccckrcbt.TowerActivity;
import com.cn.utils.FileUtils;
import com.cn.utils.HttpUtil;
import com.garrania.App;
import com.garrania.Util;
import com.garrania.plugin.Bridge;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Static Config fields, two SharedPreferences files and the static thisActivity hold all shared
 * state, so other classes can reach this screen through getActivity while the update runs.
 */
public class Main extends Activity {

	private String TAG = "Main";
	public static final String MESSAGE_RECEIVED_ACTION = "com.koramgame.jallano.MESSAGE_RECEIVED_ACTION";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";
	// region this build targets
	private static final String PLATFORM = "cn";
	/**
	 * Set in onCreate and null before it. Static helpers such as getHashedDeviceId and sendEmail
	 * use it, and worker threads use it to post UI work.
	 */
	private static Activity thisActivity;
	/**
	 * Computed by checkFirst: true when any stored target, resolution, APK version or tag differs
	 * from the current Config values.
	 */
	private boolean mIsFirst = false;
	/**
	 * The "app" preferences file holds target, resolution, version, tag, unMoveRes, resversion,
	 * alarmListURL, delaytimename and isFirstStarted.
	 */
	private SharedPreferences mAppPreferences;
	/**
	 * Maps each resource path to the MD5 of the copy last installed; loadResVersions skips a file
	 * whose stored MD5 already matches the server's.
	 */
	private static SharedPreferences mResVersionPreferences;
	private DownloadManager manager;
	private DownloadCompleteReceiver receiver;
	public static Activity getActivity() {
		return thisActivity;
	}

	/**
	 * Appended to Config.URL_ROOT for a single GET sent only on the very first launch.
	 */
	private static final String firstLoggingURL = "/rq-jallano-cn/firstload";
	@Override
	protected void onStop() {
		Log.i(TAG, "STOP THE RECEIVER OF JPSH !!!");
		super.onStop();
	}

	/**
	 * Returns the decimal absolute value of the hash of the UUID text, giving a short numeric
	 * string instead of the UUID itself. It needs thisActivity to be set, so call it only after
	 * onCreate.
	 */
	public static String getHashedDeviceId() {
		DeviceUuidFactory uuidFactory = new DeviceUuidFactory(thisActivity);
		return String.valueOf(Math.abs(uuidFactory.getDeviceUuid().toString().hashCode()));
	}

	public static String GBK2UTF8() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main2);
		// Shows activity_main2 first, then swaps in activity_main after 800 ms.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				setContentView(R.layout.activity_main);
			}
		}, 800);
		// RESULT_OK is the default; the APK update paths later replace it with RESULT_CANCELED.
		setResult(Activity.RESULT_OK);
		thisActivity = this;

		mAppPreferences = getSharedPreferences("app", MODE_PRIVATE);

		mResVersionPreferences = getSharedPreferences("resverions", MODE_PRIVATE);
		// The editor is static and shared by dealWithFirstResVersions and reFiles, which both
		// write resource MD5s through it.
		mResVersionEditor = mResVersionPreferences.edit();

		// The receiver is unregistered either when the matching download completes or in
		// onDestroy, whichever comes first.
		manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		receiver = new DownloadCompleteReceiver();
		// register download success broadcast
		registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

		// PLATFORM is a constant, so only one branch ever runs; initVersion may still replace
		// URL_ROOT with a value from the bundled client file.
		if ("kr".equals(PLATFORM)) {
			Config.URL_ROOT = "http://203.0.113.2";
		} else if ("cn".equals(PLATFORM)) {
			Config.URL_ROOT = "http://203.0.113.1";
		} else if ("wb".equals(PLATFORM)) {
			Config.URL_ROOT = "http://203.0.113.3";
		}
 
		// Ends with a separator so relative resource paths can be appended directly, e.g. files
		// dir + "/.update/" + "a/b.png".
		Config.APP_DATA_PATH = getApplicationContext().getFilesDir().getAbsolutePath() +  File.separator 
				+ ".update"+File.separator ;
		File nomediaFile = new File( Config.APP_DATA_PATH + ".nomedia");
		if( !nomediaFile.exists()) 
		{
			// Parent folders must exist first, because createNewFile fails when the folder is
			// missing.
			nomediaFile.getParentFile().mkdirs();
			try {
				nomediaFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// 只在进程内第一次启动时拼接，再次启动不重复追加
		if (!Config.SERVER_VERSION_FILE_PATH.endsWith(Config.SERVER_VERSION_FILE_NAME)) {
			// With Util.isTest the file path gains "test/" plus the file name; otherwise it gains
			// the channel meta value, a separator and the file name.
			if( Util.isTest)
				Config.SERVER_VERSION_FILE_PATH += "test"+File.separator + Config.SERVER_VERSION_FILE_NAME;
			else
				Config.SERVER_VERSION_FILE_PATH += App.getMetaStr("BRIDGE_CHANNEL_USING")+
						   File.separator+ Config.SERVER_VERSION_FILE_NAME;
		}
		// startGame starts the network work on another thread, so onCreate returns right away.
		startGame();
	}

	/**
	 * Runs after initVersion inside startGame, so the platform constant here replaces any APK
	 * version read from the bundled client file.
	 */
	private void checkFirst() {
		if ("cn".equals(PLATFORM)) {
			Config.APK_VERSION = 24;
		} else if ("kr".equals(PLATFORM)) {
			Config.APK_VERSION = 2;
		} else if ("wb".equals(PLATFORM)) {
			Config.APK_VERSION = 1;
		}

		String lastTarget = mAppPreferences.getString("target", Config.TARGET_DEFAULT);
		String lastResolution = mAppPreferences.getString("resolution", Config.RESOLUTION_DEFAULT);
		int lastVersion = mAppPreferences.getInt("version", Config.APK_VERSION_DEFAULT);
		String lastTag = mAppPreferences.getString("tag", Config.VER_TAG_DEFAULT);

		File appDir = new File(Config.APP_DATA_PATH);
		// Any one difference counts. For example, stored version 23 against current 24 makes
		// mIsFirst true even when target, resolution and tag match.
		mIsFirst = !(lastTarget.equals(Config.TARGET)) || !(lastResolution.equals(Config.RESOLUTION))
				|| lastVersion != Config.APK_VERSION || !(lastTag.equals(Config.VER_TAG));

		if (mIsFirst) {
			Editor edit = mAppPreferences.edit();
			edit.putString("target", Config.TARGET);
			edit.putString("resolution", Config.RESOLUTION);
			edit.putInt("version", Config.APK_VERSION);
			edit.putString("tag", Config.VER_TAG);
			edit.putBoolean("unMoveRes", true);
			edit.commit();
			// Deletes the whole update folder, including earlier downloads and the .nomedia
			// marker, then recreates it empty.
			if (appDir.exists()) {
				FileUtils.deleteFile(appDir);
				appDir.mkdirs();
			}
		}

		if (!appDir.exists()) {
			appDir.mkdirs();
		}

	}

	/**
	 * Sends code 4 with the text to updatedownloadhandler, whose switch has cases only for codes 0
	 * to 3, so the message is received but not acted on.
	 */
	private void UpdateNotify(String StrMsg) {
		Message msg = Message.obtain();
		msg.what = 4;
		msg.obj = StrMsg;
		updatedownloadhandler.sendMessage(msg);
	}

	/**
	 * Downloads from URL_ROOT + "/" + SERVER_VERSION_FILE_PATH to the same relative path under
	 * APP_DATA_PATH. Download and parse failures are only logged, and the ServerVersions object is
	 * returned either way.
	 */
	private ServerVersions loadServerVersions() {

		Log.i(TAG, "loadServerVersions  ++++ ");
		String msg = String.format("Download %s ...", Config.SERVER_VERSION_FILE_PATH);

		ServerVersions sv = new ServerVersions();
		String urlSrvVersion = Config.URL_ROOT + File.separator + Config.SERVER_VERSION_FILE_PATH;
		String savePath = Config.APP_DATA_PATH + Config.SERVER_VERSION_FILE_PATH;

		Log.i(TAG, "loadServerVersions  ++++ " + "urlSrvVersion value :  " + urlSrvVersion);

		if (httpDownload(urlSrvVersion, savePath, "loading new server version") == false) {
			msg = String.format("Download %s fail!", Config.SERVER_VERSION_FILE_PATH);
			Log.d("[UPDATE]", msg);
		}

		if (sv.loadFromFile(savePath) == false) {
			msg = String.format("Load %s fail!", Config.SERVER_VERSION_FILE_PATH);
			Log.d("[UPDATE]", msg);
		}
		return sv;
	}

	/**
	 * Looks up the entry for this build's target, resolution and tag. When none is found it
	 * returns true, so the app counts as up to date. When one is found it also sets the resource
	 * root used by the later resource downloads and starts the alarm.
	 */
	private boolean checkAPKVersion(ServerVersions sv) {
		boolean retValue = true;

		Log.i(TAG, "checkAPKVersion   ++++ ");
		ServerVersions.VersionItem vi = sv.findItem(Config.TARGET, Config.RESOLUTION, Config.VER_TAG);
		if (vi != null) {
			Config.URL_RESOURCE_ROOT = vi.ResUrl;
			Editor edit = mAppPreferences.edit();
			edit.putString("alarmListURL", MyAlarm.ALARM_LIST_URL);
			edit.putLong("delaytimename", MyAlarm.DelayTimeSeed);
			edit.commit();
			MyAlarm.initAlarm(TowerActivity.getMainActivity());			
			
			// For example, a server version of 25 against APK_VERSION 24 returns false and starts
			// an APK update; 24 returns true.
			if (vi.version <= Config.APK_VERSION) {
				String msg = "APK version is newest";
				Log.d("[UPDATE]", msg);
				retValue = true;
			} else {
				String msg = "APK version is old, need to update";
				Log.d("[UPDATE]", msg);
				retValue = false;
			}
		}

		return retValue;
	}

	/**
	 * Returns false when no entry matches or anything throws, so HandleUpdate falls back to
	 * updateApkWithHttp.
	 */
	private boolean updateAPKWithDownloadManager(ServerVersions sv) {
		boolean retValue = false;
		try {
			Log.i(TAG, "updateAPK ++++");
			ServerVersions.VersionItem vi = sv.findItem(Config.TARGET, Config.RESOLUTION, Config.VER_TAG);
			if (vi != null) {
				String apkPath = vi.APKUrl;

				Uri uri = Uri.parse(apkPath);
				DownloadManager.Request down = new DownloadManager.Request(uri);
				// set the all network type
				down.setAllowedNetworkTypes(Request.NETWORK_MOBILE | Request.NETWORK_WIFI);
				down.setShowRunningNotification(true);
				down.setVisibleInDownloadsUi(true);
				File apkFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
						.getAbsolutePath() + "/" + "JallanoQunFang" + ".apk");
				// Removes an earlier copy at the fixed destination name so the new download can
				// take that name.
				if (apkFile.exists()){
					apkFile.delete();
				}
				down.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "JallanoQunFang" + ".apk");

				String title = null;
				if ("kr".equals(PLATFORM))
					title = "러시삼국";
				else if ("cn".equals(PLATFORM))
					title = "塔防三国传";
				else if ("wb".equals(PLATFORM))
					title = "乐战三国";

				down.setTitle(title);
				// start to download
				downloadId = manager.enqueue(down);
				startQuery(downloadId);
				retValue = true;
			}

		} catch (Exception e) {
			retValue = false;
		}

		return retValue;
	}

	/**
	 * Passing "loadapk" makes httpDownload drive the on-screen progress bar. On success it opens
	 * the package installer for the saved file and finishes; on failure it returns without doing
	 * anything else.
	 */
	private void updateApkWithHttp(ServerVersions sv) {
		Log.i(TAG, "httpDownAPK ++++");
		ServerVersions.VersionItem vi = sv.findItem(Config.TARGET, Config.RESOLUTION, Config.VER_TAG);
		if (vi != null) {
			String apkPath = vi.APKUrl;

			File root = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
					.getAbsolutePath() + "/" + "JallanoQunFang" + ".apk");
			if (root.exists())
				root.delete();
			
			String apkName = "JallanoQunFang.apk";
			final String savePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
					.getAbsolutePath()
					+ "/" + apkName;

			boolean downloadRet = httpDownload(apkPath, savePath, "loadapk");
			if (downloadRet == false) {
				Log.i(TAG, "download failed !!");
				return;
			}

			Log.i(TAG, "download success !!");
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(savePath)), "application/vnd.android.package-archive");
			Log.i(TAG, "download over  http !!");
			Main.this.startActivity(intent);
			finish();
		}
	}

	/**
	 * All network work runs on a new thread, because Android does not allow network calls on the
	 * main thread.
	 */
	void HandleUpdate() {
		Log.i(TAG, "HandleUpdate  ++++ ");

		new Thread() {

			public void run() {

				try {
					ServerVersions sv = loadServerVersions();
					boolean isNewest = checkAPKVersion(sv);
					if (isNewest == false) {
						// download with download manager
						boolean ret = updateAPKWithDownloadManager(sv);
						if (ret == false) {
							// download with http
							updateApkWithHttp(sv);
						}
						// Set after the APK path whether or not a download actually started.
						setResult(Activity.RESULT_CANCELED);
					} else {
						// Order matters: the local resource list first seeds Bridge.resVersion and
						// the stored MD5s, then the server list is compared against them.
						dealWithFirstResVersions();
						final ResVersions rv = downloadResVersions();
						checkResVersionAndDown(rv);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}.start();
	}

	/**
	 * Returns the ResVersions object even when parsing fails; the failure is only logged.
	 */
	private ResVersions loadResVersions() {
		ResVersions rv = new ResVersions();
		if (rv.loadFromFile(Config.RESOURCE_VERSION_SAVE_PATH, true) == false) {
			String msg = String.format("Load %s fail", Config.RESOURCE_VERSION_SAVE_PATH);
			Log.d("[UPDATE]", msg);
			return rv;
		}
		return rv;
	}

	/**
	 * For example, stored resversion 0 and a local file at version 5: every local MD5 is written
	 * to the resource preferences and resversion becomes 5. An equal or higher stored value is
	 * kept as it is.
	 */
	public void dealWithFirstResVersions() {
		int lastVersion = mAppPreferences.getInt("resversion", 0);
		ResVersions rv = loadResVersions();
		if (lastVersion < rv.getVersion()) {
			Bridge.resVersion = rv.getVersion();
			rv.assignToSharedpreferences(mResVersionEditor);
			Editor edit = mAppPreferences.edit();
			edit.putInt("resversion", rv.getVersion());
			edit.commit();
		} else {
			Bridge.resVersion = lastVersion;
		}

	}

	/**
	 * Deletes the old local copy first so a failed download cannot leave stale data to be parsed.
	 * Download and parse failures are only logged.
	 */
	private ResVersions downloadResVersions() throws IOException {

		String msg = String.format("Download %s ...", Config.RESOURCE_VERSION_LOAD_PATH);
		Log.d("[UPDATE]", msg);

		ResVersions sv = new ResVersions();
		String urlSrvVersion = Config.URL_RESOURCE_ROOT + "resVersion.zip";
		String savePath = Config.APP_DATA_PATH + Config.RESOURCE_VERSION_LOAD_PATH;
		Log.i(TAG, "downloadResVersions FUNC urlSrvVersion :  " + urlSrvVersion + " savePath :  " + savePath);
		File oldResFile = new File(savePath);
		if (oldResFile.exists()==true) {
			oldResFile.delete();
		}
		if (httpDownload(urlSrvVersion, savePath, " ") == false) {
			msg = String.format("Download %s fail!", Config.RESOURCE_VERSION_LOAD_PATH);
			Log.d("[UPDATE]", msg);
		}

		if (sv.loadFromZip(savePath) == false) {
			msg = String.format("Load %s fail!", Config.RESOURCE_VERSION_LOAD_PATH);
			Log.d("[UPDATE]", msg);
		}
		return sv;
	}

	/**
	 * Creates the folders above the last separator; a path with no separator changes nothing.
	 */
	private static void makeDir(String file) {
		try{
		int index = file.lastIndexOf(File.separator);
		if (index != -1) {
			File dirFile = new File(file.substring(0, index));
			if (!dirFile.exists()) {
				dirFile.mkdirs();
			}
		}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Streams one URL into savePath and returns true only when the stream reaches its end. The
	 * target is deleted first, so after a failure no old copy remains.
	 */
	private boolean httpDownload(String urlPath, String savePath, String desc) {
		HttpURLConnection connection = null;
		boolean isApkDownload = "loadapk".equals(desc);
		RandomAccessFile output = null;
		
		try {
			Log.i(TAG, "httpDownload   ++++ ");

			FileUtils.deleteFile(savePath);
			makeDir(savePath);

			// The timestamp makes every request URL unique.
			String urlPathSession = urlPath + "?session=" + System.currentTimeMillis();
			connection = (HttpURLConnection) new URL(urlPathSession).openConnection();
			connection.setConnectTimeout(10000);
			connection.setRequestMethod("GET");

			long fileLength = connection.getContentLength();
			// A missing length (-1) or an empty body counts as a failure, so responses without a
			// Content-Length header are rejected.
			if (fileLength <= 0) {
				return false;
			}
			
			// "rwd" mode writes each block of content to storage synchronously.
			output = new RandomAccessFile(savePath, "rwd");
			InputStream conInput = connection.getInputStream();

			long savelength = 0;
			String fileName = FileUtils.getFileName(savePath);
			// This is a reference comparison; callers passing the literal "" match it, because
			// identical literals share one instance, and get the file name as the label.
			if (desc == "") {
				desc = fileName;
			}
			// Uses long arithmetic so 100 * savelength cannot overflow on large files, e.g. 250000
			// of 1000000 bytes gives 25.
			long percent = 100 * savelength / fileLength;
			String msg = String.format(Locale.CHINESE, "%s - %d%%", desc, percent);

			UpdateNotify(msg);
			byte[] buffer = new byte[1024 * 100];
			int readLen = 0;
			while (true) {
				readLen = conInput.read(buffer);
				if (readLen == -1)
					break;
				output.write(buffer, 0, readLen);
				savelength += readLen;
				
				percent = 100 * savelength / fileLength;
				msg = String.format(Locale.CHINESE, "%s - %d%%", desc, percent);
				
				// Only APK downloads update the bar from here; resource downloads update it once
				// per file in loadResVersions.
				if (isApkDownload) {
					final long progress = percent;
					thisActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							TextView tv = (TextView) Main.this.findViewById(R.id.updating_label);
							ProgressBar pb = (ProgressBar) Main.this.findViewById(R.id.progressBar);
							Main.this.findViewById(R.id.processlayout).setVisibility(View.VISIBLE);
							if ("kr".equals(PLATFORM)) {
								tv.setText("게임 업데이트 중입니다, 잠시만 기다려주세요..." + (int) progress + "%");
								pb.setProgress((int) progress);
							} else {
								tv.setText("游戏更新中请勿关闭……" + (int) progress + "%");
								pb.setProgress((int) progress);
							}
						}
					});
				}
				UpdateNotify(msg);
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// The finally block also runs on the early false return, so the file and connection
			// are always released.
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Reads resversion again from preferences. For example, server version 6 against local 5
	 * stores the list and shows the confirm dialog on the UI thread; otherwise the activity
	 * finishes.
	 */
	public void checkResVersionAndDown(ResVersions srvResVersions) throws IOException {
		Log.i(TAG, " checkResVersionAndDown +++   ");

		Bridge.resVersion = mAppPreferences.getInt("resversion", 0);

		// if server have new resource, ask before loading it
		if (srvResVersions.getVersion() > Bridge.resVersion) {
			m_srvResVersions = srvResVersions;
			thisActivity.runOnUiThread(new Runnable() {
				public void run() {
					showExitGameAlert();
				}
			});
		} else {
			// old resource, quit
			finish();
		}
	}
	/**
	 * Holds the files verified in the current run, for reFiles to rename; it is cleared at the
	 * start of each run.
	 */
	private static Map<String, String> tempMap = new HashMap<String,String>();
	/**
	 * Runs on the worker thread started by the dialog's OK button. It stops at the first failed
	 * download or MD5 mismatch and finishes the activity in every case.
	 */
	private void loadResVersions(ResVersions srvResVersions) {
		DecimalFormat df = new DecimalFormat("#.00");
		int i = 0;
		int size = srvResVersions.getMap().size();
		boolean suc = true;
		tempMap.clear();
		for (Entry<String, String> item : srvResVersions.getMap().entrySet()) {
			String k = item.getKey();	
			String value = mResVersionPreferences.getString(k, null);
			i++;
			String ofile_path = Config.APP_DATA_PATH + k;
			String nfile_path = ofile_path + "temp";
			// The resVersion.xml entry is written straight to its final path, without a temp file,
			// MD5 check or tempMap entry.
			boolean hasxml = k.contains("resVersion.xml");
			if(hasxml)
				nfile_path = ofile_path;
			String md5Value = item.getValue();
			// An unchanged file is skipped, but it still counts in i, so progress moves past it.
			if (value != null && value.equals(md5Value)) {
				continue;
			}

			String urlPath = Config.URL_RESOURCE_ROOT + k;
			if (httpDownload(urlPath, nfile_path, "") == false) {
				suc = false;
				break;
			} else if(!hasxml){
				String cmd5 = Util.getMD5FilePath(nfile_path);
				boolean newXmlHasErr = true;
				// The file is accepted only when its MD5 equals the server value; a mismatch
				// deletes the temp file and ends the loop.
				if (cmd5 != null && cmd5.equals(md5Value)) {
					newXmlHasErr = false;
					tempMap.put(k, md5Value);
				}else{
					newXmlHasErr = true;
				}
				if(newXmlHasErr){
					suc = false;
					FileUtils.deleteFile(nfile_path);
					break;
				}
			}
			// The fraction is rounded to two decimals, e.g. entry 3 of 4 gives 0.75 and shows 75%.
			double t = Double.parseDouble(df.format(i * 1.0f / size));
			thisActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					TextView tv = (TextView) Main.this.findViewById(R.id.updating_label);
					ProgressBar pb = (ProgressBar) Main.this.findViewById(R.id.progressBar);
					Main.this.findViewById(R.id.processlayout).setVisibility(View.VISIBLE);
					if ("kr".equals(PLATFORM)) {
						tv.setText("게임 업데이트 중입니다, 잠시만 기다려주세요..." + (int) (t * 100) + "%");
						pb.setProgress((int) (t * 100));
					} else {
						tv.setText("游戏更新中请勿关闭……" + (int) (t * 100) + "%");
						pb.setProgress((int) (t * 100));
					}
				}
			});

		}

		// if download resource is successful, set resource version
		if (suc) {
			Bridge.resVersion = srvResVersions.getVersion();
			reFiles();
			Editor edit = mAppPreferences.edit();
			edit.putInt("resversion", srvResVersions.getVersion());
			edit.commit();
		}

		finish();
	}
	
	/**
	 * Replaces each original with its verified temp copy, records its MD5, and commits once after
	 * the loop.
	 */
	private void reFiles(){
		for (Entry<String, String> item : tempMap.entrySet()) {
			String k = item.getKey();
			String value = item.getValue();
			String ofile_path = Config.APP_DATA_PATH + k;
			String nfile_path = ofile_path + "temp";
			FileUtils.deleteFile(ofile_path);
			FileUtils.renameFile(nfile_path, ofile_path);
			mResVersionEditor.putString(k, value);
		}
		mResVersionEditor.commit();
	}

	/**
	 * A static method that starts the mail intent from thisActivity, so it works only after
	 * onCreate has run.
	 */
	public static void sendEmail(String email, String title, String content) {
		System.out.println("email=" + email);
		System.out.println("title=" + title);
		System.out.println("content=" + content);
		// 需要指定Action为ACTION_SEND
		final Intent emailIntent = new Intent(Intent.ACTION_SEND);
		// 这里设置一个String[]用于存放多个Email地址
		String[] aEmailList = { email };
		// 设置Email
		emailIntent.putExtra(Intent.EXTRA_EMAIL, aEmailList);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_TEXT, content);
		try {
			thisActivity.startActivity(emailIntent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(thisActivity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	/**
	 * initVersion runs before checkFirst because checkFirst compares against the Config values it
	 * sets. The first-run flag is saved before the GET is sent, so the request goes out once even
	 * if it fails, and its result is ignored.
	 */
	private void startGame() {
		Log.i(TAG, " startGame ++++");
		initVersion();
		isFirstStarted = mAppPreferences.getInt(isFirstStartedTag, 0);
		if (isFirstStarted == 0) {
			Editor edit = mAppPreferences.edit();
			edit.putInt(isFirstStartedTag, 1);
			edit.commit();
			
			new Thread( new Runnable() {
				@Override
				public void run() {
					HttpUtil.get(Config.URL_ROOT + firstLoggingURL, "");
				}
			}).start();
		}
		checkFirst();
		HandleUpdate();
	}

	/**
	 * Reads the client version file from assets. It returns null on any failure so that
	 * initVersion keeps the current Config values.
	 */
	private ClientVersion loadClientVersion() {
		ClientVersion cv = new ClientVersion();
		try {
			InputStream is = getResources().getAssets().open(Config.CLIENT_VERSION_FILE_NAME);
			if (is == null) {
				String msg = String.format("Load %s fail", Config.CLIENT_VERSION_FILE_NAME);
				Log.d("[UPDATE]", msg);
				cv = null;
			} else if (cv.loadFromFile(is) == false) {
				String msg = String.format("Load %s fail", Config.CLIENT_VERSION_FILE_NAME);
				Log.d("[UPDATE]", msg);
				cv = null;
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			cv = null;
		}
		return cv;
	}

	/**
	 * Only non-empty strings and a non-zero version override the current Config fields.
	 */
	private void initVersion() {
		Log.i(TAG, "initVersion ++++ ");
		ClientVersion cv = loadClientVersion();
		if (cv != null) {
			if (cv.getTarget() != null && !"".equals(cv.getTarget())) {
				Config.TARGET = cv.getTarget();
			}
			if (cv.getResolution() != null && !"".equals(cv.getResolution())) {
				Config.RESOLUTION = cv.getResolution();
			}
			if (cv.getVersion() != 0) {
				Config.APK_VERSION = cv.getVersion();
			}
			if (cv.getTag() != null && !"".equals(cv.getTag())) {
				Config.VER_TAG = cv.getTag();
			}
			if (cv.getUrlRoot() != null && !"".equals(cv.getUrlRoot())) {
				Config.URL_ROOT = cv.getUrlRoot();
			}
		}
		Log.i(TAG, "initVersion ---- ");
	}

	/**
	 * Back opens the home screen and returns true, so this activity is not finished and the update
	 * keeps going.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean continue_event = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent home = new Intent(Intent.ACTION_MAIN);
			home.addCategory(Intent.CATEGORY_HOME);
			home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			startActivity(home);
			continue_event = true;
		} else {
			continue_event = super.onKeyDown(keyCode, event);
		}
		return continue_event;
	}

	/**
	 * Reacts only to the completion of the download id saved in updateAPKWithDownloadManager. It
	 * unregisters itself first so onDestroy does not unregister the same receiver twice, which
	 * throws.
	 */
	class DownloadCompleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				if (id == downloadId) {
					Log.v(TAG, " download complete! id : " + id);

					if (receiver != null) {
						unregisterReceiver(receiver);
						receiver = null;
					}

					Intent intentInstall = new Intent(Intent.ACTION_VIEW);
					intentInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					String apkName = "JallanoQunFang.apk";
					final String savePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
							.getAbsolutePath()
							+ "/" + apkName;

					intentInstall.setDataAndType(Uri.fromFile(new File(savePath)),
							"application/vnd.android.package-archive");

					// finish() leads to onDestroy, which also stops the progress polling.
					Main.this.startActivity(intentInstall);
					Main.this.setResult(Activity.RESULT_CANCELED);
					Main.this.finish();
				}
			}
		}
	}

	/**
	 * Stays 0 until enqueue; startQuery ignores 0.
	 */
	private long downloadId;

	// 查看下载状态的线程
	QueryRunnable runnable = new QueryRunnable();

	/**
	 * Created with the activity's main-thread looper, so QueryRunnable runs on the UI thread even
	 * when the worker thread calls startQuery.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}

	};
	private int isFirstStarted = 1;
	private final String isFirstStartedTag = "isFirstStarted";

	// 每过1000毫秒执行一次查看
	int step = 1000;

	private void startQuery(long DownID) {

		if (DownID != 0) {
			runnable.DownID = DownID;
			handler.postDelayed(runnable, step);
		}
	}

	private void stopQuery() {
		handler.removeCallbacks(runnable);
	}

	/**
	 * Reads one download row. Bytes downloaded over total size gives the shown percent, e.g.
	 * 3000000 of 12000000 gives 0.25 and shows 25%. A missing row just returns.
	 */
	private void queryState(long downID) {

		Query query = new Query().setFilterById(downID);
		Cursor c = manager.query(query);

		if (null == c) {
			Toast.makeText(this, "Download not found!", Toast.LENGTH_LONG).show();
		} else {

			if (!c.moveToFirst()) {
				c.close();
				return;
			}
			Log.d(TAG, "Column_id : " + c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)));
			Log.d(TAG, "Column_bytes_downloaded so far : " + c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
			Log.d(TAG, "Column last modified timestamp : " + c.getLong(c.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP)));
			Log.d(TAG, "Column local uri : " + c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
			Log.d(TAG, "Column statue : " + c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)));
			Log.d(TAG, "Column reason : " + c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON)));

			DecimalFormat df = new DecimalFormat("#.00");

			// 已经下载的字节数占总大小的比例
			double t = Double.parseDouble(df.format(c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)) * 1.0f
					/ c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))));
			thisActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					TextView tv = (TextView) Main.this.findViewById(R.id.updating_label);
					ProgressBar pb = (ProgressBar) Main.this.findViewById(R.id.progressBar);
					Main.this.findViewById(R.id.processlayout).setVisibility(View.VISIBLE);
					if ("kr".equals(PLATFORM)) {
						tv.setText("게임 업데이트 중입니다, 잠시만 기다려주세요..." + (int) (t * 100) + "%");
						pb.setProgress((int) (t * 100));
					} else {
						tv.setText("游戏更新中请勿关闭……" + (int) (t * 100) + "%");
						pb.setProgress((int) (t * 100));
					}
				}
			});
			c.close();
		}
	}

	/**
	 * Reposts itself every step milliseconds until stopQuery removes it.
	 */
	class QueryRunnable implements Runnable {

		public long DownID;

		@Override
		public void run() {
			queryState(DownID);
			// 每过1000毫秒执行一次查看
			handler.postDelayed(runnable, step);
		}

	}

	/**
	 * Covers the case where the activity ends before the download completes.
	 */
	@Override
	protected void onDestroy() {
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
		stopQuery();
		super.onDestroy();
	}

	private static SharedPreferences.Editor mResVersionEditor;
	/**
	 * Passes the server list from the worker thread to the dialog's OK handler.
	 */
	ResVersions m_srvResVersions;

	/**
	 * Code 0 scales an arg1 above 100000 by dividing by 10000, e.g. 250000 becomes 25; all other
	 * codes, including 4, do nothing.
	 */
	private static Handler updatedownloadhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0: {
					System.out.println("msg.what=0 msg.arg1=" + msg.arg1);
					if (msg.arg1 > 100000) {
						msg.arg1 = msg.arg1 / 10000;
					}
				}
					break;
				case 1:
					break;
				case 2:
					break;
				case 3:
					break;
				}
			}
		}
	};
	
	/**
	 * The custom layout is set on the window after show(). The key listener consumes every key,
	 * Back included, so only the two buttons can close the dialog.
	 */
	private void showExitGameAlert() {
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.setCanceledOnTouchOutside(false);
		dlg.show();
		Window window = dlg.getWindow();
		// 设置窗口里的布局
		window.setContentView(R.layout.mydialog);
		dlg.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return true;
			}

		});
		Button ok = (Button) window.findViewById(R.id.btn_ok);
		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.cancel();

				// Downloading involves network access, so it runs on a new thread rather than in
				// the click handler.
				new Thread(new Runnable() {
					@Override
					public void run() {
						loadResVersions(m_srvResVersions);
					}
				}).start();
			}

		});
		Button cancel = (Button) window.findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.cancel();
				// Cancel ends the whole process instead of just closing the dialog.
				System.exit(0);
			}

		});
	}

}

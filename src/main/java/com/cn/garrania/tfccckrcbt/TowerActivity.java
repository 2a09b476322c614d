/*
 * Hosts the Cocos2d-x game and starts the Lua side only after two independent events: the plugin
 * Bridge reports a successful init, and the Main activity returns RESULT_OK. Each event sets its
 * own flag under a lock on the activity and then calls doLuaBoot, which acts only when both flags
 * are true, so whichever event arrives second triggers the boot on the GL thread. A full-screen
 * loading dialog shown in onCreate stays up until hideLoading2 runs, which also marks loading as
 * over so that later resumes are forwarded to Lua. The other lifecycle callbacks pass resume,
 * destroy and memory pressure on to Bridge or Lua, and static code reaches the activity through
 * the mainActivity handle.
 */
package com.cn.garrania.tfccckrcbt;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.cn.garrania.jallano.uc.R;
import com.cn.jallano.Config;
import com.cn.jallano.Main;
import com.cn.utils.CallLuaUtil;
import com.garrania.plugin.Bridge;
import com.garrania.plugin.Plugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

@SuppressWarnings("deprecation")
public class TowerActivity extends Cocos2dxActivity {
    static {
        // Runs once when the class is loaded, so the native library is in place before any
        // activity instance makes native calls.
        System.loadLibrary("game");
    }

    /** LUA ENTER FUNC **/
    public static final String LUA_BOOT_FUNC = "__G_BOOT__";

    /**
     * Set only when Main returns RESULT_OK; it is one of the two conditions doLuaBoot checks.
     */
    private boolean versionCheckComplete;
    /**
     * Set only when Bridge init succeeds; it is the other condition doLuaBoot checks.
     */
    private boolean sdkReady;
    private String writablePath;
    private ProgressDialog progressDialog;
    /**
     * Static, so its value outlives a single instance; it becomes true in hideLoading2, is reset
     * in onDestroy, and gates forwarding resumes to Lua.
     */
    private static boolean isLoadingOver = false;
    // 当前应用是否处于前台
    private boolean isAppForeground = true;
    /**
     * Static handle that lets the static methods getWritablePath, hideLoading2 and getMainActivity
     * reach the running activity.
     */
    private static Cocos2dxActivity mainActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the handle is already set while base-class setup
        // runs.
        mainActivity = this;
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // 保持屏幕常亮
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        showLoading();
        // The init callback may arrive on any thread, hence the lock around the flag and
        // runOnUiThread for the UI work.
        Bridge.init(new Plugin.PluginInitComplete() {
            @Override
            public void initComplete(boolean result) {
                if (result) {
                    synchronized (TowerActivity.this) {
                        sdkReady = true;
                        // 非百度91系
                        if (!Bridge.isBaidu91()) {
                            doLuaBoot();
                        }
                    }
                } else {
                    Log.i("test", "dev bridge init wrong   ++++ ");
                    // On failure the toast is shown on the UI thread, then the activity finishes
                    // and the whole process exits.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TowerActivity.this, "SDK init failed", Toast.LENGTH_SHORT)
                                    .show();
                            TowerActivity.this.finish();
                            System.exit(0);
                        }
                    });
                }
            }
        });
    }

    /**
     * Starts Main with request code 1 and no transition animation; its outcome arrives in
     * onActivityResult.
     */
    public void onOpenGlReady() {
        Log.i("test", "dev  login glReady ----------------------------------");
        Intent intent = new Intent(this, Main.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as a cancel, ends both the activity and the
        // process; the request code is not checked.
        if (resultCode != Activity.RESULT_OK) {
            finish();
            System.exit(0);
        } else {
            Log.i("test", "dev onreult   ++++ ");
            // Uses the same lock as the init callback; doLuaBoot takes it again, which is allowed
            // because Java monitors are reentrant.
            synchronized (this) {
                versionCheckComplete = true;
                doLuaBoot();
            }
        }
    }

    private void doLuaBoot() {
        Log.i("test", "dev doLuaBoot   ++++  " + sdkReady + "  "
                + versionCheckComplete);
        synchronized (this) {
            // Example: the SDK finishes first, so sdkReady is true and versionCheckComplete is
            // false and nothing runs; when Main later returns OK, both flags are true and the boot
            // is posted.
            if (sdkReady && versionCheckComplete) {
                // The Lua call and the database copy inside getWritablePath both run on the GL
                // thread, not on the caller's thread.
                runOnGLThread(new Runnable() {
                    public void run() {
                        Log.i("test", "dev doLuaBoot   ++++  run");
                        writablePath = getWritablePath();
                        Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(LUA_BOOT_FUNC, writablePath);
                    }
                });
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With isBaidu91 true, Bridge.onResume runs only when coming back from the background
        // (onStop cleared the flag); other resumes go to Lua once loading is over. Without it,
        // every resume goes to Bridge.
        if (Bridge.isBaidu91()) {
            if (!isAppForeground) {
                Bridge.onResume();
                isAppForeground = true;
            } else {
                if (isLoadingOver) {
                    CallLuaUtil.callResume();
                }
            }
        } else {
            Bridge.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        Bridge.destroy();
        // Resets the static flag so that a new instance starts with loading not yet over.
        isLoadingOver = false;
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStop also fires when another activity of this app, such as Main, covers this one; the
        // process check clears the flag only when the app has really left the foreground.
        if (!isAppOnForeground()) {
            isAppForeground = false;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        runOnGLThread(new Runnable() {
            public void run() {
                // Passes an empty string to the Lua global "onLowMemory"; a return of -1 is only
                // logged.
                int ret = Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("onLowMemory", "");
                // -1: Lua 全局函数不存在
                if (ret == -1) {
                    Log.w("GoalApplication", "global function [onLowMemory] not found!! ");
                }
            }
        });
    }

    /**
     * 获取MainActivity实例
     */
    public static Cocos2dxActivity getMainActivity() {
        return mainActivity;
    }

    @Override
    public void onTrimMemory(int level) {
        // Levels below TRIM_MEMORY_UI_HIDDEN (the RUNNING_MODERATE, LOW and CRITICAL levels: 5,
        // 10, 15 against 20) are handled as low memory and not passed to super.
        if (level < TRIM_MEMORY_UI_HIDDEN) {
            onLowMemory();
        } else {
            super.onTrimMemory(level);
        }
    }

    /**
     * Returns Config.APP_DATA_PATH + "RES/". On the first call it also copies the asset
     * RES/ThreeKingdoms.db to path + "RES/ThreeKingdoms.db", and it needs mainActivity to be set
     * for the asset lookup.
     */
    public static String getWritablePath() {
        String path = Config.APP_DATA_PATH + "RES" + File.separator;
        try {
            String dbPath = path + "RES/ThreeKingdoms.db";
            File dbFile = new File(dbPath);
            // Copies only when the file is missing, so a file that already exists is never
            // overwritten.
            if (!dbFile.exists()) {
                OutputStream fileOut = null;
                InputStream in = null;
                try {
                    in = mainActivity.getResources().getAssets().open("RES/ThreeKingdoms.db");
                    // Creates the parent directories before the output stream opens the file.
                    dbFile.getParentFile().mkdirs();
                    fileOut = new FileOutputStream(dbFile);
                    byte[] buffer = new byte[4096];
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        fileOut.write(buffer, 0, len);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    // Deletes a partial copy, so the next call retries instead of keeping a
                    // truncated database.
                    dbFile.delete();
                }
                finally {
                    try {
                        if (fileOut != null) fileOut.close();
                        if (in != null) in.close();
                    }
                    catch (Exception e1) {

                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // The path is returned even when the copy failed.
        return path;
    }

    protected void showLoading() {
        // The content is set after show(), once the dialog has built its own layout, so
        // R.layout.activity_main replaces that layout.
        progressDialog = new ProgressDialog(this, R.style.fullscreen_dialog);
        progressDialog.show();
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes the back key so the user cannot dismiss the loading screen.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });
        progressDialog.setContentView(R.layout.activity_main);
    }

    public static void hideLoading2() {
        if (mainActivity != null) {
            ((TowerActivity)mainActivity).hideLoading();
        }
        // Loading is marked over even when no activity handle exists.
        isLoadingOver = true;
    }

    public void hideLoading() {
        if (progressDialog != null) {
            // Nulling the field after cancel makes repeated calls do nothing.
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /**
     * True only if a running process named after this package has IMPORTANCE_FOREGROUND; a null
     * process list counts as background.
     */
    public boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager)getApplicationContext().getSystemService(
                Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Base for the game tests. One local server per JVM serves a temporary site folder, and each test
 * starts from an empty site and cleared logs. Static helpers write the site, launch TowerActivity,
 * start Main through the script's call and hand Main's result back. The usual order is writeSite,
 * launch, startMain, waitFor on Main finishing, then handBack. Robolectric runs everything on its
 * main looper, so the helpers idle it after each step and waitFor keeps idling it for work posted
 * from background threads.
 */
package com.cn.garrania.tfccckrcbt;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import cn.uc.gamesdk.UCGameSDK;

import com.cn.jallano.Main;
import com.cn.utils.FileUtils;
import com.garrania.Util;
import com.garrania.plugin.Bridge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import server.GameServer;

/** Shared steps: the stand-in server on an update site the test writes, and the launch as the game joins it. */
public abstract class GameTest {
	/**
	 * Files written by write are served under this URL, so site path "res/x" is fetched from URL +
	 * "res/x".
	 */
	protected static final String URL = "http://127.0.0.1:" + GameServer.PORT + "/jallanoUpgrade/cn/";
	protected static File site;
	protected static GameServer server;

	@Before
	public void resetWorld() throws IOException {
		// The fields are static, so the server and its folder are made once and reused across
		// tests.
		if (server == null) {
			site = Files.createTempDirectory("site").toFile();
			server = new GameServer(site);
		}
		// Emptying the folder and then recreating it keeps the same directory the server already
		// serves.
		FileUtils.deleteFile(site);
		site.mkdirs();
		server.requests.clear();
		Cocos2dxLuaJavaBridge.CALLS.clear();
		// The SDK is a shared singleton, so flags left by an earlier test are reset here.
		UCGameSDK.defaultSDK().setPaid(false);
		UCGameSDK.defaultSDK().floatButtonShown = false;
	}

	/** serverVersions.xml with the APK version, and resVersion.zip at resVersion listing file (its MD5) */
	protected static void writeSite(int apkVersion, int resVersion, String file, String content) throws IOException {
		// One item for target android, resolution 854*480 and tag s1, with both download URLs and
		// an alarm interval of 60000 ms.
		write("xml/uc/serverVersions.xml", "<root><item target=\"android\" resolution=\"854*480\" version=\"" + apkVersion
				+ "\" tag=\"s1\" appurl=\"" + URL + "apk/JallanoQunFang.apk\" resurl=\"" + URL + "res/\""
				+ " alarmDelayTime=\"60000\" alarmListUrl=\"" + URL + "alarm/list.txt\"/></root>");
		write("res/" + file, content);
		// The listed MD5 is taken from content as written here, so a test that later overwrites
		// the served file makes the check fail.
		zip("res/resVersion.zip", "<resVersion value=\"" + resVersion + "\"><file name=\"" + file + "\" value=\""
				+ Util.getMD5(content) + "\"/></resVersion>");
	}

	protected static File write(String path, String content) throws IOException {
		File f = new File(site, "jallanoUpgrade/cn/" + path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	protected static void zip(String path, String resVersionXml) throws IOException {
		// Writing an empty file first creates the parent folders; the zip stream then overwrites
		// it.
		File f = write(path, "");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
			out.putNextEntry(new ZipEntry("resVersion.xml"));
			out.write(resVersionXml.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** TowerActivity launched, its SDK init answered */
	protected static TowerActivity launch() {
		// setup runs create, start and resume; the idle that follows runs what the SDK init
		// posted.
		TowerActivity tower = Robolectric.buildActivity(TowerActivity.class).setup().get();
		idle();
		return tower;
	}

	/** the game's script calls secondaryBoot(); Main starts for a result */
	protected static Main startMain(TowerActivity tower) {
		Bridge.secondaryBoot();
		idle();
		// This is the Intent TowerActivity passed to startActivityForResult, used unchanged to
		// build Main.
		Intent intent = shadowOf(tower).getNextStartedActivityForResult().intent;
		Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
		// Advancing the clock by one second lets the delayed switch from the splash to the update
		// screen run.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // splash → update screen
		return main;
	}

	/** Main's result handed back to TowerActivity, as Android does when Main finishes */
	protected static void handBack(TowerActivity tower, Main main) {
		ShadowActivity m = shadowOf(main);
		// Delivers Main's result code and data to TowerActivity's onActivityResult.
		shadowOf(tower).receiveResult(new Intent(tower, Main.class), m.getResultCode(), m.getResultIntent());
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** runs the main looper until cond holds (background threads post to it), 10 s at most */
	protected static void waitFor(Callable<Boolean> cond) throws Exception {
		// The loop runs at most 500 rounds of 20 ms, about 10 s. The condition is checked once
		// more after the loop, so a success on the final round still passes.
		for (int i = 0; i < 500 && !cond.call(); i++) {
			idle();
			Thread.sleep(20);
		}
		if (!cond.call()) throw new AssertionError("timed out");
	}

	/** runs what quits the game: its System.exit(0) is stopped and checked instead of ending the test run */
	protected static void assertQuits(Runnable quit) {
		SecurityManager before = System.getSecurityManager();
		// Every permission is allowed except exit, which throws with the status in its message.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			quit.run();
		} catch (Throwable t) {
			// The exception may arrive wrapped, for example by a click handler, so the cause chain
			// is walked. Only status 0 counts; anything else ends in the AssertionError below.
			for (; t != null; t = t.getCause()) {
				if (t instanceof SecurityException && "exit 0".equals(t.getMessage())) return;
			}
		} finally {
			// The previous manager is restored even when quit throws.
			System.setSecurityManager(before);
		}
		throw new AssertionError("the game did not quit");
	}

	protected static String lastLua() {
		List<String> calls = Cocos2dxLuaJavaBridge.CALLS;
		return calls.isEmpty() ? null : calls.get(calls.size() - 1);
	}
}

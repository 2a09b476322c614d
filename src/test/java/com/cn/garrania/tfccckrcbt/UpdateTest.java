/*
 * Tests Main's update flow against the local site. It covers newer resources downloaded and
 * checked by MD5, a mismatch rolled back, and quitting from the dialog. It also covers a newer APK
 * fetched through DownloadManager and handed to the installer, clearing data when the stored tag
 * changes, the launch loading screen and the repeating alarm. Versions APK 24 and resources 1
 * bring no update, so each test raises one of them to choose the path Main takes.
 */
package com.cn.garrania.tfccckrcbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cn.garrania.jallano.uc.R;
import com.cn.jallano.Config;
import com.cn.jallano.Main;
import com.garrania.Util;
import com.garrania.plugin.Bridge;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends GameTest {
	private static final String LUA = "RES/src/version.lua";

	/** the resource dialog Main shows when the server's resources are newer */
	private static Dialog resourceDialog() throws Exception {
		// The dialog is shown from a background check, so the looper runs until the OK button is
		// there.
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok) != null);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void newResourcesAreDownloadedCheckedAndRecorded() throws Exception {
		// Resource version 2 against the installed 1 makes Main offer the resource update.
		writeSite(24, 2, LUA, "return 2\n");
		TowerActivity tower = launch();
		Main main = startMain(tower);
		resourceDialog().findViewById(R.id.btn_ok).performClick();
		waitFor(main::isFinishing);
		idle();

		File lua = new File(Config.APP_DATA_PATH + LUA);
		assertEquals("return 2\n", new String(Files.readAllBytes(lua.toPath()), "UTF-8"));
		// The download goes first to the path plus "temp", and none of it may remain once the file
		// is moved into place.
		assertFalse(new File(lua.getPath() + "temp").exists());
		// Each updated file's MD5 is recorded in the "resverions" preferences under its path.
		assertEquals(Util.getMD5("return 2\n"),
				main.getSharedPreferences("resverions", Context.MODE_PRIVATE).getString(LUA, null));
		assertEquals(2, Bridge.getResVesion());
		assertEquals(View.VISIBLE, main.findViewById(R.id.processlayout).getVisibility());
		assertEquals(100, ((ProgressBar) main.findViewById(R.id.progressBar)).getProgress());
		assertEquals("游戏更新中请勿关闭……100%", ((TextView) main.findViewById(R.id.updating_label)).getText());
		assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
	}

	@Test
	public void fileWithWrongMd5IsDeletedAndTheVersionStays() throws Exception {
		writeSite(24, 2, LUA, "return 2\n");
		// The served file now differs from the content the MD5 in resVersion.zip was taken from.
		write("res/" + LUA, "return 666\n");
		Main main = startMain(launch());
		resourceDialog().findViewById(R.id.btn_ok).performClick();
		waitFor(main::isFinishing);

		assertFalse(new File(Config.APP_DATA_PATH + LUA + "temp").exists());
		// Both the download and the target are gone, and the stored resource version stays at 1.
		assertFalse(new File(Config.APP_DATA_PATH + LUA).exists());
		assertEquals(1, main.getSharedPreferences("app", Context.MODE_PRIVATE).getInt("resversion", 0));
		assertEquals(1, Bridge.getResVesion());
	}

	@Test
	public void quitOnTheResourceDialogExits() throws Exception {
		writeSite(24, 2, LUA, "return 2\n");
		startMain(launch());
		View quit = resourceDialog().findViewById(R.id.btn_cancel);
		assertQuits(quit::performClick);
	}

	@Test
	public void newApkIsDownloadedThenInstalledAndTheGameQuits() throws Exception {
		// APK version 25 against the installed 24 takes the APK path; resources stay at 1.
		writeSite(25, 1, LUA, "return 1\n");
		TowerActivity tower = launch();
		// Robolectric's download ids start at 0, a device's at 1, and Main takes 0 for no download: one comes first
		DownloadManager dm = (DownloadManager) tower.getSystemService(Context.DOWNLOAD_SERVICE);
		dm.enqueue(new DownloadManager.Request(Uri.parse(URL + "alarm/list.txt")));
		File undeletable = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				"JallanoQunFang.apk/old"); // an earlier package that can't be deleted: a folder with a file in it
		assertTrue(undeletable.mkdirs());
		Main main = startMain(tower);
		// Two requests exist: the one enqueued above and Main's, made although the old package
		// path could not be removed.
		waitFor(() -> shadowOf(dm).getRequestCount() == 2);
		Cursor c = dm.query(new DownloadManager.Query());
		// The second row is Main's request.
		assertTrue(c.moveToFirst() && c.moveToNext());
		long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
		assertEquals(URL + "apk/JallanoQunFang.apk", c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // Main queries the download each second
		assertEquals(View.VISIBLE, main.findViewById(R.id.processlayout).getVisibility());
		assertTrue(((TextView) main.findViewById(R.id.updating_label)).getText().toString().startsWith("游戏更新中"));
		assertFalse(main.isFinishing());
		// Sends the completion broadcast DownloadManager would send for Main's id, which triggers
		// the install.
		main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		idle();

		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(install.getData().getPath().endsWith("/JallanoQunFang.apk"));
		assertTrue(main.isFinishing());
		// Main finishes with RESULT_CANCELED, and TowerActivity answers that result by ending the
		// game with exit 0.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(main).getResultCode());
		assertQuits(() -> handBack(tower, main));
		assertTrue(tower.isFinishing());
	}

	@Test
	public void firstStartPingsOnceAndAChangedInstallEmptiesTheDataFolder() throws Exception {
		writeSite(24, 1, LUA, "return 1\n");
		TowerActivity tower = launch();
		Main first = startMain(tower);
		waitFor(first::isFinishing);
		assertEquals("http://127.0.0.1:" + GameServer.PORT, Config.URL_ROOT); // from ClientVersion.xml
		File mark = new File(Config.APP_DATA_PATH, "mark");
		// A marker file shows whether later starts empty the data folder.
		assertTrue(mark.createNewFile());

		Main second = startMain(tower);
		waitFor(second::isFinishing);
		// The tag is unchanged, so the folder was kept.
		assertTrue(mark.exists());
		// A stored tag that differs from the site's makes the third start empty the data folder.
		second.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putString("tag", "s0").commit();
		Main third = startMain(tower);
		waitFor(third::isFinishing);

		assertFalse(mark.exists());
		// firstload is requested once over three starts, while serverVersions.xml is fetched on
		// every start.
		assertEquals(1, Collections.frequency(server.requests, "/rq-jallano-cn/firstload"));
		assertEquals(3, Collections.frequency(server.requests, "/jallanoUpgrade/cn/xml/uc/serverVersions.xml"));
	}

	@Test
	public void loadingScreenShowsAtLaunchUntilLuaHidesIt() {
		launch();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		// hideLoading2 is static, so Lua can call it without an instance.
		TowerActivity.hideLoading2();
		assertFalse(loading.isShowing());
	}

	@Test
	public void alarmIsArmedAndPostsTheServersList() throws Exception {
		writeSite(24, 1, LUA, "return 1\n");
		write("alarm/list.txt", "军饷已到，主公快来领取");
		Main main = startMain(launch());
		waitFor(main::isFinishing);
		AlarmManager am = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
		// Main armed this alarm; the alarmDelayTime of 60000 in serverVersions.xml becomes its
		// interval.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		assertNotNull(alarm);
		assertEquals(60000, alarm.getIntervalMs());

		// Firing the PendingIntent runs MyAlarm.onReceive, which fetches alarm/list.txt on its own
		// thread, hence the waitFor.
		alarm.operation.send();
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(nm).size() == 1);
		assertEquals("军饷已到，主公快来领取",
				shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());
	}
}

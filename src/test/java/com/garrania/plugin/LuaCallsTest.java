/*
 * Exercises each Bridge entry point the way the Lua script calls it, then reads back the calls
 * recorded by the Lua bridge. Answers go to a numbered handler, recorded as "function#N(text)" and
 * followed by "release#N". Each test first starts TowerActivity with launch so the SDK is
 * initialised, and some then start Main for calls that need it.
 */
package com.garrania.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import cn.uc.gamesdk.UCGameSDK;

import com.cn.garrania.tfccckrcbt.GameTest;
import com.cn.garrania.tfccckrcbt.TowerActivity;
import com.cn.jallano.Main;

import java.time.Duration;
import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import server.GameServer;

/** Each call as the game's Lua script makes it, read back from what reaches the Lua stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LuaCallsTest extends GameTest {
	/**
	 * The SDK singleton, whose flags GameTest resets before each test.
	 */
	private static final UCGameSDK SDK = UCGameSDK.defaultSDK();

	/** what Lua's function handle got, once it came */
	private static String answer(int handler) throws Exception {
		// For example, handler 7 answered with {"feedback":1000} is recorded as
		// function#7({"feedback":1000}), and the text between the brackets is returned.
		String head = "function#" + handler + "(";
		waitFor(() -> Cocos2dxLuaJavaBridge.CALLS.stream().anyMatch(c -> c.startsWith(head)));
		String call = Cocos2dxLuaJavaBridge.CALLS.stream().filter(c -> c.startsWith(head)).findFirst().get();
		// Each answered handler must also have been released.
		assertTrue(Cocos2dxLuaJavaBridge.CALLS.contains("release#" + handler));
		return call.substring(head.length(), call.length() - 1);
	}

	private static void tokenService(String url) {
		// Replaces the TOKEN_SERVICE meta-data in Robolectric's package info, so the next login
		// goes to url instead.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
				.applicationInfo.metaData.putString("TOKEN_SERVICE", url);
	}

	@Test
	public void loginAndSwitchAccountAnswerTheServersJson() throws Exception {
		launch();
		Bridge.login("dev-1", 7);
		// The answer is the server's JSON, holding feedback 1000, the SDK's session id and the
		// device id passed in.
		JSONObject json = new JSONObject(answer(7));
		assertEquals(1000, json.getInt("feedback"));
		assertEquals(SDK.getSid(), json.getString("sessionId"));
		assertEquals("dev-1", json.getString("deviceId"));
		assertTrue(SDK.floatButtonShown);

		Bridge.switchAccount("dev-1", 8);
		json = new JSONObject(answer(8));
		assertEquals(1000, json.getInt("feedback"));
		assertEquals(SDK.getSid(), json.getString("sessionId"));
		// Switching accounts gives a new session id.
		assertFalse(json.getString("sessionId").equals(new JSONObject(answer(7)).getString("sessionId")));
	}

	@Test
	public void loginAnswersEmptyWhenTheServerRefusesOrCannotBeReached() throws Exception {
		launch();
		// Feedback 1002 is answered with an empty string, and so is a login to a port where
		// nothing listens.
		write("refused.json", "{\"feedback\":1002}");
		tokenService(URL + "refused.json");
		Bridge.login("dev-1", 7);
		assertEquals("", answer(7));

		tokenService("http://127.0.0.1:1/login");
		Bridge.login("dev-1", 8);
		assertEquals("", answer(8));
	}

	@Test
	public void paidPurchaseAnswersCoinsAndOrderASecondLater() throws Exception {
		launch();
		SDK.setPaid(true);
		Bridge.purchase("{\"app_order_id\":\"o-42\",\"app_user_id\":\"u1\",\"notify_uri\":\"http://127.0.0.1/n\","
				+ "\"price\":6,\"app_ext_1\":60}", 9);
		idle();
		// Nothing is answered at once; the answer comes after a one-second delay on the main
		// looper.
		assertEquals(0, Cocos2dxLuaJavaBridge.CALLS.size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		JSONObject json = new JSONObject(answer(9));
		assertEquals(0, json.getInt("errorno"));
		// coins is taken from app_ext_1, and the order id is echoed back.
		assertEquals(60, json.getInt("coins"));
		assertEquals("o-42", json.getString("app_order_id"));
		assertEquals("购买成功", json.getString("errorMsg"));
	}

	@Test
	public void unpaidPurchaseAnswersTheFailureAndBadJsonAnswersEmpty() throws Exception {
		launch();
		// Without setPaid the SDK fails the purchase, which is answered with errorno 1.
		Bridge.purchase("{\"app_order_id\":\"o-43\",\"price\":6,\"app_ext_1\":60}", 10);
		JSONObject json = new JSONObject(answer(10));
		assertEquals(1, json.getInt("errorno"));
		assertEquals("购买失败", json.getString("errorMsg"));

		// Input that is not JSON is answered with an empty string.
		Bridge.purchase("not json", 11);
		assertEquals("", answer(11));
	}

	@Test
	public void logoutStayingInTheGameAnswersEmpty() throws Exception {
		launch();
		Bridge.logout(12);
		assertEquals("", answer(12));
	}

	@Test
	public void roleDataIsSubmittedWithANumericZone() throws Exception {
		launch();
		Bridge.onLoginSuccessed("{\"roleId\":\"12\",\"roleName\":\"测试\",\"roleLevel\":\"1\",\"zoneId\":\"1258591\","
				+ "\"zoneName\":\"测试区\"}");
		idle();
		JSONObject data = SDK.extendData.get("loginGameRole");
		assertEquals("测试", data.getString("roleName"));
		// zoneId arrives as a string and is submitted as a Long.
		assertEquals(1258591L, data.get("zoneId"));
		assertEquals("测试区", data.getString("zoneName"));
	}

	@Test
	public void callsThisChannelDoesNotImplementOnlyLog() throws Exception {
		launch();
		Bridge.quickStart(13);
		Bridge.openBBS("http://127.0.0.1/bbs");
		Bridge.antiAddictionQuery("p", "g", 14);
		Bridge.realNameRegister("{}");
		Bridge.onPause();
		idle();
		// Only quickStart answers, and with nothing; antiAddictionQuery's handler 14 is never
		// called.
		assertEquals(Arrays.asList("function#13()", "release#13"), Cocos2dxLuaJavaBridge.CALLS);
		// Four of the calls log "Not implemented in this plugin", and onPause logs its own line.
		assertEquals(4, ShadowLog.getLogsForTag(PluginUC.TAG).stream()
				.filter(l -> l.msg.equals("Not implemented in this plugin")).count());
		assertTrue(ShadowLog.getLogsForTag(PluginUC.TAG).stream()
				.anyMatch(l -> l.msg.equals("pause not implemented in this plugin")));
	}

	@Test
	public void lookUpsAnswerTheChannelAndTheDevice() throws Exception {
		Main main = startMain(launch());
		assertEquals("uc", Bridge.platformTag());
		assertFalse(Bridge.isBaidu91() || Bridge.isQihu360() || Bridge.isTest());
		assertEquals("http://127.0.0.1:" + GameServer.PORT + GameServer.TOKEN_PATH, Bridge.metaData("TOKEN_SERVICE"));
		String uuid = Bridge.getHashedDeviceId();
		assertEquals(uuid, Bridge.getHashedDeviceId());
		// Main's id is the absolute hashCode of the Bridge's hashed id, written in decimal.
		assertEquals(String.valueOf(Math.abs(uuid.hashCode())), Main.getHashedDeviceId());
		assertTrue(TowerActivity.getWritablePath().startsWith(main.getFilesDir().getPath()));
	}

	@Test
	public void feedbackMailSendsAnIntentOrToastsWithoutAMailApp() throws Exception {
		Main main = startMain(launch());
		Main.sendEmail("gm@127.0.0.1", "标题", "内容");
		Intent send = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("gm@127.0.0.1", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("标题", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("内容", send.getStringExtra(Intent.EXTRA_TEXT));

		// Makes starting an activity that has no handler fail, as on a device without a mail app,
		// so sendEmail shows its toast instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Main.sendEmail("gm@127.0.0.1", "标题", "内容");
		assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lifecycleReachesThePluginAndLua() throws Exception {
		ActivityController<TowerActivity> controller = Robolectric.buildActivity(TowerActivity.class).setup();
		idle();
		// setup resumes TowerActivity, and the plugin logs that it does not handle resume.
		assertTrue(ShadowLog.getLogsForTag(PluginUC.TAG).stream()
				.anyMatch(l -> l.msg.equals("resume not implemented in this plugin")));
		TowerActivity tower = controller.get();
		// 20 is TRIM_MEMORY_UI_HIDDEN and gives no Lua call; 15, TRIM_MEMORY_RUNNING_CRITICAL, and
		// onLowMemory each call onLowMemory() in Lua.
		tower.onTrimMemory(20);
		assertEquals(0, Cocos2dxLuaJavaBridge.CALLS.size());
		tower.onTrimMemory(15);
		tower.onLowMemory();
		assertEquals(Arrays.asList("onLowMemory()", "onLowMemory()"), Cocos2dxLuaJavaBridge.CALLS);

		Bridge.login("dev-1", 7);
		answer(7);
		assertTrue(SDK.floatButtonShown);
		// Destroying TowerActivity hides the SDK float button that the login showed.
		controller.pause().stop().destroy();
		idle();
		assertFalse(SDK.floatButtonShown);

		Main main = startMain(launch());
		// Back on Main starts an intent with the home category.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}
}

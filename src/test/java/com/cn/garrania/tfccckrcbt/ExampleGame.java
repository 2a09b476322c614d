/*
 * Runs one whole first start from end to end and prints each step. It serves the sample site,
 * launches TowerActivity, lets the script open Main and accepts the resource update. It then hands
 * Main's result back and prints the Lua calls and the server's requests. The class does not extend
 * GameTest, so no reset runs; it only uses GameTest's static helpers.
 */
package com.cn.garrania.tfccckrcbt;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import com.cn.garrania.jallano.uc.R;
import com.cn.jallano.Main;
import com.garrania.plugin.Bridge;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.GameServer;

/**
 * Starts the game as a player meets it, against the stand-in server on the sample folder stubs/server/www:
 * mvn -B test -Dtest=ExampleGame
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
	@Test
	public void play() throws Exception {
		GameServer server = new GameServer(new File("stubs/server/www"));
		try {
			System.out.println("1. update server on 127.0.0.1:" + GameServer.PORT + ", serving stubs/server/www");
			TowerActivity tower = GameTest.launch();
			System.out.println("2. TowerActivity started, channel " + Bridge.platformTag() + " SDK ready");
			Main main = GameTest.startMain(tower);
			System.out.println("3. the script called Bridge.secondaryBoot(): the update screen is up");
			// The dialog comes from a background check, so the looper is run until its OK button
			// exists.
			GameTest.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok) != null);
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			System.out.println("4. server's resources are newer; the dialog asks: "
					+ ((TextView) dialog.getWindow().findViewById(R.id.btn_ok)).getText() + " / "
					+ ((TextView) dialog.getWindow().findViewById(R.id.btn_cancel)).getText());
			dialog.getWindow().findViewById(R.id.btn_ok).performClick();
			GameTest.waitFor(main::isFinishing);
			// Flushes the UI updates Main posted before it finished, so the label read next is
			// current.
			GameTest.idle();
			System.out.println("5. resources updated to version " + Bridge.getResVesion() + ", "
					+ ((TextView) main.findViewById(R.id.updating_label)).getText());
			GameTest.handBack(tower, main);
			System.out.println("6. Main answered " + shadowOf(main).getResultCode() + " (RESULT_OK), Lua called: "
					+ Cocos2dxLuaJavaBridge.CALLS);
			System.out.println("   server had: " + server.requests);
		} finally {
			// Stopping the server in finally frees the port even when a step fails.
			server.stop();
		}
	}
}

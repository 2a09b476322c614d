/*
 * Checks that when the site offers nothing newer than the installed game, Main finishes without
 * any click and TowerActivity then boots Lua with the writable path.
 */
package com.cn.garrania.tfccckrcbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cn.jallano.Main;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootTest extends GameTest {
	@Test
	public void upToDateGameBootsLuaWithTheWritablePath() throws Exception {
		writeSite(24, 1, "RES/src/version.lua", "return 1\n");
		TowerActivity tower = launch();
		Main main = startMain(tower);
		waitFor(main::isFinishing);
		handBack(tower, main);

		String path = TowerActivity.getWritablePath();
		assertEquals(TowerActivity.LUA_BOOT_FUNC + "(" + path + ")", lastLua());
		assertTrue(path.endsWith("/.update/RES/"));
		// The path ends in /.update/RES/, and the database is expected under a further RES folder
		// inside it.
		assertTrue(new File(path, "RES/ThreeKingdoms.db").isFile());
	}
}

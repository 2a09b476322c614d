/*
 * Unit tests of the update rules, run without the activities. ServerVersions picks an item by
 * target, resolution and tag and fills MyAlarm's statics. ResVersions reads a version and per-file
 * MD5s from a zip or from the bundled list. ClientVersion takes its first item, and Util hashes
 * text and files.
 */
package com.cn.jallano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cn.garrania.alarm.MyAlarm;
import com.garrania.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Creates files in the per-test temporary folder, which JUnit deletes afterwards.
	 */
	private File file(String name, String text) throws Exception {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	public void serverVersionsFindsTheItemMatchingTargetResolutionAndTag() throws Exception {
		ServerVersions sv = new ServerVersions();
		assertTrue(sv.loadFromFile(file("sv.xml", "<root>"
				+ "<item target='android' resolution='854*480' version='30' tag='s2' appurl='a2' resurl='r2'"
				+ " alarmDelayTime='5000' alarmListUrl='l'/>"
				+ "<item target='android' resolution='854*480' version='25' tag='s1' appurl='a1' resurl='r1'"
				+ " alarmDelayTime='7000' alarmListUrl='http://127.0.0.1/list'/></root>").getPath()));
		// All three keys must match; s1 picks the second item although the first has the same
		// target and resolution.
		ServerVersions.VersionItem vi = sv.findItem("android", "854*480", "s1");
		assertEquals(25, vi.version);
		assertEquals("r1", vi.ResUrl);
		assertEquals(30, sv.findItem("android", "854*480", "s2").version);
		assertNull(sv.findItem("ios", "854*480", "s1"));
		assertNull(sv.findItem("android", "1280*720", "s1"));
		assertNull(sv.findItem("android", "854*480", "s3"));
		// MyAlarm's statics hold the s1 item's alarm values, not the 5000 of the s2 item.
		assertEquals(7000, MyAlarm.DelayTimeSeed);
		assertEquals("http://127.0.0.1/list", MyAlarm.ALARM_LIST_URL);

		assertFalse(new ServerVersions().loadFromFile(new File(tmp.getRoot(), "missing.xml").getPath()));
		// A non-numeric version fails the whole load.
		assertFalse(new ServerVersions().loadFromFile(file("bad.xml", "<root><item version='x'/></root>").getPath()));
	}

	@Test
	public void resVersionsComeFromTheZipAndTheBundledList() throws Exception {
		File zip = new File(tmp.newFolder("res"), "resVersion.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("resVersion.xml"));
			// The tags here are r and f rather than the resVersion and file that GameTest writes,
			// yet the version and both entries still load.
			out.write("<r value='7'><f name='RES/a.lua' value='m1'/><f name='RES/b.png' value='m2'/></r>"
					.getBytes(StandardCharsets.UTF_8));
		}
		ResVersions rv = new ResVersions();
		assertTrue(rv.loadFromZip(zip.getPath()));
		assertEquals(7, rv.getVersion());
		assertEquals(2, rv.getMap().size());
		assertEquals("m2", rv.getValue("RES/b.png"));

		ResVersions bundled = new ResVersions();
		// The bundled list at Config.RESOURCE_VERSION_SAVE_PATH is at version 1.
		assertTrue(bundled.loadFromFile(Config.RESOURCE_VERSION_SAVE_PATH, true));
		assertEquals(1, bundled.getVersion());

		assertFalse(new ResVersions().loadFromZip(new File(tmp.getRoot(), "none.zip").getPath()));
	}

	@Test
	public void clientVersionReadsTheFirstItemAndFailsOnBadXml() {
		ClientVersion cv = new ClientVersion();
		// Only the first item is read; the second item, with version 1, is ignored.
		assertTrue(cv.loadFromFile(new ByteArrayInputStream(("<root><item target='android' resolution='1280*720'"
				+ " version='26' tag='s2' url='http://127.0.0.1:1'/><item version='1'/></root>")
				.getBytes(StandardCharsets.UTF_8))));
		assertEquals("1280*720", cv.getResolution());
		assertEquals(26, cv.getVersion());
		assertEquals("s2", cv.getTag());
		assertEquals("http://127.0.0.1:1", cv.getUrlRoot());
		// An unclosed root fails the load.
		assertFalse(new ClientVersion().loadFromFile(new ByteArrayInputStream("<root>".getBytes())));
	}

	@Test
	public void md5OfTextAndFilesAndNullForAnUnreadableFile() throws Exception {
		// The text digest is checked against a fixed 32-digit hex value, and the file digest must
		// equal the text digest of the same bytes.
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", Util.getMD5(""));
		assertEquals(Util.getMD5("return 2\n"), Util.getMD5FilePath(file("v.lua", "return 2\n").getPath()));
		assertNull(Util.getMD5FilePath(new File(tmp.getRoot(), "gone.lua").getPath()));
	}
}

/*
 * Logging and MD5 helpers: text is hashed as its UTF-8 bytes and files are hashed by streaming.
 * toHex renders both digests as 32 lowercase hex digits.
 */
package com.garrania;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Util {
	/** 测试服：为true时读取test目录下的版本文件 */
	public static final boolean isTest = false;

	public static void logI(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static String getMD5(String s) {
		MessageDigest md = md5();
		return toHex(md.digest(s.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * 文件的MD5，读取失败时返回null
	 */
	public static String getMD5FilePath(String path) {
		MessageDigest md = md5();
		try (InputStream in = new FileInputStream(path)) {
			byte[] buffer = new byte[8192];
			int len;
			// An empty file gives the digest of no bytes.
			while ((len = in.read(buffer)) > 0) {
				md.update(buffer, 0, len);
			}
		} catch (IOException e) {
			return null;
		}
		return toHex(md.digest());
	}

	private static MessageDigest md5() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is not expected to happen; it is
			// rethrown unchecked so callers need no catch.
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// b & 0xff turns the signed byte into 0..255, so -1 becomes 255 and prints "ff"; %02x
			// pads 10 to "0a".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}

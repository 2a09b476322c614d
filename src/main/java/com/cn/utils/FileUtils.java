/*
 * Small path and file helpers over java.io.File: splitting a path, unpacking a zip into a folder,
 * recursive delete and rename. Each reports failure through its return value instead of throwing.
 */
package com.cn.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {
	/** 文件所在的目录 */
	public static String getFilePath(String path) {
		// Returns null when the path has no parent, as for "a.txt"; "x/y/a.txt" gives "x/y".
		return new File(path).getParent();
	}

	public static String getFileName(String path) {
		return new File(path).getName();
	}

	/**
	 * 解压zip到目录folder，成功返回true
	 */
	public static boolean unzip(String zip, String folder) {
		File root = new File(folder);
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File out = new File(root, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				// A file entry can come before the entry for its folder, so the parent folders are
				// made here too.
				out.getParentFile().mkdirs();
				try (OutputStream os = new FileOutputStream(out)) {
					int len;
					// read stops at the end of the current entry, not at the end of the whole
					// archive.
					while ((len = in.read(buffer)) > 0) {
						os.write(buffer, 0, len);
					}
				}
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			// Files already written before the failure are left in place.
			return false;
		}
	}

	public static boolean deleteFile(String path) {
		return deleteFile(new File(path));
	}

	/** 删除文件，目录连同其内容 */
	public static boolean deleteFile(File file) {
		// This is null for a plain file or a missing path, which is where the recursion ends.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		// Only this result is returned; a child that could not be deleted leaves its folder
		// non-empty, so this delete then fails too.
		return file.delete();
	}

	public static boolean renameFile(String from, String to) {
		return new File(from).renameTo(new File(to));
	}
}

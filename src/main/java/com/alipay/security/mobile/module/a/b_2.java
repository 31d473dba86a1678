/*
 * Reads a whole file under a directory into a UTF-8 string, sizing the buffer from the file's
 * length; any exception, such as a missing file, gives an empty string.
 */
package com.alipay.security.mobile.module.a;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * 日志文件读取
 */
public final class b_2 {
	/**
	 * @return 文件内容，读取失败时为空字符串
	 */
	public static String a(String dir, String fileName) {
		try {
			File file = new File(dir, fileName);
			byte[] data = new byte[(int) file.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			try {
				in.readFully(data);
			} finally {
				in.close();
			}
			return new String(data, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}

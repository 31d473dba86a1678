/*
 * Clears a log directory whose file names sort by date, and first sends one log to httpRequest
 * wrapped in JSON. a() starts a new thread and returns at once. The synchronized b() sorts the
 * names and deletes all older files, keeping today's log and any log that failed to send.
 */
package com.alipay.security.mobile.module.c;

import com.alipay.security.mobile.module.a.b_2;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * 日志清理模块
 * ID日志
 */
public final class b {
	private File logDir = null;
	private com.alipay.security.mobile.module.http.v2.a httpRequest = null;

	/**
	 * 构造函数
	 * @param dir 日志目录
	 * @param httpRequest 发送数据的请求实例
	 */
	public b(String dir, com.alipay.security.mobile.module.http.v2.a httpRequest) {
		logDir = new File(dir);
		this.httpRequest = httpRequest;
	}

	/**
	 * Puts the text under "error"; if put throws, the empty string is sent instead.
	 */
	private static String toIdLogJson(String log) {
		JSONObject json = new JSONObject();
		try {
			json.put("type", "id");
			json.put("error", log);
		} catch (Exception e) {
			return "";
		}
		return json.toString();
	}
    /**
     * 开始进行清理
     */
	final synchronized void b() {
		if (logDir == null) {
			return;
		}
		if ((!logDir.exists()) || (!logDir.isDirectory()) || (logDir.list().length == 0)) {
			return;
		}
		List<String> logs = new ArrayList<String>();
		String[] logPaths = logDir.list();
		for (String path : logPaths) {
			logs.add(path);
		}
		Collections.sort(logs);
		String latestLog = logs.get(logs.size() - 1);
		int recycleNum = logs.size();
		Date date = Calendar.getInstance().getTime();
		String latestLogName = new SimpleDateFormat("yyyyMMdd").format(date) + ".log";
		// The kept files are always at the tail of the sorted list. Example: with three names
		// where the newest is today's, recycleNum drops from 3 to 2, then to 1 if sending the
		// middle one fails, so only the first file is deleted.
		if (latestLog.equals(latestLogName)) {
			if (logs.size() < 2) {
				return;
			}
			String lastLog = logs.get(logs.size() - 2);
			recycleNum--;
			if (!this.httpRequest.a(toIdLogJson(b_2.a(logDir.getAbsolutePath(), lastLog)))) {
				recycleNum--;
			}
		} else if (!this.httpRequest.a(toIdLogJson(b_2.a(logDir.getAbsolutePath(), latestLog)))) {
			recycleNum--;
		}
		for (int i = 0; i < recycleNum; i++) {
			String logName = logs.get(i);
			new File(logDir, logName).delete();
		}
	}
    /**
     * 放到另外线程中执行清理
     */
	public final void a() {
		new Thread(new c(this)).start();
	}
}

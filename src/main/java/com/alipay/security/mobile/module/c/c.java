/*
 * Holds one b and calls its b() cleanup when run.
 */
package com.alipay.security.mobile.module.c;

/**
 * 在另外线程中执行 b 的清理
 */
final class c implements Runnable {
	private final b cleaner;

	c(b cleaner) {
		this.cleaner = cleaner;
	}

	public final void run() {
		cleaner.b();
	}
}

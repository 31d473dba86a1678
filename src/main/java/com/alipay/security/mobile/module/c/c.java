package com.alipay.security.mobile.module.c;

/**
 * 在另外线程中执行 b 的清理
 */
final class c implements Runnable {
	private final b a;

	c(b cleaner) {
		a = cleaner;
	}

	public final void run() {
		a.b();
	}
}

package com.alipay.security.mobile.module.http.v2;

/**
 * 发送数据的请求，由调用方实现
 */
public interface a {
	/**
	 * @return 发送成功时为 true
	 */
	boolean a(String data);
}

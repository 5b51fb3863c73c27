package com.megvii.meglive_sdk.callback;

/**
 * sdk初始化回调接口
 */
public interface LivenessCallback {

	/**
	 * 初始化失败
	 */
	void onError(String licenseId, int code, String message);

	/**
	 * 开始初始化
	 */
	void onStart();
}

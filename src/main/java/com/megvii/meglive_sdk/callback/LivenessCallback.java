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
	 * 开始初始化 (not onStart: an Activity that implements this would override its own onStart)
	 */
	void onInitStart();
}

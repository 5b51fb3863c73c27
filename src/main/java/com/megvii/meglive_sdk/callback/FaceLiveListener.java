package com.megvii.meglive_sdk.callback;

/**
 * 活体检测结果回调接口
 */
public interface FaceLiveListener {

	/**
	 * 检测结束: code 1000 is success and data carries the encoded result; other codes are errors
	 */
	void onDetectFinish(String token, int code, String message, String data);
}

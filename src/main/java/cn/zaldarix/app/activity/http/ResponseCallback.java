/*
 * Callback pair: onResult gets a text result, onData an error code with raw bytes.
 */
package cn.zaldarix.app.activity.http;

public interface ResponseCallback {
    public void onResult(String result);
    public void onData(int errorCode, byte[] bytes);
}

/*
 * Declares three requests; each takes a parameter map and reports its outcome through a
 * ResponseCallback.
 */
package cn.zaldarix.app.api;

import cn.zaldarix.app.activity.http.ResponseCallback;

import java.util.Map;

public interface RemoteApi {

    void requestFirst(Map<String, String> param, ResponseCallback responseCallback);

    void requestSecond(Map<String, String> param, ResponseCallback responseCallback);

    void requestThird(Map<String, String> param, ResponseCallback responseCallback);

}

/*
 * Implements RemoteApi by forwarding each call's parameter map and callback to HttpClient.request.
 * Every call uses the application context and one fixed ApiUrls endpoint per method, so callers
 * need no Context of their own.
 */
package cn.zaldarix.app.api.impl;

import cn.zaldarix.app.ApiUrls;
import cn.zaldarix.app.MyApplication;
import cn.zaldarix.app.api.RemoteApi;
import cn.zaldarix.app.net.HttpClient;
import cn.zaldarix.app.activity.http.ResponseCallback;

import java.util.Map;

public class RemoteApiImpl implements RemoteApi {
    @Override
    public void requestFirst(Map<String, String> param, ResponseCallback responseCallback) {
        HttpClient.request(MyApplication.getAppContext(), ApiUrls.REQUEST_FIRST, param, responseCallback);
    }

    @Override
    public void requestSecond(Map<String, String> param, ResponseCallback responseCallback) {
        HttpClient.request(MyApplication.getAppContext(), ApiUrls.REQUEST_SECOND, param, responseCallback);
    }

    @Override
    public void requestThird(Map<String, String> param, ResponseCallback responseCallback) {
        HttpClient.request(MyApplication.getAppContext(), ApiUrls.REQUEST_THIRD, param, responseCallback);
    }
}

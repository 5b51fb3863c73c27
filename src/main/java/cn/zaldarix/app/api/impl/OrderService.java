/*
 * Sends order and car requests through HttpClient.request, each to one fixed ApiUrls endpoint,
 * with the result delivered to the given callback. Most methods build a fresh HashMap from their
 * arguments before sending it.
 */
package cn.zaldarix.app.api.impl;

import android.content.Context;

import cn.zaldarix.app.ApiUrls;
import cn.zaldarix.app.net.HttpClient;
import cn.zaldarix.app.activity.http.ResponseCallback;

import java.util.HashMap;
import java.util.Map;

public class OrderService {

    public void requestOrderDetail(Context context, String orderId, ResponseCallback callback) {
        Map<String, String> param = new HashMap<>();
        param.put("orderId", orderId);
        HttpClient.request(context, ApiUrls.ORDER_DETAIL, param, callback);
    }

    public void requestCurrentOrder(Context context, ResponseCallback callback) {
        // No parameters are sent, so null is passed in place of a map.
        HttpClient.request(context, ApiUrls.CURRENT_ORDER, null, callback);
    }
    public void requestOrderTypeOne(Context context, String id, ResponseCallback callback) {
        Map<String, String> params = new HashMap<>();
        // The type is fixed at "1" here; only the order id varies.
        params.put("type", "1");
        params.put("orderId", id);
        HttpClient.request(context, ApiUrls.ORDER_TYPE, params, callback);
    }
    public void requestOrderRecord(Context context, String id, ResponseCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("orderId", id);
        HttpClient.request(context, ApiUrls.ORDER_RECORD, params, callback);
    }

    public void requestOrderWithParams(Context context, Map<String, String> params, ResponseCallback callback) {
        // The caller's map is passed on unchanged, so the caller decides every key sent.
        HttpClient.request(context, ApiUrls.ORDER_QUERY, params, callback);
    }

    public void requestCarDetail(Context context, String carId, ResponseCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("carId", carId);
        HttpClient.request(context, ApiUrls.CAR_DETAIL, params, callback);
    }
}

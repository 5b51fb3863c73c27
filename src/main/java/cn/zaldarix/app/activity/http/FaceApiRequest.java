/*
 * Builds the face API's multipart forms and sends them through the shared Volley queue. Both post
 * overloads fill a MultipartEntity field by field, skipping null values, and hand it to send. send
 * wraps the entity in a MultipartRequest and maps the outcome onto a ResponseCallback. Unlike
 * HttpClient, the body of a successful answer is passed on raw, without any code check.
 */
package cn.zaldarix.app.activity.http;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * The face API's two calls, each a multipart form: the biz token that starts a liveness check,
 * and the verify of the check's result data. The answer goes to onResult, an HTTP error to
 * onData with its status code and body.
 */
public class FaceApiRequest {
    private static FaceApiRequest instance;

    /**
     * Created lazily under the class lock, so concurrent first calls share one instance; the
     * instance holds no state.
     */
    public static synchronized FaceApiRequest getInstance() {
        if (instance == null) {
            instance = new FaceApiRequest();
        }
        return instance;
    }

    /** Asks for a biz token; the image, if any, is the reference face. */
    public void post(Context context, String url, String sign, String signVersion, String livenessType,
                     int comparisonType, String idcardName, String idcardNumber, String uuid, byte[] image,
                     ResponseCallback callback) {
        MultipartEntity entity = new MultipartEntity();
        addText(entity, "sign", sign);
        addText(entity, "sign_version", signVersion);
        addText(entity, "liveness_type", livenessType);
        // The comparison type is always sent, as decimal text, since an int cannot be left out the
        // way a null string is.
        addText(entity, "comparison_type", String.valueOf(comparisonType));
        addText(entity, "idcard_name", idcardName);
        addText(entity, "idcard_number", idcardNumber);
        addText(entity, "uuid", uuid);
        // Without an image the form carries no reference-face part at all, rather than an empty
        // one.
        if (image != null) {
            entity.addBinaryPart("image_ref1", image);
        }
        send(context, url, entity, callback);
    }

    /** Sends the liveness result data of the biz token to be verified. */
    public void post(Context context, String url, String sign, String signVersion, String bizToken, byte[] data,
                     ResponseCallback callback) {
        MultipartEntity entity = new MultipartEntity();
        addText(entity, "sign", sign);
        addText(entity, "sign_version", signVersion);
        addText(entity, "biz_token", bizToken);
        if (data != null) {
            entity.addBinaryPart("meglive_data", data);
        }
        send(context, url, entity, callback);
    }

    /** A missing value is left out of the form. */
    private static void addText(MultipartEntity entity, String key, String value) {
        if (value != null) {
            entity.addTextPart(key, value);
        }
    }

    private static void send(Context context, String url, MultipartEntity entity, final ResponseCallback callback) {
        MultipartRequest request = new MultipartRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                callback.onResult(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse response = error.networkResponse;
                // An error with no HTTP answer, such as a timeout, reaches onData as code -1 with
                // an empty body. Otherwise the server's status and raw bytes pass through; a 400
                // answer gives 400 and its body bytes.
                callback.onData(response == null ? -1 : response.statusCode,
                        response == null ? new byte[0] : response.data);
            }
        });
        request.setEntity(entity);
        // The request is queued and the method returns at once; the callback runs later, when the
        // queue delivers the outcome.
        RequestManager.getInstance(context).addToRequestQueue(request);
    }
}

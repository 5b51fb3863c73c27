/*
 * Sends the app's requests through the shared Volley queue and sorts every answer by its envelope.
 * Form posts and GETs go through send as string requests, and uploads through uploadFiles as
 * multipart requests. Both end in answerListener, which hands the body to dispatch, or in
 * errorListener, which passes transport failures straight to onError. The ResponseCallback
 * overload and upload adapt the four-way RequestCallback to their narrower callbacks.
 */
package cn.zaldarix.app.net;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import cn.zaldarix.app.activity.http.MultipartEntity;
import cn.zaldarix.app.activity.http.MultipartRequest;
import cn.zaldarix.app.activity.http.RequestManager;
import cn.zaldarix.app.activity.http.ResponseCallback;

/**
 * The app's one client of its server. Every answer is a JSON object with "code", "message" and
 * "data": code 200 hands the data on, code 300 carries a message to show, any other code is a
 * refusal with its message.
 */
public class HttpClient {
    public static final String CODE_SUCCESS = "200";
    public static final String CODE_MESSAGE = "300";

    /** Posts the parameters as a form. */
    public static void request(Context context, String url, Map<String, String> params, RequestCallback callback) {
        send(context, Request.Method.POST, url, params, callback);
    }

    /** Posts the parameters as a form; data goes to onResult, a refusal or an HTTP error to onData. */
    public static void request(Context context, String url, Map<String, String> params, final ResponseCallback callback) {
        send(context, Request.Method.POST, url, params, new RequestCallback() {
            @Override
            public void onSuccess(String data) {
                callback.onResult(data);
            }

            @Override
            public void onFailure(String code, String info) {
                // The code arrives as text in the answer. One that is not a number, or is missing,
                // becomes -1: "E1" gives -1 and "401" gives 401.
                int errorCode;
                try {
                    errorCode = Integer.parseInt(code);
                } catch (NumberFormatException e) {
                    errorCode = -1;
                }
                callback.onData(errorCode, info == null ? new byte[0] : info.getBytes());
            }

            @Override
            public void onMessage(String info) {
                // A code-300 message arrives through onResult, the same path as data, so this
                // callback cannot tell the two apart.
                callback.onResult(info);
            }

            @Override
            public void onError(VolleyError error) {
                // No networkResponse means there was no HTTP answer, or dispatch could not read
                // the body. Both reach onData as -1 with an empty body.
                boolean answered = error.networkResponse != null;
                callback.onData(answered ? error.networkResponse.statusCode : -1,
                        answered ? error.networkResponse.data : new byte[0]);
            }
        });
    }

    /** Sends the parameters in the query string. */
    public static void get(Context context, String url, Map<String, String> params, RequestCallback callback) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Uri.Builder encodes each key and value, so the caller need not escape the
                // parameters.
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        // No form body is passed for a GET; the parameters travel in the URL only.
        send(context, Request.Method.GET, builder.build().toString(), null, callback);
    }

    /** Posts the values as a multipart body: files as binary parts, the rest as text parts. */
    public static void upload(Context context, String url, Map<String, Object> params, final UploadCallback callback) {
        uploadFiles(context, url, params, new RequestCallback() {
            @Override
            public void onSuccess(String data) {
                callback.onSuccess(data);
            }

            @Override
            public void onFailure(String code, String info) {
                callback.onFailure(info);
            }

            @Override
            public void onMessage(String info) {
                // For uploads, a code-300 message counts as a failure.
                callback.onFailure(info);
            }

            @Override
            public void onError(VolleyError error) {
                callback.onError(error);
            }
        });
    }

    /** As upload; a value may also be an array of files, whose null slots are skipped. */
    public static void uploadFiles(Context context, String url, Map<String, Object> params, final RequestCallback callback) {
        // Every file is read fully into memory before the request is built.
        MultipartEntity entity = new MultipartEntity();
        try {
            if (params != null) {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    Object value = entry.getValue();
                    if (value instanceof File[]) {
                        // Each non-null file of an array becomes its own part under the same key.
                        for (File file : (File[]) value) {
                            if (file != null) {
                                entity.addBinaryPart(entry.getKey(), Files.readAllBytes(file.toPath()));
                            }
                        }
                    } else if (value instanceof File) {
                        entity.addBinaryPart(entry.getKey(), Files.readAllBytes(((File) value).toPath()));
                    } else if (value != null) {
                        // Null values are left out. Any other value is sent as its String.valueOf
                        // text, so 3 is sent as "3".
                        entity.addTextPart(entry.getKey(), String.valueOf(value));
                    }
                }
            }
        } catch (IOException e) {
            // A file that cannot be read stops the upload before anything is sent. onError then
            // runs at once on the calling thread, not later from the queue.
            callback.onError(new VolleyError(e));
            return;
        }
        MultipartRequest request = new MultipartRequest(url, answerListener(callback), errorListener(callback));
        request.setEntity(entity);
        RequestManager.getInstance(context).addToRequestQueue(request);
    }

    private static void send(Context context, int method, String url, final Map<String, String> params,
                             final RequestCallback callback) {
        StringRequest request = new StringRequest(method, url, answerListener(callback), errorListener(callback)) {
            @Override
            protected Map<String, String> getParams() {
                // Volley sends these as the form body of a POST; null means no body.
                return params;
            }
        };
        RequestManager.getInstance(context).addToRequestQueue(request);
    }

    private static Response.Listener<String> answerListener(final RequestCallback callback) {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dispatch(response, callback);
            }
        };
    }

    private static Response.ErrorListener errorListener(final RequestCallback callback) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error);
            }
        };
    }

    /** Reads the server's answer and calls the one callback method it calls for. */
    static void dispatch(String response, RequestCallback callback) {
        JSONObject answer;
        try {
            // An answer that is not a JSON object ends in onError, not onFailure, so callers see
            // it as a transport error.
            answer = new JSONObject(response);
        } catch (Exception e) {
            callback.onError(new VolleyError("not an answer: " + response));
            return;
        }
        // optString turns a numeric code into its text, so 200 and "200" both count as success. A
        // missing code matches neither constant and ends in onFailure.
        String code = answer.optString("code");
        String message = answer.optString("message");
        if (CODE_SUCCESS.equals(code)) {
            Object data = answer.opt("data");
            // Missing or JSON-null data gives "". An object or array gives its JSON text:
            // {"code":"200","data":{"id":7}} passes on {"id":7}.
            callback.onSuccess(data == null || data == JSONObject.NULL ? "" : data.toString());
        } else if (CODE_MESSAGE.equals(code)) {
            callback.onMessage(message);
        } else {
            callback.onFailure(code, message);
        }
    }
}

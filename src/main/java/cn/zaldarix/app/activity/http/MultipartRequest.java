/*
 * Volley POST request whose body comes from a MultipartEntity. setEntity must be called before the
 * request is queued, since the body and content type both read entity. The response bytes are
 * decoded to a String with the charset from the response headers and handed to the listener.
 */
package cn.zaldarix.app.activity.http;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * 该类用于构建上传Post请求
 */
public class MultipartRequest extends Request<String> {
    /**
     * Receives the decoded body; may be null, in which case responses are dropped.
     */
    private final Response.Listener<String> listener;
    /**
     * Post消息体
     */
    private MultipartEntity entity;
    /**
     * 请求头
     */
    private Map<String, String> headers = new HashMap<String, String>();

    public void setEntity(MultipartEntity entity) {
        this.entity = entity;
    }

    @Override
    protected void deliverResponse(String response) {
        // Runs once Volley has parsed the response in parseNetworkResponse.
        this.notifySuccess(response);
    }

    public MultipartRequest(String url, Response.Listener<String> listener,
                            Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.listener = listener;
    }

    @Override
    public String getBodyContentType() {
        // Carries the entity's boundary, which the server needs to split the parts.
        return entity.getContentType().getValue();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Returns the field map itself, so entries a caller puts into it are sent.
        return headers;
    }

    // 获取POST消息数据
    @Override
    public byte[] getBody() {
        // entity.writeTo also appends the closing boundary to the entity's buffer on each call.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            entity.writeTo(bos);
        } catch (IOException e) {
            Log.e("", "IOException writing to ByteArrayOutputStream");
        }
        return bos.toByteArray();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed = null;
        try {
            // Uses the charset named in the Content-Type header; if that charset is unsupported,
            // the platform default is used.
            parsed = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        // Cache entries follow the response's own cache headers.
        return Response.success(parsed,
                HttpHeaderParser.parseCacheHeaders(response));
    }

    protected void notifySuccess(String value) {
        if (listener != null)
            listener.onResponse(value);
    }
}

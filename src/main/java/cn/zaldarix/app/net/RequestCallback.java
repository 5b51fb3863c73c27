/*
 * Empty-bodied callbacks for a server request, so a subclass overrides only the outcomes it
 * handles and the rest do nothing.
 */
package cn.zaldarix.app.net;

import com.android.volley.VolleyError;

/**
 * The answer of the app's server: data on success, code and message on a refusal, a plain
 * message to show, or the network error.
 */
public abstract class RequestCallback {
    public void onSuccess(String data) {
    }

    public void onFailure(String code, String info) {
    }

    public void onError(VolleyError error) {
    }

    public void onMessage(String info) {
    }
}

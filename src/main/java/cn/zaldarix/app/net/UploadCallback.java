/*
 * Empty-bodied upload callbacks, so a subclass overrides only the outcomes it handles and the
 * others do nothing.
 */
package cn.zaldarix.app.net;

import com.android.volley.VolleyError;

/** The answer to an upload: data on success, the message on a refusal, or the network error. */
public abstract class UploadCallback {
    public void onSuccess(String data) {
    }

    public void onFailure(String info) {
    }

    public void onError(VolleyError error) {
    }
}

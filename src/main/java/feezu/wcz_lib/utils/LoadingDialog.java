/*
 * Wraps a ProgressDialog that shows a message. dismiss does nothing when the dialog is not
 * showing, so it can be called more than once.
 */
package feezu.wcz_lib.utils;

import android.app.ProgressDialog;
import android.content.Context;

/** A spinner with a message while a request runs. */
public class LoadingDialog {
    private final ProgressDialog dialog;

    public LoadingDialog(Context context) {
        // Uses an empty message.
        this(context, "");
    }

    public LoadingDialog(Context context, String message) {
        dialog = new ProgressDialog(context);
        dialog.setMessage(message);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
    }
}

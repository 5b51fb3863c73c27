/*
 * Wraps an AlertDialog that init builds once from the title, content view, current button texts
 * and cancelable flag. The order of calls matters: setButtonTexts is optional and goes before
 * init, and init must come before show or dismiss, since both use the dialog field that init
 * assigns.
 */
package cn.zaldarix.app.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/** A dialog with a title, a content view, and a confirm and a cancel button. */
public class ConfirmDialog {
    /**
     * Whether the back key can close the dialog; a dialog closed that way calls neither callback.
     */
    private final Context context;
    private final boolean cancelable;
    private String confirmText;
    private String cancelText;
    private AlertDialog dialog;

    public interface ConfirmCallback {
        void onConfirm();
    }

    public interface CancelCallback {
        void onCancel();
    }

    public ConfirmDialog(Context context, boolean cancelable) {
        this.context = context;
        this.cancelable = cancelable;
        // The platform's OK and Cancel strings apply until setButtonTexts replaces them.
        this.confirmText = context.getString(android.R.string.ok);
        this.cancelText = context.getString(android.R.string.cancel);
    }

    /**
     * Takes effect only at the next init; a dialog already built keeps its texts.
     */
    public void setButtonTexts(String confirm, String cancel) {
        confirmText = confirm;
        cancelText = cancel;
    }

    public void init(String title, View content, final ConfirmCallback confirm, final CancelCallback cancel) {
        // Each button runs its callback, and the AlertDialog then closes itself, so callbacks need
        // not call dismiss.
        dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(content)
                .setCancelable(cancelable)
                .setPositiveButton(confirmText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        confirm.onConfirm();
                    }
                })
                .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        cancel.onCancel();
                    }
                })
                .create();
    }

    public void show() {
        dialog.show();
    }

    /**
     * The isShowing check makes a call on a hidden dialog do nothing.
     */
    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}

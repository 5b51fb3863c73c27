/*
 * A full-width dialog at the bottom of the screen, built from the popup_menu layout, with three
 * items. The first and second items close the menu and then report a camera or album choice; the
 * third only closes it. Every close, whether by an item or otherwise, ends in the listener's
 * onDismiss, so setMenuListener must be called before the menu is shown.
 */
package cn.zaldarix.app.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import cn.zaldarix.app.R;

/** A menu at the bottom of the screen with two picture sources and a cancel item. */
public class PopupMenu {
    private final Dialog dialog;
    private MenuListener listener;

    public interface MenuListener {
        void onCameraClick(View view);

        void onAlbumClick(View view);

        void onDismiss();
    }

    public PopupMenu(Activity activity) {
        dialog = new Dialog(activity, R.style.time_dialog2);
        dialog.setContentView(R.layout.popup_menu);
        // Set after setContentView, so the window spans the screen width, fits its content height
        // and sits at the bottom.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.findViewById(R.id.tv_menu_first).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing here means the listener also gets onDismiss after the choice, so
                // onDismiss alone does not mean the menu was cancelled.
                dialog.dismiss();
                listener.onCameraClick(v);
            }
        });
        dialog.findViewById(R.id.tv_menu_second).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onAlbumClick(v);
            }
        });
        dialog.findViewById(R.id.tv_menu_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Fires for every way the dialog closes, including the back key and all three items.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                listener.onDismiss();
            }
        });
    }

    public void setMenuListener(MenuListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        dialog.show();
    }
}

/*
 * Callback for a tapped list row, given the row's view and its adapter position.
 */
package cn.zaldarix.app.adapter;

import android.view.View;

/** Told which row of a list was tapped. */
public interface OnItemClickListener {
    void onItemClick(View view, int position);
}

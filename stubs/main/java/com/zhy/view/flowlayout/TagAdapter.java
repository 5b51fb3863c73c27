package com.zhy.view.flowlayout;

import android.view.View;

/**
 * Stand-in for the flow-layout library's adapter (not served by any registry here): the tags to
 * show and the view of each; notifyDataChanged() makes the layout show them anew.
 */
public abstract class TagAdapter<T> {
    private final T[] datas;
    private Runnable onChanged;

    /**
     * Only an array is accepted here; the library's TagAdapter also takes a List.
     */
    public TagAdapter(T[] datas) {
        this.datas = datas;
    }

    public int getCount() {
        return datas.length;
    }

    public T getItem(int position) {
        return datas[position];
    }

    public abstract View getView(FlowLayout parent, int position, T t);

    public void notifyDataChanged() {
        if (onChanged != null) {
            onChanged.run();
        }
    }

    void setOnChanged(Runnable onChanged) {
        this.onChanged = onChanged;
    }
}

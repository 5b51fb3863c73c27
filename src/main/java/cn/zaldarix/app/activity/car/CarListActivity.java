/*
 * Lists the cars handed over as a JSON array in the intent and reports the tapped one back to the
 * caller. initWidget builds the adapter and the list before initData parses the extra into the
 * adapter's own list, so the adapter must exist first. The tap handler then reads that same list
 * by position.
 */
package cn.zaldarix.app.activity.car;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

import cn.zaldarix.app.R;
import cn.zaldarix.app.adapter.CarListAdapter;
import cn.zaldarix.app.adapter.OnItemClickListener;
import cn.zaldarix.app.bean.DivideCarBean;
import cn.zaldarix.app.manager.BaseActivity;
import cn.zaldarix.app.tools.ToolbarUtil;
import feezu.wcz_lib.utils.JsonUtil;
import feezu.wcz_lib.utils.ToastUtil;

/**
 * Shows the cars of the "cars" extra (a JSON array) with CarListAdapter; all of them are given, so
 * the footer says there are no more. A tap on a car reports its position as the result ("position")
 * and shows the car's name. The "filterKey" extra is the adapter's filter key.
 */
public class CarListActivity extends BaseActivity implements OnItemClickListener {
    private CarListAdapter adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_car_list;
    }

    @Override
    public void initWidget() {
        ToolbarUtil.setup(this, (Toolbar) findView(R.id.toolbar), R.string.car_list_title);
        String filterKey = getIntent().getStringExtra("filterKey");
        // A missing filter key becomes an empty string, so the adapter never receives null.
        adapter = new CarListAdapter(this, this, filterKey == null ? "" : filterKey) {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder holder = super.onCreateViewHolder(parent, viewType);
                // When a holder of view type 1 is created, showNoMore is called on the adapter,
                // since no further page is ever fetched after the extra's cars.
                if (viewType == 1) {
                    showNoMore();
                }
                return holder;
            }
        };
        RecyclerView list = (RecyclerView) findView(R.id.rv_cars);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
    }

    @Override
    public void initData() {
        DivideCarBean[] cars = JsonUtil.fromJson(getIntent().getStringExtra("cars"), DivideCarBean[].class);
        // When the parse gives null the list is left empty and no refresh is made.
        if (cars != null) {
            adapter.getCarList().addAll(Arrays.asList(cars));
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // The result is set but the screen stays open, so a later tap replaces it and the caller
        // receives the last one. The toast number is one-based: position 0 shows "1. " followed by
        // the car's name.
        setResult(RESULT_OK, new Intent().putExtra("position", position));
        ToastUtil.show(this, (position + 1) + ". " + adapter.getCarList().get(position).carName);
    }
}

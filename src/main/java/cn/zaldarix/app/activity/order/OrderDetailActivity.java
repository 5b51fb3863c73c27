/*
 * Fetches one order and shows its number and status. The same loader serves the launch intent and
 * any String posted on the default EventBus, so a later post reloads the screen with another
 * order. The callback writes into text views found in initWidget, which BaseActivity runs before
 * initData.
 */
package cn.zaldarix.app.activity.order;

import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.json.JSONObject;

import cn.zaldarix.app.R;
import cn.zaldarix.app.activity.http.ResponseCallback;
import cn.zaldarix.app.api.impl.OrderService;
import cn.zaldarix.app.manager.BaseActivity;
import cn.zaldarix.app.tools.ToolbarUtil;
import de.greenrobot.event.EventBus;

/** Shows the order of the "orderId" extra, or of an order id posted on EventBus. */
public class OrderDetailActivity extends BaseActivity {
    private TextView orderNumberText;
    private TextView orderStatusText;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_order_detail;
    }

    @Override
    public void initWidget() {
        ToolbarUtil.setup(this, (Toolbar) findView(R.id.toolbar), R.string.order_detail);
        orderNumberText = (TextView) findView(R.id.tv_order_number);
        orderStatusText = (TextView) findView(R.id.tv_order_status);
        // Registered here and undone in onDestroy; while the screen lives, any String event
        // reaches onEventMainThread.
        EventBus.getDefault().register(this);
    }

    @Override
    public void initData() {
        onEventMainThread(getIntent().getStringExtra("orderId"));
    }

    public void onEventMainThread(String orderId) {
        new OrderService().requestOrderDetail(this, orderId, new ResponseCallback() {
            @Override
            public void onResult(String result) {
                JSONObject order = null;
                try {
                    order = new JSONObject(result);
                } catch (Exception e) {
                    // An answer that is not a JSON object takes the error path with code -1 and no
                    // body, which clears both fields.
                    onData(-1, new byte[0]);
                    return;
                }
                orderNumberText.setText(order.optString("orderNumber"));
                orderStatusText.setText(order.optString("status"));
            }

            @Override
            public void onData(int errorCode, byte[] bytes) {
                orderNumberText.setText("");
                // The error body is shown in the status field as text, decoded with the platform's
                // default charset.
                orderStatusText.setText(new String(bytes));
            }
        });
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}

/*
 * Shows the details of one refund. initWidget shows a loading dialog, reads orderId and refundId
 * from the launching intent, binds the toolbar and list, then posts both ids to the refund-detail
 * endpoint. A successful reply inflates a header with the total, car name and order number,
 * attaches the adapter, copies the returned refund entries into the shared details list and
 * dismisses the dialog; failure and error only dismiss it. The anonymous adapter draws each entry
 * with one of two layouts chosen by account type. Tapping the header's order row opens the order
 * detail screen with a rent type derived from consumerType.
 */
package cn.zaldarix.app.activity.person;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zaldarix.app.ApiUrls;
import cn.zaldarix.app.R;
import cn.zaldarix.app.activity.order.OrderDetailActivity;
import cn.zaldarix.app.bean.UserRefundDetail;
import cn.zaldarix.app.net.HttpClient;
import cn.zaldarix.app.net.RequestCallback;
import cn.zaldarix.app.manager.BaseActivity;
import cn.zaldarix.app.tools.DictUtil;
import cn.zaldarix.app.tools.ToolbarUtil;

import com.android.volley.VolleyError;
import com.google.gson.Gson;

import feezu.wcz_lib.utils.LoadingDialog;
import feezu.wcz_lib.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 退款详情页面
 **/
public class WithDrawActivity extends BaseActivity {
    private Toolbar toolbar;
    private TextView totalRefundText;
    private TextView carNameText;
    private TextView orderNumberText;
    private ListView listView;
    private LoadingDialog loadingDialog;
    private String orderId;
    private String refundId;
    private LinearLayout layoutHeader;
    /**
     * The one list instance the adapter reads; a successful response refills it in place instead
     * of replacing it.
     */
    private List<UserRefundDetail.Detail> details = new ArrayList<>();
    /**
     * Stays 0 until a response arrives, so the order row opens rent type 1 before then.
     */
    private int consumerType = 0;
    private RelativeLayout orderLayout;

    @Override
    public void initWidget() {
        loadingDialog = new LoadingDialog(this);
        // The dialog is shown before the request and is dismissed by every callback path.
        loadingDialog.show();
        // Extras must be read before the request, because the params are built from orderId and
        // refundId.
        readIntentExtras();
        // listView must be bound before the request, because the success callback calls addHeader,
        // which uses it.
        bindViews();
        ToolbarUtil.setup(this, toolbar, R.string.withdraw);
        loadRefundDetail();
    }

    /*
     获取退款详情
    */
    private void loadRefundDetail() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("orderId", orderId);
        params.put("refundId", refundId);


        HttpClient.request(this, ApiUrls.REFUND_DETAIL, params, new RequestCallback() {
            @Override
            public void onSuccess(String content) {
                // The header and the adapter are attached only here, so the list stays empty until
                // the first successful response.
                addHeader();
                Gson gson = new Gson();
                UserRefundDetail userRefundDetail = gson.fromJson(content, UserRefundDetail.class);
                // An empty consumerType becomes 0; for example "2" parses to 2, and the order row
                // later sends rentType 3.
                consumerType = Integer.parseInt(StringUtil.isEmpty(userRefundDetail.consumerType) ? "0"
                        : userRefundDetail.consumerType);
                totalRefundText.setText(userRefundDetail.totalRefund + "");

                //有订单号时显示订单信息
                if (StringUtil.isEmpty(userRefundDetail.orderNumber)) {
                    // Without an order number the whole header block is hidden, so the car name
                    // and order number are never set.
                    layoutHeader.setVisibility(View.GONE);
                } else {
                    carNameText.setText(userRefundDetail.carName);
                    orderNumberText.setText(userRefundDetail.orderNumber);
                }

                //显示退款消息
                List<UserRefundDetail.Detail> details = userRefundDetail.details;
                // The local list shadows the field, so the field is reached through
                // WithDrawActivity.this. Clearing and refilling it keeps the same object the
                // adapter counts.
                WithDrawActivity.this.details.clear();
                WithDrawActivity.this.details.addAll(details);
                // Tells the ListView to call getCount and getView again now that the list has been
                // refilled.
                adapter.notifyDataSetChanged();
                loadingDialog.dismiss();
            }

            @Override
            public void onFailure(String code, String msg) {
                loadingDialog.dismiss();
            }

            @Override
            public void onError(VolleyError error) {
                loadingDialog.dismiss();
            }
        });
    }

    /*
    获取传递过来的数据
    */
    private void readIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        // Missing keys fall back to empty strings, which are still sent as params.
        orderId = bundle.getString("orderId", "");
        refundId = bundle.getString("refundId", "");
    }

    /*
    添加Listview的Header
    */
    private void addHeader() {
        // Inflated with no parent. Its views are stored in fields that loadRefundDetail fills
        // right after this call.
        View header = View.inflate(this, R.layout.header_withdraw, null);
        layoutHeader = (LinearLayout) header.findViewById(R.id.layout);
        orderLayout = (RelativeLayout) header.findViewById(R.id.dingdan);
        totalRefundText = (TextView) header.findViewById(R.id.tv_amount);//退款金额
        carNameText = (TextView) header.findViewById(R.id.tv_accountType);//车型
        orderNumberText = (TextView) header.findViewById(R.id.ddbh);//订单号

        // The header is added before setAdapter, the order ListView required before Android 4.4.
        listView.addHeaderView(header);
        listView.setAdapter(adapter);

        orderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("orderId", orderId);
                // For example, consumerType 1 opens the order detail with rentType 2.
                bundle.putInt("rentType", consumerType + 1);
                openActivity(WithDrawActivity.this, OrderDetailActivity.class, bundle);
            }
        });
    }

    /*
    绑定布局
    */
    private void bindViews() {
        toolbar = (Toolbar) findView(R.id.toolbar);
        listView = (ListView) findView(R.id.listview);
    }

    // ========================= override ===========================
    @Override
    protected int getLayoutId() {
        return R.layout.activity_withdraw_detail;
    }

    /*
    listview的适配器
    */
    BaseAdapter adapter = new BaseAdapter() {

        @Override
        public int getCount() {
            // Counts only refund entries; the ListView adds the header row on top of this count.
            return details.size();
        }

        /**
         * 获取当前position 的对象们Detail
         */
        public UserRefundDetail.Detail getDetail(int position) {
            return details.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getDetail(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * 获取当前Item的视图种类
         * 根据退款账号类型区分
         */
        @Override
        public int getItemViewType(int position) {
            // Account type "5" (a balance refund) gives view type 0, and every other value,
            // including null, gives type 1.
            return "5".equals(getDetail(position).accountType) ? 0 : 1;
        }

        // type有两种,0是退款给余额，1是退款给三方支付
        @Override
        public int getViewTypeCount() {
            // Must be 2 so the ListView recycles the two layouts apart, since getItemViewType
            // returns only 0 or 1.
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            DetailViewHolder viewHolder = null;
            SimpleViewHolder simpleViewHolder = null;
            // The ListView hands back a convertView only of the same view type, so the tag cast
            // matches the holder made for that type.
            if (convertView != null) {
                switch (type) {
                    case 0:
                        simpleViewHolder = (SimpleViewHolder) convertView.getTag();
                        break;
                    case 1:
                        viewHolder = (DetailViewHolder) convertView.getTag();
                        break;
                }
            } else {
                switch (type) {
                    case 0:
                        //退到余额
                        convertView = View
                                .inflate(WithDrawActivity.this, R.layout.item_withdraw_info_yue, null);
                        simpleViewHolder = new SimpleViewHolder();
                        simpleViewHolder.bankText = (TextView) convertView.findViewById(R.id.yinhang);//退款账户类型
                        simpleViewHolder.priceText = (TextView) convertView.findViewById(R.id.price);
                        simpleViewHolder.stateText = (TextView) convertView.findViewById(R.id.state);
                        simpleViewHolder.timeText = (TextView) convertView.findViewById(R.id.time);
                        convertView.setTag(simpleViewHolder);
                        break;
                    case 1:
                        //退到三方支付
                        convertView = View
                                .inflate(WithDrawActivity.this, R.layout.item_withdraw_info, null);
                        viewHolder = new DetailViewHolder();
                        viewHolder.bankText = (TextView) convertView.findViewById(R.id.yinhang);//退款账户类型
                        viewHolder.priceText = (TextView) convertView.findViewById(R.id.price);
                        viewHolder.stateText = (TextView) convertView.findViewById(R.id.state);
                        viewHolder.startTimeText = (TextView) convertView.findViewById(R.id.tv_start_time);
                        viewHolder.successTimeText = (TextView) convertView.findViewById(R.id.suctime);
                        viewHolder.lineView = convertView.findViewById(R.id.line);
                        viewHolder.arrowView = (ImageView) convertView.findViewById(R.id.right);
                        convertView.setTag(viewHolder);
                        break;
                }
            }

            //获取退款实体类
            UserRefundDetail.Detail detail = getDetail(position);
            switch (type) {
                case 0:
                    //退给余额
                    bindAccountType(simpleViewHolder.bankText,detail.accountType);
                    simpleViewHolder.priceText.setText(detail.refundPrice + "");
                    simpleViewHolder.timeText.setText(detail.createTime);//申请时间即退款时间
                    // The state text is cleared first so a recycled row never shows an earlier
                    // entry's status.
                    simpleViewHolder.stateText.setText("");
                    if (!StringUtil.isEmpty(detail.refundStatus)) {
                        //1或2申请成功
                        if ("1".equals(detail.refundStatus) || "2".equals(detail.refundStatus)) {
                            simpleViewHolder.stateText.setText(getString(R.string.already_apply));
                            //3失败
                        } else if ("3".equals(detail.refundStatus)) {
                            simpleViewHolder.stateText.setText(getString(R.string.refund_failed));
                            //4退款成功
                        } else if ("4".equals(detail.refundStatus)) {
                            simpleViewHolder.stateText.setText(getString(R.string.refund_success));
                        }
                    } else {
                        // With no status, the row returns early and the state text stays blank.
                        return convertView;
                    }

                    break;
                case 1:
                    //退给三方支付

                    bindAccountType(viewHolder.bankText,detail.accountType);
                    viewHolder.priceText.setText(detail.refundPrice + "");

                    viewHolder.startTimeText.setText(detail.createTime);
                    // An empty status on a third-party row shows the success text with the
                    // fifteen_need hint and grey styling, the same as an unknown status below.
                    if (StringUtil.isEmpty(detail.refundStatus)) {
                        viewHolder.stateText.setText(getString(R.string.refund_success));
                        viewHolder.successTimeText.setText(getString(R.string.fifteen_need));
                        viewHolder.lineView.setBackgroundColor(getResources().getColor(R.color.color_grays));
                        viewHolder.arrowView.setBackgroundResource(R.drawable.greygou);

                    } else {
                        // Statuses 1 and 2 mean applied and keep the grey line and grey tick.
                        if (detail.refundStatus.equals("1") || detail.refundStatus.equals("2")) {
                            //不显示大对勾
                            viewHolder.stateText.setText(getString(R.string.already_apply));
                            viewHolder.successTimeText.setText(getString(R.string.fifteen_need));
                            viewHolder.lineView.setBackgroundColor(getResources().getColor(R.color.color_grays));
                            viewHolder.arrowView.setBackgroundResource(R.drawable.greygou);
                        } else if (detail.refundStatus.equals("4")) {
                            // Status 4 is the only case that turns the line green, shows the
                            // checked icon and displays the real successTime.
                            viewHolder.stateText.setText(getString(R.string.refund_success));
                            viewHolder.successTimeText.setText(detail.successTime);
                            viewHolder.lineView.setBackgroundColor(getResources().getColor(R.color.green));
                            viewHolder.arrowView.setBackgroundResource(R.drawable.checked);
                        } else if (!StringUtil.isEmpty(detail.refundStatus) && detail.refundStatus.equals("3")) {
                            // Status 3 shows the failed text and clears the time, which would
                            // otherwise keep a recycled row's value.
                            viewHolder.stateText.setText(getString(R.string.refund_failed));
                            viewHolder.successTimeText.setText("");
                            //非显示大对勾
                            viewHolder.lineView.setBackgroundColor(getResources().getColor(R.color.color_grays));
                            viewHolder.arrowView.setBackgroundResource(R.drawable.greygou);
                        } else {
                            viewHolder.stateText.setText(getString(R.string.refund_success));
                            viewHolder.successTimeText.setText(getString(R.string.fifteen_need));
                            viewHolder.lineView.setBackgroundColor(getResources().getColor(R.color.color_grays));
                            viewHolder.arrowView.setBackgroundResource(R.drawable.greygou);
                        }
                    }
                    break;
            }


            return convertView;
        }

        private void bindAccountType(TextView textView, String accountType) {
            // Looks the account type up in the dictionary and falls back to the entry for "0" when
            // the type is empty or has no match.
            String type = StringUtil.isEmpty(accountType) ? null : DictUtil.getInstance().getAccountTypes().get(accountType);
            if (StringUtil.isEmpty(type)) {
                type = DictUtil.getInstance().getAccountTypes().get("0");
            }
            textView.setText(type);
        }

        // Holds the views of the balance layout, item_withdraw_info_yue, and is stored as the
        // view's tag.
        class SimpleViewHolder {

            public TextView bankText;
            public TextView priceText;
            public TextView stateText;
            public TextView timeText;
        }
    };

    /**
     * No view here uses the base click dispatch; the order row has its own listener.
     */
    @Override
    public void widgetClick(View v) {

    }

    /**
     * 退款到三方的ViewHoder
     */
    private static class DetailViewHolder {

        /**
         * Holds the views of the third-party layout, item_withdraw_info, including the line and
         * tick icon that status changes recolor.
         */
        public TextView bankText;
        public TextView priceText;
        public TextView stateText;
        public TextView startTimeText;
        public TextView successTimeText;
        public View lineView;
        public ImageView arrowView;
    }
}

/*
 * Feeds a RecyclerView with car rows from an internal list, followed by one footer row that shows
 * loading, no-more, load-more or nothing. Callers fill the list through getCarList and use the
 * footer methods once the footer row exists. onBindViewHolder fades and slides new rows in. It
 * then binds each car's picture, price and unit, fuel or electric range, distance and formatted
 * licence. Clicks on car rows go to the OnItemClickListener with the row position.
 */
package cn.zaldarix.app.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zaldarix.app.MyApplication;
import cn.zaldarix.app.R;
import cn.zaldarix.app.bean.DivideCarBean;
import cn.zaldarix.app.tools.AppUtil;
import feezu.wcz_lib.utils.StringUtil;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class CarListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<DivideCarBean> carList;
    private OnItemClickListener itemClickListener;
    /**
     * Footer views, assigned only when the footer row is created. The show and hide methods below
     * dereference them, so those methods must not run before that.
     */
    private TextView infoText, errorText;
    private LinearLayout loadingLayout;
    /**
     * Set when the first row animation finishes. After that, no row is animated again for the
     * adapter's lifetime.
     */
    private boolean animationEnded = false;
    /**
     * Highest position already animated. Starting at -1 lets position 0 animate, and scrolling
     * back up does not replay earlier rows.
     */
    private int lastAnimatedPosition = -1;
    /**
     * Private and never changed in this class, so row delays are always staggered.
     */
    private boolean staggerEnabled = true;
    /**
     * A non-empty key hides the price unit and right-aligns the price in every row. It must not be
     * null, because bindData calls equals on it.
     */
    private String filterKey = "";
    private RelativeLayout.LayoutParams priceParams = null;

    public CarListAdapter(Context context, OnItemClickListener itemClickListener, String filterKey) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        carList = new ArrayList<>();
        this.filterKey = filterKey;
    }

    /**
     * Returns the adapter's own list, not a copy. Callers add or clear cars here and then notify
     * the adapter themselves.
     */
    public List<DivideCarBean> getCarList() {
        return carList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View view;

        // getItemViewType only returns 0 or 1, so the null holder is never returned in practice.
        if (viewType == 0) {
            view = LayoutInflater.from(context).inflate(R.layout.divide_item2, parent, false);
            holder = new CarViewHolder(view);
        } else if (viewType == 1) {
            view = LayoutInflater.from(context).inflate(R.layout.item_list_footer, parent, false);
            // Keeps this footer's views so the show and hide methods can switch its state later. A
            // newly created footer replaces these references.
            infoText = (TextView) view.findViewById(R.id.tv_info);
            loadingLayout = (LinearLayout) view.findViewById(R.id.loading);
            errorText = (TextView) view.findViewById(R.id.tv_err);
            // A freshly created footer starts in the loading state.
            showLoading();
            holder = new FooterViewHolder(view);
        }

        return holder;
    }

    public void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        infoText.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
    }

    public void showNoMore() {
        loadingLayout.setVisibility(View.GONE);
        infoText.setVisibility(View.VISIBLE);
        infoText.setText("没有更多车辆信息");
        errorText.setVisibility(View.GONE);
    }

    public void showLoadMore() {
        loadingLayout.setVisibility(View.GONE);
        infoText.setVisibility(View.VISIBLE);
        infoText.setText("上拉加载更多车辆");
        errorText.setVisibility(View.GONE);
    }

    public void hideFooter() {
        loadingLayout.setVisibility(View.GONE);
        infoText.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
    }

    // 0: car item, 1: footer as the last row
    @Override
    public int getItemViewType(int position) {
        // With an empty list the count is 1, so position 0 is the footer.
        if ((position + 1) == getItemCount()) {
            return 1;
        } else {
            return 0;
        }
    }

    private void animateItem(final View view, final int position) {
        if (animationEnded) return;
        if (position > lastAnimatedPosition) {
            lastAnimatedPosition = position;
            // Each new row starts 140 pixels lower and invisible, then rises into place over 300
            // ms. The start delay is list size times position in milliseconds, so with 10 cars,
            // position 3 waits 30 ms and rows appear one after another.
            view.setTranslationY(140f);
            view.setAlpha(0f);

            view.animate()
                    .translationY(0)
                    .alpha(1f)
                    .setStartDelay(staggerEnabled ? (carList.size() * position) : 0)
                    .setInterpolator(new DecelerateInterpolator(2f))
                    .setDuration(300)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            animationEnded = true;
                        }
                    })
                    .start();
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof CarViewHolder) {
            // Animation is started before binding. Footer holders get neither.
            animateItem(holder.itemView, position);
            ((CarViewHolder) holder).bindData(position);
        }
    }

    @Override
    public int getItemCount() {
        // The one extra row is the footer, which is always last.
        return carList.size() + 1;
    }

    /**
     * Looks up each row's views once and binds them by position. The whole row is the click
     * target.
     */
    class CarViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView carImage;
        TextView carNameView, companyNameView, stationNameView, priceView, hourDayView, carTypeView, distanceView, batteryDistanceView,
                licenceView;

        public CarViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);

            carImage = (ImageView) itemView.findViewById(R.id.iv_car_pic);
            carNameView = (TextView) itemView.findViewById(R.id.tv_car_name);
            companyNameView = (TextView) itemView.findViewById(R.id.tv_company_name);
            stationNameView = (TextView) itemView.findViewById(R.id.tv_station_name);
            priceView = (TextView) itemView.findViewById(R.id.tv_price);
            hourDayView = (TextView) itemView.findViewById(R.id.tv_hour_day);

            carTypeView = (TextView) itemView.findViewById(R.id.tv_car_type);
            distanceView = (TextView) itemView.findViewById(R.id.tv_instance);
            batteryDistanceView = (TextView) itemView.findViewById(R.id.tv_battery_distance);
            licenceView = (TextView) itemView.findViewById(R.id.tv_licence);
        }

        public void bindData(final int position) {
            // carBean is read only for regionalId; the other fields are read through
            // carList.get(position).
            DivideCarBean carBean = carList.get(position);
            Glide.with(context).load(carList.get(position).carPic).centerCrop().placeholder(R.drawable.car_default).into(carImage);

            carNameView.setText(carList.get(position).carName);
            companyNameView.setText(carList.get(position).companyName);
            stationNameView.setText(carList.get(position).stationName);
            String price = carList.get(position).price;
            // Under minute pricing, the stored price is parsed and passed with 60 and 2 to
            // AppUtil.divide. The result is the price shown, and below it is paired with the
            // minute unit.
            if (AppUtil.isMinutePricing(context)) {
                price = String.valueOf(AppUtil.divide(Double.parseDouble(price), 60d, 2));
                priceView.setText("¥" + price);
            } else {
                priceView.setText("¥" + price);
            }

            String type = "";
            // "0" takes the minute or hour unit, depending on minute pricing, and "1" takes the
            // day unit. Any other value leaves the unit empty.
            if (carList.get(position).priceType.equals("0")) {
                if (AppUtil.isMinutePricing(context)) {
                    type = "/分";
                } else {
                    type = "/时";
                }
            } else if (carList.get(position).priceType.equals("1")) {
                type = "/日";
            }

            if (AppUtil.isDiscountPricing(context) || AppUtil.isPromotionPricing(context)) {
                // Without a regional id, the unit line shows a struck-through price in front of
                // the unit.
                if (StringUtil.isEmpty(carBean.regionalId)) {
                    // original price shown struck through
                    String originalPrice = "¥20" + type;
                    SpannableString struckPrice = new SpannableString(originalPrice);
                    // The span covers characters 0 to 3, the "¥20" part. For example, "¥20/时"
                    // shows the amount struck through and the unit plain.
                    struckPrice.setSpan(new StrikethroughSpan(), 0, 3, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    hourDayView.setText(struckPrice);
                } else {
                    hourDayView.setText(type);
                }
                // This replaces the price text set above with the same price and a smaller yuan
                // sign.
                priceView.setText(Html.fromHtml("<small>" + "¥" + "</small>" + price));
            } else {
                hourDayView.setText(type);
            }

            // With a filter key, the unit is hidden and the price is pinned to the parent's right
            // edge. The cast assumes priceView sits in a RelativeLayout.
            if (!filterKey.equals("")) {
                hourDayView.setVisibility(View.GONE);
                priceParams = (RelativeLayout.LayoutParams) priceView.getLayoutParams();
                priceParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                priceView.setLayoutParams(priceParams);
            }

            String transmission = carList.get(position).transmission;
            String power = carList.get(position).power;
            // "0" is the fuel branch and "1" the electric one. Each prefers a range value, falls
            // back to a percentage, and hides the line when both are empty or null.
            if (power.equals("0")) {
                batteryDistanceView.setVisibility(View.VISIBLE);
                if (transmission.equals("1")) {
                    carTypeView.setText("自/油");
                } else if (transmission.equals("0")) {
                    carTypeView.setText("手/油");
                }

                if (!"".equals(carList.get(position).mileLeft) && carList.get(position).mileLeft != null) {
                    batteryDistanceView.setText("续航" + carList.get(position).mileLeft);
                } else {
                    if (!"".equals(carList.get(position).fuelPercentage) && carList.get(position).fuelPercentage != null) {
                        // A percentage without a sign gets one appended: "45" shows as 油量45%,
                        // while "45%" is shown as is.
                        if (carList.get(position).fuelPercentage.contains("%")) {
                            batteryDistanceView.setText("油量" + carList.get(position).fuelPercentage);
                        } else {
                            batteryDistanceView.setText("油量" + carList.get(position).fuelPercentage + "%");
                        }
                    } else {
                        batteryDistanceView.setVisibility(View.GONE);
                    }
                }

            } else if (power.equals("1")) {
                carTypeView.setText("自/电");
                batteryDistanceView.setVisibility(View.VISIBLE);
                if (!"".equals(carList.get(position).electricVolume) && carList.get(position).electricVolume != null) {
                    batteryDistanceView.setText("续航" + carList.get(position).electricVolume);
                } else {
                    // Same fallback as the fuel branch, reading electricVolume first and
                    // electricPercent second.
                    if (!"".equals(carList.get(position).electricPercent) && carList.get(position).electricPercent != null) {
                        if (carList.get(position).electricPercent.contains("%")) {
                            batteryDistanceView.setText("电量" + carList.get(position).electricPercent);
                        } else {
                            batteryDistanceView.setText("电量" + carList.get(position).electricPercent + "%");
                        }
                    } else {
                        batteryDistanceView.setVisibility(View.GONE);
                    }
                }
            }
            distanceView.setText(carList.get(position).distance);
            String licence = MyApplication.formatLicense(carList.get(position).license);
            licenceView.setText(licence);
        }

        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                // getPosition gives the row's adapter position. This equals the carList index
                // because the footer comes after all cars, and footer rows register no click
                // listener.
                itemClickListener.onItemClick(view, getPosition());
            }
        }
    }

    /**
     * Holds no views of its own. Footer state lives in the adapter's infoText, loadingLayout and
     * errorText fields.
     */
    class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }
}

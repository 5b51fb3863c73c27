/*
 * Tests CarListAdapter in two ways: inside a real CarListActivity, and by binding single rows
 * directly. row() makes a fresh adapter and adds one car, then creates and binds the holder for
 * position 0. pricing() wraps the activity so that two boolean resources the adapter reads return
 * values chosen by the test. That reaches the minute-pricing and discount branches without
 * changing resource files. The footer is a second view type, whose adapter methods switch it
 * between loading, load-more and no-more states.
 */
package cn.zaldarix.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.zaldarix.app.R;
import cn.zaldarix.app.activity.car.CarListActivity;
import cn.zaldarix.app.bean.DivideCarBean;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CarListAdapterTest {
    private Activity activity;
    private ViewGroup parent;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Used only as the parent when inflating holders; it is never shown.
        parent = new FrameLayout(activity);
    }

    /**
     * The name joins power and transmission, for example car("0", "1", ...) gives "Car 01". No
     * fuel, range or region fields are set.
     */
    private static DivideCarBean car(String power, String transmission, String priceType, String price) {
        DivideCarBean car = new DivideCarBean();
        car.carName = "Car " + power + transmission;
        car.power = power;
        car.transmission = transmission;
        car.priceType = priceType;
        car.price = price;
        car.license = "京A12345";
        return car;
    }

    /** The adapter's context with the pricing flags set as given (they are boolean resources). */
    private Context pricing(final boolean minute, final boolean discount) {
        Resources base = activity.getResources();
        // Builds on the activity's assets, metrics and configuration so every other lookup
        // resolves as before; only the two pricing flags are overridden.
        final Resources flagged = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                if (id == R.bool.minute_pricing) return minute;
                if (id == R.bool.discount_pricing) return discount;
                return super.getBoolean(id);
            }
        };
        // Everything except getResources() goes to the activity, so inflating and showing toasts
        // still work through this context.
        return new ContextWrapper(activity) {
            @Override
            public Resources getResources() {
                return flagged;
            }
        };
    }

    /** Binds the car in a fresh row and returns the row. */
    private View row(Context context, DivideCarBean car) {
        CarListAdapter adapter = new CarListAdapter(context, null, "");
        adapter.getCarList().add(car);
        // With one car added, position 0 has the car's row type. An adapter with no cars reports
        // footer type 1 there, as footerShowsLoadingThenLoadMoreOrNoMore checks.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(0));
        adapter.onBindViewHolder(holder, 0);
        return holder.itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheGivenCarsWithNoMoreFooterAndReportsTheTappedPosition() {
        // Two cars passed as the "cars" extra: a fuel car priced by the hour and an electric car
        // priced by the day.
        String cars = "[{\"carName\":\"Polo\",\"power\":\"0\",\"transmission\":\"0\",\"priceType\":\"0\",\"price\":\"25\","
                + "\"fuelPercentage\":\"45\",\"license\":\"京B88888\",\"distance\":\"300m\"},"
                + "{\"carName\":\"Leaf\",\"power\":\"1\",\"transmission\":\"1\",\"priceType\":\"1\",\"price\":\"180\","
                + "\"electricVolume\":\"210km\",\"license\":\"京C66666\",\"distance\":\"1.2km\"}]";
        CarListActivity list = Robolectric.buildActivity(CarListActivity.class,
                new Intent().putExtra("cars", cars)).setup().get();
        RecyclerView recycler = list.findViewById(R.id.rv_cars);
        // A measure and layout of 480 x 1600 makes the RecyclerView create its children; three
        // children means both cars plus the footer.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        assertEquals(3, recycler.getChildCount());
        View polo = recycler.getChildAt(0), leaf = recycler.getChildAt(1), footer = recycler.getChildAt(2);
        assertEquals("Polo", text(polo, R.id.tv_car_name));
        assertEquals("手/油", text(polo, R.id.tv_car_type));
        assertEquals("¥25", text(polo, R.id.tv_price));
        assertEquals("/时", text(polo, R.id.tv_hour_day));
        assertEquals("油量45%", text(polo, R.id.tv_battery_distance));
        // The license is expected with a dot inserted after its first two characters.
        assertEquals("京B·88888", text(polo, R.id.tv_licence));
        assertEquals("300m", text(polo, R.id.tv_instance));
        assertEquals("自/电", text(leaf, R.id.tv_car_type));
        assertEquals("/日", text(leaf, R.id.tv_hour_day));
        assertEquals("续航210km", text(leaf, R.id.tv_battery_distance));
        assertEquals("没有更多车辆信息", text(footer, R.id.tv_info));
        assertEquals(View.GONE, footer.findViewById(R.id.loading).getVisibility());

        leaf.performClick();
        // A tap must set the activity result to the 0-based position and show a toast with the
        // 1-based number and the car name.
        assertEquals(1, shadowOf(list).getResultIntent().getIntExtra("position", -1));
        assertEquals("2. Leaf", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void footerShowsLoadingThenLoadMoreOrNoMore() {
        CarListAdapter adapter = new CarListAdapter(activity, null, "");
        // A new adapter with no cars has only the footer, so position 0 has type 1.
        assertEquals(1, adapter.getItemViewType(0));
        View footer = adapter.onCreateViewHolder(parent, 1).itemView;
        View loading = footer.findViewById(R.id.loading), info = footer.findViewById(R.id.tv_info);
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(View.GONE, info.getVisibility());
        // These calls change the footer view created above without binding it again, so the
        // adapter updates that view itself.
        adapter.showLoadMore();
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals("上拉加载更多车辆", text(footer, R.id.tv_info));
        adapter.showNoMore();
        assertEquals("没有更多车辆信息", text(footer, R.id.tv_info));
        adapter.hideFooter();
        assertEquals(View.GONE, info.getVisibility());
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void priceUnitFollowsPriceTypeAndMinutePricing() {
        // priceType "0" gives the hourly unit, "1" the daily unit and "2" no unit.
        assertEquals("/时", text(row(pricing(false, false), car("0", "1", "0", "30")), R.id.tv_hour_day));
        assertEquals("/日", text(row(pricing(false, false), car("0", "1", "1", "30")), R.id.tv_hour_day));
        assertEquals("", text(row(pricing(false, false), car("0", "1", "2", "30")), R.id.tv_hour_day));
        // With minute pricing, the hourly price 30 is shown per minute as 30 / 60 = 0.5; daily
        // prices are unaffected (line below).
        View minute = row(pricing(true, false), car("0", "1", "0", "30"));
        assertEquals("/分", text(minute, R.id.tv_hour_day));
        assertEquals("¥0.5", text(minute, R.id.tv_price));
        assertEquals("/日", text(row(pricing(true, false), car("0", "1", "1", "30")), R.id.tv_hour_day));
    }

    @Test
    public void discountStrikesTheOriginalPriceUnlessTheCarHasARegion() {
        View discounted = row(pricing(false, true), car("0", "1", "0", "30"));
        CharSequence original = ((TextView) discounted.findViewById(R.id.tv_hour_day)).getText();
        // With the discount flag, the unit field holds the struck original price followed by the
        // unit. The span covers characters 0 to 3, the amount "¥20" but not the unit, while the
        // price field shows "¥30".
        assertEquals("¥20/时", original.toString());
        Spanned spanned = (Spanned) original;
        StrikethroughSpan[] spans = spanned.getSpans(0, original.length(), StrikethroughSpan.class);
        assertEquals(1, spans.length);
        assertEquals(0, spanned.getSpanStart(spans[0]));
        assertEquals(3, spanned.getSpanEnd(spans[0]));
        assertEquals("¥30", text(discounted, R.id.tv_price));
        // With both flags set, the minute price still wins: 0.5 as above.
        assertEquals("¥0.5", text(row(pricing(true, true), car("0", "1", "0", "30")), R.id.tv_price));

        DivideCarBean regional = car("0", "1", "0", "30");
        regional.regionalId = "R1";
        // A car with a regional id gets the plain unit even with the discount flag on.
        assertEquals("/时", text(row(pricing(false, true), regional), R.id.tv_hour_day));
    }

    @Test
    public void rangeIsPreferredThenPercentageElseTheLineIsHidden() {
        DivideCarBean fuel = car("0", "1", "0", "30");
        fuel.mileLeft = "320km";
        fuel.fuelPercentage = "45";
        // The remaining range wins over the fuel percentage when both are set. Power "0" with
        // transmission "1" gives the type text checked next, a mix of the Polo's and the Leaf's
        // types.
        assertEquals("续航320km", text(row(activity, fuel), R.id.tv_battery_distance));
        assertEquals("自/油", text(row(activity, fuel), R.id.tv_car_type));
        fuel.mileLeft = "";
        // An empty range falls back to the percentage, and a value already ending in "%" is not
        // given a second one. The Polo's bare "45" gets one added.
        fuel.fuelPercentage = "45%";
        assertEquals("油量45%", text(row(activity, fuel), R.id.tv_battery_distance));
        fuel.fuelPercentage = null;
        // With neither value, the whole line is hidden rather than left empty.
        assertEquals(View.GONE, row(activity, fuel).findViewById(R.id.tv_battery_distance).getVisibility());

        DivideCarBean electric = car("1", "1", "0", "30");
        electric.electricPercent = "80";
        assertEquals("电量80%", text(row(activity, electric), R.id.tv_battery_distance));
        electric.electricPercent = "80%";
        // As with fuel, "80" and "80%" both end up with exactly one percent sign, and an empty
        // value hides the line.
        assertEquals("电量80%", text(row(activity, electric), R.id.tv_battery_distance));
        electric.electricPercent = "";
        assertEquals(View.GONE, row(activity, electric).findViewById(R.id.tv_battery_distance).getVisibility());
    }
}

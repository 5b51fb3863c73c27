/*
 * Stateless static helpers shared by screens: Glide image loading into views, build switches read
 * from boolean resources, and half-up decimal division. Each switch call rereads its resource, so
 * the answer follows the build's resource values for the current configuration.
 */
package cn.zaldarix.app.tools;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.math.BigDecimal;
import java.math.RoundingMode;

import cn.zaldarix.app.R;
import cn.zaldarix.app.activity.user.UserManager;

public class AppUtil {
    /** Shows the picture at the url in the view. */
    public static void loadImage(Context context, String url, ImageView view) {
        Glide.with(context).load(url).into(view);
    }

    /** Shows the logged-in user's head picture, or the default head without one. */
    public static void loadHeadImage(Context context, ImageView view) {
        UserManager manager = UserManager.getInstance(context);
        manager.refresh();
        // The default head is shown while the picture loads and again when the load fails, so the
        // view is never left empty.
        Glide.with(context).load(manager.getUserInfo().headPic).placeholder(R.drawable.default_head)
                .error(R.drawable.default_head).into(view);
    }

    /** Whether this build is the custom edition, with its own registration screen. */
    public static boolean isCustomEdition(Context context) {
        return context.getResources().getBoolean(R.bool.custom_edition);
    }

    /** Whether cars are priced by the minute rather than by the hour. */
    public static boolean isMinutePricing(Context context) {
        return context.getResources().getBoolean(R.bool.minute_pricing);
    }

    /**
     * Discount pricing switch, read from the build's boolean resource on every call.
     */
    public static boolean isDiscountPricing(Context context) {
        return context.getResources().getBoolean(R.bool.discount_pricing);
    }

    /**
     * Promotion pricing switch, read from the build's boolean resource on every call.
     */
    public static boolean isPromotionPricing(Context context) {
        return context.getResources().getBoolean(R.bool.promotion_pricing);
    }

    /** value / divisor rounded half up to scale decimals. */
    public static double divide(double value, double divisor, int scale) {
        // Example: divide(10, 3, 2) gives 3.33 and divide(2, 3, 2) gives 0.67. BigDecimal.valueOf
        // uses the double's shortest decimal text, so 0.1 stays 0.1 rather than its binary
        // expansion. A zero divisor throws ArithmeticException.
        return BigDecimal.valueOf(value).divide(BigDecimal.valueOf(divisor), scale, RoundingMode.HALF_UP).doubleValue();
    }
}

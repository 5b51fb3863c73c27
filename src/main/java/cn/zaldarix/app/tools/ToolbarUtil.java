/*
 * Gives a toolbar a title resource and the appcompat back arrow. The arrow either runs the
 * caller's BackListener or finishes the activity; the two-argument form passes a null listener,
 * which selects finishing.
 */
package cn.zaldarix.app.tools;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.View;

public class ToolbarUtil {
    public interface BackListener {
        void onBack();
    }

    /** The title and a back arrow that closes the screen. */
    public static void setup(Activity activity, Toolbar toolbar, int titleId) {
        setup(activity, toolbar, titleId, null);
    }

    /** The title and a back arrow that calls the listener, or closes the screen without one. */
    public static void setup(final Activity activity, Toolbar toolbar, int titleId, final BackListener listener) {
        toolbar.setTitle(titleId);
        toolbar.setNavigationIcon(android.support.v7.appcompat.R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A listener replaces finishing entirely, so a screen that wants to leave after
                // its own step must call finish itself.
                if (listener != null) {
                    listener.onBack();
                } else {
                    activity.finish();
                }
            }
        });
    }
}

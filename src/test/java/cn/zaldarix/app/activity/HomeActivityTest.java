/*
 * Checks that launching the home screen through Robolectric's full lifecycle shows the home title
 * and leaves that same instance registered with the app's activity manager.
 */
package cn.zaldarix.app.activity;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.zaldarix.app.R;
import cn.zaldarix.app.manager.AppActivityManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Test
    public void launcherShowsTheHomeScreenAndIsRegistered() {
        // setup() runs create, start and resume, so the layout is inflated and the manager lookup
        // on the next lines sees the resumed screen.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(home.getString(R.string.home_title), ((TextView) home.findViewById(R.id.tv_home_title)).getText().toString());
        assertSame(home, AppActivityManager.getInstance().findActivity(HomeActivity.class));
    }
}

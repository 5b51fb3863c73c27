/*
 * Only inflates its layout; the do-nothing initWidget and initData of BaseActivity stay in place.
 */
package cn.zaldarix.app.activity;

import cn.zaldarix.app.R;
import cn.zaldarix.app.manager.BaseActivity;

/** The launcher screen. */
public class HomeActivity extends BaseActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.activity_home;
    }
}

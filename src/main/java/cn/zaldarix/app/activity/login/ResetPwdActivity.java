/*
 * Inflates the reset form and puts the reset_pwd title on its toolbar; it sets no listeners and
 * loads no data.
 */
package cn.zaldarix.app.activity.login;

import android.support.v7.widget.Toolbar;

import cn.zaldarix.app.R;
import cn.zaldarix.app.manager.BaseActivity;
import cn.zaldarix.app.tools.ToolbarUtil;

/** The password reset screen that the profile opens. */
public class ResetPwdActivity extends BaseActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.activity_reset_pwd;
    }

    @Override
    public void initWidget() {
        ToolbarUtil.setup(this, (Toolbar) findView(R.id.toolbar), R.string.reset_pwd);
    }
}

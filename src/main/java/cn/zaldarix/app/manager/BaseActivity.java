/*
 * Gives each screen a fixed start-up order and a shared error overlay. onCreate registers the
 * activity with AppActivityManager, sets the layout from getLayoutId, then calls initWidget and
 * initData, so a subclass finds its views before it loads data. onDestroy removes the activity
 * from the list again.
 */
package cn.zaldarix.app.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.zaldarix.app.R;

/**
 * The app's screens: the layout of getLayoutId(), then initWidget() and initData(); clicks on
 * views that use this activity as listener go to widgetClick().
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {
    private View errorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppActivityManager.getInstance().addActivity(this);
        // getLayoutId is called from onCreate, so it must not depend on state the subclass sets up
        // later.
        setContentView(getLayoutId());
        initWidget();
        initData();
    }

    @Override
    protected void onDestroy() {
        AppActivityManager.getInstance().removeActivity(this);
        super.onDestroy();
    }

    protected abstract int getLayoutId();

    public void initWidget() {
    }

    public void initData() {
    }

    public void widgetClick(View v) {
    }

    @Override
    public void onClick(View v) {
        widgetClick(v);
    }

    public View findView(int id) {
        return findViewById(id);
    }

    /**
     * Starts the target from the given context, not from this activity; a null bundle adds no
     * extras.
     */
    public void openActivity(Context context, Class<?> target, Bundle bundle) {
        Intent intent = new Intent(context, target);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        context.startActivity(intent);
    }

    /** Covers the screen with the error and a retry button; retrying uncovers it first. */
    public void showErrorView(String code, String message, final RetryListener listener) {
        // The overlay is inflated once and laid over the content at full size. Later calls reuse
        // it, replacing the text and the retry listener.
        if (errorView == null) {
            errorView = getLayoutInflater().inflate(R.layout.layout_error, null);
            addContentView(errorView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        errorView.setVisibility(View.VISIBLE);
        ((TextView) errorView.findViewById(R.id.tv_error)).setText(code + ": " + message);
        errorView.findViewById(R.id.btn_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The overlay is hidden before the listener runs, so a retry that fails again can
                // show it anew.
                errorView.setVisibility(View.GONE);
                listener.onRetry(view);
            }
        });
    }

    public interface RetryListener {
        void onRetry(View view);
    }
}

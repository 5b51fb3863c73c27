/*
 * Guards the ID scanner: it checks the developer code from the intent before anything else and
 * closes itself at once when the code is refused.
 */
package cn.zaldarix.app.activity.login;

import android.app.Activity;
import android.os.Bundle;

import com.kernal.passport.sdk.utils.Devcode;

import cn.zaldarix.app.R;
import feezu.wcz_lib.utils.ToastUtil;

/**
 * The ID scanner. Its recognition engine first checks the developer code it is given ("devcode");
 * a refused code ends the scan at once with no result (RESULT_CANCELED).
 */
public class CameraActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Devcode.isValid(getIntent().getStringExtra("devcode"))) {
            ToastUtil.show(this, getString(R.string.scanner_refused));
            // The cancelled result is set before finishing, so the caller can tell a refusal apart
            // from a scan result.
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}

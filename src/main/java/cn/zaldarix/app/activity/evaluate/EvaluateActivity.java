/*
 * Hosts the evaluation form and turns each camera shot into a stored picture. EvaluateView holds
 * the shared state this class reads after the camera returns: the path the camera wrote to,
 * whether the shot is a retake, the tapped index and its path, and the picture list with its
 * adapter.
 */
package cn.zaldarix.app.activity.evaluate;

import android.content.Intent;
import android.os.Environment;
import android.widget.RelativeLayout;

import java.io.File;

import cn.zaldarix.app.MyApplication;
import cn.zaldarix.app.R;
import cn.zaldarix.app.bean.CarDamageBean;
import cn.zaldarix.app.manager.BaseActivity;

/**
 * The trip evaluation of the order in the "orderId" and "orderNumber" extras: hosts EvaluateView
 * and keeps the photos the camera takes for it (request 1010).
 */
public class EvaluateActivity extends BaseActivity {
    private static final int REQUEST_CAMERA = 1010;
    private EvaluateView evaluateView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_evaluate_host;
    }

    @Override
    public void initWidget() {
        // The camera writes into the app's folder, so it must exist.
        imageDir().mkdirs();
        evaluateView = new EvaluateView(this, (RelativeLayout) findView(R.id.container),
                getIntent().getStringExtra("orderId"), getIntent().getStringExtra("orderNumber"));
        evaluateView.showView();
    }

    /**
     * Moves the taken photo into the evaluation folder under a name with "evaluateIMG" (the ones
     * submit sends) and shows it: as a new picture, or in place of the tapped one when it was a
     * retake, whose old file is deleted.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an accepted shot from this screen's camera request with a known path goes on;
        // anything else leaves the list untouched.
        if (requestCode != REQUEST_CAMERA || resultCode != RESULT_OK || evaluateView.imagePath == null) {
            return;
        }
        File taken = new File(evaluateView.imagePath);
        File saved = new File(imageDir(), "evaluateIMG_" + taken.getName());
        // If the move fails, the shot stays where the camera wrote it and is not added. A file
        // "a.jpg" becomes "evaluateIMG_a.jpg" in the evaluation folder.
        if (!taken.renameTo(saved)) {
            return;
        }
        CarDamageBean picture = new CarDamageBean(saved.getAbsolutePath());
        if ("1".equals(evaluateView.picFlag)) {
            // The old file is removed before its slot is overwritten, so a retake leaves one file
            // per slot.
            new File(evaluateView.picPath).delete();
            evaluateView.pictures.set(evaluateView.selectedIndex, picture);
        } else {
            evaluateView.pictures.add(picture);
        }
        evaluateView.picAdapter.notifyDataSetChanged();
    }

    private static File imageDir() {
        return new File(Environment.getExternalStorageDirectory(),
                MyApplication.rootDirName + File.separator + MyApplication.evaluateImageDir);
    }
}

/*
 * Builds an order-rating screen inside the supplied container. showView inflates the layout, wires
 * the photo grid, star bar, tag layout and commit button, then requests the rating tags for the
 * order into evaluates. Each star change refills the tag layout from evaluates through fillTags,
 * and each tag selection rewrites the shared selectedTags text. Grid taps call takePhoto, which
 * starts the camera with request code 1010 and records the target file in public fields along with
 * picFlag, picPath and selectedIndex. submit sends the text, star level and files from the
 * evaluation image folder, then clears that folder and leaves through goToOrderDetail.
 */
package cn.zaldarix.app.activity.evaluate;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zaldarix.app.ApiUrls;
import cn.zaldarix.app.MyApplication;
import cn.zaldarix.app.R;
import cn.zaldarix.app.activity.order.OrderDetailActivity;
import cn.zaldarix.app.adapter.PictureAdapter;
import cn.zaldarix.app.bean.CarDamageBean;
import cn.zaldarix.app.bean.EvaluateBean;
import cn.zaldarix.app.manager.AppActivityManager;
import cn.zaldarix.app.net.HttpClient;
import cn.zaldarix.app.net.RequestCallback;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import de.greenrobot.event.EventBus;

import feezu.wcz_lib.utils.FileNameUtil;
import feezu.wcz_lib.utils.LoadingDialog;
import feezu.wcz_lib.utils.LogUtil;
import feezu.wcz_lib.utils.StringUtil;
import feezu.wcz_lib.utils.ToastUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EvaluateView {
    private Activity activity;
    /**
     * Turned on by the first rating change; until then a tap on the commit button does nothing.
     */
    private boolean canCommit = false;
    private RelativeLayout container;

    /**
     * Target file of the latest camera launch; each takePhoto call replaces it.
     */
    public File imageFile = null;

    private String orderId;
    private String orderNumber;

    /**
     * Tags from the tag request; stays null until that request succeeds, and fillTags adds nothing
     * while it is null.
     */
    private List<EvaluateBean> evaluates;

    /**
     * 车况图片
     */
    public GridView picGrid;

    /**
     * "0" when the tapped grid cell is past the last picture, so a new photo is taken; "1" when it
     * holds a picture, whose path and position go to picPath and selectedIndex.
     */
    public String picFlag = "0";

    public String picPath = "";

    public PictureAdapter picAdapter;
    public List<CarDamageBean> pictures;
    public int selectedIndex;
    /**
     * Absolute path of imageFile, set after the camera intent is started.
     */
    public String imagePath;

    /**
     * Only stores its arguments; nothing is inflated or requested until showView runs.
     */
    public EvaluateView(final Activity activity, RelativeLayout container, String orderId, final String orderNumber) {
        super();
        this.activity = activity;
        this.container = container;
        this.orderId = orderId;
        this.orderNumber = orderNumber;
    }

    /**
     * Each call adds another inflated root to container and replaces pictures and picAdapter with
     * new empty ones.
     */
    public void showView() {
        // Empties the evaluation image folder first, because submit uploads whatever files that
        // folder holds.
        clearPicCache();
        // Both are shared by the listeners below: tagList holds the tag texts shown now,
        // selectedTags the text built from the chosen ones.
        final List<String> tagList = new ArrayList<>();
        final StringBuilder selectedTags = new StringBuilder();
        final LoadingDialog loadingDialog = new LoadingDialog(activity);
        View root = LayoutInflater.from(activity).inflate(R.layout.activity_evluate, null);
        root.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(root);

        ImageView iv_close_page = (ImageView) root.findViewById(R.id.iv_close_page);
        final EditText et_content = (EditText) root.findViewById(R.id.et_content);
        // Caps the typed comment at 100 characters.
        et_content.setFilters(StringUtil.createLengthFilters(100));
        final TagFlowLayout tagLayout = (TagFlowLayout) root.findViewById(R.id.id_flowlayout);
        final Button btn_commit = (Button) root.findViewById(R.id.btn_commit);
        final RatingBar rb_stars = (RatingBar) root.findViewById(R.id.rb_stars);
        picGrid = (GridView) root.findViewById(R.id.gv_pics);

        // The adapter is built on this same list, so changes to pictures show up in the grid after
        // the adapter is told of them.
        pictures = new ArrayList<>();
        picAdapter = new PictureAdapter(activity, pictures);
        picGrid.setAdapter(picAdapter);

        picGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For example, with two pictures a tap at position 2 gives 3 > 2 and takes a new
                // photo, while position 1 retakes pictures[1]; with more than three pictures no
                // branch matches and the tap does nothing.
                if (pictures.size() == 0) {//没有数据
                    picFlag = "0";
                    takePhoto();
                } else if (pictures.size() >= 1 && pictures.size() <= 3) {//一至三张
                    if (position + 1 > pictures.size()) {
                        picFlag = "0";
                        takePhoto();
                    } else {
                        picFlag = "1";
                        picPath = pictures.get(position).picPath;
                        selectedIndex = position;
                        takePhoto();
                    }
                }
            }
        });

        iv_close_page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToOrderDetail();
            }
        });
        //提交
        btn_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text view, star bar, dialog and tag text are passed in because they are
                // locals of showView.
                if (canCommit)
                    submit(et_content, rb_stars, loadingDialog, selectedTags);
            }
        });
        rb_stars.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Any rating change, including a programmatic one, enables committing and turns
                // the button green.
                canCommit = true;
                btn_commit.setBackgroundResource(R.drawable.touch_bg_green);
                tagList.clear();
                selectedTags.delete(0, selectedTags.length());
                // A zero rating is raised to one star; the rating argument here stays 0.0 and
                // still selects the level-1 tags below.
                if (rating == 0.0) {
                    ratingBar.setRating(1);
                    tagList.clear();
                }
                LayoutInflater inflater = LayoutInflater.from(activity);
                // 0 to 3 stars shows the server's level-1 tags and 4 or 5 stars shows its level-0
                // tags. tagList and the selection text were cleared above, so the old tags are
                // replaced rather than extended, and none of them is submitted.
                if (rating == 0.0
                        || rating == 1.0
                        || rating == 2.0
                        || rating == 3.0) {
                    fillTags(tagList, tagLayout, inflater, 1);
                } else if (rating == 4.0
                        || rating == 5.0) {
                    fillTags(tagList, tagLayout, inflater, 0);
                }
            }
        });
        tagLayout.setOnSelectListener(new TagFlowLayout.OnSelectListener() {

            @Override
            public void onSelected(Set<Integer> selectPosSet) {
                // Rebuilt from the whole selection set on each change; each tag is followed by a
                // full-width comma, so choosing A and C gives "A，C，".
                selectedTags.delete(0, selectedTags.length());
                Iterator<Integer> iterator = selectPosSet.iterator();
                while (iterator.hasNext()) {
                    selectedTags.append(tagList.get(iterator.next()) + "，");
                }
            }
        });
        //获取评价标签
        loadingDialog.show();
        // The tag request sends type "0" and the order id.
        String url = ApiUrls.EVALUATE_TAGS;
        Map<String, String> params = new HashMap<>();
        params.put("type", "0");
        params.put("orderId", orderId);
        RequestCallback back = new RequestCallback() {

            @Override
            public void onSuccess(String result) {
                loadingDialog.dismiss();
                LogUtil.print("evaluate", result);
                Gson gson = new Gson();
                // The result must be a JSON array of EvaluateBean; anything else makes Gson throw
                // inside this callback.
                evaluates = gson.fromJson(result, new TypeToken<ArrayList<EvaluateBean>>() {
                }.getType());
            }

            @Override
            public void onError(VolleyError error) {
                loadingDialog.dismiss();
                ToastUtil.show(activity, "评价接口错误：" + error.toString());
            }

            @Override
            public void onFailure(String errorCode, String errorInfo) {
                loadingDialog.dismiss();
                ToastUtil.show(activity, errorCode + ":" + errorInfo);
            }
        };
        HttpClient.request(activity, url, params, back);
    }

    /**
     * 拍摄图片
     */
    private void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);//android.media.action.IMAGE_CAPTURE
        // The photo goes under the app's root folder on external storage, named by
        // FileNameUtil.newPhotoName.
        imageFile = new File(Environment.getExternalStorageDirectory(), File.separator + MyApplication.rootDirName + File.separator
                + FileNameUtil.newPhotoName());
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(imageFile));
        // The result comes back to the activity's onActivityResult under request code 1010.
        activity.startActivityForResult(
                intent, 1010);

        imagePath = imageFile.getAbsolutePath();
    }

    /**
     * 将页面切换至订单详情
     */
    private void goToOrderDetail() {
        // With no OrderDetailActivity open, a new one is started with the order id and isClear;
        // otherwise the order id is posted on the default EventBus. In both cases this activity
        // then finishes.
        if (AppActivityManager.getInstance().findActivity(OrderDetailActivity.class) == null) {
            Bundle bundle = new Bundle();
            bundle.putString("orderId", orderId);
            bundle.putBoolean("isClear", true);
            Intent intent = new Intent(activity, OrderDetailActivity.class);
            intent.putExtras(bundle);
            activity.startActivity(intent);
        } else {
            EventBus.getDefault().post(orderId);
        }
        activity.finish();
    }

    /**
     * Text and star level travel in the URL query, while image files go in the multipart body
     * under carPics.
     */
    private void submit(EditText et_content, RatingBar rb_stars, LoadingDialog loadingDialog, StringBuilder selectedTags) {
        loadingDialog.show();
        String url = ApiUrls.EVALUATE_SUBMIT;
        Map<String, Object> map = new HashMap<>();
        String contentStr = selectedTags.toString();
        // With tags "A，B，" and no typed text the else branch drops the last comma, giving "A，B";
        // with tags "A，" and text "ok" it gives "A，ok"; with no tags only the typed text is used.
        if (!et_content.getText().toString().equals("") || contentStr.equals("") || contentStr == null) {
            contentStr += et_content.getText().toString();
        } else {
            // 没有输入内容时去掉末尾的分隔符
            contentStr = contentStr.substring(0, contentStr.length() - 1);
        }
        try {
            // Encoding is needed because the text is appended to the query string; if it throws,
            // the unencoded text is sent.
            contentStr = URLEncoder.encode(StringUtil.sanitize(contentStr), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Files are stored at their own index in the directory listing, so any skipped entry
        // leaves a null slot in the array.
        File[] fileArr = new File[pictures.size()];
        File dir = new File(Environment.getExternalStorageDirectory(), File.separator + MyApplication.rootDirName + File.separator + MyApplication.evaluateImageDir);
        File[] files = dir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                if (file.isFile()) {
                    // Only files whose path contains "evaluateIMG" are uploaded.
                    if (file.getAbsolutePath().contains("evaluateIMG")) {
                        if (file.exists()) {
                            fileArr[i] = file;
                        }
                    }
                }
            }
        }
        map.put("carPics", fileArr);
        RequestCallback back = new RequestCallback() {
            @Override
            public void onSuccess(String result) {
                loadingDialog.dismiss();
                // The folder is emptied only after a successful upload, so a failed one can be
                // retried with the same files.
                clearPicCache();
                goToOrderDetail();
            }

            @Override
            public void onError(VolleyError error) {
                loadingDialog.dismiss();
                ToastUtil.show(activity, "网络连接超时，请重试");
            }

            @Override
            public void onFailure(String errorCode, String errorInfo) {
                loadingDialog.dismiss();
                ToastUtil.show(activity, errorCode + ":" + errorInfo);
            }

            @Override
            public void onMessage(String info) {
                loadingDialog.dismiss();
                ToastUtil.show(activity, info);
            }
        };
        // Level is the star rating cut to an int, so 4.0 becomes 4.
        url = url
                + "?type=0" + "&orderId=" + orderId + "&orderNumber=" + orderNumber
                + "&content=" + contentStr + "&level=" + (int) rb_stars.getRating();
        HttpClient.uploadFiles(activity, url, map, back);
    }

    /**
     * Returns early when the folder is missing (listFiles gives null) or empty; otherwise tries to
     * delete every entry and logs each success.
     */
    private void clearPicCache() {
        File dir = new File(Environment.getExternalStorageDirectory(), File.separator + MyApplication.rootDirName + File.separator + MyApplication.evaluateImageDir);
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            if (files[i].delete()) {
                LogUtil.print("result", "delete success.");
            }
        }
    }

    /**
     * Appends the content of every tag whose level matches, so the caller must clear tagList
     * first. The adapter takes an array copy of tagList, and each tag view is inflated from
     * R.layout.tv without being attached.
     */
    private void fillTags(List<String> tagList, TagFlowLayout tagLayout, LayoutInflater inflater, int level) {
        if (evaluates == null) {
            return;
        }
        for (int i = 0; i < evaluates.size(); i++) {
            if (evaluates.get(i).level == level)
                tagList.add(evaluates.get(i).content);
        }
        tagLayout.setAdapter(new TagAdapter<String>(tagList.toArray(new String[tagList.size()])) {

            @Override
            public View getView(FlowLayout parent, int position,
                                         String s) {
                TextView tv = (TextView) inflater
                        .inflate(
                                R.layout.tv,
                                tagLayout,
                                false);
                tv.setText(s);
                return tv;
            }
        });
        // Makes the layout redraw with the new tags.
        tagLayout.getAdapter().notifyDataChanged();
    }
}

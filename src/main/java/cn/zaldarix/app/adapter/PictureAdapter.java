/*
 * Feeds a grid of evaluation photos from a list it shares with its owner, who changes the list and
 * then calls notifyDataSetChanged. Each photo cell decodes its file again on every bind. The one
 * cell after the photos is the add-photo button.
 */
package cn.zaldarix.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import cn.zaldarix.app.R;
import cn.zaldarix.app.bean.CarDamageBean;

/**
 * The car photos of an evaluation: one cell per picture and, while fewer than three are held, one
 * more cell that takes a new photo.
 */
public class PictureAdapter extends BaseAdapter {
    private static final int MAX_PICTURES = 3;
    private final Context context;
    private final List<CarDamageBean> pictures;

    public PictureAdapter(Context context, List<CarDamageBean> pictures) {
        this.context = context;
        this.pictures = pictures;
    }

    @Override
    public int getCount() {
        // One more cell than there are pictures, capped at three. Zero pictures give 1 cell; two
        // give 3 (two photos and the add cell); three give 3 with no add cell.
        return Math.min(pictures.size() + 1, MAX_PICTURES);
    }

    @Override
    public Object getItem(int position) {
        return position < pictures.size() ? pictures.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView view = (ImageView) convertView;
        if (view == null) {
            view = new ImageView(context);
            int size = context.getResources().getDimensionPixelSize(R.dimen.evaluate_pic_size);
            view.setLayoutParams(new AbsListView.LayoutParams(size, size));
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        Bitmap bitmap = null;
        if (position < pictures.size()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at a quarter of the width and height, a sixteenth of the pixels, so
            // thumbnails stay small in memory.
            options.inSampleSize = 4;
            try (InputStream in = new FileInputStream(pictures.get(position).picPath)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            } catch (IOException e) {
                bitmap = null;
            }
        }
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        } else {
            // A photo whose file cannot be read or decoded shows the default car image; the cell
            // past the pictures shows the add image.
            view.setImageResource(position < pictures.size() ? R.drawable.car_default : R.drawable.evaluate_add_pic);
        }
        return view;
    }
}

/*
 * Starts the system album or camera for a result, turns what comes back into a file path, then
 * reads that file as a size-capped bitmap or writes a bitmap out as a JPEG. The camera's target
 * path is held in one static field between openCamera and the caller's result handling, so only
 * the latest camera request can be resolved. The album path comes from the result intent instead.
 */
package cn.zaldarix.app.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import cn.zaldarix.app.MyApplication;
import feezu.wcz_lib.utils.FileNameUtil;

/** Picks a picture from the album or takes one with the camera, and reads and saves pictures. */
public class CameraUtil {
    /**
     * Set by openCamera and read by getCameraPath; null until the first camera request.
     */
    private static String cameraPath;

    public static void openAlbum(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /** The camera writes its picture to a new file in IMAGE_DIR; getCameraPath() names it. */
    public static void openCamera(Activity activity, int requestCode) {
        File dir = new File(MyApplication.IMAGE_DIR);
        dir.mkdirs();
        File file = new File(dir, FileNameUtil.newPhotoName());
        // Stored before the camera starts because the camera's result may not carry the output
        // path back when EXTRA_OUTPUT is given.
        cameraPath = file.getPath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        activity.startActivityForResult(intent, requestCode);
    }

    public static String getCameraPath() {
        return cameraPath;
    }

    /** The file path of the picture the album returned, or null. */
    public static String getAlbumPath(Context context, Intent data) {
        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            return null;
        }
        // A file-scheme uri already holds the path; only content uris need the media store lookup
        // below.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Asks the media provider for the DATA column, which holds the file path of the picture
        // behind a content uri.
        String[] columns = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // An empty cursor, such as a uri no longer in the store, gives null; the finally
            // closes the cursor on every path.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** The picture scaled down by powers of two until it fits maxWidth x maxHeight; null if unreadable. */
    public static Bitmap decodeBitmap(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size into outWidth and outHeight, without allocating
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A zero or negative size means the file is missing or not a decodable picture.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        // Example: 4000x3000 into 1080x1920 tries 4000, then 2000, then 1000 wide; at sampleSize 4
        // both 1000 and 750 fit, so the picture decodes at about 1000x750.
        while (options.outWidth / sampleSize > maxWidth || options.outHeight / sampleSize > maxHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /** Saves the bitmap as a new JPEG in the folder; its path, or null when it can't be written. */
    public static String saveBitmap(Bitmap bitmap, String dirPath) {
        File dir = new File(dirPath);
        // Goes on only if the folder already exists or can be created.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        File file = new File(dir, FileNameUtil.newPhotoName());
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 90 of 100; try-with-resources closes the stream even when the write throws.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file.getPath();
        } catch (IOException e) {
            return null;
        }
    }
}

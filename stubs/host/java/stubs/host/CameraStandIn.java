package stubs.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the device's camera app, for the start command: answers an image capture request
 * by drawing a picture (another colour for each shot), writing it as JPEG where the request's
 * EXTRA_OUTPUT points (through the MediaStoreProvider stand-in for a content Uri) and returning
 * RESULT_OK to the activity that asked.
 */
public class CameraStandIn {
    private static final int[] COLOURS = {Color.RED, Color.BLUE, Color.rgb(255, 160, 0), Color.MAGENTA};
    private static MediaStoreProvider mediaStore;
    private static int shots;

    public static void install() {
        mediaStore = MediaStoreProvider.register();
    }

    /** Takes the picture if the intent asks for one; false if it is no capture request. */
    public static boolean answer(Activity activity, Intent intent) throws IOException {
        if (intent == null || !MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
            return false;
        }
        // A request without EXTRA_OUTPUT is not handled here, while a camera app answers that case
        // with a small Bitmap in the result's "data" extra.
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = "file".equals(output.getScheme()) ? new File(output.getPath()) : mediaStore.fileOf(output);
        Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        new Canvas(picture).drawColor(COLOURS[shots++ % COLOURS.length]);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        System.out.println("camera: picture " + shots + " into " + file.getName());
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        return true;
    }
}

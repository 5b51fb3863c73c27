/*
 * Builds a photo name from the current local time: IMG_, then yyyyMMdd_HHmmssSSS, then .jpg. Two
 * calls in the same millisecond give the same name.
 */
package feezu.wcz_lib.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FileNameUtil {
    /** A new photo file name from the time of day to the millisecond. */
    public static String newPhotoName() {
        return "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date()) + ".jpg";
    }
}

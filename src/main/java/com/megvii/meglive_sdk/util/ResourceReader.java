/*
 * Reads a raw resource fully into a byte array in 1 KB chunks.
 */
package com.megvii.meglive_sdk.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResourceReader {

    /**
     * 从raw中读取资源文件，返回二进制数组
     * @param resId   raw的id
     */
    public static byte[] readRawResource(Context context, int resId) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        InputStream is = null;
        try {
            is = context.getResources().openRawResource(resId);
            byte[] buf = new byte[1024];
            int read = 0;
            while ((read = is.read(buf)) != -1) {
                baos.write(buf, 0, read);
            }
            baos.close();
            return baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached after an IOException, returning only the bytes read before it; a missing
        // resource throws before reading and is not caught.
        return baos.toByteArray();
    }
}

/*
 * Rotates semi-planar YUV 4:2:0 frames (a full Y plane followed by interleaved chroma byte pairs,
 * as in NV21). Each result is a new buffer of width*height*3/2 bytes.
 */
package com.megvii.meglive_sdk.util;

import android.util.Log;

public class ImageRotator {

    /**
     *  角度旋转
     * @param data      图片数据
     * @param imageWidth  宽
     * @param imageHeight   高
     * @param rotation      旋转角度
     */
    public static byte[] rotate(byte[] data, int imageWidth, int imageHeight, int rotation) {
        Log.w("ceshi","rotate==="+rotation);
        byte[] rotatedData = null;
        // Only 90, 180 and 270 are rotated; 0 or any other value returns the input array itself.
        switch (rotation) {
            case 0:
                break;
            case 90:
                rotatedData = rotate90(data, imageWidth, imageHeight);
                break;
            case 180:
                rotatedData = rotate180(data, imageWidth, imageHeight);
                break;
            case 270:
                rotatedData = rotate270(data, imageWidth, imageHeight);
                break;
        }

        return rotatedData == null ? data : rotatedData;
    }


    public static byte[] rotate90(byte[] data, int imageWidth, int imageHeight) {
        final int length = imageWidth * imageHeight * 3 / 2;
        final byte[] rotatedData = new byte[length];
        int i = 0;
        // Clockwise turn of the Y plane: each column is read bottom to top. For a 2x2 plane [a b;
        // c d] the output is c a d b, that is [c a; d b].
        for (int x = 0; x < imageWidth; x++) {
            for (int y = imageHeight - 1; y >= 0; y--) {
                rotatedData[i++] = data[y * imageWidth + x];
            } // For
        }

        // Chroma is filled from the end backwards, one source pair per step, written so each pair
        // keeps its original byte order.
        i = rotatedData.length - 1;
        int start = imageWidth * imageHeight;
        for (int x = imageWidth - 1; x > 0; x = x - 2) {
            for (int y = 0; y < imageHeight / 2; y++) {
                rotatedData[i--] = data[start + (y * imageWidth) + x];
                rotatedData[i--] = data[start + (y * imageWidth) + (x - 1)];
            } // For
        }

        return rotatedData;
    }

    public static byte[] rotate180(byte[] data, int imageWidth, int imageHeight) {


        int i = 0;
        int count = 0;

        final int length = imageWidth * imageHeight * 3 / 2;
        final byte[] rotatedData = new byte[length];

        // A 180 turn is a plain reversal of the Y bytes, followed by the chroma pairs in reverse
        // order, each pair kept in order.
        for (i = imageWidth * imageHeight - 1; i >= 0; i--) {
            rotatedData[count++] = data[i];
        }

        for (i = length - 1; i >= imageWidth * imageHeight; i -= 2) {
            rotatedData[count++] = data[i - 1];
            rotatedData[count++] = data[i];
        }

        return rotatedData;
    }

    public static byte[] rotate270(byte[] data, int imageWidth, int imageHeight) {
        final int length = imageWidth * imageHeight * 3 / 2;
        final byte[] rotatedData = new byte[length];
        int i = 0;
        // Counter-clockwise turn: columns are taken right to left, each read top to bottom.
        for (int x = imageWidth - 1; x >= 0; x--) {
            for (int y = 0; y < imageHeight; y++) {
                rotatedData[i++] = data[y * imageWidth + x]; // Y
            } // For
        }

        i = imageWidth * imageHeight;
        for (int x = imageWidth - 1; x > 0; x = x - 2) {
            for (int y = 0; y < imageHeight / 2; y++) {
                rotatedData[i++] = data[(imageWidth * imageHeight) + (y * imageWidth) + (x - 1)];
                rotatedData[i++] = data[(imageWidth * imageHeight) + (y * imageWidth) + x];
            } // For
        }

        return rotatedData;
    }
}

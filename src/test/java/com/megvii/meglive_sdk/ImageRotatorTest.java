/*
 * Checks ImageRotator.rotate on a 6x4 NV21 frame at 90, 180 and 270 degrees. The Y plane turns as
 * a 6x4 grid and the interleaved VU plane as a 3x2 grid of pairs, each pair keeping V before U.
 * Width and height swap at 90 and 270.
 */
package com.megvii.meglive_sdk;

import com.megvii.meglive_sdk.util.ImageRotator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;

@RunWith(RobolectricTestRunner.class)
public class ImageRotatorTest {
    /**
     * A 6x4 NV21 frame: Y 0..23 row by row, then two chroma rows of three VU pairs:
     * (100,101) (102,103) (104,105) / (106,107) (108,109) (110,111).
     */
    private static final byte[] FRAME = {
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
            100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111};

    /**
     * Chroma turns like Y but one pair at a time: at 90, the first output chroma row is source
     * pair column 0 read bottom to top, giving (106,107) then (100,101).
     */
    @Test
    public void turnsAnNv21FrameClockwiseWithItsChromaPairs() {
        // 90: 4 wide, 6 high; each row is a source column read bottom to top.
        assertArrayEquals(new byte[]{
                18, 12, 6, 0, 19, 13, 7, 1, 20, 14, 8, 2, 21, 15, 9, 3, 22, 16, 10, 4, 23, 17, 11, 5,
                106, 107, 100, 101, 108, 109, 102, 103, 110, 111, 104, 105}, ImageRotator.rotate(FRAME, 6, 4, 90));
        // At 180 both planes simply reverse, Y byte by byte and chroma pair by pair, so (110,111)
        // comes first but stays in order.
        assertArrayEquals(new byte[]{
                23, 22, 21, 20, 19, 18, 17, 16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0,
                110, 111, 108, 109, 106, 107, 104, 105, 102, 103, 100, 101}, ImageRotator.rotate(FRAME, 6, 4, 180));
        // 270: each row is a source column, from the last, read top to bottom.
        assertArrayEquals(new byte[]{
                5, 11, 17, 23, 4, 10, 16, 22, 3, 9, 15, 21, 2, 8, 14, 20, 1, 7, 13, 19, 0, 6, 12, 18,
                104, 105, 110, 111, 102, 103, 108, 109, 100, 101, 106, 107}, ImageRotator.rotate(FRAME, 6, 4, 270));
    }
}

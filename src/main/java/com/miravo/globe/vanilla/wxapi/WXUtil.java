/*
 * Compresses a bitmap to JPEG at quality 85 and returns the bytes, recycling the bitmap afterwards
 * when asked.
 */
package com.miravo.globe.vanilla.wxapi;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WXUtil {

    // JPEG keeps a photo's thumbnail below the SDK's 64 KiB limit
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 85, output);
        // Recycling comes only after compress, and the caller must not draw the bitmap again.
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }
}

/*
 * Decodes a raw resource into a Bitmap using options from getBitmapOptions. An inSampleSize of 0
 * is treated by BitmapFactory like 1, so the image is decoded at full size.
 */
package com.dradeto.ui_material.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class CommMath{
    public static Bitmap getLocalBitmap(Context context, int res_ld) {
        InputStream is= context.getResources().openRawResource(res_ld);
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, getBitmapOptions(0));
        try { is.close(); } catch (IOException e) { e.printStackTrace(); }
        return bitmap;
    }

    private static BitmapFactory.Options getBitmapOptions(int inSampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        return options;
    }
}

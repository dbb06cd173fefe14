/*
 * Decodes the drawable twice: once for its size only, then for its pixels at the computed sample
 * size.
 */
package com.caltavex.player;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.widget.ImageView;

/**
 * Puts a station's background picture into its ImageView without decoding more pixels than the
 * screen shows.
 */
final class BackgroundImageHelper {

    /**
     * Decodes the bitmap drawable (PNG or JPEG) at the largest power-of-two reduction that still
     * covers the screen in both directions, and sets it as the view's image. The screens clear it
     * again in onDestroy.
     */
    static void setImage(ImageView view, Resources resources, int drawableId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, drawableId, options);
        DisplayMetrics screen = resources.getDisplayMetrics();
        int sampleSize = 1;
        // E.g. a 2160x3840 picture on a 1080x1920 screen halves to 1080x1920, which still covers
        // it, so sampleSize becomes 2; halving again falls short, so the loop stops. A picture
        // smaller than the screen keeps a sampleSize of 1.
        while (options.outWidth / (sampleSize * 2) >= screen.widthPixels
                && options.outHeight / (sampleSize * 2) >= screen.heightPixels) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        view.setImageBitmap(BitmapFactory.decodeResource(resources, drawableId, options));
    }
}

/*
 * Stand-in for wasabeef's fresco-processors BlurPostprocessor (not served by any Maven registry).
 * A Fresco postprocessor: the image is shrunk by the sampling factor, blurred with a box blur of
 * the given radius (three passes, close to a Gaussian), and drawn back at full size.
 */
package jp.wasabeef.fresco.processors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.common.references.CloseableReference;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.request.BasePostprocessor;

/**
 * process draws the source into a bitmap sampling times smaller (at least one pixel per side, so a
 * 3x3 image with sampling 4 gives 1x1), then runs three rounds of a horizontal and a vertical
 * sliding-sum box pass over its ARGB ints. It scales the result into a new full-size bitmap. The
 * small bitmap is closed in the finally block, and the returned reference is left for the caller
 * to close.
 */
public class BlurPostprocessor extends BasePostprocessor {

    private final int radius;
    private final int sampling;

    /** The context is not needed to blur in Java. */
    public BlurPostprocessor(Context context, int radius, int sampling) {
        this.radius = radius;
        this.sampling = Math.max(1, sampling);
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public CacheKey getPostprocessorCacheKey() {
        return new SimpleCacheKey("blur=" + radius + "," + sampling);
    }

    @Override
    public CloseableReference<Bitmap> process(Bitmap source, PlatformBitmapFactory bitmapFactory) {
        int width = source.getWidth();
        int height = source.getHeight();
        int smallWidth = Math.max(1, width / sampling);
        int smallHeight = Math.max(1, height / sampling);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        CloseableReference<Bitmap> small = bitmapFactory.createBitmap(smallWidth, smallHeight);
        try {
            Bitmap blurred = small.get();
            new Canvas(blurred).drawBitmap(source, null, new Rect(0, 0, smallWidth, smallHeight), paint);
            int[] pixels = new int[smallWidth * smallHeight];
            blurred.getPixels(pixels, 0, smallWidth, 0, 0, smallWidth, smallHeight);
            for (int pass = 0; pass < 3; pass++) {
                pixels = boxBlur(pixels, smallWidth, smallHeight, true);
                pixels = boxBlur(pixels, smallWidth, smallHeight, false);
            }
            blurred.setPixels(pixels, 0, smallWidth, 0, 0, smallWidth, smallHeight);
            CloseableReference<Bitmap> result = bitmapFactory.createBitmap(width, height);
            new Canvas(result.get()).drawBitmap(blurred, null, new Rect(0, 0, width, height), paint);
            return result;
        } finally {
            CloseableReference.closeSafely(small);
        }
    }

    /** Each pixel becomes the mean of the 2 * radius + 1 pixels around it along one axis (edges clamped). */
    private int[] boxBlur(int[] in, int width, int height, boolean horizontal) {
        int[] out = new int[in.length];
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int step = horizontal ? 1 : width;
        int span = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * width : line;
            long a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = in[start + Math.min(length - 1, Math.max(0, i)) * step];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                out[start + i * step] = (int) (a / span) << 24 | (int) (r / span) << 16 | (int) (g / span) << 8 | (int) (b / span);
                int leaving = in[start + Math.max(0, i - radius) * step];
                int entering = in[start + Math.min(length - 1, i + radius + 1) * step];
                a += (entering >>> 24) - (leaving >>> 24);
                r += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
                g += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
                b += (entering & 0xff) - (leaving & 0xff);
            }
        }
        return out;
    }
}

package com.syneno.dslrcameraeffect.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurs a picture in plain Java: scaled down by the ratio, smoothed with a box filter, then
 * scaled back up with filtering. The smaller the ratio, the stronger the blur.
 */
public class BlurProcessor {
    private static final int RADIUS = 2;

    public static Bitmap blur(Context context, Bitmap bitmap, float ratio) {
        int width = Math.max(1, Math.round(bitmap.getWidth() * ratio));
        int height = Math.max(1, Math.round(bitmap.getHeight() * ratio));
        Bitmap small = Bitmap.createScaledBitmap(bitmap, width, height, true);
        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        pixels = smooth(smooth(pixels, width, height, 1, 0), width, height, 0, 1);
        small = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        return Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), true);
    }

    /** One pass of a box filter along the step (dx, dy): each channel averaged over its neighbours. */
    private static int[] smooth(int[] pixels, int width, int height, int dx, int dy) {
        int[] out = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = -RADIUS; k <= RADIUS; k++) {
                    int sx = x + k * dx, sy = y + k * dy;
                    if (sx < 0 || sy < 0 || sx >= width || sy >= height) continue;
                    int color = pixels[sy * width + sx];
                    a += color >>> 24;
                    r += (color >> 16) & 0xff;
                    g += (color >> 8) & 0xff;
                    b += color & 0xff;
                    n++;
                }
                out[y * width + x] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        return out;
    }
}

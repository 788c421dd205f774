package co.graphics.image.util;

// Colour helpers: the average colour of a bitmap, and darker/lighter shades of a colour.

import android.graphics.Bitmap;
import android.graphics.Color;

public class BitmapUtils {

    public static int getDominantColor(Bitmap bitmap) {
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return Color.BLACK;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int stepX = Math.max(1, w / 32);
        int stepY = Math.max(1, h / 32);
        long r = 0, g = 0, b = 0, n = 0;
        for (int y = 0; y < h; y += stepY) {
            for (int x = 0; x < w; x += stepX) {
                int c = bitmap.getPixel(x, y);
                r += Color.red(c);
                g += Color.green(c);
                b += Color.blue(c);
                n++;
            }
        }
        return Color.rgb((int) (r / n), (int) (g / n), (int) (b / n));
    }

    public static int darkenColor(int color, float by) {
        float f = 1f - by;
        return Color.argb(Color.alpha(color), clamp(Color.red(color) * f), clamp(Color.green(color) * f),
                clamp(Color.blue(color) * f));
    }

    public static int lighten(int color, float by) {
        return Color.argb(Color.alpha(color),
                clamp(Color.red(color) + (255 - Color.red(color)) * by),
                clamp(Color.green(color) + (255 - Color.green(color)) * by),
                clamp(Color.blue(color) + (255 - Color.blue(color)) * by));
    }

    private static int clamp(float v) {
        return Math.max(0, Math.min(255, Math.round(v)));
    }
}

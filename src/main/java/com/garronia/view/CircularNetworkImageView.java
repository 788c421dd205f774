/*
 * Replaces NetworkImageView's drawing with a circle. When the drawable is a bitmap, onDraw paints
 * it through a BitmapShader as the largest circle that fits inside the padding. Any other
 * drawable, a missing bitmap or a zero-size view falls back to the normal drawing. paint and
 * matrix are reused across draws, while a new shader is built on every draw.
 */
package com.garronia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A Volley NetworkImageView that draws its picture cropped to a circle (member avatars).
 */
public class CircularNetworkImageView extends NetworkImageView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();

    public CircularNetworkImageView(Context context) {
        super(context);
    }

    public CircularNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null
                || getWidth() == 0 || getHeight() == 0) {
            super.onDraw(canvas);
            return;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float diameter = Math.min(width, height);
        // Padding as large as the view, or an empty bitmap, draws nothing at all, not even the
        // fallback.
        if (diameter <= 0 || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return;
        }

        // Centre-crop the bitmap into the circle's square.
        float scale = Math.max(diameter / bitmap.getWidth(), diameter / bitmap.getHeight());
        // The larger ratio makes the bitmap cover the diameter square. A 200x100 bitmap in a
        // 100x100 area gets scale max(0.5, 1.0) = 1.0, stays 200 wide, and is shifted left by (100
        // - 200) / 2 = -50 to centre it.
        float left = getPaddingLeft() + (width - bitmap.getWidth() * scale) / 2f;
        float top = getPaddingTop() + (height - bitmap.getHeight() * scale) / 2f;
        matrix.setScale(scale, scale);
        matrix.postTranslate(left, top);

        // CLAMP would repeat edge pixels, but the scaled bitmap covers the circle, so no edge
        // shows.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);

        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        canvas.drawCircle(cx, cy, diameter / 2f, paint);
    }
}

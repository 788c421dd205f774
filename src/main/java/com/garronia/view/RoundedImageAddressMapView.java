/*
 * onDraw clips all drawing to a rounded rectangle with 5 dp corners that extends 40 px below the
 * view, so only the top corners show as rounded.
 */
package com.garronia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Image view that clips its content to rounded corners.
 */
public class RoundedImageAddressMapView extends AppCompatImageView {

    public RoundedImageAddressMapView(Context context) {
        super(context);
    }

    public RoundedImageAddressMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageAddressMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private float dpToPx(float dp) {
        // Converts density-independent pixels to pixels. At a density of 3.0, 5 dp gives 15.5,
        // because the 0.5 offset is added but the result stays a float.
        return (dp * getContext().getResources().getDisplayMetrics().density) + 0.5f;
    }

    @Override protected void onDraw(Canvas canvas) {
        float corner = dpToPx(5.0f);
        // Extend below the view so only the top corners are rounded
        RectF rect = new RectF(0, 0, this.getWidth(), this.getHeight() + 40);
        Path clipPath = new Path();
        clipPath.addRoundRect(rect, corner, corner, Path.Direction.CW);
        // The clip is set before super.onDraw so that the image drawing is confined to it.
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }

}

/*
 * Gives ViewPager pages a zoom-out swipe: pages within one page of centre are scaled and faded by
 * their distance, and pages further out are hidden.
 */
package com.garronia.transformer;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * The detail pagers' page animation: the page leaving shrinks and fades (zoom-out), the one
 * coming in slides over it.
 */
public class PageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View page, float position) {
        int pageWidth = page.getWidth();
        int pageHeight = page.getHeight();

        if (position < -1 || position > 1) {
            // Off screen.
            page.setAlpha(0f);
        } else {
            // Scale falls from 1 at the centre to MIN_SCALE at offset 0.15, then stays there;
            // position -0.5 gives max(0.85, 0.5) = 0.85.
            float scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
            float verticalMargin = pageHeight * (1 - scale) / 2;
            float horizontalMargin = pageWidth * (1 - scale) / 2;
            if (position < 0) {
                // Pulls the shrunk page back toward the centre by its side margin, less a quarter
                // of the vertical margin.
                page.setTranslationX(horizontalMargin - verticalMargin / 2);
            } else {
                page.setTranslationX(-horizontalMargin + verticalMargin / 2);
            }
            page.setScaleX(scale);
            page.setScaleY(scale);
            // Maps scale 0.85..1 linearly to alpha 0.5..1; position 0.1 gives scale 0.9, so alpha
            // is 0.5 + 0.05/0.15 * 0.5 ≈ 0.667.
            page.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
        }
    }
}

package com.selreren.pkpass.utils.view;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Turns the pass over like a card: each page stays in place and rotates about its vertical axis,
 * and only the half facing the viewer (|position| below 0.5) is shown.
 */
public class FlipPageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        page.setTranslationX(-position * page.getWidth());
        page.setCameraDistance(12000);
        page.setRotationY(-180f * position);
        page.setVisibility(Math.abs(position) < 0.5f ? View.VISIBLE : View.INVISIBLE);
    }
}

// Stand-in for the FAB toolbar library's com.github.fafaldo.fabtoolbar.widget.FABToolbarLayout: a
// FrameLayout holding a FloatingActionButton and a toolbar; show() puts the toolbar in the button's
// place, hide() the button back (no animation). Starts with the button showing.
package com.github.fafaldo.fabtoolbar.widget;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class FABToolbarLayout extends FrameLayout {
    private boolean toolbar;

    public FABToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FABToolbarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        hide();
    }

    /** Shows the toolbar: FloatingActionButton children GONE, the other children VISIBLE. */
    public void show() {
        toolbar = true;
        applyState();
    }

    /** Shows the button again: FloatingActionButton children VISIBLE, the other children GONE. */
    public void hide() {
        toolbar = false;
        applyState();
    }

    public boolean isToolbar() {
        return toolbar;
    }

    private void applyState() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            boolean button = child instanceof FloatingActionButton;
            child.setVisibility(button == toolbar ? View.GONE : View.VISIBLE);
        }
    }
}

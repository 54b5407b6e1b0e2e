/*
 * On every scroll change, checks whether the scroll offset has reached the end of the first child
 * or offset zero, and calls the listener's onBottom or onTop. The call repeats on each scroll step
 * at a border, not just once. Nothing is reported before a listener is set or while there is no
 * child.
 */
package com.pelvivio.aps.onsite.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that tells a listener when it has been scrolled to its top or to its bottom.
 */
public class BorderScrollView extends ScrollView {

    public interface OnBorderListener {
        void onTop();

        void onBottom();
    }

    private OnBorderListener onBorderListener;

    public BorderScrollView(Context context) {
        super(context);
    }

    public BorderScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BorderScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnBorderListener(OnBorderListener onBorderListener) {
        this.onBorderListener = onBorderListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onBorderListener == null || getChildCount() == 0) {
            return;
        }
        View content = getChildAt(0);
        // Bottom is reached when the offset plus the visible height covers the child's measured
        // height, e.g. offset 600 plus height 400 against a 1000 px child. This case is checked
        // first, so content shorter than the view reports bottom, never top.
        if (t + getHeight() >= content.getMeasuredHeight()) {
            onBorderListener.onBottom();
        } else if (t <= 0) {
            onBorderListener.onTop();
        }
    }
}

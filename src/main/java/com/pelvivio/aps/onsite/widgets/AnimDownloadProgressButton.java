/*
 * While in the DOWNLOADING state, draws a translucent bar whose width follows progress, then lets
 * TextView draw the text over it. setState, setProgress and setCurrentText each store their value
 * and call updateText. updateText rebuilds the shown text from currentText, state and progress,
 * then requests a redraw.
 */
package com.pelvivio.aps.onsite.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A button that, in the downloading state, fills from the left with its progress (0..100) and
 * shows the current text with the percentage.
 */
public class AnimDownloadProgressButton extends TextView {

    public static final int NORMAL = 0;
    public static final int DOWNLOADING = 1;

    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int state = NORMAL;
    private float progress = 0f;
    private CharSequence currentText;

    public AnimDownloadProgressButton(Context context) {
        this(context, null);
    }

    public AnimDownloadProgressButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnimDownloadProgressButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        progressPaint.setColor(Color.argb(0x66, 0x1e, 0x88, 0xd5));
        setGravity(Gravity.CENTER);
        setClickable(true);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        updateText();
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        // Progress is clamped to 0..100, so 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0f, Math.min(100f, progress));
        updateText();
    }

    public CharSequence getCurrentText() {
        // Before setCurrentText has been called, this returns the text set through setText.
        return currentText == null ? getText() : currentText;
    }

    public void setCurrentText(CharSequence text) {
        // Null becomes empty, so updateText controls the shown text from this call on.
        currentText = text == null ? "" : text;
        updateText();
    }

    private void updateText() {
        if (currentText == null) {
            // No current text given yet: the text set through setText stays as it is.
        } else if (state == DOWNLOADING && progress > 0) {
            // Progress is cut to an integer: text Download at progress 42.7 shows as Download 42%.
            // At 0 the percentage is left off.
            setText(currentText + " " + (int) progress + "%");
        } else {
            setText(currentText);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (state == DOWNLOADING) {
            // The bar is width times progress over 100: a 200 px wide button at progress 25 gets a
            // 50 px bar.
            canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), progressPaint);
        }
        // Calling super after the bar is drawn puts the text on top of it.
        super.onDraw(canvas);
    }
}

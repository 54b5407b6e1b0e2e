/*
 * Draws three arcs on one circle: a full grey track, then the second progress, then the main
 * progress on top. Both progress arcs start at the top and run clockwise. Each setter clamps its
 * value to 0..1 and requests a redraw. onDraw works out a centred square from the view's size and
 * padding on every pass.
 */
package com.pelvivio.aps.onsite.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that shows two progress values (0..1): the main progress and, beneath it, a second
 * progress in a lighter colour.
 */
public class HoloCircularProgressBar extends View {

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint secondPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF circleBounds = new RectF();

    private float progress = 0f;
    private float secondProgress = 0f;

    public HoloCircularProgressBar(Context context) {
        this(context, null);
    }

    public HoloCircularProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HoloCircularProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The stroke is 8 dp converted to pixels, e.g. 24 px at density 3.
        float stroke = 8 * context.getResources().getDisplayMetrics().density;
        setupPaint(backgroundPaint, Color.rgb(0xdd, 0xdd, 0xdd), stroke);
        setupPaint(secondPaint, Color.rgb(0x9c, 0xcc, 0xe8), stroke);
        setupPaint(progressPaint, Color.rgb(0x1e, 0x88, 0xd5), stroke);
    }

    private static void setupPaint(Paint paint, int color, float stroke) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = clamp(progress);
        invalidate();
    }

    public float getSecondProgress() {
        return secondProgress;
    }

    public void setSecondProgress(float secondProgress) {
        this.secondProgress = clamp(secondProgress);
        invalidate();
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting by half the stroke keeps the stroke's outer edge inside the square; without it
        // the ring would be clipped at the edges.
        float half = progressPaint.getStrokeWidth() / 2;
        // The ring uses the smaller side of the padded area and is centred along the other side. A
        // 300x200 view without padding gives size 200 and left 50.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        circleBounds.set(left + half, top + half, left + size - half, top + size - half);
        canvas.drawArc(circleBounds, 0, 360, false, backgroundPaint);
        // The sweep is 360 times the value, so 0.25 draws a quarter ring starting from -90
        // degrees, the top.
        canvas.drawArc(circleBounds, -90, 360 * secondProgress, false, secondPaint);
        // This arc is drawn last, so it covers the second progress where the two overlap.
        canvas.drawArc(circleBounds, -90, 360 * progress, false, progressPaint);
    }
}

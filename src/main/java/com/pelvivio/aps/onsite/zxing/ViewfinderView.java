/*
 * Draws the scan overlay from the framing rectangle of CameraManager. drawViewfinder only asks for
 * a redraw, and onDraw does the painting.
 */
package com.pelvivio.aps.onsite.zxing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.pelvivio.aps.onsite.zxing.camera.CameraManager;

/**
 * Laid over the camera preview: dims everything outside the scan frame and draws the frame with
 * a red line across its middle.
 */
public final class ViewfinderView extends View {

    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint laserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CameraManager cameraManager;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Black at alpha 0x60, which is 96 of 255, or about 38 % opacity.
        maskPaint.setColor(Color.argb(0x60, 0, 0, 0));
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        // The stroke is 2 dp, turned into pixels by the display density.
        framePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        laserPaint.setColor(Color.RED);
        laserPaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    public void drawViewfinder() {
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Nothing is drawn until setCameraManager has been called and the camera knows its surface
        // size.
        if (cameraManager == null) {
            return;
        }
        Rect frame = cameraManager.getFramingRect();
        if (frame == null) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        // The four bands (top full width, left and right between the frame's top and bottom,
        // bottom full width) do not overlap, so every dimmed pixel gets the mask once.
        canvas.drawRect(0, 0, width, frame.top, maskPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, maskPaint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, maskPaint);
        canvas.drawRect(0, frame.bottom, width, height, maskPaint);
        canvas.drawRect(frame, framePaint);
        // For example, a frame with top 120 and height 720 puts the line at y 480.
        int middle = frame.top + frame.height() / 2;
        canvas.drawLine(frame.left, middle, frame.right, middle, laserPaint);
    }
}

/*
 * Collects touch strokes into one Path, drawn as black round-capped lines over an optional
 * background bitmap stretched to the view. hasSignature turns true on the first handled touch.
 * Only clearCanvas resets it, together with the path and the background. getSignatureBitmap
 * renders the view, background and strokes onto white. The listener hears of every handled touch
 * event and of each clear.
 */
package com.pelvivio.aps.onsite.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A canvas to sign on with a finger. An earlier signature can be shown beneath as background.
 */
public class SignatureView extends View {

    public interface SignatureChangedListener {
        void signatureChanged();

        void signatureCleared();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private Bitmap backgroundBitmap;
    private boolean hasSignature;
    private float lastX;
    private float lastY;
    private SignatureChangedListener signatureChangedListener;

    public SignatureView(Context context) {
        this(context, null);
    }

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The stroke is 3 dp, e.g. 6 px at density 2.
        paint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
    }

    public void setSignatureChangedListener(SignatureChangedListener listener) {
        this.signatureChangedListener = listener;
    }

    public void setBackgroundBitmap(Bitmap bitmap) {
        this.backgroundBitmap = bitmap;
        invalidate();
    }

    /** The drawn signature over the background on white, or null if nothing has been drawn. */
    public Bitmap getSignatureBitmap() {
        // Null also while the view has no size yet, since a bitmap can't be created with zero
        // width or height.
        if (!hasSignature || getWidth() <= 0 || getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        // draw runs the view's full drawing, including onDraw, into the offscreen canvas.
        draw(canvas);
        return bitmap;
    }

    public void clearCanvas() {
        path.reset();
        // Clearing also drops the background, so an earlier signature doesn't reappear.
        backgroundBitmap = null;
        hasSignature = false;
        invalidate();
        if (signatureChangedListener != null) {
            signatureChangedListener.signatureCleared();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (backgroundBitmap != null) {
            // A null source rect with the view's bounds as the destination stretches the whole
            // bitmap to fill the view, whatever its aspect ratio.
            canvas.drawBitmap(backgroundBitmap, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the gesture, so vertical strokes draw
                // instead of scrolling.
                getParent().requestDisallowInterceptTouchEvent(true);
                path.moveTo(x, y);
                // a dot for a single tap
                path.lineTo(x + 0.1f, y + 0.1f);
                break;
            case MotionEvent.ACTION_MOVE:
                // Points batched since the last event are joined with straight lines, so fast
                // strokes keep their shape.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                    lastX = event.getHistoricalX(i);
                    lastY = event.getHistoricalY(i);
                }
                // Curves toward the midpoint between the last point and the current one, using the
                // last point as the control point, which smooths corners. The next move continues
                // from that midpoint.
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                break;
            default:
                // Other actions, such as cancel, are not handled, so hasSignature and the listener
                // are left untouched.
                return false;
        }
        // Saved as the control point for the next move's curve.
        lastX = x;
        lastY = y;
        hasSignature = true;
        invalidate();
        if (signatureChangedListener != null) {
            signatureChangedListener.signatureChanged();
        }
        return true;
    }
}

/*
 * Camera barcode-scanning screen that subclasses complete by supplying a container and handling
 * results. A subclass calls setContainer, which checks or requests camera permission and then
 * calls startScanning. startScanning inflates the scan layout into the container and opens the
 * camera once a drawing surface exists, either at once or later from surfaceCreated.
 * CaptureHandler decodes frames and calls onBarcodeDecoded. A good read beeps, gets its result
 * points drawn onto the bitmap and is passed to onDecodeSuccess. The flags hasSurface,
 * initialized, previewing, permissionDenied and requestingPermission coordinate these steps across
 * lifecycle callbacks: onPause closes the camera unless a permission prompt is open, and onStop
 * removes the layout so the next start builds it again.
 */
package com.pelvivio.aps.onsite.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pelvivio.aps.onsite.R;
import com.pelvivio.aps.onsite.zxing.BeepManager;
import com.pelvivio.aps.onsite.zxing.CaptureHandler;
import com.pelvivio.aps.onsite.zxing.DecodeFormatParser;
import com.pelvivio.aps.onsite.zxing.InactivityTimer;
import com.pelvivio.aps.onsite.zxing.ViewfinderView;
import com.pelvivio.aps.onsite.zxing.camera.CameraManager;

import app.log.Logger;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class QrCodeScanActivity extends OnSiteBaseActivity implements SurfaceHolder.Callback, CaptureHandler.ResultCallback
{
    private final static String TAG = QrCodeScanActivity.class.getSimpleName();

    /**
     * hasSurface follows the SurfaceHolder callbacks. initialized means the layout is inflated and
     * is cleared in onStop. previewing means the camera is treated as running.
     */
    private boolean hasSurface;
    private boolean initialized = false;
    protected boolean previewing;
    /**
     * Set after a refusal so setContainer does not ask again. requestingPermission stays true
     * while the prompt is open, because the prompt pauses the activity and onPause must not close
     * the camera then.
     */
    private boolean permissionDenied = false;
    private boolean requestingPermission = false;

    /**
     * Static and never reset in this class, so the camera error dialog appears at most once per
     * process, whichever scan screen fails.
     */
    static boolean sHasShownError = false;

    /**
     * Supplied through setContainer. It must be set before initView runs, because the scan layout
     * is inflated into it.
     */
    LinearLayout container;

    private CameraManager cameraManager;
    private CaptureHandler handler;
    private SurfaceView surfaceView;
    private ViewfinderView viewfinderView;
    private Collection<BarcodeFormat> decodeFormats;
    private InactivityTimer inactivityTimer;
    private BeepManager beepManager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        hasSurface = false;
        // The timer and beep manager live as long as the activity. The beep manager is closed in
        // onDestroy, and the timer is shut down in onStop.
        inactivityTimer = new InactivityTimer(this);
        beepManager = new BeepManager(this);
    }

    protected void hideKeyboard()
    {
        View view = getCurrentFocus();
        if (view != null)
        {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            // Returning true consumes the hardware focus and camera keys, so they are not passed
            // on while scanning.
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_CAMERA:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onPause()
    {
        // Skipped while the permission prompt is open, because that prompt alone triggers this
        // pause.
        if (!this.requestingPermission)
        {
            pauseCamera();
        }
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        beepManager.close();
    }

    @Override
    public final void drawViewfinder()
    {
        viewfinderView.drawViewfinder();
    }

    /**
     * Closes the camera only if it was marked as previewing. It always calls stopPreview, which
     * subclasses may override, and which here only clears previewing.
     */
    protected final void pauseCamera()
    {
        if (previewing)
        {
            closeCamera();
        }
        stopPreview();
    }

    private void closeCamera()
    {
        try
        {
            // previewing is cleared first. If closing throws, onCameraError calls pauseCamera
            // again, which then skips closeCamera instead of looping. The handler is quit and
            // nulled so the next initCamera builds a new one.
            previewing = false;
            if (handler != null)
            {
                handler.quit();
                handler = null;
            }
            inactivityTimer.pause();
            cameraManager.close();
        } catch (RuntimeException e)
        {
            Logger.fatal(getClass(), e, TAG + " Unexpected error closing camera");
            onCameraError();
        }
    }

    private void initCamera(SurfaceHolder surfaceHolder)
    {
        try
        {
            // The scan area is three quarters of the surface's current size. For example, a 1080 ×
            // 1920 surface gives 810 × 1440, multiplied before dividing in integer arithmetic.
            hideKeyboard();
            // scan area covers three quarters of the surface in each direction
            cameraManager.setManualFramingRect(surfaceView.getWidth() * 3 / 4, surfaceView.getHeight() * 3 / 4);
            Logger.debug(getClass(), TAG + " Manual Frame width: " + surfaceView.getWidth() * 3 / 4);
            Logger.debug(getClass(), TAG + " Manual Frame height: " + surfaceView.getHeight() * 3 / 4);
            cameraManager.open(surfaceHolder);
            // Set once the camera is open, so that if a step below throws, onCameraError's
            // pauseCamera closes it again. An exception from open leaves it false.
            previewing = true;
            // An existing handler is reused. closeCamera nulls it, so after a pause a fresh one is
            // created.
            if (handler == null)
            {
                handler = new CaptureHandler(this, decodeFormats, null, cameraManager);
            }
            inactivityTimer.resume();
        } catch (IOException e)
        {
            Logger.fatal(getClass(), TAG + " " + e);
            onCameraError();
        } catch (RuntimeException e)
        {
            Logger.fatal(getClass(), e, TAG + " Unexpected error initializing camera");
            onCameraError();
        }
    }

    @Override
    public final void onBarcodeDecoded(Result result, Bitmap barcode)
    {
        // Every callback counts as activity for the inactivity timer. A null bitmap skips the beep
        // and the callback and asks the handler to restart the preview after 100 ms.
        inactivityTimer.onActivity();
        if (null == barcode)
        {
            Logger.fatal(getClass(), TAG + " an empty bitmap");
            restartPreviewDelayed(100L);
        } else
        {
            beepManager.playBeep();
            drawResultPoints(barcode, result);
            onDecodeSuccess(result, barcode);
        }
    }

    private List<String> getFormatNames()
    {
        // These names and the "QR_CODE_MODE" mode string are passed to DecodeFormatParser. Which
        // formats are actually decoded depends on that parser.
        String[] values = {"AZTEC", "CODABAR", "CODE_39", "CODE_93", "CODE_128", "DATA_MATRIX", "EAN_8", "EAN_13", "ITF", "MAXICODE", "QR_CODE", "RSS_14", "RSS_EXPANDED", "UPC_A", "UPC_E", "UPC_EAN_EXTENSION"};
        List<String> names = new ArrayList<String>();

        for (int i = 0; i < values.length; i++)
        {
            names.add(values[i]);
        }

        return names;
    }

    private static void drawResultLine(Canvas canvas, Paint paint, ResultPoint a, ResultPoint b)
    {
        canvas.drawLine(a.getX(), a.getY(), b.getX(), b.getY(), paint);
    }

    private void drawResultPoints(Bitmap barcode, Result rawResult)
    {
        // Draws directly into the decoded bitmap, so onDecodeSuccess receives the marked image. A
        // 3 px border is inset 2 px from each edge. Two points are joined by one line. Four points
        // from UPC-A or EAN-13 become two lines, joining 0–1 and 2–3. Any other count is drawn as
        // 10 px dots.
        ResultPoint[] points = rawResult.getResultPoints();
        if (points != null && points.length > 0)
        {
            Canvas canvas = new Canvas(barcode);
            Paint paint = new Paint();

            paint.setColor(getResources().getColor(R.color.result_image_border));
            paint.setStrokeWidth(3.0f);
            paint.setStyle(Paint.Style.STROKE);
            Rect border = new Rect(2, 2, barcode.getWidth() - 2, barcode.getHeight() - 2);
            canvas.drawRect(border, paint);
            paint.setColor(getResources().getColor(R.color.result_points));
            if (points.length == 2)
            {
                paint.setStrokeWidth(4.0f);
                drawResultLine(canvas, paint, points[0], points[1]);
            } else if (points.length == 4 && (rawResult.getBarcodeFormat() == BarcodeFormat.UPC_A || rawResult.getBarcodeFormat() == BarcodeFormat.EAN_13))
            {
                drawResultLine(canvas, paint, points[0], points[1]);
                drawResultLine(canvas, paint, points[2], points[3]);
            } else
            {
                paint.setStrokeWidth(10.0f);
                for (ResultPoint point : points)
                {
                    canvas.drawPoint(point.getX(), point.getY(), paint);
                }
            }
        }
    }

    private void onCameraError()
    {
        // Stops the camera, shows the dialog only if no screen has shown it yet, then always lets
        // the subclass react through onScanFinished.
        pauseCamera();
        if (!sHasShownError)
        {
            sHasShownError = true;
            showCameraErrorDialog();
        }
        onScanFinished();
    }

    private boolean hasCameraPermission()
    {
        return ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED;
    }

    private void requestCameraPermission()
    {
        // Request code 1 must match the case in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.CAMERA"}, 1);
        this.requestingPermission = true;
    }

    /*
     * called after the camera failed and scanning was stopped
     *
     * if onScanFinished is not overridden by other Activities which extends this Activity,
     * it does nothing.
     */
    protected void onScanFinished()
    {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // An empty results array, which occurs when the request is interrupted, is treated
                // as a refusal. requestingPermission is cleared in both branches.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startScanning();
                } else
                {
                    pauseCamera();
                    this.permissionDenied = true;
                }
                this.requestingPermission = false;
        }
    }

    private void initView()
    {
        // Runs once per start, since onStop clears initialized. The casts rely on the layout's
        // first child being the SurfaceView and the second the ViewfinderView. Without a surface
        // yet, the camera opens later from surfaceCreated.
        if (initialized)
        {
            return;
        }
        String decodeMode = "QR_CODE_MODE";
        decodeFormats = DecodeFormatParser.parse(getFormatNames(), decodeMode);
        this.cameraManager = new CameraManager(getApplication());
        LayoutInflater inflater = getLayoutInflater();
        FrameLayout view = (FrameLayout) inflater.inflate(R.layout.qrcode_scan_layout, container, false);
        container.addView(view);
        this.viewfinderView = (ViewfinderView) view.getChildAt(1);
        this.viewfinderView.setCameraManager(this.cameraManager);
        this.handler = null;
        this.viewfinderView.setVisibility(View.VISIBLE);
        this.surfaceView = (SurfaceView) view.getChildAt(0);
        final SurfaceHolder surfaceHolder = this.surfaceView.getHolder();
        if (this.hasSurface)
        {
            this.initCamera(surfaceHolder);
        } else
        {
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        beepManager.prepare();
        this.initialized = true;
    }

    /*
         * Marks the camera preview as stopped.
         */
    protected void stopPreview()
    {
        previewing = false;
    }

    protected final void restartPreviewDelayed(long delayMS)
    {
        // Posts the restart_preview message to the capture handler after the given delay, and
        // marks the preview as running.
        if (this.handler != null)
        {
            this.handler.sendEmptyMessageDelayed(R.id.restart_preview, delayMS);
        }
        previewing = true;
    }

    protected final void setContainer(LinearLayout container)
    {
        // This is the entry point for subclasses. If the preview is already running, only the
        // stored container changes. Otherwise it starts at once with permission, asks once if
        // never refused, and after a refusal only stops the camera.
        this.container = container;
        if (this.previewing)
        {
            return;
        }
        if (hasCameraPermission())
        {
            startScanning();
        } else if (this.permissionDenied == false)
        {
            requestCameraPermission();
        } else
        {
            pauseCamera();
        }
    }

    /*
     * called when the camera preview is running after startScanning
     * 
     * if onPreviewStarted is not overridden by other Activities which extends this Activity,
     * it does nothing
     */
    protected void onPreviewStarted()
    {
    }

    protected final void startScanning()
    {
        hideKeyboard();

        // Returns silently without permission, so the caller gets no callback.
        if (!hasCameraPermission())
        {
            return;
        }

        if (!this.previewing)
        {
            if (!this.initialized)
            {
                this.initView();
            }
            container.setVisibility(View.VISIBLE);
            if (this.hasSurface)
            {
                SurfaceHolder surfaceHolder = this.surfaceView.getHolder();
                this.initCamera(surfaceHolder);
            } else
            {
                surfaceView.getHolder().addCallback(this);
                viewfinderView.setVisibility(View.VISIBLE);
            }
        }

        // onPreviewStarted runs only if the camera actually opened. Without a surface it runs
        // later, when surfaceCreated calls startScanning again.
        if (previewing)
        {
            onPreviewStarted();
        }
    }

    protected void onDecodeSuccess(Result result, Bitmap barcode)
    {
    }

    private void removeSurfaceCallback()
    {
        // The callback is removed only when no surface is held, which leaves a live surface's
        // callback in place.
        if (!this.hasSurface && this.surfaceView != null)
        {
            this.surfaceView.getHolder().removeCallback(this);
        }
    }

    @Override
    public void onStop()
    {
        // Removing the views and clearing initialized means the next setContainer or startScanning
        // inflates a fresh layout into the container.
        if (container != null)
        {
            container.removeAllViews();
        }
        removeSurfaceCallback();
        this.initialized = false;
        inactivityTimer.shutdown();
        super.onStop();
    }

    @Override
    public final ViewfinderView getViewfinderView()
    {
        return viewfinderView;
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder)
    {
        if (holder == null)
        {
            Logger.debug(getClass(), TAG + " *** WARNING *** surfaceCreated() gave us a null surface!");
        }
        // The hasSurface guard starts scanning only once per surface, even if this callback
        // arrives more than once.
        if (!hasSurface)
        {
            hasSurface = true;
            startScanning();
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder)
    {
        // After this, startScanning waits for a new surface instead of opening the camera on the
        // old holder.
        hasSurface = false;
    }

    private void showCameraErrorDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.check_in_camera_error_msg));
        builder.setPositiveButton(R.string.button_ok, null);
        builder.show();
    }
}

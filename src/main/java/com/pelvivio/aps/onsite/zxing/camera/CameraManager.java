/*
 * Wraps the old android.hardware.Camera API for the scanner. open must come first, then
 * startPreview, and after that requestPreviewFrame hands one frame at a time to a decoder handler.
 * buildLuminanceSource runs on the decoder's thread and crops that frame to the framing rectangle.
 * The framing rectangle is worked out lazily from the surface size and an optional manual size,
 * and it is cleared whenever either one changes. Every method is synchronized on the manager,
 * because it is used from both the main thread and the decode thread.
 */
package com.pelvivio.aps.onsite.zxing.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * Opens the back camera, shows its preview on a surface and hands single preview frames to a
 * decoder. Frames are turned upright for a portrait screen before decoding.
 */
public final class CameraManager {

    private final Context context;
    private Camera camera;
    /**
     * The size of the preview surface, taken in open. getFramingRect and the scaling in
     * buildLuminanceSource rely on it.
     */
    private Rect surfaceRect;
    private Rect framingRect;
    /**
     * 0 means no manual size, so the default of three quarters of the surface is used.
     */
    private int manualWidth;
    private int manualHeight;
    /**
     * The camera's preview size as reported in open. Every frame is tagged with this size,
     * unrotated.
     */
    private int previewWidth;
    private int previewHeight;
    private boolean portrait;
    private boolean previewing;

    public CameraManager(Context context) {
        this.context = context;
    }

    public synchronized void setManualFramingRect(int width, int height) {
        manualWidth = width;
        manualHeight = height;
        framingRect = null;
    }

    /**
     * A camera that is already open is reused, so calling open again only refreshes the focus
     * mode, the orientation, the surface and the framing rectangle.
     */
    public synchronized void open(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            camera = openBackCamera();
            if (camera == null) {
                throw new IOException("No camera could be opened");
            }
        }
        portrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        Camera.Parameters parameters = camera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Continuous focus is set only when the camera lists it. Otherwise the camera keeps its
        // current focus mode.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        if (size != null) {
            previewWidth = size.width;
            previewHeight = size.height;
        }
        // 90 turns the preview upright on a portrait screen, and buildLuminanceSource turns the
        // frames the same way.
        camera.setDisplayOrientation(portrait ? 90 : 0);
        camera.setPreviewDisplay(holder);
        surfaceRect = holder.getSurfaceFrame();
        framingRect = null;
    }

    /**
     * Returns the first back-facing camera. Without one it uses camera 0, and with no cameras at
     * all it returns null, which open turns into an IOException.
     */
    private static Camera openBackCamera() {
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return Camera.open(i);
            }
        }
        return count > 0 ? Camera.open(0) : null;
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    public synchronized void close() {
        if (camera != null) {
            stopPreview();
            camera.release();
            camera = null;
            framingRect = null;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            // Clearing the one-shot callback keeps a frame that is still pending from reaching a
            // handler after the stop.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /** The next preview frame is sent to the handler as message what with (width, height, data). */
    public synchronized void requestPreviewFrame(final Handler handler, final int what) {
        // Without an open, previewing camera the request is silently ignored, and no message ever
        // arrives.
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera c) {
                    if (handler != null && data != null) {
                        handler.obtainMessage(what, previewWidth, previewHeight, data).sendToTarget();
                    }
                }
            });
        }
    }

    /** The scan frame in the coordinates of the preview surface, centred. */
    public synchronized Rect getFramingRect() {
        if (framingRect == null) {
            if (surfaceRect == null || surfaceRect.width() <= 0 || surfaceRect.height() <= 0) {
                return null;
            }
            // Manual sizes are clamped to the surface. For example, on a 540×960 surface without a
            // manual size this gives 405×720 at left 67, top 120.
            int width = manualWidth > 0 ? Math.min(manualWidth, surfaceRect.width()) : surfaceRect.width() * 3 / 4;
            int height = manualHeight > 0 ? Math.min(manualHeight, surfaceRect.height()) : surfaceRect.height() * 3 / 4;
            int left = (surfaceRect.width() - width) / 2;
            int top = (surfaceRect.height() - height) / 2;
            framingRect = new Rect(left, top, left + width, top + height);
        }
        return framingRect;
    }

    /**
     * Builds the luminance source of the scan frame out of a preview frame of the given size. For a
     * portrait screen the frame is turned a quarter clockwise first, like the preview shown.
     */
    public synchronized PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        if (portrait) {
            byte[] rotated = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Pixel (x, y) moves to row x, column height−1−y of an image height pixels
                    // wide, which is a clockwise quarter turn. Only the first width×height bytes
                    // are read, which is the luminance plane.
                    rotated[x * height + height - y - 1] = data[x + y * width];
                }
            }
            data = rotated;
            int swap = width;
            width = height;
            height = swap;
        }
        Rect frame = getFramingRect();
        if (frame == null) {
            return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        }
        // Maps the frame from surface to image coordinates. For example, a 1920×1080 preview
        // rotated to 1080×1920 on a 540×960 surface turns a 405×720 frame at (67, 120) into a
        // 810×1440 crop at (134, 240).
        int left = frame.left * width / surfaceRect.width();
        int top = frame.top * height / surfaceRect.height();
        int cropWidth = frame.width() * width / surfaceRect.width();
        int cropHeight = frame.height() * height / surfaceRect.height();
        // When the crop scales down to zero in either direction, the whole image is decoded
        // instead.
        if (cropWidth <= 0 || cropHeight <= 0) {
            return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        }
        return new PlanarYUVLuminanceSource(data, width, height, left, top, cropWidth, cropHeight, false);
    }
}

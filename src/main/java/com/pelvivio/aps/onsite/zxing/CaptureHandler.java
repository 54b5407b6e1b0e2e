/*
 * Runs the barcode scan loop on the main thread. A worker thread with its own looper decodes one
 * camera preview frame per request. The handler starts the preview and asks CameraManager for a
 * single frame, which goes to the worker. The worker answers with decode_succeeded or
 * decode_failed. A failure asks for the next frame straight away, while a success stops the loop.
 * The shared state field lets restartPreviewAndDecode resume only from SUCCESS, and quit must run
 * before the screen goes away so that the worker's looper ends.
 */
package com.pelvivio.aps.onsite.zxing;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.pelvivio.aps.onsite.R;
import com.pelvivio.aps.onsite.zxing.camera.CameraManager;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

import app.log.Logger;

/**
 * Runs on the main thread: starts the preview, feeds preview frames to a decode thread and hands
 * a decoded barcode back to the screen. After a success no frame is asked for until the screen
 * sends R.id.restart_preview.
 */
public final class CaptureHandler extends Handler {

    /** What the scanning screen offers to the handler. */
    public interface ResultCallback {
        /**
         * The bitmap is the grey crop that was decoded, made on the decode thread by toBitmap.
         */
        void onBarcodeDecoded(Result result, Bitmap barcode);

        void drawViewfinder();

        ViewfinderView getViewfinderView();
    }

    private enum State {PREVIEW, SUCCESS, DONE}

    private final ResultCallback callback;
    private final CameraManager cameraManager;
    private final DecodeThread decodeThread;
    /**
     * Read and written only on the main thread. PREVIEW means a frame is on its way to the
     * decoder, SUCCESS means the loop is halted after a hit, and DONE is set by quit.
     */
    private State state;

    public CaptureHandler(ResultCallback callback, Collection<BarcodeFormat> decodeFormats,
                          String characterSet, CameraManager cameraManager) {
        super(Looper.getMainLooper());
        this.callback = callback;
        this.cameraManager = cameraManager;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // An empty or null format collection adds no POSSIBLE_FORMATS hint, so the reader is not
        // limited to a list.
        if (decodeFormats != null && !decodeFormats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        decodeThread = new DecodeThread(this, hints);
        decodeThread.start();
        // Starting in SUCCESS is what lets the restartPreviewAndDecode call below go past its
        // state check and request the first frame.
        state = State.SUCCESS;
        cameraManager.startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == R.id.restart_preview) {
            restartPreviewAndDecode();
        } else if (message.what == R.id.decode_succeeded) {
            // No new frame is requested here; the loop stays halted until the screen posts
            // R.id.restart_preview.
            state = State.SUCCESS;
            Object[] payload = (Object[]) message.obj;
            callback.onBarcodeDecoded((Result) payload[0], (Bitmap) payload[1]);
        } else if (message.what == R.id.decode_failed) {
            // try the next frame
            state = State.PREVIEW;
            cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
        }
    }

    /**
     * Call on the main thread. The camera preview stops first, so no further frames arrive, and
     * then the worker is told to end its looper.
     */
    public void quit() {
        state = State.DONE;
        cameraManager.stopPreview();
        Handler decodeHandler = decodeThread.getHandler();
        Message.obtain(decodeHandler, R.id.quit).sendToTarget();
        try {
            // Waits at most 500 ms for the worker to finish; if it takes longer, quit returns
            // anyway.
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Results the worker posted before it stopped are dropped here, so the callback hears
        // nothing after quit.
        removeMessages(R.id.decode_succeeded);
        removeMessages(R.id.decode_failed);
        removeMessages(R.id.restart_preview);
    }

    private void restartPreviewAndDecode() {
        // Outside SUCCESS this does nothing: in PREVIEW a frame is already out, and in DONE the
        // scan has been quit.
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            cameraManager.startPreview();
            cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
            callback.drawViewfinder();
        }
    }

    /** A thread with its own looper that decodes one frame per decode message. */
    private final class DecodeThread extends Thread {
        /**
         * The CaptureHandler that receives decode_succeeded and decode_failed.
         */
        private final Handler resultHandler;
        private final MultiFormatReader reader = new MultiFormatReader();
        /**
         * Set once by run on the worker thread, and guarded by lock so that getHandler on another
         * thread sees it.
         */
        private Handler handler;
        private final Object lock = new Object();

        DecodeThread(Handler resultHandler, Map<DecodeHintType, Object> hints) {
            super("BarcodeDecode");
            this.resultHandler = resultHandler;
            reader.setHints(hints);
        }

        /**
         * Blocks the caller until run has made the handler, which is needed because start returns
         * before the looper exists. If the waiting thread is interrupted, it returns null and
         * keeps the interrupt flag.
         */
        Handler getHandler() {
            synchronized (lock) {
                while (handler == null) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return null;
                    }
                }
                return handler;
            }
        }

        @Override
        public void run() {
            // The looper has to be prepared before the Handler below is created on this thread.
            Looper.prepare();
            synchronized (lock) {
                handler = new Handler(Looper.myLooper()) {
                    @Override
                    public void handleMessage(Message message) {
                        if (message.what == R.id.decode) {
                            decode((byte[]) message.obj, message.arg1, message.arg2);
                        } else if (message.what == R.id.quit) {
                            // Ending the looper makes Looper.loop return, and with it run, so the
                            // thread ends.
                            Looper.myLooper().quit();
                        }
                    }
                };
                // Wakes every thread that is waiting in getHandler.
                lock.notifyAll();
            }
            Looper.loop();
        }

        /**
         * Every call posts exactly one reply, success or failure, and that reply drives the next
         * step of the main-thread loop.
         */
        private void decode(byte[] data, int width, int height) {
            Result rawResult = null;
            PlanarYUVLuminanceSource source = null;
            try {
                source = cameraManager.buildLuminanceSource(data, width, height);
                rawResult = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException e) {
                // nothing found in this frame
            } catch (RuntimeException e) {
                Logger.error(getClass(), e, "Decoding a preview frame failed");
            } finally {
                // Clears the reader's state after each frame, whether or not it decoded, so that
                // nothing carries over to the next frame.
                reader.reset();
            }
            // The payload array is read back by position in handleMessage: index 0 is the Result
            // and index 1 is the Bitmap.
            if (rawResult != null && source != null) {
                Message.obtain(resultHandler, R.id.decode_succeeded,
                        new Object[]{rawResult, toBitmap(source)}).sendToTarget();
            } else {
                Message.obtain(resultHandler, R.id.decode_failed).sendToTarget();
            }
        }

        /** A mutable grey picture of the decoded frame, in the coordinates of the result points. */
        private Bitmap toBitmap(PlanarYUVLuminanceSource source) {
            int width = source.getWidth();
            int height = source.getHeight();
            byte[] matrix = source.getMatrix();
            int[] pixels = new int[width * height];
            for (int i = 0; i < pixels.length; i++) {
                int grey = matrix[i] & 0xff;
                // Multiplying by 0x00010101 copies the grey byte into red, green and blue. For
                // example, grey 0x80 gives 0xff808080.
                pixels[i] = 0xff000000 | (grey * 0x00010101);
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        }
    }
}

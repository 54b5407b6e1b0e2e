/*
 * Downloads remote images as Drawables on AsyncTasks and keeps the successful ones in an in-memory
 * map keyed by URL. The single instance from getInstance holds two maps: the cache of finished
 * images and the running task for each URL. downloadImageAsync starts a task and records it. On
 * the main thread, the task either caches the result and tells its listener, or reports failure
 * with code 0, and then removes itself from the task map. cancelDownloadImage cancels the recorded
 * task, which also removes it and detaches its listener.
 */
package com.pelvivio.aps.onsite.service;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;

import app.net.TlsSocketFactory;

import app.log.Logger;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class ImageDownloader {

    private static final String TAG = "ImageDownloader";

    private static ImageDownloader instance = null;

    /**
     * Grows with every successful download; nothing in this class removes entries.
     */
    private Map<String, Drawable> imageCache;
    /**
     * Holds the latest task started for each URL. A second download of the same URL replaces the
     * map entry, but the earlier task keeps running.
     */
    private Map<String, AddonThumbnailDownloadTask> thumbnailDownloadTasks;


    private class AddonThumbnailDownloadTask extends AsyncTask<String, Integer, Drawable> {
        // Before the tasks execution
        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so the listener hears of the start
            // before any result.
            listener.imageDownloadStarted();

            Logger.info(this.getClass(), TAG + " AddonThumbnailDownloadTask onPreExecute() called");
        }

        private OnSiteImageDownloadListener listener;

        private String imageUrl;

        public AddonThumbnailDownloadTask(OnSiteImageDownloadListener l) {
            listener = l;
        }

        @Override
        protected Drawable doInBackground(String... params) {
            Logger.info(this.getClass(), TAG + " doInBackground(Params... params) called");
            Drawable drawable = null;

            // The URL is kept on the task so onPostExecute and onCancelled can find their cache
            // and task map entries.
            this.imageUrl = params[0];

            try {
                URL url = new URL(imageUrl);

                URLConnection connection = url.openConnection();
                // The wrapper is applied only on API level 21 and lower, and only to https
                // connections; newer versions and plain http use the default connection.
                if (Build.VERSION.SDK_INT <= 21 && connection instanceof HttpsURLConnection) {
                    // On API 21 and below, enable TLS 1.2 for https images
                    ((HttpsURLConnection) connection).setSSLSocketFactory(
                            new TlsSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory()));
                }

                // Any failure while opening, reading or decoding ends in the catch below, leaving
                // drawable null so onPostExecute reports a failure.
                InputStream is = (InputStream) connection.getContent();
                try {
                    // createFromStream returns null when the bytes can't be decoded, which also
                    // ends as a failure.
                    drawable = Drawable.createFromStream(is, "src name");
                } finally {
                    if (is != null) {
                        is.close();
                    }
                }

            } catch (Exception e) {
                Logger.debug(this.getClass(), TAG + " Download add-on image error: " + e.getLocalizedMessage());
            }

            return drawable;
        }

        // after the tasks finished
        @Override
        protected void onPostExecute(Drawable result) {
            Logger.warn(this.getClass(), TAG + " onPostExecute(Result result) called");

            if (result != null) {
                imageCache.put(imageUrl, result);

                if (listener != null) {
                    listener.imageDownloadSucceeded(imageUrl);
                }

            } else {
                if (listener != null) {
                    // Failures carry no detail; the code passed is always 0.
                    listener.imageDownloadFailed(0);
                }
            }

            // Remove task from the running tasks list
            if (thumbnailDownloadTasks.get(this.imageUrl) == this) {
                // The identity check keeps an older task for the same URL from removing a newer
                // task's entry.
                thumbnailDownloadTasks.remove(this.imageUrl);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progresses) {
            Logger.warn(this.getClass(), TAG + " onProgressUpdate(Progress... progresses) called");
        }

        /**
         * After cancel, AsyncTask calls onCancelled instead of onPostExecute, so this is the only
         * cleanup a cancelled task gets.
         */
        @Override
        protected void onCancelled() {
            // Remove task from the running tasks list
            if (thumbnailDownloadTasks.get(this.imageUrl) == this) {
                thumbnailDownloadTasks.remove(this.imageUrl);
            }

            // Set listener to null, so nobody will listen to the result
            listener = null;
        }
    }

    private ImageDownloader() {
        imageCache = new HashMap<>();
        thumbnailDownloadTasks = new HashMap<>();
    }

    /**
     * synchronized so two threads asking at the same time can't create two instances.
     */
    public static synchronized ImageDownloader getInstance() {
        if (instance == null) {
            instance = new ImageDownloader();
            Logger.info(instance.getClass(), TAG + " ImageDownloader Creating");
        }
        return instance;
    }

    /**
     * Does nothing for a URL with no recorded task; cancel(true) also interrupts the download
     * thread if it is running.
     */
    public void cancelDownloadImage(String imageUrl) {
        AddonThumbnailDownloadTask task = null;

        if (thumbnailDownloadTasks.containsKey(imageUrl)) {
            task = thumbnailDownloadTasks.get(imageUrl);
            task.cancel(true);
        }
    }

    public void downloadImageAsync(String imageUrl, OnSiteImageDownloadListener listener) {
        // URLs shorter than three characters are dropped without any listener call. The cache is
        // not checked, so a cached URL is downloaded again.
        if (imageUrl == null || imageUrl.length() < 3) {
            // Invalid Url address
            return;
        }

        AddonThumbnailDownloadTask task = new AddonThumbnailDownloadTask(listener);

        task.execute(imageUrl);

        // Recorded after execute. onPostExecute runs later on the main thread, so when this method
        // is called on the main thread the entry exists before the task tries to remove it.
        thumbnailDownloadTasks.put(imageUrl, task);
    }

    /**
     * Returns null for any URL that has not been downloaded successfully.
     */
    public Drawable getImageFromCache(String imageUrl) {
        if (imageCache.containsKey(imageUrl)) {
            return imageCache.get(imageUrl);
        }

        return null;
    }

    public interface OnSiteImageDownloadListener {
        void imageDownloadStarted();

        void imageDownloadSucceeded(String imageUrl);

        void imageDownloadFailed(int errorCode);
    }
}

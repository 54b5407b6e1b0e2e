/*
 * Fetches thumbnails through the shared ImageDownloader and turns its callbacks into
 * request-listener calls tagged with the caller's request code. One listener field is shared by
 * all downloads, and callbacks read it when they fire, so a later call or a cancel changes where
 * an earlier download reports. Cached thumbnails are read as Base64 text from the current event's
 * local store and decoded into a Drawable.
 */
package com.pelvivio.aps.onsite.service.model;

import android.graphics.drawable.Drawable;
import android.util.Base64;

import com.pelvivio.aps.onsite.service.ImageDownloader;
import com.pelvivio.aps.onsite.service.OnSiteServiceRequestListener;

import java.io.ByteArrayInputStream;

public class ThumbnailDownloadModel extends BaseModel {
    private static final String TAG = ThumbnailDownloadModel.class.getSimpleName();
    /**
     * Null after cancelGetThumbnailDrawable, which makes every pending callback a no-op.
     */
    OnSiteServiceRequestListener requestListener;

    /**
     * The request code is captured per call, while the listener is read from the field at callback
     * time; success passes only the request code, not the downloaded file path.
     */
    public void getThumbnailDrawableAsync(OnSiteServiceRequestListener requestListener, String sURL, final int tempRequestCode) {
        this.requestListener = requestListener;
        ImageDownloader.getInstance().downloadImageAsync(sURL, new ImageDownloader.OnSiteImageDownloadListener() {
            @Override
            public void imageDownloadStarted() {
                OnSiteServiceRequestListener currentListener = ThumbnailDownloadModel.this.requestListener;
                if (currentListener != null) {
                    currentListener.requestStarted(tempRequestCode);
                }
            }

            @Override
            public void imageDownloadSucceeded(String filePath) {
                OnSiteServiceRequestListener currentListener = ThumbnailDownloadModel.this.requestListener;
                if (currentListener != null) {
                    currentListener.requestSucceeded(tempRequestCode);
                }
            }

            @Override
            public void imageDownloadFailed(int errorCode) {
                OnSiteServiceRequestListener currentListener = ThumbnailDownloadModel.this.requestListener;
                if (currentListener != null) {
                    currentListener.requestFailed(errorCode, tempRequestCode);
                }
            }
        });
    }

    /**
     * Clearing the listener also silences downloads for other URLs still in flight, since they
     * share this field.
     */
    public void cancelGetThumbnailDrawable(String sURL) {
        ImageDownloader.getInstance().cancelDownloadImage(sURL);
        this.requestListener = null;
    }

    /**
     * Returns null when nothing non-empty is cached for the URL or the decoded bytes are not a
     * usable image.
     */
    public Drawable getThumbnailImageFromCache(String sURL) {
        Drawable drawable = null;
        String encodedData = getLocalDataManager().getFromCurrentEventLocal(sURL);
        if (encodedData == null || "".equals(encodedData)) {
            drawable = null;
        } else {
            byte[] imageData = Base64.decode(encodedData, Base64.DEFAULT);
            drawable = Drawable.createFromStream(new ByteArrayInputStream(imageData), null);
            // An entry that decodes to no Drawable is removed, so the next lookup returns null at
            // once instead of decoding it again.
            if (drawable == null) {
                getLocalDataManager().removeFromCurrentEventLocal(sURL);
            }
        }
        return drawable;
    }
}

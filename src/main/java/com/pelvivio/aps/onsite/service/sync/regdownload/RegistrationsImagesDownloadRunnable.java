/*
 * Fetches the images listed for one event and stores them in event local storage as base64 text.
 * createHttpPostRequest fills jsonObject with the numeric event id before the base class builds
 * the POST. The handleResponse override passes the response stream to downloadImagesAndSave, then
 * sends message code 3 to the service handler whatever the outcome. downloadImagesAndSave reads
 * the image list and skips entries that are already stored or not http(s). It downloads each
 * remaining image over its own connection, saves it under its url, and adds an id-to-url entry.
 */
package com.pelvivio.aps.onsite.service.sync.regdownload;

import android.os.Handler;
import android.util.Base64;

import com.pelvivio.aps.onsite.http.OnSiteHttpClient;
import com.pelvivio.aps.onsite.service.LocalDataStorageInterface;
import com.pelvivio.aps.onsite.service.ServiceOnlineRunnableBase;

import app.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.SSLProtocolException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RegistrationsImagesDownloadRunnable extends ServiceOnlineRunnableBase {
    private static final String TAG = RegistrationsImagesDownloadRunnable.class.getSimpleName();
    private String eventId;

    RegistrationsImagesDownloadRunnable(OnSiteHttpClient httpClient, Handler serviceHandler, LocalDataStorageInterface localStorage,
                                         String url, String eventId) {
        super(httpClient, serviceHandler, localStorage, url, null);
        this.eventId = eventId;
    }

    /**
     * eventId must be decimal text for a long. Otherwise Long.valueOf throws
     * NumberFormatException, which the JSONException catch does not handle.
     */
    private JSONObject createJsonObjectForRequest() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("rootEventId", Long.valueOf(eventId).longValue());
        } catch (JSONException e) {
            Logger.debugFormat(this.getClass(), TAG + " construct the report params meet json exception", e);
        }

        return jsonObject;
    }

    /**
     * Returns the server's success flag. It returns false if the JSON is malformed or missing a
     * key, the thread is interrupted, or any image fails to download. Images stored before a
     * failure stay stored. With a null stream, responseString stays null and parsing it ends in
     * the catch blocks.
     */
    private boolean downloadImagesAndSave(InputStream inputStream) throws IOException {
        Logger.info(this.getClass(), TAG + " Start to handle response.");
        String responseString = null;

        if (inputStream != null) {
            responseString = OnSiteHttpClient.readStreamToString(inputStream);
        }

        Logger.info(this.getClass(), TAG + " http response :" + responseString);

        Boolean success = false;
        try {
            JSONObject responseObject = new JSONObject(responseString);
            success = responseObject.getBoolean("success");
            if (success) {
                // Expected shape is results.images.imagePairs, an array of objects with url and id
                // strings. getJSONObject and getJSONArray throw when any of these is missing.
                JSONObject resultObject = responseObject.getJSONObject("results");
                JSONObject imagesObject = resultObject.getJSONObject("images");
                JSONArray imagePairs = imagesObject.getJSONArray("imagePairs");
                for (int i = 0; i < imagePairs.length(); i++) {
                    // Checked before each image, so an interrupt stops the loop between downloads.
                    if (Thread.currentThread().isInterrupted()) {
                        return false;
                    }
                    JSONObject imagePair = imagePairs.getJSONObject(i);
                    String url = imagePair.getString("url");
                    String id = imagePair.getString("id");
                    // Skips a pair whose url or id is empty or the literal text null in any letter
                    // case.
                    if (url != null && !"".equals(url) && !"null".equalsIgnoreCase(url) && id != null && !"".equals(id) && !"null".equalsIgnoreCase(id)) {
                        // Downloads only when the stored value for this url is the empty string,
                        // so images already saved are not fetched again.
                        if ("".equals(localDataStorage.getFromEventLocal(eventId, url))) {
                            URL imageUrl = new URL(url);
                            String protocol = imageUrl.getProtocol();
                            // Non-http(s) urls are skipped with continue, and the other pairs are
                            // still processed.
                            if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
                                Logger.debug(this.getClass(), TAG + " unsupported image url: " + url);
                                continue;
                            }
                            Logger.info(this.getClass(), TAG + " start to download image: " + url);
                            // URL.getContent opens a separate connection rather than using
                            // OnSiteHttpClient, and the cast expects the content to come back as a
                            // stream.
                            inputStream = (InputStream) imageUrl.getContent();
                            Logger.info(this.getClass(), TAG + " completed to download image: " + url);

                            byte[] bytes = OnSiteHttpClient.readStreamToBytes(inputStream);
                            // Base64.DEFAULT inserts line breaks into the encoded text.
                            String base64 = Base64.encodeToString(bytes, 0, bytes.length, Base64.DEFAULT);
                            localDataStorage.saveToEventLocal(eventId, url, "");
                            localDataStorage.saveToEventLocal(eventId, url, base64);
                            // Links the image id to its url, alongside the url-to-data entry
                            // written above.
                            localDataStorage.saveToEventLocal(eventId, id, url);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Logger.debug(this.getClass(), TAG + " download image error:" + e.getMessage());
            success = false;
        } catch (SSLProtocolException e) {
            Logger.debug(this.getClass(), TAG + " download image error" + e.getMessage());
            success = false;
        } catch (Exception e) {
            Logger.debug(this.getClass(), TAG + " download image error" + e.getMessage());
            success = false;
        }

        return success;
    }

    @Override
    public HttpUriRequest createHttpPostRequest() throws IOException {
        jsonObject = createJsonObjectForRequest();
        return super.createHttpPostRequest();
    }

    @Override
    public synchronized void  handleResponse(HttpResponse downloadResponse) throws IOException {
        HttpEntity entity = downloadResponse.getEntity();
        Logger.info(this.getClass(), TAG + " Start to handle response.");

        if (entity != null) {
            InputStream contentStream = OnSiteHttpClient.getResponseStream(downloadResponse);
            boolean downloadResult = downloadImagesAndSave(contentStream);
            // Sent after the download loop whether or not it succeeded; the result only decides
            // which line is logged.
            obtainMessageAndSend(3, 0, 0, "");
            if (downloadResult) {
                Logger.info(this.getClass(), TAG + " image download successfully");
            } else {
                Logger.debug(this.getClass(), TAG + " image download failed, has image not download successfully. ");
            }
        }

        Logger.info(this.getClass(), TAG + " handle response done.");
    }
}

/*
 * Turns the card details in a PaymentInfo into cipher text and stores it on the server through a
 * chain of asynchronous steps, reporting one success or a numbered failure code to a
 * CreditCardEncryptStatusListener. encryptCreditCard asks the registration model for a session ID.
 * requestSucceeded, keyed on currentAction, then requests the public key token and then loads an
 * encryption page in an off-screen WebView. When the page finishes, a javascript: URL calls its
 * encrypt function; the page answers through the JSInterface methods, and on success
 * savePaymentInfo sends the cipher text to the save address. A timer fails the attempt if the page
 * takes longer than 30 seconds to load.
 */
package com.pelvivio.aps.onsite.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.http.SslError;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.data.PaymentInfo;
import com.pelvivio.aps.onsite.data.ShoppingCart;
import app.net.TlsSocketFactory;
import com.pelvivio.aps.onsite.service.model.RegistrationModel;

import app.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import onsite.module.retrofit.RestClient;

/**
 * Registers itself as the listener for both registration-model requests, so requestSucceeded and
 * requestFailed tell them apart only by currentAction.
 */
public class CreditCardEncryptor implements OnSiteServiceRequestListener {

    private Context context;

    private CreditCardEncryptStatusListener listener;

    /**
     * A new Timer is created by each startTimer; stopTimer and the timeout task both cancel it.
     */
    private Timer timer;

    /**
     * Supplies the card fields for the script call, and the session ID, cipher text and modulus
     * for the save request.
     */
    private PaymentInfo paymentInfo;

    /**
     * Records which registration request is outstanding, ACTION_GET_SESSION_ID or
     * ACTION_GET_PUBLIC_KEY_TOKEN. It is set just after the matching async call is issued, and
     * both request callbacks read it to choose the next step or the failure code.
     */
    private int currentAction;

    private static final int ACTION_GET_SESSION_ID = 0;

    private static final int ACTION_GET_PUBLIC_KEY_TOKEN = 1;

    /**
     * Builds trust managers from a key store that holds only the given X.509 certificates.
     */
    private static class TrustManagerProvider {

        private static final String TAG = "TrustManagerProvider";

        /**
         * Returns null when no certificates are given or loading fails; SSLContext.init then falls
         * back to the platform's default trust managers.
         */
        public static TrustManager[] prepareTrustManager(InputStream... certificates) {
            TrustManagerFactory factory = prepareTrustManagerFactory(certificates);
            return (factory == null) ? null : factory.getTrustManagers();
        }

        private static TrustManagerFactory prepareTrustManagerFactory(InputStream... certificates) {
            TrustManagerFactory trustManagerFactory = null;

            if (certificates != null && certificates.length > 0) {
                try {
                    CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

                    // load(null) creates an empty in-memory key store, so entries can be added
                    // without a backing file.
                    keyStore.load(null);
                    int index = 0;
                    for (InputStream certificate : certificates) {
                        // Each certificate takes its position as alias ("0", "1" and so on), so
                        // aliases never collide.
                        keyStore.setCertificateEntry(Integer.toString(index++), certificateFactory.generateCertificate(certificate));

                        if (certificate != null) {
                            certificate.close();
                        }
                    }

                    trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    trustManagerFactory.init(keyStore);
                } catch (Exception e) {
                }
            }

            // Stays null after any exception, including a stream that doesn't hold a readable
            // certificate.
            return trustManagerFactory;
        }

    }

    public CreditCardEncryptor(Context context, CreditCardEncryptStatusListener listener, PaymentInfo paymentInfo) {
        this.context = context;
        this.paymentInfo = paymentInfo;
        this.listener = listener;
    }


    /**
     * Builds a javascript: URL that calls the page's encrypt function with eight single-quoted
     * arguments: card type, number, expiry month, shortened expiry year, name, CVV, modulus and
     * exponent. substring(2) drops the first two characters of the year, so a four-digit year
     * keeps its last two digits, and a year shorter than two characters throws.
     */
    private String buildEncryptPaymentUrl(PaymentInfo paymentInfo) {
        return "javascript:" + "encrypt('" +
                escapeForJavaScript(paymentInfo.getCardType()) + "', '" +
                escapeForJavaScript(paymentInfo.getCcNumber()) + "', '" +
                escapeForJavaScript(paymentInfo.getCcExpMonth()) + "', '" +
                escapeForJavaScript(paymentInfo.getCcExpYear().substring(2)) + "', '" +
                escapeForJavaScript(paymentInfo.getCcNameOnCard()) + "', '" +
                escapeForJavaScript(paymentInfo.getCcCVV()) + "', '" +
                escapeForJavaScript(paymentInfo.getModulus()) + "', '" +
                escapeForJavaScript(paymentInfo.getExponent()) + "')";
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeForJavaScript(Object value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote
        // isn't doubled again. For example, O'Brien becomes O\'Brien and a\b becomes a\\b. A null
        // value becomes the text null.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * The page's script calls this through the JSInterface name on a WebView background thread,
     * not the main thread, and savePaymentInfo then runs its blocking request on that same thread.
     */
    @JavascriptInterface
    public void onEncryptSuccess(String result) {
        Logger.info(getClass(), "step 3: webView call back onEncryptSuccess");

        ShoppingCart.getInstance().getPaymentInfo().setCipherText(result);

        Logger.info(getClass(), "step 4: save payment info start");
        savePaymentInfo();
    }


    @JavascriptInterface
    public void onEncryptFailed(String errorCode) {
        Logger.debug(getClass(), "step 3: webView call back onEncryptFailed: " + errorCode);

        // The page's own error code is only logged; the listener always gets 3004.
        listener.onEncryptFailure("3004");
    }


    @SuppressLint("SetJavaScriptEnabled")
    private void encryptPaymentInfo() {
        WebView webView = new WebView(context);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        Logger.info(getClass(), "get webView setJavaScriptEnabled completed");
        // Exposes this object's @JavascriptInterface methods to the page as JSInterface, which is
        // how encrypt reports its result back.
        webView.addJavascriptInterface(this, "JSInterface");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The page has loaded, so the timeout is stopped; the encrypt call and the save
                // that follow run without a timer.
                stopTimer();
                Logger.info(getClass(), "step 3: WebView call back onPageFinished");

                view.loadUrl(buildEncryptPaymentUrl(paymentInfo));
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Each load failure stops the timer and reports its own code: 3001 for a load
                // error, 3003 for an HTTP error status and 3002 for a certificate error.
                stopTimer();
                Logger.info(getClass(), "step 3: WebView call back onReceivedError");

                listener.onEncryptFailure("3001");
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                stopTimer();
                Logger.info(getClass(), "step 3: WebView call back onReceivedHttpError");

                listener.onEncryptFailure("3003");
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                stopTimer();
                Logger.info(getClass(), "step 3: WebView call back onReceivedSslError");

                // The default handling cancels the load, so the page never proceeds past the
                // certificate error.
                super.onReceivedSslError(view, handler, error);
                listener.onEncryptFailure("3002");
            }
        });

        String encryptionURL = RestClient.getKeyValue();
        Logger.info(getClass(), "step 3: webView loadUrl started: " + encryptionURL);

        webView.loadUrl(encryptionURL);

        Logger.info(getClass(), "step 3: webView loadUrl ended");
        // The timer starts only after loadUrl returns; loadUrl doesn't wait for the page, so
        // onPageFinished or an error callback comes later and stops it.
        startTimer();
    }

    /**
     * Sends the session ID, cipher text and modulus as URL-encoded query parameters of a GET to
     * the save address, then maps the first response line to the listener. SUCCESS in any case
     * gives onEncryptSuccess with the session ID, ERROR gives 4001, and any exception gives 4002.
     * Any other line, or an empty body, calls neither listener method.
     */
    private void savePaymentInfo() {
        HttpURLConnection urlConnection = null;
        BufferedReader bufferedReader = null;
        try {
            String getValue = RestClient.getValue();

            // URLEncoder throws on a null value, so a missing field ends in failure code 4002.
            String sessionID = URLEncoder.encode(paymentInfo.getSessionId(), "UTF-8");

            String cipherText = URLEncoder.encode(paymentInfo.getCipherText(), "UTF-8");

            String modulus = URLEncoder.encode(paymentInfo.getModulus(), "UTF-8");
            URL url = new URL(getValue + "/save" + "?SessionID=" + sessionID + "&CipherText=" + cipherText + "&modulus=" + modulus);

            urlConnection = (HttpURLConnection) url.openConnection();
            // The TLS socket factory is set on an https address (the environment's save address
            // may be plain http, as ImageDownloader also allows).
            if (urlConnection instanceof HttpsURLConnection) {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // No certificates are passed, so prepareTrustManager returns null and the context
                // uses the default trust managers before TlsSocketFactory wraps its socket
                // factory.
                sslContext.init(null, TrustManagerProvider.prepareTrustManager(), null);
                ((HttpsURLConnection) urlConnection).setSSLSocketFactory(new TlsSocketFactory(sslContext.getSocketFactory()));
            }

            urlConnection.setRequestMethod("GET");
            // getInputStream throws for an HTTP error status, which also ends in 4002.
            InputStream in = urlConnection.getInputStream();


            bufferedReader = new BufferedReader(new InputStreamReader(in));


            // Only the first line of the body is read.
            String response = bufferedReader.readLine();
            if (response != null) {
                if (response.equalsIgnoreCase("SUCCESS")) {
                    Logger.info(getClass(), "step 4: save payment info succeed");

                    listener.onEncryptSuccess(paymentInfo.getSessionId());
                } else if (response.equalsIgnoreCase("ERROR")) {
                    Logger.info(getClass(), "step 4: save payment info failed");
                    listener.onEncryptFailure("4001");

                }
            }
        } catch (Exception ex) {
            Logger.info(getClass(), "step 4: caught exception: " + ex.getMessage());
            listener.onEncryptFailure("4002");
        } finally {

            // Closing the reader also closes the connection's input stream; disconnect then
            // releases the connection.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }


    private RegistrationModel getRegistrationModel() {
        return OnSiteApplication.getInstance().getModelManager().getRegistrationModel();
    }

    /**
     * Schedules a one-shot task 30 * 1000 ms, i.e. 30 seconds, ahead that reports 3005 unless
     * stopTimer cancels it first.
     */
    private void startTimer() {
        Logger.info(getClass(), "start timer");
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {

                Logger.info(getClass(), "timer timeout!");
                // Cancels the timer from inside its own task so nothing further runs on it.
                timer.cancel();
                timer.purge();

                // Gives the timer thread a Looper so listener code that needs one can run here;
                // Looper.loop then keeps this thread processing messages instead of returning.
                Looper.prepare();
                listener.onEncryptFailure("3005");
                Looper.loop();
            }
        };
        timer.schedule(task, 30 * 1000);

    }


    /**
     * Every WebViewClient callback calls this. cancel drops the pending timeout task, and purge
     * removes it from the timer's queue.
     */
    private void stopTimer() {
        Logger.info(getClass(), "stop timer");
        timer.cancel();
        timer.purge();
    }


    /**
     * Starts the chain; request code 1031 identifies the session ID request to the registration
     * model, and the results arrive through requestSucceeded and requestFailed.
     */
    public void encryptCreditCard() {

        Logger.info(getClass(), "step 1: getSessionId started");

        getRegistrationModel().getSessionIdAsync(this, 1031);

        currentAction = ACTION_GET_SESSION_ID;
    }

    @Override
    public void requestStarted(int i) {
    }

    /**
     * Advances the chain by one step, chosen by currentAction; the int argument is not used.
     */
    @Override
    public void requestSucceeded(int i) {
        Logger.info(getClass(), "requestSucceeded");


        if (currentAction == ACTION_GET_SESSION_ID) {

            Logger.info(getClass(), "step 2: getPublicKeyToken start");

            getRegistrationModel().getCreditPaymentPublicKeyTokenAsync(this, 1009);

            // Moving currentAction on here makes the next callback count as the public key token
            // result.
            currentAction = ACTION_GET_PUBLIC_KEY_TOKEN;

        } else if (currentAction == ACTION_GET_PUBLIC_KEY_TOKEN) {

            Logger.info(getClass(), "step 3: encrypt credit card start");

            // currentAction stays at ACTION_GET_PUBLIC_KEY_TOKEN; from here on, results come from
            // the WebView and the script, not from this callback.
            encryptPaymentInfo();

        }
    }

    @Override
    public void requestFailed(int reason, int requestCode) {
        Logger.info(getClass(), "requestFailed");

        if (currentAction == ACTION_GET_SESSION_ID) {
            Logger.info(getClass(), "step 1: getSessionId failed");
            listener.onEncryptFailure("1001");


        } else if (currentAction == ACTION_GET_PUBLIC_KEY_TOKEN) {
            Logger.info(getClass(), "step 2: getPublicKeyToken failed");
            listener.onEncryptFailure("2001");
        }
    }

}

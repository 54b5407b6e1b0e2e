package com.pelvivio.aps.onsite.http;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * The HTTP client of the legacy API requests, downloads and uploads. It keeps its own cookie store,
 * into which the runnables put the session cookies before each request, and may be shared by
 * several threads at once.
 */
public class OnSiteHttpClient {

    private static final int CONNECT_TIMEOUT_MS = 30 * 1000;
    private static final int SOCKET_TIMEOUT_MS = 60 * 1000;
    private static final int MAX_CONNECTIONS_PER_ROUTE = 10;

    /** Timeouts and user agent of a client. */
    public static class Settings {
        int connectTimeout = CONNECT_TIMEOUT_MS;
        int socketTimeout = SOCKET_TIMEOUT_MS;
        String userAgent;
    }

    private final CloseableHttpClient client;
    private final CookieStore cookieStore;

    private OnSiteHttpClient(Settings settings, CookieStore cookieStore) {
        this.cookieStore = cookieStore != null ? cookieStore : new BasicCookieStore();
        // The socket factories are given here so that the builder's default TLS set-up is not used.
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
                        .register("https", new TlsConnectionSocketFactory())
                        .build());
        connectionManager.setMaxTotal(MAX_CONNECTIONS_PER_ROUTE * 2);
        connectionManager.setDefaultMaxPerRoute(MAX_CONNECTIONS_PER_ROUTE);
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(settings.connectTimeout)
                .setSocketTimeout(settings.socketTimeout)
                .setConnectionRequestTimeout(settings.connectTimeout)
                .build();
        client = HttpClientBuilder.create()
                .setConnectionManager(connectionManager)
                .setDefaultCookieStore(this.cookieStore)
                .setDefaultRequestConfig(requestConfig)
                .setUserAgent(settings.userAgent)
                .build();
    }

    public static Settings buildSettings(Context context) {
        Settings settings = new Settings();
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // the user agent then goes without a version
        }
        settings.userAgent = context.getPackageName() + "/" + version;
        return settings;
    }

    /** A null cookie store gives the client a new empty one. */
    public static OnSiteHttpClient newInstance(Settings settings, CookieStore cookieStore) {
        return new OnSiteHttpClient(settings, cookieStore);
    }

    public static OnSiteHttpClient create(Context context) {
        return newInstance(buildSettings(context), null);
    }

    public CookieStore getCookieStore() {
        return cookieStore;
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return client.execute(request);
    }

    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler) throws IOException {
        return client.execute(request, responseHandler);
    }

    public static void applyJsonHeaders(HttpRequest request) {
        request.setHeader("Accept", "application/json");
    }

    /** The body of the response, un-gzipped where needed, or null when it has none. */
    public static InputStream getResponseStream(HttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        if (entity == null) {
            return null;
        }
        InputStream content = entity.getContent();
        Header encoding = entity.getContentEncoding();
        if (content != null && encoding != null && "gzip".equalsIgnoreCase(encoding.getValue())) {
            return new GZIPInputStream(content);
        }
        return content;
    }

    public static InputStream getContentStream(HttpResponse response) throws IOException {
        return getResponseStream(response);
    }

    public static InputStream getInputStream(HttpResponse response) throws IOException {
        return getResponseStream(response);
    }

    /** Reads the whole stream and closes it. Returns null for a null stream. */
    public static byte[] readBytes(InputStream input) throws IOException {
        if (input == null) {
            return null;
        }
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        } finally {
            input.close();
        }
    }

    public static byte[] readStreamToBytes(InputStream input) throws IOException {
        return readBytes(input);
    }

    /** Reads the whole stream as UTF-8 text and closes it. Returns null for a null stream. */
    public static String readResponseText(InputStream input) throws IOException {
        byte[] bytes = readBytes(input);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    public static String readString(InputStream input) throws IOException {
        return readResponseText(input);
    }

    public static String readStream(InputStream input) throws IOException {
        return readResponseText(input);
    }

    public static String readStreamToString(InputStream input) throws IOException {
        return readResponseText(input);
    }

    public static String readStreamAsString(InputStream input) throws IOException {
        return readResponseText(input);
    }

    /** https over the platform's default TLS socket factory and host name verifier. */
    private static class TlsConnectionSocketFactory extends PlainConnectionSocketFactory
            implements LayeredConnectionSocketFactory {

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                                    InetSocketAddress localAddress, HttpContext context) throws IOException {
            Socket plain = super.connectSocket(connectTimeout, socket, host, remoteAddress, localAddress, context);
            return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
            SSLSocket sslSocket = (SSLSocket) factory.createSocket(socket, target, port, true);
            sslSocket.startHandshake();
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(target, sslSocket.getSession())) {
                sslSocket.close();
                throw new IOException("Host name not verified: " + target);
            }
            return sslSocket;
        }
    }
}

/*
 * Stand-in for the app's servers (the sign-in server, the app API and the data-center API), which can't be had here.
 * One small HTTP server on loopback that serves the endpoints the app calls, doing the work on an in-memory data set
 * loaded from stubs/server/standin-data.json. Start it with the README's command, or in-process with start(port).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StandIn {

    /** The port the app's own environment config points at (res/values/environments.xml); STANDIN_PORT overrides it. */
    public static final int PORT = Integer.parseInt(System.getenv().getOrDefault("STANDIN_PORT", "8765"));

    /** A request as the handlers see it: method, path, query and form parameters, headers, body. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, List<String>> headers;
        public final String body;
        /** The body as sent (for binary uploads). */
        public final byte[] bytes;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            headers = exchange.getRequestHeaders();
            bytes = readAll(exchange.getRequestBody());
            body = new String(bytes, StandardCharsets.UTF_8);
            parseQuery(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseQuery(body);
            }
        }

        private void parseQuery(String query) {
            if (query == null) return;
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                params.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }

        public String param(String name) {
            return params.get(name);
        }

        /** The value of a cookie sent in any Cookie header, or null. */
        public String cookie(String name) {
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                if (!"cookie".equalsIgnoreCase(header.getKey())) continue;
                for (String line : header.getValue()) {
                    for (String part : line.split(";")) {
                        String[] kv = part.trim().split("=", 2);
                        if (kv.length == 2 && kv[0].equals(name)) return kv[1];
                    }
                }
            }
            return null;
        }
    }

    /** A response: status, headers (several values a name), body. */
    public static final class Response {
        final int status;
        final Map<String, List<String>> headers = new LinkedHashMap<>();
        final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.body = body;
            header("Content-Type", contentType);
        }

        public static Response json(Object json) {
            return new Response(200, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static Response text(int status, String text) {
            return new Response(status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public Response header(String name, String value) {
            headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            return this;
        }
    }

    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    private final HttpServer server;
    private final Map<String, Handler> routes = new HashMap<>();
    public final DataSet data;
    /** The requests served, as "path" or "path?action=…", in order. */
    public final List<String> requests = java.util.Collections.synchronizedList(new ArrayList<>());
    /** The SFTP server beside the HTTP one (null if its port could not be had). */
    public SftpStandIn sftp;

    private StandIn(int port, DataSet data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stand-in server");
            thread.setDaemon(true);
            return thread;
        }));
        new PassportApi(this).register();
        new SyncApi(this).register();
        new DiagnosticsApi(this).register();
        new PushApi(this).register();
        new EventsApi(this).register();
        new SaleApi(this).register();
        server.createContext("/", this::serve);
    }

    /** Serves a path (with "?action=" to tell apart the actions of one path, e.g. "/api?action=getLoggedInUser"). */
    public void route(String key, Handler handler) {
        routes.put(key, handler);
    }

    public static StandIn start(int port) throws IOException {
        StandIn standIn = new StandIn(port, DataSet.load());
        standIn.server.start();
        standIn.sftp = SftpStandIn.start(standIn.data);
        return standIn;
    }

    public void stop() {
        server.stop(0);
        if (sftp != null) sftp.stop();
    }

    private void serve(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = new Request(exchange);
            String action = request.param("action");
            requests.add(action == null ? request.path : request.path + "?action=" + action);
            Handler handler = action == null ? null : routes.get(request.path + "?action=" + action);
            if (handler == null) handler = routes.get(request.path);
            response = handler == null ? Response.text(404, "no such endpoint: " + request.path) : handler.handle(request);
        } catch (Exception e) {
            response = Response.text(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().putAll(response.headers);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        StandIn standIn = start(port);
        System.out.println("stand-in server on http://127.0.0.1:" + port + "/");
        if (standIn.sftp != null) System.out.println("stand-in SFTP server on 127.0.0.1:" + SftpStandIn.PORT);
        Thread.currentThread().join();
    }
}

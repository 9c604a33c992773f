/*
 * Stand-in for the servers the code calls (the open API, the web-resource host, the sign-in and
 * identity services): one HTTP server on 127.0.0.1, on a free port, in the process that starts
 * it. Each part registers the paths it answers; data files are under stubs/standin/data.
 * The example and the tests start it and point the code's settings at base().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

public final class StandInServer {
    /** Where the data files are, from the project's root. */
    public static final File DATA = new File("stubs/standin/data");

    private static HttpServer server;

    private StandInServer() {
    }

    /** Starts the server once, with every part's paths; returns its base url, "http://127.0.0.1:port". */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.setExecutor(Executors.newCachedThreadPool());
            OpenApi.install();
            WebResApi.install();
            server.start();
            SauthApi.install();
        }
        return base();
    }

    public static String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static void handle(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    public static byte[] body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }
}

/*
 * Stand-in for the directory's servers (proxy.listings.example, the listing sites and the other
 * hosts that stubs/hosts maps to 127.0.0.1). It answers from the data files in stubs/server/data and
 * from each request, on the JDK's com.sun.net.httpserver, on port 80 of the address that the hosts
 * file gives proxy.listings.example (127.0.0.1). One server per JVM.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class StubServer {
    public static final Path DATA = Paths.get("stubs/server/data");

    private static HttpServer server;

    /** Starts the server once per JVM; later calls return at once. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("proxy.listings.example"), 80), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        Listings.register();
        Deals.register();
        StartScreen.register();
        ListingPages.register();
        MySites.register();
        LocationUpdates.register();
        server.start();
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Server stand-in listening on " + server.getAddress());
    }

    /** Registers a handler under a path prefix; an exception in it answers 500. */
    static void route(String path, HttpHandler handler) {
        server.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** The path after the context's prefix, split on '/'. */
    static String[] rest(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
        return path.isEmpty() ? new String[0] : path.replaceFirst("^/", "").split("/");
    }

    static List<String> lines(String file) throws IOException {
        return Files.readAllLines(DATA.resolve(file), StandardCharsets.UTF_8);
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void sendText(HttpExchange exchange, String type, String body) throws IOException {
        send(exchange, 200, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void notFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "text/plain", new byte[0]);
    }
}

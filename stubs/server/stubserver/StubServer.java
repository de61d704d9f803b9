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

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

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

    /** The point that two parameters of the query give (latitude, longitude), or null without them. */
    static double[] point(Map<String, String> query, String latitude, String longitude) {
        try {
            return new double[] { Double.parseDouble(query.get(latitude)), Double.parseDouble(query.get(longitude)) };
        } catch (NullPointerException | NumberFormatException e) {
            return null;
        }
    }

    /** The path after the context's prefix, split on '/'. */
    static String[] rest(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
        return path.isEmpty() ? new String[0] : path.replaceFirst("^/", "").split("/");
    }

    static List<String> lines(String file) throws IOException {
        return Files.readAllLines(DATA.resolve(file), StandardCharsets.UTF_8);
    }

    /** The rows of a tab-separated data file, by the names of its header line; lines starting with # are comments. */
    static List<Map<String, String>> table(String file) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        String[] header = null;
        for (String line : lines(file)) {
            if (line.startsWith("#") || line.isEmpty()) {
                continue;
            }
            String[] cells = line.split("\t", -1);
            if (header == null) {
                header = cells;
                continue;
            }
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < header.length; i++) {
                row.put(header[i], i < cells.length ? cells[i] : "");
            }
            rows.add(row);
        }
        return rows;
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** An element with its text; left out when the text is empty. */
    static void element(StringBuilder xml, String name, String text) {
        if (text != null && !text.isEmpty()) {
            xml.append('<').append(name).append('>').append(escape(text)).append("</").append(name).append('>');
        }
    }

    static void attr(StringBuilder xml, String name, String value) {
        xml.append(' ').append(name).append("=\"").append(escape(value)).append('"');
    }

    /** Great-circle distance in km. */
    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    /** A plain picture of the size in the colour, for the caller to draw on. */
    static BufferedImage image(int width, int height, Color background) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(background);
        g.fillRect(0, 0, width, height);
        g.dispose();
        return image;
    }

    /** A colour of its own for each key (an id or a name). */
    static Color colourOf(String key, float saturation, float brightness) {
        return Color.getHSBColor((key.hashCode() & 0xff) / 255f, saturation, brightness);
    }

    static void sendPng(HttpExchange exchange, BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        send(exchange, 200, "image/png", out.toByteArray());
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

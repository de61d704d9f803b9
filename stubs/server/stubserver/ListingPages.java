/*
 * The routes a listing page calls besides the search: a customer's reviews by page (data/reviews.tsv),
 * the URL shortener (stores long URLs, answers short ones), call-back requests (recorded, one line
 * each in target/callbacks.tsv) and the static map image (a plain generated picture).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ListingPages {

    /** Where call-back requests are recorded: listing, number, delay in seconds. */
    public static final Path CALLBACKS = Paths.get("target/callbacks.tsv");

    static final String SHORT_BASE = "http://proxy.listings.example/s/";

    private static final int REVIEWS_PAGE = 20;

    private static final Map<String, String> LONG_BY_CODE = new ConcurrentHashMap<>();
    private static final Map<String, String> CODE_BY_LONG = new ConcurrentHashMap<>();

    static void register() {
        StubServer.route("/reviews", ListingPages::reviews);
        StubServer.route("/shorten", ListingPages::shorten);
        StubServer.route("/s/", ListingPages::expand);
        StubServer.route("/callback/", ListingPages::callback);
        StubServer.route("/maps/api/staticmap", ListingPages::staticMap);
    }

    /** One page of a customer's reviews, newest first, from the 1-based offset; 404 for a customer not in the directory. */
    private static void reviews(HttpExchange e) throws IOException {
        Map<String, String> q = StubServer.query(e);
        String customer = q.getOrDefault("customerId", "");
        if (StubServer.table("listings.tsv").stream().noneMatch(l -> l.get("customerId").equals(customer))) {
            StubServer.notFound(e);
            return;
        }
        int offset = Math.max(1, Integer.parseInt(q.getOrDefault("offset", "1")));
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> r : StubServer.table("reviews.tsv")) {
            if (r.get("customer").equals(customer)) {
                rows.add(r);
            }
        }
        rows.sort(Comparator.comparing((Map<String, String> r) -> OffsetDateTime.parse(r.get("posted")).toInstant()).reversed());
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<reviews offset=\"" + offset + "\">");
        for (Map<String, String> r : rows.subList(Math.min(offset - 1, rows.size()), Math.min(offset - 1 + REVIEWS_PAGE, rows.size()))) {
            b.append("\n<review rating=\"").append(r.get("rating")).append("\" timestamp=\"").append(r.get("posted"))
                    .append("\" source=\"").append(StubServer.escape(r.get("source"))).append('"');
            if (!r.get("user").isEmpty()) {
                b.append(" user=\"").append(StubServer.escape(r.get("user"))).append('"');
            }
            b.append(r.get("text").isEmpty() ? "/>" : ">" + StubServer.escape(r.get("text")) + "</review>");
        }
        StubServer.sendText(e, "text/xml", b.append("\n</reviews>\n").toString());
    }

    /** Gives the long URL a short one (the same one each time it is asked), in bit.ly's v2 JSON. */
    private static void shorten(HttpExchange e) throws IOException {
        String longUrl = StubServer.query(e).get("longUrl");
        if (longUrl == null || !longUrl.matches("https?://.+")) {
            StubServer.send(e, 400, "application/json", "{\"errorCode\":500,\"errorMessage\":\"INVALID_URI\",\"statusCode\":\"ERROR\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String code = CODE_BY_LONG.computeIfAbsent(longUrl, u -> {
            String c = Integer.toString(LONG_BY_CODE.size() + 1000, 36);
            LONG_BY_CODE.put(c, u);
            return c;
        });
        String json = "{\"errorCode\":0,\"errorMessage\":\"\",\"results\":{\"" + json(longUrl) + "\":{\"hash\":\"" + code
                + "\",\"shortUrl\":\"" + SHORT_BASE + code + "\"}},\"statusCode\":\"OK\"}";
        StubServer.sendText(e, "application/json", json);
    }

    /** A short URL redirects to its long one. */
    private static void expand(HttpExchange e) throws IOException {
        String[] rest = StubServer.rest(e);
        String longUrl = rest.length == 1 ? LONG_BY_CODE.get(rest[0]) : null;
        if (longUrl == null) {
            StubServer.notFound(e);
            return;
        }
        e.getResponseHeaders().set("Location", longUrl);
        StubServer.send(e, 301, "text/plain", new byte[0]);
    }

    /**
     * /callback/<locale>/Android/<number with calling code>?listingId=&delay=: accepted for a
     * listing that offers the free call, a number of digits and a delay of 0 to 300 seconds.
     */
    private static void callback(HttpExchange e) throws IOException {
        String[] rest = StubServer.rest(e);
        Map<String, String> q = StubServer.query(e);
        String number = rest.length == 3 ? rest[2].replace(" ", "") : "";
        String listing = q.getOrDefault("listingId", "");
        String delay = q.getOrDefault("delay", "");
        if (!number.matches("\\d{8,15}") || !delay.matches("\\d{1,3}") || Integer.parseInt(delay) > 300) {
            StubServer.send(e, 400, "text/plain", "bad number or delay".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!offersCallBack(listing)) {
            StubServer.notFound(e);
            return;
        }
        synchronized (ListingPages.class) {
            Files.createDirectories(CALLBACKS.getParent());
            Files.write(CALLBACKS, (listing + "\t" + number + "\t" + delay + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        StubServer.sendText(e, "text/plain", "OK");
    }

    /** The listing is in the directory (data/listings.tsv) with hasFreeCall true. */
    private static boolean offersCallBack(String listing) throws IOException {
        return StubServer.table("listings.tsv").stream()
                .anyMatch(l -> l.get("listingId").equals(listing) && "true".equals(l.get("hasFreeCall")));
    }

    /** A plain picture of the requested size: a light background, with a pin at the centre when a marker is asked for. */
    private static void staticMap(HttpExchange e) throws IOException {
        Map<String, String> q = StubServer.query(e);
        String[] size = q.getOrDefault("size", "").split("x");
        // A request without center is refused here even when markers are given. The Static Maps
        // API instead fits the view to the markers when center is absent.
        if (size.length != 2 || !size[0].matches("\\d{1,4}") || !size[1].matches("\\d{1,4}") || !q.containsKey("center")) {
            StubServer.send(e, 400, "text/plain", "size and center are required".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int w = Math.min(640, Math.max(1, Integer.parseInt(size[0])));
        int h = Math.min(640, Math.max(1, Integer.parseInt(size[1])));
        BufferedImage image = StubServer.image(w, h, new Color(0xEDE8DF));
        // The markers value is never read. One pin goes at the centre however many markers are
        // asked for and wherever they are, while the Static Maps API draws each marker at its own
        // location.
        if (q.containsKey("markers")) {
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(0xD93025));
            g.fillOval(w / 2 - 6, h / 2 - 6, 12, 12);
            g.dispose();
        }
        StubServer.sendPng(e, image);
    }

    private static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}

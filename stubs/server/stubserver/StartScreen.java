/*
 * Serves the start screen's requests from tab-separated data files: register binds six path
 * prefixes on the shared server, and each table-backed handler re-reads its file on every request,
 * so edits to the data apply without a restart. config and mainAd write the first matching row as
 * XML, or just the empty root element when no row matches; a config cell of "*" matches any
 * version or locale. adImage and categoryIcon draw a PNG from the row's size and colour, and
 * answer 404 for a name no row has. adClick keeps a count per ad id for the life of the JVM.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the start screen asks for: the server configuration (data/config.tsv), the main ads and
 * their images (data/ads.tsv), the ad-click ping, the categories per locale and their icons
 * (data/categories.tsv).
 */
class StartScreen {
    private static final List<String> LANGUAGES = Arrays.asList("en", "nl", "fr", "pt");

    /** Clicks per ad id since the server started. */
    private static final Map<String, Integer> CLICKS = new ConcurrentHashMap<>();

    static void register() {
        StubServer.route("/config", StartScreen::config);
        StubServer.route("/ads/main", StartScreen::mainAd);
        StubServer.route("/ads/image/", StartScreen::adImage);
        StubServer.route("/ads/click", StartScreen::adClick);
        StubServer.route("/categories/", StartScreen::categories);
        StubServer.route("/category/icon/", StartScreen::categoryIcon);
    }

    /** config?locale=&version=: the first row of config.tsv for the version and locale. */
    private static void config(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.query(exchange);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<config>\n");
        for (Map<String, String> row : StubServer.table("config.tsv")) {
            if (matches(row.get("version"), query.get("version")) && matches(row.get("locale"), query.get("locale"))) {
                // The app reads the message with a one-line pattern, as plain text.
                if (!row.get("message").isEmpty()) {
                    xml.append("<message importance=\"version\" id=\"1\">").append(row.get("message")).append("</message>\n");
                }
                xml.append("<askRating>").append(row.get("askRating")).append("</askRating>\n");
                xml.append("<dealsEnabled>").append(row.get("dealsEnabled")).append("</dealsEnabled>\n");
                break;
            }
        }
        StubServer.sendText(exchange, "text/xml", xml.append("</config>\n").toString());
    }

    /** ads/main?locale=&type=yellow|white: the locale's ad for the tab, or no ad. */
    private static void mainAd(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.query(exchange);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ads>\n");
        for (Map<String, String> ad : StubServer.table("ads.tsv")) {
            if (ad.get("locale").equals(query.get("locale")) && ad.get("type").equals(query.get("type"))) {
                xml.append("<ad");
                StubServer.attr(xml, "adId", ad.get("adId"));
                StubServer.attr(xml, "image", "http://images.example/ads/image/" + ad.get("adId") + ".png");
                for (String name : new String[] { "action", "width", "height", "customerId" }) {
                    StubServer.attr(xml, name, ad.get(name));
                }
                xml.append("/>\n");
                break;
            }
        }
        StubServer.sendText(exchange, "text/xml", xml.append("</ads>\n").toString());
    }

    /** ads/image/<adId>.png: a plain banner of the ad's size and colour. */
    private static void adImage(HttpExchange exchange) throws IOException {
        String[] rest = StubServer.rest(exchange);
        for (Map<String, String> ad : StubServer.table("ads.tsv")) {
            if (rest.length == 1 && rest[0].equals(ad.get("adId") + ".png")) {
                int width = Integer.parseInt(ad.get("width"));
                int height = Integer.parseInt(ad.get("height"));
                Color colour = Color.decode(ad.get("colour"));
                BufferedImage image = StubServer.image(width, height, colour);
                Graphics2D g = image.createGraphics();
                g.setColor(colour.darker());
                g.fillRect(0, height - height / 8, width, height / 8);
                g.setColor(Color.WHITE);
                g.fillRoundRect(width * 3 / 4, height / 4, width / 5, height / 2, height / 4, height / 4);
                g.dispose();
                StubServer.sendPng(exchange, image);
                return;
            }
        }
        StubServer.notFound(exchange);
    }

    /** ads/click?adId=: counts the click; the app ignores the answer. */
    private static void adClick(HttpExchange exchange) throws IOException {
        String adId = StubServer.query(exchange).get("adId");
        int clicks = CLICKS.merge(String.valueOf(adId), 1, Integer::sum);
        System.out.println("Server stand-in: ad " + adId + " clicked (" + clicks + " so far)");
        StubServer.sendText(exchange, "text/plain", "clicks=" + clicks + "\n");
    }

    /** categories/<locale>/: the categories offered in the locale's country, captioned in its language. */
    private static void categories(HttpExchange exchange) throws IOException {
        String[] rest = StubServer.rest(exchange);
        String[] locale = rest.length == 1 ? rest[0].split("_") : new String[0];
        if (locale.length != 2 || !LANGUAGES.contains(locale[0])) {
            StubServer.notFound(exchange);
            return;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<categories>\n");
        for (Map<String, String> category : StubServer.table("categories.tsv")) {
            if (Arrays.asList(category.get("countries").split(",")).contains(locale[1])) {
                xml.append("<category");
                StubServer.attr(xml, "id", category.get("id"));
                xml.append('>');
                StubServer.element(xml, "caption", category.get(locale[0]));
                StubServer.element(xml, "searchTerm", category.get(locale[0]));
                StubServer.element(xml, "icon", category.get("icon"));
                StubServer.element(xml, "headingId", category.get("headingId"));
                xml.append("</category>\n");
            }
        }
        StubServer.sendText(exchange, "text/xml", xml.append("</categories>\n").toString());
    }

    /** category/icon/<icon>: a plain round icon in the category's colour, whatever the host. */
    private static void categoryIcon(HttpExchange exchange) throws IOException {
        String[] rest = StubServer.rest(exchange);
        for (Map<String, String> category : StubServer.table("categories.tsv")) {
            if (rest.length == 1 && rest[0].equals(category.get("icon"))) {
                BufferedImage image = StubServer.image(64, 64, new Color(0, true));
                Graphics2D g = image.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setColor(Color.decode(category.get("colour")));
                g.fillOval(2, 2, 60, 60);
                g.setColor(Color.WHITE);
                g.fillOval(22, 22, 20, 20);
                g.dispose();
                StubServer.sendPng(exchange, image);
                return;
            }
        }
        StubServer.notFound(exchange);
    }

    private static boolean matches(String pattern, String value) {
        return "*".equals(pattern) || pattern.equals(value);
    }
}

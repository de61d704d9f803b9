package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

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
        for (String[] row : rows("config.tsv")) {
            if (matches(row[0], query.get("version")) && matches(row[1], query.get("locale"))) {
                // The app reads the message with a one-line pattern, as plain text.
                if (row.length > 4 && !row[4].isEmpty()) {
                    xml.append("<message importance=\"version\" id=\"1\">").append(row[4]).append("</message>\n");
                }
                xml.append("<askRating>").append(row[2]).append("</askRating>\n");
                xml.append("<dealsEnabled>").append(row[3]).append("</dealsEnabled>\n");
                break;
            }
        }
        StubServer.sendText(exchange, "text/xml", xml.append("</config>\n").toString());
    }

    /** ads/main?locale=&type=yellow|white: the locale's ad for the tab, or no ad. */
    private static void mainAd(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.query(exchange);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ads>\n");
        for (String[] ad : rows("ads.tsv")) {
            if (ad[1].equals(query.get("locale")) && ad[2].equals(query.get("type"))) {
                xml.append("<ad adId=\"").append(ad[0])
                        .append("\" image=\"http://images.example/ads/image/").append(ad[0]).append(".png")
                        .append("\" action=\"").append(esc(ad[7]))
                        .append("\" width=\"").append(ad[3]).append("\" height=\"").append(ad[4])
                        .append("\" customerId=\"").append(ad[6]).append("\"/>\n");
                break;
            }
        }
        StubServer.sendText(exchange, "text/xml", xml.append("</ads>\n").toString());
    }

    /** ads/image/<adId>.png: a plain banner of the ad's size and colour. */
    private static void adImage(HttpExchange exchange) throws IOException {
        String[] rest = StubServer.rest(exchange);
        for (String[] ad : rows("ads.tsv")) {
            if (rest.length == 1 && rest[0].equals(ad[0] + ".png")) {
                int width = Integer.parseInt(ad[3]);
                int height = Integer.parseInt(ad[4]);
                BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                Color colour = Color.decode(ad[5]);
                g.setColor(colour);
                g.fillRect(0, 0, width, height);
                g.setColor(colour.darker());
                g.fillRect(0, height - height / 8, width, height / 8);
                g.setColor(Color.WHITE);
                g.fillRoundRect(width * 3 / 4, height / 4, width / 5, height / 2, height / 4, height / 4);
                g.dispose();
                StubServer.send(exchange, 200, "image/png", png(image));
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
        int caption = 5 + LANGUAGES.indexOf(locale[0]);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<categories>\n");
        for (String[] category : rows("categories.tsv")) {
            if (Arrays.asList(category[3].split(",")).contains(locale[1])) {
                xml.append("<category id=\"").append(category[0]).append("\">")
                        .append("<caption>").append(esc(category[caption])).append("</caption>")
                        .append("<searchTerm>").append(esc(category[caption])).append("</searchTerm>")
                        .append("<icon>").append(category[1]).append("</icon>")
                        .append("<headingId>").append(category[2]).append("</headingId>")
                        .append("</category>\n");
            }
        }
        StubServer.sendText(exchange, "text/xml", xml.append("</categories>\n").toString());
    }

    /** category/icon/<icon>: a plain round icon in the category's colour, whatever the host. */
    private static void categoryIcon(HttpExchange exchange) throws IOException {
        String[] rest = StubServer.rest(exchange);
        for (String[] category : rows("categories.tsv")) {
            if (rest.length == 1 && rest[0].equals(category[1])) {
                BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = image.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setColor(Color.decode(category[4]));
                g.fillOval(2, 2, 60, 60);
                g.setColor(Color.WHITE);
                g.fillOval(22, 22, 20, 20);
                g.dispose();
                StubServer.send(exchange, 200, "image/png", png(image));
                return;
            }
        }
        StubServer.notFound(exchange);
    }

    /** The data rows of a tab-separated file, without its # comments. */
    private static List<String[]> rows(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : StubServer.lines(file)) {
            if (!line.startsWith("#") && !line.isEmpty()) {
                rows.add(line.split("\t", -1));
            }
        }
        return rows;
    }

    private static boolean matches(String pattern, String value) {
        return "*".equals(pattern) || pattern.equals(value);
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}

/*
 * The businesses' own sites ("My Site") on the site hosts (http://<lang>.listings-<cc>.example/ms):
 * the site document (/ms/viewsite/<site>), a page of it (/ms/viewpage/<site>/<page>[/<sttec3>]),
 * both for the login the app sends, and the photos and thumbnails of the pages. The business card
 * is the site's listing (data/listings.tsv, in the host's language), or one of its other locations;
 * the pages and their blocks come from data/mysite-*.tsv.
 */
package stubserver;

import static stubserver.StubServer.element;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

class MySites {

    /** The login DalnerelService gives both requests, sent as HTTP basic authentication. */
    static final String AUTHORIZATION = "Basic "
            + Base64.getEncoder().encodeToString("android:PASSWORD_PLACEHOLDER".getBytes(StandardCharsets.UTF_8));

    static final String[] DAYS = { "mon", "tue", "wed", "thu", "fri", "sat", "sun" };

    static final Map<String, String> ZONES = Map.of("BE", "Europe/Brussels", "PT", "Europe/Lisbon", "IE", "Europe/Dublin");

    static void register() {
        StubServer.route("/ms/viewsite/", MySites::site);
        StubServer.route("/ms/viewpage/", MySites::page);
        StubServer.route("/ms/photo/", MySites::photo);
    }

    /** The site's pages for the menu, and the locations of its business (sttec3, zip, city). */
    static void site(HttpExchange ex) throws IOException {
        String[] path = StubServer.rest(ex);
        Map<String, String> listing = authorized(ex) ? listing(ex, path.length == 1 ? path[0] : null) : null;
        if (listing == null) {
            return;
        }
        String lang = language(ex);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ViewSite>");
        element(xml, "mysiteId", path[0]);
        element(xml, "locale", lang + "_" + listing.get("country"));
        element(xml, "isFolder", "false");
        for (Map<String, String> page : rows("mysite-pages.tsv", path[0])) {
            xml.append("<availablePage>");
            element(xml, "shortPageId", page.get("shortPageId"));
            element(xml, "name", page.get("name"));
            element(xml, "isHomePage", page.get("isHomePage"));
            xml.append("</availablePage>");
        }
        for (Map<String, String> location : locations(listing)) {
            xml.append("<availableListing>");
            element(xml, "sttec3", location.get("sttec3"));
            element(xml, "zip", location.get("zipCode"));
            element(xml, "location", location.get("city"));
            element(xml, "headingId", listing.get("headingId"));
            element(xml, "headingName", heading(listing.get("headingId"), lang));
            element(xml, "isDefault", String.valueOf(location == listing));
            xml.append("</availableListing>");
        }
        StubServer.sendText(ex, "text/xml", xml.append("</ViewSite>").toString());
    }

    /** One page: the business card of the chosen location, then the page's blocks in order. */
    static void page(HttpExchange ex) throws IOException {
        String[] path = StubServer.rest(ex);
        Map<String, String> listing = authorized(ex) ? listing(ex, path.length == 2 || path.length == 3 ? path[0] : null) : null;
        if (listing == null) {
            return;
        }
        Map<String, String> location = listing;
        if (path.length == 3) {
            location = locations(listing).stream().filter(l -> l.get("sttec3").equals(path[2])).findFirst().orElse(null);
        }
        List<Map<String, String>> blocks = rows("mysite-blocks.tsv", path[0]);
        blocks.removeIf(b -> !b.get("shortPageId").equals(path[1]));
        if (location == null || rows("mysite-pages.tsv", path[0]).stream().noneMatch(p -> p.get("shortPageId").equals(path[1]))) {
            StubServer.notFound(ex);
            return;
        }
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/ms/";
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ViewPage>");
        element(xml, "mysiteId", path[0]);
        element(xml, "shortPageId", path[1]);
        card(xml, listing, location, language(ex));
        for (Map<String, String> block : blocks) {
            String title = block.get("title");
            String content = block.get("content");
            switch (block.get("kind")) {
                case "text":
                    xml.append("<freeTextBlock>");
                    element(xml, "title", title);
                    element(xml, "longDescription", content);
                    xml.append("</freeTextBlock>");
                    break;
                case "hours":
                    hours(xml, title, content, ZonedDateTime.now(ZoneId.of(ZONES.get(listing.get("country")))));
                    break;
                case "payment":
                    xml.append("<paymentOptions>");
                    element(xml, "description", title);
                    for (String code : content.split(" ")) {
                        element(xml, "code", code);
                    }
                    xml.append("</paymentOptions>");
                    break;
                case "photos":
                    xml.append("<pictureViewerBlock>");
                    element(xml, "description", title);
                    for (String photo : content.split("\\|")) {
                        String[] idCaption = photo.split(":", 2);
                        xml.append("<image>");
                        element(xml, "title", idCaption[1]);
                        element(xml, "thumbnailUrl", base + "photo/" + path[0] + "/" + idCaption[0] + "-thumb.png");
                        element(xml, "imageUrl", base + "photo/" + path[0] + "/" + idCaption[0] + ".png");
                        xml.append("</image>");
                    }
                    xml.append("</pictureViewerBlock>");
                    break;
                case "video":
                    xml.append("<videoBlock>");
                    element(xml, "name", title);
                    element(xml, "videoMp4Url", base + "video/" + path[0] + "/" + content + ".mp4");
                    element(xml, "videoThumbnailUrl", base + "photo/" + path[0] + "/" + content + "-thumb.png");
                    xml.append("</videoBlock>");
                    break;
                default:
                    throw new IllegalStateException("unknown block kind " + block.get("kind"));
            }
        }
        StubServer.sendText(ex, "text/xml", xml.append("</ViewPage>").toString());
    }

    /** The listing's name, heading, slogan and contacts, at the address and phones of the location. */
    static void card(StringBuilder xml, Map<String, String> listing, Map<String, String> location, String lang) throws IOException {
        xml.append("<businessCard>");
        element(xml, "name", listing.get("businessName"));
        element(xml, "street", location.get("streetAddress"));
        element(xml, "zip", location.get("zipCode"));
        element(xml, "location", location.get("city"));
        element(xml, "slogan", listing.get("comtxt"));
        element(xml, "headingId", listing.get("headingId"));
        element(xml, "headingName", heading(listing.get("headingId"), lang));
        element(xml, "latitude", location.get("latitude"));
        element(xml, "longitude", location.get("longitude"));
        contacts(xml, "phoneNumber", "number", location.get("phones"));
        contacts(xml, "mobileNumber", "number", listing.get("mobiles"));
        contacts(xml, "faxNumber", "number", listing.get("fax"));
        if ("true".equals(listing.get("hasFreeCall"))) {
            contacts(xml, "click2Call", "number", location.get("phones").split(";")[0]);
        }
        contacts(xml, "emailAddress", "email", listing.get("email"));
        String web = listing.get("website");
        if (!web.isEmpty()) {
            xml.append("<website>");
            element(xml, "displayUrl", web.replaceFirst("^http://", ""));
            element(xml, "systemUrl", web);
            xml.append("</website>");
        }
        xml.append("</businessCard>");
    }

    static void contacts(StringBuilder xml, String item, String field, String values) {
        for (String value : values.split(";")) {
            if (!value.isEmpty()) {
                xml.append('<').append(item).append('>');
                element(xml, field, value);
                xml.append("</").append(item).append('>');
            }
        }
    }

    /** The times per day, and whether the business is open at the given local time. */
    static void hours(StringBuilder xml, String note, String days, ZonedDateTime now) {
        boolean open = false;
        StringBuilder times = new StringBuilder();
        for (String day : days.split(";")) {
            String[] ranges = day.split(" ");
            DayOfWeek weekday = DayOfWeek.of(Arrays.asList(DAYS).indexOf(ranges[0]) + 1);
            String name = weekday.name().toLowerCase();
            times.append('<').append(name).append('>');
            for (int i = 1; i < ranges.length; i++) {
                String[] fromTo = ranges[i].split("-");
                element(times, "from", fromTo[0] + ":00");
                element(times, "to", fromTo[1] + ":00");
                int minute = now.toLocalTime().toSecondOfDay() / 60;
                open |= weekday == now.getDayOfWeek() && minutes(fromTo[0]) <= minute && minute < minutes(fromTo[1]);
            }
            times.append("</").append(name).append('>');
        }
        xml.append("<openingHours>");
        element(xml, "isOpenNow", String.valueOf(open));
        element(xml, "description", note);
        xml.append(times).append("</openingHours>");
    }

    static int minutes(String time) {
        return "24:00".equals(time) ? 24 * 60 : LocalTime.parse(time).toSecondOfDay() / 60;
    }

    /** A plain picture in the photo's own colour: 640x480, or 120x90 for its thumbnail. */
    static void photo(HttpExchange ex) throws IOException {
        String[] path = StubServer.rest(ex);
        if (path.length != 2 || !path[1].endsWith(".png")) {
            StubServer.notFound(ex);
            return;
        }
        boolean thumb = path[1].endsWith("-thumb.png");
        String id = path[1].replaceFirst("(-thumb)?\\.png$", "");
        boolean known = rows("mysite-blocks.tsv", path[0]).stream().anyMatch(b -> ("video".equals(b.get("kind")) && b.get("content").equals(id))
                || ("photos".equals(b.get("kind")) && ("|" + b.get("content")).contains("|" + id + ":")));
        if (!known) {
            StubServer.notFound(ex);
            return;
        }
        int w = thumb ? 120 : 640;
        int h = thumb ? 90 : 480;
        BufferedImage image = StubServer.image(w, h, StubServer.colourOf(id, 0.45f, 0.8f));
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, h * 3 / 4, w, h / 4);
        g.dispose();
        StubServer.sendPng(ex, image);
    }

    /** Answers 401 unless the request carries the app's login. */
    static boolean authorized(HttpExchange ex) throws IOException {
        if (AUTHORIZATION.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            return true;
        }
        ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"mysite\"");
        StubServer.send(ex, 401, "text/plain", new byte[0]);
        return false;
    }

    /** The listing that owns the site, in the host's country; answers 404 when there is none. */
    static Map<String, String> listing(HttpExchange ex, String mySiteId) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        for (Map<String, String> l : StubServer.table("listings.tsv")) {
            if (l.get("mySiteId").equals(mySiteId) && host.contains("listings-" + l.get("country").toLowerCase() + ".")) {
                return l;
            }
        }
        StubServer.notFound(ex);
        return null;
    }

    /** The listing first, then the business's other locations. */
    static List<Map<String, String>> locations(Map<String, String> listing) throws IOException {
        List<Map<String, String>> locations = new ArrayList<>();
        listing.put("sttec3", listing.get("listingId"));
        locations.add(listing);
        locations.addAll(rows("mysite-locations.tsv", listing.get("mySiteId")));
        return locations;
    }

    /** "en" from en.listings-be.example; the www hosts speak the country's language (pt, or en in Ireland). */
    static String language(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host.startsWith("www.") ? (host.contains("listings-pt.") ? "pt" : "en") : host.substring(0, 2);
    }

    static String heading(String headingId, String lang) throws IOException {
        Map<String, String> heading = Listings.headings().get(headingId);
        return heading == null ? null : heading.get(lang);
    }

    static List<Map<String, String>> rows(String file, String mySiteId) throws IOException {
        List<Map<String, String>> rows = StubServer.table(file);
        rows.removeIf(r -> !r.get("mySiteId").equals(mySiteId));
        return rows;
    }
}

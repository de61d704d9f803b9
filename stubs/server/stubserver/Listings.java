/*
 * The directory's listing searches: search.ds of the yellow and white pages of each country (the
 * paths of DalnerelService's YELLOWPAGEURLS and WHITEPAGEURLS) and foldersearch.ds, answered from
 * data/listings.tsv, data/headings.tsv, data/places.tsv and data/searchextras.tsv in the XML that
 * ListingsParser reads; and the images of the ads they interleave.
 */
package stubserver;

import static stubserver.StubServer.element;
import static stubserver.StubServer.escape;
import static stubserver.StubServer.table;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class Listings {

    static final int PAGE_SIZE = 20;

    /** Without a where, a search by coordinates keeps the listings this close (km). */
    static final double RADIUS_KM = 20;

    /** Ads go before the listings at these places of a page. */
    static final int[] AD_PLACES = { 3, 10 };

    static void register() {
        for (String country : new String[] { "BE", "PT", "IE" }) {
            StubServer.route("/" + country + "/yellow/search.ds", ex -> search(ex, country, "Y"));
            StubServer.route("/" + country + "/yellow/foldersearch.ds", ex -> folderSearch(ex, country));
        }
        // Ireland has no white pages
        for (String country : new String[] { "BE", "PT" }) {
            StubServer.route("/" + country + "/white/search.ds", ex -> search(ex, country, "W"));
        }
        StubServer.route("/searchads/", Listings::adImage);
    }

    static void search(HttpExchange ex, String country, String book) throws IOException {
        Map<String, String> q = StubServer.query(ex);
        String what = q.getOrDefault("what", "");
        String language = language(q.get("locale"));
        Map<String, Map<String, String>> headings = headings();
        double[] from = StubServer.point(q, "distLatitude", "distLongitude");
        List<Map<String, String>> all = table("listings.tsv");
        List<Map<String, String>> found = new ArrayList<>();
        boolean byId = what.startsWith("id:");
        for (Map<String, String> l : all) {
            if (!l.get("country").equals(country)) {
                continue;
            }
            if (byId) {
                if (l.get("listingId").equals(what.substring(3))) {
                    found.add(l);
                }
            } else if (l.get("book").contains(book) && matchesWhat(l, what, book, headings.get(l.get("headingId")))) {
                found.add(l);
            }
        }
        if (!byId) {
            found = filterWhere(found, country, q.get("where"), from);
            if (from == null) {
                from = placeCentre(country, q.get("where"));
            }
        }
        sortByDistance(found, from, q.get("activeSort"));

        List<Map<String, String>> page = page(found, q.get("offset"));
        List<Map<String, String>> ads = new ArrayList<>();
        String info = null;
        if (!byId) {
            for (Map<String, String> e : table("searchextras.tsv")) {
                if (e.get("country").equals(country) && e.get("book").equals(book) && matchesTerms(e.get("terms"), what)) {
                    if (e.get("kind").equals("ad")) {
                        ads.add(e);
                    } else if (info == null && (e.get("language").equals("*") || e.get("language").equals(language))) {
                        info = e.get("value");
                    }
                }
            }
        }
        StringBuilder xml = results(from != null, found.size(), info);
        int adIndex = 0;
        for (int i = 0; i < page.size(); i++) {
            // each page carries its ads, the last of them after its last listing at the latest
            while (adIndex < ads.size() && adIndex < AD_PLACES.length && AD_PLACES[adIndex] == i) {
                ad(xml, ads.get(adIndex++));
            }
            listing(xml, page.get(i), book, from, headings, language, all);
            if (i == page.size() - 1 && adIndex < ads.size() && adIndex < AD_PLACES.length) {
                ad(xml, ads.get(adIndex++));
            }
        }
        StubServer.sendText(ex, "text/xml", xml.append("</listings></results>").toString());
    }

    /** The locations of one folder (one business at several addresses), nearest first when a where is given. */
    static void folderSearch(HttpExchange ex, String country) throws IOException {
        Map<String, String> q = StubServer.query(ex);
        String folderId = q.getOrDefault("folderId", "");
        String heading = q.get("headingNumber");
        List<Map<String, String>> all = table("listings.tsv");
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> l : all) {
            if (l.get("country").equals(country) && !folderId.isEmpty() && l.get("folderId").equals(folderId)
                    && (heading == null || heading.isEmpty() || l.get("headingId").equals(heading))) {
                found.add(l);
            }
        }
        double[] from = StubServer.point(q, "distLatitude", "distLongitude");
        if (from == null) {
            from = placeCentre(country, q.get("where"));
        }
        sortByDistance(found, from, q.get("activeSort"));
        StringBuilder xml = results(from != null, found.size(), null);
        Map<String, Map<String, String>> headings = headings();
        for (Map<String, String> l : page(found, q.get("offset"))) {
            listing(xml, l, "Y", from, headings, language(q.get("locale")), all);
        }
        StubServer.sendText(ex, "text/xml", xml.append("</listings></results>").toString());
    }

    /** A plain banner for an ad of the result lists, coloured after its id. */
    static void adImage(HttpExchange ex) throws IOException {
        String[] rest = StubServer.rest(ex);
        if (rest.length != 1 || !rest[0].endsWith(".png")) {
            StubServer.notFound(ex);
            return;
        }
        Color colour = StubServer.colourOf(rest[0], 0.5f, 0.95f);
        BufferedImage image = StubServer.image(320, 50, colour);
        Graphics2D g = image.createGraphics();
        g.setColor(colour.darker());
        g.drawRect(0, 0, 319, 49);
        g.dispose();
        StubServer.sendPng(ex, image);
    }

    static Map<String, Map<String, String>> headings() throws IOException {
        Map<String, Map<String, String>> headings = new HashMap<>();
        for (Map<String, String> h : table("headings.tsv")) {
            headings.put(h.get("headingId"), h);
        }
        return headings;
    }

    /**
     * Yellow pages: the what is one of the heading's terms or names, or each of its words starts a
     * word of the name. White pages: by name only.
     */
    static boolean matchesWhat(Map<String, String> l, String what, String book, Map<String, String> heading) {
        String w = normalize(what);
        if (w.isEmpty()) {
            return false;
        }
        if (book.equals("Y") && heading != null) {
            for (String key : new String[] { "en", "fr", "nl", "pt" }) {
                if (normalize(heading.get(key)).equals(w)) {
                    return true;
                }
            }
            if (matchesTerms(heading.get("terms"), what)) {
                return true;
            }
        }
        List<String> nameWords = Arrays.asList(normalize(l.get("businessName")).split(" "));
        for (String word : w.split(" ")) {
            if (nameWords.stream().noneMatch(n -> n.startsWith(word))) {
                return false;
            }
        }
        return true;
    }

    static boolean matchesTerms(String terms, String what) {
        String w = normalize(what);
        for (String term : terms.split("\\|")) {
            if (term.equals("*") || normalize(term).equals(w)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A where names the country (no filter), a place (its listings, in any of its names), a zip (its
     * start), or else a city as the listings spell it. With none, the coordinates' surroundings.
     */
    static List<Map<String, String>> filterWhere(List<Map<String, String>> found, String country, String where,
            double[] from) throws IOException {
        if (where == null || where.trim().isEmpty()) {
            if (from == null) {
                return found;
            }
            List<Map<String, String>> near = new ArrayList<>();
            for (Map<String, String> l : found) {
                if (distance(from, l) <= RADIUS_KM) {
                    near.add(l);
                }
            }
            return near;
        }
        Map<String, String> place = place(country, where);
        if (place != null && place.get("kind").equals("country")) {
            return found;
        }
        String w = normalize(where);
        List<String> names = new ArrayList<>();
        names.add(w);
        if (place != null) {
            for (String name : place.get("names").split("\\|")) {
                names.add(normalize(name));
            }
        }
        List<Map<String, String>> kept = new ArrayList<>();
        for (Map<String, String> l : found) {
            if (names.contains(normalize(l.get("city")))
                    || (w.matches("[0-9 ]+") && l.get("zipCode").startsWith(where.trim()))) {
                kept.add(l);
            }
        }
        return kept;
    }

    static Map<String, String> place(String country, String where) throws IOException {
        if (where == null) {
            return null;
        }
        String w = normalize(where);
        for (Map<String, String> p : table("places.tsv")) {
            if (p.get("country").equals(country)) {
                for (String name : p.get("names").split("\\|")) {
                    if (normalize(name).equals(w)) {
                        return p;
                    }
                }
            }
        }
        return null;
    }

    /** The centre of the city a where names, to measure from when no coordinates come. */
    static double[] placeCentre(String country, String where) throws IOException {
        Map<String, String> place = place(country, where);
        if (place == null || !place.get("kind").equals("city")) {
            return null;
        }
        return new double[] { Double.parseDouble(place.get("latitude")), Double.parseDouble(place.get("longitude")) };
    }

    static void sortByDistance(List<Map<String, String>> found, double[] from, String activeSort) {
        if (from != null && "geo_spec_sortable".equals(activeSort)) {
            found.sort(Comparator.comparingDouble(l -> distance(from, l)));
        }
    }

    static List<Map<String, String>> page(List<Map<String, String>> found, String offset) {
        int start;
        try {
            start = Math.max(0, Integer.parseInt(offset));
        } catch (NumberFormatException e) {
            start = 0;
        }
        return found.subList(Math.min(start, found.size()), Math.min(start + PAGE_SIZE, found.size()));
    }

    /** From the point to the listing, in km. */
    static double distance(double[] from, Map<String, String> l) {
        return StubServer.distanceKm(from[0], from[1], Double.parseDouble(l.get("latitude")), Double.parseDouble(l.get("longitude")));
    }

    static String language(String locale) {
        String language = locale == null ? "en" : locale.split("_")[0];
        return Arrays.asList("fr", "nl", "pt").contains(language) ? language : "en";
    }

    /** Lower case, without accents and apostrophes, words split by single spaces. */
    static String normalize(String s) {
        String plain = Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return plain.toLowerCase(Locale.ROOT).replaceAll("['\u2019]", "").replaceAll("[^a-z0-9&]+", " ").trim();
    }

    static StringBuilder results(boolean withDistances, int total, String info) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<results showDistanceTab=\"")
                .append(withDistances).append("\"><totalNumberOfResults>").append(total).append("</totalNumberOfResults>");
        if (info != null) {
            element(xml, "infoMessage", info);
        }
        return xml.append("<listings>");
    }

    static void ad(StringBuilder xml, Map<String, String> ad) {
        xml.append("<listing type=\"ad\" adId=\"").append(escape(ad.get("value")))
                .append("\" image=\"http://proxy.listings.example/searchads/").append(escape(ad.get("value")))
                .append(".png\" action=\"").append(escape(ad.get("action"))).append("\">");
        element(xml, "customerId", ad.get("customerId"));
        xml.append("</listing>\n");
    }

    static void listing(StringBuilder xml, Map<String, String> l, String book, double[] from,
            Map<String, Map<String, String>> headings, String language, List<Map<String, String>> all) {
        String id = l.get("listingId");
        xml.append("<listing>");
        element(xml, "listingId", id);
        element(xml, "businessName", l.get("businessName"));
        Map<String, String> heading = headings.get(l.get("headingId"));
        if (heading != null) {
            element(xml, "category", heading.get(language));
            element(xml, "headingId", l.get("headingId"));
        }
        numbers(xml, "phoneNumbers", "number", l.get("phones"));
        numbers(xml, "mobileNumbers", "number", l.get("mobiles"));
        int count = l.get("phones").isEmpty() ? 0 : l.get("phones").split(";").length;
        element(xml, "countOfPhoneNumbers", String.valueOf(count));
        if (!l.get("fax").isEmpty()) {
            numbers(xml, "faxNumbers", "number", l.get("fax"));
        }
        if (!l.get("email").isEmpty()) {
            numbers(xml, "emailAddresses", "email", l.get("email"));
        }
        if (!l.get("website").isEmpty()) {
            numbers(xml, "websites", "url", l.get("website"));
        }
        element(xml, "streetAddress", l.get("streetAddress"));
        element(xml, "zipCode", l.get("zipCode"));
        element(xml, "city", l.get("city"));
        element(xml, "latitude", l.get("latitude"));
        element(xml, "longitude", l.get("longitude"));
        if (from != null) {
            element(xml, "distance", String.format(Locale.ROOT, "%.2f", distance(from, l)));
        }
        String folderId = l.get("folderId");
        if (!folderId.isEmpty()) {
            long locations = all.stream()
                    .filter(o -> o.get("country").equals(l.get("country")) && o.get("folderId").equals(folderId)).count();
            element(xml, "numCompositeLocations", String.valueOf(locations - 1));
            element(xml, "folderId", folderId);
            element(xml, "folderLink", "http://proxy.listings.example/" + l.get("country") + "/yellow/foldersearch.ds?version=3&folderId="
                    + folderId + "&headingNumber=" + l.get("headingId"));
        } else {
            element(xml, "numCompositeLocations", "0");
        }
        element(xml, "listingType", l.get("listingType"));
        element(xml, "hasDeals", l.get("hasDeals").isEmpty() ? "false" : l.get("hasDeals"));
        element(xml, "hasFreeCall", l.get("hasFreeCall").isEmpty() ? "false" : l.get("hasFreeCall"));
        String slug = normalize(l.get("businessName") + " " + l.get("city")).replace(' ', '-');
        element(xml, "prettyDetailsUrl", l.get("mySiteId").isEmpty() ? "/" + (book.equals("W") ? "white" : "yellow") + "/" + slug + "/" + id
                : "/ms/ms/" + slug + "+ms-" + l.get("mySiteId") + "+p-" + l.get("shortPageId"));
        element(xml, "reportingId", (book.equals("W") ? "w:" : "y:") + id);
        element(xml, "customerId", l.get("customerId"));
        element(xml, "comtxt", l.get("comtxt"));
        xml.append("</listing>\n");
    }

    /** A container of repeated children; empty when there are none, as the app expects both phone lists. */
    static void numbers(StringBuilder xml, String container, String child, String values) {
        xml.append('<').append(container).append('>');
        if (!values.isEmpty()) {
            for (String v : values.split(";")) {
                element(xml, child, v);
            }
        }
        xml.append("</").append(container).append('>');
    }
}

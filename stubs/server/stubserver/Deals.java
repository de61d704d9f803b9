/*
 * The deals routes of the server stand-in, from data/deals.tsv: deals near a point (radius,
 * category), the deals of a listing, save and redeem (counted per deal), the deal image, the
 * barcode image of a deal's code (ZXing's writer) and the deal counts per category near a point.
 */
package stubserver;

import static stubserver.StubServer.attr;
import static stubserver.StubServer.element;
import static stubserver.StubServer.escape;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class Deals {

    /** One row of data/deals.tsv. */
    static final class Deal {
        final Map<String, String> row;
        final String id, listing, category, type, code, start, end;
        final double latitude, longitude;

        Deal(Map<String, String> row) {
            this.row = row;
            id = row.get("id");
            listing = row.get("listing");
            category = row.get("category");
            type = row.get("type");
            code = row.get("code");
            start = row.get("start");
            end = row.get("end");
            latitude = Double.parseDouble(row.get("latitude"));
            longitude = Double.parseDouble(row.get("longitude"));
        }

        /** Not ended yet; deals that start later are listed too. */
        boolean current() {
            return end.isEmpty() || OffsetDateTime.parse(end).toInstant().toEpochMilli() >= System.currentTimeMillis();
        }

        boolean started() {
            return start.isEmpty() || OffsetDateTime.parse(start).toInstant().toEpochMilli() <= System.currentTimeMillis();
        }
    }

    private static final Map<String, Integer> SAVES = new ConcurrentHashMap<>();
    private static final Map<String, Integer> REDEMPTIONS = new ConcurrentHashMap<>();

    static void register() {
        StubServer.route("/deals/nearby", Deals::nearby);
        StubServer.route("/deals/listing", Deals::listing);
        StubServer.route("/deals/save", e -> count(e, SAVES, false));
        StubServer.route("/deals/redeem", e -> count(e, REDEMPTIONS, true));
        StubServer.route("/deals/image", Deals::image);
        StubServer.route("/deals/barcode", Deals::barcode);
        StubServer.route("/deals/categories", Deals::categories);
    }

    /** How often the server accepted a redemption of the deal. */
    public static int redemptions(String dealId) {
        return REDEMPTIONS.getOrDefault(dealId, 0);
    }

    static List<Deal> all() throws IOException {
        List<Deal> deals = new ArrayList<>();
        for (Map<String, String> row : StubServer.table("deals.tsv")) {
            deals.add(new Deal(row));
        }
        return deals;
    }

    static Deal find(String id) throws IOException {
        for (Deal d : all()) {
            if (d.id.equals(id)) {
                return d;
            }
        }
        return null;
    }

    /** Great-circle distance in meters. */
    static long distance(double lat1, double lng1, double lat2, double lng2) {
        return Math.round(1000 * StubServer.distanceKm(lat1, lng1, lat2, lng2));
    }

    /** The current deals within radius meters of the point, of one category when given, nearest first. */
    static List<Deal> near(double lat, double lng, long radius, String category) throws IOException {
        List<Deal> found = new ArrayList<>();
        for (Deal d : all()) {
            if (d.current() && distance(lat, lng, d.latitude, d.longitude) <= radius
                    && (category == null || category.equals(d.category))) {
                found.add(d);
            }
        }
        found.sort(Comparator.comparingLong(d -> distance(lat, lng, d.latitude, d.longitude)));
        return found;
    }

    /** A deal element as the app's DealsHandler reads it; radius is the distance from the asked point. */
    static String xml(Deal d, Long radius) {
        StringBuilder b = new StringBuilder("<deal");
        attr(b, "dealId", d.id);
        attr(b, "type", d.type);
        attr(b, "customerId", d.row.get("customer"));
        attr(b, "listingId", d.listing);
        attr(b, "latitude", String.valueOf(d.latitude));
        attr(b, "longitude", String.valueOf(d.longitude));
        if (radius != null) {
            attr(b, "radius", String.valueOf(radius));
        }
        attr(b, "validationCode", d.code);
        if (!d.start.isEmpty()) {
            attr(b, "startDate", d.start);
        }
        if (!d.end.isEmpty()) {
            attr(b, "endDate", d.end);
        }
        b.append('>');
        element(b, "title", d.row.get("title"));
        element(b, "subTitle1", d.row.get("subtitle1"));
        element(b, "subTitle2", d.row.get("subtitle2"));
        element(b, "shortDescription", d.row.get("short"));
        element(b, "longDescription", d.row.get("long"));
        element(b, "pushMessage", d.row.get("push"));
        return b.append("</deal>").toString();
    }

    private static void nearby(HttpExchange e) throws IOException {
        Map<String, String> q = StubServer.query(e);
        double[] at = StubServer.point(q, "lat", "lng");
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<deals>\n");
        for (Deal d : near(at[0], at[1], Long.parseLong(q.get("radius")), q.get("category"))) {
            b.append(xml(d, distance(at[0], at[1], d.latitude, d.longitude))).append('\n');
        }
        StubServer.sendText(e, "text/xml", b.append("</deals>\n").toString());
    }

    private static void listing(HttpExchange e) throws IOException {
        String listingId = StubServer.query(e).get("listingId");
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<deals>\n");
        for (Deal d : all()) {
            if (d.listing.equals(listingId) && d.current()) {
                b.append(xml(d, null)).append('\n');
            }
        }
        StubServer.sendText(e, "text/xml", b.append("</deals>\n").toString());
    }

    /** Save and redeem: known current deals only; a redemption also needs the deal to have started. */
    private static void count(HttpExchange e, Map<String, Integer> counts, boolean redeem) throws IOException {
        Deal d = find(StubServer.query(e).get("dealId"));
        boolean ok = d != null && d.current() && (!redeem || d.started());
        if (ok) {
            counts.merge(d.id, 1, Integer::sum);
        }
        StubServer.sendText(e, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result success=\"" + ok + "\"/>\n");
    }

    /** A plain picture in the category's colour, at the asked size. */
    private static void image(HttpExchange e) throws IOException {
        Map<String, String> q = StubServer.query(e);
        Deal d = find(q.get("dealId"));
        if (d == null) {
            StubServer.notFound(e);
            return;
        }
        int width = Integer.parseInt(q.get("width"));
        int height = Integer.parseInt(q.get("height"));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Color colour = StubServer.colourOf(d.category, 0.5f, 0.9f);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, (x + y) % 16 < 8 ? colour.getRGB() : colour.darker().getRGB());
            }
        }
        StubServer.sendPng(e, image);
    }

    /** The deal's code as a QR code (qr deals) or a Code 128 barcode (barcode deals), width pixels wide. */
    private static void barcode(HttpExchange e) throws IOException {
        Map<String, String> q = StubServer.query(e);
        Deal d = find(q.get("dealId"));
        if (d == null || !(d.type.equals("barcode") || d.type.equals("qr"))) {
            StubServer.notFound(e);
            return;
        }
        int width = Integer.parseInt(q.get("width"));
        boolean qr = d.type.equals("qr");
        BitMatrix matrix;
        try {
            matrix = new MultiFormatWriter().encode(d.code, qr ? BarcodeFormat.QR_CODE : BarcodeFormat.CODE_128,
                    width, qr ? width : width / 3);
        } catch (WriterException ex) {
            throw new IOException(ex);
        }
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xffffff);
            }
        }
        StubServer.sendPng(e, image);
    }

    /** The number of current deals per category within the radius of the point. */
    private static void categories(HttpExchange e) throws IOException {
        Map<String, String> q = StubServer.query(e);
        Map<String, Integer> counts = new TreeMap<>();
        double[] at = StubServer.point(q, "lat", "lng");
        for (Deal d : near(at[0], at[1], Long.parseLong(q.get("radius")), null)) {
            counts.merge(d.category, 1, Integer::sum);
        }
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<categories>\n");
        counts.forEach((category, n) -> b.append("<category id=\"").append(escape(category))
                .append("\" numDeals=\"").append(n).append("\"/>\n"));
        StubServer.sendText(e, "text/xml", b.append("</categories>\n").toString());
    }
}

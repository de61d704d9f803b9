/*
 * The location-update route of the server stand-in: the device reports its position, and the answer
 * gives how far it may move and how long it may wait before the next report, and pushes the nearest
 * deal that has started within reach (data/deals.tsv, through Deals). Each report is recorded.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationUpdates {

    /** Deals this close to the device are pushed (meters). */
    static final long PUSH_RADIUS = 300;
    /** The next report is due after this long (seconds), or after moving the distance given. */
    static final long REPORT_TIME = 900;
    static final long MIN_DISTANCE = 100;
    static final long MAX_DISTANCE = 5000;

    private static final List<String> REPORTS = new CopyOnWriteArrayList<>();

    static void register() {
        StubServer.route("/location/update", LocationUpdates::update);
    }

    /** The positions reported so far, as "lat,lng". */
    public static List<String> reports() {
        return REPORTS;
    }

    private static void update(HttpExchange e) throws IOException {
        Map<String, String> q = StubServer.query(e);
        double[] at = StubServer.point(q, "lat", "lng");
        double lat = at[0];
        double lng = at[1];
        REPORTS.add(q.get("lat") + "," + q.get("lng"));

        Deals.Deal push = null;
        long distance = MAX_DISTANCE;
        for (Deals.Deal d : Deals.near(lat, lng, MAX_DISTANCE + PUSH_RADIUS, null)) {
            long away = Deals.distance(lat, lng, d.latitude, d.longitude);
            if (push == null && d.started() && away <= PUSH_RADIUS) {
                push = d;
            } else if (away > PUSH_RADIUS) {
                // report again before the next deal can come within reach
                distance = Math.min(distance, Math.max(MIN_DISTANCE, away - PUSH_RADIUS));
            }
        }
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<deals distance=\"")
                .append(distance).append("\" time=\"").append(REPORT_TIME).append("\">\n");
        if (push != null) {
            b.append(Deals.xml(push, Deals.distance(lat, lng, push.latitude, push.longitude))).append('\n');
        }
        StubServer.sendText(e, "text/xml", b.append("</deals>\n").toString());
    }
}

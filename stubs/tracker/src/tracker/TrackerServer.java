/*
 * Stand-in for the transit tracker server that the times window posts to (see the README). A small
 * HTTP server on 127.0.0.1 that answers GetCalls from the app's own route files: each route whose
 * route_X_stops.txt holds the asked stop runs all day from midnight at a fixed headway, reaching
 * each stop three minutes after the one before it, and the answer holds its next three departures
 * from now. An unknown stop gets no calls.
 *
 * Run alone: java -cp target/test-classes tracker.TrackerServer [port] [assets folder]
 */
package tracker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrackerServer {
    public static final String PATH = "/Tmix.Cap.Ti.Process.AnyRide/api/GetCalls";
    static final int MINUTES_BETWEEN_STOPS = 3;
    static final int DEPARTURES = 3;
    private static final String ROUTE_DIRECTION_LETTERS = "ewns";
    private static final String[] DIRECTIONS = {"Eastbound", "Westbound", "Northbound", "Southbound"};
    private static final Pattern STOP_QUERY = Pattern.compile("\"fromStopAreaQuery\"\\s*:\\s*\"TM([^\"]*)\"");
    private static final Pattern ROUTE_FILE = Pattern.compile("route_(.+)_stops\\.txt");

    private final File assets;
    private HttpServer server;

    public TrackerServer(File assets) {
        this.assets = assets;
    }

    /** Starts on 127.0.0.1 (port 0 takes a free one) and returns the GetCalls address. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String request = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                Matcher matcher = STOP_QUERY.matcher(request);
                byte[] body = answer(matcher.find() ? matcher.group(1) : "", System.currentTimeMillis())
                        .getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    /** The GetCalls answer for one stop at the given time: a group of calls per route. */
    String answer(String stopCode, long nowMillis) throws IOException {
        String[] names = assets.list();
        Arrays.sort(names);
        StringBuilder groups = new StringBuilder();
        for (String name : names) {
            Matcher file = ROUTE_FILE.matcher(name);
            if (!file.matches()) {
                continue;
            }
            List<String> lines = Files.readAllLines(new File(assets, name).toPath(), StandardCharsets.UTF_8);
            for (int index = 0; index < lines.size(); index++) {
                if (lines.get(index).startsWith(stopCode + ",")) {
                    String lastStop = lines.get(lines.size() - 1);
                    String destination = lastStop.substring(nthComma(lastStop, 3) + 1);
                    if (groups.length() > 0) {
                        groups.append(',');
                    }
                    groups.append(group(file.group(1), destination, index, nowMillis));
                }
            }
        }
        return "{\"isStopCancelled\":false,\"calls\":[" + groups + "]}";
    }

    /** The next departures of one route from the stop at the given place in its file. */
    private static String group(String route, String lastStop, int stopIndex, long nowMillis) {
        String line = route.replace('_', '/').replaceAll("[ewns]$", "");
        String destination = lastStop;
        if (route.matches("90[12][ewns]")) {
            destination = DIRECTIONS[ROUTE_DIRECTION_LETTERS.indexOf(route.charAt(3))] + " to " + lastStop;
        }
        int headway = line.equals("16") || line.startsWith("90") ? 60 : 30;
        Calendar midnight = Calendar.getInstance();
        midnight.setTimeInMillis(nowMillis);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long minutesNow = (nowMillis - midnight.getTimeInMillis()) / 60000;
        int offset = stopIndex * MINUTES_BETWEEN_STOPS;
        long trip = Math.max(0, Math.floorDiv(minutesNow - offset, headway) + 1);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        StringBuilder calls = new StringBuilder();
        for (int i = 0; i < DEPARTURES; i++, trip++) {
            Calendar departure = (Calendar) midnight.clone();
            departure.add(Calendar.MINUTE, (int) (trip * headway + offset));
            if (i > 0) {
                calls.append(',');
            }
            calls.append("{\"line\":\"").append(line)
                    .append("\",\"destination\":\"").append(escape(destination))
                    .append("\",\"journeyId\":").append(Math.abs(route.hashCode() % 1000) * 1000 + trip)
                    .append(",\"departure\":{\"plannedTime\":\"").append(format.format(departure.getTime()))
                    .append("\"}}");
        }
        return "{\"calls\":[" + calls + "]}";
    }

    private static int nthComma(String line, int n) {
        int at = -1;
        for (int i = 0; i < n; i++) {
            at = line.indexOf(',', at + 1);
        }
        return at;
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File assets = new File(args.length > 1 ? args[1] : "src/main/assets");
        System.out.println("Tracker stand-in at " + new TrackerServer(assets).start(port));
    }
}

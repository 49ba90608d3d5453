/*
 * Checks the Times tab's bus-times window: each line's row, the no-buses and failed-load messages,
 * which departures are kept, and where answers that come back late are shown. Some tests answer
 * from their own local HttpServer, which points tracker.url at itself. The @After method points it
 * back at the shared tracker server so no test leaks its server into the next.
 */
package com.melvezo.loganpytyl.timminstransit.fragments;

import static com.melvezo.loganpytyl.timminstransit.TestSupport.idle;
import static com.melvezo.loganpytyl.timminstransit.TestSupport.idleUntil;
import static com.melvezo.loganpytyl.timminstransit.TestSupport.rowTexts;
import static com.melvezo.loganpytyl.timminstransit.fragments.TimesBusStopsFragmentTest.openStop;
import static com.melvezo.loganpytyl.timminstransit.fragments.TimesBusStopsFragmentTest.startWithFix;
import static com.melvezo.loganpytyl.timminstransit.fragments.TimesBusStopsFragmentTest.stopsShown;
import static com.melvezo.loganpytyl.timminstransit.fragments.TimesBusStopsFragmentTest.waitForTimes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.melvezo.loganpytyl.timminstransit.MainActivity;
import com.melvezo.loganpytyl.timminstransit.R;
import com.melvezo.loganpytyl.timminstransit.TestSupport;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class BusTimesTest extends TestSupport {
    /**
     * A clock time such as 7:05 PM, the shape of the h:mm a format the expected rows use.
     */
    private static final String TIME = "\\d{1,2}:\\d\\d [AP]M";

    @After
    public void pointBackAtTheTracker() {
        System.setProperty("tracker.url", TestSupport.trackerUrl);
    }

    @Test
    public void timesWindowListsEachLineSortedByNumberWithItsTwoSoonestBuses() throws Exception {
        TimesBusStopsFragment times = startWithFix();
        openStop(times, "(1901) Westmount Blvd at Cedar St");

        assertEquals(View.VISIBLE, times.busStopTimesWindow.getVisibility());
        assertEquals("(1901) Westmount Blvd at Cedar St", times.timesWindowStopTextView.getText().toString());
        List<String> rows = busRows(times);
        assertEquals(2, rows.size());
        // Tail of each row: minutes to the first bus, its clock time, then the same for the second
        // bus; the count may be singular, as in 1 minute.
        String times2 = " \\| \\d+ minutes? \\| (" + TIME + ") \\| \\d+ minutes? \\| " + TIME;
        // Rows come sorted by line number, so 5 comes before 38.
        assertTrue(rows.get(0), rows.get(0).matches("5 \\| Westmount \\| Travels Mountjoy St North" + times2));
        assertTrue(rows.get(1), rows.get(1).matches("38 \\| Melrose / Riverside \\| Travels Riverside Dr at Park Rd" + times2));

        times.closeTimesWindowButton.performClick();
        idle();
        assertEquals(View.INVISIBLE, times.busStopTimesWindow.getVisibility());
    }

    @Test
    public void noBusesAndServerTroubleShowTheirMessagesAndRefreshLoadsAgain() throws Exception {
        TimesBusStopsFragment times = startWithFix();
        // A stop the tracker has no calls for gives the no-buses message and leaves Refresh
        // visible.
        load(times, "(9999) Nowhere");
        assertEquals("No buses found.", times.busTimesMessageTextView.getText().toString());
        assertEquals(View.VISIBLE, times.busTimesRefreshButton.getVisibility());

        // Points tracker.url at port 1 on loopback; the test expects this load to fail with the
        // problem message, Refresh showing and no rows.
        System.setProperty("tracker.url", "http://127.0.0.1:1/Tmix.Cap.Ti.Process.AnyRide/api/GetCalls");
        load(times, "(1822) Park Ave at Wilcox St");
        assertEquals("Experiencing problem loading bus times. Please try again.",
                times.busTimesMessageTextView.getText().toString());
        assertEquals(View.VISIBLE, times.busTimesRefreshButton.getVisibility());
        assertEquals(0, busRows(times).size());

        pointBackAtTheTracker();
        // Refresh reloads the stop last asked for, Park Ave at Wilcox St, from the restored
        // server, clearing the message and hiding the button.
        times.busTimesRefreshButton.performClick();
        waitForTimes(times);
        assertEquals("", times.busTimesMessageTextView.getText().toString());
        assertEquals(View.INVISIBLE, times.busTimesRefreshButton.getVisibility());
        List<String> rows = busRows(times);
        assertTrue(rows.toString(), rows.get(0).startsWith("7 | Park Avenue | Travels Park Ave West"));
        assertTrue(rows.toString(), rows.get(1).startsWith("7/6 | Park / Riverside | Travels Riverside Dr at Park Rd"));
    }

    @Test
    public void forecastWinsPastAndLaterDeparturesAndUnknownLinesAreDropped() throws Exception {
        long now = System.currentTimeMillis();
        final String answer = "{\"calls\":[{\"calls\":["
                + call("9", 1, "\"plannedTime\":\"" + at(now, 30) + "\",\"forecastTime\":\"" + at(now, 12) + "\"")
                + "," + call("9", 2, "\"plannedTime\":\"" + at(now, 5) + "\"")
                + "," + call("9", 3, "\"plannedTime\":\"" + at(now, 40) + "\"")
                + "," + call("9", 4, "\"plannedTime\":\"" + at(now, -10) + "\"")
                + "," + call("99", 5, "\"plannedTime\":\"" + at(now, 3) + "\"") + "]}]}";
        HttpServer server = serve(new Answer() {
            @Override
            public String to(String request) {
                return answer;
            }
        });
        try {
            TimesBusStopsFragment times = startWithFix();
            load(times, "(1833) Schumacher Arena");
            SimpleDateFormat clock = new SimpleDateFormat("h:mm a", Locale.US);
            // The expected clock times add the same 30 seconds that at() adds, so they match the
            // times the app reads from the departure strings.
            assertEquals("[9 | Schumacher | Travels Schumacher | 5 minutes | "
                            + clock.format(new Date(now + 5 * 60000 + 30000)) + " | 12 minutes | "
                            + clock.format(new Date(now + 12 * 60000 + 30000)) + "]",
                    busRows(times).toString());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Holds each tracker answer until the test releases it, to check that an answer reaches only
     * the stop still open, stays hidden once the window is closed, and is still shown after the
     * user leaves the tab and returns.
     */
    @Test
    public void timesHeldAtTheTrackerReachOnlyTheStopStillOpenAndSurviveLeavingTheTab() throws Exception {
        // Stop codes in the order requests reached the server, synchronized because handler
        // threads add to it.
        final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
        // Released by the handler as each request arrives, so the test knows a load is under way
        // before it acts.
        final Semaphore arrived = new Semaphore(0);
        // Each answer waits on a permit here, so the test decides when it goes back.
        final Semaphore answers = new Semaphore(0);
        HttpServer server = serve(new Answer() {
            @Override
            public String to(String request) {
                // The request body carries the stop code after TM; echoing it into the destination
                // lets a shown row tell which request it answers.
                Matcher stop = Pattern.compile("TM(\\d+)").matcher(request);
                stop.find();
                asked.add(stop.group(1));
                arrived.release();
                answers.acquireUninterruptibly();
                return "{\"calls\":[{\"calls\":[{\"line\":\"9\",\"destination\":\"Stop " + stop.group(1)
                        + "\",\"departure\":{\"plannedTime\":\"" + at(System.currentTimeMillis(), 5) + "\"}}]}]}";
            }
        });
        try {
            TimesBusStopsFragment times = startWithFix();
            MainActivity activity = (MainActivity) times.getActivity();

            // 1821 is asked and held, 1901 is tapped while it waits, then both are answered; the
            // window must show 1901 and its Stop 1901 row, not the 1821 answer.
            times.processWindowInfoTap("(1821) Downtown Terminal");
            arrived.acquire();
            times.processWindowInfoTap("(1901) Westmount Blvd at Cedar St");
            answers.release(2);
            waitForTimes(times);
            assertEquals("[1821, 1901]", asked.toString());
            assertEquals("(1901) Westmount Blvd at Cedar St", times.timesWindowStopTextView.getText().toString());
            assertTrue(busRows(times).toString(), busRows(times).get(0).startsWith("9 | Schumacher | Travels Stop 1901 | 5 minutes"));

            // The window is closed while the Lee Ave answer is held; once it lands and the user
            // switches tabs and back, the window stays hidden.
            times.processWindowInfoTap("(1801) Lee Ave");
            arrived.acquire();
            times.closeTimesWindowButton.performClick();
            answers.release();
            waitForTimes(times);
            activity.findViewById(R.id.routesTabButton).performClick();
            idle();
            activity.findViewById(R.id.timesTabButton).performClick();
            idleUntil(stopsShown(times));
            assertEquals(View.INVISIBLE, times.busStopTimesWindow.getVisibility());

            // Now the user leaves the tab while the answer is held; it arrives while Routes is
            // shown, and on return the window is open with the Lee Ave times.
            times.processWindowInfoTap("(1801) Lee Ave");
            arrived.acquire();
            activity.findViewById(R.id.routesTabButton).performClick();
            idle();
            answers.release();
            waitForTimes(times);
            activity.findViewById(R.id.timesTabButton).performClick();
            idleUntil(stopsShown(times));
            assertEquals(View.VISIBLE, times.busStopTimesWindow.getVisibility());
            assertEquals("(1801) Lee Ave", times.timesWindowStopTextView.getText().toString());
            assertTrue(busRows(times).toString(), busRows(times).get(0).startsWith("9 | Schumacher | Travels Stop 1801 | 5 minutes"));
        } finally {
            // Frees any handler still waiting on answers, so a failed assertion leaves no request
            // thread blocked while the server stops.
            answers.release(10);
            server.stop(0);
        }
    }

    /** The tracker as a test writes it: its answer to each request body. */
    private interface Answer {
        String to(String request);
    }

    /** Serves the answer on a free port of 127.0.0.1 and points the app at it. */
    private static HttpServer serve(final Answer answer) throws IOException {
        // Port 0 takes a free port, and a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Reads only the first line of the request body and answers with status 200 and
                // the exact byte length.
                byte[] body = answer.to(new Scanner(exchange.getRequestBody()).nextLine()).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        System.setProperty("tracker.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        return server;
    }

    /**
     * One call object for the answer JSON; its destination shows as the row's travels text, as in
     * Travels Schumacher.
     */
    private static String call(String line, int journey, String departure) {
        return "{\"line\":\"" + line + "\",\"destination\":\"Schumacher\",\"journeyId\":" + journey
                + ",\"departure\":{" + departure + "}}";
    }

    /**
     * Formats now plus the minutes and 30 seconds with a numeric zone offset such as +0000; the
     * 60000L keeps the product in long, and a negative count gives a past time.
     */
    private static String at(long now, int minutes) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date(now + minutes * 60000L + 30000));
    }

    /**
     * Calls the info-window handler directly, skipping the marker taps that openStop makes.
     */
    private static void load(TimesBusStopsFragment times, String title) throws Exception {
        times.processWindowInfoTap(title);
        waitForTimes(times);
    }

    /**
     * Seven texts per row: number, name, travels-to, then minutes and clock time for the first and
     * the second bus.
     */
    private static List<String> busRows(TimesBusStopsFragment times) {
        return rowTexts(times.mBusStopTimesRecyclerView, R.id.busNumberTextView, R.id.busNameTextView,
                R.id.travelsToTextView, R.id.firstBusMinutesTextView, R.id.firstBusVerboseTextView,
                R.id.secondBusMinutesTextView, R.id.secondBusVerboseTextView);
    }
}

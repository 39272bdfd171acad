/*
 * Calls the app's request code directly, passing a WaitScreen that is never shown, and reads the
 * binary replies through ResourceReader and Connection2. One test checks the fields of a
 * three-part trip and its realtime values. Another replaces StandInServer with a local HttpServer
 * on the same port, which serves patched copies of a good reply to test how status values become
 * errors. A third pages earlier and later across midnight through RouteSelector. Error texts are
 * read back from whatever screen the harness shows next.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The rules the online search rests on, with the app's own request code against the stand-in
 * server: the trip records of a reply, the status fields of a reply, earlier/later paging.
 */
public class ConnectionDataTest extends AppSession {
	static final int TODAY = Localizer.dayNumber(new CalendarTime());

	private static LocationFilter place(String name) {
		// The place's second field is "A=1@O=" followed by its name, e.g. A=1@O=Westtor.
		return new LocationFilter(name, "A=1@O=" + name);
	}

	private static ResourceReader search(String from, String to, int hhmm) {
		return RequestTask.sendTalnolorRequest(new WaitScreen("", null, null), place(from), place(to), null, Localizer.makeDateTime(TODAY, hhmm), null);
	}

	private static ResourceReader page(ResourceReader r, boolean later) {
		// Asks for the page next to reply r, using r's tag, index code and country; later true
		// asks for the following page and false for the preceding one.
		return RequestTask.sendStationRequest(new WaitScreen("", null, null), r.getTag(), r.getIndexCode(), r.getCountry(), later, null);
	}

	private static int minutes(int hhmm) {
		// Turns hhmm into minutes since midnight, e.g. 1405 -> 14*60+5 = 845.
		return hhmm / 100 * 60 + hhmm % 100;
	}

	private static int hhmm(int minutes) {
		// The inverse of minutes(): 845 -> 14*100+45... more exactly 845/60 = 14 and 845%60 = 5,
		// giving 1405. Values of 1440 and above give hours past 23, e.g. 1450 -> 2410.
		return minutes / 60 * 100 + minutes % 60;
	}

	@Test
	public void tripRecordsReadAsTheServerWroteThem() {
		// walk to Hauptbahnhof, S1 (2 stops) to Westtor, walk to the car park
		ResourceReader r = search("Lindenstraße 5", "Park and Ride Westtor", 800);
		// The 16-bit value at 0x1E is 6, the same count of records that the ordering loop below
		// walks through.
		assertEquals(6, r.readUInt16(0x1E));
		Connection2 c = new Connection2(r, 0);
		assertEquals(3, c.getPartCount());
		// The two walks have kind 1 and the S1 part has kind 2.
		assertEquals("1 2 1", c.getKind(0) + " " + c.getKind(1) + " " + c.getKind(2));
		assertEquals("Lindenstraße 5>Hauptbahnhof Westtor>Park and Ride Westtor", c.getTitle(0) + ">" + c.getSubtitle(0) + " " + c.getTitle(2) + ">" + c.getSubtitle(2));
		// Here getDuration(0) holds the start clock of part 0. The walk minutes are its arrival
		// minus that clock, e.g. 0800 to 0812 gives 12.
		assertEquals(minutes(c.getArrivalTime(0)) - minutes(c.getDuration(0)), c.getWalkMinutes(0));
		assertEquals(2, c.getWalkMinutes(2));
		assertEquals("S1 Westtor 2 1 S", c.getLegTitle(1) + " " + c.getSectionTitle(1) + " " + c.getInfo(1) + " " + c.getArrivalInfo(1) + " " + c.getIconCode(1));
		assertEquals(8000001, c.getDepartureStopIndex(1));
		assertEquals(8000008, c.getArrivalStopIndex(1));
		assertArrayEquals(new int[] { 13400000, 52520000 }, c.getStartCoords(1));
		assertArrayEquals(new int[] { 13379000, 52518500 }, c.getEndCoords(1));
		assertEquals(1, c.getItemCount(1));
		assertEquals("ST 2 stops", c.getItem(1, 0));
		// A part that is not walked gives -1.
		assertEquals(-1, c.getWalkMinutes(1));
		assertEquals("0 runs daily S1", c.getChangeCount() + " " + c.getLabel() + " " + c.getProducts());
		// The total runs from the first part's start to the last part's arrival, returned as hhmm,
		// e.g. 0800 to 0831 gives 31.
		assertEquals(hhmm(minutes(c.getArrivalTime(2)) - minutes(c.getDuration(0))), c.getTotalDuration());
		assertTrue(c.getRouteKey(), c.getRouteKey().indexOf('_') > 0);
		assertTrue(c.isActiveAt(0) && !c.isActiveAt(1));
		// Records come ordered by the start clock of their first part.
		for (int i = 1; i < 6; i++)
			assertTrue(new Connection2(r, i - 1).getDuration(0) <= new Connection2(r, i).getDuration(0));
		// realtime: the S1 run's delay (or cancellation) at both ends of its part
		int delay = c.getStatus();
		assertTrue(c.hasDetails());
		assertEquals(-1, c.getRealtimeTime(0, true));
		// A status of -2 is the cancelled case: status code 2, delay index 1 and no realtime clock
		// (-1).
		if (delay == -2) {
			assertEquals("2 1 -1", c.getStatusCode() + " " + c.getDelayIndex() + " " + c.getRealtimeTime(1, true));
		} else {
			assertEquals(hhmm(minutes(c.getDuration(1)) + delay), c.getRealtimeTime(1, true));
			assertEquals(hhmm(minutes(c.getArrivalTime(1)) + delay), c.getRealtimeTime(1, false));
			// The status code is 1 from 5 minutes' delay up and 0 below that. The delay index is 1
			// when late and -1 otherwise, e.g. a delay of 3 gives "0 1" and a delay of 0 gives "0
			// -1".
			assertEquals((delay >= 5 ? 1 : 0) + " " + (delay > 0 ? 1 : -1), c.getStatusCode() + " " + c.getDelayIndex());
		}
		// The departure note is either "---" or "2a".
		assertTrue(c.getNote(1, true), c.getNote(1, true).matches("---|2a"));
	}

	@Test
	public void replyStatusesGiveTheResultOrTheirError() throws IOException {
		ResourceReader good = search("Westtor", "Osttor", 1200);
		// An unknown place gives null and leaves the first server error text with the status pair
		// "(40 2)" on screen.
		assertNull(search("Nowhere", "Osttor", 1200));
		assertTrue(screen(), screen().contains(Localizer.getText("TALNOLOR_SERVER_ERROR_1") + " (40 2)"));
		String one = Localizer.getText("TALNOLOR_SERVER_ERROR_1"), eight = Localizer.getText("TALNOLOR_SERVER_ERROR_8"),
				other = Localizer.getText("TALNOLOR_SERVER_ERROR");
		// first, second status; the search's and the paging's error text, null = the reply is taken
		Object[][] cases = { { 30, 0, null, null }, { 40, 1, one, one }, { 40, 895, null, one }, { 31, 895, null, other },
				{ 30, 9360, eight, eight }, { 31, 0, other, other } };
		// Each case holds the first status, the second status, and then the expected error text
		// for the search and for the paging, where null means the reply is taken. For example,
		// {40, 895, null, one} lets the search take the reply but makes the paging fail with error
		// text 1. reply is a one-slot array so the anonymous handler can serve the bytes the loop
		// sets.
		final byte[][] reply = new byte[1][];
		HttpServer fake = null;
		// The fake binds StandInServer's port, so that server has to stop first; the finally block
		// starts it again even if an assertion fails.
		standin.StandInServer.stop();
		try {
			fake = HttpServer.create(new InetSocketAddress("127.0.0.1", standin.StandInServer.configuredPort()), 0);
			fake.createContext("/", new HttpHandler() {
				public void handle(HttpExchange x) throws IOException {
					x.sendResponseHeaders(200, reply[0].length);
					x.getResponseBody().write(reply[0]);
					x.close();
				}
			});
			fake.start();
			// The 32-bit value at 0x46 of the good reply gives the offset e of the status fields
			// patched below.
			int e = good.readInt32(0x46);
			for (Object[] k : cases) {
				// Each case patches a fresh clone, so no case sees an earlier case's bytes.
				reply[0] = good.data.clone();
				reply[0][e + 4] = (byte) (int) (Integer) k[0];
				// The second status is written low byte first: 895 becomes 0x7F at e+16 and 0x03
				// at e+17.
				reply[0][e + 16] = (byte) (int) (Integer) k[1];
				reply[0][e + 17] = (byte) ((Integer) k[1] >> 8);
				String status = " (" + k[0] + " " + k[1] + ")";
				ResourceReader r = search("Westtor", "Osttor", 1200);
				assertTrue(status + screen(), k[2] == null ? r != null : r == null && screen().contains(k[2] + status));
				r = page(good, true);
				assertTrue(status + screen(), k[3] == null ? r != null : r == null && screen().contains(k[3] + status));
			}
			// A text reply instead of the binary format makes both the search and the paging
			// return null and show SYNC_INVALID.
			reply[0] = "error=1\n".getBytes();
			assertNull(search("Westtor", "Osttor", 1200));
			assertTrue(screen().contains(Localizer.getText("SYNC_INVALID")));
			assertNull(page(good, false));
			assertTrue(screen().contains(Localizer.getText("SYNC_INVALID")));
		} finally {
			if (fake != null)
				fake.stop(0);
			MidletHarness.startStandIn();
		}
	}

	private static String screen() {
		return h.current() instanceof TextScreen ? String.join("\n", h.rows()) : String.valueOf(h.current());
	}

	@Test
	public void earlierAndLaterPagesJoinUpAcrossMidnight() {
		// U2 leaves Gartenstadt every 10 minutes from 05:30 to 23:30
		ResourceReader r = search("Gartenstadt", "Klinikum", 2300);
		RouteSelector s = new RouteSelector(new Query(place("Gartenstadt"), place("Klinikum"), null, r, null), null);
		s.setPosition(Localizer.makeDateTime(TODAY, 2300));
		long[] page = departures(s);
		// The first page runs 23:00, 23:10, 23:20, 23:30 today, then 05:30 and 05:40 on the next
		// day.
		assertEquals(Localizer.makeDateTime(TODAY, 2300).getMillis(), page[0]);
		assertEquals(Localizer.makeDateTime(TODAY + 1, 540).getMillis(), page[5]);
		ResourceReader later = page(r, true);
		// The later page's index code is one above the first page's.
		assertEquals(r.getIndexCode() + 1, later.getIndexCode());
		s.setRouteState(new Query(place("Gartenstadt"), place("Klinikum"), null, later, null));
		s.seekForward();
		// The following page starts 10 minutes (600000 ms) after 05:40, at 05:50.
		assertEquals(page[5] + 600000, departures(s)[0]);
		s.setRouteState(new Query(place("Gartenstadt"), place("Klinikum"), null, page(r, false), null));
		s.seekBackward();
		// The preceding page ends 10 minutes before 23:00, at 22:50.
		assertEquals(page[0] - 600000, departures(s)[5]);
	}

	/** The departures listed, each later than the one before. */
	private static long[] departures(RouteSelector s) {
		long[] t = new long[s.getStopCount()];
		for (int i = 0; i < t.length; i++) {
			Connection2 c = s.getStop(i);
			// Each departure is the record's date combined with the start clock of its first part.
			t[i] = Localizer.makeDateTime(c.getDate(), c.getDuration(0)).getMillis();
			assertTrue(i == 0 || t[i] > t[i - 1]);
		}
		// Every page checked here holds exactly six departures.
		assertEquals(6, t.length);
		return t;
	}
}

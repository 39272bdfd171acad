/*
 * Before each test, types the two places, searches, and opens the details of the row running()
 * picks. That row's Connection2 is kept in journey, so screens can be checked against its data. h,
 * row(), all(), connection() and the other steps come from SearchSteps. A MicroEmulator message
 * listener added once per class collects reported texts, which the browser-link test needs. Tests
 * that stop StandInServer restart it in finally.
 */
package app.ui;

import static app.ui.SearchSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * The details of a connection from the overview: Lindenstraße 5 (typed) to Park and Ride Westtor
 * (typed) is a walk to Hauptbahnhof, S1 to Westtor and a walk to the car park (daily lines).
 */
public class ConnectionDetailsTest {
	/** What MicroEmulator reports, e.g. the URL of a platformRequest. */
	static final List<String> messages = new Vector<String>();
	Connection2 journey;

	@BeforeClass
	public static void server() {
		MidletHarness.startStandIn();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				// messages is a Vector, so adds from the emulator's thread and reads from the test
				// are synchronized.
				messages.add(text);
			}
		});
	}

	@AfterClass
	public static void stop() {
		h.stop();
		standin.StandInServer.stop();
	}

	@Before
	public void openDetails() {
		openConnectionScreen();
		type(0, "Lindenstr");
		type(1, "Park and");
		searchAndShow();
		h.selectRow(running());
		// Keeps the selected row's connection so later screens can be compared with its data.
		journey = connection(h.selectedRow());
		h.fire(Command.OK);
		h.waitFor(JourneyDetailScreen2.class);
	}

	private static String bottom() {
		// Reads the screen's private bottomItems by reflection and returns the text of the first
		// one, which follows the selected row.
		return MidletHarness.text(((Object[]) MidletHarness.get(h.current(), "bottomItems"))[0]);
	}

	@Test
	public void legsTimesPlatformsAndWalks() {
		List<String> rows = h.rows();
		// The rows are: 0-1 the first walk and its map, 2-3 that walk's ends, 4-5 the S1 leg, 6-7
		// its departure and arrival, 8-10 the second walk, and 11 the target.
		assertTrue(rows.toString(), rows.get(0).matches("Walk \\d+ min") && rows.get(1).equals("Show map"));
		assertTrue(rows.get(2).endsWith("| Lindenstraße 5") && rows.get(3).endsWith("| Hauptbahnhof"));
		assertEquals("S1\nto Westtor", rows.get(4) + "\n" + rows.get(5));
		// Row 6 starts with the S1 departure, formatted from journey.getDuration(1).
		assertTrue(rows.get(6).startsWith(Localizer.formatHhmm(journey.getDuration(1)) + " |") && rows.get(7).endsWith("| Westtor"));
		assertEquals("[Walk 2 min, Show map]", rows.subList(8, 10).toString());
		assertTrue(rows.get(11).endsWith("| Park and Ride Westtor"));
		h.selectRow(6);
		// The platform may carry a "Today: " prefix and an "a" suffix, so 2 and 2a both match.
		assertTrue(bottom(), bottom().matches(".*\\|(Today: )?Platform 2a?"));
		h.selectRow(7);
		assertTrue(bottom(), bottom().matches(".*\\|(Today: )?Platform 1a?"));
	}

	@Test
	public void stopListOfALegAndAllStopovers() {
		h.selectRow(4);
		h.fire(Command.OK);
		h.waitFor(StopoverScreen.class);
		// From the leg's stop list, "Show all stops" opens a second list that also holds
		// intermediate stops such as Messe.
		h.selectRow(row("Show all stops"));
		h.fire(Command.OK);
		h.waitFor(StopoverScreen.class);
		String stops = all();
		assertTrue(stops, stops.matches("(?s).*Dep \\|.*Hauptbahnhof.*\nDep \\|.*Messe.*\nArr \\|.*Westtor.*"));
		h.fire("Hide other stops");
		assertFalse(all().contains("Messe"));
		h.fire(Command.BACK);
		h.fire("Show stops");
		h.waitFor(JourneyDetailScreen2.class);
		// "Show stops" on the details screen lists the stops under the leg itself, until "Hide
		// stops" removes them.
		assertTrue(all(), all().matches("(?s).*\nto Westtor\n.*Hauptbahnhof.*\n.*Messe.*\n.*Westtor.*\nWalk 2 min\n.*"));
		h.fire("Hide stops");
		assertFalse(all().contains("Messe"));
	}

	@Test
	public void stopsLoadAgainAfterAnErrorReply() throws Exception {
		h.selectRow(4);
		h.fire(Command.OK);
		final StopoverScreen screen = h.waitFor(StopoverScreen.class);
		final byte[] error = "<StopList><Err code=\"1\" text=\"No such run\"/></StopList>".getBytes("UTF-8");
		h.onUiThread(new Runnable() {
			public void run() {
				// Feeds an error reply straight into the screen's parser on the UI thread. The
				// next "Show all stops" must still load the full list.
				new XmlParser(screen).parse(error);
			}
		});
		h.selectRow(row("Show all stops"));
		h.fire(Command.OK);
		h.waitFor(StopoverScreen.class);
		assertTrue(all(), all().contains("Messe"));
	}

	@Test
	public void stopsWithoutServerShowOnlyTheNetworkError() throws Exception {
		h.selectRow(4);
		h.fire(Command.OK);
		h.waitFor(StopoverScreen.class);
		standin.StandInServer.stop();
		try {
			h.selectRow(row("Show all stops"));
			h.fire(Command.OK);
			h.waitFor(TextScreen.class);
			// Waits 300 ms after the TextScreen appears so that any further message would have
			// shown; the header must then hold only INET_ERR_PRE.
			Thread.sleep(300);
			assertEquals("[" + Localizer.getText("INET_ERR_PRE") + "]", h.header().toString());
		} finally {
			MidletHarness.startStandIn();
		}
	}

	@Test
	public void detailsMinuteRefreshKeepsOneTimer() {
		assertEquals(0, h.timersAddedByRefreshes((JourneyDetailScreen2) h.current()));
	}

	@Test
	public void stopsMinuteRefreshKeepsOneTimer() {
		h.selectRow(4);
		h.fire(Command.OK);
		assertEquals(0, h.timersAddedByRefreshes(h.waitFor(StopoverScreen.class)));
	}

	@Test
	public void footpathStepsAndTheirMap() {
		h.selectRow(8);
		h.fire(Command.OK);
		h.waitFor(JourneyDetailScreen.class);
		List<String> steps = h.rows();
		// The footpath steps start at Westtor and end at the car park.
		assertTrue(steps.toString(), steps.get(0).startsWith("From Westtor\n") && steps.get(steps.size() - 1).startsWith("To Park and Ride Westtor\n"));
		h.fire(Command.BACK);
		h.selectRow(9);
		h.fire(Command.OK);
		MapView map = h.waitFor(MapView.class);
		assertSame(journey, MidletHarness.get(map, "route"));
		// Part 2 has one more map point than there are listed steps.
		assertEquals(steps.size() + 1, journey.getPointCount(2));
		// Draws the map once; an exception while drawing fails the test.
		h.render();
	}

	@Test
	public void realtimeReloadFromTheSelectedConnection() {
		h.fire("Realtime info");
		h.waitFor(TextScreen.class);
		String summary = all();
		assertTrue(summary, summary.matches("(?s).*(" + Localizer.getText("RT_MSG_1") + "|" + Localizer.getText("RT_MSG_2") + "|"
				+ Localizer.getText("RT_MSG_3") + "), " + Localizer.getText("RT_HIM_0") + ".*"));
		h.fire(Command.BACK);
		h.waitFor(RealtimeOverviewForm.class);
		// Going back from the realtime text, the overview has the same departure selected as
		// before.
		assertEquals(departure(journey), departure(connection(h.selectedRow())));
	}

	@Test
	public void serviceDays() {
		h.fire("Service days");
		h.waitFor(TextScreen.class);
		assertEquals("runs daily", h.rows().get(1));
	}

	@Test
	public void saveTimeToThePlanScreen() {
		h.fire("Save time");
		// The first BACK leaves the details and the second the overview; the time dialog's last
		// row then shows the saved time.
		h.fire(Command.BACK);
		h.fire(Command.BACK);
		h.waitFor(TimeDialog.class);
		CalendarTime t = Localizer.makeDateTime(journey.getDate(), journey.getDuration(0));
		List<String> rows = h.rows();
		assertEquals(Localizer.formatClock(t) + " " + Localizer.formatDate(t), rows.get(rows.size() - 1));
	}

	@Test
	public void webLinkGoesToThePlatform() throws InterruptedException {
		messages.clear();
		h.fire("Open in browser");
		h.waitFor(JourneyDetailScreen2.class);
		// Polls up to 100 times at 50 ms, 5 s in all, for the emulator's message.
		for (int i = 0; i < 100 && messages.isEmpty(); i++)
			Thread.sleep(50);
		String link = messages.toString();
		// The link carries the departure with ':' encoded as %3A, e.g. 08:00 becomes 08%3A00.
		assertTrue(link, link.contains("/web?") && link.contains("time=" + Localizer.formatHhmm(journey.getDuration(0)).replace(":", "%3A")));
	}
}

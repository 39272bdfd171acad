/*
 * Before each test, stores two timetables and empties PIM.committedEvents, so the counts below
 * only see this test's exports. overview() opens one stored timetable through the Timetables list
 * and the time dialog. Each test then presses "Save to calendar" on the overview and again on the
 * details screen. The Hauptbahnhof - Sportpark trip commits one event per press, built from its
 * overview row. The Lindenstraße 5 trip answers "Not saved." and commits nothing.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.pim.Event;
import javax.microedition.pim.PIM;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** "Save to calendar" on the overview and the details of a stored timetable, into the PIM stand-in. */
public class CalendarExportTest extends AppSession {

	@BeforeClass
	public static void server() {
		// Runs before AppSession's per-test start, so the property is already set when each test
		// starts the app.
		System.setProperty("microedition.pim.version", "1.0");
	}

	/** Stores Hauptbahnhof - Sportpark by tram and Lindenstraße 5 - Hauptbahnhof on foot. */
	@Before
	public void start() throws Exception {
		store("Hauptbahnhof", "Sportpark", today(), 7);
		LocationFilter address = new LocationFilter("Lindenstraße 5", "Lindenstraße 5");
		address.setTypeIndex(2);
		StationListScreen.saveStation(address);
		RelationList.saveRelation(address, StationListScreen.findStation("Hauptbahnhof"),
				(byte[]) standin.StandInServer.relation("Lindenstraße 5", "8000001", "", "", Localizer.dayNumber(new CalendarTime()), 7));
		PIM.committedEvents.removeAllElements();
	}

	/** Timetables, the stored timetable to the place named, Show: its overview. */
	private void overview(String to) {
		h.selectRow(2);
		h.gameKey(Canvas.FIRE);
		RelationList list = h.waitFor(RelationList.class);
		// The private loading flag is read by reflection; rows read while it is still true may be
		// incomplete.
		while (((Boolean) MidletHarness.get(list, "loading")).booleanValue())
			Thread.yield(); // its rows load on a thread of their own
		int row = 0;
		// There is no bound: if no row names the target, get() throws IndexOutOfBoundsException.
		while (!h.rows().get(row).contains("-> " + to))
			row++;
		h.selectRow(row);
		h.gameKey(Canvas.FIRE);
		h.waitFor(TimeDialog.class);
		h.selectRow(2);
		h.fire(Command.OK);
		h.waitFor(RealtimeOverviewForm.class);
	}

	private String saveToCalendar() {
		h.fire("Save to calendar");
		String text = h.waitFor(Alert.class).getString();
		h.fire(Alert.DISMISS_COMMAND);
		return text;
	}

	@Test
	public void tripIsExportedFromOverviewAndDetails() {
		overview("Sportpark");
		h.selectRow(1);
		// Splits the selected overview row at " | " into its columns; row[0] is the departure
		// clock and row[3] the travel time, and both are compared with each event below.
		String[] row = h.rows().get(1).split(" \\| ");
		assertEquals("Saved in the calendar.", saveToCalendar());
		h.fire(Command.OK);
		h.waitFor(JourneyDetailScreen2.class);
		assertEquals("Saved in the calendar.", saveToCalendar());
		// Two events: one from the overview and one from the details, both for the same trip.
		assertEquals(2, PIM.committedEvents.size());
		for (int i = 0; i < 2; i++) {
			Hashtable e = (Hashtable) PIM.committedEvents.elementAt(i);
			assertEquals("Trip from Hauptbahnhof to Sportpark; Chg: 0x; Time: " + row[3], e.get(Integer.valueOf(Event.SUMMARY)));
			long start = ((Long) e.get(Integer.valueOf(Event.START))).longValue();
			assertEquals(row[0], Localizer.formatClock(new CalendarTime(new java.util.Date(start))));
			// Each event ends 12 minutes (720000 ms) after its start.
			assertEquals(12 * 60000L, ((Long) e.get(Integer.valueOf(Event.END))).longValue() - start);
			// The note begins with the first leg, numbered "1)".
			assertTrue((String) e.get(Integer.valueOf(Event.NOTE)), ((String) e.get(Integer.valueOf(Event.NOTE))).startsWith("1) Tram 3 -> "));
		}
	}

	@Test
	public void walkOnlyTripIsNotExported() {
		overview("Hauptbahnhof");
		h.selectRow(1);
		assertEquals("Not saved.", saveToCalendar());
		h.fire(Command.OK);
		h.waitFor(JourneyDetailScreen2.class);
		assertEquals("Not saved.", saveToCalendar());
		assertEquals(0, PIM.committedEvents.size());
	}
}

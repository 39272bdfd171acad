/*
 * Drives the departure-board screens through the harness h of AppSession: orderBoard walks from
 * the Departures menu to a shown DepartureScreen, and each test then checks the rendered rows, the
 * commands and the stored relations. Rows are compared as text, one departure per line, as "time |
 * delay | line | (platform) to direction", so any change to that layout fails these regular
 * expressions. The realtime tests poll rows() for up to 3 s, because the realtime worker rebuilds
 * the rows only after its notices were shown.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import de.talnolor.j2me.Talnolor;

/** Departure boards ("Departures" entry): ordered, synced and stored per station, realtime departures. */
public class DepartureBoardTest extends AppSession {

	/**
	 * Departures, the station, "New board", the form's filters (networks switched off, direction,
	 * text; null for none), Create board; ends on the board.
	 */
	private static void orderBoard(String station, String[] networksOff, String direction, final String text) {
		open("Departures");
		open(station);
		open("New board");
		// With networksOff null the Products list is never opened; otherwise each named network is
		// toggled by opening it, and Accept confirms the list.
		if (networksOff != null) {
			open("Products");
			for (String network : networksOff)
				open(network);
			open("Accept");
		}
		if (direction != null) {
			open("Direction");
			open(direction);
		}
		if (text != null) {
			open("Text filter");
			// The screen here must be the text filter Form, and its first item must be the
			// TextField.
			final Form form = (Form) h.current();
			// The text is set through onUiThread rather than directly from the test thread.
			h.onUiThread(new Runnable() {
				public void run() {
					((TextField) form.get(0)).setString(text);
				}
			});
			h.fire(Command.OK);
		}
		h.fire("Create board");
		// Creating the board must end on a TimeDialog once settle() returns; Show then opens the
		// board itself.
		assertTrue(settle() instanceof TimeDialog);
		open("Show");
		assertTrue(h.current() instanceof DepartureScreen);
	}

	@Test
	public void boardWithProductFilterIsOrderedSyncedAndShown() {
		// Switching off S-Bahn, Tram and Bus leaves U-Bahn only, so every row must be U2 from
		// platform 5.
		orderBoard("Hauptbahnhof", new String[] { "S-Bahn", "Tram", "Bus" }, null, null);
		// time, line, platform; the direction on the second line, or in line in the one-line list
		assertTrue(rows(), rows().matches("(\\d\\d:\\d\\d \\|  \\| U2 \\| \\(Platform 5\\) to (Gartenstadt|Klinikum)\n)+"));
		// The one-line list puts the direction before the platform on the same line.
		h.fire("One-line list");
		assertTrue(rows(), rows().matches("(\\d\\d:\\d\\d \\|  \\| U2 \\| to (Gartenstadt|Klinikum) \\(Platform 5\\)\n)+"));
		h.fire("Information");
		assertTrue(rows(), rows().contains("Departures: Only All connections, U-Bahn"));
		// Three BACKs lead from the information text back to the station's list of boards.
		h.fire(Command.BACK);
		h.fire(Command.BACK);
		h.fire(Command.BACK);
		assertTrue(h.current() instanceof WayPointListScreen);
		assertEquals("Departures: Only All connections, U-Bahn Hauptbahnhof departures\n<< New board >> Create a departure board for this station\n", rows());
		// the board's commands go when the add entry is selected
		h.selectRow(0);
		h.selectRow(1);
		for (Command c : MidletHarness.commands(h.current()))
			assertFalse(c.getLabel(), c.getLabel().equals("Delete") || c.getLabel().equals("Info") || c.getLabel().equals("Update"));
	}

	@Test
	public void boardWithDirectionAndTextRealtimeStopsInfoAndDelete() throws Exception {
		// Direction Osttor plus the text S1 leave only S1 rows towards Osttor from platform 2.
		orderBoard("Hauptbahnhof", null, "Osttor", "S1");
		String board = rows();
		assertTrue(board, board.matches("(\\d\\d:\\d\\d \\|  \\| S1 \\| \\(Platform 2\\) to Osttor\n)+"));
		h.fire("Realtime info");
		settle();
		assertTrue(rows(), rows().contains("Service at Hauptbahnhof"));
		h.fire(Command.BACK);
		// the realtime worker rebuilds the rows after it showed the notices
		for (long end = System.currentTimeMillis() + 3000; !rows().contains("| +") && System.currentTimeMillis() < end;)
			Thread.sleep(50);
		// With realtime data the delay column holds +N, Cancelled or nothing, and the platform may
		// read "Today: Platform 2a"; at least one "+" delay must be present.
		assertTrue(rows(), rows().matches("(\\d\\d:\\d\\d \\| (\\+\\d+|Cancelled|) \\| S1 \\| \\((Today: )?Platform 2a?\\) to Osttor\n)+")
				&& rows().contains("| +"));
		// Timetable and a switch to one-line and back must each give the planned board unchanged.
		h.fire("Timetable");
		assertEquals(board, rows());
		h.fire("One-line list");
		h.fire("Two-line list");
		assertEquals(board, rows());
		h.gameKey(Canvas.FIRE);
		assertTrue(h.current() instanceof StopoverScreen);
		assertTrue(rows(), rows().contains("S1") && rows().contains("to Osttor"));
		h.fire(Command.BACK);
		h.fire(Command.BACK);
		h.fire(Command.BACK);
		h.selectRow(0);
		h.fire("Info");
		assertTrue(rows(), rows().contains("Hauptbahnhof Departures: ") && rows().contains("Direction Osttor, Text S1"));
		h.fire(Command.BACK);
		// Deleting with Yes leaves only the add entry and removes the station's bidirectional
		// relation.
		h.fire("Delete");
		h.fire("Yes");
		assertEquals("<< New board >> Create a departure board for this station\n", rows());
		assertFalse(RelationList.hasBidirectionalRelation(StationListScreen.findStation("Hauptbahnhof")));
	}

	@Test
	public void realtimeListAfterScrollingDownShowsFromItsStart() throws Exception {
		orderBoard("Hauptbahnhof", null, null, null);
		// The last row is selected and 12 more DOWN keys sent, so realtime info is opened with the
		// board scrolled down.
		h.selectRow(h.rows().size() - 1);
		for (int i = 0; i < 12; i++)
			h.gameKey(Canvas.DOWN);
		h.fire("Realtime info");
		settle();
		h.fire(Command.BACK);
		for (long end = System.currentTimeMillis() + 3000; !rows().contains("| +") && System.currentTimeMillis() < end;)
			Thread.sleep(50);
		// the window starts at the first realtime departure again, not 12 rows down
		assertTrue(rows(), rows().contains("| +"));
	}

	@Test
	public void boardMinuteRefreshKeepsOneTimer() {
		orderBoard("Hauptbahnhof", null, null, null);
		// A minute refresh of the shown board must add no further timer.
		assertEquals(0, h.timersAddedByRefreshes((DepartureScreen) h.current()));
	}

	@Test
	public void realtimeRowsShowDelayCancelAndChangedPlatform() throws Exception {
		final LocationFilter station = StationListScreen.findStation("Hauptbahnhof");
		// From the expected rows: the "soon" journey has no usable time and is left out, "later"
		// gives an empty delay column, newpl 5a gives "Today: Platform 5a", and "cancel" shows as
		// Cancelled.
		final byte[] xml = ("<JourneyList><Journey fpTime=\"10:05\" fpDate=\"17.12.26\" delay=\"+7\" platform=\"2\" targetLoc=\"Osttor\" prod=\"S1\"/>"
				+ "<Journey fpTime=\"10:06\" delay=\"+3\" platform=\"2\" targetLoc=\"Osttor\" prod=\"S1\"/>"
				+ "<Journey fpTime=\"10:10\" delay=\"cancel\" platform=\"1\" targetLoc=\"Westtor\" prod=\"S1\"/>"
				+ "<Journey fpTime=\"soon\" delay=\"0\" platform=\"5\" targetLoc=\"Klinikum\" prod=\"U2\"/>"
				+ "<Journey fpTime=\"10:15\" delay=\"0\" platform=\"5\" newpl=\"5a\" targetLoc=\"Klinikum\" prod=\"U2\"/>"
				+ "<Journey fpTime=\"10:20\" delay=\"later\" platform=\"A\" targetLoc=\"Sportpark\" prod=\"Tram 3\"/></JourneyList>").getBytes("UTF-8");
		h.onUiThread(new Runnable() {
			public void run() {
				// The screen is the listener of XmlParser, so parsing fills its rows before
				// showScreen displays it.
				DepartureScreen board = new DepartureScreen(new RouteSelector(new Query(station, null, new String[0], null, null), null), h.display().getCurrent());
				new XmlParser(board).parse(xml);
				Talnolor.showScreen(board);
			}
		});
		assertEquals("10:05 | +7 | S1 | (Platform 2) to Osttor\n10:06 | +3 | S1 | (Platform 2) to Osttor\n10:10 | Cancelled | S1 | "
				+ "(Platform 1) to Westtor\n10:15 | +0 | U2 | (Today: Platform 5a) to Klinikum\n10:20 |  | Tram 3 | (Platform A) to Sportpark\n", rows());
		// The items are read from the items field of ItemListScreen; colors[1] is the colour of
		// the second column, the delay.
		FormItem[] items = (FormItem[]) MidletHarness.get(h.current(), ItemListScreen.class, "items");
		// a delay from 5 minutes and a cancelled run are marked yellow, others green
		assertEquals(0xffff00, ((int[]) MidletHarness.get(items[0], "colors"))[1]);
		// A delay of +3 is under 5 minutes, so it stays green.
		assertEquals(0x00aa00, ((int[]) MidletHarness.get(items[1], "colors"))[1]);
		assertEquals(0xffff00, ((int[]) MidletHarness.get(items[2], "colors"))[1]);
		// Only the first journey carries fpDate 17.12.26, and its day number must map back to the
		// 17th.
		assertEquals(17, Localizer.fromDayNumber(((Connection2) items[0].getValue()).getDate()).getField(java.util.Calendar.DATE));
	}
}

/*
 * Checks the stored timetables: the bundled one imported at first start, opening one offline or
 * after it expires, the info, update, delete and sort commands, and the lookup rules beneath them.
 * Timetables are added with store(from, to, firstDay, days). The keys asserted below show that a
 * period covers firstDay to firstDay + days - 1, so 7 days from day 100 end on day 106. Several
 * tests skip the screens: they build a RouteSelector over a RouteLoader for a station pair, then
 * move it to a day and hour with setPosition to see which stored timetable supplies the stops.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.Test;

import standin.StandInServer;

/** The stored timetables ("Timetables" entry, RelationList), the bundled one, and the rules they rest on. */
public class StoredTimetableTest extends AppSession {

	@Test
	public void bundledTimetableIsImportedOnceAtTheFirstStart() {
		open("Timetables");
		settle();
		assertEquals("Hauptbahnhof\n -> Osttor Hauptbahnhof - Osttor\n", rows());
		h.fire("Delete all");
		h.fire("Yes");
		settle();
		assertEquals(0, h.rows().size());
		// the same bundled stamp is not imported again
		h = MidletHarness.restart("de.talnolor.j2me.Talnolor");
		h.waitFor(MainMenu.class);
		open("Timetables");
		settle();
		assertEquals(0, h.rows().size());
	}

	@Test
	public void storedTimetableOpensOfflineUpToTheDetails() throws Exception {
		store("Westtor", "Klinikum", today(), 7);
		// With the server stopped, every screen down to the journey details must come from stored
		// data. The finally block starts it again for the other tests.
		StandInServer.stop();
		try {
			open("Timetables");
			settle();
			open("-> Klinikum");
			assertTrue(settle() instanceof TimeDialog);
			open("Show");
			assertTrue(h.current() instanceof RealtimeOverviewForm);
			// Expects the summary to open with two hh:mm times and "1x". The (?s) flag lets the
			// trailing .* cross line breaks.
			assertTrue(rows(), rows().matches("(?s)\\d\\d:\\d\\d \\| \\d\\d:\\d\\d \\| 1x \\| .*"));
			h.gameKey(Canvas.FIRE);
			assertTrue(h.current() instanceof JourneyDetailScreen2);
			assertTrue(rows(), rows().contains("S1\nto Osttor\n") && rows().contains("to Klinikum\n"));
		} finally {
			MidletHarness.startStandIn();
		}
	}

	@Test
	public void outOfDateTimetableAsksToContinueOrUpdate() throws Exception {
		// Starting ten days back with seven days covers today - 10 to today - 4, so the timetable
		// ended four days ago and opening it asks first.
		store("Westtor", "Klinikum", today() - 10, 7);
		open("Timetables");
		settle();
		open("-> Klinikum");
		assertTrue(h.current() instanceof ConfirmDialog);
		assertTrue(rows(), rows().contains("The timetable \"Westtor - Klinikum\" has expired."));
		h.fire("Continue");
		assertTrue(settle() instanceof TimeDialog);
		h.fire(Command.BACK);
		open("-> Klinikum");
		h.fire("Update");
		assertTrue(settle() instanceof TimeDialog);
		h.fire(Command.BACK);
		settle();
		// The count of three is taken before Delete expired runs. Afterwards exactly one Klinikum
		// row remains and the pair is valid, so the entry removed was the expired one.
		assertEquals(3, RecordCache.getStore("relationlist").size());
		h.fire("Delete expired");
		h.fire("Yes");
		settle();
		assertEquals(1, rows().split("-> Klinikum").length - 1);
		assertTrue(RelationList.isRelationValid(StationListScreen.findStation("Westtor"), StationListScreen.findStation("Klinikum")));
	}

	@Test
	public void infoUpdateAndDelete() throws Exception {
		store("Westtor", "Klinikum", today(), 7);
		open("Timetables");
		settle();
		h.selectRow(row("-> Klinikum"));
		h.fire("Info");
		settle();
		String info = rows();
		assertTrue(info, info.contains("Westtor -> Klinikum") && info.contains("Westtor - Klinikum"));
		assertTrue(info, info.contains("Created on:") && info.contains(Localizer.formatDate(new CalendarTime())));
		h.fire(Command.BACK);
		settle();
		h.selectRow(row("-> Klinikum"));
		h.fire("Update");
		assertTrue(settle() instanceof TimeDialog);
		h.fire(Command.BACK);
		settle();
		h.selectRow(row("-> Klinikum"));
		h.fire("Delete");
		assertTrue(rows(), rows().contains("Delete timetable \"Westtor -> Klinikum\"?"));
		h.fire("Yes");
		settle();
		assertEquals("Hauptbahnhof\n -> Osttor Hauptbahnhof - Osttor\n", rows());
	}

	@Test
	public void deleteOnAGroupRowActsOnTheFirstTimetableOfTheGroup() throws Exception {
		open("Timetables");
		settle();
		// scrolling past tall rows or a tap can leave the selection on the group row "Hauptbahnhof"
		java.lang.reflect.Field selected = ItemListScreen.class.getDeclaredField("selectedIndex");
		selected.setAccessible(true);
		// Writes the private field directly, so no key or tap handling moves the selection. Index
		// 0 is the group row, as the first row of the list at start shows.
		selected.setInt(h.current(), 0);
		h.fire("Delete");
		assertTrue(rows(), rows().contains("Delete timetable \"Hauptbahnhof -> Osttor\"?"));
	}

	@Test
	public void updateAllOrdersEveryStoredTimetable() throws Exception {
		store("Westtor", "Klinikum", today(), 7);
		open("Timetables");
		settle();
		h.fire("Update all");
		h.fire(List.SELECT_COMMAND);
		assertTrue(settle() instanceof Alert);
		h.fire(Command.OK);
		assertTrue(h.current() instanceof SyncMenu);
		// Both stored pairs, the bundled one included, appear as requests in the sync list.
		assertTrue(rows(), rows().contains("Westtor->Klinikum") && rows().contains("Hauptbahnhof->Osttor"));
	}

	@Test
	public void sortOrdersAndTypeAheadFilter() throws Exception {
		store("Westtor", "Klinikum", today(), 7);
		// Keeps the two stores apart in time. Sort by date below expects Messe, stored last, to
		// come first and the bundled timetable to come last.
		Thread.sleep(5);
		store("Messe", "Osttor", today(), 7);
		open("Timetables");
		settle();
		assertEquals("Hauptbahnhof\n -> Osttor Hauptbahnhof - Osttor\nMesse\n -> Osttor Messe - Osttor\n"
				+ "Westtor\n -> Klinikum Westtor - Klinikum\n", rows());
		h.fire("Sort by destination");
		settle();
		assertEquals("Klinikum\n <- Westtor | Westtor - Klinikum\nOsttor\n <- Hauptbahnhof | Hauptbahnhof - Osttor\n"
				+ " <- Messe | Messe - Osttor\n", rows());
		h.fire("Sort by date");
		settle();
		assertEquals("Messe  -> Osttor | Messe - Osttor\nWesttor  -> Klinikum | Westtor - Klinikum\n"
				+ "Hauptbahnhof  -> Osttor | Hauptbahnhof - Osttor\n", rows());
		h.fire("Sort by start");
		settle();
		h.key('M');
		long end = System.currentTimeMillis() + 10000;
		// Waits at most 10 s, in 50 ms steps, for the type-ahead filter to leave two rows or
		// fewer. The assertion then shows Messe's timetable alone.
		while (h.rows().size() > 2 && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertEquals("Messe\n -> Osttor Messe - Osttor\n", rows());
	}

	@Test
	public void storedTimetablesAreValidByDay() throws Throwable {
		// saturday is the first day from today onward, today included, whose number leaves
		// remainder 1 when divided by 7. For example, today 20002 leaves 3, so (8 - 3) % 7 = 5 and
		// saturday is 20007; today 20000 leaves 1 and is itself saturday. monday is two days after
		// saturday.
		int today = today(), saturday = today + (8 - today % 7) % 7, monday = saturday + 2;
		// Tram 3 runs Monday to Friday only
		store("Hauptbahnhof", "Universität", today, 14);
		LocationFilter from = StationListScreen.findStation("Hauptbahnhof"), to = StationListScreen.findStation("Universität");
		RouteSelector plan = new RouteSelector(null, new RouteLoader(from, to));
		plan.setPosition(Localizer.makeDateTime(saturday, 1200));
		assertEquals(0, plan.getStopCount());
		plan.setPosition(Localizer.makeDateTime(monday, 1200));
		assertTrue(plan.getStopCount() > 0);
		assertEquals(monday, plan.getStop(0).getDate());
		assertEquals(1200, plan.getStop(0).getDuration(0));
		// today + 14 is one day past the 14-day period from today to today + 13, so no stop is
		// found.
		plan.setPosition(Localizer.makeDateTime(today + 14, 1200));
		assertEquals(0, plan.getStopCount());
		// a timetable stays valid through its last day
		store("Westtor", "Klinikum", today - 7, 8);
		assertTrue(RelationList.isRelationValid(StationListScreen.findStation("Westtor"), StationListScreen.findStation("Klinikum")));
		store("Messe", "Osttor", today - 7, 7);
		assertFalse(RelationList.isRelationValid(StationListScreen.findStation("Messe"), StationListScreen.findStation("Osttor")));
	}

	/** Stores Westtor -> Klinikum for this week and the next, and returns the plan that reads them. */
	private static RouteSelector twoStoredWeeks(int today) throws Throwable {
		store("Westtor", "Klinikum", today, 7);
		store("Westtor", "Klinikum", today + 7, 7);
		return new RouteSelector(null, new RouteLoader(StationListScreen.findStation("Westtor"), StationListScreen.findStation("Klinikum")));
	}

	@Test
	public void aLaterDayIsShownFromTheStoredTimetableOfThatDay() throws Throwable {
		int today = today();
		RouteSelector plan = twoStoredWeeks(today);
		plan.setPosition(Localizer.makeDateTime(today + 8, 1200));
		assertTrue(plan.getStopCount() > 0);
		assertEquals(today + 8, plan.getStop(0).getDate());
	}

	@Test
	public void aTimetableThatCannotBeReadLeavesTheOneInUse() throws Throwable {
		int today = today();
		RouteSelector plan = twoStoredWeeks(today);
		String later = "Westtor\nKlinikum\n" + (today + 7) + "\n" + (today + 13);
		// Builds the second week's key and reads its value. The first field of that value is the
		// record store name, and deleting that store leaves the later week unreadable.
		javax.microedition.rms.RecordStore.deleteRecordStore(TextUtils.split(RecordCache.getStore("relationlist").getString(later))[0]);
		plan.setPosition(Localizer.makeDateTime(today + 8, 1200));
		// Reading the missing week brings up a text screen instead of throwing. The plan must
		// still serve a day of the first week.
		h.waitFor(TextScreen.class);
		plan.setPosition(Localizer.makeDateTime(today + 1, 1200));
		assertTrue(plan.getStopCount() > 0);
		assertEquals(today + 1, plan.getStop(0).getDate());
	}

	@Test
	public void relationKeysIdentifyThePairAndThePeriod() throws Exception {
		int today = today();
		LocationFilter from = StationListScreen.findStation("Westtor"), to = StationListScreen.findStation("Klinikum");
		store("Westtor", "Klinikum", today, 7);
		store("Westtor", "Klinikum", today, 7);
		String first = "Westtor\nKlinikum\n" + today + "\n" + (today + 6);
		// Even today + 30, past the period, yields this key while it is the pair's only timetable.
		// The reversed pair below has no timetable and yields null.
		assertEquals(first, RelationList.findRelationKey(from, to, Localizer.makeDateTime(today + 30, 0)));
		// the same pair and period replaced the first one and its record store
		assertEquals(2, RecordCache.getStore("relationlist").size());
		// The value's first field names the record store in use. After the replacement it is R3,
		// not the first store's name.
		assertEquals("R3", TextUtils.split(RecordCache.getStore("relationlist").getString(first))[0]);
		store("Westtor", "Klinikum", today + 7, 7);
		String second = "Westtor\nKlinikum\n" + (today + 7) + "\n" + (today + 13);
		assertEquals(first, RelationList.findRelationKey(from, to, Localizer.makeDateTime(today + 1, 0)));
		assertEquals(second, RelationList.findRelationKey(from, to, Localizer.makeDateTime(today + 8, 0)));
		// With two periods, a date inside one picks that one, and a date past both picks the later
		// one.
		assertEquals(second, RelationList.findRelationKey(from, to, Localizer.makeDateTime(today + 30, 0)));
		assertNull(RelationList.findRelationKey(to, from, new CalendarTime()));
	}
}

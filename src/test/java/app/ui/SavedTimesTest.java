package app.ui;

import static org.junit.Assert.assertEquals;

import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.Before;
import org.junit.Test;

import de.talnolor.j2me.Talnolor;

/**
 * The saved times of the plan screen (TimeDialog), saved from the overview, the details and a
 * departure board of stored timetables, erased one by one or all, kept across a restart.
 */
public class SavedTimesTest extends AppSession {
	static final String APP = "de.talnolor.j2me.Talnolor";

	/** Stores the timetable Hauptbahnhof - Sportpark and the departure board of Marktplatz. */
	@Before
	public void start() throws Exception {
		store("Hauptbahnhof", "Sportpark", today(), 7);
		LocationFilter board = new LocationFilter("Marktplatz departures", "-1");
		board.setTypeIndex(99);
		RelationList.saveRelation(StationListScreen.findStation("Marktplatz"), board,
				(byte[]) standin.StandInServer.board("8000002", "", "", ""));
	}

	/** Main menu, Timetables, the stored timetable in row (1 the relation, 3 the board): its plan screen. */
	private void planScreen(int row) {
		h.waitFor(MainMenu.class);
		h.selectRow(2);
		h.gameKey(Canvas.FIRE);
		RelationList list = h.waitFor(RelationList.class);
		while (((Boolean) MidletHarness.get(list, "loading")).booleanValue())
			Thread.yield(); // its rows load on a thread of their own
		h.selectRow(row);
		h.gameKey(Canvas.FIRE);
		h.waitFor(TimeDialog.class);
	}

	/** From the plan screen: Show, then the list of connections or departures. */
	private void show() {
		h.selectRow(2);
		h.fire(Command.OK);
	}

	/** The saved times on the plan screen, time first. */
	private List<String> saved() {
		List<String> rows = h.rows();
		return rows.subList(4, rows.size());
	}

	private String time(int row) {
		return h.rows().get(row).substring(0, 5);
	}

	private void toMainMenu() {
		while (!(h.current() instanceof MainMenu))
			h.fire(Command.BACK);
	}

	@Test
	public void timesSavedFromOverviewDetailsAndBoardSurviveARestart() {
		planScreen(1);
		show();
		h.waitFor(RealtimeOverviewForm.class);
		String first = time(1), second = time(2);
		h.selectRow(1);
		h.fire("Save time");
		h.selectRow(2);
		h.fire(Command.OK);
		h.waitFor(JourneyDetailScreen2.class);
		h.fire("Save time");
		h.fire(Command.BACK);
		h.fire(Command.BACK);
		assertEquals(2, saved().size());
		assertEquals(second, saved().get(0).substring(0, 5));
		assertEquals(first, saved().get(1).substring(0, 5));
		toMainMenu();
		planScreen(3);
		show();
		h.waitFor(DepartureScreen.class);
		String board = time(1);
		h.selectRow(1);
		h.fire("Save time");
		h.fire(Command.BACK);
		assertEquals(board, saved().get(0).substring(0, 5));
		List<String> all = saved();
		assertEquals(3, all.size());
		h = MidletHarness.restart(APP);
		planScreen(1);
		assertEquals(all, saved());
	}

	@Test
	public void savedTimesAreErasedOneByOneOrAll() {
		planScreen(1);
		show();
		h.waitFor(RealtimeOverviewForm.class);
		for (int row = 1; row <= 3; row++) {
			h.selectRow(row);
			h.fire("Save time");
		}
		h.fire(Command.BACK);
		List<String> all = saved();
		assertEquals(3, all.size());
		h.selectRow(5);
		h.fire("Delete time");
		assertEquals(all.get(0), saved().get(0));
		assertEquals(all.get(2), saved().get(1));
		assertEquals(2, saved().size());
		h.fire("Delete all times");
		assertEquals(0, saved().size());
	}

	@Test
	public void savedTimesAreNewestFirstOncePerMinute() {
		planScreen(1);
		CalendarTime a = Localizer.makeDateTime(9000, 1015), b = Localizer.makeDateTime(9000, 930);
		Talnolor.planScreen.addTime(a);
		Talnolor.planScreen.addTime(b);
		CalendarTime a2 = new CalendarTime(a);
		a2.setMillis(a.getMillis() + 30000); // the same minute again moves it to the top
		Talnolor.planScreen.addTime(a2);
		assertEquals(2, saved().size());
		assertEquals("10:15", saved().get(0).substring(0, 5));
		assertEquals("09:30", saved().get(1).substring(0, 5));
		byte[] stored = RecordCache.getStore("timedialog").getBytes("savedtimes");
		assertEquals(16, stored.length);
		assertEquals(a2.getMillis(), new java.math.BigInteger(java.util.Arrays.copyOf(stored, 8)).longValue());
	}
}

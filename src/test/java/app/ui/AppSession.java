package app.ui;

import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import standin.StandInServer;

/**
 * Base of the tests that drive the started app against the stand-in server: a fresh MIDlet (fresh
 * RMS, bundled data imported) at the main menu for every test, and the steps a user takes.
 */
public abstract class AppSession {
	static MidletHarness h;

	@BeforeClass
	public static void startServer() {
		MidletHarness.startStandIn();
	}

	@AfterClass
	public static void stopServer() {
		StandInServer.stop();
	}

	@Before
	public void startApp() {
		h = MidletHarness.start("de.talnolor.j2me.Talnolor");
		h.waitFor(MainMenu.class);
	}

	@After
	public void stopApp() {
		if (h.current() instanceof GpsSettingsScreen)
			h.fire(Command.BACK); // its 2 s status timer ends with the screen, not in the next test
		h.stop();
		StandInServer.jobMinutes = 0;
	}

	/** The rows of the current list, one per line. */
	static String rows() {
		StringBuilder s = new StringBuilder();
		for (String r : h.rows())
			s.append(r.replace('\n', ' ')).append('\n');
		return s.toString();
	}

	/** Selects the first row containing text and presses OK on it. */
	static void open(String text) {
		h.selectRow(row(text));
		h.gameKey(Canvas.FIRE);
	}

	/** The index of the first row containing text; fails if there is none. */
	static int row(String text) {
		List<String> rows = h.rows();
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).contains(text))
				return i;
		throw new AssertionError("no row '" + text + "' in " + rows);
	}

	/** Waits while the app works (wait screen, splash, a list still loading) and returns what it shows then. */
	static Displayable settle() {
		long end = System.currentTimeMillis() + 30000;
		Displayable d;
		while ((d = h.current()) instanceof WaitScreen || d instanceof SplashCanvas || d instanceof javax.microedition.lcdui.Form
				&& !(d instanceof MyTalnolorConfigForm) || d instanceof RelationList && (Boolean) MidletHarness.get(d, "loading")) {
			assertTrue("still busy: " + d, System.currentTimeMillis() < end);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		return d;
	}

	/** Main menu: Connection, start and target from the station list, Search; then back to the main menu. */
	static void order(String from, String to) {
		open("Connection");
		h.selectRow(0);
		h.gameKey(Canvas.FIRE);
		open(from);
		h.selectRow(1);
		h.gameKey(Canvas.FIRE);
		open(to);
		open("Search");
		settle();
		while (!(h.current() instanceof MainMenu))
			h.fire(Command.BACK);
	}

	/** Stores the stand-in server's timetable from -> to, valid from day for days, as a sync stores it. */
	static void store(String from, String to, int day, int days) throws Exception {
		RelationList.saveRelation(StationListScreen.findStation(from), StationListScreen.findStation(to),
				(byte[]) StandInServer.relation(from, to, "", "", day, days));
	}

	static int today() {
		return Localizer.dayNumber(new CalendarTime());
	}
}

package app.ui;

import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

/** Steps of the online connection search shared by its tests, through the app's own screens. */
final class SearchSteps {
	static MidletHarness h;

	/**
	 * Starts the app and opens the connection screen from the main menu. The relation key cache
	 * is static: a fresh RMS needs it dropped, as a new VM would.
	 */
	static void openConnectionScreen() {
		h = MidletHarness.start("de.talnolor.j2me.Talnolor");
		RelationList.dropCache();
		h.waitFor(MainMenu.class);
		h.selectRow(0);
		h.gameKey(Canvas.FIRE);
		h.waitFor(ConnectionRequestScreen.class);
	}

	/** The index of the first row of the current list starting with text. */
	static int row(String text) {
		List<String> rows = h.rows();
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).startsWith(text))
				return i;
		throw new AssertionError(text + " not in " + rows);
	}

	static String all() {
		return String.join("\n", h.rows());
	}

	/** OK on field row n of the connection screen, then the station from the station list. */
	static void pick(int n, String station) {
		h.selectRow(n);
		h.fire(Command.OK);
		h.waitFor(StationListScreen.class);
		h.selectRow(row(station));
		h.fire(Command.OK);
		h.waitFor(ConnectionRequestScreen.class);
	}

	/** Free text typed into field row n, key by key. */
	static void type(int n, String text) {
		h.selectRow(n);
		for (char c : text.toCharArray())
			h.key(c);
	}

	/** OK on the search row, then "Show" on the plan screen: the overview. */
	static void searchAndShow() {
		h.selectRow(2);
		h.fire(Command.OK);
		h.waitFor(TimeDialog.class, 20000);
		h.fire(Command.OK);
		h.waitFor(RealtimeOverviewForm.class);
	}

	/** The connection of overview row n. */
	static Connection2 connection(int n) {
		return (Connection2) ((FormItem) ((Object[]) MidletHarness.get(h.current(), "items"))[n]).getValue();
	}

	/** The first overview row whose connection runs: a cancelled part shows no direction. */
	static int running() {
		int n = 1;
		while (connection(n).getStatusCode() == 2)
			n++;
		return n;
	}

	static long departure(Connection2 c) {
		return Localizer.makeDateTime(c.getDate(), c.getDuration(0)).getMillis();
	}
}

package app.ui;

import java.util.Hashtable;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/** Steps the place and map tests share: rows picked by their first line, waits for results and a finished map. */
final class PlaceSteps {
	private final MidletHarness h;

	PlaceSteps(MidletHarness h) {
		this.h = h;
	}

	/** Selects the row whose first line is text and presses OK. */
	void pick(String text) {
		List<String> rows = h.rows();
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).split("\n")[0].equals(text)) {
				h.selectRow(i);
				h.gameKey(Canvas.FIRE);
				return;
			}
		throw new AssertionError("no row " + text + " in " + rows);
	}

	/** Main menu -> Location -> station: its LocationMenu. */
	LocationMenu locationMenu(String station) {
		h.waitFor(MainMenu.class);
		pick("Location");
		h.waitFor(StationListScreen.class);
		pick(station);
		return h.waitFor(LocationMenu.class);
	}

	/** LocationMenu -> "Nearby stops" with these toggles switched (row labels) -> the listed results. */
	ResultScreen nearby(String... toggles) {
		pick("Nearby stops");
		h.waitFor(PoiFilterForm.class);
		for (String t : toggles)
			pick(t);
		h.fire("Continue");
		return results();
	}

	/** Waits for a ResultScreen that shows loaded results (it is shown once before its wait screen). */
	ResultScreen results() {
		long end = System.currentTimeMillis() + MidletHarness.TIMEOUT;
		while (System.currentTimeMillis() < end) {
			Object d = h.current();
			if (d instanceof ResultScreen && ((ResultScreen) d).results != null)
				return (ResultScreen) d;
			sleep(20);
		}
		throw new AssertionError("no results, current: " + h.current());
	}

	/** Waits until the current map is ready, placed, shows an image for every visible tile and has no tile left to download or read. */
	MapView mapShown() {
		MapView m = h.waitFor(MapView.class);
		long end = System.currentTimeMillis() + MidletHarness.TIMEOUT;
		while (System.currentTimeMillis() < end) {
			if (ready(m))
				return m;
			sleep(25);
		}
		StringBuilder b = new StringBuilder();
		for (String f : new String[] { "mapReady", "tilesStale", "pendingCenterX", "loading", "readingStore", "tileLoaderRunning", "tileUrl", "fetchingNet" })
			b.append(f).append('=').append(MidletHarness.get(m, f)).append(' ');
		int[] idx = (int[]) MidletHarness.get(m, "tileIndex");
		Hashtable<?, ?> images = (Hashtable<?, ?>) MidletHarness.get(m, "tileImages");
		for (Integer t : (Integer[]) MidletHarness.get(m, "visibleTiles"))
			if (images.get(t) == null)
				b.append(t).append(':').append(idx == null ? "-" : Integer.toHexString(idx[t])).append(' ');
		b.append("pending=").append(MidletHarness.get(m, "pendingTiles"));
		throw new AssertionError("map not shown, current: " + h.current() + " " + b);
	}

	private static boolean ready(MapView m) {
		if (!(Boolean) MidletHarness.get(m, "mapReady") || (Boolean) MidletHarness.get(m, "tilesStale")
				|| (Integer) MidletHarness.get(m, "pendingCenterX") != -1)
			return false;
		// placing the map moves the view after its first tiles were asked for: the tiles that come
		// into the margin then wait (-2) for the next download tick, stored ones for their RMS read
		int[] index = (int[]) MidletHarness.get(m, "tileIndex");
		for (int t : index == null ? new int[] { -2 } : index)
			if (t == -2)
				return false;
		if (!((Hashtable<?, ?>) MidletHarness.get(m, "pendingTiles")).isEmpty())
			return false;
		Hashtable<?, ?> images = (Hashtable<?, ?>) MidletHarness.get(m, "tileImages");
		for (Integer t : (Integer[]) MidletHarness.get(m, "visibleTiles"))
			if (images.get(t) == null)
				return false;
		// last: a tick that has taken tiles off those queues runs until they are shown and stored
		return !(Boolean) MidletHarness.get(m, "loading") && !(Boolean) MidletHarness.get(m, "readingStore")
				&& !(Boolean) MidletHarness.get(m, "tileLoaderRunning");
	}

	/** The command of the current screen whose label starts with prefix (zoom labels end with a scale). */
	Command command(String prefix) {
		for (Command c : MidletHarness.commands(h.current()))
			if (c.getLabel().startsWith(prefix))
				return c;
		throw new AssertionError("no command " + prefix);
	}

	static int[] toScreen(MapView m, int x, int y) {
		return (int[]) MidletHarness.call(m, MapView.class, "toScreen", x, y);
	}

	static int[] centre(MapView m) {
		return (int[]) MidletHarness.call(m, MapView.class, "toMapPoint", m.getWidth() / 2,
				(Integer) MidletHarness.call(m, MapView.class, "mapAreaHeight") / 2);
	}

	static Object get(Object o, String field) {
		return MidletHarness.get(o, field);
	}

	/** How many pixels of img have this colour. */
	static int count(Image img, int rgb) {
		int[] px = new int[img.getWidth() * img.getHeight()];
		img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		int n = 0;
		for (int p : px)
			n += (p & 0xFFFFFF) == rgb ? 1 : 0;
		return n;
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}

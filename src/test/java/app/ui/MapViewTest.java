package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** Job 2: the map: tiles from the server into RMS, zoom, panning, reload at the edge, split view, confirming a place. */
public class MapViewTest extends AppSession {
	static PlaceSteps s;

	@Before
	public void start() {
		s = new PlaceSteps(h);
	}

	private MapView map(String station) {
		s.locationMenu(station);
		s.pick("Map");
		return s.mapShown();
	}

	@Test
	public void tilesAreStoredInRmsAndShownFromThereNextTime() throws Exception {
		MapView m = map("Hauptbahnhof");
		assertTrue((Long) PlaceSteps.get(m, "bytesDownloaded") > 0);
		int tiles = ((Hashtable<?, ?>) PlaceSteps.get(m, "tileImages")).size();
		RecordStore store = RecordStore.openRecordStore("tilestore1", false);
		assertEquals(tiles, store.getNumRecords());
		store.closeRecordStore();
		h.fire(Command.BACK);
		s.pick("Map");
		m = s.mapShown();
		assertEquals(0L, PlaceSteps.get(m, "bytesDownloaded"));
		assertEquals(tiles, ((Hashtable<?, ?>) PlaceSteps.get(m, "tileImages")).size());
	}

	@Test
	public void zoomLoadsTheMapOfThatScale() {
		MapView m = map("Hauptbahnhof");
		int[] centre = PlaceSteps.centre(m);
		h.fire(s.command("Zoom 1:"));
		m = s.mapShown();
		int[] b = (int[]) PlaceSteps.get(m, "mapBounds");
		// 40 km across the 1000-pixel map at zoom 1, around the grid point nearest the old centre
		assertEquals(Math.round(40000 / 110574.0 * 1e6), b[3] - b[1], 1);
		assertEquals(Math.round(centre[1] / 72000.0) * 72000, (b[1] + b[3]) / 2, 1);
		assertNear(centre, PlaceSteps.centre(m), b);
	}

	@Test
	public void keysAndDragPanTheMapAndItReloadsAtTheEdge() {
		MapView m = map("Hauptbahnhof");
		int x = (Integer) PlaceSteps.get(m, "offsetX"), y = (Integer) PlaceSteps.get(m, "offsetY");
		h.gameKey(Canvas.RIGHT);
		assertEquals(x + 20, PlaceSteps.get(m, "offsetX"));
		drag(m, 100, 100, 70, 60);
		assertEquals(x + 50, PlaceSteps.get(m, "offsetX"));
		assertEquals(y + 40, PlaceSteps.get(m, "offsetY"));
		int[] bounds = (int[]) PlaceSteps.get(m, "mapBounds");
		while (!(Boolean) PlaceSteps.get(m, "tilesStale"))
			h.gameKey(Canvas.RIGHT);
		int[] centre = PlaceSteps.centre(m);
		m = s.mapShown();
		int[] b = (int[]) PlaceSteps.get(m, "mapBounds");
		assertNotEquals(bounds[0], b[0]);
		assertEquals(centre[0], (b[0] + b[2]) / 2, 1);
		assertEquals(centre[1], (b[1] + b[3]) / 2, 1);
		assertNear(centre, PlaceSteps.centre(m), b);
	}

	@Test
	public void aZoomWhileTheTileIndexIsBuiltGetsTheIndexOfItsOwnMap() throws Exception {
		MapView m = map("Hauptbahnhof");
		int[] centre = PlaceSteps.centre(m);
		// the index of zoom 1 waits for the tile store while the user picks zoom 2
		synchronized (MidletHarness.get(m, MapView.class, "storeLock")) {
			h.fire(s.command("Zoom 1:"));
			for (long end = System.currentTimeMillis() + 5000; !blockedIn("loadTileIndex");) {
				assertTrue("no index built", System.currentTimeMillis() < end);
				Thread.sleep(20);
			}
			h.fire(s.command("Zoom 2:"));
		}
		m = s.mapShown();
		int[] b = (int[]) PlaceSteps.get(m, "mapBounds");
		// 16 km across, around the point of the 29000 grid of zoom 2 nearest the old centre
		assertEquals(Math.round(16000 / 110574.0 * 1e6), b[3] - b[1], 1);
		assertEquals(Math.round(centre[1] / 29000.0) * 29000, (b[1] + b[3]) / 2, 1);
	}

	@Test
	public void queuedTilesOfTwoStoresAreEachReadOnce() throws Exception {
		map("Hauptbahnhof");
		h.fire(Command.BACK);
		s.pick("Map");
		MapView m = s.mapShown();
		// the tiles read from store 1 make it the last one used: the tiles scrolled into view go to store 2
		int[] index = null;
		int two = -1;
		for (int i = 0; i < 10 && two < 0; i++) {
			h.gameKey(Canvas.RIGHT);
			m = s.mapShown();
			index = (int[]) PlaceSteps.get(m, "tileIndex");
			for (int t = 0; t < index.length; t++)
				if (index[t] >= 0 && (index[t] & 0xFFFF) == 2)
					two = t;
		}
		assertTrue("no tile in store 2", two >= 0);
		// a tile of store 1 queued behind it, as the tick finds them
		Hashtable<Integer, byte[]> queue = new Hashtable<Integer, byte[]>();
		for (int t = 0; t < index.length && (queue.size() < 2 || !queue.keys().nextElement().equals(two)); t++)
			if (index[t] >= 0 && (index[t] & 0xFFFF) == 1) {
				queue.clear();
				queue.put(t, new byte[0]);
				queue.put(two, new byte[0]);
			}
		assertEquals(Integer.valueOf(two), queue.keys().nextElement());
		stopReads(m);
		set(m, "pendingTiles", queue);
		MidletHarness.call(m, MapView.class, "onTimer", 4);
		assertTrue(queue + " still queued", queue.isEmpty());
	}

	@Test
	public void tilesQueuedWhileATickCountsTheQueueWaitForTheNext() throws Exception {
		MapView m = map("Hauptbahnhof");
		final int[] index = (int[]) PlaceSteps.get(m, "tileIndex");
		final int more = (Integer) PlaceSteps.get(m, "cacheSlots") + 1;
		// the user scrolls further tiles in after the tick has sized its array
		Hashtable<Integer, byte[]> queue = new Hashtable<Integer, byte[]>() {
			boolean scrolled;

			public synchronized Enumeration<Integer> keys() {
				for (int t = 0, n = 0; !scrolled && n < more; t++)
					if (index[t] >= 0 && put(t, new byte[0]) == null)
						n++;
				scrolled = true;
				return super.keys();
			}
		};
		queue.put(((Integer[]) PlaceSteps.get(m, "visibleTiles"))[0], new byte[0]);
		stopReads(m);
		set(m, "pendingTiles", queue);
		MidletHarness.call(m, MapView.class, "onTimer", 4);
		assertEquals(more, queue.size());
		MidletHarness.call(m, MapView.class, "onTimer", 4);
		assertTrue(queue.isEmpty());
	}

	@Test
	public void splitViewFollowsTheListAndConfirmsItsPlace() throws InterruptedException {
		s.locationMenu("Hauptbahnhof");
		ResultScreen r = s.nearby();
		h.selectRow(1);
		h.fire("Show map");
		MapView m = s.mapShown();
		h.fire("Text and map");
		assertTrue((Integer) MidletHarness.call(m, MapView.class, "mapAreaHeight") < m.getHeight());
		h.gameKey(Canvas.DOWN);
		assertEquals(2, r.getSelectedIndex());
		assertEquals("Messe", ((LocationFilter) PlaceSteps.get(m, "target")).getLabel());
		h.gameKey(Canvas.FIRE);
		h.waitFor(ResultScreen.class);
		assertEquals("[Messe\n [: Station]    816m]", h.rows().toString());
		h.gameKey(Canvas.FIRE);
		h.waitFor(LocationMenu.class);
		assertEquals("[Location, Messe]", h.header().toString());
		Thread.sleep(2100); // the map's 2 s selection timer runs out in this app, not in the next test's start
	}

	@Test
	public void mapCentreAwayFromPlacesBecomesAPositionOfItsOwn() {
		s.locationMenu("Hauptbahnhof");
		s.nearby();
		h.fire("Show map");
		MapView m = s.mapShown();
		for (int i = 0; i < 4; i++)
			h.gameKey(Canvas.UP);
		int[] centre = PlaceSteps.centre(m);
		h.gameKey(Canvas.FIRE);
		h.waitFor(ResultScreen.class);
		assertTrue(h.rows().toString(), h.rows().size() == 1 && h.rows().get(0).startsWith("Position "));
		h.gameKey(Canvas.FIRE);
		LocationMenu menu = h.waitFor(LocationMenu.class);
		LocationFilter pos = (LocationFilter) PlaceSteps.get(menu, "session");
		assertTrue(h.header().get(1).startsWith("Position "));
		assertArrayEquals(centre, new int[] { pos.getRangeStart(), pos.getRangeEnd() });
		assertEquals("A=16@O=" + pos.getLabel() + "@X=" + centre[0] + "@Y=" + centre[1], pos.getQuery());
	}

	/** True when a thread waits for a lock in this method of the map. */
	private static boolean blockedIn(String method) {
		for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement e : t.getValue())
				if (t.getKey().getState() == Thread.State.BLOCKED && e.getMethodName().equals(method))
					return true;
		return false;
	}

	/** Stops the map's ticks that read stored tiles, so the test runs them; a tick under way ends first. */
	private static void stopReads(MapView m) throws InterruptedException {
		((Timer) PlaceSteps.get(m, "animTimer")).cancel();
		while ((Boolean) PlaceSteps.get(m, "tileLoaderRunning"))
			Thread.sleep(20);
	}

	private static void set(Object o, String field, Object value) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(o, value);
	}

	/** The same point within one pixel of the map with these bounds. */
	private static void assertNear(int[] expected, int[] actual, int[] bounds) {
		assertEquals(expected[0], actual[0], (bounds[2] - bounds[0]) / 1000 + 1);
		assertEquals(expected[1], actual[1], (bounds[3] - bounds[1]) / 1000 + 1);
	}

	private void drag(final MapView m, final int x0, final int y0, final int x1, final int y1) {
		h.onUiThread(new Runnable() {
			public void run() {
				MidletHarness.call(m, CommandCanvas.class, "pointerPressed", x0, y0);
				MidletHarness.call(m, CommandCanvas.class, "pointerDragged", x1, y1);
				MidletHarness.call(m, CommandCanvas.class, "pointerReleased", x1, y1);
			}
		});
	}
}

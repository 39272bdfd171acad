package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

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
	public void splitViewFollowsTheListAndConfirmsItsPlace() {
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

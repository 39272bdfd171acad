/*
 * Each test builds a PlaceSteps on the session harness and walks main menu, Location, a station's
 * LocationMenu, then one entry of that menu. It checks where the entry leads: a map centred on the
 * place, nearby results with distances, the start or target field of the connection screen, or the
 * departure boards. Map checks read MapView's private fields and methods through PlaceSteps and
 * wait until every visible tile is drawn.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Command;

import org.junit.Before;
import org.junit.Test;

/** Job 1: the Location entry: a station's menu, its map, places nearby, start or target, departure boards. */
public class PlacesTest extends AppSession {
	/**
	 * Replaced before each test with one bound to the harness h of the current session.
	 */
	static PlaceSteps s;

	@Before
	public void start() {
		s = new PlaceSteps(h);
	}

	@Test
	public void mapShowsThePlaceInTheMiddleOnTiles() {
		s.locationMenu("Hauptbahnhof");
		s.pick("Map");
		MapView m = s.mapShown();
		// The station's coordinates (longitude, then latitude) map to the exact centre of the
		// screen.
		assertArrayEquals(new int[] { m.getWidth() / 2, m.getHeight() / 2 }, PlaceSteps.toScreen(m, 13400000, 52520000));
		// the stand-in's tile colour covers the screen, not the grey of a blank tile
		assertTrue(PlaceSteps.count(h.render(), 0xE8E4D8) > m.getWidth() * m.getHeight() / 2);
	}

	@Test
	public void nearbyPlacesAreListedWithDistancesAndShownOnTheMap() {
		s.locationMenu("Hauptbahnhof");
		ResultScreen r = s.nearby("Shopping");
		// The station itself heads the results, without a distance; the place of the switched-on
		// kind follows.
		assertEquals("Hauptbahnhof\n [: Station]", h.rows().get(0));
		assertEquals("Markthalle\n [Shopping: Place of interest]    487m", h.rows().get(1));
		assertEquals("Marktplatz\n [: Station]    608m", h.rows().get(2));
		h.selectRow(1);
		h.fire("Show map");
		MapView m = s.mapShown();
		// The map keeps the result screen it came from and centres on the selected row, not on the
		// station.
		assertSame(r, PlaceSteps.get(m, "stationList"));
		assertEquals("Markthalle", ((LocationFilter) PlaceSteps.get(m, "target")).getLabel());
		assertArrayEquals(new int[] { m.getWidth() / 2, m.getHeight() / 2 }, PlaceSteps.toScreen(m, 13407000, 52521000));
	}

	@Test
	public void mapOfMyPositionOpensTheMapOfTheResultsAtOnce() {
		s.locationMenu("Rathaus");
		s.pick("Map of my position");
		PoiFilterForm form = h.waitFor(PoiFilterForm.class);
		h.fire("Continue");
		MapView m = s.mapShown();
		assertEquals("Rathaus", ((LocationFilter) PlaceSteps.get(m, "target")).getLabel());
		h.fire(Command.BACK);
		// Back from this map skips the result list and returns to the same filter form instance.
		assertSame(form, h.current());
	}

	@Test
	public void nearbyResultsComeNearestFirstAndOnlyOfTheChosenKinds() {
		s.locationMenu("Hauptbahnhof");
		s.nearby();
		List<Integer> d = distances();
		// With no toggle changed, all 14 results are listed, sorted by distance; a row without one
		// counts as 0.
		assertEquals(14, d.size());
		for (int i = 1; i < d.size(); i++)
			assertTrue(d.toString(), d.get(i - 1) <= d.get(i));
		h.fire(Command.BACK);
		h.waitFor(PoiFilterForm.class);
		// Switching Station and Sights leaves only the two sights.
		s.pick("Station");
		s.pick("Sights");
		h.fire("Continue");
		s.results();
		assertEquals("[Stadtmuseum\n [Sights: Place of interest]    809m, Alte Burg\n [Sights: Place of interest]    1435m]", h.rows().toString());
		h.fire(Command.BACK);
		h.waitFor(PoiFilterForm.class);
		// Switching Sights back leaves no kind at all, and Continue shows a warning instead of
		// results.
		s.pick("Sights");
		h.fire("Continue");
		h.waitFor(TextScreen.class);
		assertTrue(String.join("\n", h.rows()).contains(Localizer.getText("POI_FORM_WARN")));
	}

	@Test
	public void placeBecomesStartOrTargetOfAConnectionSearch() {
		s.locationMenu("Marktplatz");
		s.pick("Start here");
		h.waitFor(ConnectionRequestScreen.class);
		assertEquals("From\nMarktplatz", h.rows().get(0));
		h.fire(Command.BACK);
		s.locationMenu("Osttor");
		s.pick("Go here");
		h.waitFor(ConnectionRequestScreen.class);
		assertEquals("To\nOsttor", h.rows().get(1));
	}

	@Test
	public void departuresOpenTheBoardsOfThePlace() {
		s.locationMenu("Messe");
		s.pick("Departures");
		h.waitFor(WayPointListScreen.class);
		assertEquals("[Departure board, Messe]", h.header().toString());
		s.pick("<< New board >>");
		DepartureSearchForm f = h.waitFor(DepartureSearchForm.class);
		assertEquals("Messe", ((LocationFilter) PlaceSteps.get(f, "origin")).getLabel());
	}

	/** The distances at the end of the rows (0 where none is shown). */
	static List<Integer> distances() {
		List<Integer> d = new ArrayList<Integer>();
		for (String row : h.rows())
			d.add(row.endsWith("m") ? Integer.parseInt(row.substring(row.lastIndexOf(' ') + 1, row.length() - 1)) : 0);
		return d;
	}
}

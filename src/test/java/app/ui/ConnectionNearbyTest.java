/*
 * Replaces the start and then the target with places found near them, through PlaceSteps, which
 * picks rows and waits for results. Picking "Station" and "Shopping" in the filter form before
 * Continue limits the target's results to two shopping places with their distances. Choosing
 * Markthalle as the target leaves Messe as the start.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 3: from the connection search form, places near the start or the target become start or target. */
public class ConnectionNearbyTest extends AppSession {

	@Test
	public void placesNearStartAndTargetReplaceThem() {
		PlaceSteps s = new PlaceSteps(h);
		h.waitFor(MainMenu.class);
		s.pick("Connection");
		h.waitFor(ConnectionRequestScreen.class);
		s.pick("From");
		h.waitFor(StationListScreen.class);
		s.pick("Hauptbahnhof");
		h.waitFor(ConnectionRequestScreen.class);
		h.fire("Nearby start");
		h.waitFor(PoiFilterForm.class);
		h.fire("Continue");
		s.results();
		s.pick("Messe");
		h.waitFor(ConnectionRequestScreen.class);
		assertEquals("From\nMesse", h.rows().get(0));

		s.pick("To");
		h.waitFor(StationListScreen.class);
		s.pick("Marktplatz");
		h.waitFor(ConnectionRequestScreen.class);
		h.fire("Nearby destination");
		h.waitFor(PoiFilterForm.class);
		s.pick("Station");
		s.pick("Shopping");
		h.fire("Continue");
		s.results();
		assertEquals("[Markthalle\n [Shopping: Place of interest]    179m, Einkaufszentrum Nord\n [Shopping: Place of interest]    1219m]",
				h.rows().toString());
		s.pick("Markthalle");
		h.waitFor(ConnectionRequestScreen.class);
		assertEquals("From\nMesse", h.rows().get(0));
		assertEquals("To\nMarkthalle", h.rows().get(1));
	}
}

/*
 * Opens Way home from the main menu twice. The first time it asks for the home place, then for the
 * current place, fills the connection request with both and searches. Once home is set, the second
 * time asks only where the user is. Quit ends the app.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.Test;

import de.talnolor.j2me.Talnolor;

/** The main menu's "Way home" without and with a home place, and Quit. */
public class WayHomeTest extends AppSession {

	/**
	 * Opens main menu row 8 and returns the station list's first header line, which names the
	 * question being asked.
	 */
	private String wayHome() {
		h.waitFor(MainMenu.class);
		h.selectRow(8);
		h.gameKey(Canvas.FIRE);
		h.waitFor(StationListScreen.class);
		return h.header().get(0);
	}

	@Test
	public void wayHomeAsksForTheHomePlaceOnceThenForTheStartAndSearchesHome() {
		assertEquals("Choose your home place", wayHome());
		h.selectRow(5); // Klinikum
		h.fire(Command.OK);
		assertEquals("Where are you?", h.header().get(0));
		h.selectRow(4); // Hauptbahnhof
		h.fire(Command.OK);
		h.waitFor(ConnectionRequestScreen.class);
		assertEquals("From\nHauptbahnhof", h.rows().get(0));
		assertEquals("To\nKlinikum", h.rows().get(1));
		// The cursor starts on the row after From and To, so OK moves on to the time dialog.
		assertEquals(2, h.selectedRow());
		h.fire(Command.OK);
		h.waitFor(TimeDialog.class);
		assertEquals("Hauptbahnhof", Talnolor.session.getFirstPlace().getLabel());
		assertEquals("Klinikum", Talnolor.session.getLastPlace().getLabel());
		h.selectRow(2);
		h.fire(Command.OK);
		h.waitFor(RealtimeOverviewForm.class);
		assertTrue(h.rows().size() > 0);
		while (!(h.current() instanceof MainMenu))
			h.fire(Command.BACK);
		// The home place chosen earlier is kept, so this time only the start place is asked.
		assertEquals("Where are you?", wayHome());
	}

	@Test
	public void quitEndsTheApp() {
		h.fire("Quit");
		assertTrue(h.isDestroyed());
	}
}

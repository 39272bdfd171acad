/*
 * Drives the station list opened from the main menu's fourth row. Each test starts with one stored
 * timetable and the list open. It then filters the list by typed keys or deletes one or all
 * stations, and checks both the rows shown and the record stores left behind.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The station list of the main menu's Location entry: type-ahead filter, delete one, delete all. */
public class StationListTest extends AppSession {

	@Before
	public void start() throws Exception {
		// Stores a Hauptbahnhof to Sportpark timetable, so deleting Hauptbahnhof has a timetable
		// of its own to take along.
		store("Hauptbahnhof", "Sportpark", today(), 7);
		h.selectRow(3);
		h.gameKey(Canvas.FIRE);
		h.waitFor(StationListScreen.class);
	}

	/** Types text (letter keys, as on a phone with a keyboard) and waits for the filter to apply after the key timeout. */
	private List<String> type(String keys) throws InterruptedException {
		List<String> before = h.rows();
		for (char c : keys.toCharArray())
			h.key(c);
		// Polls every 20 ms, at most 500 times (about 10 s), until the rows differ from the
		// snapshot. If they never change, the old rows are returned and the caller's assertion
		// fails.
		for (int i = 0; i < 500 && h.rows().equals(before); i++)
			Thread.sleep(20);
		return h.rows();
	}

	@Test
	public void typedTextFiltersNamesStartingWithItFirst() throws InterruptedException {
		assertEquals(16, h.rows().size());
		// Hafen and Hauptbahnhof start with the typed text, whatever its case, and lead. Rathaus
		// only contains it, so it follows. The Select and GPS rows stay last.
		assertEquals(Arrays.asList("Hafen", "Hauptbahnhof", "Rathaus", "<<< Select >>>", "<<< GPS >>>"), type("ha"));
	}

	@Test
	public void deletingAStationDeletesItsTimetables() throws InterruptedException {
		type("ha");
		// Row 1 of the filtered list is Hauptbahnhof, right after Hafen.
		h.selectRow(1);
		h.fire("Delete");
		h.waitFor(ConfirmDialog.class);
		assertTrue(String.join(" ", h.rows()).contains("Its timetables are deleted too."));
		h.fire(javax.microedition.lcdui.Command.OK);
		h.waitFor(StationListScreen.class);
		assertFalse(h.rows().contains("Hauptbahnhof"));
		assertEquals(15, h.rows().size());
		assertEquals(0, RecordCache.getStore("relationlist").size());
		assertFalse(Arrays.asList(javax.microedition.rms.RecordStore.listRecordStores()).contains("R1"));
	}

	@Test
	public void deleteAllLeavesNoStation() {
		h.fire("Delete all");
		h.waitFor(ConfirmDialog.class);
		h.fire(javax.microedition.lcdui.Command.OK);
		h.waitFor(StationListScreen.class);
		assertEquals(Arrays.asList("<<< Select >>>", "<<< GPS >>>"), h.rows());
		assertEquals(0, RecordCache.getStore("bhflist").size());
		assertEquals(0, RecordCache.getStore("relationlist").size());
	}
}

/*
 * Opens the map once so a tile store exists, then picks the second map cache size in the settings.
 * It checks that the choice is kept as one byte, that the tile store is deleted and that the list
 * reopens on the choice. A map opened afterwards must use the new slot count and download tiles
 * again.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 4: the settings' map cache size: a new size is stored and the cached tiles are wiped. */
public class TileStoreSettingTest extends AppSession {

	@Test
	public void newCacheSizeIsKeptAndTheTilesAreWiped() {
		PlaceSteps s = new PlaceSteps(h);
		s.locationMenu("Hauptbahnhof");
		s.pick("Map");
		s.mapShown();
		assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("tilestore1"));
		h.fire("Main menu");
		h.waitFor(MainMenu.class);
		s.pick("Settings");
		h.waitFor(SettingsScreen.class);
		s.pick("Map cache");
		final List sizes = h.waitFor(List.class);
		assertEquals(0, sizes.getSelectedIndex());
		// The list selection is changed on the UI thread, and only then is SELECT_COMMAND fired.
		h.onUiThread(new Runnable() {
			public void run() {
				sizes.setSelectedIndex(1, true);
			}
		});
		h.fire(List.SELECT_COMMAND);
		h.waitFor(SettingsScreen.class);
		// The stored byte is the chosen list index, 1.
		assertArrayEquals(new byte[] { 1 }, RecordCache.getStore("tilecachesize").getBytes("tilecachesize"));
		assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("tilestore1"));
		s.pick("Map cache");
		assertEquals(1, h.waitFor(List.class).getSelectedIndex());
		h.fire(Command.BACK);
		h.fire(Command.BACK);
		s.locationMenu("Hauptbahnhof");
		s.pick("Map");
		MapView m = s.mapShown();
		assertEquals(20, PlaceSteps.get(m, "cacheSlots"));
		// Tiles are fetched anew because the cache was wiped.
		assertTrue((Long) PlaceSteps.get(m, "bytesDownloaded") > 0);
	}
}

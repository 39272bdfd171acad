/*
 * Starts the app once for the whole class and checks what its own start produces: the main menu, a
 * start without a platform name, the info screen and the station data imported on first start. All
 * tests share the one harness h, so each test waits for the main menu and goes back to it before
 * the next test runs. startReachesMainMenuOnADeviceWithoutAPlatformName puts a newly started app
 * into h, and the class teardown stops whichever app h then holds.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The app's own start in MicroEmulator: splash, first-start imports, the main menu. */
public class AppStartTest {
	static MidletHarness h;

	@BeforeClass
	public static void start() {
		h = MidletHarness.start("de.talnolor.j2me.Talnolor");
	}

	@AfterClass
	public static void stop() {
		h.stop();
	}

	@Test
	public void startReachesMainMenuWithNineEntries() {
		h.waitFor(MainMenu.class);
		List<String> rows = h.rows();
		assertEquals(9, rows.size());
		assertTrue(rows.get(0).startsWith("Connection"));
	}

	@Test
	public void startReachesMainMenuOnADeviceWithoutAPlatformName() throws Exception {
		// clearProperty returns the old value, which the finally block puts back so the later
		// tests see the usual platform name.
		String platform = System.clearProperty("microedition.platform");
		java.lang.reflect.Field initialized = CommandCanvas.class.getDeclaredField("initialized");
		initialized.setAccessible(true);
		// Resetting the static flag by reflection makes the next canvas read the platform name
		// again, now absent, instead of keeping the value read during the class's first start.
		initialized.set(null, Boolean.FALSE); // the first canvas reads the name
		try {
			h = MidletHarness.start("de.talnolor.j2me.Talnolor");
			h.waitFor(MainMenu.class);
		} finally {
			System.setProperty("microedition.platform", platform);
		}
	}

	@Test
	public void infoShowsNameVersionAndAbout() {
		h.waitFor(MainMenu.class);
		// Row 7 of the main menu opens the info text.
		h.selectRow(7);
		h.gameKey(Canvas.FIRE);
		h.waitFor(TextScreen.class);
		String all = String.join("\n", h.rows());
		assertTrue(all, all.contains("Talnolor 1.0.0"));
		assertTrue(all, all.contains(Localizer.getText("TALNOLOR_INFO_ABOUT")));
		h.fire(javax.microedition.lcdui.Command.BACK);
		h.waitFor(MainMenu.class);
	}

	@Test
	public void firstStartFillsStationListFromResource() {
		h.waitFor(MainMenu.class);
		// After the first start, the bundled resource has filled bhflist with 14 stations, and
		// bhfalias maps the short form Hbf to Hauptbahnhof.
		assertEquals(14, RecordCache.getStore("bhflist").size());
		assertEquals("Hauptbahnhof", RecordCache.getStore("bhfalias").getString("Hbf"));
		h.selectRow(3);
		h.gameKey(Canvas.FIRE);
		h.waitFor(StationListScreen.class);
		String all = String.join("\n", h.rows());
		assertTrue(all, all.contains("Marktplatz") && all.contains("Rathaus"));
		h.fire(javax.microedition.lcdui.Command.BACK);
		h.waitFor(MainMenu.class);
	}
}

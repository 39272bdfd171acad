/*
 * Each test starts the app anew with MidletHarness, goes from a main-menu entry to the GPS type
 * list, picks one of three receiver types and polls GpsSettingsScreen until its status line shows
 * the expected fix. All receivers report the position held in the system property
 * standin.gps.position, so changing it moves the reported fix. mapShowsCrossAtFixAndTrack changes
 * it during the test and puts it back in finally, so that later tests again see 52.52,13.40. The
 * static h is set only by openMenu, and stopApp uses it after every test.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.BluetoothGps;
import standin.StandInServer;

/**
 * The GPS jobs with each type of receiver, from the main menu: the phone's location API,
 * Bluetooth (BlueCove's emulator) and serial (comm:) stand-ins, all at standin.gps.position.
 */
public class GpsReceiverTest {
	/**
	 * The harness of the running test; openMenu replaces it and stopApp stops it.
	 */
	static MidletHarness h;

	@BeforeClass
	public static void startReceivers() throws Exception {
		// Set before the Bluetooth receiver and the server start, so they have a position from the
		// first request on.
		System.setProperty("standin.gps.position", "52.52,13.40");
		BluetoothGps.start();
		MidletHarness.startStandIn();
	}

	@AfterClass
	public static void stopServer() {
		StandInServer.stop();
	}

	@After
	public void stopApp() {
		if (h.current() instanceof GpsSettingsScreen)
			h.fire(Command.BACK); // its 2 s status timer ends with the screen, not in the next test
		h.stop();
	}

	/** Opens the main menu entry whose text starts with label. */
	static void openMenu(String label) {
		h = MidletHarness.start("de.talnolor.j2me.Talnolor");
		h.waitFor(MainMenu.class);
		pickRow(label);
	}

	static void pickRow(String label) {
		// Matched by prefix because a row may hold several lines; when no row matches, the error
		// lists all rows.
		for (int i = 0; i < h.rows().size(); i++)
			if (h.rows().get(i).startsWith(label)) {
				h.selectRow(i);
				h.gameKey(Canvas.FIRE);
				return;
			}
		throw new AssertionError(label + " not in " + h.rows());
	}

	/** On the GPS type list: picks the type, then waits until GpsSettingsScreen shows this fix. */
	static void chooseTypeAndWaitForFix(final int index, String fix) throws InterruptedException {
		final GpsLookupTask types = h.waitFor(GpsLookupTask.class);
		// The three types must come in this order, as the index arguments 0, 1 and 2 rely on it.
		assertEquals(Arrays.asList("Built-in GPS", "Bluetooth GPS", "Serial GPS"),
				Arrays.asList(types.getString(0), types.getString(1), types.getString(2)));
		h.onUiThread(new Runnable() {
			public void run() {
				types.setSelectedIndex(index, true);
			}
		});
		// The selection is made on the UI thread first, so SELECT_COMMAND acts as if the user
		// chose that type.
		h.fire(List.SELECT_COMMAND);
		h.waitFor(GpsSettingsScreen.class);
		// Polls every 200 ms for up to 15 s; the fix is printed as "52.52 13.4 fix", so 13.40
		// loses its trailing zero.
		for (long end = System.currentTimeMillis() + 15000; !status().equals(fix);) {
			assertTrue(h.rows().toString(), System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
	}

	/** From the main menu: Settings, GPS, the built-in type, until it shows the fix. */
	static void builtInFixInSettings() throws InterruptedException {
		openMenu("Settings");
		h.waitFor(SettingsScreen.class);
		pickRow("GPS");
		chooseTypeAndWaitForFix(0, "52.52 13.4 fix");
	}

	/** The first line of GpsSettingsScreen's first row: the receiver's status. */
	static String status() {
		// The status is the text before the first line break of row 0.
		return h.rows().get(0).split("\n")[0];
	}

	@Test
	public void builtInGpsFromSettingsIsStored() throws Exception {
		builtInFixInSettings();
		h.fire("Accept");
		assertEquals("GPS setting saved.", h.waitFor(Alert.class).getString());
		// Saving the built-in type, index 0 of the list, stores GPS mode 1.
		assertEquals(1, GpsLookupTask.getGpsMode());
	}

	@Test
	public void builtInGpsKeepsItsFixWhenALocationHasNone() throws Exception {
		builtInFixInSettings();
		// A null target reads the static provider field of InternalGpsProvider.
		LocationProvider provider = (LocationProvider) MidletHarness.get(null, InternalGpsProvider.class, "provider");
		// no fix, as a phone reports after a timeout
		java.lang.reflect.Constructor<Location> invalid = Location.class.getDeclaredConstructor(QualifiedCoordinates.class);
		// The constructor is made accessible by reflection to build a Location with null
		// coordinates.
		invalid.setAccessible(true);
		((LocationListener) MidletHarness.get(provider, "listener")).locationUpdated(provider, invalid.newInstance((Object) null));
		// The status must still show the earlier fix after a location without one.
		assertEquals("52.52 13.4 fix", status());
	}

	@Test
	public void anotherTypeClosesTheReceiverUsedBefore() throws Exception {
		builtInFixInSettings();
		// Kept so its listener can be checked once another type is chosen.
		Object builtIn = MidletHarness.get(null, InternalGpsProvider.class, "provider");
		h.fire(Command.BACK);
		h.waitFor(SettingsScreen.class);
		pickRow("GPS");
		chooseTypeAndWaitForFix(2, "52.52 13.4 fix");
		// Choosing the serial type must leave the built-in provider without a listener.
		assertNull(MidletHarness.get(builtIn, "listener"));
	}

	@Test
	public void bluetoothPositionBecomesStartOfSearch() throws Exception {
		openMenu("Connection");
		h.waitFor(ConnectionRequestScreen.class);
		h.gameKey(Canvas.FIRE);
		h.waitFor(StationListScreen.class);
		h.fire("GPS");
		assertEquals("My position", h.waitFor(List.class).getString(0));
		h.fire(List.SELECT_COMMAND);
		chooseTypeAndWaitForFix(1, "52.52 13.4 fix");
		h.fire("Accept");
		h.waitFor(ConnectionRequestScreen.class);
		String start = h.rows().get(0);
		// Row 0 reads "From\nPosition ..."; substring(5) drops "From\n" and leaves the name that
		// keys the place in the bhflist store.
		assertTrue(start, start.startsWith("From\nPosition "));
		String place = RecordCache.getStore("bhflist").getString(start.substring(5));
		// The coordinates are stored in millionths of a degree: 13.40 becomes 13400000 and 52.52
		// becomes 52520000.
		assertTrue(place, place.contains("X=13400000@Y=52520000"));
	}

	@Test
	public void serialPositionListsStationsNearIt() throws Exception {
		openMenu("Departures");
		h.waitFor(StationListScreen.class);
		h.fire("GPS");
		chooseTypeAndWaitForFix(2, "52.52 13.4 fix");
		h.fire("Accept");
		h.waitFor(ResultScreen.class);
		for (long end = System.currentTimeMillis() + 10000; h.rows().isEmpty();) {
			assertTrue("no results", System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
		// Hauptbahnhof comes first, and Marktplatz after it at 608 m from the fix.
		assertTrue(h.rows().get(0).startsWith("Hauptbahnhof\n"));
		assertTrue(h.rows().get(1).startsWith("Marktplatz\n") && h.rows().get(1).endsWith(" 608m"));
	}

	@Test
	public void mapShowsCrossAtFixAndTrack() throws Exception {
		// A fix slightly off Hauptbahnhof, so the cross is not drawn at the map's centre point by
		// chance.
		System.setProperty("standin.gps.position", "52.5202,13.4006");
		try {
			openMenu("Location");
			h.waitFor(StationListScreen.class);
			pickRow("Hauptbahnhof");
			h.waitFor(LocationMenu.class);
			pickRow("Map\n");
			MapView map = h.waitFor(MapView.class);
			h.fire("GPS");
			chooseTypeAndWaitForFix(0, "52.5202 13.4006 fix");
			h.fire("Accept");
			h.waitFor(Alert.class);
			h.fire(Alert.DISMISS_COMMAND);
			h.waitFor(MapView.class);
			h.fire("GPS");
			// After the fix is accepted, the map follows GPS, so its GPS menu offers Stop
			// following.
			assertEquals("Stop following", labels(map, "Follow GPS", "Stop following", "Delete track").get(0));

			// Polls the map's mapReady field for up to 10 s before anything is rendered.
			for (long end = System.currentTimeMillis() + 10000; MidletHarness.get(map, "mapReady") != Boolean.TRUE;) {
				assertTrue("map not loaded", System.currentTimeMillis() < end);
				Thread.sleep(200);
			}
			// toScreen turns microdegree coordinates into pixels; the cross lines must be black at
			// its column 40 px above the bottom and at its row 20 px from the left.
			int[] fix = (int[]) MidletHarness.call(map, MapView.class, "toScreen", 13400600, 52520200);
			Image shot = h.render();
			assertEquals(0xff000000, pixel(shot, fix[0], shot.getHeight() - 40));
			assertEquals(0xff000000, pixel(shot, 20, fix[1]));
			assertEquals(Arrays.asList("Stop following", "Delete track"), labels(map, "Follow GPS", "Stop following", "Delete track"));

			// the receiver moves; the track gets its next point after 5 s
			System.setProperty("standin.gps.position", "52.5198,13.3996");
			// The pixel of the new position is worked out before the 5.5 s wait, which covers the
			// 5 s step of the track.
			int[] next = (int[]) MidletHarness.call(map, MapView.class, "toScreen", 13399600, 52519800);
			Thread.sleep(5500);
			shot = h.render();
			assertEquals(0xff000000, pixel(shot, next[0], shot.getHeight() - 40));
			// More than 30 pure red pixels are taken as the drawn track.
			assertTrue(redPixels(shot) > 30);

			h.fire("Stop following");
			assertEquals(Arrays.asList("Follow GPS", "Delete track"), labels(map, "Follow GPS", "Stop following", "Delete track"));
			h.fire("Delete track");
			assertEquals(Arrays.asList("Follow GPS"), labels(map, "Follow GPS", "Stop following", "Delete track"));
			shot = h.render();
			// Deleting the track must leave no red pixel on the map.
			assertEquals(0, redPixels(shot));
		} finally {
			System.setProperty("standin.gps.position", "52.52,13.40");
		}
	}

	/** Those of the labels that the screen's commands have, in that order. */
	static java.util.List<String> labels(Displayable d, String... labels) {
		java.util.List<String> has = new ArrayList<String>();
		for (Command c : MidletHarness.commands(d))
			has.add(c.getLabel());
		java.util.List<String> res = new ArrayList<String>(Arrays.asList(labels));
		// retainAll keeps the order of the labels argument and drops those the screen lacks.
		res.retainAll(has);
		return res;
	}

	static int pixel(Image img, int x, int y) {
		int[] argb = new int[1];
		// getRGB gives ARGB, so an opaque black pixel is 0xff000000.
		img.getRGB(argb, 0, 1, x, y, 1, 1);
		return argb[0];
	}

	static int redPixels(Image img) {
		// The whole image is read at once; only exact opaque red, 0xffff0000, is counted.
		int[] argb = new int[img.getWidth() * img.getHeight()];
		img.getRGB(argb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		int n = 0;
		for (int c : argb)
			if (c == 0xffff0000)
				n++;
		return n;
	}
}

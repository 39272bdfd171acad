package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import de.talnolor.j2me.Talnolor;

/**
 * The rules the map rests on: bounds and projection, the tile index read back from RMS, replies of
 * several tiles and their errors, and the least recently used tile store. A small server of the
 * test serves crafted map and tile replies where a rule needs them.
 */
public class MapRulesTest extends AppSession {
	static PlaceSteps s;
	static HttpServer crafted;
	/** The crafted server's map reply, and its tile reply: "colours", "overlong", "empty" or "broken". */
	static volatile String mapReply, tileReply;
	static volatile int mapRequests;
	/** Counted down when the user has left the map during a "broken" tile reply. */
	static volatile CountDownLatch left;

	@BeforeClass
	public static void servers() throws IOException {
		crafted = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		crafted.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) throws IOException {
				InputStream in = x.getRequestBody();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				for (int c; (c = in.read()) >= 0;)
					body.write(c);
				if (x.getRequestURI().getPath().equals("/t") && tileReply.equals("broken")) {
					broken(x);
					return;
				}
				byte[] out = x.getRequestURI().getPath().equals("/t") ? tiles(body.toString("UTF-8")) : mapReply();
				x.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
				x.getResponseBody().write(out);
				x.close();
			}
		});
		crafted.start();
	}

	@AfterClass
	public static void stopServers() {
		crafted.stop(0);
	}

	@Before
	public void start() {
		s = new PlaceSteps(h);
	}

	private MapView map() {
		s.locationMenu("Hauptbahnhof");
		s.pick("Map");
		return s.mapShown();
	}

	@Test
	public void mapIsCentredOnTheZoomGridWithNorthUp() {
		MapView m = map();
		int[] b = (int[]) PlaceSteps.get(m, "mapBounds");
		// Hauptbahnhof (13400000, 52520000) on the 4500 grid of the start zoom, 2600 m across
		assertEquals(13401000, (b[0] + b[2]) / 2, 1);
		assertEquals(52519500, (b[1] + b[3]) / 2, 1);
		assertEquals(Math.round(2600 / 110574.0 * 1e6), b[3] - b[1], 1);
		// Markthalle lies 474 m east and 111 m north of Hauptbahnhof, the middle of the screen
		int[] p = PlaceSteps.toScreen(m, 13407000, 52521000);
		assertEquals(m.getWidth() / 2 + 474 * 1000 / 2600, p[0], 1);
		assertEquals(m.getHeight() / 2 - 111 * 1000 / 2600, p[1], 1);
	}

	@Test
	public void tileIndexTakesTheStoredTilesOfThisMapOnly() throws Exception {
		MapView m = map();
		Integer tile = ((Integer[]) PlaceSteps.get(m, "visibleTiles"))[0];
		h.fire(Command.BACK);
		// a tile of the same number and centre for zoom 1, with its bounds, and bounds of a map without tiles
		RecordStore store = RecordStore.openRecordStore("tilestore1", false), meta = RecordStore.openRecordStore("tilestoremeta1", false);
		byte[] red = png(0xFF0000);
		store.addRecord(red, 0, red.length);
		byte[] other = ints(tile, 13401000, 52519500, 0);
		meta.addRecord(other, 0, other.length);
		store.closeRecordStore();
		meta.closeRecordStore();
		RecordCache.getStore("mapbounds").put("13401000525195000", ints(1, 2, 3, 4));
		RecordCache.getStore("mapbounds").put("780", ints(1, 2, 3, 4));
		s.pick("Map");
		m = s.mapShown();
		assertEquals(0L, PlaceSteps.get(m, "bytesDownloaded"));
		int[] index = (int[]) PlaceSteps.get(m, "tileIndex");
		meta = RecordStore.openRecordStore("tilestoremeta1", false);
		for (int i = 0; i < index.length; i++)
			if (index[i] >= 0) {
				assertEquals(1, index[i] & 0xFFFF);
				assertArrayEquals(ints(i, 13401000, 52519500, 3), meta.getRecord(index[i] >>> 16));
			}
		meta.closeRecordStore();
		assertEquals(0, PlaceSteps.count(h.render(), 0xFF0000));
		assertArrayEquals(ints(1, 2, 3, 4), RecordCache.getStore("mapbounds").getBytes("13401000525195000"));
		assertNull(RecordCache.getStore("mapbounds").getBytes("780"));
	}

	@Test
	public void severalTilesInOneReplyKeepTheirOrder() {
		h.waitFor(MainMenu.class);
		craft("colours");
		MapView m = map();
		Hashtable<?, ?> images = (Hashtable<?, ?>) PlaceSteps.get(m, "tileImages");
		assertTrue(images.size() > 1);
		for (Object t : images.keySet())
			assertEquals(colour((Integer) t), centre((Image) images.get(t)));
	}

	@Test
	public void badRepliesShowTheirErrorAndTheMapIsAskedForAgain() {
		h.waitFor(MainMenu.class);
		craft("overlong");
		s.locationMenu("Hauptbahnhof");
		s.pick("Map");
		h.waitFor(TextScreen.class);
		assertTrue(h.rows().toString().contains(Localizer.getText("TILE_ERR_LOAD")));
		assertEquals(1, mapRequests);
		tileReply = "empty";
		h.fire(Command.BACK);
		h.waitFor(TextScreen.class);
		assertTrue(h.rows().toString().contains(Localizer.getText("TILE_ERR_NOT_AVAIL")));
		assertEquals(2, mapRequests);
		mapReply = "Error=3\n";
		h.fire(Command.BACK);
		h.waitFor(TextScreen.class);
		assertTrue(h.rows().toString().contains(Localizer.getText("MAP_ERR_ERRCODE")));
		mapReply = "X1=13381808\nY1=52507743\nX2=13420192\nY2=52531257\n";
		h.fire(Command.BACK);
		h.waitFor(LocationMenu.class);
		s.pick("Map");
		h.waitFor(TextScreen.class);
		assertTrue(h.rows().toString().contains(Localizer.getText("MAP_ERR_INTERPR")));
	}

	@Test
	public void tilesFillTheLeastRecentlyUsedStoreThenTheNextOldest() throws Exception {
		h.waitFor(MainMenu.class);
		// store 4 was used longest ago and is nearly full, store 7 comes next
		long[] used = { 1000, 1001, 1002, 1, 1004, 1005, 2, 1007, 1008, 1009 };
		ByteArrayOutputStream times = new ByteArrayOutputStream();
		for (long t : used)
			new DataOutputStream(times).writeLong(t);
		RecordCache.getStore("tilelastaccess").put("tilelastaccess", times.toByteArray());
		RecordCache.getStore("tilelastaccess").put("version", new byte[] { 1 });
		RecordStore store = RecordStore.openRecordStore("tilestore4", true), meta = RecordStore.openRecordStore("tilestoremeta4", true);
		store.addRecord(new byte[25000], 0, 25000);
		meta.addRecord(ints(0, 5, 6, 0), 0, 16);
		store.closeRecordStore();
		meta.closeRecordStore();
		MapView m = map();
		int tiles = ((Hashtable<?, ?>) PlaceSteps.get(m, "tileImages")).size();
		List<String> names = Arrays.asList(RecordStore.listRecordStores());
		for (int i = 1; i <= 10; i++)
			assertEquals("tilestore" + i, i == 4 || i == 7, names.contains("tilestore" + i));
		store = RecordStore.openRecordStore("tilestore4", false);
		int in4 = store.getNumRecords() - 1, in7 = RecordStore.openRecordStore("tilestore7", false).getNumRecords();
		assertTrue(store.getSize() < 30000 && in4 > 0 && in7 > 0);
		assertEquals(tiles, in4 + in7);
		h.fire(Command.BACK);
		s.pick("Map");
		m = s.mapShown();
		assertEquals(0L, PlaceSteps.get(m, "bytesDownloaded"));
	}

	@Test
	public void aDownloadThatBreaksOffAfterTheMapWasLeftLeavesNoTimeoutRunning() throws Exception {
		h.waitFor(MainMenu.class);
		left = new CountDownLatch(1);
		craft("broken");
		s.locationMenu("Hauptbahnhof");
		s.pick("Map");
		MapView m = h.waitFor(MapView.class);
		for (long end = System.currentTimeMillis() + 5000; (Long) PlaceSteps.get(m, "bytesDownloaded") < 1500;)
			assertTrue("no tiles coming", System.currentTimeMillis() < end);
		h.fire(Command.BACK);
		h.waitFor(LocationMenu.class);
		left.countDown();
		// both tries of the download break off; then no timeout is left to cancel a later download
		for (long end = System.currentTimeMillis() + 5000; (Long) PlaceSteps.get(m, "bytesDownloaded") < 4000;)
			assertTrue("no second try", System.currentTimeMillis() < end);
		for (long end = System.currentTimeMillis() + 5000; !cancelled((Timer) PlaceSteps.get(m, "timeoutTimer"));) {
			assertTrue("timeout still running", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	private static boolean cancelled(Timer t) {
		try {
			t.schedule(new TimerTask() {
				public void run() {
				}
			}, 60000);
			return false;
		} catch (IllegalStateException e) {
			return true;
		}
	}

	/** A tile reply that ends 1500 bytes short of its length; the first one goes on once the user has left the map. */
	private static void broken(HttpExchange x) throws IOException {
		x.sendResponseHeaders(200, 4000);
		OutputStream out = x.getResponseBody();
		out.write(new byte[1500]);
		out.flush();
		try {
			if (left.getCount() > 0) {
				left.await();
				out.write(new byte[1000]);
				out.flush();
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		x.close(); // short of its length: the server drops the connection
	}

	/** The crafted server answers the map from now on: bounds around Hauptbahnhof, tiles as told. */
	private static void craft(String tiles) {
		tileReply = tiles;
		mapReply = "X1=13381808\nY1=52507743\nX2=13420192\nY2=52531257\nTileUrl=http://127.0.0.1:" + crafted.getAddress().getPort()
				+ "/t?n=[TILENUMBER]\n";
		mapRequests = 0;
		Talnolor.config.put("URL_MAP_SERVER", "127.0.0.1:" + crafted.getAddress().getPort());
	}

	private static byte[] mapReply() {
		mapRequests++;
		return mapReply.getBytes();
	}

	/** Each tile asked for ("n=3|4|25&") in a 4-byte little-endian length and its PNG; "overlong" claims one byte too many for the last. */
	private static byte[] tiles(String body) throws IOException {
		if (tileReply.equals("empty"))
			return new byte[0];
		String[] n = body.substring(2).replace("&", "").split("\\|");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < n.length; i++) {
			byte[] png = png(colour(Integer.parseInt(n[i])));
			int len = png.length + (tileReply.equals("overlong") && i == n.length - 1 ? 1 : 0);
			out.write(new byte[] { (byte) len, (byte) (len >> 8), (byte) (len >> 16), (byte) (len >> 24) });
			out.write(png);
		}
		return out.toByteArray();
	}

	private static int colour(int tile) {
		return 0x200000 + tile;
	}

	private static int centre(Image img) {
		int[] px = new int[1];
		img.getRGB(px, 0, 1, 25, 25, 1, 1);
		return px[0] & 0xFFFFFF;
	}

	/** A tile of this colour, with a noisy top row so that its PNG is longer than 255 bytes. */
	private static byte[] png(int rgb) throws IOException {
		BufferedImage img = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 50; y++)
			for (int x = 0; x < 50; x++)
				img.setRGB(x, y, y == 0 ? x * 0x3C6EF35F + rgb * 0x19660D : rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** Big-endian ints, as the map's RMS records hold them. */
	private static byte[] ints(int... v) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i : v)
			new DataOutputStream(out).writeInt(i);
		return out.toByteArray();
	}
}

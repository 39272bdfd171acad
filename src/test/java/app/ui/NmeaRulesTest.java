package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * How GpsParser reads the NMEA stream of a Bluetooth or serial receiver: the framing of NmeaReader,
 * ddmm.mmmm to micro-degrees with N/S/E/W, and a sentence without a fix making it retry. The
 * provider reports latitude as getLevel() and longitude as getState().
 */
public class NmeaRulesTest {
	static MidletHarness h;
	static LocationProvider2 provider;

	/** A receiver's bytes; eof is set once the parser has read them all. */
	static class Feed extends ByteArrayInputStream {
		volatile boolean eof;

		Feed(String text) {
			super(text.getBytes());
		}

		public synchronized int read() {
			int b = super.read();
			eof |= b < 0;
			return b;
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		h = MidletHarness.start("de.talnolor.j2me.Talnolor"); // the texts of the status
		h.waitFor(MainMenu.class);
		// a provider of no GPS type: its own thread only says "not available"
		provider = LocationProvider2.getInstance(0);
		while (!provider.getStatusText().equals(Localizer.getText("GPS_STATE_NOT_AVAIL")))
			Thread.sleep(10);
	}

	@AfterClass
	public static void stop() {
		h.stop();
	}

	/** Runs a GpsParser over text to its end; returns latitude,longitude as reported. */
	static String parse(String text) throws InterruptedException {
		provider.setStatus("", 0, 0);
		Feed feed = new Feed(text);
		new GpsParser(provider, new DataInputStream(feed));
		for (long end = System.currentTimeMillis() + 5000; !feed.eof;) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
		return provider.getLatitude() + "," + provider.getLongitude();
	}

	@Test
	public void framingTakesWholeGpsSentencesOnly() throws Exception {
		String longSentence = "$GPGGA,120000.00,1000.0000,N,01000.0000,E,1,08,1.0,40.0,M,0.0,M,,"
				+ "000000000000000000000000000000000000*00\r\n";
		assertTrue(longSentence.length() > 100);
		assertEquals("52500000,13400000", parse("garbage,1.0\r\n$GPGGA,120000.00,5230.0000,N,01324.0000,E,1,08,1.0,"
				+ "40.0,M,0.0,M,,*00\r\n" // no checksum test
				+ longSentence // dropped
				+ "$GNGGA,120000.00,1100.0000,N,01100.0000,E,1,08,1.0,40.0,M,0.0,M,,*00\r\n" // not $GP
				+ "$GPGSV,3,1,11,03,03,111,00,04,15,270,00,06,01,010,00,13,06,292,00*74\r\n" // other sentence
				+ "$GPRMC,120001.00,A,1200.0000,N,01200.0000,E,0.0,0.0,010124,,,A")); // cut off by EOF
	}

	@Test
	public void degreesAndMinutesGiveSignedMicroDegrees() throws Exception {
		assertEquals("52508333,13400000", parse("\r\n$GPGGA,120000.00,5230.5000,N,01324.0000,E,1,08,1.0,40.0,M,0.0,M,,*5C\r\n"));
		assertEquals("52.508333 13.4 " + Localizer.getText("GPS_AVAIL"), provider.getStatusText());
		assertEquals("-33875600,-151200000",
				parse("\r\n$GPRMC,120000.00,A,3352.5360,S,15112.0000,W,0.0,0.0,010124,,,A*5C\r\n"));
		assertEquals("-9000000,-74833", parse("\r\n$GPRMC,120000.00,A,0900.0000,S,00004.4900,W,0.0,0.0,010124,,,A*00\r\n"));
	}

	/** Starts a GpsParser over text and waits until the status ends with the given text. */
	static void parseUntilStatus(String text, String status) throws InterruptedException {
		provider.setStatus("", 0, 0);
		new GpsParser(provider, new DataInputStream(new Feed(text)));
		for (long end = System.currentTimeMillis() + 5000; !provider.getStatusText().endsWith(status);) {
			assertTrue(provider.getStatusText(), System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	@Test
	public void sentenceWithoutFixRetriesKeepingLastPosition() throws Exception {
		parseUntilStatus("\r\n$GPGGA,120000.00,5230.0000,N,01324.0000,E,1,08,1.0,40.0,M,0.0,M,,*00\r\n"
				+ "$GPGGA,120001.00,,,,,0,00,,,M,,M,,*00\r\n$GPRMC,120002.00,A,1000.0000,N,01000.0000,E,,,010124,,,A\r\n",
				Localizer.getText("GPS_NOSIG") + " " + Localizer.getText("GPS_LAST"));
		Thread.sleep(1000); // it waits 10 s before it reads on
		assertEquals("52500000,13400000", provider.getLatitude() + "," + provider.getLongitude());

		parseUntilStatus("\r\n$GPRMC,120000.00,V,,,,,,,010124,,,N*00\r\n", Localizer.getText("GPS_NOSIG"));
		assertEquals("0,0", provider.getLatitude() + "," + provider.getLongitude());
	}
}

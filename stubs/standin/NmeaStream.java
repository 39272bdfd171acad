package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Locale;

/**
 * What a stand-in GPS receiver sends, shared by the Bluetooth and the serial
 * stand-in: a line break first (the app discards one probe byte), then a $GPGGA and a $GPRMC
 * sentence of the system property standin.gps.position ("lat,lon" in degrees) once a second. The
 * property is read for every pair, so changing it moves the fix; without a valid value the
 * sentences say "no fix". close() ends the stream.
 */
public final class NmeaStream extends InputStream {
	private byte[] buf = "\r\n".getBytes(StandardCharsets.US_ASCII);
	private int pos;
	private boolean first = true;
	private volatile boolean closed;

	public synchronized int read() throws IOException {
		while (pos == buf.length && !closed) {
			if (!first) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
			first = false;
			buf = sentences(System.getProperty("standin.gps.position")).getBytes(StandardCharsets.US_ASCII);
			pos = 0;
		}
		return closed ? -1 : buf[pos++] & 0xff;
	}

	public void close() {
		closed = true;
	}

	/** The $GPGGA and $GPRMC sentences of position "lat,lon" (degrees), or of no fix. */
	static String sentences(String position) {
		String latLon = ",,,";
		boolean fix = false;
		try {
			int comma = position.indexOf(',');
			double lat = Double.parseDouble(position.substring(0, comma).trim());
			double lon = Double.parseDouble(position.substring(comma + 1).trim());
			latLon = angle(lat, 2) + (lat < 0 ? ",S," : ",N,") + angle(lon, 3) + (lon < 0 ? ",W" : ",E");
			fix = true;
		} catch (RuntimeException e) {
		}
		LocalDateTime t = LocalDateTime.now(ZoneOffset.UTC);
		String time = String.format("%tH%<tM%<tS.00", t);
		return sentence("GPGGA," + time + "," + latLon + (fix ? ",1" : ",0") + ",08,1.0,40.0,M,0.0,M,,")
				+ sentence("GPRMC," + time + (fix ? ",A," : ",V,") + latLon + ",0.0,0.0,"
						+ String.format("%td%<tm%<ty", t) + ",,," + (fix ? "A" : "N"));
	}

	/** |degrees| as d..dmm.mmmm with the given number of degree digits. */
	private static String angle(double degrees, int digits) {
		double a = Math.abs(degrees);
		int d = (int) a;
		return String.format(Locale.ROOT, "%0" + digits + "d%07.4f", d, (a - d) * 60);
	}

	/** $body*checksum CR LF; the checksum is the XOR of the body's characters. */
	private static String sentence(String body) {
		int sum = 0;
		for (int i = 0; i < body.length(); i++)
			sum ^= body.charAt(i);
		return String.format("$%s*%02X\r\n", body, sum);
	}
}

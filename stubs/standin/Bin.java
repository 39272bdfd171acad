package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.Network.Journey;
import standin.Network.Part;
import standin.Network.Place;

/**
 * Writes one binary timetable: a stored relation, a departure board (type
 * 99) or a page of search results, with the trip, part and station records of section 4.10 as
 * app.ui.Connection reads them. Little-endian; strings are UTF-8 in a table at the end, "---" at
 * offset 0. Layout: header 0x00-0x49, extension block (L = 36), message table (empty chains),
 * TRIPS, PARTS, STATIONS, service-day records, note lists, realtime block (search pages only:
 * each run's delay and changed platforms, as Network.delay and Network.newPlatform give them),
 * strings.
 */
final class Bin {
	/** One trip record: a journey and the day offsets (0 = valid-from) it runs on. */
	static final class Trip {
		final Journey j;
		final BitSet days = new BitSet();

		Trip(Journey j) {
			this.j = j;
		}
	}

	/** a start, b destination (null if unknown); a board has no b and destination type 99. */
	Place a, b;
	boolean board, realtime;
	String name = "---", ident = "---", mask = "---", text = "---", dir = "---", ld = "---";
	int from, to, status1 = 30, status2, seq;
	List<Trip> trips = new ArrayList<>();

	private byte[] buf = new byte[1024];
	private int len;
	private final Map<String, Integer> strings = new HashMap<>();
	private final ByteArrayOutputStream table = new ByteArrayOutputStream();

	/** Groups journeys into trips; with merge, the same journey on several days is one trip. */
	static List<Trip> group(List<Journey> js, int from, boolean merge) {
		Map<String, Trip> m = new LinkedHashMap<>();
		for (Journey j : js) {
			String k = merge ? j.signature() : j.signature() + j.day();
			if (!m.containsKey(k))
				m.put(k, new Trip(j));
			m.get(k).days.set(j.day() - from);
		}
		List<Trip> l = new ArrayList<>(m.values());
		l.sort((x, y) -> x.j.dep() - 1440 * x.j.day() - y.j.dep() + 1440 * y.j.day());
		return l;
	}

	private int s(String v) {
		if (!strings.containsKey(v)) {
			strings.put(v, table.size());
			byte[] b = v.getBytes(StandardCharsets.UTF_8);
			table.write(b, 0, b.length);
			table.write(0);
		}
		return strings.get(v);
	}

	private int grow(int n) {
		if (len + n > buf.length)
			buf = Arrays.copyOf(buf, Math.max(2 * buf.length, len + n));
		len += n;
		return len - n;
	}

	private void u16(int at, int v) {
		buf[at] = (byte) v;
		buf[at + 1] = (byte) (v >> 8);
	}

	private void i32(int at, int v) {
		u16(at, v);
		u16(at + 2, v >> 16);
	}

	private static int hhmm(int minutes) {
		return minutes / 60 * 100 + minutes % 60;
	}

	byte[] bytes() {
		s("---");
		int n = trips.size();
		grow(0x4A);
		u16(0x00, 5);
		u16(0x02, s(a == null ? "---" : a.name));
		u16(0x04, s(a == null ? "---" : a.id));
		u16(0x06, a == null ? 1 : a.type);
		i32(0x08, a == null ? 0 : a.x);
		i32(0x0C, a == null ? 0 : a.y);
		Place d = board ? a : b;
		u16(0x10, s(board ? "Departures" : d == null ? "---" : d.name));
		u16(0x12, s(board ? "-1" : d == null ? "---" : d.id));
		u16(0x14, board ? 99 : d == null ? 1 : d.type);
		i32(0x16, d == null ? 0 : d.x);
		i32(0x1A, d == null ? 0 : d.y);
		u16(0x1E, n);
		u16(0x28, from);
		u16(0x2A, to);
		u16(0x2C, Network.today());
		u16(0x2E, s(name));
		byte[] key = ("T" + from).getBytes(StandardCharsets.UTF_8);
		System.arraycopy(key, 0, buf, 0x30, Math.min(6, key.length));
		i32(0x42, board ? 2 : 0);
		// extension block
		int e = grow(36);
		i32(0x46, e);
		i32(e, 36);
		i32(e + 4, status1);
		u16(e + 8, seq);
		u16(e + 10, s(ident));
		u16(e + 16, status2);
		u16(e + 18, s(mask));
		u16(e + 26, s(text));
		u16(e + 28, s(dir));
		u16(e + 30, 0xFFFF);
		u16(e + 32, s("UTF-8"));
		u16(e + 34, s(ld));
		// message table: u16 0, then one empty chain per trip
		i32(e + 20, grow(2 + 2 * n));
		int tr = grow(20 * n), count = 0;
		i32(0x20, tr);
		Map<Place, Integer> stations = new LinkedHashMap<>();
		for (Trip t : trips)
			for (Part p : t.j.parts) {
				count++;
				stations.putIfAbsent(p.a, stations.size());
				stations.putIfAbsent(p.b, stations.size());
			}
		int pa = grow(28 * count), st = grow(14 * stations.size());
		i32(0x36, pa);
		i32(0x3A, st);
		for (Place p : stations.keySet()) {
			int at = st + 14 * stations.get(p);
			u16(at, s(p.name));
			i32(at + 2, p.number);
			i32(at + 6, p.x);
			i32(at + 10, p.y);
		}
		Map<BitSet, Integer> records = new HashMap<>();
		count = 0;
		for (int i = 0; i < n; i++) {
			Trip t = trips.get(i);
			Journey j = t.j;
			int base = 1440 * j.day(), at = tr + 20 * i;
			String days = "daily", lines = "";
			u16(at, hhmm(j.dep() - base));
			u16(at + 2, count);
			u16(at + 4, j.parts.size());
			u16(at + 6, j.changes());
			u16(at + 8, hhmm(j.arr() - j.dep()));
			for (Part p : j.parts) {
				int q = pa + 28 * count++;
				boolean walk = p.r == null;
				u16(q, hhmm(p.dep - base));
				u16(q + 2, stations.get(p.a));
				u16(q + 4, hhmm(p.arr - base));
				u16(q + 6, stations.get(p.b));
				u16(q + 8, walk ? 1 : 2);
				u16(q + 10, s(walk ? "---" : p.r.name));
				u16(q + 12, s(walk ? "---" : p.r.end().name));
				u16(q + 14, s(walk ? "---" : p.r.pl[p.i]));
				u16(q + 16, s(walk ? "---" : p.r.pl[p.j]));
				u16(q + 18, s(walk ? "---" : p.r.code));
				u16(q + 20, walk ? (p.arr - p.dep) : 0xFFFF);
				if (!walk) {
					int notes = grow(4);
					u16(notes, 1);
					u16(notes + 2, s("ST " + (p.j - p.i) + (p.j - p.i == 1 ? " stop" : " stops")));
					i32(q + 24, notes);
					lines += (lines.isEmpty() ? "" : " ") + p.r.name;
					if (!p.r.days.equals("daily") && !days.equals("Mo-Fr"))
						days = p.r.days;
				}
			}
			u16(at + 10, s("runs " + days));
			u16(at + 12, s(lines.isEmpty() ? "---" : lines));
			u16(at + 14, s(Integer.toHexString(j.signature().hashCode()) + "-"
					+ Network.date(j.day()).toString().replace("-", "") + "_1"));
			if (!records.containsKey(t.days)) {
				byte[] bits = t.days.toByteArray(); // LSB first, as the day bits are read
				int r = grow(2 + bits.length);
				u16(r, bits.length);
				System.arraycopy(bits, 0, buf, r + 2, bits.length);
				records.put(t.days, r);
			}
			i32(at + 16, records.get(t.days));
		}
		if (realtime) {
			int v = grow(10 + 4 * n);
			i32(e + 12, v);
			u16(v, 1);
			u16(v + 2, n);
			for (int i = 0; i < n; i++) {
				Journey j = trips.get(i).j;
				int r = grow(8 + 8 * j.parts.size()), base = 1440 * j.day(), status = 0, delay = 0, icon = 0xFFFF;
				i32(v + 10 + 4 * i, r);
				for (int k = 0; k < j.parts.size(); k++) {
					Part p = j.parts.get(k);
					int m = p.r == null ? -1 : Network.delay(p.r, p.start), q = r + 8 + 8 * k;
					String a = p.r == null ? null : Network.newPlatform(p.r, p.start, p.i), z = p.r == null ? null : Network.newPlatform(p.r, p.start, p.j);
					u16(q, m < 0 ? 0xFFFF : hhmm(p.dep + m - base));
					u16(q + 2, m < 0 ? 0xFFFF : hhmm(p.arr + m - base));
					u16(q + 4, s(a == null ? "---" : a));
					u16(q + 6, s(z == null ? "---" : z));
					if (p.r != null && m < 0 || status < 2 && m > delay) {
						status = m < 0 ? 2 : m >= 5 ? 1 : 0;
						delay = Math.max(m, delay);
						icon = k;
					}
				}
				u16(r, status);
				u16(r + 2, delay);
				u16(r + 4, icon);
			}
		}
		i32(0x24, len);
		byte[] b = table.toByteArray();
		int at = grow(b.length);
		System.arraycopy(b, 0, buf, at, b.length);
		return Arrays.copyOf(buf, len);
	}
}

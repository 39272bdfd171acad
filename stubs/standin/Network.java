package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The stand-in server's timetable: stubs/network.txt read into places and routes (one route per
 * line and direction), and the journeys and departures computed from them. Times are absolute
 * minutes, day * 1440 + minute of the day, on the app's day numbers (days since 1999-12-31, so
 * 2000-01-01 is day 1).
 */
final class Network {
	static final int CHANGE = 2, MAX_WAIT = 60, MAX_LEGS = 3, EPOCH = 10956;

	/** A station (type 1), address (2) or POI (3); a position sent by the app counts as an address. */
	static final class Place {
		final String name, id;
		final int type, x, y, number, cat;
		final List<Route> routes = new ArrayList<>();

		Place(String name, int type, int x, int y, int number, int cat, String id) {
			this.name = name;
			this.type = type;
			this.x = x;
			this.y = y;
			this.number = number;
			this.cat = cat;
			this.id = id != null ? id
					: "A=" + (type == 3 ? 4 : type) + "@O=" + name + "@X=" + x + "@Y=" + y + (type == 1 ? "@L=" + number : "");
		}

		/** Metres to x/y (equirectangular). */
		int dist(int x, int y) {
			double dx = (this.x - x) * 0.11132 * Math.cos(Math.toRadians(y / 1e6)), dy = (this.y - y) * 0.110574;
			return (int) Math.round(Math.sqrt(dx * dx + dy * dy));
		}
	}

	/** One direction of a line: its stops, the minutes after the first departure, the platforms. */
	static final class Route {
		String name, code, days;
		int bit, first, last, head;
		Place[] st;
		int[] off;
		String[] pl;

		boolean runsOn(int day) {
			int dow = (day + 4) % 7 + 1; // 1 Monday .. 7 Sunday; day 1 was a Saturday
			return days.equals("daily") || dow <= (days.equals("Mo-Fr") ? 5 : 6);
		}

		/** True if a run departs from the first stop at the absolute minute start. */
		boolean isRun(int start) {
			int d = Math.floorDiv(start, 1440), s = start - d * 1440;
			return runsOn(d) && s >= first && s <= last && (s - first) % head == 0;
		}

		/** The start of the first run leaving stop i at or after t, or -1. */
		int next(int i, int t) {
			for (int d = t / 1440 - 1; d <= t / 1440 + 1; d++) {
				int k = t - d * 1440 - off[i] - first, s = first + (k <= 0 ? 0 : (k + head - 1) / head * head);
				if (runsOn(d) && s <= last)
					return d * 1440 + s;
			}
			return -1;
		}

		int index(Place p) {
			for (int i = 0; i < st.length; i++)
				if (st[i] == p)
					return i;
			return -1;
		}

		Place end() {
			return st[st.length - 1];
		}

		/** A '0' at the line's position of the product mask excludes it. */
		boolean allowed(String mask) {
			return mask == null || bit >= mask.length() || mask.charAt(bit) != '0';
		}
	}

	/** A vehicle part (r, from stop i to stop j of the run starting at start) or a walk (r == null). */
	static final class Part {
		final Route r;
		final Place a, b;
		final int i, j, start, dep, arr;

		Part(Route r, int i, int j, int start) {
			this.r = r;
			this.i = i;
			this.j = j;
			this.start = start;
			a = r.st[i];
			b = r.st[j];
			dep = start + r.off[i];
			arr = start + r.off[j];
		}

		Part(Place a, Place b, int dep, int minutes) {
			r = null;
			this.a = a;
			this.b = b;
			i = j = start = 0;
			this.dep = dep;
			arr = dep + minutes;
		}
	}

	static final class Journey {
		final List<Part> parts;

		Journey(List<Part> parts) {
			this.parts = parts;
		}

		int dep() {
			return parts.get(0).dep;
		}

		int arr() {
			return parts.get(parts.size() - 1).arr;
		}

		int changes() {
			int n = -1;
			for (Part p : parts)
				n += p.r != null ? 1 : 0;
			return Math.max(n, 0);
		}

		/** Travel day: the day of the first departure. */
		int day() {
			return Math.floorDiv(dep(), 1440);
		}

		/** Same text for the same journey on another day. */
		String signature() {
			StringBuilder s = new StringBuilder();
			for (Part p : parts)
				s.append(p.r == null ? "walk" : p.r.name + ">" + p.r.end().name).append('|').append(p.a.name).append('|')
						.append(p.dep - day() * 1440).append('|').append(p.b.name).append('|').append(p.arr - day() * 1440).append(';');
			return s.toString();
		}
	}

	private static final class Hop {
		final Route r;
		final int i, j;

		Hop(Route r, int i, int j) {
			this.r = r;
			this.i = i;
			this.j = j;
		}
	}

	final List<Place> places = new ArrayList<>();
	final List<Route> routes = new ArrayList<>();

	static Network load(Path file) throws IOException {
		Network n = new Network();
		List<String[]> line = null;
		List<List<String[]>> lines = new ArrayList<>();
		for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (raw.trim().isEmpty() || raw.trim().startsWith("#"))
				continue;
			String[] f = raw.split("\\|");
			for (int i = 0; i < f.length; i++)
				f[i] = f[i].trim();
			if (f[0].equals("STATION"))
				n.places.add(new Place(f[2], 1, num(f[3]), num(f[4]), num(f[1]), 0, null));
			else if (f[0].equals("ADDRESS"))
				n.places.add(new Place(f[1], 2, num(f[2]), num(f[3]), 0, 0, null));
			else if (f[0].equals("POI"))
				n.places.add(new Place(f[1], 3, num(f[3]), num(f[4]), 0, num(f[2]), null));
			else if (f[0].equals("LINE"))
				lines.add(line = new ArrayList<>(Arrays.asList(new String[][] { f })));
			else if (f[0].equals("STOP"))
				line.add(f);
		}
		for (List<String[]> l : lines) {
			n.addRoute(l, false);
			n.addRoute(l, true);
		}
		return n;
	}

	private void addRoute(List<String[]> l, boolean back) {
		String[] f = l.get(0);
		Route r = new Route();
		r.name = f[1];
		r.code = f[2];
		r.bit = num(f[3]);
		r.days = f[4];
		r.first = minutes(f[5]);
		r.last = minutes(f[6]);
		r.head = num(f[7]);
		int k = l.size() - 1, total = num(l.get(k)[2]);
		r.st = new Place[k];
		r.off = new int[k];
		r.pl = new String[k];
		for (int i = 0; i < k; i++) {
			String[] s = l.get(back ? k - i : i + 1);
			r.st[i] = byNumber(s[1]);
			r.off[i] = back ? total - num(s[2]) : num(s[2]);
			r.pl[i] = s[3];
			r.st[i].routes.add(r);
		}
		routes.add(r);
	}

	static int num(String s) {
		return Integer.parseInt(s.trim());
	}

	/** "HH:MM" as minutes. */
	static int minutes(String hhmm) {
		return num(hhmm.substring(0, hhmm.indexOf(':'))) * 60 + num(hhmm.substring(hhmm.indexOf(':') + 1));
	}

	static int dayNumber(LocalDate d) {
		return (int) d.toEpochDay() - EPOCH;
	}

	static LocalDate date(int day) {
		return LocalDate.ofEpochDay(day + EPOCH);
	}

	static int today() {
		return dayNumber(LocalDate.now());
	}

	Place byNumber(String number) {
		for (Place p : places)
			if (p.type == 1 && String.valueOf(p.number).equals(number))
				return p;
		return null;
	}

	Place nearest(int x, int y) {
		Place best = null;
		for (Place p : places)
			if (p.type == 1 && (best == null || p.dist(x, y) < best.dist(x, y)))
				best = p;
		return best;
	}

	/** The station a place is served by: itself, or the nearest station. */
	Place stop(Place p) {
		return p.type == 1 ? p : nearest(p.x, p.y);
	}

	/** Walking minutes between two places at 80 m/min, rounded up. */
	static int walk(Place a, Place b) {
		return (a.dist(b.x, b.y) + 79) / 80;
	}

	/**
	 * A place from an app id (A=1@O=..@X=..@Y=..@L=.., A=16@O=..@X=..@Y=..), a bare station number
	 * or a name: L first, then the name, then X/Y (a station id without L gives the nearest stop,
	 * any other id a position). Null if unknown.
	 */
	Place resolve(String id) {
		if (id == null || id.isEmpty())
			return null;
		Map<String, String> f = new HashMap<>();
		for (String s : id.split("@"))
			if (s.indexOf('=') > 0)
				f.put(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
		String o = f.isEmpty() ? id : f.get("O"), l = f.isEmpty() ? id : f.get("L");
		if (l != null && (byNumber(l) != null || !f.isEmpty()))
			return byNumber(l);
		for (Place p : places)
			if (p.name.equalsIgnoreCase(o))
				return p;
		if (!f.containsKey("X") || !f.containsKey("Y"))
			return null;
		int x = num(f.get("X")), y = num(f.get("Y"));
		return "1".equals(f.get("A")) ? nearest(x, y) : new Place(o != null ? o : "Position", 2, x, y, 0, 0, id);
	}

	/**
	 * The journeys from a to b (via v, if not null) departing in [t0, t1) on lines the mask allows,
	 * none dominated by a later or faster one with no more changes, sorted by departure.
	 */
	List<Journey> journeys(Place a, Place b, Place v, String mask, int t0, int t1) {
		Place sa = stop(a), sb = stop(b);
		List<List<Hop>> pats = new ArrayList<>();
		if (v == null)
			pats = patterns(sa, sb, mask);
		else
			for (List<Hop> p : patterns(sa, stop(v), mask))
				for (List<Hop> q : patterns(stop(v), sb, mask)) {
					List<Hop> pq = new ArrayList<>(p);
					Hop x = pq.get(pq.size() - 1), y = q.get(0);
					if (x.r == y.r)
						pq.set(pq.size() - 1, new Hop(x.r, x.i, y.j));
					pq.addAll(x.r == y.r ? q.subList(1, q.size()) : q);
					pats.add(pq);
				}
		int w0 = a == sa ? 0 : walk(a, sa), w1 = b == sb ? 0 : walk(sb, b);
		List<Journey> all = new ArrayList<>();
		// both ends at the same stop: on foot all the way, one walk every quarter hour
		for (int t = (t0 + 14) / 15 * 15; sa == sb && a != b && t < t1; t += 15)
			all.add(new Journey(Collections.singletonList(new Part(a, b, t, walk(a, b)))));
		for (List<Hop> p : pats) {
			Route r = p.get(0).r;
			// a later journey can dominate one of the window, so the search runs 4 hours longer
			for (int d = t0 / 1440 - 1; d <= (t1 + 240) / 1440; d++)
				for (int s = r.first; r.runsOn(d) && s <= r.last; s += r.head) {
					int dep = d * 1440 + s + r.off[p.get(0).i] - w0;
					if (dep < t0 || dep >= t1 + 240)
						continue;
					List<Part> parts = new ArrayList<>();
					int t = -1;
					for (Hop h : p) {
						int start = t < 0 ? d * 1440 + s : h.r.next(h.i, t + CHANGE);
						if (start < 0 || t >= 0 && start + h.r.off[h.i] - t > MAX_WAIT)
							break;
						parts.add(new Part(h.r, h.i, h.j, start));
						t = parts.get(parts.size() - 1).arr;
					}
					if (parts.size() < p.size())
						continue;
					if (w0 > 0)
						parts.add(0, new Part(a, sa, dep, w0));
					if (w1 > 0)
						parts.add(new Part(sb, b, t, w1));
					all.add(new Journey(parts));
				}
		}
		all.sort((x, y) -> x.dep() != y.dep() ? y.dep() - x.dep() : x.arr() != y.arr() ? x.arr() - y.arr() : x.changes() - y.changes());
		int[] best = new int[16];
		Arrays.fill(best, Integer.MAX_VALUE);
		LinkedList<Journey> out = new LinkedList<>();
		for (Journey j : all) {
			boolean dominated = false;
			for (int c = 0; c <= j.changes(); c++)
				dominated |= best[c] <= j.arr();
			if (!dominated && j.dep() < t1)
				out.addFirst(j);
			best[j.changes()] = Math.min(best[j.changes()], j.arr());
		}
		return out;
	}

	/** The line sequences from station s to t, with at most one leg more than the fewest. */
	private List<List<Hop>> patterns(Place s, Place t, String mask) {
		List<List<Hop>> out = new ArrayList<>();
		find(s, t, mask, new LinkedList<Hop>(), out);
		int min = Integer.MAX_VALUE;
		for (List<Hop> p : out)
			min = Math.min(min, p.size());
		for (int k = out.size() - 1; k >= 0; k--)
			if (out.get(k).size() > min + 1)
				out.remove(k);
		return out;
	}

	private void find(Place s, Place t, String mask, LinkedList<Hop> cur, List<List<Hop>> out) {
		for (Route r : s.routes) {
			boolean used = !r.allowed(mask);
			for (Hop h : cur)
				used |= h.r.name.equals(r.name);
			for (int i = r.index(s), j = i + 1; !used && j < r.st.length; j++) {
				boolean visited = false;
				for (Hop h : cur)
					visited |= h.r.st[h.j] == r.st[j] || h.r.st[h.i] == r.st[j];
				if (visited)
					continue;
				cur.add(new Hop(r, i, j));
				if (r.st[j] == t)
					out.add(new ArrayList<>(cur));
				else if (cur.size() < MAX_LEGS)
					find(r.st[j], t, mask, cur, out);
				cur.removeLast();
			}
		}
	}

	/**
	 * The departures from station st in [t0, t1) on lines the mask allows whose name contains text
	 * (if not null) and that later stop at dir (if not null), as parts to the run's last stop.
	 */
	List<Part> departures(Place st, String mask, String text, Place dir, int t0, int t1) {
		List<Part> out = new ArrayList<>();
		for (Route r : st.routes) {
			int i = r.index(st);
			if (i == r.st.length - 1 || !r.allowed(mask) || text != null && !r.name.toLowerCase().contains(text.toLowerCase())
					|| dir != null && r.index(dir) <= i)
				continue;
			for (int d = t0 / 1440 - 1; d <= t1 / 1440; d++)
				for (int s = r.first; r.runsOn(d) && s <= r.last; s += r.head)
					if (d * 1440 + s + r.off[i] >= t0 && d * 1440 + s + r.off[i] < t1)
						out.add(new Part(r, i, r.st.length - 1, d * 1440 + s));
		}
		out.sort((x, y) -> x.dep - y.dep);
		return out;
	}

	/** Deterministic realtime state of a run: -1 cancelled, else the delay in minutes. */
	static int delay(Route r, int start) {
		int h = Math.floorMod((r.name + start).hashCode(), 12);
		return h == 0 ? -1 : h < 3 ? 2 * h : h == 3 ? 7 : 0;
	}

	/** The platform a run uses today at stop i, if it changed; else null. */
	static String newPlatform(Route r, int start, int i) {
		return Math.floorMod((r.name + start).hashCode(), 12) == 4 ? r.pl[i] + "a" : null;
	}
}

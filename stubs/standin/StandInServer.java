/*
 * Serves the app's HTTP requests from one local port: handle reads the query and any body not
 * starting with '<' into one parameter map, answer picks a reply by path, and the reply's content
 * type follows from its form (XML text, plain text, PNG or other bytes). Places, boards,
 * relations, pages and realtime answers are computed from the static Network that load reads, with
 * Bin encoding the binary timetables; config keys, news and account lines also come from files
 * read by load, so load must run before any request. A job keeps all its state hex-coded in its
 * poll and data URLs, so the server stores nothing between requests.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import standin.Network.Journey;
import standin.Network.Part;
import standin.Network.Place;
import standin.Network.Route;

/**
 * The stand-in timetable server: a small working replacement of all the app's servers on one
 * port. Timetable answers are computed from stubs/network.txt, news and
 * accounts come from stubs/news.txt; request parameter names are the URL_*_KEY_* values of the
 * app's config. Every reply has status 200.
 *
 * Run: java -cp target/classes standin.StandInServer [port] (or -Dstandin.port=..., default
 * 8080), bound to 127.0.0.1. Files are read below -Dstandin.root (default: the working
 * directory, the project root). -Dstandin.version sets the MIDlet-Version of /app.jad. From
 * tests: StandInServer.start(port) ... StandInServer.stop().
 */
public final class StandInServer implements HttpHandler {
	static final int PAGE = 6;
	static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	static Network net;
	private static Path root;
	private static Map<String, String> cfg;
	private static List<String[]> news;
	private static HttpServer server;
	private static ExecutorService pool;

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.port", 8080));
		System.out.println("stand-in server on http://127.0.0.1:" + server.getAddress().getPort());
	}

	public static synchronized void start(int port) throws IOException {
		load();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new StandInServer());
		server.setExecutor(pool = Executors.newCachedThreadPool());
		server.start();
	}

	/** The port of the server address the app was built with (config URL_TALNOLOR_SERVER). */
	public static int configuredPort() {
		String address = (String) app.ui.Localizer.loadPropertiesTable("config").get("URL_TALNOLOR_SERVER");
		return Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			pool.shutdownNow();
			server = null;
		}
	}

	/** Reads the network, the config and the news data. */
	static void load() throws IOException {
		root = Paths.get(System.getProperty("standin.root", "."));
		net = Network.load(root.resolve("stubs/network.txt"));
		cfg = new HashMap<>();
		for (String l : Files.readAllLines(root.resolve("src/main/resources/config"), StandardCharsets.UTF_8))
			if (!l.trim().startsWith("#") && l.indexOf('=') > 0)
				cfg.put(l.substring(0, l.indexOf('=')).trim(), l.substring(l.indexOf('=') + 1).trim());
		news = new ArrayList<>();
		for (String l : Files.readAllLines(root.resolve("stubs/news.txt"), StandardCharsets.UTF_8))
			if (!l.trim().isEmpty() && !l.trim().startsWith("#"))
				news.add(l.trim().split("\\s*\\|\\s*"));
	}

	public void handle(HttpExchange x) throws IOException {
		Object r;
		try {
			InputStream in = x.getRequestBody();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			for (int c; (c = in.read()) >= 0;)
				b.write(c);
			String body = new String(b.toByteArray(), StandardCharsets.UTF_8), host = x.getRequestHeaders().getFirst("Host");
			Map<String, String> q = new HashMap<>();
			params(x.getRequestURI().getRawQuery(), q);
			if (!body.startsWith("<"))
				params(body, q);
			r = answer(x.getRequestURI().getRawPath(), q, body, "http://" + (host != null ? host : "127.0.0.1:" + x.getLocalAddress().getPort()));
		} catch (Exception e) {
			e.printStackTrace();
			r = "";
		}
		byte[] out = r instanceof byte[] ? (byte[]) r : ((String) r).getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", r instanceof String ? ((String) r).startsWith("<") ? "text/xml; charset=UTF-8"
				: "text/plain; charset=UTF-8" : out.length > 3 && out[1] == 'P' && out[2] == 'N' ? "image/png" : "application/octet-stream");
		x.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
		x.getResponseBody().write(out);
		x.close();
	}

	/** Split at '&' and the first '=', UTF-8, then %XX becomes U+00XX; '+' stays. */
	static void params(String s, Map<String, String> q) {
		if (s != null)
			for (String pair : s.split("&"))
				if (!pair.isEmpty()) {
					int e = pair.indexOf('=');
					q.put(unescape(e < 0 ? pair : pair.substring(0, e)), e < 0 ? "" : unescape(pair.substring(e + 1)));
				}
	}

	private static String unescape(String s) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			int h = s.charAt(i) == '%' ? hex(s, i + 1) : -1;
			b.append(h < 0 ? s.charAt(i) : (char) h);
			i += h < 0 ? 0 : 2;
		}
		return b.toString();
	}

	private static int hex(String s, int i) {
		return i + 2 <= s.length() && Character.digit(s.charAt(i), 16) >= 0 && Character.digit(s.charAt(i + 1), 16) >= 0
				? Integer.parseInt(s.substring(i, i + 2), 16) : -1;
	}

	/** The request parameter named by config key k, or null. */
	private static String arg(Map<String, String> q, String k) {
		return q.get(cfg.get(k));
	}

	private static String or(String s) {
		return s == null ? "" : s;
	}

	private Object answer(String path, Map<String, String> q, String body, String base) throws Exception {
		if (path.equals("/mlc"))
			return mlc(body);
		if (path.equals("/poi"))
			return poi(q);
		if (path.equals("/job") || path.equals("/board"))
			return job(q, base, path.equals("/board"));
		if (path.startsWith("/poll/")) {
			String[] f = fields(path.substring(6));
			long wait = f.length > 5 ? Long.parseLong(f[5]) - System.currentTimeMillis() : 0;
			Object d = wait > 0 ? "time=" + (wait + 59999) / 60000 + "m\n" : data(path.substring(6));
			return d instanceof String ? d : "error=0\nurl=" + base + "/data/" + path.substring(6) + "\n";
		}
		if (path.startsWith("/data/"))
			return data(path.substring(6));
		if (path.equals("/conn"))
			return conn(q);
		if (path.equals("/stops"))
			return stops(q);
		if (path.equals("/walk"))
			return walk(q);
		if (path.equals("/rt"))
			return rt(q);
		if (path.equals("/wap"))
			return wap(q, base);
		if (path.equals("/map"))
			return map(q, base);
		if (path.equals("/tile"))
			return tiles(q.get("tiles"));
		if (path.equals("/account"))
			return account(q, base);
		if (path.equals("/news") || path.startsWith("/news/"))
			return news(path, base);
		if (path.equals("/app.jad"))
			return jad();
		if (path.startsWith("/lang/"))
			return lang(path.substring(6));
		return "";
	}

	// ---- location search (2.1) and nearby search (2.2)

	private static String mlc(String xml) {
		String in = xml.substring(xml.indexOf("<MLc ") + 5, xml.lastIndexOf("/>")), keys = "ntrixyo";
		// values are not escaped: an attribute starts at the beginning or after '" '
		List<Integer> at = new ArrayList<>();
		for (int p = 0; p < in.length(); p++)
			if ((p == 0 || in.startsWith("\" ", p - 2)) && keys.indexOf(in.charAt(p)) >= 0 && in.startsWith("=\"", p + 1))
				at.add(p);
		Map<String, String> m = new HashMap<>();
		for (int k = 0; k < at.size(); k++)
			m.put(in.substring(at.get(k), at.get(k) + 1), in.substring(at.get(k) + 3, k + 1 < at.size() ? at.get(k + 1) - 2 : in.lastIndexOf('"')));
		String id = m.containsKey("r") ? m.get("r") : m.get("i"), n = or(m.get("n")).trim().toLowerCase();
		int type = Arrays.asList("ALLTYPE", "ST", "ADR", "POI").indexOf(m.get("t"));
		List<Place> res = new ArrayList<>();
		if (id != null && net.resolve(id) != null)
			res.add(net.resolve(id));
		else if (id == null && net.byNumber(n) != null)
			res.add(net.byNumber(n));
		else if (id == null)
			for (int pass = 0; pass < 2; pass++)
				for (Place p : net.places) {
					int k = p.name.toLowerCase().indexOf(n);
					if ((type <= 0 || p.type == type) && (pass == 0 ? k == 0 : k > 0))
						res.add(p);
				}
		return places(res, 0, 0, false);
	}

	private static String poi(Map<String, String> q) {
		int loc = Network.num(arg(q, "URL_POI_LOC")), x = Network.num(arg(q, "URL_POI_X")), y = Network.num(arg(q, "URL_POI_Y"));
		String cat = arg(q, "URL_POI_TYPE");
		List<Place> res = new ArrayList<>();
		for (Place p : net.places)
			if (p.type == 1 && (loc & 2) != 0 || p.type == 3 && (loc & 4) != 0 && (cat == null || ("|" + cat + "|").contains("|" + p.cat + "|")))
				res.add(p);
		res.sort((a, b) -> a.dist(x, y) - b.dist(x, y));
		return places(res, x, y, true);
	}

	private static String places(List<Place> res, int x, int y, boolean dist) {
		StringBuilder s = new StringBuilder(XML + "<ResC><MLcRes>");
		for (Place p : res) {
			s.append("<MLc n=\"").append(esc(p.name)).append("\" i=\"").append(esc(p.id)).append("\" t=\"")
					.append(new String[] { "", "ST", "ADR", "POI" }[p.type]).append("\" x=\"").append(p.x).append("\" y=\"").append(p.y).append('"');
			if (p.cat > 0)
				s.append(" cat=\"").append(p.cat).append('"');
			if (dist)
				s.append(" dist=\"").append(p.dist(x, y)).append('"');
			s.append("/>");
		}
		return s.append("</MLcRes></ResC>").toString();
	}

	// ---- timetable and board jobs (2.3-2.5)

	/**
	 * The job is kept in its poll and data URLs: kind, parameters and the time it is ready
	 * (millis), hex-coded UTF-8. A job is ready jobMinutes after it was ordered (-Dstandin.jobminutes,
	 * default 0). An unknown start or destination (board: station) is error 2 with the id as
	 * errortext. news.txt STARTTEXT is sent with every reply.
	 */
	public static int jobMinutes = Integer.getInteger("standin.jobminutes", 0);

	private static String job(Map<String, String> q, String base, boolean board) {
		StringBuilder job = new StringBuilder(board ? "b" : "j");
		for (String k : board ? new String[] { "URL_ABFAHRTSTAFEL_STATION_KEY", "URL_ABFAHRTSTAFEL_PRODUCTFILTER_KEY",
				"URL_ABFAHRTSTAFEL_DIRECTIONFILTER_KEY", "URL_ABFAHRTSTAFEL_TEXTFILTER_KEY" }
				: new String[] { "URL_P2W_KEY_BHF_START", "URL_P2W_KEY_BHF_ZIEL", "URL_P2W_KEY_BHF_VIA", "URL_P2W_KEY_PROD" })
			job.append('\n').append(or(arg(q, k)));
		job.append('\n').append(System.currentTimeMillis() + jobMinutes * 60000L);
		String start = "", f[] = job.toString().split("\n");
		for (String[] r : news)
			start = r[0].equals("STARTTEXT") ? "starttext=" + r[1] + "\n" : start;
		for (int i = 1; i < (board ? 2 : 3); i++)
			if (net.resolve(f[i]) == null)
				return "error=2\nerrortext=" + f[i] + "\n" + start;
		return "time=" + Math.max(1, jobMinutes) + "m\nurl=" + base + "/poll/" + hexCode(job.toString()) + "\nq=0\n" + start;
	}

	public static String hexCode(String s) {
		StringBuilder b = new StringBuilder();
		for (byte c : s.getBytes(StandardCharsets.UTF_8))
			b.append(String.format("%02x", c & 0xFF));
		return b.toString();
	}

	private static String[] fields(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) hex(hex, 2 * i);
		return new String(b, StandardCharsets.UTF_8).split("\n", -1);
	}

	/** The binary relation or board of a job, or its "error=n" reply. */
	private static Object data(String hex) {
		String[] f = fields(hex);
		return f[0].equals("b") ? board(f[1], f[2], f[3], f[4]) : relation(f[1], f[2], f[3], f[4], Network.today(), 7);
	}

	/**
	 * A relation valid from the given day for the given number of days: every journey, one trip
	 * per journey and its days.
	 */
	public static Object relation(String from, String to, String via, String mask, int day, int days) {
		Place a = net.resolve(from), b = net.resolve(to), v = net.resolve(via);
		if (a == null || b == null || v == null && !via.isEmpty())
			return "error=2\n";
		List<Journey> js = net.journeys(a, b, v, mask, day * 1440, (day + days) * 1440);
		if (js.isEmpty())
			return "error=1\n";
		Bin bin = new Bin();
		bin.a = a;
		bin.b = b;
		bin.name = a.name + " - " + b.name;
		bin.from = day;
		bin.to = day + days - 1;
		bin.trips = Bin.group(js, day, true);
		bin.ident = String.join("|", from, to, via, "", "", mask);
		bin.mask = mask.isEmpty() ? "---" : mask;
		return bin.bytes();
	}

	/** A departure board (type 99) valid from today for 7 days. */
	public static Object board(String station, String prod, String dir, String text) {
		Place st = net.resolve(station), d = net.resolve(dir);
		if (st == null || d == null && !dir.isEmpty())
			return "error=2\n";
		st = net.stop(st);
		d = d == null ? null : net.stop(d);
		String mask = prod.substring(prod.indexOf(':') + 1);
		int day = Network.today();
		List<Journey> js = new ArrayList<>();
		for (Part p : net.departures(st, mask, text.isEmpty() ? null : text, d, day * 1440, (day + 7) * 1440))
			js.add(new Journey(Collections.singletonList(p)));
		if (js.isEmpty())
			return "error=1\n";
		Bin bin = new Bin();
		bin.board = true;
		bin.a = st;
		bin.name = st.name + " departures";
		bin.from = day;
		bin.to = day + 6;
		bin.trips = Bin.group(js, day, true);
		bin.mask = mask.isEmpty() ? "---" : mask;
		bin.text = text.isEmpty() ? "---" : text;
		bin.dir = d == null ? "---" : String.valueOf(d.number);
		return bin.bytes();
	}

	// ---- direct search and earlier/later pages (2.6, 2.7)

	/**
	 * ident = from|to|via|yyyymmdd|hhmm|mask of the search; ld = yyyymmdd-hhmm-n, the first
	 * departure and the trip count of the page. Later = the next PAGE journeys after those n,
	 * earlier = the last PAGE journeys before the page.
	 */
	private static byte[] conn(Map<String, String> q) {
		String ident = arg(q, "URL_TALNOLOR_KEY_SNAM"), ld = arg(q, "URL_TALNOLOR_KEY_LOAD");
		String[] f;
		if (ident != null)
			f = ident.split("\\|", -1);
		else {
			String date = arg(q, "URL_TALNOLOR_KEY_DATE");
			f = new String[] { or(arg(q, "URL_TALNOLOR_KEY_BHF_START")), or(arg(q, "URL_TALNOLOR_KEY_BHF_ZIEL")), or(arg(q, "URL_TALNOLOR_KEY_BHF_VIA")),
					date.substring(6, 10) + date.substring(3, 5) + date.substring(0, 2), arg(q, "URL_TALNOLOR_KEY_TIME").replace(":", ""),
					or(arg(q, "URL_TALNOLOR_KEY_PROD")) };
		}
		String[] page = ident != null && ld != null ? ld.split("-") : new String[] { f[3], f[4], "0" };
		int anchor = minute(page[0], page[1]), n = Network.num(page[2]);
		boolean earlier = ident != null && "2".equals(arg(q, "URL_TALNOLOR_KEY_SCROLL"));
		Place a = net.resolve(f[0]), b = net.resolve(f[1]), v = net.resolve(f[2]);
		Bin bin = new Bin();
		bin.a = a;
		bin.b = b;
		bin.seq = ident != null ? Network.num(arg(q, "URL_TALNOLOR_KEY_SSEQ")) + 1 : 1;
		bin.realtime = true;
		bin.ident = String.join("|", f);
		bin.mask = f[5].isEmpty() ? "---" : f[5];
		bin.from = bin.to = anchor / 1440;
		if (a == null || b == null || v == null && !f[2].isEmpty()) {
			bin.status1 = 40;
			bin.status2 = 2;
			return bin.bytes();
		}
		bin.name = a.name + " - " + b.name;
		List<Journey> js = earlier ? net.journeys(a, b, v, f[5], anchor - 1440, anchor) : net.journeys(a, b, v, f[5], anchor, anchor + 2 * 1440);
		js = earlier ? js.subList(Math.max(0, js.size() - PAGE), js.size()) : js.subList(Math.min(n, js.size()), Math.min(n + PAGE, js.size()));
		if (js.isEmpty()) {
			bin.status1 = 40;
			bin.status2 = 1;
			return bin.bytes();
		}
		Journey first = js.get(0);
		bin.from = first.day();
		bin.to = js.get(js.size() - 1).day();
		bin.trips = Bin.group(js, bin.from, false);
		bin.ld = ymd(first.day()) + "-" + String.format("%02d%02d", first.dep() % 1440 / 60, first.dep() % 60) + "-" + js.size();
		return bin.bytes();
	}

	/** Absolute minute of yyyymmdd and hhmm. */
	private static int minute(String ymd, String hhmm) {
		int day = Network.dayNumber(LocalDate.of(Network.num(ymd.substring(0, 4)), Network.num(ymd.substring(4, 6)), Network.num(ymd.substring(6))));
		return day * 1440 + Network.num(hhmm.substring(0, 2)) * 60 + Network.num(hhmm.substring(2));
	}

	/** Absolute minute of "DD.MM.YYYY" and "HH:MM". */
	private static int minuteOf(String date, String time) {
		return minute(date.substring(6, 10) + date.substring(3, 5) + date.substring(0, 2), time.substring(0, 2) + time.substring(3, 5));
	}

	private static String ymd(int day) {
		return Network.date(day).toString().replace("-", "");
	}

	private static String clock(int minute) {
		return String.format("%02d:%02d", minute % 1440 / 60, minute % 60);
	}

	private static String dotted(int day) {
		LocalDate d = Network.date(day);
		return String.format("%02d.%02d.%04d", d.getDayOfMonth(), d.getMonthValue(), d.getYear());
	}

	// ---- stops of a leg (2.8), footpath (2.9), realtime departures (2.10), WAP link (2.11)

	private static String stops(Map<String, String> q) {
		String id = arg(q, "URL_TR_KEY_STID"), to = arg(q, "URL_TR_KEY_LOCF_STID");
		Place from = id != null ? net.byNumber(id) : net.resolve(arg(q, "URL_TR_KEY_STATION")), end = to == null ? null : net.byNumber(to);
		int t = minuteOf(arg(q, "URL_TR_KEY_DATE"), arg(q, "URL_TR_KEY_TIME"));
		for (Route r : net.routes) {
			int i = r.index(from), start = t - (i < 0 ? 0 : r.off[i]), delay = Network.delay(r, start);
			if (!r.name.equals(arg(q, "URL_TR_KEY_TEXTF")) || i < 0 || end != null && r.index(end) <= i || !r.isRun(start))
				continue;
			StringBuilder s = new StringBuilder(XML + "<StopList>");
			for (int k = 0; k < r.st.length; k++) {
				s.append("<St evaId=\"").append(r.st[k].number).append("\" name=\"").append(esc(r.st[k].name)).append('"');
				if (k > 0)
					s.append(" arrTime=\"").append(clock(start + r.off[k])).append(delay < 0 ? "\"" : "\" arrDelay=\"+" + delay + "\"");
				if (k < r.st.length - 1)
					s.append(" depTime=\"").append(clock(start + r.off[k])).append(delay < 0 ? "\"" : "\" depDelay=\"+" + delay + "\"");
				s.append(" platform=\"").append(esc(r.pl[k])).append("\"/>");
			}
			return s.append("</StopList>").toString();
		}
		return XML + "<StopList><Err code=\"1\" text=\"No such run\"/></StopList>";
	}

	/** The walk of a search's first part (from an address or POI) or last part (to one), straight. */
	private static String walk(Map<String, String> q) {
		String[] f = or(arg(q, "URL_FW_IDENT")).split("\\|", -1);
		Place a = net.resolve(f[0]), b = f.length > 1 ? net.resolve(f[1]) : null, from = null, to = null;
		if ("0".equals(arg(q, "URL_FW_ELEMENT")) && a != null && a.type != 1) {
			from = a;
			to = net.stop(a);
		} else if (b != null && b.type != 1) {
			from = net.stop(b);
			to = b;
		}
		StringBuilder s = new StringBuilder(XML + "<Route>");
		int m = from == null ? 0 : from.dist(to.x, to.y), n = m > 400 ? 3 : 2;
		for (int k = 0; from != null && k < n; k++)
			s.append("<segment icon=\"").append(k == 0 ? "WALK" : "STRAIGHT").append("\" text1=\"")
					.append(esc(k == 0 ? "From " + from.name : k == n - 1 ? "To " + to.name : "Straight on")).append("\" text2=\"")
					.append(m * (k + 1) / n - m * k / n).append(" m\" startIdx=\"").append(k).append("\" endIdx=\"").append(k + 1).append("\"/>");
		for (int k = 0; from != null && k <= n; k++)
			s.append("<koord x=\"").append(from.x + (to.x - from.x) * k / n).append("\" y=\"").append(from.y + (to.y - from.y) * k / n).append("\"/>");
		return s.append("</Route>").toString();
	}

	private static String rt(Map<String, String> q) {
		Place st = net.resolve(arg(q, "URL_EZ_KEY_STATION")), dir = arg(q, "URL_EZ_KEY_LOCF_STID") != null
				? net.byNumber(arg(q, "URL_EZ_KEY_LOCF_STID")) : net.resolve(arg(q, "URL_EZ_KEY_LOCF_TRIPLEID"));
		String time = arg(q, "URL_EZ_KEY_TIME"), prod = arg(q, "URL_EZ_KEY_PRODF");
		if (st == null)
			return XML + "<JourneyList><Err code=\"2\" text=\"Unknown station\"/></JourneyList>";
		st = net.stop(st);
		int t = time == null || time.equals(cfg.get("URL_EZ_VAL_NOW")) ? Network.today() * 1440 + LocalTime.now().toSecondOfDay() / 60
				: minuteOf(arg(q, "URL_EZ_KEY_DATE"), time);
		Map<String, String> lines = new LinkedHashMap<>();
		for (Route r : st.routes)
			lines.put(r.name, r.name + " " + r.days);
		StringBuilder s = new StringBuilder(XML + "<JourneyList><HIMMessage header=\"Service at " + esc(st.name) + "\" lead=\""
				+ esc(String.join(", ", lines.values())) + "\" display=\"INFO\" global=\"1\"/>");
		List<Part> ds = net.departures(st, prod == null ? null : prod.substring(prod.indexOf(':') + 1), arg(q, "URL_EZ_KEY_TEXTF"),
				dir == null ? null : net.stop(dir), t, t + 1440);
		for (Part p : ds.subList(0, Math.min(10, ds.size()))) {
			int delay = Network.delay(p.r, p.start);
			String pl = Network.newPlatform(p.r, p.start, p.i);
			s.append("<Journey fpTime=\"").append(clock(p.dep)).append("\" fpDate=\"").append(dotted(p.dep / 1440)).append("\" delay=\"")
					.append(delay < 0 ? "cancel" : delay == 0 ? "0" : "+" + delay).append("\" platform=\"").append(esc(p.r.pl[p.i]))
					.append(pl == null ? "" : "\" newpl=\"" + esc(pl)).append("\" targetLoc=\"").append(esc(p.b.name)).append("\" depStation=\"")
					.append(esc(st.name)).append("\" prod=\"").append(esc(p.r.name)).append("\"/>");
		}
		return s.append("</JourneyList>").toString();
	}

	private static String wap(Map<String, String> q, String base) throws IOException {
		if (net.resolve(arg(q, "URL_WAP_KEY_BHF_START")) == null || net.resolve(arg(q, "URL_WAP_KEY_BHF_ZIEL")) == null)
			return "error=2\n";
		StringBuilder s = new StringBuilder(base + "/web?");
		for (String k : new String[] { "BHF_START", "BHF_ZIEL", "PROD", "TIME", "DATE" })
			if (arg(q, "URL_WAP_KEY_" + k) != null)
				s.append(cfg.get("URL_WAP_KEY_" + k)).append('=').append(URLEncoder.encode(arg(q, "URL_WAP_KEY_" + k), "UTF-8")).append('&');
		return "url=" + s.substring(0, s.length() - 1) + "\n";
	}

	// ---- map and tiles (2.12)

	private static String map(Map<String, String> q, String base) {
		int cx = Network.num(q.get("REQMapCenterX")), cy = Network.num(q.get("REQMapCenterY"));
		double scaling = Network.num(q.get("REQMapScaling"));
		int w = (int) Math.round(scaling / (111320 * Math.cos(Math.toRadians(cy / 1e6))) * 1e6), h = (int) Math.round(scaling / 110574 * 1e6);
		return "X1=" + (cx - w / 2) + "\nY1=" + (cy - h / 2) + "\nX2=" + (cx - w / 2 + w) + "\nY2=" + (cy - h / 2 + h) + "\nTileUrl=" + base
				+ "/tile?tiles=[TILENUMBER]\n";
	}

	/**
	 * One tile: the PNG; several ("3|4|25"): each as u32 LE length and PNG. The TileUrl has a '?',
	 * so the app POSTs the numbers: the JDK server refuses a raw '|' in the request line.
	 */
	private static byte[] tiles(String numbers) throws IOException {
		String[] n = numbers.split("\\|");
		byte[] tile = png(50, 50, 0xE8E4D8, true);
		if (n.length == 1)
			return tile;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < n.length; i++) {
			for (int k = 0; k < 4; k++)
				out.write(tile.length >> 8 * k);
			out.write(tile);
		}
		return out.toByteArray();
	}

	/** A flat colour image, with a light grid line at its top and left edge if grid. */
	private static byte[] png(int w, int h, int rgb, boolean grid) throws IOException {
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics g = im.getGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		if (grid) {
			g.drawLine(0, 0, w - 1, 0);
			g.drawLine(0, 0, 0, h - 1);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(im, "png", out);
		return out.toByteArray();
	}

	// ---- account (2.13), news (2.14), update JAD (2.15), language (2.16)

	/** The timetables ordered for the account (news.txt ACCOUNT lines), as XmlResponseHandler reads them. */
	private static String account(Map<String, String> q, String base) {
		StringBuilder s = new StringBuilder(XML + "<timetables>");
		for (String[] r : news)
			if (r[0].equals("ACCOUNT") && r[1].equals(arg(q, "URL_MYHAFAS_KEY_USERNAME")) && r[2].equals(arg(q, "URL_MYHAFAS_KEY_PASSWORD"))) {
				Place a = net.byNumber(r[3]), b = net.byNumber(r[4]);
				s.append("<relation from=\"").append(esc(a.name)).append("\" fromStation=\"").append(station(a)).append("\" to=\"")
						.append(esc(b.name)).append("\" toStation=\"").append(station(b)).append("\" url=\"").append(base).append("/poll/")
						.append(hexCode("j\n" + a.id + "\n" + b.id + "\n\n")).append("\" time=\"1m\"/>");
			}
		return s.append("</timetables>").toString();
	}

	/** LocationFilter.serialize form: id, type, x, y, one per line. */
	private static String station(Place p) {
		return esc(p.id) + "&#10;1&#10;" + p.x + "&#10;" + p.y;
	}

	/** /news the channel list, /news/<id> a feed, /news/icon/<id>.png and /news/img/<guid>.png images. */
	private static Object news(String path, String base) throws IOException {
		String[] p = path.split("/");
		for (String[] r : news)
			if (p.length == 4 && p[2].equals("icon") && r[0].equals("CHANNEL") && p[3].equals(r[1] + ".png"))
				return png(16, 16, Integer.parseInt(r[3], 16), false);
			else if (p.length == 4 && p[2].equals("img") && r[0].equals("ITEM") && p[3].equals(r[2] + ".png") && !r[5].equals("-"))
				return png(60, 40, Integer.parseInt(r[5], 16), false);
		StringBuilder s = new StringBuilder(XML + "<newschannels>");
		for (String[] r : news)
			if (p.length == 2 && r[0].equals("CHANNEL"))
				s.append("<newschannel id=\"").append(esc(r[1])).append("\" link=\"").append(base).append("/news/").append(r[1]).append("\" fixed=\"")
						.append(r[2].equals("yes")).append("\" icon=\"").append(base).append("/news/icon/").append(r[1]).append(".png\"/>");
			else if (p.length == 3 && r[0].equals("CHANNEL") && r[1].equals(p[2]))
				s = new StringBuilder(XML + "<rss version=\"2.0\"><channel><title>").append(esc(r[4])).append("</title><description>").append(esc(r[5]))
						.append("</description><image><url>").append(base).append("/news/icon/").append(r[1]).append(".png</url></image>");
		if (p.length == 2 || s.indexOf("<rss") < 0)
			return p.length == 2 ? s.append("</newschannels>").toString() : "";
		for (String[] r : news)
			if (r[0].equals("ITEM") && r[1].equals(p[2])) {
				s.append("<item><title>").append(esc(r[6])).append("</title><description>").append(esc(r[7])).append("</description><link>")
						.append(base).append("/news/").append(r[1]).append("</link><guid>").append(esc(r[2])).append("</guid><pubDate>").append(r[3])
						.append("</pubDate><category>").append(r[4]).append("</category>");
				if (!r[5].equals("-"))
					s.append("<enclosure url=\"").append(base).append("/news/img/").append(r[2]).append(".png\" type=\"image/png\"/>");
				s.append("</item>");
			}
		return s.append("</channel></rss>").toString();
	}

	private static String jad() throws IOException {
		StringBuilder s = new StringBuilder();
		for (String l : Files.readAllLines(root.resolve("Talnolor.jad"), StandardCharsets.UTF_8))
			s.append(l.startsWith("MIDlet-Version:") && System.getProperty("standin.version") != null
					? "MIDlet-Version: " + System.getProperty("standin.version") : l).append('\n');
		return s.toString();
	}

	/**
	 * The bundled strings table for every language of the config (no translations), with its
	 * INT_LANG and its name (LANG_NAME_<code>) as the current language shown in Settings.
	 */
	private static String lang(String code) throws IOException {
		if (!("," + cfg.get("LANGS").replace(" ", "") + ",").contains("," + code + ","))
			return "";
		StringBuilder s = new StringBuilder();
		for (String l : Files.readAllLines(root.resolve("src/main/resources/strings"), StandardCharsets.UTF_8))
			s.append(l.startsWith("INT_LANG=") ? "INT_LANG=" + code : l.startsWith("CNF_LANG_CURRENT=") ? "CNF_LANG_CURRENT=" + cfg.get("LANG_NAME_" + code) : l)
					.append('\n');
		return s.toString();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}

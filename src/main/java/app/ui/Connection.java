package app.ui;

/**
 * One trip of a binary timetable, read on demand through its ResourceReader. Connection2 extends
 * it and also serves stored rows (source == null).
 *
 * Trip record layout. All values little-endian, all offsets absolute
 * from byte 0 of the unpacked data. u16/i32 = unsigned 16 / signed 32 bit.
 * "str" = u16 s: NUL-terminated bytes at i32@0x24 + s, UTF-8 when the charset string at E+32
 * reads "UTF-8", otherwise Latin-1; s = 0 must hold "---", and "---" means "none".
 * Times are hhmm = h*100+m from midnight of the trip's travel day, >= 2400 after midnight.
 *
 * Header fields used here:
 *   0x1E u16 N = number of trips (and of message-table branches)
 *   0x20 i32 TRIPS   0x24 i32 string base   0x28 u16 valid-from day (day 0 of the day bits)
 *   0x36 i32 PARTS   0x3A i32 STATIONS      0x3E i32 0
 *   0x46 i32 E: E+0 i32 L = 36, E+12 i32 V (realtime block, 0 = none),
 *        E+20 i32 T (message table, u16@T = 0), E+30 u16 walk-only trip index (0xFFFF = none)
 *
 * TRIPS: N records of 20 bytes, trip i at TRIPS+20*i, sorted by departure hhmm (< 2400).
 *   +0  u16 departure hhmm of part 0, a copy of that part's +0 (the sort key; not read here)
 *   +2  u16 first part index F      +4  u16 part count (>= 1)
 *   +6  u16 number of changes       +8  u16 total travel time as hhmm
 *   +10 str service-days text       +12 str product summary
 *   +14 str route key "<checksum>_<version>", must contain '_'
 *   +16 i32 service-day record: u16 B, then B bytes. Day d (0 = valid-from) runs iff
 *       0 <= d < 8*B and (byte[d>>3] >> (d&7)) & 1 (LSB first). Records may be shared.
 *
 * PARTS: records of 28 bytes, part p of a trip at PARTS+28*(F+p).
 *   +0  u16 departure hhmm          +2  u16 departure station index
 *   +4  u16 arrival hhmm            +6  u16 arrival station index
 *   +8  u16 kind: 1 walk, 2 vehicle, 3 transfer, 4 transfer without times
 *   +10 str line name ("---" for kinds 1, 3, 4)   +12 str direction
 *   +14 str departure platform      +16 str arrival platform
 *   +18 str product class code ("productpics" key)
 *   +20 u16 walk minutes, 0xFFFF = unknown        +22 u16 0
 *   +24 i32 note list, 0 = none: u16 n, then n str; each note begins with a 3-character code
 *
 * STATIONS: records of 14 bytes, station k at STATIONS+14*k.
 *   +0 str name   +2 i32 station number   +6 i32 X (longitude, microdegrees)   +10 i32 Y
 *
 * Realtime block V (optional): V+0 u16 1, V+2 u16 N, V+4/V+6/V+8 u16 0, V+10 N x i32 R
 * (record of trip i, 0 = none). Record R:
 *   +0 u16 status: 0 ok, 1 delayed, 2 cancelled   +2 u16 delay minutes, 0xFFFF = unknown
 *   +4 u16 part carrying the status icon, 0xFFFF = none
 *   +6 u16 special: 0, 256 has an alternative, 512 is the alternative
 *   +8 per part p, 8 bytes at R+8+8*p: u16 realtime departure hhmm (0xFFFF = none),
 *      u16 realtime arrival hhmm (0xFFFF = none), str realtime departure platform,
 *      str realtime arrival platform
 *
 * Message table T: u16@T+2+2*i = first node of trip i relative to T (0 = none); node n:
 *   +0 str icon key ("map"), +2 u16 part (0xFFFF = whole trip), +4 u16 flags (bit 0: no line
 *   name prefix; flags&3 != 0: global), +6/+8 u16 0, +10 str key of a global message,
 *   +12 str title, +14 str text, +16 u16 next node of the trip relative to T (0 = end).
 *
 * The walk-only trip named at E+30 is a one-part kind-1 trip with B = 0, carrying the departure
 * of the first listed trip.
 */
public class Connection {
	ResourceReader source;
	/** The travel day (a Localizer day number); valid-from until IndexLoader sets it. */
	int type;
	/** [0] the footpath route at the start, [1] the one at the end. */
	RouteDataParser[] footpathRoutes;

	private int number;
	private int trip;
	private int parts;

	public Connection() {
	}

	public Connection(ResourceReader r, int i) {
		source = r;
		number = i;
		trip = r.readInt32(0x20) + 20 * i;
		parts = r.readInt32(0x36) + 28 * r.readUInt16(trip + 2);
		type = r.readUInt16(0x28);
	}

	private String text(int offset) {
		return source.readString(source.readUInt16(offset));
	}

	private int part(int p) {
		return parts + 28 * p;
	}

	private int station(int p, boolean dep) {
		return source.readInt32(0x3A) + 14 * source.readUInt16(part(p) + (dep ? 2 : 6));
	}

	private int noteList(int p) {
		return source.readInt32(part(p) + 24);
	}

	/** The realtime record of this trip, or 0. */
	private int realtime() {
		int v = source.indexOffset;
		return v == 0 ? 0 : source.readInt32(v + 10 + 4 * number);
	}

	private static int orNone(int value) {
		return value == 0xFFFF ? -1 : value;
	}

	private RouteDataParser route(int p) {
		return footpathRoutes == null ? null : footpathRoutes[p == 0 ? 0 : 1];
	}

	public String getLabel() {
		return text(trip + 10);
	}

	public int getDuration(int p) {
		return source.readUInt16(part(p));
	}

	public int getKind(int p) {
		return source.readUInt16(part(p) + 8);
	}

	public String getSectionTitle(int p) {
		return text(part(p) + 12);
	}

	public int getItemCount(int p) {
		int l = noteList(p);
		return l == 0 ? 0 : source.readUInt16(l);
	}

	public String getItem(int p, int j) {
		return text(noteList(p) + 2 + 2 * j);
	}

	public String getInfo(int p) {
		return text(part(p) + 14);
	}

	public String getTitle(int p) {
		return text(station(p, true));
	}

	public String getSubtitle(int p) {
		return text(station(p, false));
	}

	public String getNote(int p, boolean dep) {
		return text(realtime() + 8 + 8 * p + (dep ? 4 : 6));
	}

	public int getPartCount() {
		return source.readUInt16(trip + 4);
	}

	public boolean hasDetails() {
		return realtime() != 0;
	}

	public int getStatus() {
		int r = realtime();
		if (r == 0)
			return -1;
		if (source.readUInt16(r) == 2)
			return -2;
		return orNone(source.readUInt16(r + 2));
	}

	public int getStatusCode() {
		int r = realtime();
		return r == 0 ? 0 : source.readUInt16(r);
	}

	/**
	 * The message chain of this trip: 0 gives the first node, a node gives the next one. Nodes
	 * are absolute offsets; 0 ends the chain.
	 */
	public int getNextIndex(int h) {
		int t = source.getTableOffset();
		if (t == 0)
			return 0;
		int n = source.readUInt16(h == 0 ? t + 2 + 2 * number : h + 16);
		return n == 0 ? 0 : t + n;
	}

	/** The line name. Not final: Connection2 answers it for stored rows. */
	public String getLegTitle(int p) {
		return text(part(p) + 10);
	}

	// A part is a section of two stops, its departure (0) and arrival (1) station, forming one
	// entry.

	public int getStopCount(int p) {
		return 2;
	}

	public int[] getStopIndexes(int p, int entry) {
		return new int[] { 0, 1 };
	}

	public int getEntryCount(int p) {
		return 1;
	}

	public String getStopName(int p, int i) {
		return i == 0 ? getTitle(p) : getSubtitle(p);
	}

	public String getStopArrival(int p, int i) {
		return i == 0 ? "" : Localizer.formatHhmm(getArrivalTime(p));
	}

	public String getStopDeparture(int p, int i) {
		return i == 0 ? Localizer.formatHhmm(getDuration(p)) : "";
	}

	public int getStopX(int p, int i) {
		return (i == 0 ? getStartCoords(p) : getEndCoords(p))[0];
	}

	public int getStopY(int p, int i) {
		return (i == 0 ? getStartCoords(p) : getEndCoords(p))[1];
	}

	public String getFormattedTime(int p) {
		return Localizer.formatHhmm(getDuration(p));
	}

	public String getFormattedDate(int p) {
		return Localizer.formatDate(Localizer.makeDateTime(type, getDuration(p)));
	}

	/** A raw time "DD.MM.YYYY HH:MM" gives "HH:MM". */
	public static String formatTime(String raw) {
		return raw.substring(raw.indexOf(' ') + 1);
	}

	/** A raw time "DD.MM.YYYY HH:MM" gives "DD.MM.YYYY"; without a date it gives "". */
	public static String formatDate(String raw) {
		int i = raw.indexOf(' ');
		return i < 0 ? "" : raw.substring(0, i);
	}

	/** The cache stamp of Connection2: the travel day, which IndexLoader changes. */
	public final int getVersion() {
		return type;
	}

	public final boolean isActiveAt(int d) {
		int r = source.readInt32(trip + 16);
		return d >= 0 && d < 8 * source.readUInt16(r)
				&& ((source.data[r + 2 + (d >> 3)] >> (d & 7)) & 1) != 0;
	}

	public final int getDate() {
		return type;
	}

	public final void setBaseTime(int day) {
		type = day;
	}

	public final int getArrivalTime(int p) {
		return source.readUInt16(part(p) + 4);
	}

	public final String getArrivalInfo(int p) {
		return text(part(p) + 16);
	}

	/** The realtime departure or arrival as hhmm, -1 if none. */
	public final int getRealtimeTime(int p, boolean dep) {
		return orNone(source.readUInt16(realtime() + 8 + 8 * p + (dep ? 0 : 2)));
	}

	public final int getDelayIndex() {
		return orNone(source.readUInt16(realtime() + 4));
	}

	public final int getWalkMinutes(int p) {
		return orNone(source.readUInt16(part(p) + 20));
	}

	public final int getChangeCount() {
		return source.readUInt16(trip + 6);
	}

	public final int getTotalDuration() {
		return source.readUInt16(trip + 8);
	}

	public final String getProducts() {
		return text(trip + 12);
	}

	public final int getSpecialCode() {
		return source.readUInt16(realtime() + 6);
	}

	public final boolean isPlatformChanged() {
		for (int p = 0; p < getPartCount(); p++) {
			if (!getNote(p, true).equals("---") || !getNote(p, false).equals("---"))
				return true;
		}
		return false;
	}

	public final String getIconCode(int p) {
		return text(part(p) + 18);
	}

	public final int getDepartureStopIndex(int p) {
		return source.readInt32(station(p, true) + 2);
	}

	public final int getArrivalStopIndex(int p) {
		return source.readInt32(station(p, false) + 2);
	}

	/** The start id of the data, or null for stored rows. */
	public final String getOriginId() {
		return source == null ? null : text(0x04);
	}

	public final String getRouteKey() {
		return text(trip + 14);
	}

	public final int getStepCount(int p) {
		RouteDataParser r = route(p);
		return r == null ? 0 : r.segments.size();
	}

	public final int getPointCount(int p) {
		RouteDataParser r = route(p);
		return r == null || r.coordinates == null ? 0 : r.coordinates.size();
	}

	public final int[] getPoint(int p, int i) {
		return route(p).getCoordinate(i);
	}

	public final int getFirstSegment(int p, int row) {
		return Integer.parseInt(route(p).getSegmentField(row, 3));
	}

	public final int getLastSegment(int p, int row) {
		return Integer.parseInt(route(p).getSegmentField(row, 4));
	}

	public final int[] getStartCoords(int p) {
		int s = station(p, true);
		return new int[] { source.readInt32(s + 6), source.readInt32(s + 10) };
	}

	public final int[] getEndCoords(int p) {
		int s = station(p, false);
		return new int[] { source.readInt32(s + 6), source.readInt32(s + 10) };
	}
}

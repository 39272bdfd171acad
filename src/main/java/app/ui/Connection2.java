/*
 * Supplies connection details from one of two origins. When built over a ResourceReader, the
 * getters defer to Connection. When built from explicit values, the getters see no source and
 * return the stored fields as a single-part connection. Stop data of the first and last part can
 * be replaced by the two StopSection slots whatever the origin. Loaded intermediate stops are
 * cached per part together with the getVersion() value current when the cache was created. Once
 * that version changes, isLegLoaded drops the cache, so setLegStops has to be called again.
 */
package app.ui;

import java.util.Vector;

public final class Connection2 extends Connection {
	private String title, subtitle;
	private String rawTime;
	private int duration;
	private String info, note;
	/**
	 * Read only without a source. getStatusCode maps it: -2 gives 2, any positive value gives 1,
	 * and the default -1, zero or other negatives give 0.
	 */
	private int status = -1;
	private String label;

	/**
	 * Without a source, holds String arrays of title, value and note, addressed 1-based by
	 * getExtraTitle, getExtraValue and getExtraNote.
	 */
	Vector extras;
	private String items[];
	/**
	 * Slot 0 replaces the stop data of part 0 and slot 1 that of the last part; a null slot, or no
	 * array at all, leaves that part to Connection.
	 */
	StopSection sections[];
	
	/**
	 * Loaded stops per part, created with one slot per part on the first setLegStops call.
	 * minIndexes and maxIndexes, when set, bound the usable range for each part.
	 */
	Vector legStops[];
	int minIndexes[];
	int maxIndexes[];
	/**
	 * getVersion() value seen when legStops was created; clearCache sets it to -1.
	 */
	private int cacheStamp;
	
	public Connection2(ResourceReader src, int index) {
		super(src, index);
	}

	/**
	 * Each argument is kept in the field of the same name; talnolorCtx is not kept.
	 */
	public Connection2(String title, String subtitle, String rawTime, String info, int type, int duration, String note, int status, String talnolorCtx, String label, String[] items) {
		this.title = title;
		this.subtitle = subtitle;
		this.rawTime = rawTime;
		this.info = info;
		this.type = type;
		this.duration = duration;
		this.note = note;
		this.status = status;
		this.label = label;
		this.items = items;
	}

	/**
	 * Every source == null branch below answers from the fields set by the value constructor and
	 * ignores the index; otherwise the call goes to Connection.
	 */
	public final String getLabel() {
		if (source == null)
			return label;
		
		return super.getLabel();
	}

	public final int getDuration(int index) {
		if (source == null)
			return duration;
		
		return super.getDuration(index);
	}

	public final int getKind(int index) {
		// A value-built connection always reports kind 2, so getMinIndex, getMaxIndex and
		// isComplete treat its part as needing loaded leg stops.
		if (source == null)
			return 2;
		
		return super.getKind(index);
	}

	/**
	 * Without a source, the single section is titled with the subtitle.
	 */
	public final String getSectionTitle(int index) {
		if (source == null)
			return getSubtitle(0);
		
		return super.getSectionTitle(index);
	}

	public final int getItemCount(int index) {
		if (source == null) {
			return items == null ? 0 : items.length;
		}

		return super.getItemCount(index);
	}

	public final int getStopCount(int index) {
		// Part 0 is served from sections[0] and the last part from sections[1], but the second
		// branch applies only when the first did not. With one part, a non-null sections[0]
		// therefore wins. With four parts, index 3 reads sections[1], and indexes 1 and 2 go to
		// Connection.
		if (sections != null && index == 0 && sections[0] != null) {
			
				return sections[0].stops.size();
		} else if (sections != null && index == getPartCount() - 1 && sections[1] != null) {
			
				return sections[1].stops.size();
		}
		
		return super.getStopCount(index);
	}

	public final int[] getStopIndexes(int part, int entry) {
		if (part == 0 && sections != null && sections[0] != null)
			return sections[0].getStopIndexes(entry);
		else if (part == getPartCount() - 1 && sections != null && sections[1] != null)
			return sections[1].getStopIndexes(entry);
		
		return super.getStopIndexes(part, entry);
	}

	public final int getEntryCount(int index) {
		if (sections != null && index == 0 && sections[0] != null)
			return sections[0].entries.size();
		else if (sections != null && index == getPartCount() - 1 && sections[1] != null)
			return sections[1].entries.size();
		
		return super.getEntryCount(index);
	}

	public final String getStopName(int index, int i) {
		if (index == 0 && sections != null && sections[0] != null)
			return sections[0].getValue(i, 0);
		else if (index == getPartCount() - 1 && sections != null && sections[1] != null)
			return sections[1].getValue(i, 0);
		
		return super.getStopName(index, i);
	}

	public final int getStopX(int index, int i) {
		if (index == 0 && sections != null && sections[0] != null) {
			// Column 3 of entry i is parsed as the x value, and a non-numeric value throws
			// NumberFormatException to the caller. The sibling getters use column 4 for y, column
			// 0 for names, 1 for arrivals and 2 for departures.
			return Integer.parseInt(sections[0].getValue(i, 3));
		} else if (index == getPartCount() - 1 && sections != null && sections[1] != null) {
			return Integer.parseInt(sections[1].getValue(i, 3));
		}

		return super.getStopX(index, i);
	}

	public final int getStopY(int index, int i) {
		if (index == 0 && sections != null && sections[0] != null) {
			return Integer.parseInt(sections[0].getValue(i, 4));
		} else if (index == getPartCount() - 1 && sections != null && sections[1] != null) {
			return Integer.parseInt(sections[1].getValue(i, 4));
		}

		return super.getStopY(index, i);
	}

	public final String getStopArrival(int index, int i) {
		if (index == 0 && sections != null && sections[0] != null)
			return sections[0].getValue(i, 1);
		else if (index == getPartCount() - 1 && sections != null && sections[1] != null)
			return sections[1].getValue(i, 1);
		
		return super.getStopArrival(index, i);
	}

	public final String getStopDeparture(int index, int i) {
		if (index == 0 && sections != null && sections[0] != null)
			return sections[0].getValue(i, 2);
		else if (index == getPartCount() - 1 && sections != null && sections[1] != null)
			return sections[1].getValue(i, 2);
		
		return super.getStopDeparture(index, i);
	}

	public final String getItem(int index, int itemIndex) {
		// Indexes items directly, so a null array or an out-of-range itemIndex throws.
		if (source == null)
			return items[itemIndex];

		return super.getItem(index, itemIndex);
	}

	public final String getInfo(int index) {
		if (source == null)
			return info;

		return super.getInfo(index);
	}

	public final String getTitle(int index) {
		if (source == null)
			return title;
		
		return super.getTitle(index);
	}

	public final String getSubtitle(int index) {
		if (source == null)
			return subtitle;
		
		return super.getSubtitle(index);
	}

	public final String getLegTitle(int index) {
		if (source == null)
			return rawTime;
		
		return super.getLegTitle(index);
	}

	public final String getFormattedTime(int index) {
		// Time and date are both derived from the same rawTime string through the Connection
		// helpers.
		if (source == null)
			return Connection.formatTime(rawTime);
		
		return super.getFormattedTime(index);
	}

	public final String getFormattedDate(int index) {
		if (source == null)
			return Connection.formatDate(rawTime);
		
		return super.getFormattedDate(index);
	}

	public final int getPartCount() {
		// A value-built connection has one part, so that part is both the first and the last for
		// the section overrides.
		if (source == null)
			return 1;
		
		return super.getPartCount();
	}

	public final boolean hasDetails() {
		if (source == null)
			return true;
		
		return super.hasDetails();
	}

	public final int getStatus() {
		if (source == null)
			return status;
		
		return super.getStatus();
	}

	public final int getStatusCode() {
		if (source == null) {
			if (status == -2)
				return 2;
			else if (status > 0)
				return 1;
			else
				return 0;
		}
		
		return super.getStatusCode();
	}

	public final String getNote(int index, boolean dep) {
		if (source == null)
			return note;
		
		return super.getNote(index, dep);
	}

	public final int getNextIndex(int index) {
		// Without a source, the index steps through 1..extras.size() and then wraps to 0. With
		// three extras the sequence is 0, 1, 2, 3, 0; with no extras the result is always 0.
		if (source == null)
			return extras == null || extras.size() == 0 || index == extras.size() ? 0 : index + 1;
		
		return super.getNextIndex(index);
	}

	public final void setLegStops(Vector legStops, int index) {
		// Only the first call after a clear allocates. It sizes the array from the part count at
		// that moment and stamps the version; later calls reuse the array, so index must stay
		// below that count.
		if (this.legStops == null) {
			cacheStamp = getVersion();
			this.legStops = new Vector[getPartCount()];
		}
		
		this.legStops[index] = legStops;
	}

	public final int getMinIndex(int index) {
		// -1 signals a kind-2 part whose stops are not loaded. Otherwise the lower bound defaults
		// to 0 when no minIndexes are set.
		if (getKind(index) == 2 && !isLegLoaded(index))
			// leg not loaded
			return -1;
		
		return minIndexes == null ? 0 : minIndexes[index];
	}

	public final int getMaxIndex(int index) {
		if (getKind(index) == 2 && !isLegLoaded(index))
			// leg not loaded
			return -1;
		
		// Without maxIndexes, the bound is the last loaded stop of this part; five stored stops
		// give 4.
		return maxIndexes == null ? legStops[index].size() - 1 : maxIndexes[index];
	}

	public final Vector getLegStopsAt(int i) {
		return legStops[i];
	}

	public final boolean isComplete() {
		// False until some leg has been stored. After that, every kind-2 part must be loaded, and
		// a stale version makes the first kind-2 check clear the cache and return false.
		if (legStops == null)
			return false;
		
		for (int i = 0; i < legStops.length; i++) {
			if (getKind(i) == 2 && !isLegLoaded(i))
				return false;
		}
		
		return true;
	}

	public final boolean isLegLoaded(int index) {
		// A changed version means the cached stops are stale: everything is cleared and false is
		// returned, so callers must store the legs again through setLegStops.
		if (cacheStamp != getVersion()) {
			clearCache();
			return false;
		}
		
		return legStops == null || legStops[index] == null ? false : true;
	}

	/**
	 * Clears the cache of cached intermediate stops.
	 */
	public final void clearCache() {
		legStops = null;
		minIndexes = null;
		maxIndexes = null;
		cacheStamp = -1;
	}

	public final String getExtraTitle(int index) {
		// Without a source, extras are 1-based (index 1 is element 0) and each entry holds title,
		// value and note. With a source, the index goes straight to the reader.
		if (source == null)
			return ((String[])extras.elementAt(index - 1))[0];
		
		return super.source.readValueAt(index);
	}

	public final String getExtraValue(int index) {
		if (source == null)
			return ((String[])extras.elementAt(index - 1))[1];
		
		return source.readTextAt(index);
	}

	public final String getExtraNote(int index) {
		if (source == null)
			return ((String[])extras.elementAt(index - 1))[2];

		return source.readNameAt(index);
	}
}

/*
 * Reads a table of connection entries and a day range validFrom..validTo from a ResourceReader at
 * fixed offsets, then answers calendar questions over them: the earliest and latest active
 * date-time, the nearest active slot before or after a position, and the list of entries active
 * from a given position onward. findSlot turns a time of day into an entry index. findBefore,
 * findAfter and update all start from that index and wrap over to the previous or next day. update
 * records the position in lastUpdate, which getStart copies, and rebuilds segments and
 * currentIndex. The methods that use findSlot are synchronized on the instance.
 */
package app.ui;

public final class IndexLoader {
	Connection[] segments;
	int currentIndex = -1;
	
	private int validFrom;
	private int validTo;

	int count;
	private CalendarTime lastUpdate;

	private Connection[] entries;
	
	Connection current = null;
	
	public IndexLoader(ResourceReader r) {
		validFrom = r.readUInt16(0x28);
		validTo = r.readUInt16(0x2A);

		// The entry count comes from the header, and one Connection2 is built for each index
		// 0..count-1.
		count = r.readUInt16(0x1E);
		entries = new Connection[count];
		for (int i = 0; i < count; i++) {
			entries[i] = new Connection2(r, i);
		}
		
		int offset, walkOnlyIndex = -1;
		// An offset of 0 at 0x46 means the block is absent; the block is read only when the int32
		// stored at that offset is at least 0x20.
		if ((offset = r.readInt32(0x46)) != 0 && r.readInt32(offset) >= 0x20) {
			// 0xffff in that slot means no index and is mapped to -1, so current stays null.
			if ((walkOnlyIndex = r.readUInt16(offset + 0x1e)) == 0xffff) {
				walkOnlyIndex = -1;
			}
		}
		
		if (walkOnlyIndex != -1) {
			current = entries[walkOnlyIndex];
		}
	}

	public final CalendarTime getStart() {
		if (lastUpdate == null) {
			return null;
		}
		return new CalendarTime(lastUpdate);
	}
	
	public final CalendarTime getEarliest() {
		long earliestMillis = 0;

		// For each entry the first active day offset is found, and the minimum date-time over all
		// entries is kept; with no entries the result has millis 0.
		for (int i = 0; i < entries.length; i++) {
			int dayOffset = 0;
			// Stops at the first active day offset. If none is active, it stops at validTo -
			// validFrom.
			while (!entries[i].isActiveAt(dayOffset) && dayOffset < validTo - validFrom) {
				dayOffset++;
			}
			
			// Example: with validFrom 100, validTo 103 and an entry first active at offset 2, the
			// date is built for day 102 at that entry's getDuration(0) time of day.
			CalendarTime time = Localizer.makeDateTime(dayOffset + validFrom, entries[i].getDuration(0));
			// earliestMillis 0 means no value yet.
			if (earliestMillis == 0 || time.getMillis() < earliestMillis) {
				earliestMillis = time.getMillis();
			}
		}

		CalendarTime pos = new CalendarTime();
		pos.setMillis(earliestMillis);

		return pos;
	}
	
	public final CalendarTime getLatest() {
		long latestMillis = 0;

		for (int i = 0; i < entries.length; i++) {
			// Scans downward from the last day of the range; if no day is active the loop stops at
			// offset 0, which is validFrom.
			int dayOffset = validTo - validFrom;
			while (!entries[i].isActiveAt(dayOffset) && dayOffset != 0) {
				dayOffset--;
			}

			CalendarTime time = Localizer.makeDateTime(dayOffset + validFrom, entries[i].getDuration(0));
			// Starting from 0 makes this a plain maximum; with no entries the result has millis 0.
			if (time.getMillis() > latestMillis) {
				latestMillis = time.getMillis();
			}
		}

		CalendarTime pos = new CalendarTime();
		pos.setMillis(latestMillis);

		return pos;
	}

	public final int getMaxLevel() {
		int level = 0;

		// Only entries with details count, and level only rises: status below 5 gives 1, status 5
		// or more or statusCode 1 gives 2, statusCode 2 gives 3; 0 if no entry has details.
		for (int i = 0; i < entries.length; i++) {
			if (entries[i].hasDetails()) {
				if (entries[i].getStatus() < 5 && level < 1) {
					level = 1;
				}
				if (entries[i].getStatus() >= 5 && level < 2) {
					level = 2;
				}
				if (entries[i].getStatusCode() == 1 && level < 2) {
					level = 2;
				}
				if (entries[i].getStatusCode() == 2 && level < 3) {
					level = 3;
				}
			}
		}

		return level;
	}
	
	/**
	 * Returns the first entry whose duration(0) is at least time. If none qualifies it
	 * returns count, which callers treat as the next day.
	 */
	private synchronized int findSlot(int time) {
		int slot = -1, i;

		for (i = 0; slot == -1 && i < count; i++) {
			if (entries[i].getDuration(0) >= time) {
				slot = i;
			}
		}

		if (slot == -1) {
			// After a full loop with no match, i equals count.
			slot = i;
		}
		
		return slot;
	}
	
	/**
	 * Find the Day / Time slot before a given Position
	 */
	public final synchronized CalendarTime findBefore(CalendarTime pos) {
		int baseDay = Localizer.dayNumber(pos);
		int time = Localizer.hhmmOf(pos);
		int idx = findSlot(time);

		int day = baseDay;

		// When no slot lies at or after the time, the search starts at index 0 of the next day, so
		// the first step back lands on the last entry of the original day.
		if (idx == entries.length) {
			idx = 0;
			day++;
		}

		// Walks back at most one full cycle of entries. Example with 3 entries, idx 1 and day 10:
		// it checks entry 0 on day 10, then entry 2 on day 9, then entry 1 on day 9, and returns
		// null if none is active.
		for (int i = 0; i < entries.length; i++) {
			idx--;
			if (idx < 0) {
				idx = entries.length - 1;
				day--;
			}

			if (entries[idx].isActiveAt(day - validFrom)) {
				return Localizer.makeDateTime(day, entries[idx].getDuration(0));
			}
		}

		return null;
	}

	public final synchronized CalendarTime findAfter(CalendarTime pos) {
		int baseDay = Localizer.dayNumber(pos);
		int time = Localizer.hhmmOf(pos);
		int idx = findSlot(time);

		int day = baseDay;

		if (idx == entries.length) {
			idx = 0;
			day++;
		}

		for (int i = 0; i < entries.length; i++) {
			// Activity is checked at offset day - validFrom + 1, while the result is built for day
			// itself and moved one minute (60000 ms) later.
			if (entries[idx].isActiveAt(day - validFrom + 1)) {
				CalendarTime result = Localizer.makeDateTime(day, entries[idx].getDuration(0));
				result.setMillis(result.getMillis() + 60000);
				return result;
			}

			idx++;
			if (idx > entries.length - 1) {
				idx = 0;
				day++;
			}
		}

		return null;
	}

	public final synchronized boolean update(CalendarTime pos) {
		lastUpdate = pos;

		int baseDay = Localizer.dayNumber(lastUpdate);
		int time = Localizer.hhmmOf(lastUpdate);

		int startidx = findSlot(time);

		// vec is entries rotated to begin at startidx. Entries before it go to the end with
		// baseDay + 1. Example: count 4, startidx 3 gives e3 on baseDay, then e0, e1, e2 on
		// baseDay + 1. When startidx equals count, every entry gets baseDay + 1. setBaseTime
		// changes the shared entry objects themselves.
		Connection[] vec = new Connection[count];
		for (int i = 0; i < count; i++) {
			if (startidx + i < count) {
				vec[i] = entries[startidx + i];
				vec[i].setBaseTime(baseDay);
			} else {
				vec[i] = entries[startidx + i - count];
				vec[i].setBaseTime(baseDay + 1);
			}
		}

		Connection[] oldSegments = segments;
		int oldCount = currentIndex;

		// Only the active entries are copied, in rotated order, and currentIndex ends as their
		// number.
		segments = new Connection[count + 1];
		currentIndex = 0;

		for (int i = 0; i < count; i++) {
			if (vec[i].isActiveAt(vec[i].getDate() - validFrom)) {
				segments[currentIndex] = vec[i];
				currentIndex++;
			}
		}

		boolean retval = false;

		// Reports a change when the count differs or any slot holds a different object. On the
		// first call oldCount is -1, so the result is true.
		if (oldCount != currentIndex) {
			retval = true;
		} else {
			for (int i = 0; i < oldCount; i++) {
				if (oldSegments[i] != segments[i]) {
					retval = true;
				}
			}
		}

		return retval;
	}
}

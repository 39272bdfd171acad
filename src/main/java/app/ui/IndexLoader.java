package app.ui;

/**
 * Holds every Connection read from the resource. update keeps the active ones, starting at a given
 * time.
 */
public final class IndexLoader {
	Connection[] segments;
	int currentIndex = -1;
	
	private int rangeStart;
	private int rangeEnd;

	int count;
	private CalendarTime lastUpdate;

	private Connection[] entries;
	
	Connection current = null;
	
	public IndexLoader(ResourceReader r) {
		rangeStart = r.readUInt16(0x28);
		rangeEnd = r.readUInt16(0x2A);

		count = r.readUInt16(0x1E);
		entries = new Connection[count];
		for (int i = 0; i < count; i++) {
			entries[i] = new Connection2(r, i);
		}
		
		int offset, what = -1;
		// The block at the offset in 0x46 is read only if that offset is nonzero and its first int
		// is at least 0x20. A value of 0xffff at +0x1e means no current entry.
		if ((offset = r.readInt32(0x46)) != 0 && r.readInt32(offset) >= 0x20) {
			if ((what = r.readUInt16(offset + 0x1e)) == 0xffff) {
				what = -1;
			}
		}
		
		if (what != -1) {
			current = entries[what];
		}
	}

	public final CalendarTime getStart() {
		if (lastUpdate == null) {
			return null;
		}
		return new CalendarTime(lastUpdate);
	}
	
	public final CalendarTime getEarliest() {
		long lrtn = 0;

		for (int i = 0; i < entries.length; i++) {
			int idxtime = 0;
			// Stops at the first active day offset. If none is active, it stops at rangeEnd -
			// rangeStart.
			while (!entries[i].isActiveAt(idxtime) && idxtime < rangeEnd - rangeStart) {
				idxtime++;
			}
			
			CalendarTime newPos = Localizer.makeDateTime(idxtime + rangeStart, entries[i].getDuration(0));
			// lrtn 0 means no value yet.
			if (lrtn == 0 || newPos.getMillis() < lrtn) {
				lrtn = newPos.getMillis();
			}
		}

		CalendarTime pos = new CalendarTime();
		pos.setMillis(lrtn);

		return pos;
	}
	
	public final CalendarTime getLatest() {
		long lrtn = 0;

		for (int i = 0; i < entries.length; i++) {
			int idxtime = rangeEnd - rangeStart;
			while (!entries[i].isActiveAt(idxtime) && idxtime != 0) {
				idxtime--;
			}

			CalendarTime newPos = Localizer.makeDateTime(idxtime + rangeStart, entries[i].getDuration(0));
			if (newPos.getMillis() > lrtn) {
				lrtn = newPos.getMillis();
			}
		}

		CalendarTime pos = new CalendarTime();
		pos.setMillis(lrtn);

		return pos;
	}

	/**
	 * Takes the maximum over entries with details. Status < 5 gives 1, status >= 5 or code 1 gives
	 * 2, and code 2 gives 3.
	 */
	public final int getMaxLevel() {
		int lrtn = 0;

		for (int i = 0; i < entries.length; i++) {
			if (entries[i].hasDetails()) {
				if (entries[i].getStatus() < 5 && lrtn < 1) {
					lrtn = 1;
				}
				if (entries[i].getStatus() >= 5 && lrtn < 2) {
					lrtn = 2;
				}
				if (entries[i].getStatusCode() == 1 && lrtn < 2) {
					lrtn = 2;
				}
				if (entries[i].getStatusCode() == 2 && lrtn < 3) {
					lrtn = 3;
				}
			}
		}

		return lrtn;
	}
	
	/**
	 * Returns the first entry whose duration(0) is at least searchday. If none qualifies it
	 * returns count, which callers treat as the next day.
	 */
	private synchronized int findSlot(int searchday) {
		int lrtn = -1, i;

		for (i = 0; lrtn == -1 && i < count; i++) {
			if (entries[i].getDuration(0) >= searchday) {
				lrtn = i;
			}
		}

		if (lrtn == -1) {
			lrtn = i;
		}
		
		return lrtn;
	}
	
	/**
	 * Find the Day / Time slot before a given Position
	 */
	public final synchronized CalendarTime findBefore(CalendarTime pos) {
		int basetime = Localizer.dayNumber(pos);
		int time = Localizer.hhmmOf(pos);
		int idx = findSlot(time);

		int basetime_small = basetime;

		if (idx == entries.length) {
			idx = 0;
			basetime_small++;
		}

		for (int i = 0; i < entries.length; i++) {
			idx--;
			if (idx < 0) {
				idx = entries.length - 1;
				basetime_small--;
			}

			if (entries[idx].isActiveAt(basetime_small - rangeStart)) {
				return Localizer.makeDateTime(basetime_small, entries[idx].getDuration(0));
			}
		}

		return null;
	}

	public final synchronized CalendarTime findAfter(CalendarTime pos) {
		int basetime = Localizer.dayNumber(pos);
		int time = Localizer.hhmmOf(pos);
		int idx = findSlot(time);

		int basetime_small = basetime;

		if (idx == entries.length) {
			idx = 0;
			basetime_small++;
		}

		for (int i = 0; i < entries.length; i++) {
			// Checks offset + 1 here, unlike findBefore, and the result is one minute later.
			if (entries[idx].isActiveAt(basetime_small - rangeStart + 1)) {
				CalendarTime lrtn = Localizer.makeDateTime(basetime_small, entries[idx].getDuration(0));
				lrtn.setMillis(lrtn.getMillis() + 60000);
				return lrtn;
			}

			idx++;
			if (idx > entries.length - 1) {
				idx = 0;
				basetime_small++;
			}
		}

		return null;
	}

	public final synchronized boolean update(CalendarTime pos) {
		lastUpdate = pos;

		int basetime = Localizer.dayNumber(lastUpdate);
		int time = Localizer.hhmmOf(lastUpdate);

		int startidx = findSlot(time);

		// Rotates entries to start at startidx. Entries that wrap take the next day. For example,
		// count 4 and startidx 3 give entries 3, 0, 1, 2 on days b, b+1, b+1, b+1.
		Connection[] vec = new Connection[count];
		for (int i = 0; i < count; i++) {
			if (startidx + i < count) {
				vec[i] = entries[startidx + i];
				vec[i].setBaseTime(basetime);
			} else {
				vec[i] = entries[startidx + i - count];
				vec[i].setBaseTime(basetime + 1);
			}
		}

		Connection[] oldsegments_ = segments;
		int oldcurrentIndex_ = currentIndex;

		// After the loop, currentIndex holds the number of active entries.
		segments = new Connection[count + 1];
		currentIndex = 0;

		for (int i = 0; i < count; i++) {
			if (vec[i].isActiveAt(vec[i].getDate() - rangeStart)) {
				segments[currentIndex] = vec[i];
				currentIndex++;
			}
		}

		boolean retval = false;

		// True when the active list changed in length or in any entry identity.
		if (oldcurrentIndex_ != currentIndex) {
			retval = true;
		} else {
			for (int i = 0; i < oldcurrentIndex_; i++) {
				if (oldsegments_[i] != segments[i]) {
					retval = true;
				}
			}
		}

		return retval;
	}
}

package app.ui;

/**
 * The connections of one search: an online reply (a Query) or a stored relation (a RouteLoader),
 * listed from a position in time. Once a stored relation is set, its list is the one in use;
 * until then the online reply's.
 */
public final class RouteSelector {
	CalendarTime position;
	RouteLoader routeLeg;

	private Query query;

	public RouteSelector(Query online, RouteLoader offline) {
		query = online;
		routeLeg = offline;
	}

	/** True when the list in use comes from an online reply. */
	private boolean isOnline() {
		return query != null && !query.isLocal;
	}

	private IndexLoader index() {
		if (routeLeg != null)
			return routeLeg.routeIndex;
		return isOnline() ? query.tree : null;
	}

	public final LocationFilter getFirstPlace() {
		return query != null ? query.source : routeLeg.abStation;
	}

	public final LocationFilter getLastPlace() {
		return query != null ? query.target : routeLeg.anStation;
	}

	/** The via place, if any. */
	public final LocationFilter getPlace() {
		return query != null ? query.via : null;
	}

	/**
	 * Stores the position and rebuilds the list in use from it.
	 */
	public final void setPosition(CalendarTime t) {
		position = t;
		if (routeLeg != null) {
			routeLeg.refresh(t);
		} else if (isOnline()) {
			query.matches(t);
		}
	}

	public final int getStopCount() {
		IndexLoader loader = index();
		return loader == null ? 0 : loader.currentIndex;
	}

	public final Connection2 getStop(int i) {
		return (Connection2) index().segments[i];
	}

	/**
	 * The first connection departing at or after t, or getStopCount() if there is none.
	 */
	public final int findIndex(CalendarTime t) {
		int i = 0;
		for (int n = getStopCount(); i < n; i++) {
			Connection2 c = getStop(i);
			if (Localizer.makeDateTime(c.getDate(), c.getDuration(0)).getMinutes() >= t.getMinutes())
				break;
		}
		return i;
	}

	/** Moves the list one connection later; false if there is none. */
	public final boolean seekForward() {
		CalendarTime t = index().findAfter(position);
		if (t == null)
			return false;
		setPosition(t);
		return true;
	}

	/** Moves the list one connection earlier; false if there is none. */
	public final boolean seekBackward() {
		CalendarTime t = index().findBefore(position);
		if (t == null)
			return false;
		setPosition(t);
		return true;
	}

	public final RouteLoader getRouteLeg() {
		return routeLeg;
	}

	public final void setRouteLeg(RouteLoader leg) {
		routeLeg = leg;
	}

	/**
	 * Uses an online reply from now on, listed from its earliest time (or the requested time, if
	 * earlier); a stored relation's list stays where it is.
	 */
	public final void setRouteState(Query q) {
		query = q;
		setPosition(routeLeg != null && position != null ? position : q.startTime);
	}

	/** The online reply, or null. */
	public final ResourceReader getRouteStateRecord() {
		return isOnline() ? query.data : null;
	}

	/** The data behind the list in use, which footpath requests name. */
	public final ResourceReader getCurrentTrip() {
		if (isOnline())
			return query.data;
		return routeLeg == null ? null : routeLeg.routeCache;
	}

	/** True for a departure board: a local query or a stored relation to a type 99 place. */
	public final boolean isRealtime() {
		if (query != null)
			return query.isLocal;
		return routeLeg.anStation.getTypeIndex() == 99;
	}

	/** The board's product filter, "---" for none. */
	public final String getLineName() {
		if (query != null)
			return query.title == null ? "---" : query.title;
		return routeLeg.routeCache.getShortName();
	}

	/** The board's text filter, "---" for none. */
	public final String getDirection() {
		if (query != null)
			return query.text == null ? "---" : query.text;
		return routeLeg.routeCache.getLongName();
	}

	/** The board's direction filter: empty or one station. */
	public final String[] getLineNames() {
		if (query != null)
			return query.keywords;
		String alt = routeLeg.routeCache.getAltName();
		return alt.equals("---") ? new String[0] : new String[] { alt };
	}

	/**
	 * A stored connection whose first (or last) part is the same walk as that of con and
	 * already carries its footpath route, or null.
	 */
	public final Connection2 findFootpath(Connection2 con, boolean atStart) {
		if (routeLeg == null)
			return null;
		IndexLoader loader = routeLeg.routeIndex;
		int p = atStart ? 0 : con.getPartCount() - 1;
		for (int i = 0; i < loader.currentIndex; i++) {
			Connection2 c = (Connection2) loader.segments[i];
			int q = atStart ? 0 : c.getPartCount() - 1;
			if (c.getKind(q) == 1 && c.getStepCount(q) > 0 && c.getTitle(q).equals(con.getTitle(p))
					&& c.getSubtitle(q).equals(con.getSubtitle(p)))
				return c;
		}
		return null;
	}
}

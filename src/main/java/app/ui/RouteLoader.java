/*
 * Loads the stored relation data between two stations into a ResourceReader with an IndexLoader
 * over it, and refresh reloads the data when the departure falls into a different validity range.
 * The constructor turns any load failure into a Throwable whose message starts with the localized
 * ERR_HC_DATA text.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import javax.microedition.lcdui.Display;

public final class RouteLoader {
	public ResourceReader routeCache;
	public IndexLoader routeIndex;
	LocationFilter abStation;
	LocationFilter anStation;

	public RouteLoader(LocationFilter abStation, LocationFilter anStation)
			throws Throwable {
		this.abStation = abStation;
		this.anStation = anStation;
		try {
			routeCache = new ResourceReader(RelationList.loadRelationData(
					this.abStation, this.anStation, new CalendarTime()));
		} catch (Throwable t) {
			throw new Throwable(Localizer.getText("ERR_HC_DATA") + t.getMessage());
		}
		routeIndex = new IndexLoader(routeCache);
	}

	/**
	 * Updates the index first and reloads only when currentIndex is 0 and a relation exists. The
	 * validity range is compared with the 16-bit values at offsets 40 and 42 of the cache, so
	 * range {1, 200} against stored values 1 and 150 triggers a reload.
	 */
	public final synchronized boolean refresh(CalendarTime departure) {
		boolean ok = routeIndex.update(departure);

		// -> neue Daten nachladen?
		IndexLoader index = routeIndex;
		ResourceReader cache = routeCache;
		if (index.currentIndex == 0 && RelationList.hasRelation(abStation, anStation, departure)) {
			int[] range = RelationList.getValidityRange(abStation, anStation, departure);
			if ((range[0] != routeCache.readUInt16(40)) || (range[1] != routeCache.readUInt16(42))) {
				// Drops the fields before loading; the locals keep the old data for a failed load.
				RealtimeLoader.incidents = null;
				routeIndex = null;
				routeCache = null;
				try {
					routeCache = new ResourceReader(RelationList.loadRelationData(
							this.abStation, anStation, departure));
				} catch (Throwable t) {
					// After a failed load, the old reader and index are restored, an error screen
					// is shown, and the result of the first update is returned.
					routeIndex = index;
					routeCache = cache;
					Display.getDisplay(Talnolor.midlet).setCurrent(
							new TextScreen(Localizer.getText("CAP_ERROR"),
									Localizer.getText("ERR_HC_DATA") + t, null));
					return ok;
				}
				routeIndex = new IndexLoader(routeCache);
				// After a reload, the result of the update on the new index is returned.
				ok = routeIndex.update(departure);
			}
		}

		return ok;
	}

	/**
	 * The text shown after OV_NOFOUND: the name of the stored relation.
	 */
	public final String getErrorDetail() {
		return RelationList.getRelationName(abStation, anStation, new CalendarTime());
	}
}

package app.ui;

import java.util.Hashtable;

/**
 * Reads the account reply of the sync: the timetables ordered for the account. Each one becomes a
 * pending request of the sync list; its two stations are stored first, so that the list keeps the
 * request. The reply:
 *
 *   <timetables>
 *     <relation from="Berlin Hbf" fromStation="8011160&#10;1&#10;13369549&#10;52525589"
 *               to="Hamburg Hbf" toStation="8002549&#10;1" url="http://host/job/17" time="5m"/>
 *   </timetables>
 *
 * from and to are the station labels. fromStation and toStation are the stored form of the station
 * (LocationFilter.serialize): id, type (1 = station), and optionally x and y in micro-degrees, one
 * per line, so the line breaks are written as &#10;. url is the absolute poll URL of the timetable
 * job and time when it will be ready, as in the job reply ("<n>m", "<n>h" or "<n>d"). All six
 * attributes are required. Other elements are ignored, and an empty reply adds nothing.
 */
public final class XmlResponseHandler implements ResponseListener {
	// created for the first relation; addRequest needs a SyncMenu
	private SyncMenu syncMenu = null;

	public final void startDocument() {
	}

	public final boolean handleRequest(String tag, Hashtable attrs, boolean selfClosing, String text) {
		if (tag.equals("relation")) {
			LocationFilter from = LocationFilter.parse((String) attrs.get("from"), (String) attrs.get("fromStation"));
			LocationFilter to = LocationFilter.parse((String) attrs.get("to"), (String) attrs.get("toStation"));
			StationListScreen.saveStation(from);
			StationListScreen.saveStation(to);
			if (syncMenu == null)
				syncMenu = new SyncMenu(null);
			// saveStation may replace a label by the name its alias points to, so the stored
			// labels are used.
			syncMenu.addRequest(RequestTask.parseDuration((String) attrs.get("time")), from.getLabel(), to.getLabel(),
					(String) attrs.get("url"));
		}
		return false;
	}

	public final void endDocument() {
	}
}

package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * The steps of the footpath at the start (part 0) or at the end of a connection, one row per
 * route segment. MapView shows the selected row under the map and follows its segment; OK on a
 * row opens that map.
 */
public final class JourneyDetailScreen extends ItemListScreen implements CommandListener {
	private Connection2 con;
	private int part;
	private LocationFilter station;
	private Displayable back;

	public JourneyDetailScreen(Connection2 con, int part, LocationFilter station, Displayable back) {
		this.con = con;
		this.part = part;
		this.station = station;
		this.back = back;

		addCommand(okCommand);
		addCommand(backCommand);
		setCommandListener(this);
		setHeaderItem(new FormItem(new SymbolImage(Talnolor.logoImage), Localizer.getText("DET_FUSSWEG")));

		// Icons are optional: without "/map.png", or without a "map" entry for the key and for
		// UNKNOWN, a row has no icon.
		Image mapImage = null;
		try {
			mapImage = Image.createImage("/map.png");
		} catch (Exception e) {
		}
		Hashtable icons = Localizer.loadPropertiesTable("map");

		// segment fields: 0 icon key, 1 and 2 texts
		RouteDataParser route = con.footpathRoutes[part == 0 ? 0 : 1];
		FormItem[] items = new FormItem[route.segments.size()];
		for (int i = 0; i < items.length; i++) {
			SymbolImage icon = null;
			try {
				String key = route.getSegmentField(i, 0);
				if (!icons.containsKey(key))
					key = "UNKNOWN";
				icon = new SymbolImage(mapImage, Integer.parseInt((String) icons.get(key)));
			} catch (Exception e) {
			}
			items[i] = new FormItem(icon, route.getSegmentField(i, 1), route.getSegmentField(i, 2));
		}
		setItems(items);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			Talnolor.showScreen(back);
		} else if (c == okCommand && getSelectedItem() != null && con.getPointCount(part) > 0) {
			// Map and list together (fullRoute): the map follows the selected row, and its text
			// command comes back here.
			MapView map = new MapView(station, this);
			map.setRoute(con, part, this, true);
			Talnolor.showScreen(map);
		}
	}
}

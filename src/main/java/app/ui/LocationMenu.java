/*
 * Shows a menu of location actions for one LocationFilter and sends the chosen action on to the
 * next screen. The constructor builds the entry list, which can start with a back entry and an
 * HTML description. The nearby entry appears only when the filter's type index is 1. commandAction
 * maps each entry to a numeric code. When the filter has no query yet, a ResultScreen is opened
 * first; otherwise the code goes straight to onResult, which picks the screen to show.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class LocationMenu extends ItemListScreen implements ResultHandler, CommandListener {

  /**
   * The filter the menu works on; onResult replaces it with whatever filter the callback delivers.
   */
  private LocationFilter session;
  private int mode;
  /**
   * Location id handed to each ResultScreen; 0 means none, and the ResultScreen's own locationId
   * is then left as it is.
   */
  private int preset;
  /**
   * Receiver for ResultScreen results, and passed on to the forms opened from onResult.
   */
  private ResultHandler resultHandler = null;
  
  private Displayable returnScreen;

  private FormItem mapItem      = new FormItem(Localizer.getText("LINFO_MAP"),      Localizer.getText("LINFO_MAP_HELP"));
  private FormItem nearbyItem   = new FormItem(Localizer.getText("ANAB_TITLE"),     Localizer.getText("ANAB_LOC_HELP"));
  private FormItem gpsNearItem  = new FormItem(Localizer.getText("GPS_NEAR"),       Localizer.getText("GPS_NEAR_HELP"));
  private FormItem startItem    = new FormItem(Localizer.getText("LINFO_START"),    Localizer.getText("LINFO_SE_HELP"));
  private FormItem endItem      = new FormItem(Localizer.getText("LINFO_END"),      Localizer.getText("LINFO_SE_HELP"));
  private FormItem gpsMapItem   = new FormItem(Localizer.getText("GPS_MAP_NEAR"),   Localizer.getText("GPS_MAP_NEAR_HELP"));
  private FormItem backItem     = new FormItem("<<< "+Localizer.getText("CMD_BACK"));

  public LocationMenu(LocationFilter session, ResultHandler listener, int mode, Displayable returnScreen) {
    this(session, listener, mode, null, 0, returnScreen);

  }

  /**
   * Create a new location menu.
   */
  public LocationMenu(LocationFilter session, ResultHandler listener, int mode, String info, int preset, Displayable returnScreen) {
		
    // Initialize class variables
    this.resultHandler = listener;
    this.mode = mode;
    this.returnScreen = returnScreen;
    // With no listener given, results come back to this menu's own onResult, so ResultScreen
    // selections lead to the screens chosen there.
    if (this.resultHandler == null) {
	    this.resultHandler = this;
    }
    
    // Create the menu
    this.addCommand(okCommand);
    this.addCommand(backCommand);
    this.setCommandListener(this);

    // Prepare data
    this.session = session;
    this.preset  = preset;
    
    // Create the menu entries
    Vector entries = new Vector();
    
    // Apply the description
    if (info != null) {
    	// The back entry is added only together with a description, so it heads the list above the
    	// help text; choosing it falls through to the returnScreen case in commandAction.
    	entries.addElement(backItem);
    	FormItem helpItem = TextScreen.fromHtml(info,false);
    	// fromHtml can return null, in which case no help text or spacer is added, but the back
    	// entry stays.
    	if (helpItem != null) {
    		helpItem.markChanged(true);
    		// Help and spacer entries carry the "no select" hint; OK on them reaches the final
    		// fallback in commandAction.
    		helpItem.setHint("no select");
    		helpItem.setBackImage(null);
    		entries.addElement(helpItem);
    		FormItem spacerItem = new FormItem(" ");
    		spacerItem.setHint("no select");
    		entries.addElement(spacerItem);
    	}
    }
    
    entries.addElement(gpsMapItem);
    entries.addElement(gpsNearItem);
    entries.addElement(mapItem);
    entries.addElement(startItem);
    entries.addElement(endItem);
    // For example, a filter with type index 1 gets six action entries, and any other filter gets
    // five.
    if (this.session.getTypeIndex() == 1) {
    	entries.addElement(nearbyItem);
    }

    // Create the form
    FormItem[] entryArray = new FormItem[entries.size()];
    entries.copyInto(entryArray);
    this.setItems(entryArray);
    // Two fixed header rows: the logo with the localized title in style "B", then the filter's
    // label with a white bottom line.
    FormItem[] headerItems = new FormItem[2];
    headerItems[0] = new FormItem(new SymbolImage(Talnolor.logoImage), Localizer.getText("REQ_LOCAL"));
    headerItems[0].markChanged(true);
    headerItems[0].setStyles(new String[]{"B"});
    headerItems[1] = new FormItem(this.session.getLabel());
    headerItems[1].markChanged(true);
    headerItems[1].setBottomLine(0xffffff);
    this.setHeaderItems(headerItems);
  }
  
  /* (non-Javadoc)
   * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
   */
  public final void commandAction(Command c, Displayable d) {
    if (c == backCommand) {
    	Display.getDisplay(Talnolor.midlet).setCurrent(this.returnScreen);
    	return;
    }
    if (c == okCommand) {
			// The selection is compared by identity against the entry fields, so every entry must
			// be the same object that was added to the list.
			FormItem selected = this.getSelectedItem();
			
			// Distinguish what to do
			if (selected == startItem) {
				// Start and end entries hand the filter to a new ConnectionRequestScreen with
				// codes 3 and 4; this menu's mode and preset are not used.
				ConnectionRequestScreen sc = new ConnectionRequestScreen(new MainMenu());
				sc.onResult(session, 3);
				return;
			}
			if (selected == endItem) {
				ConnectionRequestScreen sc = new ConnectionRequestScreen(new MainMenu());
				sc.onResult(session, 4);
				return;
			}
			if (selected == gpsNearItem) {
				// With no query yet, the user first picks a location on a ResultScreen with code
				// 1; otherwise onResult is called at once with the same code.
				if (session.getQuery() == null) {
					ResultScreen rs = new ResultScreen(session, resultHandler, 1, this);
					if (preset != 0)
	          rs.locationId = preset;
					Display.getDisplay(Talnolor.midlet).setCurrent(rs);
				} else {
					onResult(session, 1);
				} 
				return;
			}
			if (selected == gpsMapItem) {
				if (session.getQuery() == null) {
					ResultScreen rs = new ResultScreen(session, resultHandler, 2, this);
					if (preset != 0)
	          rs.locationId = preset;
					Display.getDisplay(Talnolor.midlet).setCurrent(rs);
				} else {
					onResult(session, 2);
				} 
				return;
			}
			if (selected == mapItem) {
				if (session.getQuery() == null) {
					ResultScreen rs = new ResultScreen(session, resultHandler, 3, this);
					if (preset != 0)
	          rs.locationId = preset;
					Display.getDisplay(Talnolor.midlet).setCurrent(rs);
				} else {
					onResult(session, 3);
				} 
				return;
			}
			if (selected == nearbyItem) {
				if (session.getQuery() == null) {
					ResultScreen rs = new ResultScreen(session, resultHandler, 4, this);
					if (preset != 0)
	          rs.locationId = preset;
					Display.getDisplay(Talnolor.midlet).setCurrent(rs);
				} else {
					onResult(session, 4);
				} 
				return;
			}
			// Any other selection, such as the back entry or a help line, returns to returnScreen.
			Talnolor.showScreen(this.returnScreen);
    }
  }
  
  /* (non-Javadoc)
   * @see ResultHandler#onResult(LocationInfo, int)
   */
  public final void onResult(LocationFilter station, int mode) {
  	// The received filter replaces the menu's own, so a later OK uses it. The codes are 1 for the
  	// filter form, 2 for the filter form with animation, 3 for a map of the station, and 4 to save
  	// the station and list its waypoints.
  	this.session = station;
    if (mode == 1) {
    	// Here this.mode is the menu's own mode, not the code given to onResult; the parameter
    	// hides the field.
    	Display.getDisplay(Talnolor.midlet).setCurrent(new PoiFilterForm(this, resultHandler, this.mode, session));
    } else if (mode == 2) {
    	PoiFilterForm sc = new PoiFilterForm(this, resultHandler, this.mode, session);
      sc.animate = true;
    	Display.getDisplay(Talnolor.midlet).setCurrent(sc);
    } else if (mode == 3) {
    	Display.getDisplay(Talnolor.midlet).setCurrent(new MapView(station, this));
    } else if (mode == 4) {
      StationListScreen.saveStation(station);
      Display.getDisplay(Talnolor.midlet).setCurrent(new WayPointListScreen(session, new MainMenu()));
    } else {
    	// Any other code opens a fresh menu for the new filter. That menu is given the code
    	// received here as its mode, and this menu as its return screen.
    	Talnolor.showScreen(new LocationMenu(station, resultHandler, mode, this));
    }
  }
}

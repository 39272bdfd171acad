package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * A station selection screen. It allows to filter by a string
 * and shows the stations whose name starts with it, followed by
 * those containing all of its words.
 */
public final class StationListScreen extends MultiTapTextScreen implements ConfirmListener, ResultHandler, CommandListener
{ 
	private String[] blankLabel = { "  ", };
	

	private final Command editCommand = new Command(Localizer.getText("SE_TITLE"), Command.SCREEN, 4);
	private final Command deleteCommand = new Command(Localizer.getText("CMD_DELETE"), Command.SCREEN, 5);
	private final Command deleteAllCommand = new Command(Localizer.getText("CMD_DELETEALL"), Command.SCREEN, 5);

	private LocationFilter pendingStation = null; // the station where a question was asked
	
	private Command gpsCommand = new Command(Localizer.getText("CMD_GPS"), Command.SCREEN, 6);
	private FormItem gpsHeaderItem;
	private ResultHandler resultListener = null;
	private List gpsList;
	
	private Displayable previousScreen;
	
	// items which are always at the top
	private FormItem[] topItems;
	
	// a virtual items which appears on top of the list initially, it indicates
	// that the user can change the text filter
	private FormItem headerItem;
		
	// the mode
	private int mode;
	
	// items that are not filtered out
	private FormItem[] visibleItems;

	// all stored station items
	private FormItem[] allItems;

	// the databases of stations
	private RecordCache stationStore;
	
	/**
	 * When non-null, only stations whose type index appears here are listed. Exactly {1} also
	 * enables the board icon and direct GPS lookup, and sends position results to a ResultScreen.
	 */
	private int[] filterTypes = null;
	
	/**
	 * Construction order matters: the store must be set before loadBundledStations and buildStationItems
	 * use it, and allItems and both header items must exist before filterItems builds the list.
	 */
	public StationListScreen(String title, Displayable pre, ResultHandler listener,
			int mode, LocationFilter station, int[] filterTypes) {

		this.resultListener = listener;
		this.mode = mode;
		this.previousScreen = pre;
		this.filterTypes = filterTypes;				
		
		addCommand(backCommand);		
		addCommand(ItemListScreen.okCommand);
		addCommand(editCommand);
		addCommand(gpsCommand);
		addCommand(deleteCommand);
		addCommand(deleteAllCommand);
		this.setCommandListener(this);
		stationStore = RecordCache.getStore("bhflist");
		
		// The resource is loaded only into a completely empty store, so stored or deleted stations
		// are never overwritten.
		if(stationStore.isEmpty())
			loadBundledStations();

		topItems = new FormItem[2];
		topItems[0] = new FormItem(new SymbolImage(Talnolor.logoImage), title);
		topItems[0].markChanged(true);
		topItems[0].setStyles(new String[] {"B"});
		topItems[1] = new FormItem("< " + Localizer.getText("SL_INPUT_INIT_HELP"));
		topItems[1].markChanged(true);
		topItems[1].setBottomLine(0xFFFFFF);
		setHeaderItems(topItems);

		headerItem = new FormItem("<<< " + Localizer.getText("SE_TITLE") + " >>>");
		headerItem.setLabel("");
		headerItem.setHint("");
		headerItem.setStyles(this.blankLabel);

		this.gpsHeaderItem = new FormItem("<<< " + Localizer.getText("CMD_GPS") + " >>>");
		gpsHeaderItem.setLabel("");
		gpsHeaderItem.setHint("");
		gpsHeaderItem.setStyles(this.blankLabel);
		
		allItems = buildStationItems();
		
		filterItems("");
		// Runs after filterItems because it searches visibleItems. If no hint matches, the
		// selection stays at index 0.
		selectStation(station);
	}
	
	public StationListScreen(String title, Displayable pre, ResultHandler listener,
			int mode, LocationFilter station) {
		this(title, pre, listener, mode, station, null);
	}
	
	public StationListScreen(Displayable pre, ResultHandler listener,
			int mode, LocationFilter station) {
		this(Localizer.getText("SL_CHOOSESTATION"), pre, listener, mode, station, null);
	}
	
	public StationListScreen(Displayable pre, ResultHandler listener,
			int mode, LocationFilter station, int[] filterTypes) {
		this(Localizer.getText("SL_CHOOSESTATION"), pre, listener, mode, station, filterTypes);
	}
	
	/**
	 * Populate the {@link #stationStore} from a resource in case it is completely empty.
	 */
	private void loadBundledStations() {
		String resource = Localizer.loadPropertiesText("station"); 
		
		if (resource != null) {
			Hashtable table = new Hashtable();
			String lastkey = "";
			StringBuffer sb = new StringBuffer(50);
			
			// Each line has the form "keyµalias§value". For example "KeyµAl§a§b\n" stores Key ->
			// "a\nb" and the alias Al -> Key. Text after the last '\n' is never stored.
			for (int i = 0; i < resource.length(); i++) {
				char ch = resource.charAt(i);
				// Only the first '§' of a line splits key from value. Later ones stay in the value
				// and become line breaks.
				if (ch == '\u00a7' && lastkey.equals(""))
				{
					lastkey = sb.toString().trim();
					sb.setLength(0);
				}
				else if (ch == '\n') {
					String val = sb.toString().trim();
					val = val.replace('\u00a7', '\n');
					sb.setLength(0);
					// A line with no '§', an empty key or an empty value is dropped.
					if (lastkey.length() > 0 && val.length() > 0) {
						int ix = lastkey.indexOf('\u00b5');
						if (ix != -1) {
							String alias = lastkey.substring(ix + 1);
							lastkey = lastkey.substring(0, ix);
							RecordCache aliasStore = RecordCache.getStore("bhfalias");
							aliasStore.putString(alias, lastkey);
						}
						table.put(lastkey, val);
					}
					
					lastkey = "";
				}
				else {
					sb.append(ch);
				}
			}
			
			// now put all table entries into the store
			stationStore.populate(table);
		}
	}
	
	/**
	 * Insert an item into a sorted vector where the order is defined by the labels of the items
	 * @param ve must not be <code>null</code>
	 * @param item
	 */
	private static void insertSorted(Vector ve, FormItem item) {
		String l = item.getLabel();
		int pos = 0;
		// Inserts before the first greater label, so equal labels keep their insertion order.
		for (int i = 0; i <= ve.size(); i++) {
			if (i == ve.size()) {
				pos = i;
				break;
			} else if (compareNames(l, ((FormItem) ve.elementAt(i)).getLabel()) < 0) {
				pos = i;
				break;
			}
		}
		
		ve.insertElementAt(item, pos);
	}

	/**
	 * Compares lowercased strings by character code, not by locale collation.
	 */
	public static int compareNames(String nameA, String nameB) {
		return nameA.toLowerCase().compareTo(nameB.toLowerCase());
	}
	
	/**
	 * Builds the sorted list items for the stored stations. If a type filter
	 * is set, only stations of these types are included.
	 */
	private FormItem[] buildStationItems() {
		// Icons are optional. Without "/map.png" or the "map" table, items have no left icon.
		Image symbols = null;
		try {
			symbols = Image.createImage("/map.png");
		} catch (Exception ex) {
			symbols = null;
		}

		Hashtable stationToIconTypeMap = null;
		if (symbols != null)
			stationToIconTypeMap = Localizer.loadPropertiesTable("map");

		SymbolImage boardIcon = null;
		// Frame 8 of "/menu.png" marks stations that have a bidirectional relation.
		if (filterTypes != null && filterTypes.length == 1 && filterTypes[0] == 1) {
			// only stations are listed, so mark those with a stored relation
			Image board = null;
			try {
				board = Image.createImage("/menu.png");
				boardIcon = new SymbolImage(board, 8);
			} catch (Exception ex) {}
		}

		Vector result = new Vector();
		for (Enumeration keys = stationStore.keys(); keys.hasMoreElements();) {
			String name = (String)keys.nextElement();
			String data = stationStore.getString(name);
			LocationFilter stn = LocationFilter.parse(name, data);
			
			// check if the station matches the type filter
			if (filterTypes != null) {
			    boolean isType = false;
			    for (int i = 0; i < filterTypes.length; i++) {
					if (stn.getTypeIndex() == filterTypes[i])
					    isType = true;
				}
			    if (!isType)
			        continue;
			}
			
			SymbolImage icon = null;
			if (stationToIconTypeMap != null) {
				String icontype = "UNKNOWN";
				int ty = stn.getTypeIndex();
				if (ty == 1) icontype = "STATION";
				if (ty == 2) icontype = "ADDRESS";
				if (ty == 3) icontype = "POI";

				int iconnum = -1;
				// A missing or non-numeric table entry leaves iconnum at -1, so the item gets no
				// icon.
				try {
					iconnum = Integer.parseInt((String)stationToIconTypeMap.get(icontype));
				} catch (Exception ex) {}
				  
				if (iconnum != -1)
					icon = new SymbolImage(symbols, iconnum);
			}

			// The hint holds the station label and is later used as the store key for selection,
			// deletion and lookup.
			String lbl = stn.getLabel();
			String hint = stn.getLabel();
			FormItem fi = new FormItem(icon, lbl);
			
			fi.setStyles(this.blankLabel);
			if (boardIcon != null && RelationList.hasBidirectionalRelation(stn)) {
				fi.setRightImage(boardIcon);
			}
			
			fi.setHint(hint);
			fi.setLabel(lbl);
			insertSorted(result, fi);
		}
		
		FormItem[] res = new FormItem[result.size()];
		result.copyInto(res);
		return res;
	}

	private void selectStation(LocationFilter default_station) {
		if (default_station != null) {
			for (int i = 0; i < visibleItems.length; i++) {
				if (visibleItems[i].getHint().equals(default_station.getLabel())) {
					select(i);
					break;
				}
			}
		}
	}
	
	public final void commandAction(Command c, Displayable d) {
		FormItem selcomp = getSelectedItem();
		
		if (c == backCommand && d == this) {
			if (getText().length() > 0) {
				keyPressed(Integer.MAX_VALUE); // cancels the text input
			}
			else {
				Display.getDisplay(Talnolor.midlet).setCurrent(previousScreen);
			}
		}
		else if (c == commitCommand) {
			// show the typed text in the header line
			final String indicator = "<";
			// For example "Ber" shows as "Ber<". With empty input only "<" remains, and the
			// initial help text is appended.
			String text = getText() + indicator;
			
			if (text.length() == 1) {
				text = text + " " + Localizer.getText("SL_INPUT_INIT_HELP");
			}

			topItems[1] = new FormItem(text);
			topItems[1].markChanged(true);
			topItems[1].setBottomLine(0xFFFFFF);
			layout();
			this.repaint();
		}
		else if (c == doneCommand) {
			filterItems(getText());
		}
		else if (c == editCommand) {
			
			String str="";
			// Modes 3 and 5 get SE_TITLE_S, and modes 2, 4 and 6 get SE_TITLE_T. Any other mode
			// gives an empty title.
			if (mode==3 || mode==5) {
				str=Localizer.getText("SE_TITLE_S");
			}
			else if (mode==4 || mode==6 || mode==2){
				str=Localizer.getText("SE_TITLE_T");
			}
				
			
			Display.getDisplay(Talnolor.midlet).setCurrent(
					new StationFilterScreen(
							str,
							getText(),
							this,
							1, 
							this,filterTypes));
		}
		else if (c == deleteCommand) {
			if (selcomp != null) {
				FormItem itm = selcomp;
				if (itm==null) return;
				String name = itm.getHint();
				LocationFilter stn = new LocationFilter(name);
				// handleConfirm reads this when dialog id 1 is answered.
				pendingStation = stn;
				// Adds a warning when relations with stop 0 or 1 would be deleted too.
				if(RelationList.hasRelationWithStop(stn, 0)||RelationList.hasRelationWithStop(stn, 1))
					Display.getDisplay(Talnolor.midlet).setCurrent(new ConfirmDialog(this, Localizer.getText("SL_ASK_DELETE1")
							+ name + Localizer.getText("SL_ASK_DELETE2") + Localizer.getText("SL_ASK_DELETEDEP"), 1));
				else
					Display.getDisplay(Talnolor.midlet).setCurrent(new ConfirmDialog (this, Localizer.getText("SL_ASK_DELETE1")
							+ name + Localizer.getText("SL_ASK_DELETE2"), 1));
			}
		}
		else if (c == deleteAllCommand) {
			selcomp=this.getSelectedItem();
			// Nothing happens unless some item is selected, although all stations are deleted.
			if (selcomp==null) return;
			Display.getDisplay(Talnolor.midlet).setCurrent(new ConfirmDialog (this, Localizer.getText("ASK_DELETE_ALL_STATIONS"), 2));
		}
		else if (d == this && (c == gpsCommand || c == ItemListScreen.okCommand && selcomp == gpsHeaderItem)) {
			// With stations only, the lookup starts directly with type 0. A non-zero status opens
			// the GPS settings instead.
			if (filterTypes != null && filterTypes.length == 1 && filterTypes[0] == 1) {
				// only stations are listed: look up the position directly
				int gpsStatus;
				if ((gpsStatus = GpsLookupTask.getGpsMode()) != 0) {
					Talnolor.showScreen(new GpsSettingsScreen(this, this, 0, gpsStatus, false));
				} else {
					Talnolor.showScreen(new GpsLookupTask(this, this, 0, false));	
				}
			}
			else {
				// let the user choose the kind of position lookup
				gpsList = new List(Localizer.getText("CMD_GPS"), List.IMPLICIT);
				gpsList.append(Localizer.getText("GPS_POS"), null);
				gpsList.append(Localizer.getText("GPS_NEAR"), null);
				gpsList.setSelectedIndex(0, true);
				gpsList.setCommandListener(this);
				gpsList.addCommand(backCommand);

				Display.getDisplay(Talnolor.midlet).setCurrent(gpsList);
			}
		} else if (c == List.SELECT_COMMAND && d == gpsList) {
			/* from the second dialog */
			int type = 0;
			boolean gps_saved = false;
			
			// Entry 0 gives type 1 with saving enabled. Entry 1 gives type 0.
			if (gpsList.getSelectedIndex() == 0) {
				gps_saved = true;
				type = 1;
			}
			
			int gpsStatus;
			if ((gpsStatus = GpsLookupTask.getGpsMode()) != 0) {
				Talnolor.showScreen(new GpsSettingsScreen(gpsList, this, type, gpsStatus, gps_saved));
			} else {
				Talnolor.showScreen(new GpsLookupTask(gpsList, this, type, gps_saved));					
			}

		}
		else if (c == backCommand && d==gpsList) {
				Display.getDisplay(Talnolor.midlet).setCurrent(this);
		}
		else if (c == ItemListScreen.okCommand && d == this) {
			// With no selection or the filter header selected, the filter editor opens.
			if (selcomp == null || selcomp == headerItem) {
				String str="";
				if (mode==3 || mode==5) {
					str=Localizer.getText("SE_TITLE_S");
				}
				else if (mode==4 || mode==6 || mode==2){
					str=Localizer.getText("SE_TITLE_T");
				}
				
				Display.getDisplay(Talnolor.midlet).setCurrent(
						new StationFilterScreen(
								str,
								getText(),
								this,
								1,
								this, filterTypes));
				
			}
			else {
				// Reloads the full record by label, since the item stores only the label.
				String s = selcomp.getHint();
				LocationFilter stn = LocationFilter.parse(s, stationStore.getString(s));
				this.resultListener.onResult(stn, mode);
			}
		}		
	}
	
	/**
	 * For a given station code, find the matching station
	 */
	public static LocationFilter findStation(String code) {
		// The code is tried as a station key first, then as an alias. The result is parsed under
		// the given code either way.
		RecordCache bhfStore = RecordCache.getStore("bhflist");
		String t = bhfStore.getString(code);
		if (t == null) {
			RecordCache bhfAliasStore = RecordCache.getStore("bhfalias");
			String name = bhfAliasStore.getString(code);
			if (name != null)
				t = bhfStore.getString(name);
		}
		return LocationFilter.parse(code, t);
	}
	
	/**
	 * The results of the first dialog and the second dialog are captured here.
	 */
	public final void onResult(LocationFilter loc, int saveAsStation) {
		/* results from the first dialog */
		if (saveAsStation == 0) {
			// 0 marks a position result and 1 a chosen station. Other values are ignored.
			boolean selectStation = false;
			if(filterTypes != null && filterTypes.length == 1 && filterTypes[0] == 1)
				selectStation = true;

			if(!selectStation) {
				Display.getDisplay(Talnolor.midlet).setCurrent(new PoiFilterForm(this, this, 1, loc, false));
			}
			else {
				Talnolor.showScreen(new ResultScreen(loc, this, 1, this, 2, ""));
			}
			
		} 
		/* results from the second dialog */
		else if (saveAsStation == 1) {
			// The station is stored before the caller receives it with this screen's mode.
			saveStation(loc);
			resultListener.onResult(loc, mode);
		}
	}

	/**
	 * Save a station to the local in-device database,
	 * registering its code as an alias of its label.
	 * @param stn the station to save
	 */
	public static void saveStation(LocationFilter stn) {
		RecordCache bhfStore = RecordCache.getStore("bhflist");
		RecordCache bhfAliasStore = RecordCache.getStore("bhfalias");

		// The code alias is written before the label lookup, so a later findStation(code) resolves
		// to this station.
		String code = stn.getCode();
		if (code != null)
			bhfAliasStore.putString(code, stn.getLabel());
			
		// If the label is itself an alias, the station is stored under the name it points to, and
		// the code alias follows it there.
		String al = bhfAliasStore.getString(stn.getLabel());
		if (al != null) {
			stn.setLabel(al);
			if (code != null)
				bhfAliasStore.putString(code, al);
		}
		
		bhfStore.putString(stn.getLabel(), stn.serialize());
	}

	/**
	 * Save a list of stations to the local device database.
	 * @param vec vector of {@link LocationFilter}
	 */
	public static void saveStations(Vector vec) {
		RecordCache bhfStore = RecordCache.getStore("bhflist");
		RecordCache bhfAliasStore = RecordCache.getStore("bhfalias");
		
		// Writes are collected and stored in one populate call. A later station with the same
		// label replaces an earlier one.
		Hashtable ht = new Hashtable();
		
		for (Enumeration enu = vec.elements(); enu.hasMoreElements();) {
			LocationFilter stn = (LocationFilter)enu.nextElement();	
			String code = stn.getCode();
			if (code != null)
				bhfAliasStore.putString(code, stn.getLabel());
				
			String al = bhfAliasStore.getString(stn.getLabel());
			if (al != null) {
				stn.setLabel(al);
				if (code != null)
					bhfAliasStore.putString(code, al);
			}
			
			ht.put(stn.getLabel(), stn.serialize());
		}
		
		bhfStore.populate(ht);
	}
	
	public final void handleConfirm(boolean res, int id) {
		
		// Removes the station's relations, every alias pointing to its label, and the station
		// itself, then rebuilds the items.
		if (id == 1 && res) {
			if (pendingStation != null) {
				RelationList.deleteRelationsFor(pendingStation);
				RecordCache bhfAliasStore = RecordCache.getStore("bhfalias");
				for (Enumeration enu = bhfAliasStore.keys();
						enu.hasMoreElements();) {
					String s = (String)enu.nextElement();
					if (bhfAliasStore.getString(s).equals(pendingStation.getLabel()))
						bhfAliasStore.remove(s);
				}
				stationStore.remove(pendingStation.getLabel());
				allItems = buildStationItems();
				this.setText("");
			}
		
		}
		else if (id == 2 && res) {
			// Same removal for every stored station, but relations are deleted only where a stop
			// relation exists.
			RecordCache bhfAliasStore = RecordCache.getStore("bhfalias");
			for (Enumeration enu = stationStore.keys(); enu.hasMoreElements();) { 
				String name = (String)enu.nextElement();
				String data=stationStore.getString(name);
				LocationFilter loc= LocationFilter.parse(name, data);
				if(RelationList.hasRelationWithStop(loc, 0)||RelationList.hasRelationWithStop(loc, 1))
					 RelationList.deleteRelationsFor(loc);
				for (Enumeration aliasKeys = bhfAliasStore.keys();
				aliasKeys.hasMoreElements();) {
					String s = (String)aliasKeys.nextElement();
					if (bhfAliasStore.getString(s).equals(loc.getLabel()))
						bhfAliasStore.remove(s);
				}
				stationStore.remove(loc.getLabel());
			}
					
			allItems = buildStationItems();
			this.setText("");
		}
		// Returns here whether the dialog was confirmed or not.
		Display.getDisplay(Talnolor.midlet).setCurrent(this);
	}
	
	private void filterItems(String text) {
		Vector res = new Vector();
		
		// Order: with empty text, the headers come first, then all items. Otherwise prefix matches
		// come first, then word matches, then the headers.
		if (text.length() == 0) {
			//This is an indicator that the user can filter them
			res.addElement(headerItem);
			res.addElement(gpsHeaderItem);
		}

		Vector onlysecmatch = new Vector();
		String[] words = TextUtils.splitOn(text, " ");
		for (int i = 0; i < allItems.length; i++) {
			FormItem o = allItems[i];
			if (text.length() == 0) {
				res.addElement(o); // all
			}
			else {
				// The continue keeps a prefix match out of the word-match group, so no item
				// appears twice.
				if (o.getLabel().toUpperCase().startsWith(text.toUpperCase())) {
					res.addElement(o);
					continue;
				}
				// Every space-separated word must occur somewhere, case-insensitively. For example
				// "ber haupt" matches "Berlin Hauptbahnhof" here.
				boolean complete = true;
				for (int j = 0; j < words.length; j++) {
					if (o.getLabel().toUpperCase().indexOf(words[j].toUpperCase()) == -1)
						complete = false;
				}
				
				if (complete) onlysecmatch.addElement(o); 
			}
		}
		
		for (int i = 0; i < onlysecmatch.size(); i++)
		{
			res.addElement(onlysecmatch.elementAt(i)); 
		}
		
		if (text.length() != 0) {
			//This is an indicator that the user can filter them
			res.addElement(headerItem);
			res.addElement(gpsHeaderItem);
		}
		
		visibleItems = new FormItem[res.size()];
		res.copyInto(visibleItems);
		this.setItems(visibleItems);
		// The list always has at least the two header items, so index 0 exists.
		select(0);
	}
}

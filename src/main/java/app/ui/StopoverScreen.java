package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Shows one leg of a journey: a back item, the leg's info text, an on/off toggle for stopovers,
 * the stopover rows when active, and extra-note station items. It also receives the parsed
 * stopover response through handleRequest.
 */
public final class StopoverScreen extends ItemListScreen implements ResponseListener, ItemSelectionListener, Runnable, CommandListener {
	
	/** connection	*/
	private Connection2 journey = null;
	/** RouteSelector object	*/
	private RouteSelector query = null;
	/** Screen to return	*/
	private Displayable parentScreen;
	/** WaitScreen	*/
	private WaitScreen progressScreen;
	/** Stopovers	*/
	private Vector stopovers = null;
	/** Stop ID	*/
	private int stopId = -1;
	/** Local stop ID	*/
	private int localStopId = -1;
	/** Index	*/
	private int index = 0;
	/** List header	*/
	private String[] trainInfoLabels = new String[] { Localizer.getText("TRAIN_INFO"), "" };
	/** side codes	*/
	private String[] sideCodes = new String[] { "BL", "BR" };
	/** constant header	*/
	private static String[] overviewHeaders;
	/** constant 'on time' text colors	*/
	private static int[] onTimeTextColors;
	/** constant 'on time' focus colors	*/
	private static int[] onTimeFocusColors;
	/** constant 'delayed' text colors	*/
	private static int[] delayTextColors;
	/** constant 'delayed' focus colors	*/
	private static int[] delayFocusColors;
	/** Loading stopovers failed	*/
	private boolean loadFailed = false;
	/** loadStopovers already showed its failure (network or parse error) or the wait was cancelled	*/
	boolean failureShown = false;
	/** First parsed time, used to detect times after midnight	*/
	private int firstMinutes = -1;
	/**	The timer for refreshing the screen every minute */
	private Timer refreshTimer;
	/** FormItems	*/
	private FormItem[] listItems;
	/** Indicates whether both the clock and the departure info could be put in one line */
	private boolean fitsOnLine;
	/** stopover active	*/
	private boolean stopoverActive = false;
	/** Map from note codes to icon indices	*/
	private Hashtable stationIdMap = null;
	/** the map image	*/
	private Image mapImage;
	/** "On" command	*/
	public final Command trainOnCommand = new Command(Localizer.getText("TRAIN_EIN"), Command.SCREEN, 5);
	/** "Off" Command	*/
	private final Command trainOffCommand = new Command(Localizer.getText("TRAIN_AUS"), Command.SCREEN, 5);
	/** Back FormItem	*/
	private FormItem backItem = new FormItem("<<< " + Localizer.getText("CMD_BACK"));

	static {
		// Each array has five entries, one per column of a stopover row (title, time, delay, name,
		// info). They match the texts array built in handleRequest.
		String[] headers = new String[5];
		headers[0] = "  " + Localizer.getText("OV_HEAD_AB");
		headers[1] = " R00:00";
		headers[2] = "BR+00";
		headers[3] = "  ";
		headers[4] = "  ";
		overviewHeaders = headers;
		int[] colors = new int[5];
		colors[0] = 0;
		colors[1] = 0;
		// In every colour array only column 2, the delay column, differs from the other columns.
		colors[2] = 16711680;
		colors[3] = 0;
		colors[4] = 0;
		delayTextColors = colors;
		colors = new int[5];
		colors[0] = 16777215;
		colors[1] = 16777215;
		colors[2] = 16776960;
		colors[3] = 16777215;
		colors[4] = 16777215;
		delayFocusColors = colors;
		colors = new int[5];
		colors[0] = 0;
		colors[1] = 0;
		colors[2] = '\uaa00';
		colors[3] = 0;
		colors[4] = 0;
		onTimeTextColors = colors;
		colors = new int[5];
		colors[0] = 16777215;
		colors[1] = 16777215;
		colors[2] = '\uaa00';
		colors[3] = 16777215;
		colors[4] = 16777215;
		onTimeFocusColors = colors;
	}
	
	/**
	 * Constructs a new StopoverScreen object.
	 * @param journey	The corresponding journey
	 * @param query	The corresponding RouteSelector
	 * @param parent	The parent screen
	 */
	public StopoverScreen(Connection2 journey, RouteSelector query, Displayable parent) {
		this.journey = journey;
		this.query = query; 
		this.parentScreen = parent;
		
		// Add commands and set listener
		addCommand(okCommand);
		addCommand(backCommand);
		setCommandListener(this);
		
		// Don't alternate background colors and don't cycle selection
		alternateRows = false;
		cycle = false;
		
		// Load the map (hard coded icon file and table title)
		mapImage = null;

		// A missing or unreadable map image leaves mapImage null. The station icons built from it
		// then fail inside their own try, and those items get no icon.
		try {
			mapImage = Image.createImage("/map.png");
		}
		catch (Exception e) { }
		
		stationIdMap = Localizer.loadPropertiesTable("map");
		
		// trainInfoLabels has two entries, so this is a one-element array. Index 0 exists only
		// while trainInfoLabels keeps at least two labels.
		listItems = new FormItem[trainInfoLabels.length - 1];
		SymbolImage[] symbols = new SymbolImage[]{new SymbolImage(Talnolor.logoImage)};
		listItems[0] = new FormItem(symbols, trainInfoLabels, sideCodes);
		listItems[0].setBottomLine(16777215);
		trainInfoLabels[1] = Localizer.formatClock(new CalendarTime());
		int width = symbols[0].width + FormItem.normalFont.stringWidth(trainInfoLabels[0] + trainInfoLabels[1]) + 4;
		// If the title and the clock do not fit, the clock slot is blanked. rebuildItems
		// only refills it while fitsOnLine is true.
		if (width >= this.getWidth()) {
			this.fitsOnLine = false;
			trainInfoLabels[1] = "";
		} else {
			this.fitsOnLine = true;
		}

		setHeaderItems(listItems);
		setBottomItem(new FormItem(""));
	}
	
	/**
	 * This method updates the items if e.g. the train stopover feature
	 * is activated or deactivated.
	 */
	private synchronized void rebuildItems() {
		// Set the appropriate status command
		if(!stopoverActive || !journey.isLegLoaded(index)) {
			removeCommand(trainOffCommand);
			addCommand(trainOnCommand);
		} else {
			removeCommand(trainOnCommand);
			addCommand(trainOffCommand);
			
			// Get the stopovers for the leg
			stopovers = journey.legStops[index];
		}
		
		// Get the item selection
		int selected = this.getSelectedIndex();
		
		// Collect all items
		Vector items = new Vector();
		CalendarTime now = new CalendarTime();
		if(fitsOnLine) {
			trainInfoLabels[1] = Localizer.formatClock(now);
		}
		
		boolean nextItemUrgent = false;
		
		// Add the "Back" item
		items.addElement(backItem);
		
		// Determine leg title and the first line (where to) for the info text
		String toWhere = journey.getSectionTitle(index);
		String where = journey.getLegTitle(index);
		
		// Create the info item text
		StringBuffer itemInfoText = new StringBuffer();
		itemInfoText.append("<b>").append(where).append("</b><br><br>");
		// "---" means no section title; the leg subtitle is used instead.
		if(!toWhere.equals("---")) {
			itemInfoText.append(Localizer.getText("TO")).append(" ").append(toWhere).append("<br><br>");
		} else {
			itemInfoText.append(Localizer.getText("TO")).append(" ").append(journey.getSubtitle(index)).append("<br><br>");
		}
		
		// Check for cancellation
		if(journey.getStatus() == -2) itemInfoText.append("<b>").append(Localizer.getText("RT_CANCEL")).append("<br><br>");
		
		int itemCount = journey.getItemCount(index);
		String itemText = "";
		
		for(int i = 0; i < itemCount; i ++) {
			String temp = journey.getItem(index, i);
			// Entries containing "???" are skipped; every other entry loses its first three
			// characters.
			if(temp.indexOf("???") == -1) itemText = itemText + temp.substring(3) + "<br>";
		}

		itemInfoText.append(itemText);
		Vector temp = TextScreen.parseLinks(itemInfoText.toString());

		for(int i = 0; i < temp.size(); i++) {
			items.addElement(temp.elementAt(i));
		}
		
		// Add the "aus"/"ein" item
		FormItem toggleItem;
		
		if(!stopoverActive || !journey.isLegLoaded(index)) {
			toggleItem = new FormItem(Localizer.getText("TRAIN_EIN"));
			toggleItem.setHint("ein");
		} else {
			toggleItem = new FormItem(Localizer.getText("TRAIN_AUS"));
			toggleItem.setHint("aus");
			
			stopovers = journey.legStops[index];
		}
		
		toggleItem.setBackgroundColor(0xFFE4E1);
		items.addElement(toggleItem);
		
		// Add stopovers
		for(int i = 0; stopoverActive && stopovers != null && i < stopovers.size(); i++) {
			FormItem curItem = (FormItem) stopovers.elementAt(i);
			
			// Mark the first stop not reached yet with a separator line
			if(!nextItemUrgent && curItem.getValue() != null && ((Vector) curItem.getValue()).size() >= 2 &&
			((CalendarTime) ((Vector) curItem.getValue()).elementAt(1)).getMinutes() >= now.getMinutes()) {
				nextItemUrgent = true;
				
				if(i > 0) curItem.setTopLine(0xEE0000);
			} else {
				curItem.setTopLine(-1);
			}
			
			items.addElement(curItem);
		}
		
		// Add stations
		int noteIndex = journey.getNextIndex(0);
		while(noteIndex != 0) {
			SymbolImage image = null;
			
			try {
				// Any missing map entry, non-numeric value or null image ends in the catch and
				// leaves image null.
				image = new SymbolImage(mapImage, Integer.parseInt((String) stationIdMap.get(journey.getExtraNote(noteIndex))));
			}
			catch (Exception e) { }
			
			// Get names
			String title = journey.getExtraTitle(noteIndex);
			String descr = journey.getExtraValue(noteIndex);
			// Advanced before the title check, so notes with an empty title are skipped instead of
			// looping.
			noteIndex = journey.getNextIndex(noteIndex);
			
			if (title.length() != 0) {
				FormItem item = new FormItem(image, title);
				item.setAlignTop(1);
				item.setHint("him");
				
				// Create info text
				itemInfoText.setLength(0);
				itemInfoText.append("<b>").append(title).append("</b><br><br>");
				
				if(!descr.equals("---")) {
					itemInfoText.append(descr);
				}
				
				item.setLabel(itemInfoText.toString());
				item.setBackgroundColor(0xE0FFE0);
				
				items.addElement(item);
			}
		}
		
		// Get as vector and update the screen
		FormItem[] itemArray = new FormItem[items.size()];
		items.copyInto(itemArray);
		
		setItems(itemArray, selected);
	}
	
	/**
	 * Processes user interaction: "Back", "OK" (show station info), "On/Off" (stopover)
	 */
	public final void commandAction(Command comm, Displayable disp) {
		// Currently selected FormItem
		FormItem item = getSelectedItem();
		
		// If the back button had been clicked, return to the parent screen
		if(comm == backCommand) {
			Talnolor.showScreen(parentScreen);
		} else
		// If the OK button had been clicked, display detailed information on the station, or open
		// the location menu according to the selected hint
		if(comm == okCommand) {
			// Platform links are handled before any hint-based action.
			if (TextScreen.handlePlatformRequest(item)) return;
			
			// Hints: "ein"/"aus" switch stopovers, "him" opens the note text, "so" marks a
			// stopover row. Any other item returns to the parent screen.
			if(item.getHint() != null && item.getHint().equals("ein")) {
				// Activate full screen mode
				commandAction(trainOnCommand, disp);
			} else
			if(item.getHint() != null && item.getHint().equals("aus")) {
				// Deactivate full screen mode
				commandAction(trainOffCommand, disp);
			} else
			if(item.getHint() != null && item.getHint().startsWith("him")) {
				Talnolor.showScreen(new TextScreen(Localizer.getText("CAP_INFO"), item.getLabel(), this));
			} else
			if(item.getHint() != null && item.getHint().startsWith("so")) {
				// Names
				String name = (String) ((Vector) item.getValue()).elementAt(0);

				// Create LocationFilter objects
				LocationFilter locFilter = StationListScreen.findStation(name);

				// An unknown station name falls back to a free-text filter with type index 1.
				if(locFilter == null) {
					locFilter = new LocationFilter(name);
					locFilter.setTypeIndex(1);
				}

				// Create LocationMenu object
				LocationMenu menu = new LocationMenu(locFilter, null, 0, item.getLabel(), 0, this);
				Talnolor.showScreen(menu);
			} else {
				Talnolor.showScreen(parentScreen);
			}
		} else
		if(comm == trainOnCommand && journey != null) {
			// Check whether query parameters for the detailed result have to be retrieved
			// first because this is the first time the user wants to see stopovers on this leg.
			if(!journey.isLegLoaded(index)) {
				// Get the query parameters in a separate thread with a WaitScreen
				progressScreen = new WaitScreen(Localizer.getText("CMD_STOPOVER_UPD"), this, this);
				// The stops of this leg are not cached yet. This screen is passed as the Runnable;
				// run() loads the stops and then shows this screen.
				Display.getDisplay(Talnolor.midlet).setCurrent(progressScreen);
			} else {
				// The leg has already been loaded, thus we can go for full
				// screen directly
				stopoverActive = true;
				
				// When the screen is not visible, showing it triggers showNotify, which rebuilds
				// the items. Otherwise the items are rebuilt here.
				if(Display.getDisplay(Talnolor.midlet).getCurrent() != this) {
					Talnolor.showScreen(this);
				} else {
					rebuildItems();
				}
			}
		} else
		if(comm == trainOffCommand) {
			stopoverActive = false;
			rebuildItems();
		} else
		// Update the text on the bottom
		if(comm == blankCommand) {
			String bottomText = "";
			
			if(item.getHint() != null && item.getHint().startsWith("so")) {
				// Strips the "so" prefix, leaving the date and platform text built in
				// handleRequest.
				bottomText = item.getHint().substring(2, item.getHint().length());
			}
			
			setBottomItem(new FormItem(bottomText));
			repaint();
		}
	}
	
	/** Gets the query parameters and displays the stopover screen (called in a separate thread) */
	public final void run() {
		// Load the stopovers
		stopovers = loadStopovers(progressScreen, index);
		
		// Display the screen
		if(!loadFailed && stopovers != null) {
			// Caching the stops on the journey lets later "on" commands skip the download.
			stopoverActive = true;
			journey.setLegStops(stopovers, index);
			Display.getDisplay(Talnolor.midlet).setCurrent(this);
		} else if (!failureShown) {
			// On a failure loadStopovers did not show, the journey cache is cleared and an error
			// screen leads back to the parent.
			stopovers = null;
			journey.clearCache();
			Talnolor.showScreen(new TextScreen(Localizer.getText("CAP_ERROR"), Localizer.getText("STOPOVER_ERR"), parentScreen));
		}
	}
	
	/** Gets the query parameters and stopovers */
	public final Vector loadStopovers(WaitScreen progressScreen, int index) {
		// Reset the progress
		progressScreen.addStep(3);
		stopovers = null;
		// Each load has its own error state and its own first time
		loadFailed = false;
		failureShown = false;
		firstMinutes = -1;
		// handleRequest and the commands use this field, so it must be set before parsing.
		this.index = index;
		
		// Prepare the URL
		UrlBuilder urlBuilder = new UrlBuilder((String) Talnolor.config.get("URL_TR_SERVER"), (String) Talnolor.config.get("URL_TR_DOCUMENT"));
		int i = 0;
        
		// Extra parameters
		while(Talnolor.config.containsKey("URL_TR_VAL_" + i)) {
			urlBuilder.addParam((String) Talnolor.config.get("URL_TR_KEY_" + i), (String) Talnolor.config.get("URL_TR_VAL_" + i));
			i++;
		}
		
		// Start station name
		if(journey.getOriginId() == null) {
			// Without an origin ID, stopId and localStopId keep their earlier values.
			// handleRequest still compares rows against them.
			urlBuilder.addParam((String) Talnolor.config.get("URL_TR_KEY_STATION"), query.getFirstPlace().getLabel());
		} else {
			// Stop ID and local stop ID
			stopId = journey.getDepartureStopIndex(index);
			localStopId = journey.getArrivalStopIndex(index);
			urlBuilder.addParam((String) Talnolor.config.get("URL_TR_KEY_STID"), "" + stopId);
			urlBuilder.addParam((String) Talnolor.config.get("URL_TR_KEY_LOCF_STID"), "" + localStopId);
		}
		
		// Leg title as text filter
		urlBuilder.addParam((String) Talnolor.config.get("URL_TR_KEY_TEXTF"), journey.getLegTitle(index));
		
		// Products
		if(query.getRouteLeg() != null) {
			urlBuilder.addParam((String) Talnolor.config.get("URL_TR_KEY_PRODF"), query.getRouteLeg().routeCache.getShortName());
		} else {
			if(query.getRouteStateRecord() == null || query.getRouteStateRecord().getShortName().equals("---")) {
				// Used when neither the route leg nor the state record supplies products.
				urlBuilder.addParam((String) Talnolor.config.get("URL_TR_KEY_PRODF"), "11111111111111");
			} else {
				urlBuilder.addParam((String) Talnolor.config.get("URL_TR_KEY_PRODF"), query.getRouteStateRecord().getShortName());
			}
		}
		
		// Get the time
		CalendarTime calendar = Localizer.makeDateTime(journey.getDate(), journey.getDuration(index));
		// HHMM may exceed 2400 after midnight. For example 2537 gives hours 25 % 24 = 1 and is
		// sent as "01:37".
		int minutes = Localizer.hhmmOf(calendar);
		StringBuffer buffer = new StringBuffer();
		
		if((minutes / 100) % 24 < 10) buffer.append("0");
		buffer.append((minutes / 100) % 24); buffer.append(":");
		if(minutes % 100 < 10) buffer.append("0");
		buffer.append(minutes % 100);
		urlBuilder.addParam((String) Talnolor.config.get("URL_TR_KEY_TIME"), buffer.toString());
		
		// Get the date
		buffer = new StringBuffer();
		// The format is DD.MM.YYYY. Calendar.MONTH is zero-based, so day 5 with MONTH 2 gives
		// "05.03.".
		if(calendar.getField(Calendar.DATE) < 10) buffer.append("0");
		buffer.append(calendar.getField(Calendar.DATE));
		buffer.append(".");
		if(calendar.getField(Calendar.MONTH) + 1 < 10) buffer.append("0");
		buffer.append(calendar.getField(Calendar.MONTH) + 1);
		buffer.append(".");
		buffer.append(calendar.getField(Calendar.YEAR));
		urlBuilder.addParam((String) Talnolor.config.get("URL_TR_KEY_DATE"), buffer.toString());
		
		// Download stations
		progressScreen.updateStep(0);
		byte[] data = null;
		
		try {
			String url = Localizer.replaceLangTokens(urlBuilder.buildUrl());
			data = Downloader.download(url, progressScreen);
		}
		catch (NetworkException e) {
			failureShown = true;
			// Skip the error alert if the wait screen signals so
			if(progressScreen.isAborted()) {
				return null;
			}
			
			Talnolor.showScreen(e.createErrorAlert(parentScreen));
			return null;
		}
		
		// Parse
		progressScreen.updateStep(1);
		// The parser calls handleRequest for each element, and that fills the stopovers field.
		XmlParser parser = new XmlParser(this);
		
		try {
			parser.parse(data);
		} catch (Exception e) {
			failureShown = true;
			journey.clearCache();
			Talnolor.showScreen(new TextScreen(Localizer.getText("CAP_ERROR"), Localizer.getText("STOPOVER_ERR"), parentScreen));
			return null;
		}
		
		// Update progress
		progressScreen.updateStep(2);
		progressScreen.finishStep();
		
		// Return the stopovers
		return stopovers;
	}
	
	public final void startDocument() {}
	
	/**
	 * Handles responses from the server: "St" adds a stopover item, "Err" marks
	 * the loading as failed.
	 * 
	 * @param action response type
	 * @param map data map
	 * @param full unused
	 * @param info unused
	 * @return always false
	 */
	public final boolean handleRequest(String action, Hashtable map, boolean full, String info) {
		// Stopover entry
		if(action.equals("St")) {
			int evaId = -1;
			String name = "";
			String arrTime = "";
			String depTime = "";
			String arrDelay = "";
			String depDelay = "";
			String platform = "";
			String newPlatform = "";
			String realInfo = "";
			
			// Parse the results
			Enumeration keys = map.keys();
			
			while(keys.hasMoreElements()) {
				// Get the current key and content
				String currentKey = (String) keys.nextElement();
				String current = (String) map.get(currentKey);
				
				// Depending on the key value available in this notification, write it into
				// the appropriate variables
				if(currentKey.equals("evaId")) evaId = Integer.parseInt(current);
				if(currentKey.equals("name")) name = current;
				if(currentKey.equals("arrTime")) arrTime = current;
				if(currentKey.equals("arrDelay")) arrDelay = current;
				if(currentKey.equals("depTime")) depTime = current;
				if(currentKey.equals("depDelay")) depDelay = current;
				if(currentKey.equals("platform")) platform = current.trim();
				if(currentKey.equals("newpl")) newPlatform = current;
				if(currentKey.equals("realinfo")) realInfo = current;
				if(currentKey.equals("info")) realInfo = realInfo + " " + current;
			}
			
			// If something has been received
			if(depTime.length() == 0 && arrTime.length() == 0) return false;
			
			// Create the overview item
			String[] texts = new String[5];
			texts[0] = "";
			texts[1] = "";
			texts[2] = "";
			texts[3] = name;
			texts[4] = "";
			StringBuffer bf = new StringBuffer();
			bf.setLength(0);
			
			String delay = "";
			FormItem item = new FormItem(null, texts, overviewHeaders);
			String itemTitle = "";
			String shownTime = "";
			CalendarTime time = null;
			
			// Only use the value matching the station's purpose
			if(!depTime.equals("") && localStopId != evaId) {
				shownTime = depTime;
				itemTitle = Localizer.getText("OV_HEAD_AB");
				time = Localizer.makeDateTime(journey.getDate(), toMinutes(depTime));
				delay = depDelay;
			} else if(!arrTime.equals("") || localStopId == evaId) {
				shownTime = arrTime;
				itemTitle = Localizer.getText("OV_HEAD_AN");
				time = Localizer.makeDateTime(journey.getDate(), toMinutes(arrTime));
				delay = arrDelay;
			}
			
			// Whether delayed shown
			if(!delay.equals("")) {
				// The first character (the sign) is dropped. "+3" counts as on time; "+5" or more
				// uses the delay colours.
				if(Integer.parseInt(delay.substring(1, delay.length())) < 5) {
					item.setTextColors(onTimeTextColors);
					item.setFocusColors(onTimeFocusColors);
				} else {
					item.setTextColors(delayTextColors);
					item.setFocusColors(delayFocusColors);
				}
			}
			
			// Add arrival information
			if(!arrTime.equals("") && stopId != evaId) {
				bf.append(Localizer.getText("OV_HEAD_AN")).append(" ").append(arrTime);
				if (!arrDelay.equals(""))
					bf.append(arrDelay).append(" ");
                bf.append(" ").append(Localizer.formatDate(Localizer.makeDateTime(journey.getDate(), toMinutes(arrTime))));
			}
			
			// Add departure information
			if(!depTime.equals("")) {
				bf.append("<br>");
				bf.append(Localizer.getText("OV_HEAD_AB")).append(" ").append(depTime);
				if (!depDelay.equals(""))
					bf.append(depDelay).append(" ");
                bf.append(" ").append(Localizer.formatDate(Localizer.makeDateTime(journey.getDate(), toMinutes(depTime))));
			}
			
			// Make hint
			String hint = "so";
			Vector values = new Vector();
			values.addElement(name);
			
			// Element 0 is the name used for the location menu, and element 1 is the time used for
			// the next-stop marker.
			if(time != null) {
				values.addElement(time);
				hint += Localizer.formatDate(time);
			}
			
			item.setValue(values);
			
			// Extra info
			if(!newPlatform.equals("")) {
				hint += "|" + Localizer.getText("CAL_HEUTE") + " " + Localizer.getText("PLATF") + " " + newPlatform;
				bf.append("<br>");
				bf.append(Localizer.getText("CAL_HEUTE")).append(" ").append(Localizer.getText("PLATF")).append(" ").append(newPlatform);
			} else if(!platform.equals("")) {
				hint += "|" + Localizer.getText("PLATF") + " " + platform;
				bf.append("<br>");
				bf.append(Localizer.getText("PLATF")).append(" ").append(platform);
			}
			
			if(!realInfo.equals("")) {
				bf.append("<br>");
				bf.append(realInfo.trim());
				realInfo = "(" + realInfo.trim() + ")";
			}

			item.setHint(hint);
			texts[0] = itemTitle;
			texts[1] = shownTime;
			texts[2] = "" + delay;
			texts[4] = realInfo;
			item.setLabel(bf.toString().trim());
			
			// Add the item currently processed
			if(stopovers == null) stopovers = new Vector();
			stopovers.addElement(item);
			
			// If this is the station the stopover starts from, set its stopover index
			if(stopId == evaId) {
				// Both index arrays are created with one slot per journey part, and only this
				// leg's slot is written.
				if(journey.minIndexes == null) journey.minIndexes = new int[journey.getPartCount()];
				journey.minIndexes[index] = stopovers.size() - 1;
			}
			
			// If this is the station the stopover ends at, set its stopover index
			if(localStopId == evaId) {
				if(journey.maxIndexes == null) journey.maxIndexes = new int[journey.getPartCount()];
				journey.maxIndexes[index] = stopovers.size() - 1;
			}
		} else
		if(action.equals("Err")) {
			// run() checks this flag and shows the error screen.
			loadFailed = true;
			
			Enumeration values = map.elements();
	    	
			while(values.hasMoreElements()) {
				String result = (String) values.nextElement();
				System.out.println(result);
			}
		}
		
		// Nothing
		return false;
	}
	
	public final void endDocument() {}

	/**
	 * Converts a time into an HHMM number.
	 * @param time The time to convert (in HH:MM format)
	 * @return The converted time, 2400 added for times after midnight
	 */
	private int toMinutes(String time) {
		// "HH:MM" becomes HH*100+MM, so "23:50" gives 2350.
		int minutes = Integer.parseInt(time.substring(0, time.indexOf(':'))) * 100 + Integer.parseInt(time.substring(time.indexOf(':') + 1, time.length()));
		
		// Remember the first time parsed
		if(firstMinutes == -1) {
			// The first time parsed in this load becomes the reference; loadStopovers resets it.
			firstMinutes = minutes;
		}
		
		// Correct minutes if the train goes after midnight
		if(firstMinutes > minutes) {
			minutes += 2400;
		}
		
		return minutes;
	}

	/**
	 * Updates the items and schedules the next update on the next full minute.
	 */
	public final void onTimer(int index) {
		// Update all items
		rebuildItems();
		
		// Schedule the next update on the next full minute
		DelayedCallTask task = new DelayedCallTask(this);
		// The previous timer is cancelled, so only the one kept in refreshTimer runs.
		if (this.refreshTimer != null) this.refreshTimer.cancel();
		this.refreshTimer = new Timer();
		// The delay runs to the next full minute. If 42,500 ms of the current minute have passed,
		// the delay is 17,500 ms.
		this.refreshTimer.schedule(task, 60000 - (new Date()).getTime() % 60000);
	}
	
	/**
	 * Needs to update the screen so that the current time is used again.
	 */
	public final void showNotify() {
		super.showNotify();
		
		// Update all items
		rebuildItems();
		
		// Schedule the next update on the next full minute
		DelayedCallTask task = new DelayedCallTask(this);
		if (this.refreshTimer != null) this.refreshTimer.cancel();
		this.refreshTimer = new Timer();
		this.refreshTimer.schedule(task, 60000 - (new Date()).getTime() % 60000);
	}

	/**
	 * Cancels the (active) timer when the screen is not shown.
	 */
	public final void hideNotify() {
		// Each new timer cancels the one before, so only the one stored can still run.
		refreshTimer.cancel();
	}
	
	/**
	 * Sets the index of the leg shown.
	 */
	public final void setIndex(int index) {
		// Must be set before the "on" command, which loads or shows stops for this index.
		this.index = index;
	}
}

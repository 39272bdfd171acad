/*
 * Lists, saves and deletes timetable relations stored on the device, and gives other screens
 * static helpers to look them up. Each relation is indexed in the relation RecordCache under a key
 * that joins the start label, the destination label and the first and last valid day numbers. Its
 * value joins the name of a per-relation RecordStore, a display name and a timestamp. A static
 * Hashtable groups keys by start/destination pair so findRelationKey can pick the best validity
 * match; saveRelation and deleteRelation both rebuild it. The screen does loading, deleting, info
 * and trip work on a worker thread, and run() picks the task from the mode field set just before
 * each Thread is started.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * A list of stored timetable relations.
 */
public final class RelationList extends MultiTapTextScreen implements ConfirmListener, Runnable, CommandListener {

	/**
	 * Tasks for run() on the worker thread. The three delete values also serve as ConfirmDialog
	 * task ids, so handleConfirm can copy the id straight into mode.
	 */
	private static final int MODE_CONFIRM_DELETE = 1;
	private static final int MODE_CONFIRM_DELETE_ALL = 2;
	private static final int MODE_CONFIRM_DELETE_OLD = 3;
	private static final int MODE_LOAD_ALL = 4;
	private static final int MODE_OPEN_RELATION = 5;
	private static final int MODE_PREPARE_TRIP = 6;
	private static final int MODE_SHOW_TRIPS = 7;

	/**
	 * Stored as decimal strings under "sortorder" in the settings store. Start and destination
	 * orders group rows under station separator rows and allow filtering; creation order gives a
	 * flat list.
	 */
	private static final int SORT_BY_START = 1;
	private static final int SORT_BY_DEST = 2;
	/** Sorts by the timestamp stored with each relation. */
	private static final int SORT_BY_CREATION = 0;

	/**
	 * Names of the caches used here: the relation index, the bidirectional flag bits (keyed by
	 * relation key or station label), and settings holding the sort order and the lastIndex
	 * counter.
	 */
	private static final String STORE_RELATIONS = "relationlist";
	private static final String STORE_RELATION_TYPES = "relationtypes";
	private static final String STORE_SETTINGS = "relsettings";

	/**
	 * Maps a joined "start, destination" label pair to a Vector of full relation keys; null means
	 * it must be rebuilt, which findRelationKey does lazily.
	 */
	private static Hashtable cache = null;

	/**
	 * Read once in the constructor; changing the order builds a new RelationList instead of
	 * re-sorting this one.
	 */
	private int sortOrder;

	private Displayable parent = null;

	/**
	 * Full sorted row list built by loadItems, from which filterItems picks; it stays null until
	 * the first load, which is what showNotify tests.
	 */
	private FormItem[] items = null;
	/**
	 * Allocated only for grouped sorts; slot 1 echoes the filter text typed so far, so every use
	 * of it is guarded by sortOrder != SORT_BY_CREATION.
	 */
	private FormItem[] headerItems = null;
	/**
	 * True while the worker rebuilds the rows; commands that act on the selected row are ignored
	 * meanwhile.
	 */
	private boolean loading = true;

	private Command cmdAssume = new Command(Localizer.getText("CMD_ASSUME"), Command.SCREEN, 2);
	private Command cmdInfo = new Command(Localizer.getText("CMD_INFO"), Command.SCREEN, 3);
	private Command cmdStart = new Command(Localizer.getText("CMD_START"), Command.SCREEN, 4);
	private Command cmdDest = new Command(Localizer.getText("CMD_DEST"), Command.SCREEN, 6);
	private Command cmdTime = new Command(Localizer.getText("CMD_TIME"), Command.SCREEN, 5);
	private Command cmdUpdate = new Command(Localizer.getText("CMD_CR_UPDATE"), Command.SCREEN, 7);
	private Command cmdUpdateAll = new Command(Localizer.getText("CMD_CR_UPDATEALL"), Command.SCREEN, 7);
	private Command cmdDelete = new Command(Localizer.getText("CMD_DELETE"), Command.SCREEN, 8);
	private Command cmdDeleteAll = new Command(Localizer.getText("CMD_DELETEALL"), Command.SCREEN, 10);
	private Command cmdDeleteOutOfDate = new Command(Localizer.getText("CMD_DELETEOUTOFDATE"), Command.SCREEN, 9);

	/**
	 * Hands the chosen relation key from commandAction to run() for the delete and info tasks;
	 * run() clears it after use.
	 */
	private String selectedKey = null;
	private int mode;

	/**
	 * Choice list for the update-all command; commandAction compares the source Displayable with
	 * it to route that list's commands, and resets it to null once the list is left.
	 */
	private List selectList;

	/**
	 * Builds only the commands and headers; rows are loaded later by showNotify on a worker
	 * thread.
	 */
	public RelationList(Displayable parent) {
		this.parent = parent;

		RecordCache settings = RecordCache.getStore(STORE_SETTINGS);
		// A missing setting falls back to grouping by start; a stored "0" selects creation order.
		sortOrder = (settings.getString("sortorder") != null) ? Integer.parseInt(settings.getString("sortorder")) : SORT_BY_START;

		addCommand(backCommand);
		addCommand(okCommand);
		addCommand(cmdAssume);
		addCommand(cmdTime);
		addCommand(cmdStart);
		addCommand(cmdDest);
		addCommand(cmdUpdate);
		addCommand(cmdUpdateAll);
		addCommand(cmdDelete);
		addCommand(cmdDeleteOutOfDate);
		addCommand(cmdDeleteAll);
		addCommand(cmdInfo);

		setCommandListener(this);
		// Shown while there are no rows; loadItems replaces it with the LIST_INIT text after
		// loading.
		setFallbackItem(new FormItem(Localizer.getText("AW_MOMENT")));
		alternateRows = false;

		// Creation order gets a single header row; grouped orders add a second row that shows the
		// filter prompt and later the typed filter text.
		if (sortOrder == SORT_BY_CREATION) {
			setHeaderItem(new FormItem(new SymbolImage(Talnolor.logoImage), Localizer.getText("RL_REL")));
		} else {
			headerItems = new FormItem[2];
			headerItems[0] = new FormItem(new SymbolImage(Talnolor.logoImage), Localizer.getText("RL_REL"));
			headerItems[0].markChanged(true);
			headerItems[0].setStyles(new String[] {"B"});
			headerItems[1] = new FormItem("< " + Localizer.getText("SL_INPUT_INIT_HELP"));
			headerItems[1].markChanged(true);
			headerItems[1].setBottomLine(0xFFFFFF);
			setHeaderItems(headerItems);
		}
	}

	/**
	 * Starts loading only when no rows exist yet, so coming back from dialogs doesn't reload;
	 * delete tasks reload through run().
	 */
	public final void showNotify() {
		super.showNotify();

		if (items == null) {
			mode = MODE_LOAD_ALL;
			new Thread(this).start();
		}
	}

	public final void commandAction(Command cmd, Displayable disp) {
		// Commands from the update-all list: back returns to this screen, while select shows a
		// waiting form and starts showTrips on the worker, using trip mode for the first entry and
		// prepare mode for the second.
		if (disp == selectList) {
			if (cmd == backCommand) {
				Display.getDisplay(Talnolor.midlet).setCurrent(this);
				selectList = null;
			} else if (cmd == List.SELECT_COMMAND) {
				if (0 == selectList.getSelectedIndex()) {
					mode = MODE_SHOW_TRIPS;
				} else {
					mode = MODE_PREPARE_TRIP;
				}
				Form message = new Form(Localizer.getText("RL_REL"));
				message.append(Localizer.getText("AW_MOMENT"));
				Display.getDisplay(Talnolor.midlet).setCurrent(message);
				new Thread(this).start();

				selectList = null;
			}
			return;
		}

		// In a grouped sort with filter text present, back is passed to the text screen's key
		// handling instead of leaving; only an empty filter, or creation order, returns to the
		// parent.
		if (cmd == backCommand) {
			String filterString = getText();
			if (filterString.length() > 0 && sortOrder != SORT_BY_CREATION) {
				keyPressed(Integer.MAX_VALUE);
			} else {
				Display.getDisplay(Talnolor.midlet).setCurrent(parent);
			}
		} else if (cmd == MultiTapTextScreen.commitCommand && sortOrder != SORT_BY_CREATION) {
			// Echoes the typed text followed by "<" in the header; with nothing typed the string
			// is just "<" (length 1) and the prompt is appended, e.g. "BER" shows as "BER<".
			String filterString = getText() + "<";
			if (filterString.length() == 1) filterString += " " + Localizer.getText("SL_INPUT_INIT_HELP");
			headerItems[1] = new FormItem(filterString);
			headerItems[1].markChanged(true);
			headerItems[1].setBottomLine(0xFFFFFF);
			layout();
			repaint();
		} else if (cmd == MultiTapTextScreen.doneCommand && sortOrder != SORT_BY_CREATION) {
			filterItems(getText());
		} else if (cmd == cmdDeleteOutOfDate) {
			ConfirmDialog dialog = new ConfirmDialog(this, Localizer.getText("RL_ASK_DELETEOUTOFDATE"), MODE_CONFIRM_DELETE_OLD);
			Display.getDisplay(Talnolor.midlet).setCurrent(dialog);
		} else if (cmd == cmdDeleteAll) {
			ConfirmDialog dialog = new ConfirmDialog(this, Localizer.getText("RL_ASK_DELETEALL"), MODE_CONFIRM_DELETE_ALL);
			Display.getDisplay(Talnolor.midlet).setCurrent(dialog);
		} else if (cmd == cmdTime) {
			// Each sort command saves the new order, then replaces this screen with a fresh list
			// built in that order.
			setSortOrder(SORT_BY_CREATION);
			Display.getDisplay(Talnolor.midlet).setCurrent(new RelationList(parent));
		} else if (cmd == cmdStart) {
			setSortOrder(SORT_BY_START);
			Display.getDisplay(Talnolor.midlet).setCurrent(new RelationList(parent));
		} else if (cmd == cmdDest) {
			setSortOrder(SORT_BY_DEST);
			Display.getDisplay(Talnolor.midlet).setCurrent(new RelationList(parent));
		} else if (!(cmd == blankCommand || cmd == MultiTapTextScreen.commitCommand || cmd == MultiTapTextScreen.doneCommand) && !loading) {
			FormItem selectedItem = getSelectedItem();
			// With no row selected, an error screen is shown that continues to a new connection
			// request.
			if (selectedItem == null) {
				TextScreen errorScreen = new TextScreen(Localizer.getText("CAP_ERROR"), Localizer.getText("RL_NOREL"), new ConnectionRequestScreen(parent));
				Display.getDisplay(Talnolor.midlet).setCurrent(errorScreen);
				return;
			}

			String hint = selectedItem.getHint();
			// An item without a hint or a group separator carries no relation key; the row after it
			// is used instead.
			if (hint == null || hint.equals("no select")) {
				selectedItem = getItem(getSelectedIndex() + 1);
			}

			// Assume and OK either fill in a connection request screen or open the route directly;
			// the relation key holds the station labels in parts 0 and 1.
			if (cmd == cmdAssume || cmd == okCommand) {
				String key = selectedItem.getHint();
				if (cmd == cmdAssume) {
					// Assuming a bidirectional relation goes straight to the waypoint list for its
					// start station; any other relation replaces the parent with a fresh request
					// screen, so the code below fills that in.
					if (isBidirectional(key, 1)) {
						Displayable successScreen;
						String[] keyParts = TextUtils.split(selectedItem.getHint());
						LocationFilter start = StationListScreen.findStation(keyParts[0]);
						successScreen = new WayPointListScreen(start, new MainMenu());
						Display.getDisplay(Talnolor.midlet).setCurrent(successScreen);
						return;
					} else {
						parent = new ConnectionRequestScreen(new MainMenu());
					}
				}

				String[] keyParts = TextUtils.split(key);
				LocationFilter from = StationListScreen.findStation(keyParts[0]);
				LocationFilter to = StationListScreen.findStation(keyParts[1]);
				if (isBidirectional(key, 1)) {
					// type 99 marks the destination of a bidirectional relation
					to = new LocationFilter(keyParts[1], "-1");
					to.setTypeIndex(99);
				}

				/*
				 * Try to fill in the parent dialog, if this is set.
				 */
				ConnectionRequestScreen crs = null;
				try {
					crs = (ConnectionRequestScreen) parent;
				} catch (ClassCastException e) {
				}
				if (crs == null) {
					Talnolor.openRoute(from, to, this);
				} else {
					crs.onResult(from, 1);
					crs.onResult(to, 2);
					Display.getDisplay(Talnolor.midlet).setCurrent(crs);
				}
			} else if (cmd == cmdUpdate) {
				// Re-runs the search for this relation with this screen as the back target.
				openRelation(selectedItem.getHint(), this);
			} else if (cmd == cmdUpdateAll) {
				// Offers two update choices whose index later decides between the trip and prepare
				// modes.
				selectList = new List(Localizer.getText("CMD_CR_UPDATEALL"), List.IMPLICIT);
				selectList.addCommand(backCommand);
				selectList.append(Localizer.getText("RL_UPDALL_NEXT"), null);
				selectList.append(Localizer.getText("RL_UPDALL_CURRENT"), null);
				selectList.setCommandListener(this);
				selectList.setSelectedIndex(0, true);
				Display.getDisplay(Talnolor.midlet).setCurrent(selectList);
			} else if (cmd == cmdDelete) {
				// Kept for run(); the confirmation text shows the relation as "start ->
				// destination".
				selectedKey = selectedItem.getHint();

				String[] keyParts = TextUtils.split(selectedItem.getHint());
				ConfirmDialog dialog = new ConfirmDialog(this, Localizer.getText("RL_ASK_DELETE1") + keyParts[0] + " -> " + keyParts[1] + Localizer.getText("RL_ASK_DELETE2"), MODE_CONFIRM_DELETE);
				Display.getDisplay(Talnolor.midlet).setCurrent(dialog);
			} else if (cmd == cmdInfo) {
				// Info is read on the worker thread while a waiting form is shown.
				mode = MODE_OPEN_RELATION;
				selectedKey = selectedItem.getHint();
				Form message = new Form(Localizer.getText("RL_REL"));
				message.append(Localizer.getText("AW_MOMENT"));
				Display.getDisplay(Talnolor.midlet).setCurrent(message);
				new Thread(this).start();
			}
		}
	}

	/**
	 * Collects a row per stored key plus separators, keeping bidirectional relations apart in
	 * grouped sorts so they can be merged afterwards: destination order appends them, and start
	 * order puts each one right below the last row carrying the same label.
	 */
	private void loadItems() {
		Vector newlyAdded = new Vector();
		Vector bidirectionalItems = new Vector();
		String key;
		RecordCache relations = RecordCache.getStore(STORE_RELATIONS);

		boolean grouped = (sortOrder == SORT_BY_DEST || sortOrder == SORT_BY_START);

		Enumeration e = relations.keys();
		while (e.hasMoreElements()) {
			key = (String) e.nextElement();
			if (grouped && isBidirectional(key, 1)) {
				addRelationItem(bidirectionalItems, key);
			} else {
				addRelationItem(newlyAdded, key);
			}
		}
		for (int i = 0; i < bidirectionalItems.size(); i++) {
			FormItem item = (FormItem) bidirectionalItems.elementAt(i);
			if (sortOrder == SORT_BY_DEST) {
				newlyAdded.addElement(item);
			} else if (sortOrder == SORT_BY_START) {
				int ix;
				// Searches from the end for the last row with the same label; separators from the
				// bidirectional list are not inserted when such a row exists, and anything whose
				// label has no match goes in by sorted insert.
				for (ix = newlyAdded.size() - 1; ix >= 0; ix--) {
					FormItem existing = (FormItem) newlyAdded.elementAt(ix);
					if (item.getLabel().equals(existing.getLabel())) {
						if (item.getHint() != null && (item.getHint() == null || !item.getHint().equals("no select"))) {
							newlyAdded.insertElementAt(item, ix + 1);
						}
						break;
					}
				}
				if (ix < 0) insertSorted(newlyAdded, item);
			}
		}

		this.items = new FormItem[newlyAdded.size()];
		newlyAdded.copyInto(items);

		// Alternates the two background colors between rows and restarts after each separator, so
		// every group begins with the same color.
		if (sortOrder == SORT_BY_START) {
			boolean background = false;
			for (int i = 0; i < this.items.length; i++) {
				if (this.items[i].getHint() != null && this.items[i].getHint().equals("no select")) {
					background = false;
				} else {
					this.items[i].setBackgroundColor((background ? 0xe7e7e7 : 0xffffff));
					background = !background;
				}
			}
		}

		// Creation order shows the rows at once; grouped orders only clear the filter text here.
		if (sortOrder == SORT_BY_CREATION) {
			setItems(items);
		} else {
			setText("");
		}
		setFallbackItem(new FormItem(Localizer.getText("LIST_INIT")));

		loading = false;
		repaint();
	}

	/**
	 * Adds a separator for the grouping station to the target vector when none is there yet, then
	 * builds the row for the current sort; sortBy is the start label for start order and the
	 * destination label otherwise.
	 */
	private void addRelationItem(Vector intoVector, String key) {
		String[] keyParts = TextUtils.split(key);
		String sortBy = (sortOrder == SORT_BY_START ? keyParts[0] : keyParts[1]);

		if (sortOrder == SORT_BY_START || sortOrder == SORT_BY_DEST) {
			int ix;
			for (ix = 0; ix < intoVector.size(); ix++) {
				FormItem item = (FormItem) intoVector.elementAt(ix);
				if (item.getLabel().equals(sortBy)) break;
			}

			// Separators carry the hint "no select", which commandAction, insertSorted and the
			// background loop use to tell them from relation rows.
			if (ix == intoVector.size()) {
				FormItem separator = new FormItem(sortBy);
				separator.setLabel(sortBy);
				separator.setBackgroundColor(sortOrder == SORT_BY_START ? 0xbbbbbb : 0xe7e7e7);
				separator.setHint("no select");
				insertSorted(intoVector, separator);
			}
		}
		FormItem item;
		if (sortOrder == SORT_BY_START) {
			// For a bidirectional row the destination text is cut into a short name and a
			// direction. If the texts were "Departures", "direction" and "Trip", then "Departures:
			// Main St, direction Park, Trip 5" becomes "Main St, direction Park, Trip 5";
			// indexDirection is 7, directionStart is 7+9+3=19, and indexTrip (23) ends the
			// direction "Park".
			if (isBidirectional(key, 1)) {
				/*
				 * This special case is made for bidirectional relations only.
				 */
				String origInfoText = " " + Localizer.getText("ANAB_TITLE");

				/*
				 * Remove the departures prefix from the destination text.
				 */
				String destination = keyParts[1];
				if (destination.startsWith(Localizer.getText("AN_AB_ABFAHRTEN") + ": ")) {
					destination = destination.substring(Localizer.getText("AN_AB_ABFAHRTEN").length() + 2);
				}

				/*
				 * Now extract the meaningful information.
				 */
				int indexDirection = destination.indexOf(", " + Localizer.getText("AN_AB_DIRECTION"));
				int indexTrip = destination.indexOf(", " + Localizer.getText("MAP_TEXT"));

				String shortName = destination;
				if (indexDirection >= 0) {
					// The +3 skips the ", " in front of the direction word and the space after it.
					int directionStart = indexDirection + Localizer.getText("AN_AB_DIRECTION").length() + 3;
					if (indexTrip > directionStart) {
						origInfoText += " " + Localizer.getText("TO") + " " + destination.substring(directionStart, indexTrip);
					} else {
						origInfoText += " " + Localizer.getText("TO") + " " + destination.substring(directionStart);
					}
				}
				if (indexTrip > 0) {
					shortName = destination.substring(0, indexTrip);
				}
				// Applied after the trip cut, so when both markers are present the direction cut
				// decides the short name, "Main St" in the example.
				if (indexDirection > 0) {
					shortName = destination.substring(0, indexDirection);
				}
				item = new FormItem(origInfoText, shortName);
				item.setStyles(new String[] {"  "});
				item.setBackgroundColor(0xffffff);
				item.setLabel(sortBy);
			} else {
				// Plain relations show " -> destination" with the stored display name as second
				// text.
				item = new FormItem(" -> " + keyParts[1], getRelationField(key, 1));
				item.setStyles(new String[] {"  "});
				item.setBackgroundColor(0xffffff);
				item.setLabel(sortBy);
			}
		} else if (sortOrder == SORT_BY_DEST) {
			// Destination order shows the start and the display name, e.g. " <- A | name".
			item = new FormItem(" <- " + keyParts[0] + " | " + getRelationField(key, 1));
			item.setStyles(new String[] {"  "});
			item.setBackgroundColor(0xffffff);
			item.setLabel(sortBy);
		} else {
			// Creation order puts the start on the main line and omits the arrow for bidirectional
			// relations.
			item = new FormItem(keyParts[0]);
			item.setBackgroundColor(0xffffff);
			item.setSubLabel((!isBidirectional(key, 1) ? " -> " : "") + keyParts[1] + " | " + getRelationField(key, 1));
		}
		// The full relation key goes in the hint; commands and the static helpers read it back
		// from there.
		item.setHint(key);

		insertSorted(intoVector, item);
	}

	/**
	 * Binary search for the first element that sorts after the new item, so items that compare
	 * equal keep insertion order. Grouped sorts compare labels with compareNames, then on a tie
	 * the other station of the key; separators use an empty string there.
	 */
	private void insertSorted(Vector intoVector, FormItem item) {
		int lower = 0;
		int upper = intoVector.size();

		while (lower != upper) {
			int lookAt = (lower + upper) / 2;
			FormItem currentItem = (FormItem) intoVector.elementAt(lookAt);

			boolean after = false;

			if (sortOrder == SORT_BY_START || sortOrder == SORT_BY_DEST) {
				String hint2 = currentItem.getHint();
				String label2 = currentItem.getLabel();
				String principal2 = "";
				if (hint2 != null && !hint2.equals("no select")) {
					String[] keyParts = TextUtils.split(hint2);
					principal2 = (sortOrder == SORT_BY_START ? keyParts[1] : keyParts[0]);
				}

				String hint1 = item.getHint();
				String label1 = item.getLabel();
				String principal1 = "";
				if (hint1 != null && !hint1.equals("no select")) {
					String[] keyParts = TextUtils.split(hint1);
					principal1 = (sortOrder == SORT_BY_START ? keyParts[1] : keyParts[0]);
				}

				after = (StationListScreen.compareNames(label2, label1) > 0);

				if (!after && label2.equals(label1)) {
					after = (StationListScreen.compareNames(principal2, principal1) > 0);
				}
			} else {
				// Creation order compares stored timestamps, newest first: inserting 250 into
				// [300, 200, 100] checks 200 (after, upper=1), then 300 (not after, lower=1),
				// giving [300, 250, 200, 100].
				after = Long.parseLong(getRelationField(currentItem.getHint(), 2)) < Long.parseLong(getRelationField(item.getHint(), 2));
			}

			if (after) {
				upper = lookAt;
			} else {
				lower = lookAt + 1;
			}
		}
		intoVector.insertElementAt(item, lower);
	}

	/**
	 * Builds the key from the start and destination labels and the validity day numbers read from
	 * the relation bytes; an existing identical key is deleted first, so downloading again
	 * replaces it.
	 */
	public static void saveRelation(LocationFilter start, LocationFilter dest, byte[] relation) throws Exception {
		RecordCache relations = RecordCache.getStore(STORE_RELATIONS);

		ResourceReader reader = new ResourceReader(relation);
		int validFrom = reader.readUInt16(40);
		int validTo = reader.readUInt16(42);

		String key = TextUtils.join(new String[] {start.getLabel(), dest.getLabel(), String.valueOf(validFrom), String.valueOf(validTo)});
		if (relations.containsKey(key)) deleteRelation(key);

		RecordCache settings = RecordCache.getStore(STORE_SETTINGS);
		// The store name comes from the lastIndex counter plus one, e.g. "4" gives "R5"; the
		// counter is written only after the store is filled.
		int id = 1;
		if (settings.getString("lastIndex") != null) id += Integer.parseInt(settings.getString("lastIndex"));
		String recordsetName = "R" + id;

		RecordStore store;
		store = RecordStore.openRecordStore(recordsetName, true);
		try {
			// Record 1 holds the relation bytes, which readRelationRecord reads; record 2 starts
			// empty.
			store.addRecord(relation, 0, relation.length);
			byte[] initialClient = new byte[0];
			store.addRecord(initialClient, 0, initialClient.length);
		} finally {
			store.closeRecordStore();
		}

		// Index value: store name, display name with newlines flattened, and current time in
		// milliseconds.
		String[] values = new String[] {recordsetName, reader.getName().replace('\n', ' '), String.valueOf(new CalendarTime().toDate().getTime())};
		// A destination of type 99 marks the relation key and its start station as bidirectional.
		if ((dest != null) && (dest.getTypeIndex() == 99)) {
			setBidirectionalFlag(key);
			if (start != null) {
				setBidirectionalFlag(start.getLabel());
			}
		}
		relations.putString(key, TextUtils.join(values));
		settings.putString("lastIndex", String.valueOf(id));

		rebuildCache();
	}

	/**
	 * Forces the next findRelationKey to rebuild the pair map.
	 */
	public static void dropCache() {
		cache = null;
	}

	/**
	 * Only persists the value; the caller builds a new list to apply it.
	 */
	private static void setSortOrder(int sortOrder) {
		RecordCache settings = RecordCache.getStore(STORE_SETTINGS);
		settings.putString("sortorder", String.valueOf(sortOrder));
	}

	/**
	 * Case-insensitive match on row labels: rows whose label starts with the whole filter come
	 * first, then rows whose label contains every space-separated token, each in list order. "ma
	 * st" against "Main Street" is no prefix match, but both tokens occur, so it is a partial
	 * match. An empty filter keeps all rows.
	 */
	private void filterItems(String filterString) {
		FormItem[] newItems;
		Vector found = new Vector();
		Vector foundPartial = new Vector();
		filterString = filterString.toUpperCase();
		String[] filterTokens = TextUtils.splitOn(filterString, " ");

		for (int i = 0; i < this.items.length; i++) {
			FormItem item = this.items[i];
			if (filterString.length() == 0) {
				found.addElement(item);
			} else {
				if (item.getLabel().toUpperCase().startsWith(filterString)) {
					found.addElement(item);
				} else {
					boolean containsAll = true;
					for (int token = 0; token < filterTokens.length; token++) {
						if (item.getLabel().toUpperCase().indexOf(filterTokens[token].toUpperCase()) == -1) containsAll = false;
					}
					if (containsAll) {
						foundPartial.addElement(item);
					}
				}
			}
		}

		for (int i = 0; i < foundPartial.size(); i++) {
			found.addElement(foundPartial.elementAt(i));
		}

		newItems = new FormItem[found.size()];
		found.copyInto(newItems);
		setItems(newItems);
		// Selection moves to the first remaining row after every filter change.
		select(0);
	}

	/**
	 * Removes the relation's record store, then its index entry. A missing store still drops the
	 * entry, while other store errors keep it. Either way the flags for the key and both stations
	 * are cleared and cleanTypeFlags restores station flags from the relations that remain, before
	 * the pair map is rebuilt.
	 */
	public static void deleteRelation(String relationKey) {
		RecordCache relations = RecordCache.getStore(STORE_RELATIONS);
		String recordsetNameString = getRelationField(relationKey, 0);
		String[] keyParts = TextUtils.split(relationKey);
		LocationFilter start = StationListScreen.findStation(keyParts[0]);
		LocationFilter dest = StationListScreen.findStation(keyParts[1]);

		try {
			RecordStore.deleteRecordStore(recordsetNameString);
			relations.remove(relationKey);
		} catch (RecordStoreNotFoundException e) {
			// nothing left to delete but the index entry
			relations.remove(relationKey);
		} catch (RecordStoreException e) {
		} finally {
			RecordCache.getStore(STORE_RELATION_TYPES).remove(relationKey);
			if (start != null) RecordCache.getStore(STORE_RELATION_TYPES).remove(start.getLabel());
			if (dest != null) RecordCache.getStore(STORE_RELATION_TYPES).remove(dest.getLabel());
			cleanTypeFlags();
		}
		rebuildCache();
	}

	/**
	 * Deletes every relation whose start or destination label equals the label of the given
	 * station.
	 */
	public static void deleteRelationsFor(LocationFilter start) {
		RecordCache relations = RecordCache.getStore(STORE_RELATIONS);
		if (!relations.isEmpty()) {
			Enumeration keys = relations.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();

				String[] keyParts = TextUtils.split(key);
				if ((keyParts[0] != null && keyParts[0].equals(start.getLabel())) || (keyParts[1] != null && keyParts[1].equals(start.getLabel()))) {
					RelationList.deleteRelation(key);
				}
			}
		}

	}

	public static void deleteItem(FormItem item) {
		if (item.getHint() != null) {
			RelationList.deleteRelation(item.getHint());
		}
	}

	/**
	 * Bidirectional relations start a RequestTask from the start station with names read from the
	 * stored header, where "---" stands for an absent value; other relations start a normal route
	 * search.
	 */
	private static void openRelation(String relationKey, Displayable backScreen) {
		Talnolor.clearSession();
		String[] keyParts = TextUtils.split(relationKey);
		LocationFilter start = StationListScreen.findStation(keyParts[0]);
		LocationFilter dest = StationListScreen.findStation(keyParts[1]);
		// Stored names equal to "---" become null, or an empty array for the alternative name.
		if (isBidirectional(relationKey, 1)) {
			byte[] relation = null;
			ResourceReader reader;
			try {
				RecordCache.getStore(STORE_RELATIONS);
				relation = readRelationRecord(relationKey, 1);
				reader = new ResourceReader(relation);
			} catch (Throwable t) {
				TextScreen errorScreen = new TextScreen(Localizer.getText("CAP_ERROR"), Localizer.getText("RL_NOPLAN") + t, backScreen);
				Display.getDisplay(Talnolor.midlet).setCurrent(errorScreen);
				return;
			}
			new RequestTask(start, backScreen, !reader.getShortName().equals("---") ? reader.getShortName() : null, !reader.getAltName().equals("---") ? new String[] {reader.getAltName()} : new String[] {}, !reader.getLongName().equals("---") ? reader.getLongName() : null,
					10, keyParts[1]);
		} else {
			Talnolor.startRouteSearch(start, dest, backScreen);
		}
	}

	public static void openItemRelation(FormItem item, Displayable backScreen) {
		if (item != null && item.getHint() != null && item.getHint().length() > 0) {
			openRelation(item.getHint(), backScreen);
		}
	}

	public static void showItemInfo(FormItem item, Displayable backScreen) {
		if (item == null) return;
		if (item.getHint() == null || item.getHint().length() == 0) return;

		showRelationInfo(item.getHint(), backScreen);
	}

	/**
	 * Returns the counter saveRelation last used, 0 when none was saved.
	 */
	public static int getLastIndex() {
		RecordCache settings = RecordCache.getStore(STORE_SETTINGS);
		return (settings.getString("lastIndex") == null) ? 0 : Integer.parseInt(settings.getString("lastIndex"));
	}

	/**
	 * Reads a bundled resource whose header gives, for start and end station, offsets of two
	 * strings, a type and two 32-bit values, which become range start and end. Both stations are
	 * saved before the relation. Returns false only when the resource is missing; parse and save
	 * failures still return true.
	 */
	public static boolean importRelation(String filename) {
		final int HEADER_START_CODE = 0x02;
		final int HEADER_START_ALT_NAME = 0x04;
		final int HEADER_START_TYPE = 0x06;
		final int HEADER_START_LAT = 0x08;
		final int HEADER_START_LON = 0x0C;
		final int HEADER_END_CODE = 0x10;
		final int HEADER_END_ALT_NAME = 0x12;
		final int HEADER_END_TYPE = 0x14;
		final int HEADER_END_LAT = 0x16;
		final int HEADER_END_LON = 0x1A;

		byte[] record = Localizer.readResource(filename);
		if (record == null) return false;
		ResourceReader reader;
		try {
			reader = new ResourceReader(record);
		} catch (Throwable t) {
			return true;
		}

		LocationFilter start = new LocationFilter(reader.readString(reader.readUInt16(HEADER_START_CODE)), reader.readString(reader.readUInt16(HEADER_START_ALT_NAME)));
		start.setTypeIndex(reader.readUInt16(HEADER_START_TYPE));
		int[] coords = new int[] {reader.readInt32(HEADER_START_LAT), reader.readInt32(HEADER_START_LON)};
		start.setRangeStart(coords[0]);
		start.setRangeEnd(coords[1]);
		StationListScreen.saveStation(start);

		LocationFilter dest = new LocationFilter(reader.readString(reader.readUInt16(HEADER_END_CODE)), reader.readString(reader.readUInt16(HEADER_END_ALT_NAME)));
		dest.setTypeIndex(reader.readUInt16(HEADER_END_TYPE));
		coords = new int[] {reader.readInt32(HEADER_END_LAT), reader.readInt32(HEADER_END_LON)};
		dest.setRangeStart(coords[0]);
		dest.setRangeEnd(coords[1]);
		StationListScreen.saveStation(dest);

		try {
			saveRelation(start, dest, record);
		} catch (Throwable t) {
		}
		return true;
	}

	/**
	 * Builds one job per stored relation, an Object[] with start, names and destination text for
	 * bidirectional ones and a start/destination pair otherwise, then hands all jobs to a single
	 * RequestTask. The mode passed in chooses that task's numeric arguments. An unreadable
	 * bidirectional record stops everything with an error screen.
	 */
	private void showTrips(int mode) {
		Vector trips = new Vector();
		LocationFilter start;
		LocationFilter dest;
		String[] keyParts;
		String relationKey;

		Talnolor.clearSession();
		RecordCache relations = RecordCache.getStore(STORE_RELATIONS);
		if (!relations.isEmpty()) {
			Enumeration keys = relations.keys();
			while (keys.hasMoreElements()) {
				relationKey = (String) keys.nextElement();
				keyParts = TextUtils.split(relationKey);
				start = StationListScreen.findStation(keyParts[0]);
				dest = StationListScreen.findStation(keyParts[1]);

				if (isBidirectional(relationKey, 1)) {
					byte[] relation = null;
					ResourceReader reader;
					try {
						relation = readRelationRecord(relationKey, 1);
						reader = new ResourceReader(relation);
					} catch (Throwable t) {
						TextScreen errorScreen = new TextScreen(Localizer.getText("CAP_ERROR"), Localizer.getText("RL_NOPLAN") + t, parent);
						Display.getDisplay(Talnolor.midlet).setCurrent(errorScreen);
						return;
					}
					Object[] job = new Object[] {start, !reader.getShortName().equals("---") ? reader.getShortName() : null, !reader.getAltName().equals("---") ? new String[] {reader.getAltName()} : new String[] {},
							!reader.getLongName().equals("---") ? reader.getLongName() : null, keyParts[1]};
					trips.addElement(job);
				} else {
					LocationFilter[] job = new LocationFilter[] {start, dest};
					trips.addElement(job);
				}
			}
		}

		Talnolor.clearSession();
		if (mode == MODE_SHOW_TRIPS) {
			new RequestTask(trips, parent, ConnectionRequestScreen.getProductFilter(), -10, 2);
		} else {
			new RequestTask(trips, parent, ConnectionRequestScreen.getProductFilter(), -20, 1);
		}
	}

	/**
	 * Looks up the display name (index field 1) of the key findRelationKey picks for the pair and
	 * date.
	 */
	public static String getRelationName(LocationFilter from, LocationFilter to, CalendarTime date) {
		String key = RelationList.findRelationKey(from, to, date);
		return getRelationField(key, 1);
	}

	/**
	 * Refreshes the stored timestamp (field 2) of the chosen relation, which is also what creation
	 * order sorts by, then reads its relation bytes.
	 */
	public static byte[] loadRelationData(LocationFilter from, LocationFilter to, CalendarTime date) {
		byte[] relation = null;
		String key = (findRelationKey(from, to, date));
		if (key != null) {
			RecordCache relations = RecordCache.getStore(STORE_RELATIONS);
			String[] keyParts = TextUtils.split(relations.getString(key));
			keyParts[2] = String.valueOf(new CalendarTime().toDate().getTime());
			relations.putString(key, TextUtils.join(keyParts));
		}
		relation = readRelationRecord(key, 1);
		return relation;
	}

	/**
	 * side 0 tests start labels and side 1 destination labels; stops at the first match.
	 */
	public static boolean hasRelationWithStop(LocationFilter point, int side) {
		boolean result = false;

		RecordCache relations = RecordCache.getStore(STORE_RELATIONS);
		if (!relations.isEmpty()) {
			String[] keyParts;
			Enumeration keys = relations.keys();
			while (keys.hasMoreElements()) {
				keyParts = TextUtils.split((String) keys.nextElement());
				if (keyParts[side] != null && keyParts[side].equals(point.getLabel())) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	public static boolean hasRelation(LocationFilter start, LocationFilter dest, CalendarTime date) {
		String key = RelationList.findRelationKey(start, dest, date);
		if (key != null) return true;
		else
			return false;
	}

	/**
	 * Returns the first and last valid day numbers held in parts 2 and 3 of the chosen key.
	 */
	public static int[] getValidityRange(LocationFilter start, LocationFilter dest, CalendarTime date) {
		String key = RelationList.findRelationKey(start, dest, date);
		String[] keyParts = TextUtils.split(key);
		return new int[] {Integer.parseInt(keyParts[2]), Integer.parseInt(keyParts[3])};
	}

	/**
	 * Valid unless today's day number is past the end day of the key chosen for today; a range
	 * that has not started yet still counts as valid.
	 */
	public static boolean isRelationValid(LocationFilter start, LocationFilter dest) {
		CalendarTime date = new CalendarTime();
		String key = RelationList.findRelationKey(start, dest, date);
		if (key == null) {
			return false;
		}
		String[] keyParts = TextUtils.split(key);
		if (Integer.parseInt(keyParts[3]) < Localizer.dayNumber(date)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Groups every stored key under its joined start and destination labels.
	 */
	private static void rebuildCache() {
		cache = new Hashtable();
		Vector v;
		RecordCache relations = RecordCache.getStore(STORE_RELATIONS);
		Enumeration keys = relations.keys();
		while (keys != null && keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String[] keyParts = TextUtils.split(key);
			String mapKey = TextUtils.join(new String[] {keyParts[0], keyParts[1]});

			v = (Vector) cache.get(mapKey);
			if (v == null) v = new Vector();
			v.addElement(key);
			cache.put(mapKey, v);
		}
	}

	/**
	 * A pair with a single key returns it whatever the date. Otherwise keys whose range covers the
	 * day number are preferred, and a later candidate replaces the best when its start or end
	 * exceeds the best's. With day 100, keys 90–120 then 95–110 leave 95–110, because 95 > 90.
	 * Out-of-range keys are used only if none cover the day.
	 */
	public static String findRelationKey(LocationFilter start, LocationFilter dest, CalendarTime date) {
		if (cache == null) rebuildCache();
		String mapKey = TextUtils.join(new String[] {start.getLabel(), dest.getLabel()});
		Vector keys = (Vector) cache.get(mapKey);
		if (keys == null) return null;
		if (keys.size() == 1) return (String) keys.elementAt(0);

		if (date == null) date = new CalendarTime();
		int dayNo = Localizer.dayNumber(date);
		String bestKeyInLimits = null;
		int bestValidFromInLimits = 0;
		int bestValidToInLimits = 0;
		String bestKeyOutsideLimits = null;
		int bestValidFromOutsideLimits = 0;
		int bestValidToOutsideLimits = 0;

		for (int i = 0; i < keys.size(); i++) {
			String[] keyParts = TextUtils.split((String) keys.elementAt(i));
			int validFrom = Integer.parseInt(keyParts[2]);
			int validTo = Integer.parseInt(keyParts[3]);
			if (dayNo >= validFrom && dayNo <= validTo) {
				if ((bestValidFromInLimits < validFrom) || (bestValidToInLimits < validTo)) {
					bestKeyInLimits = (String) keys.elementAt(i);
					bestValidFromInLimits = validFrom;
					bestValidToInLimits = validTo;
				}
			} else {
				if ((bestValidFromOutsideLimits < validFrom) || (bestValidToOutsideLimits < validTo)) {
					bestKeyOutsideLimits = (String) keys.elementAt(i);
					bestValidFromOutsideLimits = validFrom;
					bestValidToOutsideLimits = validTo;
				}
			}
		}

		if (bestKeyInLimits != null) {
			return bestKeyInLimits;
		} else {
			return bestKeyOutsideLimits;
		}
	}

	/**
	 * Splits the index value; field 0 is the store name, 1 the display name, 2 the timestamp in
	 * milliseconds.
	 */
	private static String getRelationField(String relationKey, int fieldID) {
		RecordCache relations = RecordCache.getStore(STORE_RELATIONS);
		String[] relation = TextUtils.split(relations.getString(relationKey));
		return relation[fieldID];
	}

	/**
	 * Returns record 1 of the relation's store, or null for a null key or any store error.
	 */
	private static byte[] readRelationRecord(String relationKey, int record) {
		String recordsetNameString;
		byte[] relation = null;
		RecordStore store;

		if (relationKey != null) {
			recordsetNameString = getRelationField(relationKey, 0);
			try {
				store = RecordStore.openRecordStore(recordsetNameString, false);
				relation = store.getRecord(1);
				store.closeRecordStore();
			} catch (RecordStoreException e) {
				relation = null;
			}
		}
		return relation;
	}

	/**
	 * For the delete ids it empties the rows, shows the waiting text on this screen and starts the
	 * worker; cancelling just shows this screen again.
	 */
	public final void handleConfirm(boolean confirmed, int taskId) {
		if (confirmed) {
			switch (taskId) {
				case MODE_CONFIRM_DELETE:
				case MODE_CONFIRM_DELETE_ALL:
				case MODE_CONFIRM_DELETE_OLD:
					mode = taskId;
					loading = true;
					setFallbackItem(new FormItem(Localizer.getText("AW_MOMENT")));
					setItems(null);
					repaint();
					Display.getDisplay(Talnolor.midlet).setCurrent(this);
					new Thread(this).start();
			}
		} else {
			Display.getDisplay(Talnolor.midlet).setCurrent(this);
		}
	}

	/**
	 * Info text lists the relation, its name, a date from the header day number at offset 44, a
	 * header string, the size in whole kilobytes (5000 bytes gives 4KB) and a count from offset
	 * 30. Any failure shows the exception text on an error screen.
	 */
	private static void showRelationInfo(String relationKey, Displayable backScreen) {
		String info;
		byte[] relation;

		try {
			Talnolor.clearSession();
			RecordCache.getStore(STORE_RELATIONS);
			relation = null;
			String[] keyParts = TextUtils.split(relationKey);
			String start = keyParts[0];
			String dest = keyParts[1];

			relation = readRelationRecord(relationKey, 1);
			ResourceReader reader = new ResourceReader(relation);
			info = start + (!isBidirectional(relationKey, 1) ? " -> " : " ") + dest + "\n" + "\n";
			info += reader.getName().replace('\n', ' ') + "\n" + "\n";
			info += Localizer.getText("RL_INFO_ERST.AM") + "\n";
			info += Localizer.formatDate(Localizer.fromDayNumber(reader.readUInt16(44))) + "\n" + "\n";
			info += Localizer.getText("RL_INFO_PLANKEN") + "\n";
			info += reader.readHeaderString(0x30, 6) + "\n" + "\n";
			info += (relation.length / 1024) + "KB" + "\n" + "\n";
			info += Localizer.getText("RL_INFO_ANZVERB") + "\n";
			info += reader.readUInt16(30);
			TextScreen infoScreen = new TextScreen(Localizer.getText("CAP_INFO"), info, backScreen);
			Display.getDisplay(Talnolor.midlet).setCurrent(infoScreen);
		} catch (Throwable t) {
			TextScreen errorScreen = new TextScreen(Localizer.getText("CAP_ERROR"), Localizer.getText("RL_NOPLAN") + t, backScreen);
			Display.getDisplay(Talnolor.midlet).setCurrent(errorScreen);
		}
	}

	/**
	 * Delete and load tasks rebuild the rows and then show this screen; info and trip tasks show
	 * their own screens and return early.
	 */
	public final void run() {
		switch (mode) {
			case MODE_CONFIRM_DELETE:
				if (selectedKey != null) {
					deleteRelation(selectedKey);
					selectedKey = null;
					loadItems();
				}
				break;
			// Deleting all also drops lastIndex, so the next saved relation gets store name "R1".
			case MODE_CONFIRM_DELETE_ALL: {
				RecordCache relations = RecordCache.getStore(STORE_RELATIONS);
				if (!relations.isEmpty()) {
					Enumeration keys = relations.keys();
					while (keys.hasMoreElements()) {
						String key = (String) keys.nextElement();
						deleteRelation(key);
					}
				}
				RecordCache settings = RecordCache.getStore(STORE_SETTINGS);
				if (!settings.isEmpty()) {
					settings.remove("lastIndex");
				}
				loadItems();
				break;
			}
			case MODE_CONFIRM_DELETE_OLD: {
				RecordCache relations = RecordCache.getStore(STORE_RELATIONS);
				if (!relations.isEmpty()) {
					Enumeration keys = relations.keys();
					while (keys.hasMoreElements()) {
						String key = (String) keys.nextElement();
						String[] keyParts = TextUtils.split(key);
						// Out of date means today's day number is strictly after the key's end
						// day.
						if (Localizer.dayNumber(new CalendarTime()) > Integer.parseInt(keyParts[3])) {
							deleteRelation(key);
						}
					}
				}
				loadItems();
				break;
			}
			case MODE_LOAD_ALL:
				loadItems();
				break;
			case MODE_OPEN_RELATION:
				showRelationInfo(selectedKey, this);
				selectedKey = null;
				return;
			case MODE_PREPARE_TRIP:
				showTrips(MODE_PREPARE_TRIP);
				return;
			case MODE_SHOW_TRIPS:
				showTrips(MODE_SHOW_TRIPS);
				return;
			default:
				break;
		}
		Display.getDisplay(Talnolor.midlet).setCurrent(this);
	}

	/**
	 * Sets the bidirectional flag for the given key in the relation type
	 * store.
	 * 
	 * @param keyPart
	 *            the relation key or station to be marked
	 */
	private static void setBidirectionalFlag(String keyPart) {
		// ORs bit 1 into the stored number, treating a non-numeric value as 0: "4" becomes "5".
		String oldStatus;
		String newStatus;

		oldStatus = RecordCache.getStore(STORE_RELATION_TYPES).getString(keyPart);
		if (oldStatus == null) {
			RecordCache.getStore(STORE_RELATION_TYPES).putString(keyPart, 1 + "");
		} else {
			int flags = 0;
			try {
				flags = Integer.parseInt(oldStatus);
			} catch (Exception e) {
			}
			RecordCache.getStore(STORE_RELATION_TYPES).putString(keyPart, (flags | 1) + "");
		}
	}

	/**
	 * Checks if the given key carries the bidirectional flag.
	 * 
	 * @param keyPart
	 *            relation key or station label.
	 * @return True if the given key part was previously marked with
	 *         setBidirectionalFlag(). False otherwise.
	 */
	private static boolean isBidirectional(String keyPart, int type) {
		String status = RecordCache.getStore(STORE_RELATION_TYPES).getString(keyPart);
		if (status == null) {
			return false;
		}
		int flags;
		try {
			flags = Integer.parseInt(status);
		} catch (Exception e) {
			return false;
		}

		// Only the lowest bit counts, so "3" is bidirectional and "2" is not.
		return (flags & 0x1) == 1;
	}

	/**
	 * Tests the flag kept for the start station label, which saveRelation sets and cleanTypeFlags
	 * restores.
	 */
	public static boolean hasBidirectionalRelation(LocationFilter start) {
		return (start != null) && RelationList.isBidirectional(start.getLabel(), 1);
	}

	/**
	 * Re-flags the start station of each remaining bidirectional relation, because deleteRelation
	 * clears station flags that other relations may still need.
	 */
	private static void cleanTypeFlags() {
		RecordCache relations = RecordCache.getStore(STORE_RELATIONS);
		Enumeration keys = relations.keys();

		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String[] keyParts = TextUtils.split(key);
			LocationFilter from = StationListScreen.findStation(keyParts[0]);
			StationListScreen.findStation(keyParts[1]);

			if (isBidirectional(key, 1)) {
				if (from != null) {
					setBidirectionalFlag(from.getLabel());
				}
			}
		}
	}

	/**
	 * Rows for bidirectional relations whose start station label matches loc, showing destination
	 * text and display name with the key as hint.
	 */
	public static Vector listRelationsFor(LocationFilter loc) {
		RecordCache relations = RecordCache.getStore(STORE_RELATIONS);
		Vector results = new Vector();
		Enumeration keys = relations.keys();

		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String[] keyParts = TextUtils.split(key);
			if (keyParts.length > 1) {
				LocationFilter from = StationListScreen.findStation(keyParts[0]);
				if (from != null && from.getLabel().equals(loc.getLabel())) {
					if (isBidirectional(key, 1)) {
						FormItem item;
						item = new FormItem(keyParts[1], getRelationField(key, 1));
						item.setHint(key);
						results.addElement(item);
					}
				}
			}
		}

		return results;
	}

	public static void showItemRoute(FormItem item, Displayable forward) {
		if (item == null) return;
		String key = item.getHint();

		String[] keyParts = TextUtils.split(key);
		if (keyParts.length <= 1) return;

		LocationFilter from = StationListScreen.findStation(keyParts[0]);
		if (from == null) return;

		String dest = keyParts[1];
		// Builds the destination as type 99 with code "-1", the same way commandAction does for
		// bidirectional relations.
		LocationFilter to = new LocationFilter(dest, "-1");
		to.setTypeIndex(99);
		Talnolor.openRoute(from, to, forward);
	}

}

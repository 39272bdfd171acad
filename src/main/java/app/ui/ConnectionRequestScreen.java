/*
 * Lets the user pick a start and a target station, and optionally a via stop and a product filter,
 * then either opens a stored relation or starts an online route query. The constructor builds a
 * six-slot formItems array. updateDisplay runs from showNotify and on commit; it swaps slot 2
 * between incompleteItem, showItem and calcItem and adds or removes updateCommand. Chosen stations
 * come back through onResult, keyed by request type, and handleConfirm receives the answers from
 * the product filter and the online-update question. Start and target names that resolve to a
 * station are saved in the ConnectionRequest record cache under beginn and ende.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Form for a start/target connection request. Slot 2 of formItems holds the show, calculate or
 * incomplete item; a via item, once chosen, is inserted at slot 3.
 */
public final class ConnectionRequestScreen extends MultiTapTextScreen implements ConfirmListener, ResultHandler, CommandListener{

	/**
	 * Screen shown on the back command; routeHome also hands it to its station lists.
	 */
	private Displayable previous;
	private TextInputItem startItem, targetItem;
	private FormItem showItem = new FormItem(Localizer.getText("CR_SHOW"));
	private FormItem calcItem = new FormItem(Localizer.getText("CR_CALC"));
	private FormItem incompleteItem = new FormItem(Localizer.getText("CR_CALC"));

	private TextInputItem viaItem;
	/**
	 * Static so that getProductFilter can read the mask without an instance; each new screen
	 * replaces it.
	 */
	private static ProductFilterForm routeOptions;
	/**
	 * prodSelection holds the last confirmed selection code, prodMask the matching product mask,
	 * and prodSummary the text shown under prodItem.
	 */
	private String prodSelection = "";
	private String prodMask = "";
	private String prodSummary = "";
	private FormItem prodHeaderItem = new FormItem("");
	private FormItem prodItem = new FormItem(Localizer.getText("CR_PROD"));
	private FormItem resetItem = new FormItem(Localizer.getText("AN_AB_RESET_PRODUCTS"));
	/**
	 * Holds six slots, or seven once a via item has been inserted at slot 3.
	 */
	private FormItem[] formItems;

	private Command selectCommand = new Command(Localizer.getText("SE_TITLE"), Command.SCREEN, 4);
	private Command swapCommand = new Command(Localizer.getText("CMD_CR_BACKCON"), Command.SCREEN, 5);
	private Command updateCommand = new Command(Localizer.getText("CMD_CR_UPDATE"), Command.SCREEN, 6);
	private Command releaseCommand = new Command(Localizer.getText("RL_REL"), Command.SCREEN, 7);
	private Command addViaCommand = new Command(Localizer.getText("VIA_ADD"), Command.SCREEN, 10);
	private Command deleteViaCommand = new Command(Localizer.getText("VIA_DELETE"), Command.SCREEN, 11);
	private Command nearStartCommand = new Command(Localizer.getText("NEAR_START"), Command.SCREEN, 12);
	private Command nearTargetCommand = new Command(Localizer.getText("NEAR_TARGET"), Command.SCREEN, 13);

	public ConnectionRequestScreen(Displayable previous) {
		this.previous = previous;

		addCommand(ItemListScreen.okCommand);
		addCommand(backCommand);
		addCommand(selectCommand);
		addCommand(swapCommand);
		addCommand(releaseCommand);
		addCommand(nearStartCommand);
		addCommand(nearTargetCommand);
		addCommand(addViaCommand);
		addCommand(deleteViaCommand);
		setCommandListener(this);
		// The labels 3 and 4 match the request types used for start and target in onResult, as
		// label 8 on the via item matches type 8.
		startItem = new TextInputItem(Localizer.getText("CR_START"), "abItem", "", 3, 0, this);
		startItem.setLabel("3");
		targetItem = new TextInputItem(Localizer.getText("CR_ZIEL"), "anItem", "", 3, 0, this);
		targetItem.setLabel("4");
		
		// When the config has no PROD0 key, slots 3 to 5 stay null, so only start, target and slot
		// 2 carry items.
		formItems = new FormItem[6];

		formItems[0] = startItem;
		formItems[1] = targetItem;
		formItems[2] = showItem;
		if (Talnolor.config.containsKey("PROD0")) {
			formItems[3] = prodHeaderItem;
			formItems[4] = prodItem;
			formItems[5] = resetItem;
		}
		setItems(formItems);
		
        // The filter form's current selection code is applied back to it, so prodMask and
        // prodSummary start from that selection.
        routeOptions = new ProductFilterForm(this,1,false);
        prodSelection = routeOptions.getSelectionCode();
        routeOptions.applySelection(prodSelection);
      
		prodSummary = routeOptions.toString();
		prodMask = routeOptions.getProductMask();
		prodHeaderItem.setHint("no select");

		setHeaderItem(new FormItem(new SymbolImage(Talnolor.logoImage), Localizer.getText("CR_TITEL")));
		// Focuses slot 2 at once when both names resolve and a stored relation exists for a fresh
		// CalendarTime.
		if (StationListScreen.findStation((String)startItem.getValue()) != null
				&& StationListScreen.findStation((String)targetItem.getValue()) != null
				&& RelationList.hasRelation(StationListScreen.findStation((String)startItem.getValue()),	
						StationListScreen.findStation((String)targetItem.getValue()), new CalendarTime()))
			select(2);
	}

	/**
	 * Saves each name that resolves, then fills slot 2: the incomplete item when either field is
	 * empty, showItem when both resolve, no via is set and a relation exists, and calcItem
	 * otherwise. Only the showItem case offers updateCommand.
	 */
	private void updateDisplay() {
		RecordCache info = RecordCache.getStore("ConnectionRequest");
		if (StationListScreen.findStation((String)startItem.getValue()) != null)
			info.putString("beginn", (String)startItem.getValue());
		if (StationListScreen.findStation((String)targetItem.getValue()) != null)
			info.putString("ende", (String)targetItem.getValue());
		
		if (targetItem.getValue() == null || ((String)targetItem.getValue()).length() == 0
				|| startItem.getValue() == null || ((String)startItem.getValue()).length() == 0){
			incompleteItem.setSubLabel(Localizer.getText("CR_UNVOLLST"));
			formItems[2] = incompleteItem;
			removeCommand(updateCommand);
		}
		else if (StationListScreen.findStation((String)startItem.getValue()) != null
				&& StationListScreen.findStation((String)targetItem.getValue()) != null && viaItem == null
				&& (StationListScreen.findStation((String)startItem.getValue()) == null
				|| StationListScreen.findStation((String)targetItem.getValue()) == null
				|| RelationList.hasRelation(StationListScreen.findStation((String)startItem.getValue()),
						StationListScreen.findStation((String)targetItem.getValue()), new CalendarTime()))) {
			// The relation name may contain line breaks, which are flattened to spaces so it fits
			// the one-line sub-label.
			String rl = RelationList.getRelationName(StationListScreen.findStation((String)startItem.getValue()),
					StationListScreen.findStation((String)targetItem.getValue()), new CalendarTime());
			
			
			
			
			showItem.setSubLabel(rl.replace('\n', ' '));
			formItems[2] = showItem;
			addCommand(updateCommand);
		} else {
			String vProd = "";
			// Any '0' in the mask adds the CR_VPROD suffix; for example, mask "1101" gives the
			// internet text plus "/" and that text.
			if (prodMask.indexOf('0') != -1) {
				vProd = "/" + Localizer.getText("CR_VPROD");
			}
			calcItem.setSubLabel(Localizer.getText("CR_INTERNET") + vProd);
			formItems[2] = calcItem;
			removeCommand(updateCommand);
		}

		if (prodSummary != "") {
			prodItem.setSubLabel(prodSummary);
		}
		resetItem.setSubLabel(" ");
		repaint();
	}

	// implementation of CommandListener
	public final void commandAction(Command c, Displayable d) {
		// The focused item is read once, before dispatch, so OK and select act on whatever item
		// had focus when the command fired.
		FormItem item = getSelectedItem();
		if (c == backCommand) {
			Display.getDisplay(Talnolor.midlet).setCurrent(previous);
		} else if (c == commitCommand) {
			updateDisplay();
		}else if (c == selectCommand) {
			if (item == startItem || item == showItem) {
				StationListScreen ls = new StationListScreen(Localizer.getText("SL_CHOOSE_STARTSTATION"), this, 
						this, 3, StationListScreen.findStation((String)startItem.getValue()));
				// The typed text seeds the start filter only when it equals the stored value;
				// otherwise the filter opens empty. The target branch passes its value directly.
				String s = "";
				if (startItem.getText().equals((String)startItem.getValue())) {
					s = startItem.getText();
				}
				Display.getDisplay(Talnolor.midlet).setCurrent(new StationFilterScreen(Localizer.getText("SE_TITLE_S"), s, ls, 1, this));
			} else if (item == targetItem) {
				StationListScreen ls = new StationListScreen(Localizer.getText("SL_CHOOSE_TARGSTATION") , this, this,  
						4, StationListScreen.findStation((String)targetItem.getValue()));
				Display.getDisplay(Talnolor.midlet).setCurrent(new StationFilterScreen(Localizer.getText("SE_TITLE_T"),(String)targetItem.getValue(), ls, 1, this));
			}
		} else if (c == swapCommand) {
			// The old start is kept in oldStart, because startItem is overwritten before targetItem is
			// set.
			String oldStart = (String)startItem.getValue();
			// Names that resolve are set as station objects, and the rest are copied as plain text
			// after resetDefault.
			if (StationListScreen.findStation((String)targetItem.getValue()) != null)
				startItem.setValue(StationListScreen.findStation((String)
						targetItem.getValue()));
			else {
				startItem.resetDefault();
				startItem.refreshText((String)targetItem.getValue());
			}
			if (StationListScreen.findStation(oldStart) != null)
				targetItem.setValue(StationListScreen.findStation(oldStart));
			else {
				targetItem.resetDefault();
				targetItem.refreshText(oldStart);
			}
			handleCommand(ItemListScreen.blankCommand);

			// Saves both names together only when both resolve; updateDisplay then also saves each
			// one on its own.
			RecordCache info = RecordCache.getStore("ConnectionRequest");
			if (StationListScreen.findStation((String)startItem.getValue()) != null &&
					StationListScreen.findStation((String)targetItem.getValue()) != null) {
				info.putString("beginn", (String)startItem.getValue());
				info.putString("ende", (String)targetItem.getValue());
			}
			
			updateDisplay();
		} else if (c == ItemListScreen.okCommand) {
			if (item == showItem) {
				Talnolor.openRoute(StationListScreen.findStation((String)startItem.getValue()),
						StationListScreen.findStation((String)targetItem.getValue()), this);
			}else if (item == calcItem) {
				// Names that do not resolve become new enabled LocationFilter objects built from
				// the raw text, so the online query also accepts free text. zwStation stays null
				// when there is no via item.
				LocationFilter abStation = StationListScreen.findStation((String)startItem.getValue());
				LocationFilter anStation = StationListScreen.findStation((String)targetItem.getValue());
				LocationFilter zwStation = null; // Neues Stationsobjekt fuer Zwischenhalt
				
				if (abStation == null) {
					abStation = new LocationFilter((String)startItem.getValue());
					abStation.setEnabled(true);
				}
				if (anStation == null) {
					anStation = new LocationFilter((String)targetItem.getValue());
					anStation.setEnabled(true);
				}
				if (viaItem != null){
				zwStation = StationListScreen.findStation((String)viaItem.getValue());
				
				if (zwStation == null) {
					zwStation = new LocationFilter((String)viaItem.getValue());
					zwStation.setEnabled(true);
				 	}
				}

				
				Talnolor.openRouteVia(abStation, anStation, zwStation, this);
				
			} else if (item == incompleteItem) {
				Alert alert = new Alert(Localizer.getText("CR_TITEL"),
						Localizer.getText("CR_UNVOLLST"), null, null);
				alert.setTimeout(Alert.FOREVER);
				Display.getDisplay(Talnolor.midlet).setCurrent(alert, this);
			} else if (item == prodItem) {
				// Reapplies the last confirmed selection before the form is shown, so changes that
				// were cancelled earlier do not reappear.
				routeOptions.applySelection(prodSelection);
				Display.getDisplay(Talnolor.midlet).setCurrent(routeOptions);
				setItems(formItems, 2);
				
			} else if (item == resetItem) {
				// Clears the selection code, then recomputes the mask and summary from the form.
				prodSelection = "";
				routeOptions.applySelection(prodSelection);
				prodMask = routeOptions.getProductMask();
				prodSummary = routeOptions.toString();
				prodItem.setSubLabel(prodSummary);
				setItems(formItems, 2);
				repaint();
			}
		} else if (c == updateCommand) {
			Talnolor.startRouteSearch(
					StationListScreen.findStation((String)startItem.getValue()),
					StationListScreen.findStation((String)targetItem.getValue()), this);
		} else if (c == releaseCommand) {
			Display.getDisplay(Talnolor.midlet).setCurrent(new RelationList(this));
		} else if (c == nearStartCommand) {
			// A nearby search needs a resolved start; otherwise the incomplete alert is shown and
			// nothing else happens.
			LocationFilter li = StationListScreen.findStation((String)startItem.getValue());
			if (li == null) {
				Alert alert = new Alert(Localizer.getText("CR_TITEL"), Localizer.getText("CR_UNVOLLST"), null, null);
				alert.setTimeout(Alert.FOREVER);
				Display.getDisplay(Talnolor.midlet).setCurrent(alert, this);
				return;
			}

			// Request type 3 makes the chosen place land in startItem through onResult.
			StationListScreen listForm = new StationListScreen(this, this, 3, li);
			Display.getDisplay(Talnolor.midlet).setCurrent(new PoiFilterForm(this,listForm, 1, li));

		} else if (c == nearTargetCommand) {
			LocationFilter li = StationListScreen.findStation((String)targetItem.getValue());
			if (li == null) {
				Alert alert = new Alert(Localizer.getText("CR_TITEL"), Localizer.getText("CR_UNVOLLST"), null, null);
				alert.setTimeout(Alert.FOREVER);
				Display.getDisplay(Talnolor.midlet).setCurrent(alert, this);
				return;
			}
			
			StationListScreen listForm = new StationListScreen(this, this, 4, li);
			Display.getDisplay(Talnolor.midlet).setCurrent(new PoiFilterForm(this, listForm, 1, li));
			
		}else if( c.equals(addViaCommand)) { //Wenn addViaCommand ausgelöst wurde
			// The via item is built here once (a further via replaces its value), but it only joins
			// formItems once a type 8 result arrives in onResult.
			if (viaItem == null)
				viaItem = new TextInputItem(Localizer.getText("CR_VIA"), "viaItem", "",
					 3, 0, this);			
			// The via list uses type filter {1} and opens with the current start station.
			viaItem.typeFilter = new int[]{1};
			viaItem.setLabel("8");
			StationListScreen viaList = new StationListScreen(this, this,  
					8, StationListScreen.findStation((String)startItem.getValue()), new int[]{1});
			Display.getDisplay(Talnolor.midlet).setCurrent(viaList);
			
			}else if( c.equals(deleteViaCommand)) { //Wenn deleteViaCommand ausgelöst wurde
				// With seven items, slot 3 is dropped: i=3 is skipped and slots 4 to 6 move to 3
				// to 5. With six items, only viaItem is cleared.
				viaItem=null;
				if (formItems.length == 7){					
					FormItem[] withoutVia = new FormItem[6];
					
					for (int i = 0; i < 7; i++) {
						if (i < 3) {
							withoutVia[i] = formItems[i];
						} else if (i > 3){
							withoutVia[i-1]= formItems[i];
						}
					}	
					formItems=withoutVia;
					this.setItems(formItems);
				}
			} 

	}

	// ResultHandler methods
	public final void onResult(LocationFilter result, int requestType) {
		// Types 3, 4 and 5 set a field and switch the display back to this screen. Types 1 and 2
		// only set the field and move focus. Type 6 sets the target, passes the result to a
		// SettingsScreen as type 1 and calls routeHome again.
		if (requestType == 3) {
			startItem.setValue(result);
			select(1);
			Display.getDisplay(Talnolor.midlet).setCurrent(this);
		} else if (requestType == 1) {
			startItem.setValue(result);
			select(2);
		} else if (requestType == 4) {
			select(2);
			targetItem.setValue(result);
			Display.getDisplay(Talnolor.midlet).setCurrent(this);
		} else if (requestType == 2) {
			targetItem.setValue(result);
			select(2);
		} else if (requestType == 5) {
			startItem.setValue(result);
			select(2);
			Display.getDisplay(Talnolor.midlet).setCurrent(this);
		} else if (requestType == 6) {
			targetItem.setValue(result);
			SettingsScreen ss = new SettingsScreen(null);
			ss.onResult(result, 1);
			routeHome();
		} else if (requestType == 8){
			
			// Grows six slots to seven: slots 0 to 2 are kept, 3 to 5 move to 4 to 6, and viaItem
			// goes into slot 3. With seven slots already, only the via value is replaced.
			if (formItems.length == 6){
			FormItem[] withVia = new FormItem[7];
			
			for (int i = 0; i < 7; i++) {
				if (i < 3) {
					withVia[i] = formItems[i];

				} else if (i > 3){
					withVia[i] = formItems[i-1]; //formItems[i-1] ist hier richtig
				}
			}
			withVia[3] = viaItem;
			formItems = withVia;
			setItems(formItems);
			}
			
			viaItem.setValue(result);
			select(2);
			Display.getDisplay(Talnolor.midlet).setCurrent(this);
			
			} else if (requestType == 7){

				if (formItems.length == 6){
					FormItem[] withVia = new FormItem[7];
					
					for (int i = 0; i < 7; i++) {
						if (i < 3) {
							withVia[i] = formItems[i];

						} else if (i > 3){
							withVia[i] = formItems[i-1]; //formItems[i-1] ist hier richtig
						}
					}
					withVia[3] = viaItem;
					formItems = withVia;
					setItems(formItems);
					}
					
					viaItem.setValue(result);
					select(2);
		}
		// Runs after every result type, so any name that resolves is saved even when no branch
		// matched.
		RecordCache info = RecordCache.getStore("ConnectionRequest");
		if (StationListScreen.findStation((String)startItem.getValue()) != null)
			info.putString("beginn", (String)startItem.getValue());
		if (StationListScreen.findStation((String)targetItem.getValue()) != null)
			info.putString("ende", (String)targetItem.getValue());
	}

	/**
	 * Refreshes on each showing, so slot 2 reflects changes made on the station and filter
	 * screens.
	 */
	public final void showNotify() {
		super.showNotify();
		updateDisplay();
	}

	/**
	 * Code 1 is the answer from the product filter form and code 0 the online-update question
	 * asked after it; a cancel of either returns to this screen.
	 */
	public final void handleConfirm(boolean ok, int requestCode) {
		if (ok) {
			switch (requestCode) {
				case 0:
					Talnolor.startRouteSearch(
							StationListScreen.findStation((String)startItem.getValue()),
							StationListScreen.findStation((String)targetItem.getValue()), this);
					break;
				case 1:
					// The form's selection is adopted only on OK.
					prodSelection = routeOptions.getSelectionCode();
					prodMask = routeOptions.getProductMask();
					prodSummary = routeOptions.toString();
					if (StationListScreen.findStation((String)startItem.getValue()) != null
							&& StationListScreen.findStation((String)targetItem.getValue()) != null
							&& RelationList.hasRelation(StationListScreen.findStation((String)startItem.getValue()),
									StationListScreen.findStation((String)targetItem.getValue()), new CalendarTime())) {
						// When a stored relation exists, asks CR_VWASK with code 0, whose OK
						// starts startRouteSearch.
						Display.getDisplay(Talnolor.midlet).setCurrent(
								new ConfirmDialog(this, Localizer.getText("CR_VWASK"), 0));
					} else {
						Display.getDisplay(Talnolor.midlet).setCurrent(this);
					}
					break;
			}
		} else {
			switch (requestCode) {
				case 0:
					Display.getDisplay(Talnolor.midlet).setCurrent(this);
					break;
				case 1:
					Display.getDisplay(Talnolor.midlet).setCurrent(this);
					break;
			}
		}
	}

	/**
	 * Returns an empty string until a screen has created the filter form.
	 */
	public static String getProductFilter() {
		if (routeOptions == null) {
			return "";
		} else {
			return routeOptions.getProductMask();
		}
	}

	/**
	 * Without a home location, opens a list of type 6 to choose one; otherwise shows the home
	 * label in the target and opens a list of type 5 to pick the start. Back from either list goes
	 * to previous.
	 */
	public final void routeHome() {
		LocationFilter ort = SettingsScreen.getHomeLocation();
		if (ort == null) {
			StationListScreen listForm = new StationListScreen(
					Localizer.getText("TMH_HOME_SELECT"), previous, this, 6,
							null);
			Display.getDisplay(Talnolor.midlet).setCurrent(listForm);
		} else {
			targetItem.refreshText(ort.getLabel());
			StationListScreen listForm = new StationListScreen(
					Localizer.getText("TMH_PLACE_SELECT"), previous, this, 5,
							null);
			Display.getDisplay(Talnolor.midlet).setCurrent(listForm);
		}
	}
	
	
}

/*
 * Shows the saved route requests and turns them into stored results. refreshList rebuilds the list
 * after each change and first drops requests whose endpoints no longer resolve. Sync or OK opens a
 * WaitScreen given this object as Runnable and listener. run clears the session and calls
 * performSync, which may fetch account configuration, updates data when due, then calls
 * syncRequest for each stored key. syncRequest downloads the stored URL, reads a property prolog,
 * and then reschedules the request, returns an error code, or downloads the result and saves it as
 * a relation. performSync removes finished requests and reports the outcome.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Saved requests are keyed "from->to" and spread over four stores: "talnolor-request-map" holds
 * "millis url", the "-from" and "-to" stores hold the names, and "-dummy" marks location names
 * that need no station lookup.
 */
public final class SyncMenu extends ItemListScreen implements Runnable, CommandListener {

	/**
	 * Screen restored by the back command, and passed from run to performSync as doneScreen.
	 */
	private Displayable previousScreen;
	
	private Command syncCommand = new Command(Localizer.getText("CMD_SYNC"), Command.SCREEN, 2);
	private Command deleteCommand = new Command(Localizer.getText("CMD_DELETE"), Command.SCREEN, 2);
	private Command deleteAllCommand = new Command(Localizer.getText("CMD_DELETEALL"), Command.SCREEN, 2);
	private Command myTalnolorCommand = new Command(Localizer.getText("CNF_MYHAFAS"), Command.SCREEN, 2);

	/**
	 * Set by the sync and OK commands; run reads it, so run depends on one of those commands
	 * having been handled first.
	 */
	private WaitScreen progressScreen = null;

	private static String myTalnolorSyncLabel = Localizer.getText("MYHAFAS_SYNC");
	
	/**
	 * refreshList runs before the fallback and header items are set, so opening the menu already
	 * purges invalid requests.
	 */
	public SyncMenu(Displayable previousScreen) {
		super();
		
		this.previousScreen = previousScreen;
		addCommand(okCommand);
		addCommand(backCommand);
		addCommand(syncCommand);
		addCommand(deleteCommand);
		addCommand(deleteAllCommand);
		addCommand(myTalnolorCommand);
		setCommandListener(this);
		refreshList();
		setFallbackItem(new FormItem(Localizer.getText("LIST_INIT")));
		setHeaderItem(new FormItem(new SymbolImage(Talnolor.logoImage), Localizer.getText("REQ_SYNC")));
	}

	/**
	 * Finds requests whose endpoints no longer resolve and deletes them from all four stores.
	 */
	private static void removeInvalidEntries() {
		Enumeration aEnum;
		Vector aKeys;
		String aKey;
		boolean isValid;

		// Invalid keys are collected first and removed only after the enumeration ends, so the
		// request store is not changed while its keys are walked.
		aKeys = new Vector();
		
		// check if there are locations no longer present in tables
		aEnum = RecordCache.getStore("talnolor-request-map").keys();
		while (aEnum.hasMoreElements()) {
			aKey = (String)aEnum.nextElement();
			isValid = true;

			try {
				// A name present in the dummy store is accepted without lookup; otherwise
				// findStation must return a location. Any exception while checking also marks the
				// request invalid.
				if (RecordCache.getStore("talnolor-request-map-dummy").getString(RecordCache.getStore("talnolor-request-map-from").getString(aKey)) == null)
					isValid &= (StationListScreen.findStation(RecordCache.getStore("talnolor-request-map-from").getString(aKey)) != null);
				if (RecordCache.getStore("talnolor-request-map-dummy").getString(RecordCache.getStore("talnolor-request-map-to").getString(aKey)) == null)
					isValid &= (StationListScreen.findStation(RecordCache.getStore("talnolor-request-map-to").getString(aKey)) != null);
			} catch (Throwable e) {
				isValid = false;
			}
			
			if (!isValid)
				aKeys.addElement(aKey);
		}
			
		aEnum = aKeys.elements();
		while (aEnum.hasMoreElements()) {
			aKey = (String)aEnum.nextElement();
			RecordCache.getStore("talnolor-request-map").remove(aKey);
			RecordCache.getStore("talnolor-request-map-from").remove(aKey);
			RecordCache.getStore("talnolor-request-map-to").remove(aKey);
			RecordCache.getStore("talnolor-request-map-dummy").remove(aKey);
		}
	}

	/**
	 * Purges invalid requests, then lists the sync item first when automatic update is on,
	 * followed by one row per stored request.
	 */
	private void refreshList() {
		SyncMenu.removeInvalidEntries();
		
		Vector entries = new Vector();
		Enumeration aEnum;
		String aKey;
		String aVal;
		FormItem aItem;
		int space;
		
		// show item if automatic update is configured
		if (MyTalnolorConfigForm.isAutomaticUpdate())
			entries.addElement(new FormItem(myTalnolorSyncLabel));

		// show other items
 		aEnum = RecordCache.getStore("talnolor-request-map").keys();
		while (aEnum.hasMoreElements()) {
			aKey = (String)aEnum.nextElement();
			aVal = RecordCache.getStore("talnolor-request-map").getString(aKey);
			
			// A value needs a leading millisecond count before its first space, and a value
			// without a space at position 1 or later is not listed. For "90000 abc", the row shows
			// the time for 90000 ms and the request key as sub-label.
			if ((space = aVal.indexOf(' ')) > 0) {
				CalendarTime aTime = new CalendarTime();
				aTime.setMillis(Long.parseLong(aVal.substring(0, space)));
				aItem = new FormItem(aTime.toShortString() + ": ");
				aItem.setSubLabel(aKey);
				// The hint carries the request key so delete can find it. The MyTalnolor sync item
				// has no hint and cannot be deleted.
				aItem.setHint(aKey);
				entries.addElement(aItem);
			}
		}
		
		FormItem[] entryArray = new FormItem[entries.size()];
		entries.copyInto(entryArray);
		setItems(entryArray);
	}

	/**
	 * Builds the key as fromName->toName, so "A" and "B" give "A->B", and overwrites any request
	 * under that key. The value is the departure millis, a space and urlSuffix, which refreshList
	 * and syncRequest split at the first space.
	 */
	public final void addRequest(CalendarTime departureTime, String fromName, String toName, String urlSuffix, boolean byUser, boolean updateMap) {
		String aEntryName = fromName + "->" + toName;
		RecordCache.getStore("talnolor-request-map").putString(aEntryName, Long.toString(departureTime.getMillis()) + " " + urlSuffix);
		RecordCache.getStore("talnolor-request-map-from").putString(aEntryName, fromName);
		RecordCache.getStore("talnolor-request-map-to").putString(aEntryName, toName);
		// With updateMap false, only toName is marked in the dummy store; removeInvalidEntries and
		// syncRequest then accept that name without a station lookup.
		if (!updateMap)
			RecordCache.getStore("talnolor-request-map-dummy").putString(toName, "dummy");
		refreshList();
	}

	/**
	 * Stores a request with both flags true, so nothing is marked in the dummy store.
	 */
	public final void addRequest(CalendarTime departureTime, String fromName, String toName, String urlSuffix) {
		addRequest(departureTime, fromName, toName, urlSuffix, true, true);
	}

	public final void commandAction(Command aCommand, Displayable aSource) {
		FormItem aItem;
		String aHint;
		
		if (aCommand == backCommand) {
			// "back" button -> set previous screen
			Display.getDisplay(Talnolor.midlet).setCurrent(previousScreen);
		} else if (aCommand == syncCommand || aCommand == okCommand) {
			// prompt for confirmation
			progressScreen = new WaitScreen(Localizer.getText("SYNC_ASK_SYNC"), this, this); 
			Display.getDisplay(Talnolor.midlet).setCurrent(progressScreen);
		} else if (aCommand == deleteCommand) {
			// Only request rows carry a hint, so deleting the sync item or an empty selection
			// removes nothing.
			aItem = getSelectedItem();
			if (aItem != null) {
				aHint = aItem.getHint(); 
				if (aHint != null) {
					RecordCache.getStore("talnolor-request-map").remove(aItem.getHint());
					RecordCache.getStore("talnolor-request-map-from").remove(aItem.getHint());
					RecordCache.getStore("talnolor-request-map-to").remove(aItem.getHint());
					RecordCache.getStore("talnolor-request-map-dummy").remove(aItem.getHint());
					refreshList();
				}
			}
		} else if (aCommand == deleteAllCommand) {
			// Also clears the dummy markers, including those keyed by location name.
			RecordCache.getStore("talnolor-request-map").clear();
			RecordCache.getStore("talnolor-request-map-from").clear();
			RecordCache.getStore("talnolor-request-map-to").clear();
			RecordCache.getStore("talnolor-request-map-dummy").clear();
			refreshList();
		} else if (aCommand == myTalnolorCommand) {
			Display.getDisplay(Talnolor.midlet).setCurrent(new MyTalnolorConfigForm(this));
		}
	}

	/**
	 * Clears the session before syncing; the progress screen is the one created by the last sync
	 * or OK command.
	 */
	public final void run() {
		// clear session
		Talnolor.clearSession();
		
		// perform actual synchronization
		performSync(progressScreen, previousScreen, true);
	}

	/**
	 * Returns true only when showResult is false and every request was processed. Aborts, errors
	 * and any shown result screen give false. Progress is reported through aScreen steps, and
	 * error alerts lead back to doneScreen.
	 */
	public final boolean performSync(WaitScreen aScreen, Displayable doneScreen, boolean showResult) {
		String aNameList[] = null;
		int aPos = 0;
		int aErrCode;
		String aErrText;
		String aInfo;
		String aSummary;
		String srcName = null;
		String dstName = null;
		boolean srcIsDummy = false;
		boolean dstIsDummy = false;
		int i;
		
		// abort if requested
		if (aScreen.isAborted())
			return false;

		// get updates if configured
		if (MyTalnolorConfigForm.isAutomaticUpdate()) {
			aScreen.addStep(3);
			
			try {
				byte[] receivedPayload = null;
				
				// dl configuration
				UrlBuilder sb;
				String user = MyTalnolorConfigForm.getSetting("MYHAFAS_ACCOUNT");
				String password = MyTalnolorConfigForm.getSetting("MYHAFAS_PASSWORD");
				
				// Missing credentials only print a message and skip the download; the finally
				// block still purges and advances the progress.
				if((user == null) || (password == null)){
					System.out.println("User/Password bitte ausfüllen");
				}else{
					sb = new UrlBuilder((String)Talnolor.config.get("URL_MYHAFAS_SERVER"), (String)Talnolor.config.get("URL_MYHAFAS_DOCUMENT"));
					Talnolor.addClientInfo(sb);
					
					// additional params
					for (i = 0; Talnolor.config.containsKey("URL_MYHAFAS_KEY_" + i); i++) {
						// Numbered pairs are added from 0 until the first missing key: with KEY_0
						// and KEY_1 present and KEY_2 absent, two parameters are added.
						sb.addParam((String)Talnolor.config.get("URL_MYHAFAS_KEY_" + i), (String)Talnolor.config.get("URL_MYHAFAS_VAL_" + i));
					}

					// user & password
					sb.addParam((String)Talnolor.config.get("URL_MYHAFAS_KEY_USERNAME"), user);
					sb.addParam((String)Talnolor.config.get("URL_MYHAFAS_KEY_PASSWORD"), password);
					
					// convert all language tags in url to current language
					String url = Localizer.replaceLangTokens(sb.buildUrl());
					
					// our actual download
					receivedPayload = Downloader.download(url, aScreen);

					// parse the response
					XmlParser parser = new XmlParser(new XmlResponseHandler());
					parser.parse(receivedPayload);
				}
			} catch (NetworkException e) {
				if (aScreen.isAborted())
					return false;
				Talnolor.showScreen(e.createErrorAlert(doneScreen));
				return false;
			} finally {
				// remove entries whose stations are no longer known
				removeInvalidEntries();
				// Purging and this progress step run whether the configuration download succeeded,
				// failed or was skipped.
				aScreen.updateStep(1);
			}
		} else {
			aScreen.addStep(2);
		}

		// abort if requested
		if (aScreen.isAborted())
			return false;
		
		// update data if due
		if (!Talnolor.updateIfDue(aScreen)) {
			// Nothing is shown here when updateIfDue reports failure.
			return false;
		}
		
		// create a flat array with requests
		aNameList = new String[RecordCache.getStore("talnolor-request-map").size()];
		// The keys are copied into aNameList first because the loop below removes finished
		// requests from the same store.
		i = 0;
		Enumeration aEnum = RecordCache.getStore("talnolor-request-map").keys();
		while (aEnum.hasMoreElements()) {
			aNameList[i] = (String)aEnum.nextElement();
			i++;
		}

		// create info message
		aSummary = "";
		aInfo = "";
		aErrText = "";
		
		// sync requests
		aScreen.addStep(aNameList.length);
		for (int j = 0; j < aNameList.length; j++) {
			aScreen.updateStep(j);
			String aName = aNameList[j];
			aErrCode = 0;
			
			try {
				if (aScreen.isAborted())
					return false;
				// An empty result means syncRequest saw an abort. A NumberFormatException from a
				// non-numeric server error code reaches the generic catch below.
				aErrText = syncRequest(aName, aScreen);
				// syncRequest returns "" only when aborted
				if (aErrText.length() == 0)
					return false;
			} catch (NetworkException e) {
				if (aScreen.isAborted())
					return false;
				Talnolor.showScreen(e.createErrorAlert(doneScreen));
				return false;
			} catch (Exception e) {
				if (aScreen.isAborted())
					return false;
				Display.getDisplay(Talnolor.midlet).setCurrent(new Alert(Localizer.getText("CAP_ERROR"), e.toString(), null, AlertType.ERROR), doneScreen);
				return false;
			}
			
			// evaluate errCode & errText
			aPos = aErrText.indexOf(' ');
			if (aPos > 0) {
				aErrCode = Integer.parseInt(aErrText.substring(0, aPos));
				aErrText = aErrText.substring(aPos+1);
			}
			
			// parse result from syncRequest
			boolean removeRequest = true;
			// Codes 1 and 7 keep the request for a later sync; every other code, success included,
			// removes it from all four stores.
			if (aErrCode == 1) {
				aInfo = Localizer.getText("CAP_INFO");
				removeRequest = false;
			} else if (aErrCode == 7) {
				// result not ready yet
				aInfo = Localizer.getText("SYNC_CAP_NOT_READY");
				removeRequest = false;
			} else if (aErrCode == 8) {
				aInfo = Localizer.getText("SYNC_CAP_DOWNLOAD_ERROR");
			} else if (aErrCode == 9) {
				aInfo = Localizer.getText("SYNC_CAP_RMS_ERR");
			} else if (aErrCode == 11) {
				aInfo = Localizer.getText("SYNC_TOOMUCH_ERR");
			} else if (aErrCode == 0) {
				// OK & success message
				aInfo = Localizer.getText("SYNC_CAP_SUCCESS");
				aErrText = "";
				
				// save source & destination
				srcName = RecordCache.getStore("talnolor-request-map-from").getString(aName);
				dstName = RecordCache.getStore("talnolor-request-map-to").getString(aName);
				srcIsDummy = RecordCache.getStore("talnolor-request-map-dummy").getString(srcName) != null;
				dstIsDummy = RecordCache.getStore("talnolor-request-map-dummy").getString(dstName) != null; 
			} else if (aErrCode == 10) {
				// server error
				aInfo = Localizer.getText("SYNC_CAP_SRV_ERR");
			} else {
				// unknown err
				aInfo = "Error Code " + aErrCode;
			}
			if (removeRequest) {
				RecordCache.getStore("talnolor-request-map").remove(aName);
				RecordCache.getStore("talnolor-request-map-from").remove(aName);
				RecordCache.getStore("talnolor-request-map-to").remove(aName);
				RecordCache.getStore("talnolor-request-map-dummy").remove(aName);
			}
			// Each request adds a "key: info text" block, and blocks are separated by a blank
			// line.
			aSummary = aSummary + aName + ": " + aInfo + " " + aErrText + "\n\n";
		}
		// Closes the remaining progress steps. While requests remain, the screen shown next is a
		// fresh SyncMenu that itself returns to doneScreen.
		aScreen.finishStep();
		aScreen.finishStep();

		// update gui
		if (!RecordCache.getStore("talnolor-request-map").isEmpty())
			doneScreen = new SyncMenu(doneScreen);

		//Wenn ein einzelner Sync gemacht wurde und er erfolgreich war, zeige Routendetail
		if (showResult && srcName != null && dstName != null && aNameList.length == 1 && RecordCache.getStore("talnolor-request-map").isEmpty()) {
			LocationFilter src;
			LocationFilter dst;
			// Dummy names become a LocationFilter with id "-1" and type index 99 instead of a
			// station lookup. If either endpoint stays unresolved, the text result is shown
			// instead.
			if (srcIsDummy) {
				src = new LocationFilter(srcName, "-1");
				src.setTypeIndex(99);
			} else {
				src = StationListScreen.findStation(srcName);
			}
			if (dstIsDummy) {
				dst = new LocationFilter(dstName, "-1");
				dst.setTypeIndex(99);
			} else {
				dst = StationListScreen.findStation(dstName);
			}
			if (src != null && dst != null) {
				// The route view replaces the result text, so false is returned, as after any
				// shown screen.
				Display.getDisplay(Talnolor.midlet).setCurrent(new SplashCanvas(src, dst, doneScreen));
				return false;
			}
		}
		if (!showResult) {
			return true;
		}
		// A single request shows its own info and message; several requests show the accumulated
		// summary.
		if (aNameList.length == 1) {
			// one entry
			Display.getDisplay(Talnolor.midlet).setCurrent(new TextScreen(Localizer.getText("CAP_INFO"), aInfo + " " + aErrText, doneScreen));
		} else {
			// more entries
			Display.getDisplay(Talnolor.midlet).setCurrent(new TextScreen(Localizer.getText("CAP_INFO"), Localizer.getText("SYNC_CAP_SUMMARY") + "\n\n" + aSummary, doneScreen));
		}
		
		// no further actions
		return false;
	}

	// returns the result code, a space and a message
	private static String syncRequest(String aName, WaitScreen aScreen) {
		// Codes set here: 2 stored value without a space, 3 no parsable prolog, 4 prolog without
		// the expected keys, 6 no result data, 7 result not ready, 9 saving failed, 10 server
		// error, 11 out of memory. 0 means the result was saved, and an abort yields the empty
		// string instead.
		byte[] aData = null;
		Hashtable aProps = null;
		String rawVal = RecordCache.getStore("talnolor-request-map").getString(aName);
		int errCode = 0;
		String log = "";
		int aPos = 0;

		// get url
		if (errCode == 0) {
			aPos = rawVal.indexOf(' ');
			if (aPos < 0) {
				errCode = 2;
			}
			
		}
		
		// open connection
		if (errCode == 0) {
			aScreen.addStep(3);
			// The download URL is everything after the first space of the stored value; "5000 abc"
			// gives "abc".
			String url = rawVal.substring(aPos + 1, rawVal.length());

			// try to load the data
			aData = null;
			try {
				aData = Downloader.download(url, aScreen);
			} catch (OutOfMemoryError e) {
				String aMsg = e.getMessage();
				errCode = 11;
				aScreen.finishStep();
				return errCode + " " + aMsg;
			}
			aScreen.addStep(1);

			// parse prolog
			aProps = TextUtils.parseProperties(aData);
			if (aProps == null) {
				errCode = 3;
				log += Localizer.getText("SYNC_NORESP");
			} else if (aProps.containsKey("time")) {
				// train not departed
				errCode = 7;
				// A "time" entry means the result is not ready. The request is stored again with
				// the new time and the same URL, and describeWaitTime builds the message.
				CalendarTime aTime = RequestTask.parseDuration((String)aProps.get("time"));
				log = describeWaitTime(aTime, Localizer.getText("SYNC_NOTYET") + " ", "");
				
				// save new request time
				RecordCache.getStore("talnolor-request-map").putString(aName, Long.toString(aTime.getMillis()) + " " + url);
			} else if (aProps.containsKey("error")) {
					
				// server reported an error
				int aCode = Integer.parseInt(((String)aProps.get("error")).trim());
				if (aCode != 0) {
					errCode = 10;
					log += Localizer.getText("TALNOLOR_SERVER_ERROR_" + aCode);
				}
			} else if (!(aProps.containsKey("error") && aProps.containsKey("url"))) {
				// response lacks the expected keys
				errCode = 4;
				// Any prolog with neither "time" nor "error" ends here with code 4.
				log += Localizer.getText("SYNC_INVALID");
			}
		}
		
		// stop sync if requested
		if (aScreen.isAborted()) {
			return "";
		}
		
		// download data itself
		aData = null;
		if (errCode == 0) {
			String url = (String)aProps.get("url");

			// show the download status line
			String aStatus = Localizer.getText("SYNC_365");
			// Appends the status line and drops the oldest one so the line count stays the same.
			// This is skipped when the screen has no lines or already ends with this line.
			if (aScreen.lines.size() > 0 && !aStatus.equals(aScreen.lines.lastElement())) {
				aScreen.lines.addElement(aStatus);
				aScreen.lines.removeElementAt(0);
				aScreen.repaint();
				aScreen.serviceRepaints();
			}

			// try to load the data
			try {
				aData = Downloader.download(url, aScreen);
			} catch (OutOfMemoryError e) {
				String aMsg = e.getMessage();
				errCode = 11;
				aScreen.finishStep();
				return errCode + " " + aMsg;
			}
			
			// stop sync if requested
			if (aScreen.isAborted()) {
				return "";
			}
			
			aScreen.addStep(2);
				
			// abort if no data
			if (aData == null) {
				// A null download gives code 6, and nothing is saved.
				errCode = 6;
				log += Localizer.getText("SYNC_NODATA");
			}
		}

		// store the result or reschedule the request
		if (errCode != 0) {
			// A prolog carrying "time" is rescheduled with code 7 whatever error was set, using
			// the URL taken from the stored value.
			if (aProps != null && aProps.containsKey("time")) {
				errCode = 7;
				String url = rawVal.substring(aPos + 1, rawVal.length());
				CalendarTime aTime = RequestTask.parseDuration((String)aProps.get("time"));
				log = describeWaitTime(aTime, Localizer.getText("SYNC_NOTYET") + " ", "");
				
				// save new request time
				RecordCache.getStore("talnolor-request-map").putString(aName, Long.toString(aTime.getMillis()) + " " + url);
			}
		} else {
			// no error
			try {
				// Endpoints are resolved as in performSync: dummy names become id "-1" with type
				// index 99, and other names go through findStation. Any Throwable while resolving
				// or saving gives code 9 with both messages and the error text.
				LocationFilter src = null;
				LocationFilter dst = null;
				
				if (RecordCache.getStore("talnolor-request-map-dummy").getString(RecordCache.getStore("talnolor-request-map-from").getString(aName)) == null)
					src = StationListScreen.findStation(RecordCache.getStore("talnolor-request-map-from").getString(aName));
				else {
					src = new LocationFilter(RecordCache.getStore("talnolor-request-map-from").getString(aName), "-1");
					src.setTypeIndex(99);
				}
				if (RecordCache.getStore("talnolor-request-map-dummy").getString(RecordCache.getStore("talnolor-request-map-to").getString(aName)) == null)
					dst = StationListScreen.findStation(RecordCache.getStore("talnolor-request-map-to").getString(aName));
				else {
					dst = new LocationFilter(RecordCache.getStore("talnolor-request-map-to").getString(aName), "-1");
					dst.setTypeIndex(99);
				}
				RelationList.saveRelation(src, dst, aData);
			} catch (Throwable e) {
				errCode = 9;
				log = Localizer.getText("SYNC_CAP_RMS_ERR") + " " + Localizer.getText("SYNC_TOOMUCH_ERR") + " " + e.toString();
				e.printStackTrace();
			}
		}
		
		// done
		aScreen.finishStep();
		
		// Always code, a space and the message; with code 0 the message is empty.
		return errCode + " " + log;
	}

	/**
	 * Uses the same "from->to" key as addRequest, so only exact names match.
	 */
	public static boolean hasRequest(String aSrc, String aDst) {
		String name = aSrc + "->" + aDst;
		if (RecordCache.getStore("talnolor-request-map").containsKey(name))
			return true;
		return false;
	}

	/**
	 * Builds the key from the location labels, so it matches requests that were added with those
	 * labels as names.
	 */
	public static boolean hasRequestBetween(LocationFilter aSrc, LocationFilter aDst) {
		String name = aSrc.getLabel() + "->" + aDst.getLabel();
		if (RecordCache.getStore("talnolor-request-map").containsKey(name))
			return true;
		return false;
	}

	/**
	 * Removes the request from the map, from and to stores and reports whether it existed; dummy
	 * markers are left in place.
	 */
	public static boolean removeRequestBetween(LocationFilter aSrc, LocationFilter aDst) {
		String name = aSrc.getLabel() + "->" + aDst.getLabel();
		if (RecordCache.getStore("talnolor-request-map").containsKey(name)) {
			RecordCache.getStore("talnolor-request-map").remove(name);
			RecordCache.getStore("talnolor-request-map-from").remove(name);
			RecordCache.getStore("talnolor-request-map-to").remove(name);
			return true;
		}
		return false;
	}
	
	public static int requestCount() {
		return RecordCache.getStore("talnolor-request-map").size();
	}

	/**
	 * A target more than an hour ahead (3600000 ms) gives only the try-later text, dropping log
	 * and suffix. Otherwise the short time and the suffix are appended to log, so a target ten
	 * minutes ahead yields log followed by that time.
	 */
	static String describeWaitTime(CalendarTime aTime, String log, String suffix) {
		// check if we request for departure 1:00:00 later
		CalendarTime nowTime = new CalendarTime();
		if (aTime.getMillis() - nowTime.getMillis() > 3600000) {
			return Localizer.getText("SYNC_OEBB_TRY_LATER");
		}
		
		// set message
		log += aTime.toShortString() + suffix;
		return log;
	}

}

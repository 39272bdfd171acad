/*
 * Loads and lists location results for an origin, then lets the user drill into a result, pick
 * one, or open it on a map. The first showNotify with no results starts a thread on run. With
 * loadState 0, run builds and shows a WaitScreen; a later run with loadState 1 performs the
 * queries and then shows this list, an error, or hands a single match straight to resultHandler.
 * requestResults sends either an XML location-match request or a POI query built from
 * configuration, and expands a lone enabled result with a second match request. Items are rebuilt
 * from results in each later showNotify, so list positions match indexes into results.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class ResultScreen extends ItemListScreen implements ItemSelectionListener, Runnable, CommandListener {
	private WaitScreen progressMonitor;
	private Displayable parentScreen;

	private ResultHandler resultHandler;
	Vector results = null;
	private int mode;
	private LocationFilter origin;

	/**
	 * 0 means the wait screen is still to be created, 1 means the requests are still to run.
	 */
	private int loadState = 0;

	/**
	 * -1 means no id lookup; any other value is tried first in run.
	 */
	int locationId = -1;

	private Command showMapCommand = new Command(Localizer.getText("DET_SHOW_MAP"), Command.SCREEN, 3);

	private int searchType;
	private String filter;

	boolean autoShowMap = false;
	private Timer mapTimer;
	
	public ResultScreen(LocationFilter origin, ResultHandler resultHandler, int mode, Displayable parentScreen) {
		this.origin = origin;
		this.parentScreen = parentScreen;
		this.resultHandler = resultHandler;
		this.mode = mode;

		addCommand(backCommand);
		addCommand(okCommand);

		setCommandListener(this);

		super.cycle = false;

		setHeaderItem(new FormItem(new SymbolImage(Talnolor.logoImage), Localizer.getText("LVL_CAP")));
	}

	/**
	 * Only this constructor adds the map command. Screens built with the shorter one keep
	 * searchType 0 and a null filter, so they query location matches only.
	 */
	public ResultScreen(LocationFilter origin, ResultHandler resultHandler, int mode, Displayable parentScreen, int searchType, String filter) {
		this(origin, resultHandler, mode, parentScreen);
		this.searchType = searchType;
		this.filter = filter;
		addCommand(showMapCommand);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == this.backCommand) {
			Display.getDisplay(Talnolor.midlet).setCurrent(parentScreen);
		} else if (c == this.okCommand) {
			int selected = getSelectedIndex();
			if (selected != -1) {
				LocationFilter result = (LocationFilter) results.elementAt(selected);
				if (result.isEnabled()) {
					// Enabled results open a nested list with the same parentScreen, so Back from
					// it skips this screen.
					ResultScreen nestedScreen = new ResultScreen(result, resultHandler, mode, parentScreen);
					Display.getDisplay(Talnolor.midlet).setCurrent(nestedScreen);
				} else {
					resultHandler.onResult(result, mode);
				}
			}
		} else if (c == this.showMapCommand) {
			int selected = getSelectedIndex();
			if (selected != -1) {
				// The map is opened from a Timer thread with zero delay, not inside the command
				// callback. The timer of an earlier opening is cancelled first.
				if (mapTimer != null)
					mapTimer.cancel();
				mapTimer = new Timer();
				mapTimer.schedule(new DelayedCallTask(this, 1), 0L);
			}
		}
	}

	public final void showNotify() {
		super.showNotify();

		// loadState is reset so run starts again with the wait screen.
		if (results == null) {
			loadState = 0;
			new Thread(this).start();
		} else {
			// The current selection is passed back to setItems so it survives the rebuild.
			int index = getSelectedIndex();

			FormItem[] items = new FormItem[results.size()];
			for (int i = 0; i < results.size(); i++) {
				LocationFilter info = (LocationFilter) results.elementAt(i);
				String addText = "";
				String distance = "";
				if (info.getTypeLabel() != null && !info.getTypeLabel().equals("")) {
					addText += ": " + info.getTypeLabel();
				}
				if (info.getRank() != 0) {
					distance = "    " + info.getRank() + "m";
				}
				// Example: label "Main", type label "Stop", rank 120 and a null extra give "Main"
				// with " [: Stop]    120m". A non-null extra is looked up as a text key.
				items[i] = new FormItem(info.getLabel(), " [" + (info.getExtra() == null ? "" : Localizer.getText(info.getExtra())) + addText + "]" + distance);
			}
			setItems(items, index);

			// Reopens the map as soon as the list is shown. onTimer clears the flag.
			if (autoShowMap) {
				commandAction(showMapCommand, this);
			}
		}
	}

	private static Vector requestLocationMatches(WaitScreen progressMonitor, LocationFilter info) {
		progressMonitor.addStep(3);

		UrlBuilder uriBuilder = new UrlBuilder(
				(String) Talnolor.config.get("URL_LOCATION_SERVER"),
				(String) Talnolor.config.get("URL_LOCATION_DOCUMENT"));
		ResultParser parser = new ResultParser();

		StringBuffer request = new StringBuffer();
		request.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
		request.append("<ReqC ver=\"1.1\" prod=\"String\" lang=\"DE\">");
		request.append("<MLcReq>");
		StringBuffer optionBuffer = new StringBuffer("<MLc ");
		String name = info.getLabel();
		int type = info.getTypeIndex();
		String locId = info.getQuery();
		// A name adds n and t attributes, with the type index mapped 1 to ST, 2 to ADR, 3 to POI,
		// and anything else to ALLTYPE.
		if (name != null) {
			optionBuffer.append("n").append("=\"").append(name).append("\" ");
			String typeString = null;
			switch (type) {
			case 1:
				typeString = "ST";
				break;
			case 2:
				typeString = "ADR";
				break;
			case 3:
				typeString = "POI";
				break;
			case 0:
			default:
				typeString = "ALLTYPE";
			break;
			}
			optionBuffer.append("t").append("=\"").append(typeString).append("\" ");
		}
		// An enabled location sends its query as r. Any other location sends it as i, along with
		// range start and end as x and y, and its owner as o when set.
		if (locId != null) {
			if (info.isEnabled()) {
				optionBuffer.append("r").append("=\"").append(locId).append("\" ");
			} else {
				optionBuffer.append("i").append("=\"").append(locId).append("\" ");
				optionBuffer.append("x").append("=\"").append(info.getRangeStart())
				.append("\" ");
				optionBuffer.append("y").append("=\"").append(info.getRangeEnd())
				.append("\" ");
				if (info.getOwner() != null) {
					optionBuffer.append("o").append("=\"")
					.append(info.getOwner()).append("\" ");
				}
			}
		}
		optionBuffer.append("/>");
		request.append(optionBuffer.toString());
		request.append("</").append("MLcReq").append(">");
		request.append("</").append("ReqC").append(">");

		// If isAborted reports true, null is returned before any download.
		if (progressMonitor.isAborted()) {
			return null;
		}

		progressMonitor.updateStep(1);
		// The XML is appended unchanged after "?" to the location URL.
		byte[] response = Downloader.download(uriBuilder.buildUrl()+"?"+request.toString(), progressMonitor);
		progressMonitor.updateStep(2);
		Vector retval = parser.parseBytes(response);

		progressMonitor.finishStep();

		return retval;
	}

	public static Vector requestResults(WaitScreen progressMonitor, LocationFilter origin, int type, String filter) {
		Vector retval;

		if (progressMonitor.isAborted()) {
			return null;
		}
		
		progressMonitor.addStep(2);

		// Type 0 asks for location matches. Any other type becomes a POI query whose type
		// parameter is that number, placed at the origin's range start and end.
		if (type == 0) {
			retval = requestLocationMatches(progressMonitor, origin);
		} else {
			progressMonitor.addStep(3);

			UrlBuilder uriBuilder = new UrlBuilder(
					(String) Talnolor.config.get("URL_POI_SERVER"),
					(String) Talnolor.config.get("URL_POI_DOCUMENT"));
			ResultParser parser = new ResultParser();

			int index = 0;
			// Fixed parameter pairs URL_POI_KEY_n / URL_POI_VAL_n are read from n = 0 until the
			// first missing key.
			while (Talnolor.config.containsKey("URL_POI_KEY_" + index)) {
				uriBuilder.addParam((String) Talnolor.config.get("URL_POI_KEY_"
						+ index), (String) Talnolor.config.get("URL_POI_VAL_"
								+ index));

				index++;
			}

			uriBuilder
			.addParam((String) Talnolor.config.get("URL_POI_LOC"), "" + type);
			uriBuilder.addParam((String) Talnolor.config.get("URL_POI_X"), ""
					+ origin.getRangeStart());
			uriBuilder.addParam((String) Talnolor.config.get("URL_POI_Y"), ""
					+ origin.getRangeEnd());
			// filter must be non-null here. It is sent only when non-empty and when the
			// configuration holds POI2.
			if (!filter.equals("") && Talnolor.config.containsKey("POI2")) {
				uriBuilder.addParam((String) Talnolor.config.get("URL_POI_TYPE"),
						filter);
			}

			if (progressMonitor.isAborted()) {
				retval = null;
			} else {
				progressMonitor.updateStep(1);
				byte[] response = Downloader.download(uriBuilder.buildUrl(),
						progressMonitor);
				progressMonitor.updateStep(2);
				retval = parser.parseBytes(response);

				progressMonitor.finishStep();
			}
		}

		progressMonitor.updateStep(1);

		if (progressMonitor.isAborted()) {
			return null;
		}

		// A single enabled result is replaced by the matches for it.
		if (retval.size() == 1 && ((LocationFilter)retval.elementAt(0)).isEnabled()) {
			retval = requestLocationMatches(progressMonitor, (LocationFilter)retval.elementAt(0));
		}

		progressMonitor.finishStep();

		return retval;
	}

	public final void run() {
		if (loadState == 0) {
			progressMonitor = new WaitScreen(Localizer.getText("LV_ASK_VERIFY"), this, parentScreen);
			loadState = 1;
			Display.getDisplay(Talnolor.midlet).setCurrent(progressMonitor);
		} else if (loadState == 1) {
			try {
				if (progressMonitor.isAborted()) {
					return;
				}
				
				if (locationId != -1) {
					progressMonitor.addStep(2);

					// Query by the stored location id; keep the result only if it matches the origin.
					LocationFilter idLookup = new LocationFilter("" + locationId);
					results = ResultScreen.requestResults(progressMonitor, idLookup, searchType, filter);
					
					if (progressMonitor.isAborted()) {
						return;
					}

					// Also rejects a null result list, so the origin query below runs instead.
					if (results == null || results.size() != 1
							|| !((LocationFilter) results.elementAt(0)).getLabel().equals(origin.getLabel())) {
						results = null;
					}

					progressMonitor.updateStep(1);
				} else {
					progressMonitor.addStep(1);
				}

				if (results == null) {
					results = ResultScreen.requestResults(progressMonitor, origin, searchType, filter);
				}

				if (progressMonitor.isAborted()) {
					return;
				}
			} catch (NetworkException ex) {
				// The error alert is shown only if isAborted reports false.
				if (progressMonitor.isAborted()) {
					return;
				}
				Talnolor.showScreen(ex.createErrorAlert(parentScreen));
				return;
			}

			progressMonitor.finishStep();

			// Exactly one result of a plain location search is handed straight to the handler. Any
			// other non-empty list shows this screen, whose showNotify then builds the items. Null
			// or empty results show an error that returns to parentScreen.
			if (results != null && results.size() == 1 && searchType == 0) {
				resultHandler.onResult((LocationFilter) results.elementAt(0), mode);
			} else if (results != null && results.size() > 0) {
				Display.getDisplay(Talnolor.midlet).setCurrent(this);
			} else {
				Display.getDisplay(Talnolor.midlet).setCurrent(new Alert(Localizer.getText("CAP_ERROR"), Localizer.getText("LV_ERR_OUTPUTEMPTY"), null,
						AlertType.ERROR), parentScreen);
			}
		}
	}

	@Override
	public final void onTimer(int index) {
		int selected = getSelectedIndex();
		if (selected != -1) {
			LocationFilter info = (LocationFilter) results.elementAt(selected);
			// After an automatic opening, Back from the map goes to parentScreen; otherwise it
			// returns to this list. Clearing the flag limits automatic opening to one time.
			MapView view = new MapView(origin, autoShowMap ? parentScreen : this);
			view.setStations(this, info, resultHandler, mode);
			Display.getDisplay(Talnolor.midlet).setCurrent(view);
			autoShowMap = false;
		}
	}
}

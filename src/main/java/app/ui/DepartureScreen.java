/*
 * Lists departures from a RouteSelector, one FormItem per departure, showing a window of rowlen
 * rows that starts at scrollOffset. A second list, alteFahrten, holds real-time departures; while
 * it is non-null, rendering and paging use it in place of the provider's stops. run() builds a
 * query URL from config entries, downloads it while a WaitScreen shows progress, and hands the
 * bytes to an XmlParser given this screen, whose startDocument, handleRequest and endDocument
 * build that list. A Timer rebuilds the rows at each full minute while the screen is shown. The
 * single/double display mode is kept in the static displaymodus and persisted in a RecordCache
 * store.
 */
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

public final class DepartureScreen extends ItemListScreen
	implements ResponseListener, ItemSelectionListener, Runnable, CommandListener {

	/**
	 * Source of scheduled stops, the station shown in the header, the filter values sent to the
	 * real-time query, and the time position that seeking and parsing move.
	 */
	private RouteSelector provider;

	private static Command saveTimeCommand = new Command(Localizer.getText("CMD_SAVETIME"),Command.SCREEN,7);
	private static Command runsCommand = new Command(Localizer.getText("CMD_RUNS"),Command.SCREEN,9);
	private static Command echtInfCommand = new Command(Localizer.getText("CMD_ECHTINF"),Command.SCREEN,4);
	private static Command fahrplanCommand = new Command(Localizer.getText("CMD_FAHRPLAN"),Command.SCREEN,8);
	private static Command singleListCommand = new Command(Localizer.getText("CMD_SINGLE_LISTE"),Command.SCREEN,10);
	private static Command doubleListCommand = new Command(Localizer.getText("CMD_DOUBLE_LISTE"),Command.SCREEN,10);
	private static Command infoCommand = new Command(Localizer.getText("CAP_INFO"),Command.SCREEN,11);
	private static Command trainCommand = new Command(Localizer.getText("TRAIN_EIN"),Command.SCREEN,5);

	/**
	 * Screen to return to on the back command.
	 */
	private Displayable vorige;

	private FormItem[] headerRows;
	/**
	 * Replaced on every reschedule and cancelled first, so at most one refresh task is pending for
	 * this screen.
	 */
	private Timer refreshTimer; // Time tracker

	// Aussehen der Abfahrtanzeige
	private static Hashtable productPics = null;
	private Image background;
	private String[] headerLabels = {
				Localizer.getText("OV_SHORT"), "" // Anzeige eigener Ueberschriftzeilen
				};
	private String[] headerStyles = { "BL", "BR" }; // Anzeige eigener Ueberschriftzeilen
	private String[] rowStyles = { "BR00:00", "  ", "B ", "  " };
	private String[] realtimeRowStyles = { "BR00:00", " R+00", "B ", "  " };
	/**
	 * Per-column text colours: column 1 (delay or cancel text) is yellow here and green in
	 * onTimeColors, and all other columns are white.
	 */
	private int[] delayedColors = {
		0xffffff, 0xffff00, 0xffffff,
		0xffffff,0xffffff }; // Delayed train
	private int[] onTimeColors = {
		0xffffff, 0x00aa00, 0xffffff,
		0xffffff,0xffffff }; // Normal train

	/**
	 * Index of the first departure shown; rows run from scrollOffset to scrollOffset+rowlen-1,
	 * capped at the list size.
	 */
	private int scrollOffset = 0;
	/**
	 * Net count of successful seekForward minus seekBackward calls; added to the row index so the
	 * alternating row shading keeps a consistent parity after a seek.
	 */
	private int offsetDay = 0;
	/**
	 * Provider position captured when a real-time document starts, restored when it ends, because
	 * parseJourney moves the position to the first journey's time.
	 */
	private CalendarTime savedPosition=null;

	/**
	 * Rows that fit the screen height, plus one.
	 */
	private int rowlen;
	private WaitScreen ws;

	private boolean enoughSpace;
	/**
	 * Static, so every instance shares the mode: 0 puts the destination on a sub-label line, 1
	 * puts it inline and drops the product icon.
	 */
	private static int displaymodus;
	private Hashtable alerts;
	/**
	 * Real-time departures; null means the scheduled list from the provider is shown.
	 */
	private Vector alteFahrten;

	/**
	 * Time of the last rebuild, used by showNotify to skip a rebuild within the same minute.
	 */
	private CalendarTime now;

	public DepartureScreen(RouteSelector provider,
										Displayable vorige) {
		super();

		this.vorige = vorige;
		this.provider = provider;
		addCommand(okCommand); // Fahrtverlauf anzeigen
		addCommand(backCommand);
		addCommand(echtInfCommand); // Echtzeitinformationen holen
		addCommand(saveTimeCommand);
		addCommand(infoCommand);
		addCommand(runsCommand);
		addCommand(trainCommand);
		setCommandListener(this);

		alternateRows = false;
		cycle = false;
		scrollbarVisible = true;
		RecordCache s = RecordCache.getStore("DisplayModus");
		String storedMode = s.getString("modus");
		if (storedMode != null) displaymodus=Integer.parseInt(storedMode); else {
			displaymodus=0; // try double list
			// No stored mode yet, so 0 is written to the store for later launches.
			setDisplayMode(0);
		}

		background = null;
		productPics = Localizer.loadPropertiesTable("productpics");

		// Make first header line
		headerRows = new FormItem[2];
		SymbolImage[] symbols = new SymbolImage[]{new SymbolImage(Talnolor.logoImage)};
		headerRows[0] =
			new FormItem(
				symbols,
				headerLabels,headerStyles
		);
		headerRows[0].setAllColors(0xffffff);

		headerLabels[1]=Localizer.formatClock(new CalendarTime());
		// If the logo and the title text don't fit the width, the clock is dropped for this
		// screen's lifetime. rebuildItems only refreshes headerLabels[1] when enoughSpace is set.
		int w=symbols[0].width+FormItem.normalFont.stringWidth(headerLabels[0]+headerLabels[1])+4;
		if (w>=getWidth())
		{
			enoughSpace=false;
			headerLabels[1]="";
		}
		else
		{
			enoughSpace=true;
		}

		// Add different header
		StringBuffer placeLabel=new StringBuffer();
		placeLabel.append(provider.getFirstPlace().getLabel());
		headerRows[1]= new FormItem(placeLabel.toString());
		headerRows[1].setAllColors(0xffffff);

		setHeaderItems(headerRows);

		setBottomItem(new FormItem(""));
		setFallbackItem(new FormItem(Localizer.getText("OV_NOFOUND")));

		// For example, a 320-pixel-high screen with 40-pixel rows gives 320/40+1 = 9 rows.
		rowlen=getHeight()/(new FormItem("")).getPreferredHeight()+1;

	}

	/**
	 * Moves the provider to t, rebuilds from the top of the window, then selects the index the
	 * provider reports for t.
	 */
	public final void selectTime(CalendarTime t) {
		provider.setPosition(t);
		scrollOffset = 0; // Please refresh screen so we can make up the page setting.
		rebuildItems();
		select(provider.findIndex(t));
	}

	/**
	 * Rebuilds only the visible window, up to rowlen rows from scrollOffset, from either
	 * alteFahrten or the provider, and passes the old selection index to setItems. The command set
	 * is adjusted first: the timetable command appears only in real-time mode, and the list
	 * command offered switches to the other mode.
	 */
	private synchronized void rebuildItems() {
		if (alteFahrten==null) removeCommand(fahrplanCommand); else addCommand(fahrplanCommand); // Fahrplan
		if (displaymodus==0) {
			addCommand(singleListCommand);
			removeCommand(doubleListCommand);
		} else if (displaymodus==1) {
			addCommand(doubleListCommand);
			removeCommand(singleListCommand);			
		}

		int selIndex = getSelectedIndex();

		Vector items = new Vector();

		{
			now=new CalendarTime();
			// Refreshes the clock text in the header only when the constructor found room for it.
			if (enoughSpace) headerLabels[1]=Localizer.formatClock(now);
		}

		// Die Uebersicht mit Marker versehen
		boolean zeitgefunden=false;
		for (int o = scrollOffset;
				(o < (alteFahrten==null?provider.getStopCount():alteFahrten.size()))
				&& (o
						- scrollOffset
						< rowlen); o++) {
			Connection2 stop =
				(alteFahrten==null ? provider.getStop(o) : (Connection2) alteFahrten.elementAt(o));

			SymbolImage[] symbols=null;
			// Any failure while looking up or rendering the icon is ignored and the row simply has
			// no symbol.
			if (!(displaymodus==1)) try {Image prodImage = Localizer.renderLabel((String)productPics.get(stop.getIconCode(0).trim()), getWidth()/11, getHeight()/8);symbols= new SymbolImage[]{new SymbolImage(prodImage)};} catch (Exception e) {}
			String product = stop.getSectionTitle(0);
			String platform = stop.getLegTitle(0);
			String time = Localizer.formatHhmm(stop.getDuration(0));
			// Columns: departure time, delay or cancel text, platform, and free text built below.
			String s[]=new String[]{time,"",platform,""};
			int[] colors=onTimeColors;
			String[] styles=rowStyles;
			if (alteFahrten!=null) {
				styles=realtimeRowStyles;
				int statusCode=stop.getStatusCode();
				// Status code 2 is shown as cancelled, without the real-time delay style; code 1
				// with a status of 5 or more takes the delayed colours.
				if (statusCode==2) {
					s[1]=Localizer.getText("RT_CANCEL");
					styles=new String[]{"BR00:00","  ","B ","  "};
					colors=delayedColors;
				} else if (statusCode==1 && stop.getStatus()>=5) {
					colors=delayedColors;
				}
				// A non-negative status is written as a plus sign and the number, e.g. 3 gives
				// "+3". For code 2 this replaces the cancel text whenever the status is 0 or more.
				if (stop.getStatus()>=0) {
					s[1]="+"+stop.getStatus();
				}	
			}
			// Names the origin only when it is non-empty and differs from the header station.
			if (stop.getTitle(0).length()!=0 && !stop.getTitle(0).equals(provider.getFirstPlace().getLabel())) {
				s[3]+=Localizer.getText("FROM")+" "+stop.getTitle(0);
			}
			// In real-time mode a note other than "---" is labelled as today's platform; otherwise
			// the info text, if not "---", is shown as the platform.
			if (alteFahrten!=null && !stop.getNote(0,true).equals("---")) {
				s[3]+="(";
				s[3]+=Localizer.getText("CAL_HEUTE")+" "+Localizer.getText("PLATF")+" "+stop.getNote(0,true);
				s[3]+=")";				
			} else if (!stop.getInfo(0).equals("---")) {
				s[3]+="(";
				s[3]+=Localizer.getText("PLATF")+" "+stop.getInfo(0);
				s[3]+=")";
			}
			FormItem it=new FormItem(symbols, s,	styles);
			if (!product.equals("---")) {
				// Mode 0 puts the destination on the row's second line; mode 1 puts it in front of
				// the fourth text column.
				if (displaymodus==0) {
					it.setSubLabel(Localizer.getText("TO")+" "+product);
				} else {
					// s is the same array passed to the FormItem above, so this change to s[3] is
					// made after the item was built from it.
					s[3]=Localizer.getText("TO")+" "+product+" "+s[3];
				}
			} else {
				if (displaymodus==0) {
					it.setSubLabel(Localizer.getText("TO")+" "+stop.getSubtitle(0));
				} else {
					s[3]=Localizer.getText("TO")+" "+stop.getSubtitle(0)+" "+s[3];
				}
			}
			// The marker line is drawn only when the matching row is not the first visible one,
			// e.g. with scrollOffset 4 a match at o=4 draws nothing.
			if (!zeitgefunden && Localizer.makeDateTime(stop.getDate(),stop.getDuration(0)).getMinutes()>=now.getMinutes()) {
				zeitgefunden=true;
				if (o>scrollOffset) it.setTopLine(0xffff00);
			}
			it.setFocusBackground(0xC20023);
			it.setTextColors(colors);
			// For example, o=3 with offsetDay -1 gives 2, which is even, so the row gets 0x94.
			if ((o + offsetDay) % 2 == 0) {
				it.setBackgroundColor(0x94);
			} else {
				it.setBackgroundColor(0x6b);
			}
			it.setValue(stop);
			items.addElement(it);
		}
		FormItem newItems[] = new FormItem[items.size()];
		items.copyInto(newItems);

		setItems(newItems, selIndex);
	}
	public final void showNotify() {
		super.showNotify();
		
		// Rebuilds only if the screen was never built or the minute has changed since the last
		// build.
		if (now==null || now.getMinutes()!=(new CalendarTime()).getMinutes()) {
			rebuildItems();
		} 

		final DelayedCallTask animateTask =
			new DelayedCallTask(DepartureScreen.this);

		if (refreshTimer!=null) refreshTimer.cancel(); // only one timing thread
		refreshTimer = new Timer();
		// The delay reaches the next full minute: at 45,300 ms past a minute, 60000-45300 = 14,700
		// ms.
		refreshTimer.schedule(animateTask, 60000-(new Date().getTime()%60000));
	}
	
	
	public final void hideNotify() {
		// Stops the refresh while the screen is hidden; showNotify schedules it again.
		refreshTimer.cancel(); //timing thread
	}

	public final void commandAction(Command command, Displayable displayable) {
		FormItem item = getSelectedItem();
		Connection2 stop = null;
		if (item != null)
			stop = (Connection2) item.getValue();
		if (command == backCommand) {
			// user pressed back history
			if (stop!=null) {
				// Passes the selected departure's date and time back to the plan screen before
				// returning.
				Talnolor.planScreen.setCurrentTime(Localizer.makeDateTime(stop.getDate(),stop.getDuration(0)));
			}
			Display.getDisplay(Talnolor.midlet).setCurrent(vorige);
		} else if (command==saveTimeCommand && stop!=null) {
			Talnolor.planScreen.addTime(Localizer.makeDateTime(stop.getDate(),stop.getDuration(0)));
		} else if (command==runsCommand && stop!=null) {
			Display.getDisplay(Talnolor.midlet).setCurrent(new TextScreen(Localizer.getText("CAP_RUNS"),stop.getLabel(),this));
		} else if (command == blankCommand) {
			// Shows the selected departure's date in the bottom row, or clears it when nothing is
			// selected.
			if (stop!=null) { setBottomItem(new FormItem(Localizer.formatDate(Localizer.fromDayNumber(stop.getDate())))); } else {
				setBottomItem(new FormItem("")); 
				}
			
			repaint();
		} else if (command == okCommand) {
			// Show details
			if (stop != null) {
				Talnolor.showScreen(new StopoverScreen(stop, provider, this));
			}
		} else if (command == echtInfCommand) {
			// Shows a WaitScreen given this screen twice, as listener and as the Runnable whose
			// run() fetches real-time data.
			ws=new WaitScreen(Localizer.getText("CMD_ECHTINF"), this, this);
			Display.getDisplay(Talnolor.midlet).setCurrent(ws);
		} else if (command == fahrplanCommand) {
			// Drops the real-time list and its alerts so the scheduled list is shown again.
			alteFahrten=null;
			alerts=null;
			rebuildItems();
		} else if (command==doubleListCommand) {
			// The double-list command switches to mode 0 and the single-list command to mode 1;
			// the choice is persisted.
			setDisplayMode(0);
			rebuildItems();
		} else if (command==singleListCommand) {
			setDisplayMode(1);
			rebuildItems();
		} else if (command==trainCommand && stop!=null) {
			StopoverScreen stopoverScreen=new StopoverScreen(stop,provider,this);
			// Runs the stop-over screen's train command directly without ever showing that screen.
			stopoverScreen.commandAction(stopoverScreen.trainOnCommand,stopoverScreen);
		} else if (command == infoCommand)
		{
			if (provider.getLastPlace()!=null && provider.getLastPlace().getLabel()!=null) {
				TextScreen info =
					new TextScreen(
						Localizer.getText("AN_AB_ABFAHRTEN"),
						provider.getLastPlace().getLabel(),
						this);
				Display.getDisplay(Talnolor.midlet).setCurrent(info);
			}
		}
	}
	/**
	 * UP on the first visible row or DOWN on the last pages the window by one row. At either end
	 * of a scheduled list it asks the provider to seek further, and it shows an error screen if
	 * the seek fails. A real-time list is never extended; at its ends it is only rebuilt.
	 */
	protected final void onKeyPress(int keyCode) {
		int action = ItemListScreen.getGameAction(this, keyCode);
		
		// All paging requires the provider to have a route leg; otherwise keys go to the base
		// list.
		if (provider.getRouteLeg()!=null && action == UP && getSelectedIndex()==0) {
			if (scrollOffset==0) {
				if (alteFahrten==null && provider.seekBackward()) {
					offsetDay--;
				} else if (alteFahrten==null) {
					StringBuffer message=new StringBuffer();
					message.append(Localizer.getText("OV_NOFOUND")).append("\n\n").append(provider.getRouteLeg().getErrorDetail());
					Display.getDisplay(Talnolor.midlet).setCurrent(new TextScreen(Localizer.getText("CAP_ERROR"),message.toString(),this));
					return;
				}
			} else {
				scrollOffset--;
			}
			rebuildItems();
		} else if (provider.getRouteLeg()!=null && action == DOWN && getSelectedIndex()==getItemCount()-1) {
			int stopCount=alteFahrten==null ? provider.getStopCount() : alteFahrten.size();
			if (scrollOffset+getSelectedIndex()==stopCount-1) {
				if (alteFahrten==null && provider.seekForward()) {
					offsetDay++;
					// After a forward seek the window is placed at the end of the list, e.g. 30
					// stops and rowlen 9 give offset 21.
					scrollOffset=Math.max(0,provider.getStopCount()-rowlen);
				} else if (alteFahrten==null) {
					StringBuffer message=new StringBuffer();
					message.append(Localizer.getText("OV_NOFOUND")).append("\n\n").append(provider.getRouteLeg().getErrorDetail());
					Display.getDisplay(Talnolor.midlet).setCurrent(new TextScreen(Localizer.getText("CAP_ERROR"),message.toString(),this));
					return;
				}
			} else {
				scrollOffset++;
			}
			rebuildItems();
			// Keeps the focus on the bottom row so repeated DOWN presses keep paging.
			select(getItemCount()-1);
		} else {
			super.onKeyPress(keyCode);
		}
	}
	/**
	 * Rebuilds and reschedules the next refresh for the following full minute, using the same
	 * delay formula as showNotify.
	 */
	public final void onTimer(int index) {
		rebuildItems();
		final DelayedCallTask animateTask =
			new DelayedCallTask(DepartureScreen.this);

		if (refreshTimer!=null) refreshTimer.cancel(); // only one timing thread
		refreshTimer = new Timer();
		refreshTimer.schedule(animateTask, 60000-(new Date().getTime()%60000));
	}
	
	protected final void sizeChanged(int w, int h) {
		// Recomputes the row count for the new height and rebuilds only when it changed.
		int rl=h/(new FormItem("")).getPreferredHeight()+1;
		if (rowlen != rl) {
			rowlen = rl;
			rebuildItems();
		}
		super.sizeChanged(w, h);
	}

	public final void showProgress(WaitScreen waitScreen) {
		ws=waitScreen;
		Display.getDisplay(Talnolor.midlet).setCurrent(waitScreen);
	}
	/**
	 * Advances the WaitScreen through three steps: building the URL, downloading, and parsing. A
	 * network error shows an alert unless the user aborted the wait. A parse error falls back to
	 * the scheduled list.
	 */
	public final void run() {
		ws.addStep(3);
		UrlBuilder u =
		new UrlBuilder(
			(String) Talnolor.config.get("URL_EZ_SERVER"),
			(String) Talnolor.config.get("URL_EZ_DOCUMENT"));
		// Adds fixed parameters URL_EZ_KEY_0, URL_EZ_KEY_1 and so on until the first missing
		// index.
		for (int i = 0;
			Talnolor.config.containsKey("URL_EZ_KEY_" + i);
			i++) {
			u.addParam(
				(String) Talnolor.config.get("URL_EZ_KEY_" + i),
				(String) Talnolor.config.get("URL_EZ_VAL_" + i));
		}
		// Without a route leg an explicit time and date are sent; with one, the configured "now"
		// value is sent instead.
		if (provider.getRouteLeg()==null) {
			CalendarTime position = provider.position;
			int t=Localizer.hhmmOf(position);
			StringBuffer timeText=new StringBuffer();
			// Hour is reduced modulo 24 and both parts zero-padded: t=905 gives "09:05", t=2410
			// gives "00:10".
			if (t/100%24<10) timeText.append("0");
			timeText.append(t/100%24).append(":");
			if (t%100<10) timeText.append("0");
			timeText.append(t%100);
			u.addParam(
							(String) Talnolor.config.get("URL_EZ_KEY_TIME"),timeText.toString());
			StringBuffer dateText=new StringBuffer();
			if ((t=position.getField(Calendar.DATE))<10) dateText.append("0");
			dateText.append(t).append(".");
			// Calendar.MONTH is zero-based, so 1 is added before padding.
			if ((t=position.getField(Calendar.MONTH)+1)<10) dateText.append("0");
			dateText.append(t);
			dateText.append(".").append(position.getField(Calendar.YEAR));
			u.addParam(
					(String) Talnolor.config.get("URL_EZ_KEY_DATE"),dateText.toString()); 
			
		} else {
			u.addParam(
			(String) Talnolor.config.get("URL_EZ_KEY_TIME"),
			(String) Talnolor.config.get("URL_EZ_VAL_NOW"));
		}
		u.addParam(
			(String) Talnolor.config.get("URL_EZ_KEY_STATION"),
			provider.getFirstPlace().getQuery());

		if (!provider.getLineName().equals("---")) {
			u.addParam(
			(String) Talnolor.config.get("URL_EZ_KEY_PRODF"),provider.getLineName()
			);
		}
		if (!provider.getDirection().equals("---")) {
			u.addParam(
			(String) Talnolor.config.get("URL_EZ_KEY_TEXTF"),provider.getDirection()
			);
		}
		// Umleitung LOC-Filterung
		if (provider.getLineNames().length>0) {
			try {
			u.addParam((String) Talnolor.config.get("URL_EZ_KEY_LOCF_STID"), ""+Integer.parseInt(provider.getLineNames()[0]));
			} catch (Exception e) {
				u.addParam((String) Talnolor.config.get("URL_EZ_KEY_LOCF_TRIPLEID"), provider.getLineNames()[0]);
			}
		}
		
		ws.updateStep(1);
		load: {
			byte[] buffer;
			try {
				buffer =
				Downloader.download(
					Localizer.replaceLangTokens(u.buildUrl()),
					ws);
			} catch (NetworkException e) {
				if (!ws.isAborted()) Talnolor.showScreen(e.createErrorAlert(this));
				break load;
			}
			ws.updateStep(2);
			XmlParser parser =
			new XmlParser(this);
			try {
				parser.parse(buffer);
			} catch (Exception e) {
				e.printStackTrace();
				alteFahrten=null;
				break load;
			}
			ws.updateStep(3);
			ws.finishStep();
		}
		
		// Runs after success or any failure; shows collected global alerts, separated by blank
		// lines, before returning to the list.
		select(0);
		if (alerts!=null) {
			String s="";
			Enumeration e = alerts.elements(); 
			while (e.hasMoreElements())
			{ s+=(String)e.nextElement()+"\n\n"; }
			Display.getDisplay(Talnolor.midlet).setCurrent(new TextScreen(Localizer.getText("CMD_ECHTINF"),s,this));
		} else {
			Display.getDisplay(Talnolor.midlet).setCurrent(this);
		}
		rebuildItems();

	}
	
	/**
	 * Starts an empty real-time list, shown from its start, and remembers the provider position.
	 * handleRequest appends to this list, so it must exist before the first Journey record.
	 */
	public final void startDocument() {
		alteFahrten=new Vector();
		scrollOffset=0;
		savedPosition=provider.position;
	}
	
	/**
	 * Handles one parsed element per call and always returns false. Journey records become
	 * departures. HIMMessage records become global alerts or extras on the most recent journey.
	 * Err discards the real-time list and prints its attributes.
	 */
	public final boolean handleRequest(String key, Hashtable attributes, boolean serverEnded, String requestId) {
		Enumeration e;
		if (key.equals("Journey")) {
			Connection2 journey;
			if ((journey=parseJourney(attributes))!=null) alteFahrten.addElement(journey);
		} else if (key.equals("HIMMessage")) {
			StringBuffer text=new StringBuffer();
			String name="",lead="",display="", header="";
			int isGlobal=0;
			e = attributes.keys();
			while (e.hasMoreElements()) {
				name = (String) e.nextElement();
				String value = (String) attributes.get(name);
				if (name.equals("header")) {
					header=value;
				} else if (name.equals("lead")) {
					lead=value;
				} else if (name.equals("display")) {
					display=value;
				} else if (name.equals("global")) {
					// Only the presence of the "global" attribute counts, not its value.
					isGlobal=1;
				}
			}
			text.append("<b>").append(header).append("</b><br>").append(lead);
			if (isGlobal==1) {
				if (alerts==null) alerts=new Hashtable();
				// Alerts are keyed by header, so a second message with the same header replaces
				// the first.
				alerts.put(header,text.toString());
			} else if (alteFahrten!=null && alteFahrten.size()>=1) {
				// May be null on dected Serverfehler
				Connection2 last=(Connection2)alteFahrten.lastElement();
				if (last.extras==null) last.extras=new Vector();
				last.extras.addElement(new String[]{header,lead,display});
			}
		} else if (key.equals("Err")){
			alteFahrten=null;
			e = attributes.elements();
			while (e.hasMoreElements()) {
				System.out.println((String) e.nextElement());
			}
		}
		return false;
	}
	
	/**
	 * Restores the position saved in startDocument.
	 */
	public final void endDocument() {
		if (savedPosition!=null) {
			provider.setPosition(savedPosition);
		}
	}
	
	/**
	 * Builds a real-time departure from one Journey's attributes; it returns null when the time or
	 * date cannot be parsed. Unset fields default to "---" for platforms and target, -1 for delay,
	 * and today's date.
	 */
	private Connection2 parseJourney(Hashtable attributes) {
		String depStation =
			provider.getFirstPlace().getLabel(),
			newplatform="---", platform = "---", product="";
		String target = "---";
		String delayReason = "";
		String jointLine = Localizer.getText("NO_VT_INFO");
		CalendarTime time = new CalendarTime();
		int depTime=0;
		int delay = -1;
		int date = Localizer.dayNumber(time);
		Enumeration keys = attributes.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String value = (String) attributes.get(key);
			if (key.equals("fpTime")) {
				try {
					String[] s=TextUtils.splitOn(value,":");
					// "09:05" becomes depTime 905, the same hhmm form compared with getDuration(0)
					// below.
					depTime=Integer.parseInt(s[0]+s[1]);
					time.setField(Calendar.HOUR_OF_DAY,Integer.parseInt(s[0]));
					time.setField(Calendar.MINUTE,Integer.parseInt(s[1]));
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
			if (key.equals("fpDate")) {
			  try {
				  String[] s=TextUtils.splitOn(value,".");
				  time.setField(Calendar.DAY_OF_MONTH,Integer.parseInt(s[0]));
				  time.setField(Calendar.MONTH,Integer.parseInt(s[1])-1);
				  int year=Integer.parseInt(s[2]);
				  // Two-digit years have 2000 added.
				  if (year<2000) year+=2000;
				  time.setField(Calendar.YEAR,year);
				  date = Localizer.dayNumber(time);
			 	} catch (Exception e) { e.printStackTrace(); return null; }
			}
			// "0" gives 0, "cancel" gives -2, "+7" gives 7; an unparsable "+" value or any other
			// text leaves or sets -1.
			if (key.equals("delay")) {
			  if (value.equals("0")) {
			    delay=0;
			  } else if (value.equals("cancel")) {
			    delay=-2;
			  } else if (value.length()>0 && value.charAt(0)=='+') {
			    try {
			      delay=Integer.parseInt(
			        value.substring(1)
			          .trim());
			    } catch (Exception e) {
			      delay=-1;
			    }
			  }
			}
			if (key.equals("newpl")) {
				newplatform=value;
			}			
			if (key.equals("platform")) {
				platform=value;
			}
			if (key.equals("targetLoc")) {
				target=value;
			}
			if (key.equals("delayReason")) {
				delayReason=value;
			}
			if (key.equals("depStation")) {
				depStation=value;
			}
			if (key.equals("prod")) {
				product=value;
			}
		}
		
		// The first journey moves the provider to its own time so the search below starts near it;
		// endDocument later restores the saved position.
		if (alteFahrten.size()==0) {
			provider.setPosition(time);
		}
		
		String[] v = null;
		// find the departed connection

		boolean found=false;
		// Scans forward from the provider's index for that time for the first stop with the same
		// product and the same hhmm time, then copies its label and items. Without a match,
		// jointLine keeps the no-info text and v stays null.
		for (int z=provider.findIndex(time); !found && z<provider.getStopCount(); z++) {
			Connection2 s=provider.getStop(z);
			if (s.getLegTitle(0).equals(product)
					&& s.getDuration(0)==depTime) {
				found=true;
				jointLine = s.getLabel();
				v=new String[s.getItemCount(0)];
				for (int j=0;j<s.getItemCount(0); j++) {
					v[j]=s.getItem(0,j);
				}
			}
		}
		return new Connection2(
						depStation,
						target,
						product,
						platform,
						date,
						depTime,
						newplatform,
						delay,
						delayReason,
						jointLine,
						v);
	}
	
	/**
	 * Persists the mode as a string in the "DisplayModus" store, which the constructor reads back,
	 * and updates the shared static field.
	 */
	private static void setDisplayMode(int mode) {
		RecordCache s = RecordCache.getStore("DisplayModus");
		s.putString("modus", ""+mode); // 0,1
		displaymodus=mode;
	}

}

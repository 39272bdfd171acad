package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Background task that resolves the entered stations and sends
 * P2W, departure board and TALNOLOR requests to the configured servers.
 */
public final class RequestTask
	implements ResultHandler, Runnable
{
	private String product;
	private Displayable parentScreen;
	private int requestType;
	private int serverMode;
	/**
	 * Each element is an Object[] whose shape gives the request type (see detectRequestType).
	 * onResult expects exactly one element.
	 */
	private Vector requests;
	private WaitScreen progressMonitor;
	
	/** Creates a new RequestTask. */
	public RequestTask
	   (LocationFilter fromStation, LocationFilter toStation, Displayable parentScreen, String prodFilter, int reqType)
	{
		this.parentScreen = parentScreen;
		product = prodFilter;
		requestType = reqType;
		serverMode = 1;
		
		requests = new Vector();
		requests.addElement(new LocationFilter[] { fromStation, toStation });

		// create WaitScreen for network connection
		progressMonitor = new WaitScreen(Localizer.getText("CP2W_ASK_INET"), this, parentScreen);
		Display.getDisplay(Talnolor.midlet).setCurrent(progressMonitor);
	}
	
    /** Creates a RequestTask for a request with a via station. */
    public RequestTask
       (LocationFilter fromStation, LocationFilter toStation, LocationFilter viaStation, Displayable parentScreen, String prodFilter, int serverMode)
    {
        this.parentScreen = parentScreen;
        product = prodFilter;
        // Fixed at 20 so that run takes the TALNOLOR path. Server mode is always 1 here.
        requestType = 20;
        this.serverMode = 1;
        
        requests = new Vector();
        requests.addElement(new LocationFilter[] { fromStation, toStation, viaStation });

        // create WaitScreen for network connection
        progressMonitor = new WaitScreen(Localizer.getText("CP2W_ASK_INET"), this, parentScreen);
        Display.getDisplay(Talnolor.midlet).setCurrent(progressMonitor);
    }
    
    /** Creates a RequestTask for a departure board request. */
    public RequestTask
       (LocationFilter fromStation, Displayable parentScreen, String prodFilter, String[] line, String infoText, int reqType, String stationLabel)
    {
        this.parentScreen = parentScreen;
        product = "";
        requestType = reqType;
        serverMode = 1;
        
        requests = new Vector();
        // prodFilter travels in the entry; product stays empty because type 3 URLs never read it.
        requests.addElement(new Object[] { fromStation, prodFilter, line, infoText, stationLabel });

        // create WaitScreen for network connection
        progressMonitor = new WaitScreen(Localizer.getText("CP2W_ASK_INET"), this, parentScreen);
        Display.getDisplay(Talnolor.midlet).setCurrent(progressMonitor);
    }

	/**
	 * Creates a new RequestTask to fetch multiple P2W requests.
	 * Requests are passed as a <tt>java.util.Vector</tt> where each
	 * entry is an array containing the stations of one request.
	 */
	public RequestTask(Vector reqs, Displayable parentScreen, String prodFilter, int reqType, int serverMode)
	{
		this.parentScreen = parentScreen;
		requests = reqs;
		product = prodFilter;
		requestType = reqType;
		this.serverMode = serverMode;
		
		// create WaitScreen for network connection
		progressMonitor = new WaitScreen(
			Localizer.getText("CP2W_ASK_INET_UPDALL") + " (" + requests.size() + ")", this, parentScreen);

		Display.getDisplay(Talnolor.midlet).setCurrent(progressMonitor);
	}
	
	/**
	 * Runs the connection task in background.
	 * The server request will be started as soon as the inputs of the LocationFields
	 * are resolved and fully disambiguated.
	 * If only one request will be sent, the route will be displayed as soon as the result is available.
	 * If more than one request will be sent at once (update all at start), then only the SyncMenu
	 * will be shown afterwards.
	 */
	public final void run()
	{
		// first resolve station names
		
		SyncMenu staRes = new SyncMenu(parentScreen);
		// Starts at Integer.MAX_VALUE so the first "q" seen always wins the min. It stays there if
		// no response carries "q", so the 5-second wait below runs only when some response
		// actually reported 0. Unparseable "q" values are ignored.
		int earliestResult = Integer.MAX_VALUE; // lowest quality value reported by the server
		
		if (requests.size() == 1) // only one item: resolve input fields and maybe show details
		{
			Object[] fromTo = (Object[]) requests.firstElement();
			
			int reqType = detectRequestType(fromTo);
			
			progressMonitor.addStep(3);
			// fully disambiguate first input and resolve it if successful
			progressMonitor.addStep(3);
			fromTo[0] = resolveStation((LocationFilter) fromTo[0], 1);
			
			// A null from resolveStation means one of three things: the user aborted, an error is
			// already on screen, or a ResultScreen is waiting for a choice. In the last case
			// onResult restarts the request later, so this run just ends.
			if (fromTo[0] == null)
			{
				return; // problems resolving the first Station
			}
			else if (reqType == 1 || reqType == 2)
			{
				// normal request or resolving a via request
				fromTo[1] = resolveStation((LocationFilter) fromTo[1], 2);
				if (fromTo[1] == null) { return; } // problems resolving destination Station
			}
				
			if (reqType == 2)
			{
				// resolve via request
				fromTo[2] = resolveStation((LocationFilter) fromTo[2], 7);
				if (fromTo[2] == null) { return; } // problems resolving via Station
			}
			
			progressMonitor.finishStep();
		}
		else
		{
			progressMonitor.addStep(requests.size());
		}
		
		// check if user aborted
		if (progressMonitor.isAborted()) { return; }
		
		// now load connection requests - one or several

		// send requests to server and initialize accordingly
		boolean foundCached = false; // one or more times
		CalendarTime validTime = null; // maximum time the results are valid
		
		if (Talnolor.config.containsKey("URL_P2W_SERVER"))
		{
			// sending P2W requests
			
			// iterate over requests:
			for (Enumeration reqEnum = requests.elements(); reqEnum.hasMoreElements(); )
			{
				// updateStep 1, 2 and 3 below fill these four steps.
				progressMonitor.addStep(4); // 4 steps per request
				Object[] fromTo = (Object[]) reqEnum.nextElement();
				
				int reqType = detectRequestType(fromTo);
				
				// prepare request
				UrlBuilder downloadUrl = buildRequest(reqType);
				
				// fill params
				if (fillRequestParams(fromTo, downloadUrl, staRes, reqType))
				{
					// request was in List already
					foundCached = true;
					// A cached route is not downloaded. foundCached matters only for a single
					// route request, below.
					continue;
				}
						
				// check if user aborted
				if (progressMonitor.isAborted()) { return; }
				progressMonitor.updateStep(1); // connection establishing
				
				// now send the request
				byte[] connResult;
				try
				{
					connResult = Downloader.download(Localizer.replaceLangTokens(downloadUrl.buildUrl()), progressMonitor);
				}
				catch (NetworkException e)
				{
					// On an abort no alert is shown.
					if (progressMonitor.isAborted()) { return; }
					
					// report connection error to user
					Talnolor.showScreen(
						e.createErrorAlert(parentScreen) );
					// One failed download ends the whole batch; later requests are not sent.
					return;
				}
					
				if (progressMonitor.isAborted()) { return; }
				progressMonitor.updateStep(2); // sending query
				
				// analyze result
				boolean success = true;
				Hashtable hshResponse = TextUtils.parseProperties(connResult);
				CalendarTime validTimeItem = null; // max validity of this request
				String routeUrl = null;
				if (hshResponse == null)
				{
					success = false;
				}
				else
				{
					if (hshResponse.containsKey("starttext"))
					{
						// The start text is stored before the response is checked, so it is kept
						// even when this request fails.
						RecordCache cache = RecordCache.getStore("firststart");
						cache.putString("starttext", (String) hshResponse.get("starttext"));
					}
					// Both "time" and "url" are required. Missing either one leads to the error
					// branch below, even if "error" is absent.
					if (!(hshResponse.containsKey("time") &&
						  hshResponse.containsKey("url")))
					{
						// necessary data not here
						success = false;
					}
					else
					{
						String validTimeStr = (String) hshResponse.get("time");
						routeUrl = (String) hshResponse.get("url");
						validTimeItem = parseDuration(validTimeStr);
						if (hshResponse.containsKey("q"))
						{
							// keep the lowest quality value
							try { earliestResult = Math.min(earliestResult, Integer.parseInt((String) hshResponse.get("q"))); }
							catch (Exception e) { }
						}
					}
				}
				
				// check if user aborted
				if (progressMonitor.isAborted()) { return; }
				progressMonitor.updateStep(3);
				
				if (!success)
				{
					// HTTP or unknown error
					String cap = Localizer.getText("CP2W_CAP_ERR_HTTP");
					String msg = Localizer.getText("CP2W_ERR_SRV");
					if (hshResponse != null && hshResponse.containsKey("error"))
					{
						// Server meldet einen Fehler
						int srvError = Integer.parseInt((String) hshResponse.get("error"));
						// Error 0 keeps the generic server message. Any other code selects
						// "TALNOLOR_SERVER_ERROR_" followed by that number.
						if (srvError != 0)
						{
							msg = Localizer.getText("TALNOLOR_SERVER_ERROR_" + srvError); // specific error message
						}
					}
					else if (connResult != null)
					{
						// try to parse as HTTP Error
						String connStat = TextUtils.decode(connResult);
						
						// The search is case-insensitive, but the text is cut from the original
						// string. "<title>404 Not Found</title>" yields "404 Not Found".
						int pos1 = connStat.toUpperCase().indexOf("<TITLE>");
						int pos2 = connStat.toUpperCase().indexOf("</TITLE>");
						if (pos1 >= 0 && pos2 >= pos1)
						{
							msg = Localizer.getText("CP2W_ERR_HTTP") + " " + connStat.substring(pos1 + "<TITLE>".length(), pos2);
						}
						else
						{
							pos1 = connStat.toUpperCase().indexOf("<!DOCTYPE ");
							// With no DOCTYPE, pos1 is -1 and the search starts at 0, so the pos1
							// >= 0 guard is what rejects it. "<!DOCTYPE HTML PUBLIC" yields "HTML
							// ".
							pos2 = connStat.toUpperCase().indexOf("PUBLIC", pos1);
							if (pos1 >= 0 && pos2 >= pos1)
							{
								msg = Localizer.getText("CP2W_ERR_HTTP") + " " + connStat.substring(pos1 + "<!DOCTYPE ".length(), pos2);
							}
						}
					}
					
					// Appended to whichever message was chosen above.
					if (hshResponse != null && hshResponse.containsKey("errortext"))
					{
						msg += "\n" + ((String) hshResponse.get("errortext"));
					}
					// show error on a plain screen
					Display.getDisplay(Talnolor.midlet).setCurrent(
						new TextScreen(cap, msg, parentScreen) );
						
					return;
				}
				
				// Add to result list
					
				if (reqType == 1 || reqType == 2) // route request
				{
					staRes.addRequest(validTimeItem, ((LocationFilter) fromTo[0]).getLabel(),
						((LocationFilter) fromTo[1]).getLabel(),routeUrl);
				}
				else if (reqType == 3) // station request
				{
					String stationLabel =(String)fromTo[4];
					staRes.addRequest(validTimeItem, ((LocationFilter) fromTo[0]).getLabel(),
						stationLabel, routeUrl,true,false);
				}
				
				// Keeps the latest expiry across all requests. validTimeItem is never null here,
				// because success implies parseDuration ran.
				if (validTime == null || validTimeItem.getMillis() > validTime.getMillis())
				{
					validTime = validTimeItem;
				}
				
				progressMonitor.finishStep();
				
			} // for (iteration over all requests)
		}
		
		// show a result screen depending on requestType and count
		Object[] singleRequest = null;
		if (requests.size() == 1)
		{
			singleRequest =(Object[]) requests.firstElement();
		}
		
		// Runs only for a single cached route. If performSync fails the run stops. If the pair is
		// still not in the SyncMenu but a relation exists for now, the RelationScreen is shown
		// instead of the list.
		if (Talnolor.config.containsKey("URL_P2W_SERVER") && foundCached && singleRequest != null && 
			(detectRequestType(singleRequest) == 1 ||  detectRequestType(singleRequest) == 2))
		{
			// single request was already cached
			if (!staRes.performSync(progressMonitor, parentScreen, false))
			{
				return;
			}
			
			LocationFilter fromStation = (LocationFilter) singleRequest[0];
			LocationFilter toStation = (LocationFilter) singleRequest[1];
			if (!SyncMenu.hasRequest(fromStation.getLabel(), toStation.getLabel())
				&& RelationList.hasRelation(fromStation, toStation, new CalendarTime()))
			{
				Display.getDisplay(Talnolor.midlet).setCurrent(new SplashCanvas(fromStation, toStation, parentScreen));
				return;
			}
		}
		// The TALNOLOR path runs only for requestType 20, which the via constructor always sets. A
		// null result means an error screen or an abort has already happened. A reader with second
		// offset 895 is returned by sendTalnolorRequest but is not opened as a plan, so it falls
		// through to the cache display below.
		if (Talnolor.config.containsKey("URL_TALNOLOR_SERVER") && this.requestType == 20 && 
		    singleRequest != null && (detectRequestType(singleRequest) == 1 ||  detectRequestType(singleRequest) == 2))
		{
		    LocationFilter fromStation = (LocationFilter) singleRequest[0];
	        LocationFilter toStation = (LocationFilter) singleRequest[1];
	        
	        LocationFilter viaStation = null;
	        if(singleRequest.length == 3)
	        {
	            viaStation = (LocationFilter) singleRequest[2];
	        }
	        CalendarTime now = new CalendarTime();
	        
		    ResourceReader result = sendTalnolorRequest(progressMonitor, fromStation, toStation, viaStation, now, parentScreen);
		    
		    if (result != null && result.getSecondOffset() != 895)
		    {
                Talnolor.planScreen = new TimeDialog(fromStation, toStation, viaStation, parentScreen);
                
                Talnolor.planScreen.setCurrentTime(now);
                
                Query query = new Query(fromStation, toStation, viaStation, result, now);
                
                Talnolor.session = new RouteSelector(query, null);
                
                Display.getDisplay(Talnolor.midlet).setCurrent(Talnolor.planScreen);
                return;
		    }
		    else if (result == null)
		    {
		        return;
		    }
		}
		// Without a departure board server, a type 3 request opens the TimeDialog directly from
		// the stored filters and makes no network call here.
		if (!Talnolor.config.containsKey("URL_ABFAHRTSTAFEL_SERVER") && this.requestType == 20 && 
            singleRequest != null && detectRequestType(singleRequest) == 3)
        {
		    LocationFilter fromStation = (LocationFilter) singleRequest[0];
            String prodFilter =(String)singleRequest[1];
            String[] line = (String[]) singleRequest[2];
            String infoText = (String)singleRequest[3];
            String stationLabel = (String)singleRequest[4];
            
            CalendarTime now = new CalendarTime();
            
            Talnolor.planScreen = new TimeDialog(fromStation, null, null, parentScreen);
            
            Talnolor.planScreen.setCurrentTime(now);
            
            Query query = new Query(fromStation, prodFilter, line, infoText, stationLabel);
            
            Talnolor.session = new RouteSelector(query, null);
            
            Display.getDisplay(Talnolor.midlet).setCurrent(Talnolor.planScreen);
            return;
        }
		
		// server reported quality 0 for a single request
		if (earliestResult == 0 && requests.size() == 1 && SyncMenu.requestCount() == 1)
		{
			// wait before updating again
			try
			{
				for (int i = 0; i < 5; i++) // maximum 5 secs
				{
					Thread.sleep(1000);
					if (progressMonitor.isAborted()) { break; }
				}
			}
			catch (Exception e) { }
			
			if (!progressMonitor.isAborted())
			{
				// forced update after waiting
				staRes.performSync(progressMonitor, parentScreen, true);
				progressMonitor.finishStep();
			 	return;
	 		}
		}
		
	 	progressMonitor.finishStep();
	 	
		// validTime stays null when nothing was downloaded (all cached, or no P2W server), so the
		// list is shown without a message.
		if (validTime == null)
		{
			// show updated list
			Display.getDisplay(Talnolor.midlet).setCurrent(staRes);
		}
		else
		{
			// build message
			String infoMsg;
			// Several requests use the plural message text.
			if (requests.size() > 1)
			{
				infoMsg = SyncMenu.describeWaitTime(validTime,
					Localizer.getText("CP2W_VALID_MSG_1P") + " ", " " + Localizer.getText("CP2W_VALID_MSG_2"));
			}
			else
			{
				infoMsg = SyncMenu.describeWaitTime(validTime,
					Localizer.getText("CP2W_VALID_MSG_1") + " ", " " + Localizer.getText("CP2W_VALID_MSG_2"));
			}
			
			Alert alert = new Alert(Localizer.getText("CAP_INFO"), infoMsg, null, null);
			// Stays until dismissed, then returns to the result list.
			alert.setTimeout(Alert.FOREVER);
			// show alert first, then return to result cache
			Display.getDisplay(Talnolor.midlet).setCurrent(alert, staRes);
		}
	}
	
    /**
     * Turns a validity string from the server into an absolute time: now plus a count of minutes.
     * The digits before "m" are minutes, before "h" hours and before "d" days; "90m" gives now +
     * 90 * 60 * 1000 ms, "2h" gives 120 minutes and "1d" gives 1440. With no unit letter, or a
     * letter at index 0, the default of 5 minutes applies. The checks run m, h, d, so a later unit
     * overrides an earlier one.
     */
    public static CalendarTime parseDuration(String validity)
    {
        CalendarTime wait = new CalendarTime();
        int min = 5;
        int posm = validity.indexOf("m");
        if (posm > 0) {
            min = Integer.parseInt(validity.substring(0, posm));
        }
        int posh = validity.indexOf("h");
        if (posh > 0) {
            min = 60 * Integer.parseInt(validity.substring(0, posh));
        }
        int posd = validity.indexOf("d");
        if (posd > 0) {
            min = 60 * 24 * Integer.parseInt(validity.substring(0, posd));
        }
        wait.setMillis(wait.getMillis() + min * 60 * 1000);
        return wait;
    }
	
	/**
	 * Callback from the ResultScreen that resolveStation opens. The type matches the field number
	 * passed there: 1 is from, 2 is to, 7 is via. The chosen station is written into the single
	 * request entry, and a new task is built over the same Vector so the whole run starts again
	 * with that slot resolved.
	 */
	public final void onResult(LocationFilter result, int type)
	{
		if (type == 1)
		{
			// modify the fromStation of this request
			Object[] fromTo = (Object[]) requests.firstElement(); // there should be only one item
			fromTo[0] = result;
			
			StationListScreen.saveStation(result);
			
			try
			{
				((ConnectionRequestScreen) parentScreen).onResult(result, 1);
			}
			catch (ClassCastException e)
			{
			 	// parent screen is not a ConnectionRequestScreen
			}
			
			
			// retry
			new RequestTask(requests, parentScreen,
							 product, requestType, serverMode);
		}
		else if (type == 2)
		{
			// modify the toStation of this request
			Object[] fromTo = (Object[]) requests.firstElement(); // there should be only one item
			fromTo[1] = result;
			
			StationListScreen.saveStation(result);
			
			try
			{
				((ConnectionRequestScreen) parentScreen).onResult(result, 2);
			}
			catch (ClassCastException e)
			{
			 	// parent screen is not a ConnectionRequestScreen
			}
				
			// retry
			new RequestTask(requests, parentScreen,
							 product, requestType, serverMode);
		} else if (type == 7){
            
            // modify the viaStation of this request
            Object[] fromTo = (Object[]) requests.firstElement(); // there should be only one item
            fromTo[2] = result;
            
            StationListScreen.saveStation(result);
            
            try
            {
                ((ConnectionRequestScreen) parentScreen).onResult(result, 7);
            }
            catch (ClassCastException e)
            {
                // parent screen is not a ConnectionRequestScreen
            }
                
            // retry
            new RequestTask(requests, parentScreen,
                             product, requestType, serverMode);
        }
	}
	
	/**
	 * Tries to resolve the input of a LocationField.
	 * 
	 * @param curInput user input
	 * @param field for which LocationField is this method called
	 * @return The user input if the field is disabled,
	 * a valid Station if only one Station could be found or <tt>null</tt> if not successful. 
	 */
	private LocationFilter resolveStation(LocationFilter curInput, int field)
	{
		// A disabled field is passed through unresolved.
		if (!curInput.isEnabled()) { return curInput; } // do nothing if the field is disabled
		
		if (progressMonitor.isAborted()) { return null; }
		
		Vector allStations;
		try
		{
			allStations = ResultScreen.requestResults(progressMonitor, curInput, 0, "");
		}
		catch (NetworkException e)
		{
			if (progressMonitor.isAborted()) { return null; }
			
			// report error to user
			Talnolor.showScreen(
				e.createErrorAlert(parentScreen) );
			return null;
		}

		if (progressMonitor.isAborted()) { return null; }
			
		// Anything but exactly one hit, including zero, goes to the ResultScreen. The user's pick
		// returns through onResult.
		if (allStations.size() != 1)
		{
			// return to result screen and wait for user to select a Station
			// send all found Stations to that screen
			ResultScreen rs = new ResultScreen(curInput, this, field, parentScreen);
			rs.results = allStations;
			
			// show ResultScreen to user
			Display.getDisplay(Talnolor.midlet).setCurrent(rs);
			
			return null;
		}
		else
		{
			// continue with the single found station
			LocationFilter station = (LocationFilter) allStations.firstElement();
			
			StationListScreen.saveStation(station);
			
			try
			{
				((ConnectionRequestScreen) parentScreen).onResult(station, field);
			}
			catch (ClassCastException e)
			{
			 	// parent screen is not a ConnectionRequestScreen
			}
				
			return station;
		}
	}
	
	/** Constructs a raw UrlBuilder for this request depending on the settings. */
	private UrlBuilder buildRequest(int reqType)
	{
		UrlBuilder downloadUrl = null;
		
		if (reqType == 1 || reqType == 2) // route request
		{ 
			downloadUrl = new UrlBuilder(
				(String) Talnolor.config.get("URL_P2W_SERVER"),
				(String) Talnolor.config.get("URL_P2W_DOCUMENT") );
			Talnolor.addClientInfo(downloadUrl);
			
			// add parameters
			for (int i = 0; Talnolor.config.containsKey("URL_P2W_KEY_" + i); i++)
			{
				downloadUrl.addParam(
					(String) Talnolor.config.get("URL_P2W_KEY_" + i),
					(String) Talnolor.config.get("URL_P2W_VAL_" + i) );
			}
			
			// add additional changing parameters
			if (!product.equals("")) // product filter
			{
				downloadUrl.addParam( 
					(String) Talnolor.config.get("URL_P2W_KEY_PROD"), product );
			}
			
			if (Talnolor.config.containsKey("URL_P2W_KEY_OTH") && requestType != 0)
				downloadUrl.addParam(
					(String) Talnolor.config.get("URL_P2W_KEY_OTH"), Integer.toString(requestType));
			
			downloadUrl.addParam(
				(String) Talnolor.config.get("URL_P2W_KEY_SPMO"), Integer.toString(serverMode));
		}
		else if (reqType == 3) // Station request
		{
			downloadUrl = new UrlBuilder(
					(String) Talnolor.config.get("URL_ABFAHRTSTAFEL_SERVER"),
					(String) Talnolor.config.get("URL_ABFAHRTSTAFEL_DOCUMENT"));
			Talnolor.addClientInfo(downloadUrl);
				

				// add parameters
				for (int i = 0; Talnolor.config.containsKey("URL_ABFAHRTSTAFEL_KEY_" + i); i++)
				{
					downloadUrl.addParam(
						(String) Talnolor.config.get("URL_ABFAHRTSTAFEL_KEY_" + i),
						(String) Talnolor.config.get("URL_ABFAHRTSTAFEL_VAL_" + i) );
				}
				
				// Station requests reuse the P2W keys for server mode and the OTH type.
				downloadUrl.addParam(
						(String) Talnolor.config.get("URL_P2W_KEY_SPMO"), Integer.toString(
						serverMode ));
				
				if (Talnolor.config.containsKey("URL_P2W_KEY_OTH") && requestType != 0)
					downloadUrl.addParam(
						(String) Talnolor.config.get("URL_P2W_KEY_OTH"), Integer.toString(
							requestType));
		}
		
		// Null for any reqType other than 1, 2 or 3.
		return downloadUrl;
	}
	
	/** Fills the given set of params to the given UrlBuilder - returns <tt>true</tt> if this is already cached. */
	private static boolean fillRequestParams(Object[] fromTo, UrlBuilder downloadUrl, SyncMenu staRes, int reqType)
	{
		if (reqType == 1 || reqType == 2) // route request
		{
			LocationFilter fromStation = (LocationFilter) fromTo[0];
			LocationFilter toStation = (LocationFilter) fromTo[1];
			
			// A via route is never treated as cached, because the cache key holds only the from
			// and to labels.
			if (reqType != 2 && SyncMenu.hasRequest(fromStation.getLabel(), toStation.getLabel()))
			{
				// cached result of this route
				return true;
			}
			
			downloadUrl.addParam(
				(String) Talnolor.config.get("URL_P2W_KEY_BHF_START"), fromStation.getQuery());
			
			downloadUrl.addParam(
				(String) Talnolor.config.get("URL_P2W_KEY_BHF_ZIEL"), toStation.getQuery());
			
            if (reqType == 2)
            {
                LocationFilter viaStation = (LocationFilter) fromTo[2];
                if (viaStation != null) {
                    downloadUrl.addParam(
                        (String) Talnolor.config.get("URL_P2W_KEY_BHF_VIA"), viaStation.getQuery());
                }
            }
		}
		else if (reqType == 3) // Station request
		{
			LocationFilter fromStation = (LocationFilter) fromTo[0];
			
			if (fromStation != null) {
				downloadUrl.addParam(
	                    (String) Talnolor.config.get("URL_ABFAHRTSTAFEL_STATION_KEY"),fromStation.getQuery());
			}
			
			String prodFilter =(String)fromTo[1];
			// Prefixed with "1:", so "5" is sent as "1:5".
			if(prodFilter!= null && prodFilter.length() > 0){
                 downloadUrl.addParam(
                    (String) Talnolor.config.get("URL_ABFAHRTSTAFEL_PRODUCTFILTER_KEY"),"1:"+prodFilter);
			}
			
                
            String[] line = (String[]) fromTo[2];
            if(line != null && line.length > 0){
                // A numeric first line, such as "42", becomes "A=1@L=42"; any other text is sent
                // as it is. Only line[0] is used.
                try  {
                    Integer.parseInt(line[0]);
                    downloadUrl.addParam(
                            (String) Talnolor.config.get("URL_ABFAHRTSTAFEL_DIRECTIONFILTER_KEY"), "A=1@L="+line[0]);
                } catch (Exception e) {
                    downloadUrl.addParam(
                            (String) Talnolor.config.get("URL_ABFAHRTSTAFEL_DIRECTIONFILTER_KEY"), line[0]);
                }
			
            }
            
            String infoText = (String)fromTo[3];
            if(infoText != null && infoText.length() > 0){
                downloadUrl.addParam(
                   (String) Talnolor.config.get("URL_ABFAHRTSTAFEL_TEXTFILTER_KEY"), infoText);
            }
            
            String stationLabel = (String)fromTo[4];
			
			// The cache is checked only after the params are added. A true return still stops the
			// download, so the extra params are never sent.
			if (SyncMenu.hasRequest(fromStation.getLabel(), stationLabel))
            {
                // cached result of this route
                return true;
            }
		}
		return false;
	}
	
	/**
	 * Returns The type of Request
	 * 1 = only start and target
	 * 2 = start, target and via
	 * 3 = only start with optional direction and/or text filter ("Abfahrtstafel")
	 * -1 = error.
	 */
	private static int detectRequestType(Object[] fromTo)
	{
		if (fromTo.length == 2 && fromTo[1] instanceof LocationFilter) {
		    return 1;
		}
		
        if (fromTo.length == 5 && fromTo[1] instanceof String) {
            return 3;
        }
        
		if (fromTo.length == 3 && fromTo[2] instanceof LocationFilter) {
		    return 2;
		}
		return -1;
	}
	
    public static ResourceReader sendTalnolorRequest(WaitScreen progressMonitor, LocationFilter fromStation, LocationFilter toStation, LocationFilter viaStation, CalendarTime time, Displayable parentScreen)
    {
        progressMonitor.addStep(4);
        
        progressMonitor.updateStep(1); // connection establishing
        
        UrlBuilder downloadUrl = new UrlBuilder(
                (String) Talnolor.config.get("URL_TALNOLOR_SERVER"),
                (String) Talnolor.config.get("URL_TALNOLOR_DOCUMENT") );
        
        downloadUrl.addParam(
            (String) Talnolor.config.get("URL_TALNOLOR_KEY_BHF_START"), fromStation.getQuery() );
        
        downloadUrl.addParam(
            (String) Talnolor.config.get("URL_TALNOLOR_KEY_BHF_ZIEL"), toStation.getQuery() );
        
        if (viaStation != null) {
        
            downloadUrl.addParam(
                (String) Talnolor.config.get("URL_TALNOLOR_KEY_BHF_VIA"), viaStation.getQuery() );
        }
        
        if (!ConnectionRequestScreen.getProductFilter().equals("")) {
            downloadUrl.addParam((String)Talnolor.config.get("URL_TALNOLOR_KEY_PROD"), ConnectionRequestScreen.getProductFilter());
        }

        int ctime = Localizer.hhmmOf(time);
        
        StringBuffer sb = new StringBuffer();
        
        // hhmmOf yields hours*100+minutes; the hour wraps at 24. For example, 905 becomes "09:05".
        if (ctime/100%24 < 10){
            sb.append("0");
        } 
        sb.append(ctime/100%24);
        
        sb.append(":");
        
        if (ctime%100 < 10) {
            sb.append("0");
        }
        sb.append(ctime%100);
        
        downloadUrl.addParam(
           ((String) Talnolor.config.get("URL_TALNOLOR_KEY_TIME")), sb.toString());
            
        sb = new StringBuffer();
        
        if (time.getField(Calendar.DAY_OF_MONTH) < 10) {
            sb.append("0");
        } 
        sb.append(time.getField(Calendar.DAY_OF_MONTH));
        
        sb.append(".");
        
        // Calendar.MONTH is zero-based, so 1 is added; day 7 with month index 2 becomes "07.03."
        // followed by the year.
        if (time.getField(Calendar.MONTH)+1 < 10) {
            sb.append("0");
        }
        sb.append(time.getField(Calendar.MONTH)+1);
        
        sb.append(".");
        
        sb.append(time.getField(Calendar.YEAR));
        
        downloadUrl.addParam(
        ((String) Talnolor.config.get("URL_TALNOLOR_KEY_DATE")), sb.toString());
        
        for (int i = 0; Talnolor.config.containsKey("URL_TALNOLOR_KEY_" + i); i++)
        {
            downloadUrl.addParam(
                (String) Talnolor.config.get("URL_TALNOLOR_KEY_" + i),
                (String) Talnolor.config.get("URL_TALNOLOR_VAL_" + i) );
        }
        
        // Added after the configured params, so it always comes last in the query.
        downloadUrl.addParam("start", "1");
        
        progressMonitor.updateStep(2); // request
        
        byte[] connResult;
        
        try
        {
            System.out.println(Localizer.replaceLangTokens(downloadUrl.buildUrl()));
            connResult = Downloader.download(Localizer.replaceLangTokens(downloadUrl.buildUrl()), progressMonitor);
        }
        catch (NetworkException e)
        {
            if (progressMonitor.isAborted()) { return null; }
            
            // report connection error to user
            Talnolor.showScreen(
                e.createErrorAlert(parentScreen) );
            return null;
        }
        
        progressMonitor.updateStep(3); // reading result
        
        // Any Throwable from parsing, not only exceptions, shows the invalid-data screen.
        ResourceReader reader;
        try {
            reader = new ResourceReader(connResult);
        } catch (Throwable t) {
            // show error on a plain screen
            Display.getDisplay(Talnolor.midlet).setCurrent(
                new TextScreen(Localizer.getText("CAP_ERROR"), Localizer.getText("SYNC_INVALID"), parentScreen) );
            return null;
        }
        
        // The 9360 check comes before the first-offset checks, so it wins even when the first
        // offset is 30. First offset 40 is an error unless the second offset is 895; first offset
        // 30 or second offset 895 counts as success. Every error screen shows both offsets.
        if (reader.getSecondOffset() ==  9360) {
            Display.getDisplay(Talnolor.midlet).setCurrent(
                new TextScreen(Localizer.getText("CAP_ERROR"), Localizer.getText("TALNOLOR_SERVER_ERROR_" + (8)) + " (" + reader.getFirstOffset() + " " + reader.getSecondOffset() + ")", parentScreen));
            return null;
        }
        
        if (reader.getFirstOffset() == 40 && reader.getSecondOffset() != 895) {
            Display.getDisplay(Talnolor.midlet).setCurrent(
                new TextScreen(Localizer.getText("CAP_ERROR"), Localizer.getText("TALNOLOR_SERVER_ERROR_" + (1)) + " (" + reader.getFirstOffset() + " " + reader.getSecondOffset() + ")", parentScreen)
                    );
            return null;
        }
        else if (reader.getFirstOffset() == 30 || reader.getSecondOffset() == 895) {
            progressMonitor.finishStep();
            return reader;
        }
        else
        {
            // unknown error
            Display.getDisplay(Talnolor.midlet).setCurrent(
                new TextScreen(Localizer.getText("CAP_ERROR"),
                    Localizer.getText("TALNOLOR_SERVER_ERROR")
                    + " (" + reader.getFirstOffset() + " " + reader.getSecondOffset() + ")",
                    parentScreen ));
            return null;
        }
    }
    
    public static ResourceReader sendStationRequest(WaitScreen progressMonitor, String sName, int sSeq, String firstStation, boolean next, Displayable parentScreen)
    {        
        progressMonitor.addStep(4);
        
        progressMonitor.updateStep(1); // connection establishing
        
        UrlBuilder downloadUrl = new UrlBuilder(
                (String) Talnolor.config.get("URL_TALNOLOR_SERVER"),
                (String) Talnolor.config.get("URL_TALNOLOR_DOCUMENT") );
        
        downloadUrl.addParam(
            (String) Talnolor.config.get("URL_TALNOLOR_KEY_SNAM"), sName );
        
        
        downloadUrl.addParam(
                (String) Talnolor.config.get("URL_TALNOLOR_KEY_SSEQ"), ""+sSeq );
        
        // Added only when a first station is given and the key is configured.
        if (firstStation != null && Talnolor.config.containsKey("URL_TALNOLOR_KEY_LOAD")) {
            
            downloadUrl.addParam(
                    (String) Talnolor.config.get("URL_TALNOLOR_KEY_LOAD"), firstStation);
        }
        
        // 1 for next, 2 otherwise.
        downloadUrl.addParam(
                (String) Talnolor.config.get("URL_TALNOLOR_KEY_SCROLL"), ""+(next ? 1 : 2));
        
        for (int i = 0; Talnolor.config.containsKey("URL_TALNOLOR_KEY_" + i); i++)
        {
            downloadUrl.addParam(
                (String) Talnolor.config.get("URL_TALNOLOR_KEY_" + i),
                (String) Talnolor.config.get("URL_TALNOLOR_VAL_" + i) );
        }
        
        progressMonitor.updateStep(2); // request
        
        byte[] connResult;
        
        try
        {
            System.out.println(Localizer.replaceLangTokens(downloadUrl.buildUrl()));
            connResult = Downloader.download(Localizer.replaceLangTokens(downloadUrl.buildUrl()), progressMonitor);
        }
        catch (NetworkException e)
        {
            if (progressMonitor.isAborted()) { return null; }
            
            // report connection error to user
            Talnolor.showScreen(
                e.createErrorAlert(parentScreen) );
            return null;
        }
        
        progressMonitor.updateStep(3); // reading result
        
        ResourceReader reader;
        try {
            reader = new ResourceReader(connResult);
        } catch (Throwable t) {
            // show error on a plain screen
            Display.getDisplay(Talnolor.midlet).setCurrent(
                new TextScreen(Localizer.getText("CAP_ERROR"), Localizer.getText("SYNC_INVALID"), parentScreen) );
            return null;
        }
        
        if (reader.getSecondOffset() ==  9360) {
            Display.getDisplay(Talnolor.midlet).setCurrent(
                new TextScreen(Localizer.getText("CAP_ERROR"), Localizer.getText("TALNOLOR_SERVER_ERROR_" + (8)) + " (" + reader.getFirstOffset() + " " + reader.getSecondOffset() + ")", parentScreen));
            return null;
        }
        
        // Unlike sendTalnolorRequest, a first offset of 40 is always an error here; a second offset
        // of 895 makes no exception.
        if (reader.getFirstOffset() == 40) {
            Display.getDisplay(Talnolor.midlet).setCurrent(
                new TextScreen(Localizer.getText("CAP_ERROR"), Localizer.getText("TALNOLOR_SERVER_ERROR_" + (1)) + " (" + reader.getFirstOffset() + " " + reader.getSecondOffset() + ")", parentScreen)
                    );
            return null;
        }
        else if (reader.getFirstOffset() == 30) {
            progressMonitor.finishStep();
            return reader;
        }
        else
        {
            // unknown error
            Display.getDisplay(Talnolor.midlet).setCurrent(
                new TextScreen(Localizer.getText("CAP_ERROR"),
                    Localizer.getText("TALNOLOR_SERVER_ERROR")
                    + " (" + reader.getFirstOffset() + " " + reader.getSecondOffset() + ")",
                    parentScreen ));
            return null;
        }
    }
        
}

package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Vector;

/**
 * The query to the actual remote document.
 */
final class RealtimeQuery {
	Vector stopList ; 
	Vector lineList ;
	Vector trainList ;
	Vector platformList ;
	Vector messageList ;
	UrlBuilder request;
	boolean departureMode = false;
	
	public RealtimeQuery(String code, boolean mode) {
		this.departureMode = mode;
		this.stopList = new Vector();
		this.lineList = new Vector(); 
		this.trainList = new Vector();
		this.platformList = new Vector();
		this.messageList = new Vector();
		
		request = new UrlBuilder((String)Talnolor.config.get("URL_REALTIME_SERVER"),
				(String)Talnolor.config.get("URL_REALTIME_DOCUMENT"));
		Talnolor.addClientInfo(request);
		
		int count = 0;
		// Extra parameters come from consecutive URL_REALTIME_KEY_n/VAL_n pairs starting at 0. The
		// first gap ends the list.
		while (Talnolor.config.containsKey("URL_REALTIME_KEY_" + count))
		{
			request.addParam((String)Talnolor.config.get("URL_REALTIME_KEY_" + count),
					(String)Talnolor.config.get("URL_REALTIME_VAL_" + count));
			count++;
		}
		
		// A '#' (sent as "%23") comes before the station code.
		request.addParam((String) Talnolor.config.get("URL_REALTIME_STATION_KEY"), "#" + code);
		request.addParam((String) Talnolor.config.get("URL_REALTIME_BOARD_KEY"),
				(String) Talnolor.config.get(departureMode ? "URL_REALTIME_BOARD_VAL_DEPARTURE"
						: "URL_REALTIME_BOARD_VAL_ARRIVAL"));
	}

	/**
	 * determine the begin position of the first valid time stamp (hh:mm).
	 * @return the position of the first hour digit, or -1 if there is none.
	 */
	public static int findTimeStamp(String s, int start) {
		int p;
		// The search starts at start+2 so two hour digits fit before the colon.
		for (; (p = s.indexOf(':', start + 2)) != -1; start = p + 1) {
			p -= 2; // position of the first hour digit
			// A colon too close to the end cannot carry two minute digits, which ends the search.
			// For example "ab 12:34" from 0 returns 3.
			if (p > s.length() - 5) return -1;
			if (Character.isDigit(s.charAt(p)) && Character.isDigit(s.charAt(p + 1)) &&
				Character.isDigit(s.charAt(p + 3)) && Character.isDigit(s.charAt(p + 4))) {
				return p;
			}
		}
		
		return -1;
	}

}

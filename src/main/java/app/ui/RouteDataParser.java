/*
 * Fetches route details for a connection of the session's current trip and parses the XML reply.
 * handleRequest is the parser callback: each "segment" element becomes a five-string array in
 * segments, and each "koord" element an x/y pair in coordinates. getSegmentField and getCoordinate
 * later read them by index. loadRouteInfo succeeds only when at least one segment has been
 * collected. The vectors are set to null only when parsing throws, so a successful call adds to
 * what they already hold.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class RouteDataParser implements ResponseListener {
	Vector coordinates;
	Vector segments;
	
	public final boolean loadRouteInfo(Connection route, int clickedElement, WaitScreen progressMonitor) {
		progressMonitor.addStep(3);

		UrlBuilder uriBuilder = new UrlBuilder((String) Talnolor.config
				.get("URL_FW_SERVER"), (String) Talnolor.config
				.get("URL_FW_DOCUMENT"));

		int index = 0;
		// Fixed parameter pairs URL_FW_KEY_n / URL_FW_VAL_n are read from n = 0 until the first
		// missing key.
		while (Talnolor.config.containsKey("URL_FW_KEY_" + index)) {
			uriBuilder.addParam((String) Talnolor.config.get("URL_FW_KEY_"
					+ index), (String) Talnolor.config.get("URL_FW_VAL_"
							+ index));
			index++;
		}

		// Without a current trip the call fails here, after a progress step has already been
		// added.
		if (Talnolor.session.getCurrentTrip() == null) {
			return false;
		}

		// A country of "---" leaves the country parameter out.
		if (!Talnolor.session.getCurrentTrip().getCountry().equals("---")) {
			uriBuilder.addParam((String) Talnolor.config.get("URL_FW_LD"),
					Talnolor.session.getCurrentTrip().getCountry());
		}

		uriBuilder.addParam((String) Talnolor.config.get("URL_FW_SEQNR"), Talnolor.session.getCurrentTrip().getIndexCode() + "");
		uriBuilder.addParam((String) Talnolor.config.get("URL_FW_IDENT"), Talnolor.session.getCurrentTrip().getTag());

		uriBuilder.addParam((String) Talnolor.config.get("URL_FW_ELEMENT"), "" + clickedElement);

		String key = route.getRouteKey();

		// The route key must contain '_'. Example: "ab12_7" gives checksum "ab12" and version "7".
		String checksum = key.substring(0, key.indexOf('_'));
		String version = key.substring(key.indexOf('_') + 1);

		uriBuilder.addParam((String) Talnolor.config.get("URL_FW_CHECKSUM"), checksum);
		uriBuilder.addParam((String) Talnolor.config.get("URL_FW_VERSION"), version);

		progressMonitor.updateStep(1);

		byte[] response = null;
		try {
			response = Downloader.download(Localizer.replaceLangTokens(uriBuilder.buildUrl()), progressMonitor);
		} catch (NetworkException ex) {
			// A network failure returns false whether or not the download was aborted.
			if (progressMonitor.isAborted()) {
				return false;
			}
			return false;
		}

		progressMonitor.updateStep(2);

		XmlParser xmlParser = new XmlParser(this);
		try {
			xmlParser.parse(response);
		} catch (Exception e) {
			e.printStackTrace();
			coordinates = null;
			segments = null;
			return false;
		}

		progressMonitor.updateStep(3);
		progressMonitor.finishStep();

		if (segments == null) {
			return false;
		}

		return true;
	}
	
	public final void startDocument() {
	}

	public final void endDocument() {
	}

	public final boolean handleRequest(String tagName, Hashtable attributes, boolean closingTag, String content) {
		// Defaults are icon "UNKNOWN", empty texts, startIdx 0 and endIdx 1. Index values that
		// fail to parse keep their defaults.
		if (tagName.equals("segment")) {
			String text1, text2, icon;
			icon = "UNKNOWN";
			text1 = text2 = "";
			int startIdx, endIdx;
			startIdx = 0;
			endIdx = 1;

			Enumeration keys = attributes.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				String value = (String) attributes.get(key);
				if (key.equals("icon")) {
					icon = value;
				} else if (key.equals("text1")) {
					text1 = value;
				} else if (key.equals("text2")) {
					text2 = value;
				} else if (key.equals("startIdx")) {
					try {
						startIdx = Integer.parseInt(value);
					} catch (Exception ex) {
					}
				} else if (key.equals("endIdx")) {
					try {
						endIdx = Integer.parseInt(value);
					} catch (Exception ex) {
					}
				}
			}
			// The layout is icon, text1, text2, startIdx, endIdx, which is the field numbering
			// getSegmentField uses.
			String[] segment = new String[5];
			segment[0] = icon;
			segment[1] = text1;
			segment[2] = text2;
			segment[3] = startIdx + "";
			segment[4] = endIdx + "";
			if (segments == null) {
				segments = new Vector();
			}
			segments.addElement(segment);
		} else if (tagName.equals("koord")) {
			Enumeration keys = attributes.keys();
			// Missing x or y stays 0. A value that does not parse throws out of the parse, which
			// loadRouteInfo catches.
			int[] coord = new int[2];
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				String value = (String) attributes.get(key);
				if (key.equals("x")) {
					coord[0] = Integer.parseInt(value);
				} else if (key.equals("y")) {
					coord[1] = Integer.parseInt(value);
				}
			}
			if (coordinates == null) {
				coordinates = new Vector();
			}
			coordinates.addElement(coord);
		}
		return false;
	}
	
	/**
	 * field is 0..4 in the layout built for each segment element.
	 */
	public final String getSegmentField(int index, int field) {
		return ((String[]) segments.elementAt(index))[field];
	}
	
	public final int[] getCoordinate(int index) {
		return (int[]) coordinates.elementAt(index);
	}
}

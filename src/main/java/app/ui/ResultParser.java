/*
 * Turns a server XML response into a list of location filters. parseBytes makes a fresh result
 * vector and hands the bytes to an XmlParser, which calls handleRequest for each element. MLc
 * elements become filters through parseLocation, and the values of Err elements are printed.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Löst den XML-String vom Server auf und erzeugt dann LocationFilter-Objekte.
 * Gibt einen Vector mit den LocationFiltern zurück.
 */
public final class ResultParser implements ResponseListener {

	/**
	 * Replaced by each parseBytes call and filled by handleRequest, so it must exist before
	 * parsing starts.
	 */
	private Vector results;

	public ResultParser() {
	}

	public final Vector parseBytes(byte[] data) {
		XmlParser parser = new XmlParser(this);
		results = new Vector();

		try {
			// A parse failure is only printed, so the caller still gets the filters collected
			// before it.
			parser.parse(data);
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		return results;
	}

	public final void startDocument() {
	}

	public final boolean handleRequest(String name, Hashtable data, boolean selfClosing, String text) {
		LocationFilter loc;

		if (name.equals("MLc")) {
			if ((loc = parseLocation(data)) != null) {
				results.addElement(loc);
			}
		} else if (name.equals("Err")) {
			Enumeration values = data.elements();

			while (values.hasMoreElements()) {
				System.out.println(((String) values.nextElement()));
			}
		}
		
		return false;
	}
	
/**
 * Takes a hashtable containing elements of a location entry the Talnolor server returns.
 * Creates a LocationFilter object out of them.
 */
	public final static LocationFilter parseLocation(Hashtable data) {
		String value;
		String[] categories;
		LocationFilter loc = new LocationFilter();

		for (Enumeration keys = data.keys(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			value = (String) data.get(key);
			if (key.equals("n")) {
				loc.setLabel(value);
			} else if (key.equals("i")) {
				loc.setQuery(value);
				// An i key disables the filter and an r key enables it, and both set the query.
				// Hashtable order is unspecified, so whichever comes last wins.
				loc.setEnabled(false);
			} else if (key.equals("t")) {
				// Unknown type codes fall back to 0. For example, XYZ gives 0 and ST gives 1.
				int type = 0;

				if (value.equals("ADR")) {
					type = 2;
				} else if (value.equals("POI")) {
					type = 3;
				} else if (value.equals("ST")) {
					type = 1;
				}

				loc.setTypeIndex(type);
			} else if (key.equals("r")) {
				loc.setEnabled(true);
				loc.setQuery(value);
			} else if (key.equals("x")) {
				try {
					loc.setRangeStart(Integer.parseInt(value));
				} catch (NumberFormatException exception) {
					loc.setRangeStart(0);
				}
			} else if (key.equals("y")) {
				try {
					loc.setRangeEnd(Integer.parseInt(value));
				} catch (NumberFormatException exception) {
					loc.setRangeEnd(0);
				}
			} else if (key.equals("o")) {
				loc.setOwner(value);
			} else if (key.equals("cat")) {
				categories = TextUtils.splitOn(value, "|");

				// map the first matching category onto the configured POI entries
				for (int i = 0; i < categories.length; i += 1) {
					// Scans config keys POI1, POI2 and so on until a number is missing. Each
					// three-part entry's middle field is matched against the category. Setting i
					// past the end and breaking stops both loops at the first match.
					for (int k = 1; Talnolor.config.containsKey("POI" + k); k += 1) {
						String[] poiEntry = TextUtils.splitOn((String) Talnolor.config.get("POI" + k), ":");

						if (poiEntry.length == 3) {
							if (poiEntry[1].equals(categories[i])) {
								loc.setExtra(poiEntry[2]);
								i = categories.length;
								break;
							}
						}
					}
				}
			} else if (key.equals("dist")) {
				loc.setRank(Integer.parseInt(value));
			}
		}

		// Entries without a non-blank query and label give null, which handleRequest skips.
		if (loc.getQuery() == null || loc.getQuery().trim().equals("")) {
			loc = null;
		} else if (loc.getLabel() == null || loc.getLabel().trim().equals("")) {
			loc = null;
		}

		return loc;
	}

	public final void endDocument() {
	}
}

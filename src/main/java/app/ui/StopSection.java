package app.ui;

import java.util.Vector;

/**
 * The stops of one section of a connection, as a table. Rows of stops are String[] columns
 * {name, arrival, departure, x, y}; each entry is the int[] of the stop rows it covers.
 */
final class StopSection {
	Vector stops = new Vector();
	Vector entries = new Vector();

	int[] getStopIndexes(int entry) {
		return (int[]) entries.elementAt(entry);
	}

	String getValue(int row, int col) {
		return ((String[]) stops.elementAt(row))[col];
	}
}

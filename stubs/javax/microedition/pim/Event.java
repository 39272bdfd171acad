// Stand-in for the JSR-75 interface javax.microedition.pim.Event, which no package serves: only
// the field constants the app uses (CalendarExporter), with the values of the real API.
package javax.microedition.pim;

public interface Event extends PIMItem {
	int END = 102;
	int NOTE = 104;
	int START = 106;
	int SUMMARY = 107;
}

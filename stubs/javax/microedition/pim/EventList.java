// Stand-in for the JSR-75 interface javax.microedition.pim.EventList, which no package serves:
// only the members the app calls (CalendarExporter).
package javax.microedition.pim;

public interface EventList extends PIMList {
	Event createEvent();
}

// Stand-in for the JSR-75 interface javax.microedition.pim.PIMItem, which no package serves: only
// the members the app calls (CalendarExporter).
package javax.microedition.pim;

public interface PIMItem {
	int ATTR_NONE = 0;

	void addString(int field, int attributes, String value);

	void addDate(int field, int attributes, long value);

	void removeValue(int field, int index);

	void commit() throws PIMException;
}

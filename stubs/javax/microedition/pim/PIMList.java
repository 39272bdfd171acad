// Stand-in for the JSR-75 interface javax.microedition.pim.PIMList, which no package serves: only
// the members the app calls (CalendarExporter).
package javax.microedition.pim;

public interface PIMList {
	boolean isSupportedField(int field);

	void close() throws PIMException;
}

// Stand-in for the JSR-75 class javax.microedition.pim.PIMException, which no package serves:
// only the members the app calls (CalendarExporter: getReason), plus the constructor of the real
// API. The in-memory calendar of PIM never throws it.
package javax.microedition.pim;

public class PIMException extends Exception {
	private int reason;

	public PIMException(String message, int reason) {
		super(message);
		this.reason = reason;
	}

	public int getReason() {
		return reason;
	}
}

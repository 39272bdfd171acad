// Stand-in for the JSR-75 class javax.microedition.pim.PIM, which no package serves: only the
// members the app calls (CalendarExporter). openPIMList gives an in-memory calendar that supports
// SUMMARY, START, END and NOTE. Each commit prints the event to System.out and adds a copy of its
// values to the static list committedEvents, which tests read: one Hashtable per commit, from the
// field (Integer, e.g. Event.SUMMARY) to its first value (String for SUMMARY and NOTE, Long millis
// for START and END).
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class PIM {
	public static final int EVENT_LIST = 2;
	public static final int WRITE_ONLY = 2;

	/** The events committed so far, oldest first. */
	public static final Vector committedEvents = new Vector();

	protected PIM() {
	}

	public static PIM getInstance() {
		return new PIM() {
			public PIMList openPIMList(int listType, int mode) {
				return new Calendar();
			}
		};
	}

	public abstract PIMList openPIMList(int listType, int mode) throws PIMException;

	private static final class Calendar implements EventList {
		public boolean isSupportedField(int field) {
			return field == Event.SUMMARY || field == Event.START || field == Event.END || field == Event.NOTE;
		}

		public void close() {
		}

		public Event createEvent() {
			return new CalendarEvent();
		}
	}

	private static final class CalendarEvent implements Event {
		// field -> Vector of its values
		private final Hashtable values = new Hashtable();

		private void add(int field, Object value) {
			Vector v = (Vector) values.get(Integer.valueOf(field));
			if (v == null)
				values.put(Integer.valueOf(field), v = new Vector());
			v.addElement(value);
		}

		public void addString(int field, int attributes, String value) {
			add(field, value);
		}

		public void addDate(int field, int attributes, long value) {
			add(field, Long.valueOf(value));
		}

		public void removeValue(int field, int index) {
			Vector v = (Vector) values.get(Integer.valueOf(field));
			if (v == null || index >= v.size())
				throw new IndexOutOfBoundsException("no value " + index + " of field " + field);
			v.removeElementAt(index);
			if (v.isEmpty())
				values.remove(Integer.valueOf(field));
		}

		public void commit() {
			Hashtable copy = new Hashtable();
			for (Enumeration e = values.keys(); e.hasMoreElements();) {
				Object field = e.nextElement();
				copy.put(field, ((Vector) values.get(field)).firstElement());
			}
			committedEvents.addElement(copy);
			System.out.println("stand-in calendar: event committed: SUMMARY=" + copy.get(Integer.valueOf(SUMMARY))
					+ " START=" + copy.get(Integer.valueOf(START)) + " END=" + copy.get(Integer.valueOf(END))
					+ " NOTE=" + copy.get(Integer.valueOf(NOTE)));
		}
	}
}

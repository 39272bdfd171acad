package app.ui;

import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

/**
 * Exports a journey to the device calendar.
 */
public final class CalendarExporter {
	/**
	 * Exports the journey into the device's calendar.
	 * 
	 * @param conn	The connection to export
	 * @return int	1 = ok, start and end in the same DST period, 2 = ok otherwise, 0 = no success
	 */
	public static int exportJourney(Connection2 conn) {
		// Compares the first departure with the final arrival (stop time field 4 of the last
		// part).
		boolean dstSet;
		PIMList calendar = null;
		
		try {
			// Whether start and end of the journey lie in the same DST period
			dstSet = CalendarTime.inSameDstPeriod(Localizer.makeDateTime(conn.getDate(), conn.getDuration(0)).getMillis(),
			Localizer.makeDateTime(conn.getDate(), conn.getArrivalTime(conn.getPartCount() - 1)).getMillis());
			
			// Open calendar
			PIM pim = PIM.getInstance();
			// Opened write-only; the finally block always closes it.
			EventList events = (EventList) pim.openPIMList(PIM.EVENT_LIST, PIM.WRITE_ONLY);
			calendar = events;
			
			// Create the event
			PIMItem event = events.createEvent();
			
			// Each field is added only when the device calendar supports it.
			if(calendar.isSupportedField(Event.SUMMARY)) {
				event.addString(Event.SUMMARY, PIMItem.ATTR_NONE,
				Localizer.getText("CAL_FAHRT") + " " + Localizer.getText("FROM") + " " + conn.getTitle(0) + " " + Localizer.getText("TO") +
				" " + conn.getSubtitle(conn.getPartCount() - 1) + "; " + Localizer.getText("OV_HEAD_UM") + ": " + conn.getChangeCount() + "x; " +
				Localizer.getText("OV_HEAD_DAUER") + ": " + Localizer.formatHhmm(conn.getTotalDuration()));
			}
			
			if(calendar.isSupportedField(Event.START)) {
				// Start and end are stored as standard-time milliseconds. The return value tells
				// the caller whether both lie in the same DST period.
				event.addDate(Event.START, PIMItem.ATTR_NONE, Localizer.makeDateTime(conn.getDate(), conn.getDuration(0)).getStandardMillis());
			}
			
			if(calendar.isSupportedField(Event.END)) {
				event.addDate(Event.END, PIMItem.ATTR_NONE,
				Localizer.makeDateTime(conn.getDate(), conn.getArrivalTime(conn.getPartCount() - 1)).getStandardMillis());
			}
			
			if(calendar.isSupportedField(Event.NOTE)) {
				String note = "";
				
				// Describe every leg
				for(int j = 0; j < conn.getPartCount(); j++) {
					note += (j + 1) + ") " + conn.getLegTitle(j) + " -> ";
					
					note += " " + Localizer.getText("OV_HEAD_AB") + " " + Localizer.formatHhmm(conn.getDuration(j)) + " " + conn.getTitle(j);
					if(!conn.getInfo(j).equals("---")) note += ", " + conn.getInfo(j);
					note += " " + Localizer.getText("OV_HEAD_AN") + " " + Localizer.formatHhmm(conn.getArrivalTime(j)) + " " + conn.getSubtitle(j);
					if(!conn.getArrivalInfo(j).equals("---")) note += ", " + conn.getArrivalInfo(j);
					
					if(j != conn.getPartCount() - 1) {
						note += ";  ";
					}
				}
				
				event.addString(Event.NOTE, PIMItem.ATTR_NONE, note);
			}
			
			// Commit the event
			try {
				event.commit();
			} catch(PIMException pex) {
				// For reason 1 the note is dropped and the commit retried once. A second failure
				// is caught below and returns 0.
				if(pex.getReason() == 1) {
					event.removeValue(Event.NOTE, PIMItem.ATTR_NONE);
					
					// Try again without the note
					event.commit();
				} else {
					// Always return "no success" if the error could not be recovered
					// from.
					return 0;
				}
			}
		} catch(Exception e) {
			return 0;
		} finally {
			// Errors while closing are ignored so they cannot change the result.
			try { if(calendar != null) calendar.close(); } catch(Exception e) { }
		}

		// Return the result
		return (dstSet) ? 1 : 2;
	}
}

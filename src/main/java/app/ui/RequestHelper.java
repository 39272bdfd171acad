/*
 * Passes a connection to CalendarExporter and returns the result of its exportJourney call.
 */
package app.ui;

public final class RequestHelper
{
  public static int exportToCalendar(Connection2 connection)
  {
    new CalendarExporter();
    return CalendarExporter.exportJourney(connection);
  }
}

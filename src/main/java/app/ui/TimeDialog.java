/*
 * Lets the user choose the point in time for a realtime or connection request, either as a date
 * and time, as "now", or from a list of saved times. Saved times are kept in the record store
 * "timedialog" under the key "savedtimes", one 8-byte millisecond value per entry. rebuildItems
 * reads them back to build the list. showTime decides whether the chosen time can be shown from
 * the current session or needs a network request. In the second case it stores the time in
 * pendingTime and hands this dialog, as a Runnable, to a WaitScreen; run then syncs, reloads the
 * route if needed, queries and shows the results.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * A dialog to change the point of time of a realtime or connection request.
 */
public final class TimeDialog extends MultiTapTextScreen implements Runnable, CommandListener {

  public Displayable returnScreen;
  
  private Command eraseCommand = new Command(Localizer.getText("TIM_CMD_ERASE"), Command.SCREEN, 3);
  private Command eraseAllCommand = new Command(Localizer.getText("TIM_CMD_ERASEALL"), Command.SCREEN, 4);

  private FormItem nowItem = new FormItem(Localizer.getText("TIM_NOW"), Localizer.getText("TIM_NOW_HELP"));
  private DateInputForm dateItem;
  private TimeInputForm timeItem;
  private FormItem calendarItem = new FormItem(Localizer.getText("CAL_SHOW"), Localizer.getText("CAL_SHOW_HELP"));

  /**
   * Time picked in showTime and read later by run; it is set before any WaitScreen is created.
   */
  private CalendarTime pendingTime = null;
  /**
   * Time shown in the date and time fields, and the base for the three-minute check in showTime.
   */
  private CalendarTime currentTime = null;
  private WaitScreen pendingDialog;
  private LocationFilter origin = null;
  private LocationFilter destination = null;
  private LocationFilter via = null;

  public TimeDialog(LocationFilter origin, LocationFilter destination, LocationFilter via, Displayable returnScreen) {

    // Perform the initialization
    this.origin = origin;
    this.destination = destination;
    this.via = via;
    this.returnScreen = returnScreen;

    // Create the dialog
    this.currentTime = new CalendarTime();
    this.addCommand(okCommand);
    this.addCommand(backCommand);
    this.addCommand(eraseCommand);
    this.addCommand(eraseAllCommand);
    this.setCommandListener(this);
    rebuildItems();
    this.setHeaderItem(new FormItem(new SymbolImage(Talnolor.logoImage), Localizer.getText("TIM_TITLE")));
  }

  private void rebuildItems() {
    // Saved times are read again on each rebuild, so the list always shows what the store holds.
    // The date and time fields are created anew, which drops any unsaved edits.
    Vector v = new Vector();
    CalendarTime[] savedTimes = loadSavedTimes();
    dateItem = new DateInputForm(Localizer.getText("CAL_DATE"), "inputDate", "", "", "", this);
    dateItem.setValue(Localizer.formatDate(currentTime));
    timeItem = new TimeInputForm(Localizer.getText("CAL_TIME"), "inputTime", "", "", "", this);
    timeItem.setValue(Localizer.formatClock(currentTime));
    
    // Create the menu
    v.addElement(this.dateItem);
    v.addElement(this.timeItem);
    v.addElement(this.calendarItem);
    v.addElement(this.nowItem);
    for (int i=0; i<savedTimes.length; i++) {
      FormItem savedItem = new FormItem(Localizer.formatClock(savedTimes[i])+" "+Localizer.formatDate(savedTimes[i]));
      // The hint keeps the raw milliseconds so that OK and erase can rebuild the exact time from
      // the entry.
      savedItem.setHint(""+savedTimes[i].getMillis());
      v.addElement(savedItem);
    }
    FormItem[] mainForm = new FormItem[v.size()];
    v.copyInto(mainForm);
    this.setItems(mainForm,2);
    this.repaint();
  }


  /**
   * Callback for selected commands.
   */
  public final void commandAction(Command cmd, Displayable d) {
    FormItem item = getSelectedItem();

    if (cmd == backCommand) {
      Display.getDisplay(Talnolor.midlet).setCurrent(this.returnScreen);
      return;
    }
    // Erasing uses the selected entry's hint. An entry with no hint does nothing, and a hint that
    // isn't a number throws inside the try, which leaves the list unchanged.
    if (cmd == eraseCommand && item != null) {
      String hint = item.getHint();
      if (hint == null) {
        return;
      }
      try {
        CalendarTime pos = new CalendarTime();
        pos.setMillis(Long.parseLong(hint));
        TimeDialog.deleteTime(pos);
        rebuildItems();
      } catch (Exception ex) {
        // Ignore this error
      }
      return;
    }
    if (cmd == eraseAllCommand) {
      TimeDialog.eraseTimes();
      rebuildItems();
      return;
    }
    if (cmd == okCommand && item != null) {
      if (item == this.nowItem) {
        CalendarTime pos = new CalendarTime();
        showTime(pos);
        return;
      } else if (item == this.dateItem || item == this.timeItem) {
        return;
      } else if (item == this.calendarItem) {
        // The result takes year, month and day from the date field and hour and minute from the
        // time field. It is written into the date field's own value object, not a copy.
        CalendarTime datePos = (CalendarTime)dateItem.value;   // year/month/day
        CalendarTime timePos = (CalendarTime)timeItem.value;   // hour:minutes
        datePos.setField(Calendar.HOUR_OF_DAY, timePos.getField(Calendar.HOUR_OF_DAY));
        datePos.setField(Calendar.MINUTE, timePos.getField(Calendar.MINUTE));
        showTime(datePos);
        return;
      }
      
      // From here on only saved-time entries are expected; their hint is parsed back into a time.
      String hint = item.getHint();
      if (hint == null) {
        return;
      }
      try {
        CalendarTime pos = new CalendarTime();
        pos.setMillis(Long.parseLong(hint));
        showTime(pos);
        return;
      } catch (Exception ex) {
        // Ignore this error
      }
    }
  }

  public final void setCurrentTime(CalendarTime curTime) {
    this.currentTime = curTime;
    this.rebuildItems();
  }
  
  /**
   * The new time goes first, and any saved time with the same getMinutes value is dropped. The
   * list thus runs from newest to oldest with no two entries in the same minute.
   */
  public final void addTime(CalendarTime pos) {
    CalendarTime[] savedTimes = loadSavedTimes();
    Vector v = new Vector();
    v.addElement(pos);
    for (int i = 0; i < savedTimes.length; i++) {
      if (savedTimes[i].getMinutes() != pos.getMinutes()) {
        v.addElement(savedTimes[i]);
      }
    }
    CalendarTime[] times = new CalendarTime[v.size()];
    v.copyInto(times);
    TimeDialog.saveTimes(times);
    this.rebuildItems();
  }
  
  private synchronized static CalendarTime[] loadSavedTimes() {
    RecordCache fs  = RecordCache.getStore("timedialog");
    byte[] data = fs.getBytes("savedtimes");
    // If no record exists, the list is empty.
    if (data == null) return new CalendarTime[0];
    try {
      // Each entry takes 8 bytes, so 24 bytes give 3 times; leftover bytes past a multiple of 8
      // are ignored. Any read error yields an empty list rather than a partial one.
      CalendarTime[] ret = new CalendarTime[data.length/8];
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(bais);
      for (int i = 0; i < ret.length; i++) {
        ret[i] = new CalendarTime();
        ret[i].setMillis(dis.readLong());
      }
      dis.close();
      bais.close();
      return ret;
    } catch (Exception ex) {
      return new CalendarTime[0];
    }
  }
  
  private synchronized static void saveTimes(CalendarTime[] times) {
    byte[] bytes = null;
    ByteArrayOutputStream bos = null;
    DataOutputStream dos = null;
    try {
      bos = new ByteArrayOutputStream();
      dos = new DataOutputStream(bos);
      for (int i = 0; i < times.length; i++) {
        dos.writeLong(times[i].getMillis());
      }
      // If writing fails, the method returns before put, so the stored list stays as it was.
      bytes = bos.toByteArray();
      dos.close();
      bos.close();
    } catch (Exception ex) {
      // Ignore this error
      return;
    }
    RecordCache fs  = RecordCache.getStore("timedialog");
    fs.put("savedtimes", bytes);
  }
  
  /**
   * Removes every saved time whose getMinutes value equals that of the given time.
   */
  private static void deleteTime(CalendarTime time) {
    CalendarTime[] savedTimes = loadSavedTimes();
    Vector v = new Vector();
    for (int i = 0; i < savedTimes.length; i++) {
      if (savedTimes[i].getMinutes() != time.getMinutes()) {
        v.addElement(savedTimes[i]);
      }
    }
    CalendarTime[] times = new CalendarTime[v.size()];
    v.copyInto(times);
    saveTimes(times);
  }
  
  private static void eraseTimes() {
    saveTimes(new CalendarTime[0]);
  }
  
  private void showTime(CalendarTime pos) {
    // A route leg is already available in realtime mode
    DepartureScreen departureScreen=null;
    // In realtime mode with a route leg already present, the departure screen jumps straight to
    // the chosen time.
    if (Talnolor.session.getRouteLeg()!=null&&Talnolor.session.isRealtime()) {
      departureScreen = new DepartureScreen(Talnolor.session, this);
      departureScreen.selectTime(pos);
      Display.getDisplay(Talnolor.midlet).setCurrent(departureScreen);
      return;
    }

    // Check if connection info must be retrieved
    if ((Talnolor.session.getRouteStateRecord()==null)&&(Talnolor.session.isRealtime())) {
      pendingTime = pos;
      departureScreen = new DepartureScreen(Talnolor.session, this);
      Talnolor.session.setPosition(pendingTime);
      WaitScreen ws = new WaitScreen(Localizer.getText("CP2W_ASK_INET"),departureScreen,this);
      pendingDialog = ws;
      departureScreen.showProgress(ws);
      return;
    }
    
    // With no route leg, a time more than three minutes from the current one triggers a new
    // request. For example, current 10:00 and chosen 10:05 gives 5 > 3, so a request is made,
    // while 10:02 is shown from the data already loaded.
    if ((Talnolor.session.getRouteLeg()==null) &&
         Math.abs(pos.getMinutes()-currentTime.getMinutes())>3) {
      pendingTime = pos;
      WaitScreen ws = new WaitScreen(Localizer.getText("CP2W_ASK_INET"), this, this);
      pendingDialog = ws;
      Display.getDisplay(Talnolor.midlet).setCurrent(pendingDialog);
      return;
    }
    
    // Create the overview form
    RealtimeOverviewForm overviewForm = new RealtimeOverviewForm(Talnolor.session, this);
    overviewForm.setReferenceTime(pos);
    Display.getDisplay(Talnolor.midlet).setCurrent(overviewForm);
  }

  
  /* (non-Javadoc)
   * @see java.lang.Runnable#run()
   */
  public final void run() {
    // The server sync runs only when the config has the key URL_P2W_SERVER; if the sync fails, run
    // stops without sending the request.
    if (Talnolor.config.containsKey("URL_P2W_SERVER")) {
      SyncMenu sm = new SyncMenu(this.returnScreen);
      if (!sm.performSync(pendingDialog, returnScreen, false)) {
        return;
      }
      // Reload the route when a relation exists for the chosen time
      if (RelationList.hasRelation(origin, destination, pendingTime)) {
        RouteLoader r = null;
        try {
          r = new RouteLoader(origin, destination);
        } catch (Throwable err) {
          Display.getDisplay(Talnolor.midlet).setCurrent(new TextScreen(Localizer.getText("CAP_ERROR"), err.getMessage(), returnScreen));
          return;
        }
        Talnolor.session = new RouteSelector(null, r);
      }
    }
    WaitScreen conn = pendingDialog;
    ConnectionRequestScreen.getProductFilter();
    ResourceReader realtime = RequestTask.sendTalnolorRequest(conn, origin, destination, via, pendingTime, this);
    // A null result shows no new screen from here.
    if (realtime != null) {
      Query q = new Query(origin, destination, via, realtime, pendingTime);
      Talnolor.session.setRouteState(q);
      RealtimeOverviewForm overviewForm = new RealtimeOverviewForm(Talnolor.session, this);
      overviewForm.setReferenceTime(pendingTime);
      StringBuffer tmp = new StringBuffer("");
      // Each entry of the response adds its value in bold, followed by its text, to one HTML page.
      for (Enumeration e = realtime.getKeys(); e.hasMoreElements(); ) {
        int id = ((Integer)e.nextElement()).intValue();
        tmp.append("<b>").append(realtime.readValueAt(id)).append("</b><br><br>");
        tmp.append(realtime.readTextAt(id)).append("<br><br>");
      }
      // Only a non-empty page is shown, with the overview as its return screen; otherwise the
      // overview opens directly.
      if (!tmp.toString().equals("")) {
        Display.getDisplay(Talnolor.midlet).setCurrent(new TextScreen("", tmp.toString(), overviewForm));
        return;
      }
      Display.getDisplay(Talnolor.midlet).setCurrent(overviewForm);
    }
  }
}

/*
 * Shows live GPS status and lets the user accept the current position. The status is refreshed
 * every two seconds. showNotify builds the item list and starts a Timer running a DelayedCallTask
 * for this screen. onTimer advances a dot counter and rebuilds the list. On accept, commandAction
 * saves the GPS type under GPS_Settings and then does one of two things: it hands a LocationFilter
 * for the position to the ResultHandler together with routeIndex, or, when there is no handler, it
 * shows an alert that the type was saved. Back stops the timer and returns to the previous screen.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class GpsSettingsScreen extends MultiTapTextScreen implements ItemSelectionListener, CommandListener
{
   private Displayable    screen;
   /**
    * When null, the screen only stores the GPS type and never builds a LocationFilter.
    */
   private ResultHandler  target = null;
   private int            routeIndex;
   private int            gpsType;
   private LocationProvider2  gpsData = null;
   private Timer          refreshTimer;
   /**
    * Number of dots shown under the status, cycling from 0 to 20 while there is no fix.
    */
   private int            dotCount = 0;
   private FormItem       nameItem;
   /**
    * When true and a target exists, a name input is listed and its text prefixes the generated
    * name.
    */
   private boolean        showName = false;
   private Command        acceptCommand = new Command(Localizer.getText("ACCEPT"), Command.SCREEN, 1);

   public GpsSettingsScreen(Displayable _screen, ResultHandler _target, int routeIndex, int _gpsType, boolean _showName)
   {
      super();
      screen       = _screen;
      target       = _target;
      this.routeIndex = routeIndex;
      gpsType      = _gpsType;
      showName     = _showName;
      addCommand(okCommand);
      addCommand(backCommand);
      // input item
      nameItem = new TextInputItem(Localizer.getText("GPS_NAME"), "name", "", 0, 20, this);
      setCommandListener(this);
      setHeaderItem(new FormItem(new SymbolImage(Talnolor.logoImage), Localizer.getText("CMD_GPS")));
   }

   /**
    * Synchronized because both the timer thread and showNotify rebuild the list.
    */
   private synchronized void rebuildItems()
   {
      Vector items = new Vector();
      // The provider for the configured type is fetched lazily on the first rebuild and reused
      // afterwards.
      if (gpsData == null) gpsData = LocationProvider2.getInstance(gpsType);
      FormItem item = new FormItem(gpsData.getStatusText());

      // Unavailability is detected by comparing the localized status text; the timer stops and a
      // text screen replaces this one.
      if (gpsData.getStatusText().equals(Localizer.getText("GPS_STATE_NOT_AVAIL")))
      {
         if (refreshTimer != null) refreshTimer.cancel();
         Talnolor.showScreen(new TextScreen(Localizer.getText("CMD_GPS"), Localizer.getText("GPS_STATE_NOT_AVAIL"), screen));
         return;
      }
      // Builds dotCount dots, with trim dropping the initial space; dotCount 3 gives "...", while
      // 0 leaves a single space.
      String subLabel = " ";
      for (int i = 1; i <= dotCount; i++)
         subLabel = subLabel.trim() + ".";
      item.setSubLabel(subLabel);
      // commandAction treats OK on an item hinted "ok" as accept; the status item's "no select"
      // hint never matches.
      item.setHint("no select");
      items.addElement(item);
      // name input
      if (target != null && showName) items.addElement(nameItem);
      // Latitude and longitude both 0 count as no fix, so accepting is offered only once a
      // position exists.
      if (gpsData.getLatitude() == 0 && gpsData.getLongitude() == 0)
         removeCommand(acceptCommand);
      else
      {
         // allow "accept position"
         addCommand(acceptCommand);
         item = new FormItem(Localizer.getText("ACCEPT"));
         item.setHint("ok");
         items.addElement(item);
      }
      FormItem[] itemArray = new FormItem[items.size()];
      items.copyInto(itemArray);
      // Passing the current selection keeps the cursor in place across the two-second rebuilds.
      setItems(itemArray, getSelectedIndex());
   }

   public final void commandAction(Command cmd, Displayable source)
   {
      FormItem selectedItem = getSelectedItem();
      if (cmd == backCommand)
      {
         refreshTimer.cancel();
         Talnolor.showScreen(screen);
      }
      else if (cmd == acceptCommand || (cmd == okCommand && selectedItem.getHint().equals("ok")))
      {
         int type = gpsType;
         RecordCache store = RecordCache.getStore("GPS_Settings");
         // The type is stored as a decimal string under key GPStype before the result is
         // delivered.
         store.putString("GPStype", Integer.toString(type));
         refreshTimer.cancel();
         if (target != null)
         {
            CalendarTime time = new CalendarTime();
            // Without name input, the name is the localized ORTUNG text followed by the current
            // date and clock time.
            if (!showName)
            {
               String name = Localizer.getText("ORTUNG") + " " + Localizer.formatDate(time) + " "
                           + Localizer.formatClock(time);
               // The filter string embeds both integer coordinates; longitude becomes the range
               // start, latitude the range end, and the type index is 3.
               LocationFilter info = new LocationFilter(name, "A=16@O=" + name + "@X=" + gpsData.getLongitude() + "@Y=" + gpsData.getLatitude());
               info.setRangeStart(gpsData.getLongitude());
               info.setRangeEnd(gpsData.getLatitude());
               info.setTypeIndex(3);
               target.onResult(info, routeIndex);
            }
            else
            {
               String name = Localizer.getText("ORTUNG") + " " + Localizer.formatDate(time) + " "
                           + Localizer.formatClock(time);
               // Index 1 is nameItem, since the status item is always first; newlines become
               // spaces, so "Home\n" yields the name "Home-" plus the generated text.
               String stName = (String)getItem(1).getValue();
               stName = stName.replace('\n', ' ').trim();
               if (!stName.equals("")) name = stName + "-" + name;
               if (gpsData != null)
               {
                  LocationFilter info = new LocationFilter(name, "A=16@O=" + name + "@X=" + gpsData.getLongitude() + "@Y=" + gpsData.getLatitude());
                  info.setRangeStart(gpsData.getLongitude());
                  info.setRangeEnd(gpsData.getLatitude());
                  info.setTypeIndex(3);
                  target.onResult(info, routeIndex);
               }
            }
         }
         else
         {
            // The FOREVER timeout keeps the alert until the user dismisses it, after which the
            // previous screen is shown.
            Alert alert = new Alert(Localizer.getText("CAP_INFO"), Localizer.getText("GPS_TYPE_SAVE"), null, null);
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(Talnolor.midlet).setCurrent(alert, screen);
         }
      }
   }

   public final void onTimer(int index)
   {
      // Each tick without a fix adds a dot until 20, and the next tick resets to 0; with a fix it
      // stays 0.
      if (gpsData.getLatitude() == 0 && gpsData.getLongitude() == 0 && dotCount != 20)
         dotCount++;
      else
         dotCount = 0;
      rebuildItems();
   }

   public final void showNotify()
   {
      super.showNotify();
      rebuildItems();
      // start timer
      if (refreshTimer == null)
      {
         // The timer is created only on the first showNotify, so later returns to this screen add
         // no second timer; it fires immediately and then every 2000 ms.
         DelayedCallTask timerTask = new DelayedCallTask(this);
         refreshTimer = new Timer();
         refreshTimer.schedule(timerTask, 0, 2000);
      }
   }
}

/*
 * Shows a list of connections taken from a RouteSelector as a scrolling window of rows, with
 * realtime status icons when the selector has a route state record. Above the list are two header
 * rows: one with the logo, a caption and a clock, and one with the column headings. Menu commands
 * and key presses move the window, open detail screens, or export a connection. Longer work is
 * done in run(): commandAction first sets pendingAction (and, for some branches, selectedTime),
 * then shows a WaitScreen built with this form, and run() branches on pendingAction to send a
 * realtime query, fetch earlier or later connections, or open a WAP page. A Timer schedules a
 * DelayedCallTask at each minute boundary, and onTimer rebuilds the list and schedules the next
 * one, so the clock and the departed-connection marker stay current.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class RealtimeOverviewForm extends ItemListScreen implements ItemSelectionListener, Runnable, CommandListener {
   /**
    * Cleared by the constructor when the heading row is wider than the screen; the products column
    * is then left blank in every row.
    */
   private boolean showRemarks = true;
   /**
    * Supplies the stops shown in the list. Whether it has a route state record or a route leg
    * decides which extra rows, icons and key behaviour apply.
    */
   private RouteSelector connections;
   /**
    * Selects the run() branch: 0 opens the WAP page, 1 loads earlier connections, 2 loads later
    * ones, 3 fetches realtime info. It must be set before the WaitScreen is shown.
    */
   private int pendingAction;
   /**
    * Set once in the constructor from the width test. While it is false the clock text stays
    * empty.
    */
   private boolean showClock;
   private Command saveTimeCommand;
   private Command wapCommand;
   private Command runsCommand;
   /**
    * Shown next to the back and OK commands. Handled in commandAction by setting up the realtime
    * request in run().
    */
   public Command realtimeInfoCommand;
   private Command tickerCommand;
   private Command saveCalendarCommand;
   /**
    * Screen shown by the back command, and the target of error screens when run() fails to build a
    * route leg.
    */
   private Displayable returnScreen;
   /**
    * The two header rows: index 0 holds the logo, caption and clock, index 1 holds the column
    * headings.
    */
   private FormItem[] rows;
   private Timer refreshTimer;
   private String[] headerLabels;
   private String[] columnTemplates;
   /**
    * Index 0 is the caption and index 1 the clock text, which rebuildItems refreshes while
    * showClock is set.
    */
   private String[] footerLabels;
   private String[] alignments;
   /**
    * Stop index of the first connection row in the window. It is reset by setReferenceTime and
    * moved by key presses and run().
    */
   private int scrollStart;
   /**
    * Added to the stop index when picking a row's background colour. The key handler shifts it by
    * one on each successful seekBackward or seekForward.
    */
   private int pageOffset;
   /**
    * Date and time of the connection that an action started from. After new data arrives, run()
    * uses it to find that connection again.
    */
   private CalendarTime selectedTime;
   /**
    * Cap on the number of connection rows built per rebuild: one more than the screen height
    * divided by the height of an empty row. For example, a height of 320 with rows 20 high gives
    * 17.
    */
   private int visibleRows;
   private WaitScreen progress;
   /**
    * Maps status keys such as "intime", "delay" or "UNKNOWN" to numeric strings, which are parsed
    * and passed with icon to SymbolImage.
    */
   private Hashtable iconKeys;
   private Image icon;
   /**
    * Time of the last rebuild. It feeds the clock text and the departed marker, and showNotify
    * compares its minutes to skip needless rebuilds.
    */
   private CalendarTime lastRefreshTime;

   /**
    * Creates the commands, adds the WAP command only if URL_WAP_SERVER is configured, and adds the
    * calendar command only when the PIM API version property is present. It then lays out both
    * header rows, dropping the clock or the products column if they do not fit.
    */
   public RealtimeOverviewForm(RouteSelector selector, Displayable previous) {
      this.saveTimeCommand = new Command(Localizer.getText("CMD_SAVETIME"), Command.SCREEN, 5);
      this.wapCommand = new Command(Localizer.getText("CMD_WAP"), Command.SCREEN, 6);
      this.runsCommand = new Command(Localizer.getText("CMD_RUNS"), Command.SCREEN, 9);
      this.realtimeInfoCommand = new Command(Localizer.getText("CMD_ECHTINF"), Command.SCREEN, 4);
      this.tickerCommand = new Command("Ticker", Command.SCREEN, 4);
      this.saveCalendarCommand = new Command(Localizer.getText("CMD_SAVE_CALEN"), Command.SCREEN, 4);
      this.headerLabels = new String[]{Localizer.getText("OV_HEAD_AB"), Localizer.getText("OV_HEAD_AN"), Localizer.getText("OV_HEAD_UM"), Localizer.getText("OV_HEAD_DAUER"), Localizer.getText("OV_HEAD_PROD")};
      this.columnTemplates = new String[]{" R00:00", " R00:00", " R00x", " R100:00", "  "};
      this.footerLabels = new String[]{Localizer.getText("OV_SHORT"), ""};
      this.alignments = new String[]{"BL", "BR"};
      this.scrollStart = 0;
      this.pageOffset = 0;
      this.selectedTime = null;
      this.visibleRows = 20;
      this.iconKeys = null;
      this.returnScreen = previous;
      this.connections = selector;
      this.addCommand(okCommand);
      this.addCommand(backCommand);
      this.addCommand(this.realtimeInfoCommand);
      this.addCommand(this.saveTimeCommand);
      if (Talnolor.config.containsKey("URL_WAP_SERVER")) {
         this.addCommand(this.wapCommand);
      }

      this.addCommand(this.runsCommand);
      if (System.getProperty("microedition.pim.version") != null) {
         this.addCommand(this.saveCalendarCommand);
      }

      this.setCommandListener(this);
      super.alternateRows = false;
      super.cycle = false;
      super.scrollbarVisible = true;
      this.icon = null;

      try {
         // If the image cannot be loaded, the exception is swallowed and icon stays null.
         this.icon = Image.createImage("/rt.png");
      } catch (Exception e) {
      }

      this.iconKeys = Localizer.loadPropertiesTable("rt");
      this.rows = new FormItem[2];
      SymbolImage[] logos = new SymbolImage[]{new SymbolImage(Talnolor.logoImage)};
      this.rows[0] = new FormItem(logos, this.footerLabels, this.alignments);
      this.rows[0].setBottomLine(16777215);
      // The clock text is filled in before the width test so that the test measures caption and
      // clock together. For example, a logo 30 wide plus text 150 wide plus 4 is 184, which does
      // not fit a 176-pixel screen, so the clock is dropped.
      this.footerLabels[1] = Localizer.formatClock(new CalendarTime());
      // the clock is only shown if it fits next to the logo and the caption
      if (logos[0].width + FormItem.normalFont.stringWidth(this.footerLabels[0] + this.footerLabels[1]) + 4 >= this.getWidth()) {
         this.showClock = false;
         this.footerLabels[1] = "";
      } else {
         this.showClock = true;
      }

      this.rows[1] = new FormItem(null, this.headerLabels, this.columnTemplates);
      this.rows[1].setBottomLine(16777215);
      // If the heading row is too wide, the products heading is blanked and showRemarks is
      // cleared. rebuildItems then leaves that column empty too, so the columns stay aligned.
      if (this.rows[1].getPreferredWidth() > this.getWidth()) {
         this.showRemarks = false;
         this.headerLabels[4] = "";
      }

      this.setHeaderItems(this.rows);
      this.setBottomItem(new FormItem(""));
      this.setFallbackItem(new FormItem(Localizer.getText("OV_NOFOUND")));
      // Same formula as in sizeChanged, so both give the same row cap for the same height.
      this.visibleRows = 1 + this.getHeight() / (new FormItem("")).getPreferredHeight();
   }

   /**
    * Moves the selector to the given time, shows the window from its first stop, and selects the
    * connection found for that time. The rebuild has to come first because scrollToConnection
    * walks the new items.
    */
   public final void setReferenceTime(CalendarTime time) {
      this.connections.setPosition(time);
      this.scrollStart = 0;
      this.rebuildItems();
      this.scrollToConnection(this.connections.findIndex(time));
   }

   /**
    * Selects the item of the connectionIndex-th "con" row. It first skips leading non-connection
    * rows such as "before", then steps over connectionIndex further "con" rows, passing over
    * footpath rows. For example, with items [before, con, con, iv, con] and index 2 it selects
    * item 4.
    */
   private void scrollToConnection(int connectionIndex) {
      int itemIndex;
      for(itemIndex = 0; itemIndex < this.getItemCount() && !this.getItem(itemIndex).getHint().equals("con"); ++itemIndex) {
      }

      for(int skipped = 0; skipped < connectionIndex; ++skipped) {
         ++itemIndex;

         while(itemIndex < this.getItemCount() && !this.getItem(itemIndex).getHint().equals("con")) {
            ++itemIndex;
         }
      }

      this.select(itemIndex);
   }

   /**
    * Rebuilds the whole item list. It is called from key handling,
    * showNotify, onTimer, sizeChanged and run(), so it is synchronized to keep two rebuilds
    * from interleaving.
    */
   private synchronized void rebuildItems() {
      // Saved so that setItems can keep the same selection position after the rebuild.
      int selected = this.getSelectedIndex();
      Vector items = new Vector();
      // With realtime data, the heading row gets the UNKNOWN icon. Any failure, such as a missing
      // key or image, leaves the row without an icon.
      if (this.connections.getRouteStateRecord() != null) {
         try {
            this.rows[1].setLeftImage(new SymbolImage(this.icon, Integer.parseInt((String)this.iconKeys.get("UNKNOWN"))));
         } catch (Exception e) {
         }
      }

      this.lastRefreshTime = new CalendarTime();
      if (this.showClock) {
         this.footerLabels[1] = Localizer.formatClock(this.lastRefreshTime);
      }

      boolean nowMarked = false;
      int index = this.scrollStart;
      int maxRows = this.visibleRows;
      FormItem item;
      // The "before" and "after" rows appear only with realtime data, no route leg and at least
      // one stop. In that case the row cap becomes stopCount + 2, so every stop from scrollStart
      // on is listed instead of one window.
      if (this.connections.getRouteStateRecord() != null && this.connections.getRouteLeg() == null && this.connections.getStopCount() != 0) {
         maxRows = this.connections.getStopCount() + 2;
         (item = new FormItem("<< " + Localizer.getText("CON_BEFORE"))).setHint("before");
         item.setBackgroundColor(16777215);
         items.addElement(item);
      }

      // Builds one row per stop, from scrollStart up to the row cap or the last stop, whichever
      // comes first.
      for(; index < this.connections.getStopCount() && index - this.scrollStart < maxRows; ++index) {
         Connection2 connection = this.connections.getStop(index);
         String[] cells;
         (cells = new String[5])[0] = Localizer.formatHhmm(connection.getDuration(0));
         // The first column uses getDuration(0) of the first part, and the arrival column uses the
         // last part.
         int lastPart = connection.getPartCount() - 1;
         cells[1] = Localizer.formatHhmm(connection.getArrivalTime(lastPart));
         // The changes column shows, for example, "2x", or "-" when there is no change.
         if (connection.getChangeCount() != 0) {
            cells[2] = connection.getChangeCount() + "x";
         } else {
            cells[2] = "-";
         }

         cells[3] = Localizer.formatHhmm(connection.getTotalDuration());
         if (this.showRemarks) {
            cells[4] = connection.getProducts();
         } else {
            cells[4] = "";
         }

         String subLabel = null;
         SymbolImage[] symbols = null;
         // Later checks overwrite earlier ones, so the result has a precedence. Code 256 or 512
         // shows the alternative text and icon. Otherwise the order is intime, then him, then
         // platform, then delay for status 5 or more, and finally statusCode 2 gives cancel and
         // statusCode 1 gives delay. For example, statusCode 0, status 7 and a changed platform
         // give "delay".
         if (this.connections.getRouteStateRecord() != null) {
            String iconKey = "UNKNOWN";
            if (connection.hasDetails()) {
               int specialCode;
               if ((specialCode = connection.getSpecialCode()) == 256) {
                  subLabel = Localizer.getText("RT_HASALT");
                  iconKey = "hasalt";
               } else if (specialCode == 512) {
                  subLabel = Localizer.getText("RT_ISALT");
                  iconKey = "isalt";
               } else {
                  int statusCode = connection.getStatusCode();
                  int status = connection.getStatus();
                  if (statusCode == 0 && status >= 0) {
                     iconKey = "intime";
                  }

                  if (connection.getNextIndex(0) != 0) {
                     iconKey = "him";
                  }

                  if (connection.isPlatformChanged()) {
                     iconKey = "platform";
                  }

                  if (status >= 5) {
                     iconKey = "delay";
                  }

                  if (statusCode == 2) {
                     iconKey = "cancel";
                  } else if (statusCode == 1) {
                     iconKey = "delay";
                  }
               }
            }

            // A key missing from iconKeys makes parseInt fail, and the catch then uses the UNKNOWN
            // icon.
            try {
               (symbols = new SymbolImage[1])[0] = new SymbolImage(this.icon, Integer.parseInt((String)this.iconKeys.get(iconKey)));
            } catch (Exception e) {
               symbols[0] = new SymbolImage(this.icon, Integer.parseInt((String)this.iconKeys.get("UNKNOWN")));
            }
         }

         item = new FormItem(symbols, cells, this.columnTemplates);
         // mark the first connection that has not yet departed
         if (!nowMarked && Localizer.makeDateTime(connection.getDate(), connection.getDuration(0)).getMinutes() >= this.lastRefreshTime.getMinutes()) {
            nowMarked = true;
            // The footpath row and the top line are added only when the marked connection is not
            // the first row in the window.
            if (index > this.scrollStart) {
               this.addFootpathRow(items);
               item.setTopLine(15597568);
            }
         }

         // Background alternates by the parity of pageOffset + index. For example, pageOffset -1
         // and index 3 give 2, so the row gets the first colour.
         if ((this.pageOffset + index) % 2 == 0) {
            item.setBackgroundColor(16777215);
         } else {
            item.setBackgroundColor(15198183);
         }

         item.setSubLabel(subLabel);
         // The connection stored as the value is what commandAction and the RIGHT key act on. The
         // hint "con" is what scrollToConnection counts.
         item.setValue(connection);
         item.setHint("con");
         items.addElement(item);
      }

      if (this.connections.getRouteStateRecord() != null && this.connections.getRouteLeg() == null && this.connections.getStopCount() != 0) {
         (item = new FormItem(Localizer.getText("CON_AFTER") + " >>")).setHint("after");
         item.setBackgroundColor(16777215);
         items.addElement(item);
      }

      // With no stops, only the footpath row (if a route leg has a current footpath connection)
      // remains, and the ticker command is removed.
      if (this.connections.getStopCount() == 0) {
         this.addFootpathRow(items);
         this.removeCommand(this.tickerCommand);
      }

      FormItem[] itemArray = new FormItem[items.size()];
      items.copyInto(itemArray);
      this.setItems(itemArray, selected);
   }

   public final void showNotify() {
      super.showNotify();
      // Rebuilds only on first show or when the minute has changed since the last rebuild.
      if (this.lastRefreshTime == null || this.lastRefreshTime.getMinutes() != (new CalendarTime()).getMinutes()) {
         this.rebuildItems();
      }

      DelayedCallTask task = new DelayedCallTask(this);
      // The old timer is cancelled before a new one is made, so only one refresh is pending at a
      // time.
      if (this.refreshTimer != null) {
         this.refreshTimer.cancel();
      }

      // The delay is the rest of the current minute. For example, a clock at 42000 ms past the
      // minute gives a delay of 18000 ms.
      this.refreshTimer = new Timer();
      // fire at the start of the next minute
      this.refreshTimer.schedule(task, 60000L - (new Date()).getTime() % 60000L);
   }

   /**
    * Stops the minute refresh while the screen is hidden. showNotify starts a new timer when the
    * screen is shown again.
    */
   public final void hideNotify() {
      this.refreshTimer.cancel();
   }

   public final void commandAction(Command command, Displayable displayable) {
      // The "before" and "after" rows carry no value, so connection stays null for them. The
      // branches that need a connection check for this.
      FormItem selectedItem = this.getSelectedItem();
      Connection2 connection = null;
      if (selectedItem != null) {
         connection = (Connection2)selectedItem.getValue();
      }

      // Passes the selected connection's date and time to the planning screen before returning, so
      // that screen resumes at that time.
      if (command == backCommand) {
         if (connection != null) {
            Talnolor.planScreen.setCurrentTime(Localizer.makeDateTime(connection.getDate(), connection.getDuration(0)));
         }

         Display.getDisplay(Talnolor.midlet).setCurrent(this.returnScreen);
      } else if (command == this.saveTimeCommand && connection != null) {
         Talnolor.planScreen.addTime(Localizer.makeDateTime(connection.getDate(), connection.getDuration(0)));
      } else if (command == this.runsCommand && connection != null) {
         Display.getDisplay(Talnolor.midlet).setCurrent(new TextScreen(Localizer.getText("CAP_RUNS"), connection.getLabel(), this));
      } else {
         // Shows the selected connection's date in the bottom item, or clears it when nothing is
         // selected.
         if (command == blankCommand) {
            if (connection != null) {
               this.setBottomItem(new FormItem(Localizer.formatDate(Localizer.fromDayNumber(connection.getDate()))));
            } else {
               this.setBottomItem(new FormItem(""));
            }

            this.repaint();
         } else if (command == okCommand) {
            // For "before" and "after", the first or last stop's time becomes selectedTime and
            // pendingAction becomes 1 or 2. The work then happens in run() behind the WaitScreen.
            // On a connection row, OK opens its detail screen.
            if (selectedItem != null && selectedItem.getHint().equals("before")) {
               connection = this.connections.getStop(0);
               this.selectedTime = Localizer.makeDateTime(connection.getDate(), connection.getDuration(0));
               this.pendingAction = 1;
               this.progress = new WaitScreen(Localizer.getText("CP2W_ASK_INET"), this, this);
               Display.getDisplay(Talnolor.midlet).setCurrent(this.progress);
            } else if (selectedItem != null && selectedItem.getHint().equals("after")) {
               connection = this.connections.getStop(this.connections.getStopCount() - 1);
               this.selectedTime = Localizer.makeDateTime(connection.getDate(), connection.getDuration(0));
               this.pendingAction = 2;
               this.progress = new WaitScreen(Localizer.getText("CP2W_ASK_INET"), this, this);
               Display.getDisplay(Talnolor.midlet).setCurrent(this.progress);
            } else if (connection != null) {
               Display.getDisplay(Talnolor.midlet).setCurrent(new JourneyDetailScreen2(connection, this));
            }
         } else if (command == this.wapCommand && connection != null) {
            // The WAP branch needs no selectedTime, because run() reads the selected item again.
            this.pendingAction = 0;
            this.progress = new WaitScreen(Localizer.getText("CMD_WAP"), this, this);
            Display.getDisplay(Talnolor.midlet).setCurrent(this.progress);
         } else if (command == this.realtimeInfoCommand && connection != null) {
            this.pendingAction = 3;
            this.selectedTime = Localizer.makeDateTime(connection.getDate(), connection.getDuration(0));
            this.progress = new WaitScreen(Localizer.getText("RT_ASK_INET"), this, this);
            Display.getDisplay(Talnolor.midlet).setCurrent(this.progress);
         } else if (command == this.saveCalendarCommand && connection != null) {
            // A connection with one part of kind 1 is rejected with an info alert before any
            // export is tried.
            if (connection.getPartCount() == 1 && connection.getKind(0) == 1) {
               Display.getDisplay(Talnolor.midlet).setCurrent(new Alert(Localizer.getText("CAP_INFO"), Localizer.getText("CAL_NOSAVED"), null, null), this);
               return;
            }

            int result;
            Alert alert;
            new RequestHelper();
            // The export result picks the message: 1 shows CAL_SAVED, 2 shows CAL_TIMEZONE, 3
            // shows CAL_SEC_EXC, and any other value shows CAL_PIM_FEHLER.
            if ((result = RequestHelper.exportToCalendar(connection)) == 1) {
               alert = new Alert(Localizer.getText("CAP_INFO"), Localizer.getText("CAL_SAVED"), null, null);
            } else if (result == 2) {
               alert = new Alert(Localizer.getText("CAP_INFO"), Localizer.getText("CAL_TIMEZONE"), null, null);
            } else if (result == 3) {
               alert = new Alert(Localizer.getText("CAP_ERROR"), Localizer.getText("CAL_SEC_EXC"), null, null);
            } else {
               alert = new Alert(Localizer.getText("CAP_ERROR"), Localizer.getText("CAL_PIM_FEHLER"), null, null);
            }

            // Alert.FOREVER: the alert stays until dismissed, then this screen returns.
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(Talnolor.midlet).setCurrent(alert, this);
         }
      }

   }

   protected final void onKeyPress(int keyCode) {
      // MIDP game actions: UP, DOWN and RIGHT.
      int action = getGameAction(this, keyCode);
      // UP on the first item with a route leg either scrolls the window back by one or, when
      // already at stop 0, loads earlier connections with seekBackward. pageOffset moves with the
      // data so the row colours stay the same.
      if (action == UP && this.getSelectedIndex() == 0 && this.connections.getRouteLeg() != null) {
         if (this.scrollStart == 0) {
            if (this.connections.seekBackward()) {
               --this.pageOffset;
            } else {
               // When no earlier connections are found, the leg's error detail is shown and the
               // method returns without rebuilding.
               StringBuffer message;
               (message = new StringBuffer()).append(Localizer.getText("OV_NOFOUND"));
               message.append("\n\n");
               message.append(this.connections.getRouteLeg().getErrorDetail());
               Display.getDisplay(Talnolor.midlet).setCurrent(new TextScreen(Localizer.getText("CAP_ERROR"), message.toString(), this));
               return;
            }
         } else {
            --this.scrollStart;
         }

         this.rebuildItems();
      } else if (action == DOWN && this.getSelectedIndex() == this.getItemCount() - 1 && this.connections.getRouteLeg() != null) {
         // With a route leg there are no "before" or "after" rows, so scrollStart plus the
         // selected index gives the stop index. Only at the last stop are later connections
         // loaded.
         if (this.scrollStart + this.getSelectedIndex() == this.connections.getStopCount() - 1) {
            if (this.connections.seekForward()) {
               ++this.pageOffset;
               // After loading, the window is moved to end at the last stop. For example, 30 stops
               // and 17 visible rows give scrollStart 13.
               this.scrollStart = Math.max(0, this.connections.getStopCount() - this.visibleRows);
            } else {
               StringBuffer message;
               (message = new StringBuffer()).append(Localizer.getText("OV_NOFOUND"));
               message.append("\n\n");
               message.append(this.connections.getRouteLeg().getErrorDetail());
               Display.getDisplay(Talnolor.midlet).setCurrent(new TextScreen(Localizer.getText("CAP_ERROR"), message.toString(), this));
               return;
            }
         } else {
            ++this.scrollStart;
         }

         this.rebuildItems();
         // Keeps the last row selected, so pressing DOWN again keeps moving forward.
         this.select(this.getItemCount() - 1);
      } else if (action == RIGHT && this.getSelectedItem() != null && this.getSelectedItem().getValue() != null) {
         // RIGHT on a row that carries a value behaves like the OK command.
         this.commandAction(okCommand, this);
      } else {
         super.onKeyPress(keyCode);
      }
   }

   /**
    * Adds a row for the route leg's current footpath connection, if there is one. Walk minutes of
    * 0 or more are appended with the singular unit for 1 and the plural unit otherwise, for
    * example " 5 " followed by DET_MIN.
    */
   private void addFootpathRow(Vector items) {
      RouteLoader leg = this.connections.routeLeg;
      Connection footpath = leg != null ? leg.routeIndex.current : null;
      if (footpath == null) {
         return;
      }

      String text = Localizer.getText("OV_FUSSWEG");
      int walkTime;
      if ((walkTime = footpath.getWalkMinutes(0)) >= 0) {
         text = text + " " + walkTime + " ";
         if (walkTime == 1) {
            text = text + Localizer.getText("DET_1MIN");
         } else {
            text = text + Localizer.getText("DET_MIN");
         }
      }

      FormItem item;
      (item = new FormItem(text)).setBackgroundColor(15198183);
      // The "iv" hint keeps this row out of the count in scrollToConnection.
      item.setHint("iv");
      item.setValue(footpath);
      if (this.connections.getRouteStateRecord() != null) {
         try {
            item.setLeftImage(new SymbolImage(this.icon, Integer.parseInt((String)this.iconKeys.get("UNKNOWN"))));
         } catch (Exception e) {
         }
      }

      items.addElement(item);
   }

   /**
    * Runs when the minute timer fires. Unlike showNotify it always rebuilds, then schedules the
    * next minute boundary the same way.
    */
   public final void onTimer(int index) {
      this.rebuildItems();
      DelayedCallTask task = new DelayedCallTask(this);
      if (this.refreshTimer != null) {
         this.refreshTimer.cancel();
      }

      this.refreshTimer = new Timer();
      this.refreshTimer.schedule(task, 60000L - (new Date()).getTime() % 60000L);
   }

   protected final void sizeChanged(int width, int height) {
      int rowCount;
      // Recomputes the row cap for the new height and rebuilds only if the cap changed.
      if (this.visibleRows != (rowCount = 1 + height / (new FormItem("")).getPreferredHeight())) {
         this.visibleRows = rowCount;
         this.rebuildItems();
      }

      super.sizeChanged(width, height);
   }

   /**
    * Builds a WAP request from the configured server, document and parameter keys: start and
    * destination queries, an optional product filter, the departure time, the date, and numbered
    * extra pairs. It downloads the reply and parses it as properties. If the reply has a url, the
    * platform is asked to open it; otherwise an error screen is built from the reply.
    */
   public static void openWapPage(WaitScreen waitScreen, Connection2 connection, Displayable previous) {
      UrlBuilder url;
      (url = new UrlBuilder((String)Talnolor.config.get("URL_WAP_SERVER"), (String)Talnolor.config.get("URL_WAP_DOCUMENT"))).addParam((String)Talnolor.config.get("URL_WAP_KEY_BHF_START"), Talnolor.session.getFirstPlace().getQuery());
      url.addParam((String)Talnolor.config.get("URL_WAP_KEY_BHF_ZIEL"), Talnolor.session.getLastPlace().getQuery());
      if (!ConnectionRequestScreen.getProductFilter().equals("")) {
         url.addParam((String)Talnolor.config.get("URL_WAP_KEY_PROD"), ConnectionRequestScreen.getProductFilter());
      }

      // departure time as HH:MM
      int departure = connection.getDuration(0);
      // The hour is taken modulo 24 and both parts are zero-padded. For example, 2507 gives 25 %
      // 24 = 1, producing "01:07".
      StringBuffer buffer = new StringBuffer();
      if (departure / 100 % 24 < 10) {
         buffer.append("0");
      }

      buffer.append(departure / 100 % 24);
      buffer.append(":");
      if (departure % 100 < 10) {
         buffer.append("0");
      }

      buffer.append(departure % 100);
      url.addParam((String)Talnolor.config.get("URL_WAP_KEY_TIME"), buffer.toString());
      // date as DD.MM.YYYY
      CalendarTime date = Localizer.fromDayNumber(connection.getDate());
      StringBuffer dateBuffer = new StringBuffer();
      int day;
      if ((day = date.getField(Calendar.DATE)) < 10) {
         dateBuffer.append("0");
      }

      dateBuffer.append(day);
      dateBuffer.append(".");
      int month;
      // Calendar.MONTH is zero-based, hence +1: 0 becomes "01".
      if ((month = date.getField(Calendar.MONTH) + 1) < 10) {
         dateBuffer.append("0");
      }

      dateBuffer.append(month);
      dateBuffer.append(".");
      dateBuffer.append(date.getField(Calendar.YEAR));
      url.addParam((String)Talnolor.config.get("URL_WAP_KEY_DATE"), dateBuffer.toString());

      // Adds URL_WAP_KEY_0 with URL_WAP_VAL_0, then _1 and so on, stopping at the first missing
      // key.
      for(int i = 0; Talnolor.config.containsKey("URL_WAP_KEY_" + i); ++i) {
         url.addParam((String)Talnolor.config.get("URL_WAP_KEY_" + i), (String)Talnolor.config.get("URL_WAP_VAL_" + i));
      }

      byte[] data;

      try {
         data = Downloader.download(Localizer.replaceLangTokens(url.buildUrl()), waitScreen);
      } catch (NetworkException e) {
         // If the user aborted the download, the method returns quietly; any other failure shows
         // the exception's alert.
         if (waitScreen.isAborted()) {
            return;
         }

         Talnolor.showScreen(e.createErrorAlert(previous));
         return;
      }

      String link = null;
      Hashtable properties;
      if ((properties = TextUtils.parseProperties(data)) != null) {
         link = (String)properties.get("url");
      }

      if (link != null) {
         boolean started = false;

         try {
            // In MIDP, platformRequest returns true when the MIDlet must exit before the request
            // can be handled, so the app exits in that case.
            started = Talnolor.midlet.platformRequest(link);
         } catch (ConnectionNotFoundException e) {
         }

         if (started) {
            Talnolor.midlet.exit();
         }

         Display.getDisplay(Talnolor.midlet).setCurrent(previous);
      } else {
         String caption = Localizer.getText("CP2W_CAP_ERR_HTTP");
         String message = Localizer.getText("CP2W_ERR_SRV");
         if (properties != null && properties.containsKey("error")) {
            int errorCode;
            // A non-zero error code selects the localized server text TALNOLOR_SERVER_ERROR_
            // followed by the code. A code of 0 keeps the generic server message.
            if ((errorCode = Integer.parseInt((String)properties.get("error"))) != 0) {
               message = Localizer.getText("TALNOLOR_SERVER_ERROR_" + errorCode);
            }
         } else if (data != null) {
            String text = TextUtils.decode(data);
            String upperText = text.toUpperCase();
            // The search runs on an upper-case copy so it ignores case, but the text is cut from
            // the original string. The 7 skips the length of "<TITLE>".
            int titleStart = upperText.indexOf("<TITLE>");
            int titleEnd = upperText.indexOf("</TITLE>");
            if (titleStart >= 0 && titleEnd >= titleStart) {
               message = Localizer.getText("CP2W_ERR_HTTP") + " " + text.substring(titleStart + 7, titleEnd);
            } else {
               // Without a title, the text between "<!DOCTYPE " (10 characters) and the following
               // "PUBLIC" is shown instead.
               int doctypeStart = upperText.indexOf("<!DOCTYPE ");
               int publicStart = upperText.indexOf("PUBLIC", doctypeStart);
               if (doctypeStart >= 0 && publicStart >= doctypeStart) {
                  message = Localizer.getText("CP2W_ERR_HTTP") + " " + text.substring(doctypeStart + 10, publicStart);
               }
            }
         }

         // Any errortext from the reply is appended on a new line, whichever message was chosen.
         if (properties != null && properties.containsKey("errortext")) {
            message = message + "\n" + (String)properties.get("errortext");
         }

         Display.getDisplay(Talnolor.midlet).setCurrent(new TextScreen(caption, message, previous));
      }
   }

   public final void run() {
      // Realtime info: sends a request for selectedTime and stores the reply as the new route
      // state. It then rebuilds with the found connection in view and shows a summary of the
      // reply.
      if (this.pendingAction == 3) {
         this.progress.addStep(3);
         WaitScreen waitScreen = this.progress;
         LocationFilter firstPlace = this.connections.getFirstPlace();
         LocationFilter lastPlace = this.connections.getLastPlace();
         LocationFilter place = this.connections.getPlace();
         CalendarTime time = this.selectedTime;
         ConnectionRequestScreen.getProductFilter();
         ResourceReader reply;
         if ((reply = RequestTask.sendTalnolorRequest(waitScreen, firstPlace, lastPlace, place, time, this)) != null) {
            this.progress.updateStep(1);
            Query query = new Query(this.connections.getFirstPlace(), this.connections.getLastPlace(), this.connections.getPlace(), reply, this.selectedTime);
            this.connections.setRouteState(query);
            int index;
            // Keeps the found connection inside the window. If it lies past the window, the window
            // moves so it is the last row: index 40 with 16 rows gives scrollStart 25.
            if ((index = this.connections.findIndex(this.selectedTime)) < this.scrollStart) {
               this.scrollStart = index;
            }

            if (index >= this.scrollStart + this.visibleRows) {
               this.scrollStart = Math.max(0, index - this.visibleRows + 1);
            }

            this.progress.updateStep(2);
            this.rebuildItems();
            // scrollToConnection counts within the window, so the window start is subtracted from
            // the stop index.
            this.scrollToConnection(index - this.scrollStart);
            StringBuffer message;
            (message = new StringBuffer("")).append("<br>");
            // The summary starts with the message for the reply tree's maximum level and an info
            // flag. Then comes each reply entry: its value in bold, followed by its text unless
            // that text is "---".
            message.append(Localizer.getText("RT_MSG_" + query.tree.getMaxLevel())).append(", ");
            message.append(reply.hasEntries() ? Localizer.getText("RT_HIM_1") : Localizer.getText("RT_HIM_0")).append("<br><br>");
            Enumeration keys = reply.getKeys();

            while(keys.hasMoreElements()) {
               int key = (Integer)keys.nextElement();
               message.append("<b>").append(reply.readValueAt(key)).append("</b><br>");
               String text;
               if (!(text = reply.readTextAt(key)).equals("---")) {
                  message.append(text).append("<br>");
               }

               message.append("<br>");
            }

            this.progress.finishStep();
            Display.getDisplay(Talnolor.midlet).setCurrent(new TextScreen(Localizer.getText("RT_GEFINFO"), message.toString(), this));
         }
      } else if (this.pendingAction == 0) {
         // The WAP branch reads the selection again here instead of using selectedTime.
         Connection2 connection = (Connection2)this.getSelectedItem().getValue();
         openWapPage(this.progress, connection, this);
      } else {
         Connection2 firstStop;
         Connection2 lastStop;
         // Earlier connections: the stop count and first and last times are saved before the
         // reload so the new result can be checked for change. If a P2W server is configured, a
         // sync runs first, and a failed sync ends the action. If a relation exists, a fresh route
         // leg is also set.
         if (this.pendingAction == 1) {
            this.progress.addStep(5);
            int oldCount = this.connections.getStopCount();
            CalendarTime oldFirstTime = Localizer.makeDateTime((firstStop = this.connections.getStop(0)).getDate(), firstStop.getDuration(0));
            CalendarTime oldLastTime = Localizer.makeDateTime((lastStop = this.connections.getStop(oldCount - 1)).getDate(), lastStop.getDuration(0));
            if (Talnolor.config.containsKey("URL_P2W_SERVER")) {
               if (!new SyncMenu(this.returnScreen).performSync(this.progress, this, false)) {
                  return;
               }

               this.progress.updateStep(1);
               if (RelationList.hasRelation(this.connections.getFirstPlace(), this.connections.getLastPlace(), new CalendarTime())) {
                  RouteLoader leg;
                  try {
                     leg = new RouteLoader(this.connections.getFirstPlace(), this.connections.getLastPlace());
                  } catch (Throwable e) {
                     Display.getDisplay(Talnolor.midlet).setCurrent(new TextScreen(Localizer.getText("CAP_ERROR"), e.getMessage(), this.returnScreen));
                     return;
                  }

                  this.connections.setRouteLeg(leg);
               }
            }

            this.progress.updateStep(2);
            String product;
            // A country of "---" is sent as no product.
            if ((product = this.connections.getRouteStateRecord().getCountry()).equals("---")) {
               product = null;
            }

            ResourceReader reply;
            if ((reply = RequestTask.sendStationRequest(this.progress, this.connections.getRouteStateRecord().getTag(), this.connections.getRouteStateRecord().getIndexCode(), product, false, this)) != null) {
               this.progress.updateStep(3);
               Query query = new Query(this.connections.getFirstPlace(), this.connections.getLastPlace(), this.connections.getPlace(), reply, null);
               this.connections.setRouteState(query);
               // The new data is read from a station request with the flag false and then moved
               // back with seekBackward.
               this.connections.seekBackward();
               CalendarTime newFirstTime = Localizer.makeDateTime((firstStop = this.connections.getStop(0)).getDate(), firstStop.getDuration(0));
               CalendarTime newLastTime = Localizer.makeDateTime((lastStop = this.connections.getStop(this.connections.getStopCount() - 1)).getDate(), lastStop.getDuration(0));
               // If the count and the first and last minutes are all unchanged, nothing new
               // arrived and OV_NOFOUND is shown. Otherwise the list is rebuilt around
               // selectedTime, selecting the row before it.
               if (this.connections.getStopCount() == oldCount && newFirstTime.getMinutes() == oldFirstTime.getMinutes() && newLastTime.getMinutes() == oldLastTime.getMinutes()) {
                  this.progress.finishStep();
                  Display.getDisplay(Talnolor.midlet).setCurrent(new TextScreen(Localizer.getText("CAP_ERROR"), Localizer.getText("OV_NOFOUND"), this));
               } else {
                  int index = this.connections.findIndex(this.selectedTime);
                  this.progress.updateStep(4);
                  this.rebuildItems();
                  this.scrollToConnection(index - 1);
                  this.progress.finishStep();
                  Display.getDisplay(Talnolor.midlet).setCurrent(this);
               }
            }
         } else if (this.pendingAction == 2) {
            // Later connections: the same steps as the earlier branch, but the station request
            // flag is true and the data is moved with seekForward.
            this.progress.addStep(5);
            int oldCount = this.connections.getStopCount();
            CalendarTime oldFirstTime = Localizer.makeDateTime((firstStop = this.connections.getStop(0)).getDate(), firstStop.getDuration(0));
            CalendarTime oldLastTime = Localizer.makeDateTime((lastStop = this.connections.getStop(oldCount - 1)).getDate(), lastStop.getDuration(0));
            if (Talnolor.config.containsKey("URL_P2W_SERVER")) {
               if (!new SyncMenu(this.returnScreen).performSync(this.progress, this, false)) {
                  return;
               }

               this.progress.updateStep(1);
               if (RelationList.hasRelation(this.connections.getFirstPlace(), this.connections.getLastPlace(), new CalendarTime())) {
                  RouteLoader leg;
                  try {
                     leg = new RouteLoader(this.connections.getFirstPlace(), this.connections.getLastPlace());
                  } catch (Throwable e) {
                     Display.getDisplay(Talnolor.midlet).setCurrent(new TextScreen(Localizer.getText("CAP_ERROR"), e.getMessage(), this.returnScreen));
                     return;
                  }

                  this.connections.setRouteLeg(leg);
               }
            }

            this.progress.updateStep(2);
            String product;
            if ((product = this.connections.getRouteStateRecord().getCountry()).equals("---")) {
               product = null;
            }

            ResourceReader reply;
            if ((reply = RequestTask.sendStationRequest(this.progress, this.connections.getRouteStateRecord().getTag(), this.connections.getRouteStateRecord().getIndexCode(), product, true, this)) != null) {
               this.progress.updateStep(3);
               Query query = new Query(this.connections.getFirstPlace(), this.connections.getLastPlace(), this.connections.getPlace(), reply, null);
               this.connections.setRouteState(query);
               this.connections.seekForward();
               CalendarTime newFirstTime = Localizer.makeDateTime((firstStop = this.connections.getStop(0)).getDate(), firstStop.getDuration(0));
               CalendarTime newLastTime = Localizer.makeDateTime((lastStop = this.connections.getStop(this.connections.getStopCount() - 1)).getDate(), lastStop.getDuration(0));
               if (this.connections.getStopCount() == oldCount && newFirstTime.getMinutes() == oldFirstTime.getMinutes() && newLastTime.getMinutes() == oldLastTime.getMinutes()) {
                  this.progress.finishStep();
                  Display.getDisplay(Talnolor.midlet).setCurrent(new TextScreen(Localizer.getText("CAP_ERROR"), Localizer.getText("OV_NOFOUND"), this));
               } else {
                  int index = this.connections.findIndex(this.selectedTime);
                  int departure = this.connections.getStop(index).getDuration(0);

                  // skip connections leaving at the same time
                  for(; index != 0 && index < this.connections.getStopCount() - 1 && this.connections.getStop(index + 1).getDuration(0) == departure; ++index) {
                  }

                  this.progress.updateStep(4);
                  // Places the found stop near the window end. For example, index 25 with 17
                  // visible rows gives scrollStart 8, and 25 - 8 + 1 = 18 is passed to
                  // scrollToConnection.
                  this.scrollStart = Math.max(0, index - this.visibleRows);
                  this.rebuildItems();
                  this.scrollToConnection(index - this.scrollStart + 1);
                  this.progress.finishStep();
                  Display.getDisplay(Talnolor.midlet).setCurrent(this);
               }
            }
         }
      }

   }
}

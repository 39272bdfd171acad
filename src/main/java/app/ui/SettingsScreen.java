/*
 * Shows the application's settings as a list of form rows and opens an editor for each one. OK on
 * a row opens a sub-list, a dialog or another screen, and commandAction handles both the row
 * choice and the later selection in that sub-list. Choices are kept in RecordCache stores, and
 * refreshSettings rebuilds the rows' sub-labels from them each time the screen is shown. Language
 * downloads and update checks first set pendingAction and create progressScreen, and run then does
 * the network work with abort checks between steps. handleConfirm and onResult take answers from
 * confirmation dialogs and the station picker.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class SettingsScreen extends ItemListScreen
  implements ConfirmListener, ResultHandler, Runnable, CommandListener
{
  /**
   * Language codes in the order they appear in the comma-separated LANGS config value; the
   * language list is built in this order and searched in it again when a name is picked.
   */
  private Vector languages = new Vector();
  private final FormItem languageSetting = new FormItem(Localizer.getText("CNF_LANG"));
  private final FormItem timezoneSetting = new FormItem(Localizer.getText("CNF_TIMEZONE"));
  private final FormItem mapSetting = new FormItem(Localizer.getText("CNF_MAP"));
  private final FormItem awSetting = new FormItem(Localizer.getText("CNF_AW_ONOFF"));
  private final FormItem updateSetting = new FormItem(Localizer.getText("CNF_UPDATE"));
  private final FormItem tileStoreSetting = new FormItem(Localizer.getText("CNF_TILESTORE"));
  private final FormItem resetSetting = new FormItem(Localizer.getText("CNF_RESET"));
  private final FormItem gpsSetting = new FormItem(Localizer.getText("CNF_GPS"));
  private final FormItem homeSetting = new FormItem(Localizer.getText("CNF_HOMELOC"));
  private final FormItem downloadSetting = new FormItem(Localizer.getText("CNF_DOWNLOAD"));
  private final FormItem fontSetting = new FormItem(Localizer.getText("CNF_FONT"));
  private final FormItem fullscreenSetting = new FormItem(Localizer.getText("CNF_FSCR"));
  /**
   * These lists are placeholders; each one is replaced by a new List every time its row is opened,
   * so a selection is matched by comparing the event's screen against the current field.
   */
  private List languageList = new List("", List.IMPLICIT);
  private List mapList = new List("", List.IMPLICIT);
  private List fontList = new List("", List.IMPLICIT);
  private Displayable parentScreen;
  // 3 = language download, otherwise update check (see run())
  private int pendingAction = 0;
  /**
   * Set together with pendingAction 3, just before the progress screen is shown, so run knows
   * which LANG_URL_ key to read.
   */
  private String selectedLanguage;
  private WaitScreen progressScreen;
  /**
   * Stays null until the tile store row is first opened; comparing a screen against null in
   * commandAction simply fails to match.
   */
  private List tileStoreList = null;

  public SettingsScreen(Displayable parentScreen)
  {
    this.parentScreen = parentScreen;
    // For example, a LANGS value of "de,en" gives the codes "de" and "en".
    String[] languageCodes = TextUtils.splitOn((String)Talnolor.config.get("LANGS"), ",");
    for (int i = 0; i < languageCodes.length; i++)
      this.languages.addElement(languageCodes[i]);
    addCommand(ItemListScreen.okCommand);
    addCommand(super.backCommand);
    setCommandListener(this);
    // Rows are collected in a Vector because the update row is optional; the Vector is then copied
    // into an array of exactly that size for setItems.
    Vector rows = new Vector();
    this.languageSetting.setSubLabel(Localizer.getText("CNF_LANG_CURRENT"));
    rows.addElement(this.languageSetting);
    rows.addElement(this.fontSetting);
    rows.addElement(this.fullscreenSetting);
    // The update row is shown only when the config has an UPDATE_JAD entry, so row positions
    // differ between builds with and without it.
    if (Talnolor.config.containsKey("UPDATE_JAD"))
    {
      this.updateSetting.setSubLabel(Localizer.getText("CNF_UPDATE_HELP"));
      rows.addElement(this.updateSetting);
    }
    rows.addElement(this.homeSetting);
    rows.addElement(this.downloadSetting);
    this.gpsSetting.setSubLabel(Localizer.getText("CNF_GPS_HELP"));
    rows.addElement(this.gpsSetting);
    this.timezoneSetting.setSubLabel(Localizer.getText("CNF_TIMEZONE_HELP"));
    rows.addElement(this.timezoneSetting);
    this.tileStoreSetting.setSubLabel(Localizer.getText("CNF_TILESTORE_HELP"));
    rows.addElement(this.tileStoreSetting);
    this.awSetting.setSubLabel(Localizer.getText("CNF_AW_ON"));
    rows.addElement(this.awSetting);
    this.resetSetting.setSubLabel(Localizer.getText("CNF_RESET_HELP"));
    rows.addElement(this.resetSetting);
    FormItem[] items = new FormItem[rows.size()];
    rows.copyInto(items);
    setItems(items);
    setHeaderItem(new FormItem(new SymbolImage(Talnolor.logoImage), Localizer.getText("CNF_CAP")));
    // Fills every sub-label once before the screen is first shown.
    refreshSettings();
  }

  public final void commandAction(Command command, Displayable screen)
  {
    if ((command == List.SELECT_COMMAND) && (screen == this.languageList))
    {
      // The list shows display names only, so the chosen name is mapped back to its code by
      // comparing it with each LANG_NAME_<code> config value; the first match wins, and if none
      // matches the list stays on screen.
      String languageName = this.languageList.getString(this.languageList.getSelectedIndex());
      Enumeration languageCodes = this.languages.elements();
      while (languageCodes.hasMoreElements())
      {
        String languageCode = (String)languageCodes.nextElement();
        if (languageName.equals(Talnolor.config.get("LANG_NAME_" + languageCode)))
        {
          // The wait screen is handed this object twice; when run is called, pendingAction 3 makes
          // it take the language download branch.
          this.pendingAction = 3;
          this.selectedLanguage = languageCode;
          this.progressScreen = new WaitScreen(Localizer.getText("CNF_ASK_INET_LNG"), this, this);
          Display.getDisplay(Talnolor.midlet).setCurrent(this.progressScreen);
          return;
        }
      }
    }
    else if ((command == List.SELECT_COMMAND) && (screen == this.mapList))
    {
      this.mapList.getSelectedIndex();
      refreshSettings();
      Display.getDisplay(Talnolor.midlet).setCurrent(this);
    }
    else if ((command == List.SELECT_COMMAND) && (screen == this.fontList))
    {
      // After a font change the main menu is rebuilt instead of returning here.
      FormItem.setFontSize(this.fontList.getSelectedIndex());
      Talnolor.showScreen(new MainMenu());
    }
    else if ((command == List.SELECT_COMMAND) && (screen == this.tileStoreList))
    {
      try
      {
        RecordCache tileStore = RecordCache.getStore("tilecachesize");
        byte[] sizeIndex = new byte[1];
        // The selected index (0 small, 1 medium, 2 large) is stored as a single byte and read back
        // by the tile store row to preselect the list.
        sizeIndex[0] = ((byte) this.tileStoreList.getSelectedIndex());
        tileStore.put("tilecachesize", sizeIndex);
        // Deleting the tile stores is in the same try as the write, so if storing the size fails
        // the existing tiles are kept; any exception is ignored and the settings screen is shown
        // again.
        MapView.deleteTileStores();
      }
      catch (Exception e)
      {
      }
      Display.getDisplay(Talnolor.midlet).setCurrent(this);
    }
    else if (command == super.backCommand)
    {
      // Back on this screen goes to the screen that opened it; Back on any sub-list goes back
      // here.
      if (screen == this)
      {
        Display.getDisplay(Talnolor.midlet).setCurrent(this.parentScreen);
      }
      else
      {
        Display.getDisplay(Talnolor.midlet).setCurrent(this);
      }
    }
    else if (command == ItemListScreen.okCommand)
    {
      FormItem selected = getSelectedItem();
      if (selected == this.languageSetting)
      {
        this.languageList = new List(Localizer.getText("CNF_LANG"), List.IMPLICIT);
        this.languageList.addCommand(super.backCommand);
        Enumeration languageCodes = this.languages.elements();
        while (languageCodes.hasMoreElements())
        {
          String languageCode = (String)languageCodes.nextElement();
          // Each entry's text is the LANG_NAME_<code> config value, which the selection handler
          // later compares against.
          this.languageList.append((String)Talnolor.config.get("LANG_NAME_" + languageCode), null);
        }
        this.languageList.setCommandListener(this);
        Display.getDisplay(Talnolor.midlet).setCurrent(this.languageList);
      }
      else if (selected == this.timezoneSetting)
      {
        Talnolor.showScreen(new DateTimeForm(this));
      }
      else if (selected == this.mapSetting)
      {
        this.mapList = new List(Localizer.getText("CNF_MAP"), List.IMPLICIT);
        this.mapList.addCommand(super.backCommand);
        this.mapList.append(Localizer.getText("CNF_SMALL"), null);
        this.mapList.append(Localizer.getText("CNF_MEDIUM"), null);
        this.mapList.append(Localizer.getText("CNF_LARGE"), null);
        this.mapList.setCommandListener(this);
        this.mapList.setSelectedIndex(1, true);
        Display.getDisplay(Talnolor.midlet).setCurrent(this.mapList);
      }
      else if (selected == this.homeSetting)
      {
        // The 2 passed here comes back as the code in onResult, which then returns to this screen.
        Display.getDisplay(Talnolor.midlet).setCurrent(new StationListScreen(this, this, 2, getHomeLocation()));
      }
      else if (selected == this.fontSetting)
      {
        this.fontList = new List(Localizer.getText("CNF_FONT"), List.IMPLICIT);
        this.fontList.addCommand(super.backCommand);
        this.fontList.append(Localizer.getText("FONT0"), null);
        this.fontList.append(Localizer.getText("FONT1"), null);
        this.fontList.append(Localizer.getText("FONT2"), null);
        this.fontList.setCommandListener(this);
        // The current font size index preselects the matching FONTn entry.
        this.fontList.setSelectedIndex(FormItem.getFontSize(), true);
        Display.getDisplay(Talnolor.midlet).setCurrent(this.fontList);
      }
      else if (selected == this.resetSetting)
      {
        // Code 1 tells handleConfirm to do the full reset.
        Display.getDisplay(Talnolor.midlet).setCurrent(new ConfirmDialog(this, Localizer.getText("CNF_ASK_RESET"), 1));
      }
      else if (selected == this.updateSetting)
      {
        // Any value other than 3 makes run perform the update check.
        this.pendingAction = 2;
        this.progressScreen = new WaitScreen(Localizer.getText("CNF_ASK_INET_UPD"), this, this);
        Display.getDisplay(Talnolor.midlet).setCurrent(this.progressScreen);
      }
      else if (selected == this.awSetting)
      {
        // Stores the opposite of the current state, so each OK toggles the setting between "1" and
        // "0".
        int askValue = WaitScreen.isAskEnabled() ? 0 : 1;
        RecordCache askStore = RecordCache.getStore("ask");
        askStore.putString("ask", askValue != 0 ? "1" : "0");
        refreshSettings();
      }
      else if (selected == this.fullscreenSetting)
      {
        setFullScreen(!isFullScreen());
        // isFullScreen() is read after the toggle, so Talnolor receives the new state.
        Talnolor.setMode(isFullScreen());
        refreshSettings();
      }
      else if (selected == this.gpsSetting)
      {
        Display.getDisplay(Talnolor.midlet).setCurrent(new GpsLookupTask(this, null, 0, false));
      }
      else if (selected == this.downloadSetting)
      {
        // Code 4 tells handleConfirm to reset the statistics; the message lists the last reset
        // date, the download size, the update size and their sum, each passed through formatSize.
        Display.getDisplay(Talnolor.midlet).setCurrent(new ConfirmDialog(this, Localizer.getText("CAP_STATISTIK"), Localizer.getText("CNF_DOWNLOAD_TEXT1") + " " + getDownloadDate() + " " + Localizer.getText("CNF_DOWNLOAD_TEXT2") + " " + formatSize(getDownloadSize()) + " " + Localizer.getText("CNF_DOWNLOAD_TEXT3") + " " + formatSize(getUpdateSize()) + " " + Localizer.getText("CNF_DOWNLOAD_TEXT4") + " " + formatSize(getDownloadSize() + getUpdateSize()) + " " + Localizer.getText("CNF_DOWNLOAD_TEXT5"), 4));
      }
      else if (selected == this.tileStoreSetting)
      {
        byte tileSize = 0;
        try
        {
          RecordCache tileStore = RecordCache.getStore("tilecachesize");
          // Any exception while reading the stored byte, including from a null array, leaves the
          // preselection at index 0.
          byte[] stored = tileStore.getBytes("tilecachesize");
          if (stored.length > 0)
            tileSize = stored[0];
        }
        catch (Exception e)
        {
          tileSize = 0;
        }
        this.tileStoreList = new List(Localizer.getText("CNF_TILESTORE"), List.IMPLICIT, new String[] { Localizer.getText("CNF_SMALL"), Localizer.getText("CNF_MEDIUM"), Localizer.getText("CNF_LARGE") }, null);
        this.tileStoreList.addCommand(super.backCommand);
        this.tileStoreList.setCommandListener(this);
        this.tileStoreList.setSelectedIndex(tileSize, true);
        Display.getDisplay(Talnolor.midlet).setCurrent(this.tileStoreList);
      }
    }
  }

  /**
   * Codes 1 and 2 leave this screen for good and return early; a declined dialog, code 4 or any
   * other code ends by showing this screen again.
   */
  public final void handleConfirm(boolean confirmed, int code)
  {
    if ((confirmed) && (code == 1))
    {
      // Session, relation cache and all record stores are cleared before the splash screen is
      // shown.
      Talnolor.clearSession();
      RelationList.dropCache();
      RecordCache.deleteAllStores();
      Display.getDisplay(Talnolor.midlet).setCurrent(new SplashCanvas());
      return;
    }
    else if ((confirmed) && (code == 2))
    {
      try
      {
        String updateUrl = Localizer.replaceLangTokens((String)Talnolor.config.get("UPDATE_URL"));
        // If the platform cannot open the update URL, the error is ignored and the application
        // still clears the session and exits.
        Talnolor.midlet.platformRequest(updateUrl);
      }
      catch (ConnectionNotFoundException e)
      {
      }
      Talnolor.clearSession();
      Talnolor.midlet.exit();
      return;
    }
    else if ((confirmed) && (code == 4))
    {
      RecordCache downloadStore = RecordCache.getStore("DownloadInfo");
      // Confirming sets both counters to zero and records the current time as the new starting
      // date.
      downloadStore.putString("size", "0");
      downloadStore.putString("upsize", "0");
      storeDownloadDate(new CalendarTime());
    }
    Display.getDisplay(Talnolor.midlet).setCurrent(this);
  }

  /**
   * Needs progressScreen to be set first; both commandAction paths that change pendingAction
   * create it before showing it.
   */
  public final void run()
  {
    if (this.pendingAction == 3)
    {
      String languageUrl = (String)Talnolor.config.get("LANG_URL_" + this.selectedLanguage);
      // The language branch registers four steps and moves through steps 1 to 3 and then
      // finishStep; abort is checked after each step so a cancelled download shows nothing
      // further.
      this.progressScreen.addStep(4);
      this.progressScreen.updateStep(1);
      byte[] localeData = null;
      try
      {
        localeData = Downloader.download(languageUrl, this.progressScreen);
      }
      catch (NetworkException e)
      {
        // When isAborted() returns true, the task stops without showing anything
        // further.
        if (this.progressScreen.isAborted())
          return;
        // A network error in the language branch offers a way back to the parent screen, while the
        // update branch below returns to this screen.
        Talnolor.showScreen(e.createErrorAlert(this.parentScreen));
        return;
      }
      this.progressScreen.updateStep(2);
      if (this.progressScreen.isAborted())
        return;
      // The session is cleared before the new locale data is stored, and the abort check that
      // follows can still stop the task between the two.
      Talnolor.clearSession();
      if (this.progressScreen.isAborted())
        return;
      this.progressScreen.updateStep(3);
      try
      {
        Localizer.storeLocale(localeData);
      }
      catch (RuntimeException e)
      {
        if (this.progressScreen.isAborted())
          return;
        // A failure while storing the locale shows an error alert, then the splash screen.
        Display.getDisplay(Talnolor.midlet).setCurrent(new Alert(Localizer.getText("CAP_ERROR"), Localizer.getText("LV_ERR_OUTPUTEMPTY"), null, AlertType.ERROR), new SplashCanvas());
        return;
      }
      this.progressScreen.finishStep();
      Display.getDisplay(Talnolor.midlet).setCurrent(new SplashCanvas());
    }
    else
    {
      // The update check registers three steps and only moves through steps 1 and 2 before
      // finishStep.
      this.progressScreen.addStep(3);
      this.progressScreen.updateStep(1);
      String version;
      try
      {
        version = Talnolor.checkUpdate(this.progressScreen);
      }
      catch (NetworkException e)
      {
        if (this.progressScreen.isAborted())
          return;
        Talnolor.showScreen(e.createErrorAlert(this));
        return;
      }
      this.progressScreen.updateStep(2);
      if (this.progressScreen.isAborted())
        return;
      this.progressScreen.finishStep();
      Alert alert;
      // A null or empty version counts as "no version found"; a version equal to the running one
      // gives an info alert; anything else asks whether to update, answered through handleConfirm
      // with code 2.
      if ((version == null) || (version.equals("")))
      {
        alert = new Alert(Localizer.getText("CAP_ERROR"), Localizer.getText("UPD_NOVERSION"), null, null);
        // The alert stays until the user dismisses it.
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(Talnolor.midlet).setCurrent(alert, this);
      }
      else if (version.equals(Talnolor.getVersion()))
      {
        alert = new Alert(Localizer.getText("CAP_INFO"), Localizer.getText("UPD_OKVERSION") + " (" + version + ")", null, null);
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(Talnolor.midlet).setCurrent(alert, this);
      }
      else
      {
        Display.getDisplay(Talnolor.midlet).setCurrent(new ConfirmDialog(this, Localizer.getText("UPD_ASK_UPDATE") + " (" + Talnolor.getVersion() + "->" + Talnolor.getUpdateVersion() + ")", 2));
      }
    }
  }

  /**
   * Returns null when no home is stored, when the stored name no longer matches a station, or when
   * the lookup throws. In the no-match case the stored name is replaced by "-", which later calls
   * pass to findStation.
   */
  public static LocationFilter getHomeLocation()
  {
    LocationFilter home = null;
    RecordCache homeStore = RecordCache.getStore("HomeInfo");
    String homeName;
    if ((homeName = homeStore.getString("home")) != null)
      try
      {
        home = StationListScreen.findStation(homeName);
        if (home == null)
          homeStore.putString("home", "-");
      }
      catch (Exception e)
      {
      }
    return home;
  }

  /**
   * Stores the date and the clock time joined by one space, as shown in the download statistics
   * dialog.
   */
  public static void storeDownloadDate(CalendarTime time)
  {
    RecordCache downloadStore = RecordCache.getStore("DownloadInfo");
    downloadStore.putString("date", Localizer.formatDate(time) + " " + Localizer.formatClock(time));
  }

  /**
   * A missing entry counts as 0; a value that is not a number makes parseInt throw
   * NumberFormatException to the caller.
   */
  private static int getDownloadSize()
  {
    RecordCache downloadStore = RecordCache.getStore("DownloadInfo");
    String size = null;
    if ((size = downloadStore.getString("size")) != null)
      return Integer.parseInt(size);
    return 0;
  }

  private static int getUpdateSize()
  {
    RecordCache downloadStore = RecordCache.getStore("DownloadInfo");
    String size = null;
    if ((size = downloadStore.getString("upsize")) != null)
      return Integer.parseInt(size);
    return 0;
  }

  /**
   * Returns an empty string when no reset date has been stored yet.
   */
  public static String getDownloadDate()
  {
    RecordCache downloadStore = RecordCache.getStore("DownloadInfo");
    String date = null;
    if ((date = downloadStore.getString("date")) != null)
      return date;
    return "";
  }

  /**
   * Every sub-label is rebuilt from its current source, so changes made on other screens or by a
   * toggle appear the next time this runs.
   */
  private void refreshSettings()
  {
    this.awSetting.setSubLabel(Localizer.getText(WaitScreen.isAskEnabled() ? "CNF_AW_ON" : "CNF_AW_OFF"));
    this.fullscreenSetting.setSubLabel(Localizer.getText(isFullScreen() ? "CNF_AW_ON" : "CNF_AW_OFF"));
    Localizer.getText("CNF_SMALL");
    this.mapSetting.setSubLabel(Localizer.getText("CNF_MEDIUM"));
    this.fontSetting.setSubLabel(Localizer.getText("FONT" + FormItem.getFontSize()));
    // getHomeLocation is called twice here, and each call reads the store and searches the
    // stations again.
    if (getHomeLocation() == null)
      this.homeSetting.setSubLabel("-");
    else
      this.homeSetting.setSubLabel(getHomeLocation().getLabel());
    // Shows the combined total of the download and update counters.
    this.downloadSetting.setSubLabel(formatSize(getDownloadSize() + getUpdateSize()));
    repaint();
  }

  /**
   * The home row stores the location's label only if findStation can find it by that label;
   * otherwise "-" is stored, which getHomeLocation reads back as no home.
   */
  public final void onResult(LocationFilter location, int code)
  {
    RecordCache homeStore = RecordCache.getStore("HomeInfo");
    if (StationListScreen.findStation(location.getLabel()) == null)
      homeStore.putString("home", "-");
    else
      homeStore.putString("home", location.getLabel());
    if (code == 2)
      Display.getDisplay(Talnolor.midlet).setCurrent(this);
  }

  /**
   * Refreshing here makes the rows show any changes made while another screen was current.
   */
  public final void showNotify()
  {
    super.showNotify();
    refreshSettings();
  }

  /**
   * Gives one decimal digit, truncated, in units of 1048576 or 1024. For example, 1572864 is 1
   * with remainder 524288, and 524288*10/1048576 = 5, giving "1.5 MByte". Exactly 1048576 fails
   * the strict test and becomes "1024.0 KByte", and 1024 or less stays in bytes.
   */
  private static String formatSize(int bytes)
  {
    if (bytes > 1048576)
      return bytes / 1048576 + "." + bytes % 1048576 * 10 / 1048576 + " MByte";
    if (bytes > 1024)
      return bytes / 1024 + "." + bytes % 1024 * 10 / 1024 + " KByte";
    return bytes + " Byte";
  }
}

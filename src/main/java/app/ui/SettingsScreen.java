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
import javax.microedition.midlet.MIDlet;

/**
 * Settings menu. Sub-lists, dialogs and background tasks all report back to this one instance,
 * which acts as command, confirm, result and Runnable handler.
 */
public final class SettingsScreen extends ItemListScreen
  implements ConfirmListener, ResultHandler, Runnable, CommandListener
{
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
  private List languageList = new List("", 3);
  private List mapList = new List("", 3);
  private List fontList = new List("", 3);
  private Displayable parentScreen;
  // 3 = language download, otherwise update check (see run())
  private int pendingAction = 0;
  private String selectedLanguage;
  private WaitScreen progressScreen;
  private List tileStoreList = null;

  public SettingsScreen(Displayable paramDisplayable)
  {
    this.parentScreen = paramDisplayable;
    // LANGS is a comma-separated list of language codes; each code keys LANG_NAME_<code> and
    // LANG_URL_<code> in the config.
    String[] arrayOfString = TextUtils.splitOn((String)Talnolor.config.get("LANGS"), ",");
    for (int i = 0; i < arrayOfString.length; i++)
      this.languages.addElement(arrayOfString[i]);
    addCommand(ItemListScreen.okCommand);
    addCommand(super.backCommand);
    setCommandListener(this);
    Vector localVector = new Vector();
    this.languageSetting.setSubLabel(Localizer.getText("CNF_LANG_CURRENT"));
    localVector.addElement(this.languageSetting);
    localVector.addElement(this.fontSetting);
    localVector.addElement(this.fullscreenSetting);
    // The update entry appears only when the config has UPDATE_JAD.
    if (Talnolor.config.containsKey("UPDATE_JAD"))
    {
      this.updateSetting.setSubLabel(Localizer.getText("CNF_UPDATE_HELP"));
      localVector.addElement(this.updateSetting);
    }
    localVector.addElement(this.homeSetting);
    localVector.addElement(this.downloadSetting);
    this.gpsSetting.setSubLabel(Localizer.getText("CNF_GPS_HELP"));
    localVector.addElement(this.gpsSetting);
    this.timezoneSetting.setSubLabel(Localizer.getText("CNF_TIMEZONE_HELP"));
    localVector.addElement(this.timezoneSetting);
    this.tileStoreSetting.setSubLabel(Localizer.getText("CNF_TILESTORE_HELP"));
    localVector.addElement(this.tileStoreSetting);
    this.awSetting.setSubLabel(Localizer.getText("CNF_AW_ON"));
    localVector.addElement(this.awSetting);
    this.resetSetting.setSubLabel(Localizer.getText("CNF_RESET_HELP"));
    localVector.addElement(this.resetSetting);
    FormItem[] arrayOfFormItem = new FormItem[localVector.size()];
    localVector.copyInto(arrayOfFormItem);
    setItems(arrayOfFormItem);
    setHeaderItem(new FormItem(new SymbolImage(Talnolor.logoImage), Localizer.getText("CNF_CAP")));
    refreshSettings();
  }

  public final void commandAction(Command paramCommand, Displayable paramDisplayable)
  {
    if ((paramCommand == List.SELECT_COMMAND) && (paramDisplayable == this.languageList))
    {
      String str1 = this.languageList.getString(this.languageList.getSelectedIndex());
      Enumeration localEnumeration = this.languages.elements();
      while (localEnumeration.hasMoreElements())
      {
        String str2 = (String)localEnumeration.nextElement();
        // The list shows display names, so the code is recovered by matching the name against
        // LANG_NAME_<code>. The first match wins. With no match, nothing happens and the list
        // stays shown.
        if (str1.equals(Talnolor.config.get(new StringBuffer().append("LANG_NAME_").append(str2).toString())))
        {
          this.pendingAction = 3;
          this.selectedLanguage = str2;
          // This instance is handed over as the Runnable, so the download itself happens in run()
          // with pendingAction 3.
          this.progressScreen = new WaitScreen(Localizer.getText("CNF_ASK_INET_LNG"), this, this);
          Display.getDisplay(Talnolor.midlet).setCurrent(this.progressScreen);
          return;
        }
      }
    }
    else if ((paramCommand == List.SELECT_COMMAND) && (paramDisplayable == this.mapList))
    {
      this.mapList.getSelectedIndex();
      refreshSettings();
      Display.getDisplay(Talnolor.midlet).setCurrent(this);
    }
    else if ((paramCommand == List.SELECT_COMMAND) && (paramDisplayable == this.fontList))
    {
      FormItem.setFontSize(this.fontList.getSelectedIndex());
      // A fresh main menu is shown instead of returning here, so the new font size applies to
      // newly built screens.
      Talnolor.showScreen(new MainMenu());
    }
    else if ((paramCommand == List.SELECT_COMMAND) && (paramDisplayable == this.tileStoreList))
    {
      try
      {
        RecordCache localInfoStore = RecordCache.getStore("tilecachesize");
        byte[] arrayOfByte = new byte[1];
        // The list index 0..2 (small, medium, large) is stored as a single byte. The map cache is
        // then cleared so the new size takes effect.
        arrayOfByte[0] = ((byte) this.tileStoreList.getSelectedIndex());
        localInfoStore.put("tilecachesize", arrayOfByte);
        MapView.rebuildSoftKeys();
      }
      catch (Exception localException)
      {
      }
      // Store errors are ignored; the settings screen is shown again either way.
      Display.getDisplay(Talnolor.midlet).setCurrent(this);
    }
    else if (paramCommand == super.backCommand)
    {
      // Back on this screen leaves settings. Back on any sub-list returns here.
      if (paramDisplayable == this)
      {
        Display.getDisplay(Talnolor.midlet).setCurrent(this.parentScreen);
      }
      else
      {
        Display.getDisplay(Talnolor.midlet).setCurrent(this);
      }
    }
    else if (paramCommand == ItemListScreen.okCommand)
    {
      FormItem localFormItem = getSelectedItem();
      if (localFormItem == this.languageSetting)
      {
        this.languageList = new List(Localizer.getText("CNF_LANG"), 3);
        this.languageList.addCommand(super.backCommand);
        Enumeration localEnumeration2 = this.languages.elements();
        while (localEnumeration2.hasMoreElements())
        {
          String str3 = (String)localEnumeration2.nextElement();
          this.languageList.append((String)Talnolor.config.get(new StringBuffer().append("LANG_NAME_").append(str3).toString()), null);
        }
        this.languageList.setCommandListener(this);
        Display.getDisplay(Talnolor.midlet).setCurrent(this.languageList);
      }
      else if (localFormItem == this.timezoneSetting)
      {
        DateTimeForm localDateTimeForm = new DateTimeForm(this);
        Talnolor.showScreen(localDateTimeForm);
      }
      else if (localFormItem == this.mapSetting)
      {
        this.mapList = new List(Localizer.getText("CNF_MAP"), 3);
        this.mapList.addCommand(super.backCommand);
        this.mapList.append(Localizer.getText("CNF_SMALL"), null);
        this.mapList.append(Localizer.getText("CNF_MEDIUM"), null);
        this.mapList.append(Localizer.getText("CNF_LARGE"), null);
        this.mapList.setCommandListener(this);
        this.mapList.setSelectedIndex(1, true);
        Display.getDisplay(Talnolor.midlet).setCurrent(this.mapList);
      }
      else if (localFormItem == this.homeSetting)
      {
        Display.getDisplay(Talnolor.midlet).setCurrent(new StationListScreen(this, this, 2, getHomeLocation()));
      }
      else if (localFormItem == this.fontSetting)
      {
        this.fontList = new List(Localizer.getText("CNF_FONT"), 3);
        this.fontList.addCommand(super.backCommand);
        this.fontList.append(Localizer.getText("FONT0"), null);
        this.fontList.append(Localizer.getText("FONT1"), null);
        this.fontList.append(Localizer.getText("FONT2"), null);
        this.fontList.setCommandListener(this);
        this.fontList.setSelectedIndex(FormItem.getFontSize(), true);
        Display.getDisplay(Talnolor.midlet).setCurrent(this.fontList);
      }
      else if (localFormItem == this.resetSetting)
      {
        // Code 1 marks the reset dialog in handleConfirm.
        Display.getDisplay(Talnolor.midlet).setCurrent(new ConfirmDialog(this, Localizer.getText("CNF_ASK_RESET"), 1));
      }
      else if (localFormItem == this.updateSetting)
      {
        // Code 2 selects the update check in run().
        this.pendingAction = 2;
        this.progressScreen = new WaitScreen(Localizer.getText("CNF_ASK_INET_UPD"), this, this);
        Display.getDisplay(Talnolor.midlet).setCurrent(this.progressScreen);
      }
      else if (localFormItem == this.awSetting)
      {
        // Inverts the current setting: when asking is enabled, "0" is stored, otherwise "1".
        int i = WaitScreen.isAskEnabled() ? 0 : 1;
        RecordCache localInfoStore2 = RecordCache.getStore("ask");
        localInfoStore2.putString("ask", i != 0 ? "1" : "0");
        refreshSettings();
      }
      else if (localFormItem == this.fullscreenSetting)
      {
        setFullScreen(!isFullScreen());
        // isFullScreen() is read after the toggle, so Talnolor receives the new state.
        Talnolor.setMode(isFullScreen());
        refreshSettings();
      }
      else if (localFormItem == this.gpsSetting)
      {
        Display.getDisplay(Talnolor.midlet).setCurrent(new GpsLookupTask(this, null, 0, false));
      }
      else if (localFormItem == this.downloadSetting)
      {
        // Code 4 marks the download-statistics dialog. Confirming it resets the counters in
        // handleConfirm.
        Display.getDisplay(Talnolor.midlet).setCurrent(new ConfirmDialog(this, Localizer.getText("CAP_STATISTIK"), new StringBuffer().append(Localizer.getText("CNF_DOWNLOAD_TEXT1")).append(" ").append(getDownloadDate()).append(" ").append(Localizer.getText("CNF_DOWNLOAD_TEXT2")).append(" ").append(formatSize(getDownloadSize())).append(" ").append(Localizer.getText("CNF_DOWNLOAD_TEXT3")).append(" ").append(formatSize(getUpdateSize())).append(" ").append(Localizer.getText("CNF_DOWNLOAD_TEXT4")).append(" ").append(formatSize(getDownloadSize() + getUpdateSize())).append(" ").append(Localizer.getText("CNF_DOWNLOAD_TEXT5")).toString(), 4));
      }
      else if (localFormItem == this.tileStoreSetting)
      {
        // Defaults to index 0 (small) when nothing is stored, the value is empty, or reading
        // fails.
        byte b = 0;
        try
        {
          RecordCache localInfoStore3 = RecordCache.getStore("tilecachesize");
          byte[] arrayOfByte = localInfoStore3.getBytes("tilecachesize");
          if (arrayOfByte.length > 0)
            b = arrayOfByte[0];
        }
        catch (Exception localException)
        {
          b = 0;
        }
        this.tileStoreList = new List(Localizer.getText("CNF_TILESTORE"), 3, new String[] { Localizer.getText("CNF_SMALL"), Localizer.getText("CNF_MEDIUM"), Localizer.getText("CNF_LARGE") }, null);
        this.tileStoreList.addCommand(super.backCommand);
        this.tileStoreList.setCommandListener(this);
        this.tileStoreList.setSelectedIndex(b, true);
        Display.getDisplay(Talnolor.midlet).setCurrent(this.tileStoreList);
      }
    }
  }

  public final void handleConfirm(boolean paramBoolean, int paramInt)
  {
    // Codes: 1 = reset, 2 = install update, 4 = reset download counters. A declined dialog or any
    // other code just returns to this screen.
    if ((paramBoolean) && (paramInt == 1))
    {
      Talnolor.clearSession();
      RelationList.openOverlay();
      // The session is cleared before all stores are deleted. The splash screen then starts over
      // with empty storage.
      RecordCache.deleteAllStores();
      Display.getDisplay(Talnolor.midlet).setCurrent(new SplashCanvas());
      return;
    }
    else if ((paramBoolean) && (paramInt == 2))
    {
      try
      {
        String str = Localizer.replaceLangTokens((String)Talnolor.config.get("UPDATE_URL"));
        ((MIDlet)Talnolor.midlet).platformRequest(str);
      }
      catch (ConnectionNotFoundException localConnectionNotFoundException)
      {
      }
      // The app exits even when the request fails. Under MIDP, some platforms only act on a
      // platformRequest after the MIDlet exits.
      Talnolor.clearSession();
      Talnolor.midlet.exit();
      return;
    }
    else if ((paramBoolean) && (paramInt == 4))
    {
      RecordCache localInfoStore1 = RecordCache.getStore("DownloadInfo");
      // Both counters are stored as decimal strings, which getDownloadSize and getUpdateSize parse
      // back.
      localInfoStore1.putString("size", "0");
      localInfoStore1.putString("upsize", "0");
      storeDownloadDate(new CalendarTime());
    }
    Display.getDisplay(Talnolor.midlet).setCurrent(this);
  }

  public final void run()
  {
    if (this.pendingAction == 3)
    {
      String str = (String)Talnolor.config.get(new StringBuffer().append("LANG_URL_").append(this.selectedLanguage).toString());
      // The language path has 4 steps: download, clear session, store locale, finish.
      this.progressScreen.addStep(4);
      this.progressScreen.updateStep(1);
      byte[] arrayOfByte = null;
      try
      {
        arrayOfByte = Downloader.download(str, this.progressScreen);
      }
      catch (NetworkException localNetworkException1)
      {
        // When applyFullScreenMode() returns true, the task stops without showing anything
        // further.
        if (this.progressScreen.applyFullScreenMode())
          return;
        // A download error returns to the screen that opened settings, not to settings itself.
        Talnolor.showScreen(localNetworkException1.createErrorAlert(this.parentScreen));
        return;
      }
      this.progressScreen.updateStep(2);
      if (this.progressScreen.applyFullScreenMode())
        return;
      // The session is cleared before the new locale is stored.
      Talnolor.clearSession();
      if (this.progressScreen.applyFullScreenMode())
        return;
      this.progressScreen.updateStep(3);
      try
      {
        Localizer.storeLocale(arrayOfByte);
      }
      catch (RuntimeException localRuntimeException)
      {
        if (this.progressScreen.applyFullScreenMode())
          return;
        // If storing the locale fails, an error is shown and the app still restarts through the
        // splash screen.
        Display.getDisplay(Talnolor.midlet).setCurrent(new Alert(Localizer.getText("CAP_ERROR"), Localizer.getText("LV_ERR_OUTPUTEMPTY"), null, AlertType.ERROR), new SplashCanvas());
        return;
      }
      this.progressScreen.rebuildSoftKeys();
      Display.getDisplay(Talnolor.midlet).setCurrent(new SplashCanvas());
    }
    else
    {
      // The update check has 3 steps.
      this.progressScreen.addStep(3);
      this.progressScreen.updateStep(1);
      String str;
      try
      {
        str = Talnolor.checkUpdate(this.progressScreen);
      }
      catch (NetworkException localNetworkException2)
      {
        if (this.progressScreen.applyFullScreenMode())
          return;
        Talnolor.showScreen(localNetworkException2.createErrorAlert(this));
        return;
      }
      this.progressScreen.updateStep(2);
      if (this.progressScreen.applyFullScreenMode())
        return;
      this.progressScreen.rebuildSoftKeys();
      Alert localAlert;
      // A null or empty version counts as "no version found". A version equal to the running one
      // means the app is up to date. Anything else offers the update through confirm code 2.
      if ((str == null) || (str.equals("")))
      {
        localAlert = new Alert(Localizer.getText("CAP_ERROR"), Localizer.getText("UPD_NOVERSION"), null, null);
        // -2 is Alert.FOREVER: the alert stays until the user dismisses it.
        localAlert.setTimeout(-2);
        Display.getDisplay(Talnolor.midlet).setCurrent(localAlert, this);
      }
      else if (str.equals(Talnolor.getVersion()))
      {
        localAlert = new Alert(Localizer.getText("CAP_INFO"), new StringBuffer().append(Localizer.getText("UPD_OKVERSION")).append(" (").append(str).append(")").toString(), null, null);
        localAlert.setTimeout(-2);
        Display.getDisplay(Talnolor.midlet).setCurrent(localAlert, this);
      }
      else
      {
        Display.getDisplay(Talnolor.midlet).setCurrent(new ConfirmDialog(this, new StringBuffer().append(Localizer.getText("UPD_ASK_UPDATE")).append(" (").append(Talnolor.getVersion()).append("->").append(Talnolor.getUpdateVersion()).append(")").toString(), 2));
      }
    }
  }

  /**
   * Returns null when no home is stored, the stored name no longer resolves, or lookup throws. An
   * unresolved name is overwritten with "-".
   */
  public static LocationFilter getHomeLocation()
  {
    LocationFilter localObject = null;
    RecordCache localInfoStore = RecordCache.getStore("HomeInfo");
    String str;
    if ((str = localInfoStore.getString("home")) != null)
      try
      {
        localObject = StationListScreen.findStation(str);
        if (localObject == null)
          localInfoStore.putString("home", "-");
      }
      catch (Exception localException)
      {
      }
    return localObject;
  }

  public static void storeDownloadDate(CalendarTime paramPosition)
  {
    RecordCache localInfoStore = RecordCache.getStore("DownloadInfo");
    // Stored as "<date> <clock>", formatted by Localizer.
    localInfoStore.putString("date", new StringBuffer().append(Localizer.formatDate(paramPosition)).append(" ").append(Localizer.formatClock(paramPosition)).toString());
  }

  /**
   * A missing value counts as 0. A stored value must be a decimal integer, or parseInt throws.
   */
  private static int getDownloadSize()
  {
    RecordCache localInfoStore = RecordCache.getStore("DownloadInfo");
    String str = null;
    if ((str = localInfoStore.getString("size")) != null)
      return Integer.parseInt(str);
    return 0;
  }

  private static int getUpdateSize()
  {
    RecordCache localInfoStore = RecordCache.getStore("DownloadInfo");
    String str = null;
    if ((str = localInfoStore.getString("upsize")) != null)
      return Integer.parseInt(str);
    return 0;
  }

  /**
   * Returns "" when no date is stored.
   */
  public static String getDownloadDate()
  {
    RecordCache localInfoStore = RecordCache.getStore("DownloadInfo");
    String str = null;
    if ((str = localInfoStore.getString("date")) != null)
      return str;
    return "";
  }

  private void refreshSettings()
  {
    this.awSetting.setSubLabel(Localizer.getText(WaitScreen.isAskEnabled() ? "CNF_AW_ON" : "CNF_AW_OFF"));
    this.fullscreenSetting.setSubLabel(Localizer.getText(isFullScreen() ? "CNF_AW_ON" : "CNF_AW_OFF"));
    Localizer.getText("CNF_SMALL");
    String str = null;
    str = Localizer.getText("CNF_MEDIUM");
    this.mapSetting.setSubLabel(str);
    // Label key is "FONT" plus the size index, e.g. size 1 gives FONT1.
    this.fontSetting.setSubLabel(Localizer.getText(new StringBuffer().append("FONT").append(FormItem.getFontSize()).toString()));
    if (getHomeLocation() == null)
      this.homeSetting.setSubLabel("-");
    else
      this.homeSetting.setSubLabel(getHomeLocation().getLabel());
    // Shows the total of downloaded and update bytes.
    this.downloadSetting.setSubLabel(formatSize(getDownloadSize() + getUpdateSize()));
    repaint();
  }

  /**
   * Stores the label only if it resolves to a station; otherwise "-" is stored. Returns to this
   * screen only for code 2, the code this screen passes to StationListScreen.
   */
  public final void onResult(LocationFilter paramLocationInfo, int paramInt)
  {
    RecordCache localInfoStore = RecordCache.getStore("HomeInfo");
    if (StationListScreen.findStation(paramLocationInfo.getLabel()) == null)
      localInfoStore.putString("home", "-");
    else
      localInfoStore.putString("home", paramLocationInfo.getLabel());
    if (paramInt == 2)
      Display.getDisplay(Talnolor.midlet).setCurrent(this);
  }

  /**
   * Refreshes labels every time the screen is shown, so changes made on sub-screens become
   * visible.
   */
  public final void showNotify()
  {
    super.showNotify();
    refreshSettings();
  }

  /**
   * Thresholds are strict and keep one truncated decimal. Examples: 1536 gives "1.5 KByte", 1024
   * gives "1024 Byte", 1048576 gives "1024.0 KByte". Zero and negative values fall through to
   * plain bytes.
   */
  private static String formatSize(int paramInt)
  {
    if (paramInt > 1048576)
      return new StringBuffer().append(paramInt / 1048576).append(".").append(paramInt % 1048576 * 10 / 1048576).append(" MByte").toString();
    if (paramInt > 1024)
      return new StringBuffer().append(paramInt / 1024).append(".").append(paramInt % 1024 * 10 / 1024).append(" KByte").toString();
    return new StringBuffer().append(paramInt).append(" Byte").toString();
  }
}

/*
 * Builds the main menu list of nine entries, each with an icon cut from one image strip, a
 * localized label and help text. The OK command opens the screen for the selected entry and passes
 * this menu to it, and quit exits the MIDlet. As a ResultHandler, onResult takes a location filter
 * and checks which entry is still selected to choose the follow-up screen.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Das Hauptmenü bietet einen schnellen Zugriff auf die Haupt-Features.
 */
public final class MainMenu extends ItemListScreen implements ResultHandler, CommandListener {
    private final FormItem anabItem;
    private final FormItem configItem;
    private final FormItem crItem;
    private final FormItem homeItem;
    private final FormItem infoItem;
    private final FormItem localItem;
    private final FormItem newsItem;
    private final FormItem syncItem;
    final private Command quitCommand = new Command(Localizer.getText("CMD_QUIT"), Command.EXIT, 1);
    private final FormItem relItem;

    /**
     * Help text comes from the same key with "_HELP" appended; iconIndex picks a symbol from
     * iconsImage.
     */
    private static FormItem createMenuItem (String keyName, int iconIndex, Image iconsImage)
    {
	return new FormItem (new SymbolImage(iconsImage, iconIndex), Localizer.getText(keyName),
		Localizer.getText(keyName + "_HELP"));
    }
    
    public MainMenu() {
	super();
	// Removes the inherited commands so only OK and quit remain.
	clearCommands();
	addCommand(ItemListScreen.okCommand);
	addCommand(quitCommand);
	setCommandListener(this);
	Image iconsImage;
	try {
	    // A missing or unreadable image leaves iconsImage null, and the items are still built with
	    // it.
	    iconsImage = Image.createImage("/menu.png");
	} catch (Exception e) {
	    iconsImage = null;
	}
	crItem = createMenuItem ("CR_TITEL", 0, iconsImage);
	anabItem = createMenuItem ("ANAB_TITLE", 8, iconsImage);
	relItem = createMenuItem ("RL_REL", 1, iconsImage);
	localItem = createMenuItem ("REQ_LOCAL", 10, iconsImage);
	newsItem = createMenuItem ("NEWS_FEED_HM", 9, iconsImage);
	syncItem = createMenuItem ("REQ_SYNC", 3, iconsImage);
	configItem = createMenuItem ("REQ_CONF", 5, iconsImage);
	infoItem = createMenuItem ("REQ_INFO", 6, iconsImage);
	homeItem = createMenuItem ("REQ_HOME", 2, iconsImage);
	// The order of addElement calls is the order on screen; the icon indices are independent of
	// it.
	final Vector items = new Vector();

	items.addElement(crItem);
	items.addElement(anabItem);
	items.addElement(relItem);
	items.addElement(localItem);
	items.addElement(newsItem);
	items.addElement(syncItem);
	items.addElement(configItem);
	items.addElement(infoItem);
	items.addElement(homeItem);
	final FormItem formitems[] = new FormItem[items.size()];
	items.copyInto(formitems);
	setItems(formitems);
	// The header shows the logo and the title with no right-hand image.
	final FormItem headerItem = new FormItem (new SymbolImage (Talnolor.logoImage), Localizer.getText("REQ_TITLE"));
        setHeaderItem (headerItem);
	headerItem.setRightImage (null);
    }

    @Override
    public final void commandAction (final Command command, final Displayable d)
    {
	FormItem selectedItem;

	if (command == quitCommand) {
	    Talnolor.midlet.exit();
	    return;
	}

	// Any command other than OK, or OK with nothing selected, does nothing.
	if ((command != ItemListScreen.okCommand) || ((selectedItem = getSelectedItem()) == null))
	    return;

	if (selectedItem == syncItem) {
	    Display.getDisplay (Talnolor.midlet).setCurrent (new SyncMenu (this));
	    return;
	}
	
	if (selectedItem == crItem) {
	    Display.getDisplay (Talnolor.midlet).setCurrent (new ConnectionRequestScreen (this));
	    return;
	}
	if (selectedItem == relItem) {
	    Display.getDisplay (Talnolor.midlet).setCurrent (new RelationList (this));
	    return;
	}
	if (selectedItem == localItem) {
	    // The local and anab entries both open a StationListScreen with this menu as its first two
	    // arguments; the anab list also gets new int[] { 1 }.
	    Display.getDisplay (Talnolor.midlet).setCurrent (new StationListScreen (this, this, 0, null));
	    return;
	}
	if (selectedItem == configItem) {
	    Display.getDisplay (Talnolor.midlet).setCurrent (new SettingsScreen (this));
	    return;
	}
	// The home entry builds a ConnectionRequestScreen and shows it through routeHome,
	// not through setCurrent.
	if (selectedItem == homeItem) {
	    (new ConnectionRequestScreen (this)).routeHome();
	    return;
	}
	if (selectedItem == infoItem) {
	    // The about text joins the MIDlet-Name application property, the version and the localized
	    // about text, with a blank line before the last.
	    Display.getDisplay (Talnolor.midlet).setCurrent (new TextScreen (Localizer
		    .getText("REQ_INFO"), Talnolor.midlet.getAppProperty("MIDlet-Name") + " "
		    + Talnolor.getVersion() + "\n\n" + Localizer.getText("TALNOLOR_INFO_ABOUT"), this));
	    return;
	}
	if (selectedItem == newsItem) {
	    Display.getDisplay (Talnolor.midlet).setCurrent (new NewsFeedScreen (this));
	    return;
	}
	if (selectedItem == anabItem) {
	    Display.getDisplay (Talnolor.midlet).setCurrent (new StationListScreen (this, this, 0, null,
                                                                                       new int[] { 1 }));
	    return;
	}
    }

    @Override
    public final void onResult (final LocationFilter locationFilter, final int resultDirection)
    {
	// The flow depends on the entry selected when the result arrives, so the selection must not
	// change between opening a list and this call.
	if (getSelectedItem().equals(localItem)) {
	    final StationListScreen stationList = new StationListScreen(this, this, 0, locationFilter);
	    // The local flow wraps a fresh station list in a LocationMenu even for a null filter,
	    // while the anab flow shows nothing when the filter is null.
	    LocationMenu locationMenu = new LocationMenu(locationFilter, stationList, 1, stationList);
		Display.getDisplay (Talnolor.midlet).setCurrent (locationMenu);
	} else if (getSelectedItem().equals(anabItem)) {
	    if (locationFilter != null) {
		final StationListScreen stationList = new StationListScreen (this, this, 0, locationFilter,
                                                                       new int[] { 1 });
		Display.getDisplay (Talnolor.midlet).setCurrent (new WayPointListScreen (locationFilter, stationList));
	    }
	}
    }
}

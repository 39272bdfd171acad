/*
 * Lists news channels below a fixed first row that starts an update, and handles subscribing,
 * unsubscribing and refreshing them. An update goes from scheduleUpdate through a timer task to
 * onTimer, which shows a WaitScreen; run then uses that progressScreen. run downloads the channel
 * list URL from the "config" properties and parses it with this screen as the XML handler:
 * startDocument empties channels and handleRequest adds one Channel per newschannel tag. Each
 * parsed channel is then loaded, refreshed and saved. All handlers share the channels vector,
 * whose index is always the list row minus one.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class NewsFeedScreen extends ItemListScreen implements ConfirmListener, ResponseListener, ItemSelectionListener, Runnable, CommandListener {
	
	private Displayable returnScreen;
	private Vector channels = new Vector();
	private Command subscribeCommand = new Command(Localizer.getText("RSS_ABONNIEREN"), Command.SCREEN, 2);
	private Command unsubscribeCommand = new Command(Localizer.getText("RSS_ABBESTELLEN"), Command.SCREEN, 2);
	private Command updateCommand = new Command(Localizer.getText("CMD_CR_UPDATE"), Command.SCREEN, 2);
	private WaitScreen progressScreen = null;
	/**
	 * Set by handleRequest when a newschannel tag lacks an id or link; run turns it into a parse
	 * error so the stored channels are reloaded.
	 */
	private boolean parseFailed;
	/**
	 * Makes the automatic update on an empty list happen only the first time the screen is shown.
	 */
	private boolean firstShow = true;
	private Timer updateTimer;

	public NewsFeedScreen(Displayable returnScreen) {
		super();
		
		this.returnScreen = returnScreen;
		addCommand(backCommand);
		addCommand(okCommand);
		addCommand(updateCommand);
		addCommand(subscribeCommand);
		addCommand(unsubscribeCommand);
		setCommandListener(this);

		setHeaderItem(new FormItem(Localizer.getText("NEWS_FEED")));

		channels = Channel.loadAll();
	}
	
	/**
	 * Rebuilds every row from channels and restores the previous selection only if it is still in
	 * range; for example, with three rows and row 3 selected, no row is reselected.
	 */
	private void rebuildItems() {
		int si = getSelectedIndex();
		if (si < 0) {
			si = 0;
		}
		
		Vector items = new Vector();
		
		// add update command
		FormItem updateItem = new FormItem(Localizer.getText("CMD_CR_UPDATE"),
				Localizer.getText("RSS_UPDATE_CHANNELS_HELP"));
		items.addElement(updateItem);
		
		for (int i = 0; i < channels.size(); i++) {
			Channel c = (Channel) channels.elementAt(i);
			
			StringBuffer name = new StringBuffer();
			name.append(c.title);
			// Unread counts are shown only for subscribed channels that have some, as in "Title
			// (4)".
			if (c.collecting && c.unreadCount > 0) {
				name.append(" (");
				name.append(c.unreadCount);
				name.append(')');
			}
			
			StringBuffer description = new StringBuffer();
			// Locked channels show no subscription state, only their description if it is not
			// empty.
			if (!c.locked) {
				description.append(c.collecting ? Localizer.getText("RSS_CHANNEL_SUBSCRIBED")
						: Localizer.getText("RSS_CHANNEL_UNSUBSCRIBED"));
			}
			if (c.description.length() > 0) {
				if (description.length() > 0) description.append(", ");
				description.append(c.description);
			}
			
			SymbolImage icon = null;
			if (c.icon != null) {
				icon = new SymbolImage(c.icon);
			}

			FormItem item = ((icon != null) ? new FormItem(icon, name.toString(), description.toString()) 
				: new FormItem(name.toString(), description.toString()));
			items.addElement(item);
		}

		FormItem[] itemArray = new FormItem[items.size()];
		items.copyInto(itemArray);
		setItems(itemArray);
		
		if (si < getItemCount()) {
			select(si);
		}
	}

	public final void commandAction(Command c, Displayable d) {
		if (c.equals(backCommand)) {
			Display.getDisplay(Talnolor.midlet).setCurrent(returnScreen);
		} else
		if (c.equals(subscribeCommand)) {
			// Row 0 is the update row and -1 means no selection, so both are ignored.
			if (getSelectedIndex() < 1) return;
			Channel ch = (Channel) channels.elementAt(getSelectedIndex() - 1);
			if (ch.locked || ch.collecting) return;
			
			// The channel index is passed as the dialog identifier, and handleConfirm uses it to
			// find the channel again.
			ConfirmDialog dialog = new ConfirmDialog(this, Localizer.getText("RSS_CHANNEL_SUBSCRIBE_FRAGE"), getSelectedIndex() - 1);
			Display.getDisplay(Talnolor.midlet).setCurrent(dialog);
		} else 
		if (c.equals(unsubscribeCommand)) {
			if (getSelectedIndex() < 1) return;
			Channel ch = (Channel) channels.elementAt(getSelectedIndex() - 1);
			if (ch.locked|| !ch.collecting) return;
			
			// unsubscribe and clear
			ch.setCollecting(false);
			// If saving fails, the channel is dropped from the list and an error screen is shown;
			// the list is rebuilt either way.
			ch.clear(false);
			try {
				ch.save(true);
			} catch (Exception e) {
				channels.removeElementAt(getSelectedIndex() - 1);
				Display.getDisplay(Talnolor.midlet).setCurrent(
						new TextScreen(Localizer.getText("CAP_ERROR"), Localizer
								.getText("SYNC_CAP_RMS_ERR"), this));
			}
			
			rebuildItems();
		} else
		if (c.equals(updateCommand)) {
			scheduleUpdate();
		} else
		if (c.equals(okCommand)) {
			if (getSelectedIndex() == 0) {
				scheduleUpdate();
				return;
			}
			Channel ch = (Channel) channels.elementAt(getSelectedIndex() - 1);
			if (ch.collecting) {
				Display.getDisplay(Talnolor.midlet)
						.setCurrent(new ChannelListScreen(this, ch));
			} else {
				// not subscribed yet: offer subscription
				commandAction(subscribeCommand, this);
			}
		}
	}

	private void scheduleUpdate() {
		// Uses a new Timer with zero delay, so the task runs on its own thread after this handler
		// returns. The previous one is cancelled, so its thread ends.
		if (updateTimer != null)
			updateTimer.cancel();
		updateTimer = new Timer();
    	updateTimer.schedule(new DelayedCallTask(this, 1), 0L);
	}
	
	/**
	 * The index is ignored; run reads progressScreen, so this must run before it.
	 */
	public final void onTimer(int index) {
		progressScreen = new WaitScreen(Localizer.getText("NEWS_FEED_INET_ACCESS"),this, this);
		Display.getDisplay(Talnolor.midlet).setCurrent(progressScreen);
	}

	public final void run() {
		// Two steps are added: updateStep(1) marks the parse as done, and updateStep(2) marks the
		// end.
		progressScreen.addStep(2);		
		Hashtable config = Localizer
				.loadPropertiesTable("config");
		Object oUrl = config.get("RSS_CHANNEL_LIST_URL");
		if (oUrl == null) {
			Display
					.getDisplay(Talnolor.midlet)
					.setCurrent(
							new TextScreen(Localizer.getText("CAP_ERROR"),
									Localizer.getText("RSS_ERR_RSS_LIST"),
									this));
			progressScreen = null;
			return;
		}

		String url = (String) oUrl;
		try {
			XmlParser parser = new XmlParser(this);

			parser.parse(Downloader.download(url, progressScreen));
			// A tag missing its id or link leaves a partial list, so the catch below replaces it
			// with the stored channels.
			if (parseFailed)
				throw new Exception();
		} catch (NetworkException e) {
			Talnolor.showScreen(e.createErrorAlert(this));
			progressScreen = null;
			return;
		} catch (Exception e) {
			channels = Channel.loadAll();
			Display
					.getDisplay(Talnolor.midlet)
					.setCurrent(
							new TextScreen(Localizer.getText("CAP_ERROR"),
									Localizer
											.getText("RSS_ERR_RSS_LIST_PARSE"),
									this));
			progressScreen = null;
			return;
		}

		Displayable errorScreen = null;
		Channel c;

		progressScreen.updateStep(1);
		// One progress step is added per parsed channel and advanced by updateStep(i+1) after each
		// successful save.
		progressScreen.addStep(channels.size());
		for (int i = 0; i < channels.size(); i++) {
			// If aborted, the stored channels are reloaded, replacing the parsed list, and the
			// method returns without changing the screen.
			if (progressScreen.isAborted()) {
				channels = Channel.loadAll();
				return;
			}
			c = (Channel) channels.elementAt(i);
			try {
				c.load(false);
			} catch (Exception e) {
				// nop
			}
			// The order is the 1-based position in the current list.
			c.order = i + 1;

			try {
				c.refresh(progressScreen);
			} catch (NetworkException e) {
				// On a network failure, the stored copy is used and its unread count recomputed;
				// if that fails too, the channel is removed. An error alert prefixed with the
				// storeKey is recorded either way.
				try {
					c.load(true);
					c.countUnread();
				} catch (Exception e2) {
					// The decrement keeps the loop on the element that moved into slot i; for
					// example, removing at i=2 makes the next pass read the former index 3.
					channels.removeElementAt(i--);
					continue;
				} finally {
					e.detail = c.storeKey + ": " + e.detail;
					errorScreen = e.createErrorAlert(this);
				}
				continue;
			} catch (OutOfMemoryError e) {
				// Running out of memory stops the whole update and leads back to returnScreen
				// rather than this list.
				Display.getDisplay(Talnolor.midlet).setCurrent(
						new TextScreen(Localizer.getText("CAP_ERROR"), Localizer
								.getText("ERR_HC_NOMEMORY"), returnScreen));
				progressScreen = null;
				return;
			} catch (Exception e) {
				channels.removeElementAt(i--);
				errorScreen = new TextScreen(Localizer.getText("CAP_ERROR"),
						Localizer.getText("RSS_ERR_RSS_PARSE") + ": "
								+ c.storeKey, this);
				continue;
			}

			try {
				c.save(true);
			} catch (Exception e) {
				channels.removeElementAt(i--);
				errorScreen = new TextScreen(Localizer.getText("CAP_ERROR"),
						Localizer.getText("SYNC_CAP_RMS_ERR"), this);
				continue;
			}
			progressScreen.updateStep(i+1);
		}

		// remove stale channels
		Channel.removeStale(channels);
		progressScreen.updateStep(2);
		progressScreen.finishStep();
		rebuildItems();

		// Only the last recorded error is shown; otherwise this list comes back.
		if (errorScreen != null) {
			Display.getDisplay(Talnolor.midlet).setCurrent(errorScreen);
		} else {
			Display.getDisplay(Talnolor.midlet).setCurrent(this);
		}
		
		progressScreen = null;
	}

	protected final void showNotify() {
		super.showNotify();

		rebuildItems();

		// With nothing stored, the first display starts a download right away.
		if (channels.size() == 0 && firstShow) {
			scheduleUpdate();
		}

		firstShow = false;
	}

	public final void startDocument() {
		channels.removeAllElements();
		this.parseFailed = false;

	}

	/**
	 * Always returns false and ignores null tags; a missing fixed attribute unlocks the channel,
	 * and the icon is optional. The channel is added even when parseFailed is set.
	 */
	public final boolean handleRequest(String tag, Hashtable attrs,
			boolean selfClosing, String text) {
		if (tag == null)
			return false;

		if (tag.equals("newschannel")) {
			Channel c = new Channel("", "", "");
			
			Object oId = attrs.get("id");
			if (oId != null) {
				c.storeKey = (String) oId;
			} else {
				parseFailed = true;
			}

			Object oFixed = attrs.get("fixed");
			if (oFixed != null) {
				c.setLocked(((String)oFixed).equals("true"));
			} else {
				c.setLocked(false);
			}
			
			Object oUrl = attrs.get("link");
			if (oUrl != null) {
				c.url = (String) oUrl;
			} else {
				parseFailed = true;
			}
			
			Object oIcon = attrs.get("icon");
			if (oIcon != null) {
				c.fallbackImageUrl = (String) oIcon;
			} 
				
			channels.addElement(c);
		}
		return false;
	}

	public final void endDocument() {
		repaint();
	}
	
	public final void handleConfirm(boolean yesChosen, int identifier) {
		// The list is shown again before the answer is checked, so "no" simply returns to it.
		Display.getDisplay(Talnolor.midlet).setCurrent(this);
		if (!yesChosen) return;
		
		Channel ch = (Channel) channels.elementAt(identifier);
		ch.setCollecting(true);
		try {
			ch.save(true);
		} catch (Exception e) {
			channels.removeElementAt(identifier);
			Display.getDisplay(Talnolor.midlet).setCurrent(
						new TextScreen(Localizer.getText("CAP_ERROR"), Localizer
								.getText("SYNC_CAP_RMS_ERR"), this));
			progressScreen = null;
			return;
		}
		// After subscribing, a full update runs so the new channel's items are fetched.
		scheduleUpdate();
	}
}

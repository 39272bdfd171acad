/*
 * Shows one channel as a selectable list: an update entry first, then one entry per stored item,
 * then an unsubscribe entry unless the channel is locked. The update entry and the update command
 * open a wait screen that gets this object as its runnable and listener; run then refreshes the
 * channel, saves it and shows this screen again, or shows an error screen. Opening an item marks
 * it read, saves the channel and shows the item's name and note. Mark-all marks every item and
 * rebuilds the list. Unsubscribing asks first, and the answer comes back through handleConfirm.
 * run reads the progress field that showWaitScreen sets, so it relies on showWaitScreen having run
 * first.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class ChannelListScreen extends ItemListScreen implements ConfirmListener, Runnable, CommandListener {
    private Displayable previousScreen;
    private Channel store;
    private WaitScreen progress = null;
    private Command updateCommand = new Command(Localizer.getText("CMD_CR_UPDATE"), Command.SCREEN, 2);
    private Command markAllCommand = new Command(Localizer.getText("RSS_MARK_ALL_READED"), Command.SCREEN, 3);

    public ChannelListScreen(Displayable previousScreen, Channel store) {
        this.previousScreen = previousScreen;
        this.store = store;
        this.addCommand(super.backCommand);
        this.addCommand(ItemListScreen.okCommand);
        this.addCommand(this.updateCommand);
        this.addCommand(this.markAllCommand);
        this.setCommandListener(this);
        FormItem header;
        if (this.store.icon != null) {
            header = new FormItem(new SymbolImage(this.store.icon), this.store.title, this.store.description);
        } else {
            header = new FormItem(this.store.title, this.store.description);
        }

        this.setHeaderItem(header);
        this.rebuildItems();
    }

    /**
     * Rebuilds the list from the store. Index 0 is the update entry and index i maps to store item
     * i - 1. For example, 3 items in an unlocked channel give 5 entries, with unsubscribe at index
     * 4.
     */
    private void rebuildItems() {
        Vector entries = new Vector();
        entries.addElement(new FormItem(Localizer.getText("CMD_CR_UPDATE"), Localizer.getText("RSS_UPDATE_NEWS_HELP")));

        for(int i = 0; i < this.store.items.size(); ++i) {
            Place item = this.store.getItem(i);
            entries.addElement(item.toDisplayItem());
        }

        if (!this.store.locked) {
            entries.addElement(new FormItem(Localizer.getText("RSS_ABBESTELLEN"), Localizer.getText("RSS_ABBESTELLEN_HELP")));
        }

        FormItem[] entryArray = new FormItem[entries.size()];
        entries.copyInto(entryArray);
        this.setItems(entryArray);
    }

    private void showWaitScreen() {
        this.progress = new WaitScreen(Localizer.getText("NEWS_FEED_INET_ACCESS"), this, this);
        Display.getDisplay(Talnolor.midlet).setCurrent(this.progress);
    }

    public final void run() {
        boolean failed = false;
        // Progress is reported through this step, updateStep(1) after the refresh, updateStep(2)
        // after the save, and finishStep.
        this.progress.addStep(2);

        try {
            this.store.refresh(this.progress);
        } catch (NetworkException e) {
            e.detail = this.store.storeKey + ": " + e.detail;
            Talnolor.showScreen(e.createErrorAlert(this));
            failed = true;
            this.progress = null;
            return;
        } catch (OutOfMemoryError e) {
            Display.getDisplay(Talnolor.midlet).setCurrent(new TextScreen(Localizer.getText("CAP_ERROR"), Localizer.getText("ERR_HC_NOMEMORY") + ": " + this.store.storeKey, this.previousScreen));
            this.progress = null;
            return;
        } catch (Exception e) {
            Display.getDisplay(Talnolor.midlet).setCurrent(new TextScreen(Localizer.getText("CAP_ERROR"), Localizer.getText("RSS_ERR_RSS_PARSE") + ": " + this.store.storeKey, this));
            failed = true;
            this.progress = null;
            return;
        } finally {
            // after a failed refresh, reload the stored channel and write it back
            if (failed) {
                // Errors from the reload are swallowed so that the error screen already shown
                // stays current.
                try {
                    this.store.load(true);
                    this.store.save(true);
                } catch (Exception ignored) {
                }

            }
        }

        // Reached only when refresh threw nothing.
        this.progress.updateStep(1);

        try {
            this.store.save(true);
        } catch (Exception e) {
            // If the refreshed data cannot be saved, the in-memory channel is cleared before the
            // error screen returns to the previous screen.
            this.store.clear(false);
            Display.getDisplay(Talnolor.midlet).setCurrent(new TextScreen(Localizer.getText("CAP_ERROR"), Localizer.getText("SYNC_CAP_RMS_ERR"), this.previousScreen));
            this.progress = null;
            return;
        }

        this.progress.updateStep(2);
        this.progress.finishStep();
        // Showing this screen triggers showNotify, which rebuilds the entries from the refreshed
        // items.
        this.repaint();
        Display.getDisplay(Talnolor.midlet).setCurrent(this);
        this.progress = null;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command.equals(super.backCommand)) {
            // Recounts unread items before leaving.
            this.store.countUnread();
            Display.getDisplay(Talnolor.midlet).setCurrent(this.previousScreen);
        } else {
            if (command.equals(ItemListScreen.okCommand)) {
                // Selected index 0 is always the update entry.
                if (this.getSelectedIndex() == 0) {
                    this.showWaitScreen();
                } else if (!this.store.locked && this.getSelectedIndex() == this.getItemCount() - 1) {
                    ConfirmDialog dialog = new ConfirmDialog(this, Localizer.getText("RSS_CHANNEL_UNSUBSCRIBE_FRAGE"), 0);
                    Display.getDisplay(Talnolor.midlet).setCurrent(dialog);
                } else if (this.store.items.size() != 0 && this.store.getItem(this.getSelectedIndex() - 1) != null) {
                    // the first list entry is the update entry, so items start at index 1
                    Place item = this.store.getItem(this.getSelectedIndex() - 1);
                    this.store.markRead(item);

                    // The read mark is saved at once. On failure the item is not shown and the
                    // error screen returns to the previous screen.
                    try {
                        this.store.save(true);
                    } catch (Exception e) {
                        Display.getDisplay(Talnolor.midlet).setCurrent(new TextScreen(Localizer.getText("CAP_ERROR"), Localizer.getText("SYNC_CAP_RMS_ERR"), this.previousScreen));
                        this.progress = null;
                        return;
                    }

                    Display.getDisplay(Talnolor.midlet).setCurrent(new TextScreen(Localizer.getText("CAP_INFO"), item != null ? "<b>" + item.getName() + "</b><br><br>" + item.getNote() : "", this, item.getImage()));
                }
            } else if (command.equals(this.updateCommand)) {
                this.showWaitScreen();
            } else if (command.equals(this.markAllCommand)) {
                // Every stored item is marked read before a single save.
                for(int i = 0; i < this.store.items.size(); ++i) {
                    Place item = this.store.getItem(i);
                    this.store.markRead(item);
                }

                try {
                    this.store.save(true);
                } catch (Exception e) {
                    Display.getDisplay(Talnolor.midlet).setCurrent(new TextScreen(Localizer.getText("CAP_ERROR"), Localizer.getText("SYNC_CAP_RMS_ERR"), this.previousScreen));
                    this.progress = null;
                    return;
                }

                // The list is rebuilt from the store after the save.
                this.rebuildItems();
            }
        }
    }

    protected final void showNotify() {
        // The selection is saved before the rebuild and restored only if it is still in range. For
        // example, index 4 in a list that now has 4 entries is dropped.
        int selected = this.getSelectedIndex();
        this.rebuildItems();
        super.showNotify();
        if (selected < this.getItemCount()) {
            this.select(selected);
        }

    }

    /**
     * The id is not used here. Confirming stops collection, clears the channel, saves it while
     * ignoring any save error, and returns to the previous screen. Declining shows this list
     * again.
     */
    public final void handleConfirm(boolean confirmed, int id) {
        if (confirmed) {
            this.store.setCollecting(false);
            this.store.clear(false);

            try {
                this.store.save(true);
            } catch (Exception ignored) {
            }

            Display.getDisplay(Talnolor.midlet).setCurrent(this.previousScreen);
        } else {
            Display.getDisplay(Talnolor.midlet).setCurrent(this);
        }

    }
}

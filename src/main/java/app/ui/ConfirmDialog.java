package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Creates a yes/no dialog based on text. If the parsed text gives more than
 * one item, yes and no are added as list items.
 */
public final class ConfirmDialog
	extends ItemListScreen
	implements CommandListener {
	private ConfirmListener listener = null;
	private int requestCode;

	/**
	 * @see #ConfirmDialog(ConfirmListener, String, String, int, String, String)
	 */
	public ConfirmDialog(ConfirmListener listener, String text, int request) {
		// The short form uses the warning caption with yes and abort labels.
		this(listener, Localizer.getText("CAP_WARN"), text, request, Localizer
				.getText("CMD_YES"), Localizer.getText("CMD_ABORT"));
	}

	/**
	 * @see #ConfirmDialog(ConfirmListener, String, String, int, String, String)
	 */
	public ConfirmDialog(ConfirmListener listener, String title,
						 String text, int request) {
		this(listener, title, text, request, Localizer.getText("CMD_YES"), Localizer
				.getText("CMD_ABORT"));
	}

	/**
	 * @see #ConfirmDialog(ConfirmListener, String, String, int, String, String)
	 */
	public ConfirmDialog(ConfirmListener listener, String text, int request,
						 String yes, String no) {
		// This form uses the hint caption instead of the warning caption.
		this(listener, Localizer.getText("CAP_HINT"), text, request, yes, no);
	}

	/**
	 * @param   listener  the listener that is called with true on OK (unless
	 *					the selected item is "no") and false on CANCEL
	 * @param   title	 the title to show
	 * @param   text	  the text with links (it is parsed)
	 * @param   request   the request code for listener
	 * @param   yes	  the text for yes
	 * @param   no	   the text for no
	 */
	private ConfirmDialog(ConfirmListener listener, String title,
						  String text, int request, String yes, String no) {
		this.listener = listener;
		this.requestCode = request;

		// Inherited commands are removed so that only the cancel command labelled with "no" and
		// one OK-type command remain.
		clearCommands();
		addCommand(new Command(no, Command.CANCEL, 2));

		setCommandListener(this);

		Vector entries = TextScreen.parseLinks(text);
		// When the text gives several items, yes and no become the first two list entries and a
		// generic OK confirms the selection. Otherwise a native OK labelled "yes" is the only way
		// to confirm.
		if (entries.size() > 1) {
			FormItem yesItem = new FormItem(yes);
			yesItem.setHint("yes");
			entries.insertElementAt(yesItem, 0);
			FormItem noItem = new FormItem(no);
			noItem.setHint("no");
			entries.insertElementAt(noItem, 1);
			addCommand(okCommand);
		} else {
			addCommand(new Command(yes, Command.OK, 1));
		}
		FormItem[] items = new FormItem[entries.size()];
		entries.copyInto(items);
		setItems(items);

		// set title image
		FormItem[] header = new FormItem[1];
		header[0] = new FormItem(new SymbolImage(Talnolor.logoImage), title);
		header[0].markChanged(true);
		header[0].setBottomLine(0xffffff);
		setHeaderItems(header);
	}

	/**
	 * OK/cancel command action
	 */
	public final void commandAction(Command c, Displayable disp) {
		FormItem item = getSelectedItem();

		// Commands are matched by type, so both okCommand and the custom "yes" command land here.
		if (c.getCommandType() == Command.OK) {
			// A selected link or phone item opens its request and leaves the dialog open without
			// calling the listener.
			if (TextScreen.handlePlatformRequest(item))
				return;

			// Every OK except on the "no" item counts as yes, including OK on plain text items.
			if (item.getHint().equals("no"))
				listener.handleConfirm(false, requestCode);
			else
				listener.handleConfirm(true, requestCode);
		} else if (c.getCommandType() == Command.CANCEL) {
			listener.handleConfirm(false, requestCode);
		}
	}
}

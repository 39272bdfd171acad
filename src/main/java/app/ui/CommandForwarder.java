package app.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * A command listener which forwards commands to an {@link ItemListScreen}.
 */
public final class CommandForwarder implements CommandListener {
	private ItemListScreen owner;
	
	public CommandForwarder(ItemListScreen owner) {
		this.owner = owner;
	}
	
	/**
	 * Every command, from any displayable, is passed to the owner's handleCommand.
	 */
	public final void commandAction(Command c, Displayable s) {
		this.owner.handleCommand(c);
	}
}

package app.ui;

import de.talnolor.j2me.Talnolor;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Entry of a station name for the online search. OK looks the name up in a ResultScreen, which
 * hands the chosen station to the station list with the given code; back returns to the caller.
 */
public final class StationFilterScreen extends TextBox implements CommandListener {
	private StationListScreen list;
	private int code;
	private Displayable back;
	// the station types searched for; null or several types search all types
	private int[] typeFilter;

	private final Command okCommand = new Command(Localizer.getText("CMD_OK"), Command.OK, 0);
	private final Command backCommand = new Command(Localizer.getText("CMD_BACK"), Command.BACK, 1);

	public StationFilterScreen(String title, String text, StationListScreen list, int code, Displayable back) {
		this(title, text, list, code, back, null);
	}

	public StationFilterScreen(String title, String text, StationListScreen list, int code, Displayable back,
			int[] typeFilter) {
		// The station list allows 50 characters; a longer stored name still fits.
		super(title, text, Math.max(50, text.length()), TextField.ANY);
		this.list = list;
		this.code = code;
		this.back = back;
		this.typeFilter = typeFilter;
		addCommand(okCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			Talnolor.showScreen(back);
		} else if (c == okCommand) {
			// Multi-line input is flattened to one line, as in TextInputItem.
			LocationFilter origin = new LocationFilter(getString().replace('\n', ' ').trim());
			// enabled: the name still has to be resolved online
			origin.setEnabled(true);
			if (typeFilter != null && typeFilter.length == 1)
				origin.setTypeIndex(typeFilter[0]);
			Talnolor.showScreen(new ResultScreen(origin, list, code, this));
		}
	}
}

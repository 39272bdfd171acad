/*
 * A form for editing three values kept in the "my-talnolor-map" record store: account, password,
 * and an automatic-update flag. The fields open with the stored values. Save writes all three
 * back, and either command returns to the screen that opened the form. The static helpers read the
 * same store, so other code can check the flag without building the form.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Edits the account, password and auto-update flag stored in "my-talnolor-map".
 */
public final class MyTalnolorConfigForm extends Form implements CommandListener {
	private Displayable previousScreen;

	private TextField accountField;
	private TextField passwordField;
	
	private Command saveCommand;
	private Command cancelCommand;
	
	private ChoiceGroup updateModeGroup;
	private int autoIndex;

	public MyTalnolorConfigForm(Displayable previousScreen) {
		super(Localizer.getText("MYHAFAS_CONFIG"));
		
		this.previousScreen = previousScreen;
		
		// getSetting turns a missing key into "", so both fields always start with a non-null
		// string.
		accountField = new TextField(Localizer.getText("MYHAFAS_USERNAME"), getSetting("MYHAFAS_ACCOUNT"), 50, TextField.ANY);
		passwordField = new TextField(Localizer.getText("MYHAFAS_PASSWORD"), getSetting("MYHAFAS_PASSWORD"), 50, TextField.PASSWORD);
		updateModeGroup = new ChoiceGroup(Localizer.getText("MYHAFAS_UPDATE_MODE"), Choice.MULTIPLE);
		// The index returned by append is kept so the same entry can be set now and read back on
		// save.
		autoIndex = updateModeGroup.append(Localizer.getText("MYFAFAS_AUTOMATIC"), null);
		
		cancelCommand = new Command(Localizer.getText("CMD_ABORT"), Command.BACK, 1);
		saveCommand = new Command(Localizer.getText("CMD_SAVE"), Command.OK, 0);
		
		updateModeGroup.setSelectedIndex(autoIndex, isAutomaticUpdate());
		
		super.append(accountField);
		super.append(passwordField);
		
		super.append(updateModeGroup);
		
		super.addCommand(saveCommand);
		super.addCommand(cancelCommand);
		super.setCommandListener(this);
	}
	
	public final void commandAction(Command c, Displayable d) {
		if (c == saveCommand) {
			// Newlines are replaced with spaces before storing.
			RecordCache.getStore("my-talnolor-map").putString("MYHAFAS_ACCOUNT", accountField.getString().replace('\n', ' '));
			RecordCache.getStore("my-talnolor-map").putString("MYHAFAS_PASSWORD", passwordField.getString().replace('\n', ' '));
			// The flag is stored as "1" or "0", the form isAutomaticUpdate parses.
			RecordCache.getStore("my-talnolor-map").putString("MYHAFAS_AUTO", (updateModeGroup.isSelected(autoIndex)) ? "1" : "0");
			Display.getDisplay(Talnolor.midlet).setCurrent(previousScreen);
		} else if (c == cancelCommand) {
			// Cancel discards the edits, since nothing is written on this path.
			Display.getDisplay(Talnolor.midlet).setCurrent(previousScreen);
		}
	}

	public static boolean isAutomaticUpdate() {
		try {
			// A missing key yields "", which fails to parse and lands in the catch. Any other
			// value than 1, or any Throwable, gives false.
			int value = Integer.parseInt(getSetting("MYHAFAS_AUTO"));
			if (value == 1) { 
				return true;
			} else {
				return false;
			}
		} catch (Throwable t) {
			return false;
		}
	}
	
	static final String getSetting(String name) {
		String value = RecordCache.getStore("my-talnolor-map").getString(name);
		return (value != null) ? value : "";
	}
}

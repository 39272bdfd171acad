/*
 * Lets the user enter a date and a time and, when OK is pressed on the accept row, merges them
 * into one CalendarTime. The hour and minute come from the time field and everything else from the
 * date field. The result goes to CalendarTime.updateTimeOffset, and then the screen that opened
 * this form is shown again. Back returns to that screen without applying anything.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class DateTimeForm extends MultiTapTextScreen implements CommandListener {
	
	private Displayable previous;
	private DateInputForm dateField;
	private TimeInputForm timeField;
	
	public DateTimeForm(Displayable previous) {
		super();
		this.previous = previous;
		
		addCommand(ItemListScreen.okCommand);
		addCommand(backCommand);
		setCommandListener(this);
		
		Vector items = new Vector();
		dateField = new DateInputForm(Localizer.getText("CAL_DATE"), "inputDate", "", "", "", this);
		timeField = new TimeInputForm(Localizer.getText("CAL_TIME"), "inputTime", "", "", "", this);
		
		items.addElement(dateField);
		items.addElement(timeField);
		
		FormItem accept = new FormItem(Localizer.getText("ACCEPT"));
		accept.setHint("ACCEPT");
		items.addElement(accept);
		
		FormItem[] itemArray = new FormItem[items.size()];
		items.copyInto(itemArray);
		
		// The three rows are, in order, date input, time input and the accept row; commandAction
		// finds the accept row by its "ACCEPT" hint, not by its position.
		setItems(itemArray, 2);
		
		itemArray = new FormItem[2];
		itemArray[0] = new FormItem(new SymbolImage(Talnolor.logoImage) ,Localizer.getText("CNF_TIMEZONE")); 
		itemArray[0].markChanged(true);
		itemArray[0].setStyles(new String[] { "B" }); 
        itemArray[1] = new FormItem(Localizer.getText("TF_CHKTIME")); 
        itemArray[1].markChanged(true);
		setHeaderItems(itemArray);
	}
	
	public final void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			Talnolor.showScreen(previous);
			return;
		} else
		if (c == okCommand) {
			String hint = getSelectedItem().getHint();
			// OK on the date or time row falls through without doing anything, so the form stays
			// open until the accept row is confirmed.
			if (hint.equals("ACCEPT")) {
				CalendarTime date = (CalendarTime)dateField.getValue();
				CalendarTime time = (CalendarTime)timeField.getValue();
				
				// fields 11 and 12: hour of day and minute
				date.setField(Calendar.HOUR_OF_DAY, time.getField(Calendar.HOUR_OF_DAY));
				date.setField(Calendar.MINUTE, time.getField(Calendar.MINUTE));
				// The date value from dateField is changed in place, so the merged hour and minute
				// are what updateTimeOffset receives.
				CalendarTime.updateTimeOffset(date);
				
				Talnolor.showScreen(previous);
			}
		}
	}
}

/*
 * Edits a single date, held in value as a CalendarTime and shown as formatted text in displayText,
 * optionally limited by inclusive lower and upper day numbers read from '-'-separated strings.
 * Typed characters overwrite the text in place, with a '<' marker after the caret. setValue
 * parses, range-checks and reformats, so input that is out of range or does not parse falls back
 * to the previous date. openEditor shows a DateTimeEditor instead, and its OK command returns here
 * through commandAction and setValue.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Calendar;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class DateInputForm extends TextInputItem implements CommandListener
{
    private DateTimeEditor picker;
    private Displayable parentDisplay;
    /**
     * Index in displayText of the next character that typed input overwrites; resetLastText moves
     * it just past the first space, or to 0 when there is none.
     */
    private int cursorPos;
    /**
     * Both bounds are Localizer.dayNumber values, and 0 means that side is unbounded, both in the
     * constructor's checks and in setValue.
     */
    private int minValue = 0;
    private int maxValue = 0;
    /**
     * True while displayText holds typed text not yet committed; setValue clears it.
     */
    private boolean editing;
    final private Command pickerBackCommand = new Command(Localizer.getText("CMD_BACK"), Command.BACK, 1);
    final private Command pickerOkCommand = new Command(Localizer.getText("CMD_OK"), Command.OK, 0);

    public DateInputForm (final String title, final String hint, String origValue, final String minValue, 
				final String maxValue, final Displayable parentDisplay)
    {
	super(title);
	this.parentDisplay = parentDisplay;
	
	this.hint = hint;
	try {
	    // An empty or unparsable bound leaves 0, so that side has no limit.
	    if (minValue.length() != 0) {
		this.minValue = Localizer.dayNumber(parseDate (minValue, "-"));
	    }
	} catch (Exception e) {}
	try {
	    if (maxValue.length() != 0) {
		this.maxValue = Localizer.dayNumber(parseDate (maxValue, "-"));
	    }
	} catch (Exception e) {}
	try {
	    // A maximum below the minimum would admit no date, so both bounds are dropped.
	    if (this.maxValue != 0 && this.maxValue < this.minValue) {
		this.minValue = 0;
		this.maxValue = 0;
	    }
	    if (origValue.length() != 0) {
		final CalendarTime startDate = parseDate (origValue, "-");
		// A start date outside the bounds is discarded, so the default below applies instead.
		if ((this.minValue == 0 || this.minValue <= Localizer.dayNumber(startDate))
		    && (this.maxValue == 0 || this.maxValue >= Localizer.dayNumber(startDate)))
		    setValue (startDate);
		else
		    origValue = "";
	    }
	} catch (Exception e) {}
	editing = true;
	// Without a usable start date the minimum is shown when there is one; only refreshText is
	// called for it, so value is not set here.
	if (origValue.length() == 0) {
	    if (this.minValue != 0) {
		refreshText(Localizer.formatDate(Localizer.fromDayNumber(this.minValue)));
	    }
	    else {
		setValue(new CalendarTime());
	    }
	}
    }

    @Override
    public final void openEditor(final boolean emptyDefault)
    {
	picker = new DateTimeEditor(1, Localizer.getText("CAL_DATE"), this, pickerOkCommand,
                                    pickerBackCommand);
	// The text may hold typed but uncommitted digits, so it is committed first; if it does not
	// parse or fails the bounds, the previous value stays and the picker opens on that.
	setValue (stripBrackets(displayText));
	picker.setValue((CalendarTime) value);
	picker.setCommandListener(this);
	picker.addCommand(pickerBackCommand);
	picker.addCommand(pickerOkCommand);
	Talnolor.showScreen(picker);
    }

    @Override
    protected final void applyInput(String s) 
    {
	String nextChar;

	displayText = stripBrackets (displayText);
		    
	if (s.length() >= 1) {
	    editing = true;
	}
	// A single character overwrites the one at cursorPos and puts the '<' marker after it,
	// skipping over a separator that follows in the formatted value. Example with separator '.':
	// text "12.05.2024", cursorPos 1, typing "3" gives "13.<05.2024" and cursorPos 3.
	if (s.length() == 1) {
	    if (cursorPos < displayText.length() - 1) {
		nextChar = Localizer.formatDate((CalendarTime) value).charAt (cursorPos + 1) + "";

		if (nextChar.equals(Localizer.getText("INT_DATSEP"))) {
		    displayText = displayText.substring(0, cursorPos) + s + Localizer.getText("INT_DATSEP") + "<"
		        + displayText.substring(cursorPos + 2);
		    cursorPos += 2;
		} else {
		    displayText = displayText.substring(0, cursorPos) + s + "<" + displayText.substring(cursorPos + 1);
		    cursorPos++;
		}
        return;
	    } else {
		    setValue (displayText.substring(0, cursorPos) + s);
        	return;
	    }
	}
	// Empty input while editing discards the typed text and shows the stored value again.
	if (editing && s.length() == 0 ) {
	    displayText = Localizer.formatDate((CalendarTime) value);
	    editing = false;
	}
	// Longer input replaces the whole date through setValue.
	if (editing)
	    setValue (s);
	resetLastText();
    }

    @Override
    public final void setValue (final Object obj)
    {
	if (obj instanceof CalendarTime) {
	    // Each bound applies only when nonzero, and both are inclusive; a date outside them is
	    // ignored and the old value kept.
	    if ((minValue == 0 && maxValue == 0) || (minValue != 0 && maxValue == 0 && Localizer.dayNumber((CalendarTime)obj) >= minValue)
			    || (minValue == 0 && maxValue != 0 && Localizer.dayNumber((CalendarTime)obj) <= maxValue) 
			    || (minValue != 0 && maxValue != 0 && 
				Localizer.dayNumber((CalendarTime)obj) >= minValue 
				&& Localizer.dayNumber((CalendarTime)obj) <= maxValue))
			    value = new CalendarTime ((CalendarTime) obj);
	} else if (obj instanceof String) {
	    try {
	        final CalendarTime date;
	        // Strings are read with the localized separator, unlike the '-' used for the
	        // constructor's arguments; a parse failure or a date out of range is caught and leaves
	        // value unchanged.
	        date = parseDate ((String) obj, Localizer.getText ("INT_DATSEP"));
		if (!(
			(minValue == 0 && maxValue == 0) 
			|| (minValue != 0 && maxValue == 0 && Localizer.dayNumber(date) >= minValue)
			|| (minValue == 0 && maxValue != 0 && Localizer.dayNumber(date) <= maxValue)
			|| (minValue != 0 && maxValue != 0 && Localizer.dayNumber(date) >= minValue && Localizer.dayNumber(date) <= maxValue)
		))
		   throw new Exception();
		else value = date;
	    } catch (Exception e) {}
	}
	if (value == null)
	    value = new CalendarTime();
	editing = false;
	resetLastText();
	// Rebuilding the text from value makes rejected input visibly revert to the last accepted
	// date.
	displayText = Localizer.formatDate((CalendarTime) value);
	refreshText(displayText);
    }

  

    @Override
    public final void commandAction (final Command command, final Displayable d)
    {
	// Back returns to the parent screen and leaves the date unchanged.
	if (command == pickerBackCommand && d == picker) {
	    Talnolor.showScreen (parentDisplay);
	    return;
	}
	if (command == pickerOkCommand && d == picker) {
	    // OK does nothing while the picker has no value; otherwise the picked date still goes
	    // through the bound check in setValue.
	    if (picker.getValue() != null) {
		Talnolor.showScreen (parentDisplay);
		setValue(picker.getValue());
	    }
	    return;
	}
	return;
    }

    private static String stripBrackets(String s)
    {
	int markerPos;

	if (s == null || s.length() == 0)
	    return s;

	// Removes every '<', not just the first.
	while ((markerPos = s.indexOf('<')) != -1) {
	    s = s.substring(0, markerPos) + s.substring(markerPos + 1);
	}
	return s;
    }

    public static CalendarTime parseDate (final String text, final String separator)
    {
	final CalendarTime date = new CalendarTime();
	// Any prefix up to the first space is dropped; with no space, indexOf gives -1 and the whole
	// text is kept.
	final String[] parts = TextUtils.splitOn (text.substring (text.indexOf(' ') + 1), separator);
	int year;
	int day = 0;

	// A four-character first part means year-month-day order, otherwise day-month-year; the month
	// is always the middle part. Example: "2024-05-12" gives year 2024, day 12 and Calendar month
	// 4.
	if (parts[0].length() == 4) { // Jahr vorne
	    year = Integer.parseInt (parts[0]);
	    day = Integer.parseInt (parts[2]);
	} else { // Tag vorne
	    year = Integer.parseInt (parts[2]);
	    day = Integer.parseInt (parts[0]);
	}
	// Years below 1000, such as two-digit ones, are rejected; callers catch this like the
	// NumberFormatException from a non-numeric part.
	if (year < 1000)
	    throw new RuntimeException ();
	    
	date.setField (Calendar.YEAR, year);
	date.setField (Calendar.DATE, day);
	date.setField (Calendar.MONTH, Integer.parseInt (parts[1]) - 1);
	CalendarTime result = new CalendarTime();
	result.setJavaDate (date.toDate());
	return result;
    }

    public final String getText()
    {
	return "";
    }

    @Override
    protected final void updateCaret() {
	// The marker is inserted only once. Losing focus while editing commits the text without
	// markers.
	if (focused && editing && displayText.indexOf("<") == -1) {
	    displayText = displayText.substring(0, cursorPos) + "<" + displayText.substring(cursorPos);
	} else if (!focused && editing) {
	    setValue (stripBrackets (displayText));
	}
    }

    public final void setPendingInput (final String input)
    {
    }
    
    public final void resetLastText()
    {
        cursorPos = displayText.indexOf (' ') + 1;
    }
}

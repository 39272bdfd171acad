package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Calendar;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * The time twin of DateInputForm: an "HH:MM" row that takes digits in place and opens a
 * DateTimeEditor in time mode. Its callers set no limits, so minValue and maxValue are not read.
 */
public final class TimeInputForm extends TextInputItem implements CommandListener
{
    private DateTimeEditor picker;
    private Displayable parentDisplay;
    private int cursorPos;
    private boolean editing;
    final private Command pickerBackCommand = new Command(Localizer.getText("CMD_BACK"), Command.BACK, 1);
    final private Command pickerOkCommand = new Command(Localizer.getText("CMD_OK"), Command.OK, 0);

    public TimeInputForm (final String title, final String hint, String origValue, final String minValue,
				final String maxValue, final Displayable parentDisplay)
    {
	super(title);
	this.parentDisplay = parentDisplay;

	this.hint = hint;
	// A start value that fails to parse is dropped.
	try {
	    if (origValue.length() != 0) {
		setValue(parseTime(origValue));
	    }
	} catch (Exception e) {
	    origValue = "";
	}
	editing = true;
	if (origValue.length() == 0) {
	    setValue(new CalendarTime());
	}
    }

    @Override
    public final void openEditor(final boolean flag)
    {
	picker = new DateTimeEditor(2, Localizer.getText("CAL_TIME"), this, pickerOkCommand,
                                    pickerBackCommand);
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
	displayText = stripBrackets (displayText);

	if (s.length() >= 1) {
	    editing = true;
	}
	// One typed character replaces the character at the caret, and "<" marks the caret. A
	// separator after the caret is stepped over: "12:30" with caret 1 and a typed 5 gives
	// "15:<30" and caret 3.
	if (s.length() == 1) {
	    if (cursorPos < displayText.length() - 1) {
		if (!Character.isDigit(displayText.charAt(cursorPos + 1))) {
		    displayText = displayText.substring(0, cursorPos) + s + displayText.charAt(cursorPos + 1) + "<"
		        + displayText.substring(cursorPos + 2);
		    cursorPos += 2;
		} else {
		    displayText = displayText.substring(0, cursorPos) + s + "<" + displayText.substring(cursorPos + 1);
		    cursorPos++;
		}
		return;
	    } else {
		// At the last position the completed text is parsed. An invalid or out-of-range time
		// keeps the old value.
		setValue (displayText.substring(0, cursorPos) + s);
		return;
	    }
	}
	// Empty input during an edit restores the text of the stored value.
	if (editing && s.length() == 0 ) {
	    displayText = Localizer.formatClock((CalendarTime) value);
	    editing = false;
	}
	if (editing)
	    setValue (s);
	resetLastText();
    }

    @Override
    public final void setValue (final Object obj)
    {
	if (obj instanceof CalendarTime) {
	    value = new CalendarTime ((CalendarTime) obj);
	} else if (obj instanceof String) {
	    try {
		value = parseTime ((String) obj);
	    } catch (Exception e) {}
	}
	// value is never left null.
	if (value == null)
	    value = new CalendarTime();
	editing = false;
	resetLastText();
	// The text is always rebuilt from value, which drops any caret marker.
	displayText = Localizer.formatClock((CalendarTime) value);
	refreshText(displayText);
    }

    @Override
    public final void commandAction (final Command command, final Displayable d)
    {
	if (command == pickerBackCommand && d == picker) {
	    Talnolor.showScreen (parentDisplay);
	    return;
	}
	if (command == pickerOkCommand && d == picker) {
	    if (picker.getValue() != null) {
		// The parent screen is shown before the picked value is applied.
		Talnolor.showScreen (parentDisplay);
		setValue(picker.getValue());
	    }
	    return;
	}
    }

    private static String stripBrackets(String s)
    {
	int pos;

	if (s == null || s.length() == 0)
	    return s;

	while ((pos = s.indexOf('<')) != -1) {
	    s = s.substring(0, pos) + s.substring(pos + 1);
	}
	return s;
    }

    /**
     * Reads the formatClock shape: two digits, one separator, two digits. The result is today at
     * that time. Anything else, or hours over 23 or minutes over 59, throws.
     */
    public static CalendarTime parseTime (final String text)
    {
	if (text.length() != 5 || Character.isDigit(text.charAt(2)))
	    throw new RuntimeException ();
	final int hour = Integer.parseInt (text.substring(0, 2));
	final int minute = Integer.parseInt (text.substring(3, 5));
	if (hour < 0 || hour > 23 || minute < 0 || minute > 59)
	    throw new RuntimeException ();

	final CalendarTime time = new CalendarTime();
	// fields 11 and 12: hour of day and minute
	time.setField (Calendar.HOUR_OF_DAY, hour);
	time.setField (Calendar.MINUTE, minute);
	return time;
    }

    public final String getText()
    {
	return "";
    }

    @Override
    protected final void updateCaret() {
	// While focused, the marker is inserted once at cursorPos. Losing focus commits the edited
	// text.
	if (focused && editing && displayText.indexOf("<") == -1) {
	    displayText = displayText.substring(0, cursorPos) + "<" + displayText.substring(cursorPos);
	} else if (!focused && editing) {
	    setValue (stripBrackets (displayText));
	}
    }

    public final void setPendingInput (final String string)
    {
    }

    public final void resetLastText()
    {
        // The time has no prefix, so the caret starts on the first digit.
        cursorPos = 0;
    }
}

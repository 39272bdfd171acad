/*
 * Edits one text value inside a custom form: the title is the main text, and the sub label shows
 * the value, a placeholder, masked stars for passwords, or a '<' marker while focused. Opening the
 * editor either shows a station list screen in mode 3 or an LCDUI form with one text field and OK
 * and Back commands; both paths return to the parent screen and pass the result through setValue.
 * applyInput turns a raw value into display text, updateCaret adds or strips the focus marker, and
 * refreshText chooses between them and copies the result into the sub label. setFocused and
 * setPendingInput only set flags that the next refreshText consumes.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class TextInputItem extends FormItem implements ResultHandler, CommandListener {

    /**
     * Screen shown again after editing, and the receiver of station results when it is a
     * ResultHandler.
     */
    private Displayable parent;

    private Form form;

    private TextField textField;

    private Command backCommand = new Command(Localizer.getText("CMD_BACK"), Command.BACK, 1);

    private Command okCommand = new Command(Localizer.getText("CMD_OK"), Command.OK, 0);

    /**
     * Localized placeholder; a value equal to it is never stored.
     */
    private final String defaultText = Localizer.getText("DEFINITTEXT");

    /**
     * Placeholder shown when the value is empty; in station mode it becomes the chosen station's
     * label.
     */
    private String currentDefault = defaultText;

    /**
     * True while a station label stands in for the text; getText then returns an empty string and
     * the station screen is not prefilled.
     */
    private boolean showingDefault = false;

    /**
     * Previous password value, used to tell whether a character was just typed.
     */
    private String lastText = "";

    /**
     * What the sub label shows, which can differ from the value through stars, the placeholder or
     * the '<' marker.
     */
    protected String displayText = "";

    private int maxLength;

    // 1 = numeric, 2 = password, 3 = station, anything else = free text
    int inputMode;

    private String title;

    /**
     * Appended verbatim to the display on the next refreshText, without touching the value.
     */
    private String pendingInput = "";

    private boolean hasPendingInput = false;

    /**
     * Set by setFocused so the next refreshText only adds or removes the focus marker.
     */
    private boolean refreshPending = false;

    /**
     * Passed on to the station list screen.
     */
    int[] typeFilter = null;

    public TextInputItem(String title, String hint, String initialValue, int mode, int size, Displayable parent) {
        super(title);

        this.title = title;
        this.parent = parent;

        setHint(hint);
        inputMode = mode;
        maxLength = size;

        // Stores the initial value and builds its display text before the item is shown.
        applyInput(initialValue);
        refreshText(initialValue);
    }

    protected TextInputItem(String title) {
        super(title);
        this.title = title;
    }

    /**
     * Pending input comes first, then a focus refresh, then applying newText; newText is ignored
     * in the first two cases and when it already equals the display, and both flags are cleared
     * each time.
     */
    public final void refreshText(String newText) {
        if (hasPendingInput) {
            displayText += pendingInput;
        } else if (refreshPending) {
            updateCaret();
        } else if (!displayText.equals(newText)) {
            applyInput(newText);
        }
        setSubLabel(displayText);
        hasPendingInput = false;
        refreshPending = false;
    }

    /**
     * A null input counts as empty.
     */
    protected void applyInput(String incoming) {
        final String value = incoming != null ? incoming : "";

        if (!value.equals(defaultText)) {
            setValue(value);
        }

        if (value.equals("")) {
            displayText = currentDefault;
            lastText = value;
            // In station mode with a station label as placeholder, the label also becomes the
            // value.
            if (inputMode == 3 && !currentDefault.equals(defaultText)) {
                setValue(currentDefault);
                displayText = currentDefault;
                showingDefault = true;
            }
        } else if (inputMode == 2) {
            // show only the last typed character of a password in clear text
            if (value.length() > 0 && !value.equals(lastText) && value.length() >= lastText.length()) {
                // The value grew, so the newest character stays visible, e.g. going from "ab" to
                // "abc" shows "**c".
                displayText = maskText(value.length() - 1) + value.charAt(value.length() - 1);
                lastText = value;
            } else {
                // A deletion or unchanged value masks everything, e.g. "ab" shows "**".
                displayText = maskText(value.length());
                lastText = value;
            }
        } else {
            displayText = value;
        }

        if (!displayText.equals(currentDefault) && inputMode == 3) {
            showingDefault = false;
        }
    }

    /**
     * On focus it appends '<' once, shows only the marker for an empty value, and adds none to a
     * station placeholder; value must be a String. On losing focus a non-empty password becomes
     * eight stars whatever its length, otherwise the marker and anything after it are cut, and an
     * empty result falls back to the placeholder.
     */
    protected void updateCaret() {
        if (focused && displayText.indexOf("<") == -1) {
            if (((String) value).length() == 0) {
                displayText = "<";
            } else if (!showingDefault) {
                displayText += "<";
            }
        } else if (!focused) {
            if (inputMode == 2
                    && ((String) getValue()).length() != 0) {
                displayText = maskText(8);
            } else if (displayText.indexOf("<") != -1) {
                displayText = displayText.substring(0, displayText.indexOf("<"));
            }

            if (displayText.length() == 0) {
                displayText = currentDefault;
            }

        }
    }

    /**
     * Station mode opens the list screen and returns early; every other mode builds a fresh form
     * on each call.
     */
    @Override
    public void openEditor(boolean emptyDefault) {

        if (inputMode == 3) {
            int count = 0;
            try {
                // The label is parsed as a count for the station screen; a non-numeric label gives
                // 0.
                count = Integer.parseInt(getLabel());
            } catch (Exception ignored) {
            }
            MultiTapTextScreen screen = new StationListScreen(
                    title, parent, this, count, StationListScreen.findStation((String) value), typeFilter);
            // A station placeholder is not prefilled as typed text.
            if (!showingDefault) {
                screen.setText((String) getValue());
            }
            Talnolor.showScreen(screen);
            return;
        }

        // Each edit starts password echo from scratch.
        resetLastText();

        form = new Form("");
        form.setCommandListener(this);

        if (inputMode == 2) {
            // Password fields always start empty; the others are prefilled with the current value.
            textField = new TextField(title, "", maxLength, TextField.PASSWORD);
        } else if (inputMode == 1) {
            textField = new TextField(title, (String) value, maxLength, TextField.NUMERIC);
        } else {
            textField = new TextField(title, (String) value, maxLength, TextField.ANY);
        }
        form.append(textField);
        form.addCommand(backCommand);
        form.addCommand(okCommand);

        Display.getDisplay(Talnolor.midlet).setCurrent(form);
    }

    /**
     * Returns length stars; zero or less gives an empty string.
     */
    private static String maskText(final int length) {
        String result = "";
        for (int i = 0; i < length; i++) {
            result += "*";
        }
        return result;
    }

    /**
     * Back discards the edit; OK turns newlines into spaces, trims, stores the value, and shows
     * eight stars for a non-empty password so its length stays hidden.
     */
    public void commandAction(Command cmd, Displayable disp) {
        if (cmd == backCommand && disp == form) {
            Display.getDisplay(Talnolor.midlet).setCurrent(parent);
        } else if (cmd == okCommand && disp == form) {
            String value = textField.getString().replace('\n', ' ').trim();

            if (inputMode == 2 && value.length() != 0) {
                displayText = maskText(8);
            } else {
                displayText = value;
            }
            setValue(value);

            Display.getDisplay(Talnolor.midlet).setCurrent(parent);
        }
    }

    public void resetLastText() {
        lastText = "";
    }

    public final void resetDefault() {
        showingDefault = false;
        currentDefault = defaultText;
    }

    /**
     * Station placeholders and passwords read as empty.
     */
    public String getText() {
        if (showingDefault || inputMode == 2) {
            return "";
        }
        return (String) getValue();
    }

    public void setPendingInput(String pendingInput) {
        this.pendingInput = pendingInput;
        hasPendingInput = true;
    }
    
    /**
     * Hands a station to the parent when it handles results itself; otherwise stores it here,
     * which in station mode makes its label the displayed default.
     */
    public final void onResult(LocationFilter station, int mode) {
        if (parent instanceof ResultHandler) {
            ((ResultHandler) parent).onResult(station, mode);
        } else {
            setValue(station);

            Talnolor.showScreen(parent);
        }
    }

    /**
     * In mode 3 a station becomes the placeholder, and when the display differs from its label,
     * refreshText re-applies that label and stores it as the value; in other modes a station is
     * reduced to its label before being stored.
     */
    public void setValue(Object newValue) {
        if (inputMode == 3 && newValue instanceof LocationFilter) {
            showingDefault = true;
            currentDefault = ((LocationFilter) newValue).getLabel();
            refreshText(currentDefault);
        } else {
            if (newValue instanceof LocationFilter) {
                newValue = ((LocationFilter) newValue).getLabel();
            }
            super.setValue(newValue);
        }
    }

    /**
     * refreshPending makes refreshText ignore the empty text and only update the focus marker,
     * unless pending input comes first.
     */
    public final void setFocused(boolean focus) {
        super.setFocused(focus);
        refreshPending = true;
        refreshText("");
    }

}

/*
 * Builds a product filter screen from numbered PROD config entries, with line buttons and network
 * toggles under headers, and keeps the selection in step with the ConnectionRequest record store.
 * On opening, the stored line index and network flag string, or config defaults, are restored
 * through restoreSelection. Accepting turns the current selection into a product bit mask via
 * appendSelection and mergeBits, optionally saves the mask, line index and flags, and reports back
 * through the ConfirmListener. applySelection reads and getSelectionCode writes the selection as a
 * string of two-digit indices, while toString sums it up as readable text.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ProductFilterForm extends ItemListScreen implements CommandListener {

    private Command resetCommand = new Command(Localizer.getText("CNF_RESET"), Command.SCREEN, 2);
    private Command acceptCommand = new Command(Localizer.getText("ACCEPT"), Command.SCREEN, 1);
    /**
     * Line buttons in config order; their positions are the indices used in selection codes and in
     * the stored mask value.
     */
    private Vector lines;
    /**
     * Network toggles in config order; position j matches character j of the stored flag string
     * and the index pairs of selection codes.
     */
    private Vector networks;
    private ConfirmListener callback;
    /**
     * When true, accepting writes prod, mask and flag into the ConnectionRequest store.
     */
    private boolean saveSettings;
    private int callbackId;

    public ProductFilterForm(ConfirmListener callback, int callbackId, boolean saveSettings) {
        this.callback = callback;
        this.saveSettings = saveSettings;
        this.callbackId = callbackId;
        setCommandListener(this);

        this.addCommand(ItemListScreen.okCommand);
        this.addCommand(backCommand);
        this.addCommand(acceptCommand);
        this.addCommand(resetCommand);
        Vector itemList = new Vector();
        FormItem acceptItem = new FormItem(Localizer.getText("ACCEPT"));
        acceptItem.setHint("ok");
        itemList.addElement(acceptItem);
        this.lines = new Vector();
        this.networks = new Vector();
        // Reads PROD0, PROD1 and so on until the first missing number. Entries with fewer than
        // three colon-separated parts are skipped, L entries become line buttons and V entries
        // network toggles, each labelled by the localized third part.
        for (int i = 0; Talnolor.config.containsKey("PROD" + i); i++) {
            String entry = (String) Talnolor.config.get("PROD" + i);
            String parts[] = TextUtils.splitOn(entry, ":");
            if (parts.length >= 3) {
                if (parts[0].equals("L")) {
                    // The header is added before the first line only, because the button built
                    // below adds itself to lines and the size is non-zero from then on.
                    if (this.lines.size() == 0) {
                        FormItem lineHeader = new FormItem(Localizer.getText("CR_LINIEN") + ":");
                        lineHeader.setHint("no select");
                        itemList.addElement(lineHeader);
                    }
                    // the item registers itself in the lines vector
                    ButtonItem lineButton = new ButtonItem(Localizer.getText(parts[2]), parts[2], parts[1], "", this.lines);

                    itemList.addElement(lineButton);
                } else if (parts[0].equals("V")) {
                    if (this.networks.size() == 0) {
                        FormItem networkHeader = new FormItem(Localizer.getText("CR_VKR") + ":");
                        networkHeader.setHint("no select");
                        itemList.addElement(networkHeader);
                    }
                    ToggleButtonItem toggle = new ToggleButtonItem(Localizer.getText(parts[2]), parts[2], parts[1]);
                    this.networks.addElement(toggle);
                    itemList.addElement(toggle);
                }
            }
        }

        RecordCache infostore = RecordCache.getStore("ConnectionRequest");
        int selectedLine = 0;
        try {
            selectedLine = Integer.parseInt(infostore.getString("mask"));
        } catch (Exception e) {
        }
        // Stored flags win over the PROD_DEF_ITEMS_KEY default. With neither, the empty string
        // makes restoreSelection switch every network on.
        final String networkFlags = (infostore.containsKey("flag") ? 
                            infostore.getString("flag") : 
                            (Talnolor.config.containsKey("PROD_DEF_ITEMS_KEY") ? (String) Talnolor.config.get("PROD_DEF_ITEMS_KEY") : ""));
        
        restoreSelection(selectedLine, networkFlags);

        FormItem[] itemArray = new FormItem[itemList.size()];
        itemList.copyInto(itemArray);
        setItems(itemArray);
        setHeaderItem(new FormItem(new SymbolImage(Talnolor.logoImage), Localizer.getText("CR_PROD")));
    }

    public final void applySelection(String code) {
        if (code.length() == 0) {
            commandAction(resetCommand, this);
            commandAction(ItemListScreen.okCommand, this);
            return;
        }
        int i = 0;
        try {
            if (this.lines.size() > 0) {
                ((ButtonItem) this.lines.elementAt(Integer.parseInt(code.substring(0, 2)))).openEditor(true);
                i = 2;
            }
        } catch (Exception e) {
        }
        for (int j = 0; j < this.networks.size(); j++) {
            if (((String[]) ((ToggleButtonItem) this.networks.elementAt(j)).getValue())[1].equals("1")) {
                ((ToggleButtonItem) this.networks.elementAt(j)).openEditor(false);
            }
        }
        for (int k = i; k < code.length(); k += 2) {
            try {
                ((ToggleButtonItem) this.networks.elementAt(Integer.parseInt(code.substring(k, k + 2)))).openEditor(true);
            } catch (Exception e) {
            }
        }

    }

    public final String getSelectionCode() {
        StringBuffer code = new StringBuffer();
        for (int i = 0; i < this.lines.size(); i++) {
            if (((ButtonItem) this.lines.elementAt(i)).getValue() != null) {
                if (i <= 9) {
                    code.append('0');
                }
                code.append(i);
            }
        }

        for (int j = 0; j < this.networks.size(); j++) {
            if (((String[]) ((ToggleButtonItem) this.networks.elementAt(j)).getValue())[1].equals("1")) {
                if (j <= 9) {
                    code.append('0');
                }
                code.append(j);
            }
        }
        return code.toString();
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Without a callback, back does nothing on this screen.
        if (command == backCommand) {
            if (callback != null) {
                callback.handleConfirm(false, callbackId);
                return;
            }
        } else {
            if (command == resetCommand) {
                if (Talnolor.config.containsKey("PROD_DEF_ITEMS_KEY")) {
                    restoreSelection(0, (String) Talnolor.config.get("PROD_DEF_ITEMS_KEY"));
                } else {
                    restoreSelection(0, "");
                }
                repaint();
                return;
            }
            // Ok only accepts while the highlighted item is the accept entry hinted ok; the
            // headers are hinted no select.
            if (command == acceptCommand || (command == ItemListScreen.okCommand && getSelectedItem().getHint().equals("ok"))) {
                StringBuffer productFilter = new StringBuffer();
                StringBuffer networkFlags = new StringBuffer();
                StringBuffer lineIndex = new StringBuffer();
                appendSelection(productFilter, networkFlags, lineIndex);
                if (saveSettings) {
                    RecordCache infostore = RecordCache.getStore("ConnectionRequest");
                    infostore.putString("prod", productFilter.toString());
                    infostore.putString("mask", lineIndex.toString());
                    infostore.putString("flag", networkFlags.toString());
                }

                if (callback != null) {
                    callback.handleConfirm(true, callbackId);
                }
            }
        }
    }

    /**
     * productMask receives the product bit mask, networkFlags one '1' or '0' per network in list
     * order, and lineIndex the index of the first selected line. Networks are OR-ed in, the line
     * mask then clears bits, and PROD_FIL is OR-ed last so its bits survive. Example: networks 1100
     * and 0011 give 1111, line 1010 gives 1010, and PROD_FIL 0001 gives 1011.
     */
    private void appendSelection(StringBuffer productMask, StringBuffer networkFlags, StringBuffer lineIndex) {
        for (int i = 0; i < this.networks.size(); i++) {
            if (((String[]) ((ToggleButtonItem) this.networks.elementAt(i)).getValue())[1].equals("1")) {
                ProductFilterForm.mergeBits(productMask, ((String[]) ((ToggleButtonItem) this.networks.elementAt(i)).getValue())[0], '1');
                networkFlags.append("1");
            } else {
                networkFlags.append("0");
            }
        }
        for (int j = 0; j < this.lines.size(); j++) {
            if (((ButtonItem) this.lines.elementAt(j)).getValue() != null) {
                ProductFilterForm.mergeBits(productMask, (String) ((ButtonItem) this.lines.elementAt(j)).getValue(), '0');
                lineIndex.append(Integer.toString(j));
                break;
            }
        }

        if (Talnolor.config.containsKey("PROD_FIL")) {
            ProductFilterForm.mergeBits(productMask, (String) Talnolor.config.get("PROD_FIL"), '1');
        } else {
            ProductFilterForm.mergeBits(productMask, "", '1');
        }
    }

    /**
     * Returns the shorter of the selected and unselected summaries, keeping the selected one on a
     * tie or when the unselected one is empty. Example: with four of five items on, the text
     * naming the one excluded item is chosen if it is the shorter one.
     */
    public final String toString() {
        String selectedText = listItems(true);
        String unselectedText = listItems(false);
        if ((unselectedText.length() < selectedText.length()) && unselectedText.length() > 0) {
            return unselectedText;
        } else {
            return selectedText;
        }
    }

    /**
     * selected true lists selected items, false lists unselected ones, counting lines and networks
     * together.
     */
    private String listItems(boolean flag) {
        StringBuffer stringbuffer = new StringBuffer();
        int i = 0;
        for (int j = 0; j < this.lines.size(); j++) {
            ButtonItem button = (ButtonItem) this.lines.elementAt(j);
            if ((button.getValue() != null && flag) || (button.getValue() == null && !flag)) {
                if (stringbuffer.length() > 0) {
                    stringbuffer.append(", ");
                }
                stringbuffer.append(Localizer.getText(button.getHint()));
                i++;
            }
        }

        for (int k = 0; k < this.networks.size(); k++) {
            ToggleButtonItem item = (ToggleButtonItem) this.networks.elementAt(k);

            if ((((String[]) item.getValue())[1].equals("1") && flag) || (((String[]) item.getValue())[1].equals("0") && !flag)) {
                if (stringbuffer.length() > 0) {
                    stringbuffer.append(", ");
                }
                stringbuffer.append(Localizer.getText(item.getHint()));
                i++;
            }
        }

        // Example with flag false and nothing unselected: i stays 0 and the all products text is
        // returned.
        if (i == 0) {
            stringbuffer.setLength(0);
            stringbuffer.append(flag ? Localizer.getText("AB_AN_NO_PRODUCTS") : Localizer.getText("AB_AN_ALL_PRODUCTS"));
        } else if (i == this.lines.size() + this.networks.size()) {
            stringbuffer.setLength(0);
            stringbuffer.append(flag ? Localizer.getText("AB_AN_ALL_PRODUCTS") : Localizer.getText("AB_AN_NO_PRODUCTS"));
        } else {
            stringbuffer.insert(0, Localizer.getText(flag ? "AB_AN_NUR" : "AB_AN_KEIN") + " ");
        }
        return stringbuffer.toString();
    }

    /**
     * selectedLine indexes lines, not networks, and an out-of-range value throws from
     * elementAt. Network j is switched off only where networkFlags has a char other than '1' at j;
     * networks past the end of the string are switched on.
     */
    public final void restoreSelection(int selectedLine, String networkFlags) {
        RecordCache.getStore("ConnectionRequest");

        // selectedLine is ignored when there are no lines.
        if (lines.size() > 0) {
            ((ButtonItem) this.lines.elementAt(selectedLine)).openEditor(true);
        }

        for (int j = 0; j < this.networks.size(); j++) {
            if ((j < networkFlags.length()) && (networkFlags.charAt(j) != '1')) {
                // Only toggles that are currently on are switched off. Example: flags 10 with
                // three networks leaves network 0 on, turns 1 off and switches 2 on.
                if (((String[]) ((ToggleButtonItem) networks.elementAt(j)).getValue())[1].equals("1")) {
                    ((ToggleButtonItem) networks.elementAt(j)).openEditor(false);
                }
            } else {
                ((ToggleButtonItem) this.networks.elementAt(j)).openEditor(true);
            }
        }
    }

    /**
     * Pads both strings to equal length with '0', then copies every bit char from mask into
     * bits, so '1' acts as OR and '0' as AND. With '0', a shorter mask clears every position
     * past its end. Example: bits 110, mask 0101, bit '0' gives 0100.
     */
    private static void mergeBits(StringBuffer bits, String mask, char bit) {
        StringBuffer paddedMask = new StringBuffer(mask);
        // grow smaller buffer to match larger buffer
        for (int i = bits.length(); i < paddedMask.length(); i++) {
            bits.append('0');
        }
        for (int i = paddedMask.length(); i < bits.length(); i++) {
            paddedMask.append('0');
        }
        // copy bits from mask
        for (int i = 0; i < bits.length(); i++) {
            // Positions where the mask holds the other character leave bits unchanged.
            if (paddedMask.charAt(i) == bit) {
                bits.setCharAt(i, bit);
            }
        }
    }

    /**
     * Computes the mask from the current selection without saving anything; the flag and line
     * buffers are discarded.
     */
    public final String getProductMask() {
        StringBuffer productFilter = new StringBuffer();
        appendSelection(productFilter, new StringBuffer(), new StringBuffer());
        return productFilter.toString();
    }

}

package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Lets the user pick lines and networks from the PRODn config entries and turns the choice into a
 * product bit mask plus stored selection strings. Only the first selected line is used when
 * building the mask.
 */
public final class ProductFilterForm extends ItemListScreen implements CommandListener {

    private Command resetCommand = new Command(Localizer.getText("CNF_RESET"), Command.SCREEN, 2);
    private Command acceptCommand = new Command(Localizer.getText("ACCEPT"), Command.SCREEN, 1);
    private Vector lines;
    private Vector networks;
    private ConfirmListener callback;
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
        Vector vector1 = new Vector();
        FormItem btn1 = new FormItem(Localizer.getText("ACCEPT"));
        btn1.setHint("ok");
        vector1.addElement(btn1);
        this.lines = new Vector();
        this.networks = new Vector();
        // Reads PROD0, PROD1 and so on until the first missing key, so a gap ends the list. Each
        // entry is type:value:label; entries with fewer than three parts are skipped, and only
        // types L and V are used.
        for (int i = 0; Talnolor.config.containsKey("PROD" + i); i++) {
            String s = (String) Talnolor.config.get("PROD" + i);
            String as[] = TextUtils.splitOn(s, ":");
            if (as.length >= 3) {
                if (as[0].equals("L")) {
                    if (this.lines.size() == 0) {
                        FormItem item = new FormItem(Localizer.getText("CR_LINIEN") + ":");
                        item.setHint("no select");
                        vector1.addElement(item);
                    }
                    // the item registers itself in the lines vector
                    ButtonItem item1 = new ButtonItem(Localizer.getText(as[2]), as[2], as[1], "", this.lines);

                    vector1.addElement(item1);
                } else if (as[0].equals("V")) {
                    if (this.networks.size() == 0) {
                        FormItem formitem = new FormItem(Localizer.getText("CR_VKR") + ":");
                        formitem.setHint("no select");
                        vector1.addElement(formitem);
                    }
                    ToggleButtonItem toggle = new ToggleButtonItem(Localizer.getText(as[2]), as[2], as[1]);
                    this.networks.addElement(toggle);
                    vector1.addElement(toggle);
                }
            }
        }

        RecordCache infostore = RecordCache.getStore("ConnectionRequest");
        // A missing or non-numeric stored mask falls back to line index 0.
        int i = 0;
        try {
            i = Integer.parseInt(infostore.getString("mask"));
        } catch (Exception e) {
        }
        // Network flags come from the saved request, else the configured defaults, else an empty
        // string, which switches every network on.
        final String tmp = (infostore.containsKey("flag") ? 
                            infostore.getString("flag") : 
                            (Talnolor.config.containsKey("PROD_DEF_ITEMS_KEY") ? (String) Talnolor.config.get("PROD_DEF_ITEMS_KEY") : ""));
        
        restoreSelection(i, tmp);

        FormItem[] aformitem = new FormItem[vector1.size()];
        vector1.copyInto(aformitem);
        setItems(aformitem);
        setHeaderItem(new FormItem(new SymbolImage(Talnolor.logoImage), Localizer.getText("CR_PROD")));
    }

    /**
     * The code is a run of two-digit indices. With lines present, the first pair is the line index
     * and the rest are network indices.
     */
    public final void applySelection(String s) {
        // An empty code restores the defaults and then acts as OK.
        if (s.length() == 0) {
            commandAction(resetCommand, this);
            commandAction(ItemListScreen.okCommand, this);
            return;
        }
        int i = 0;
        try {
            // If the first pair fails, i stays 0 and that pair is read again as a network index.
            if (this.lines.size() > 0) {
                ((ButtonItem) this.lines.elementAt(Integer.parseInt(s.substring(0, 2)))).openEditor(true);
                i = 2;
            }
        } catch (Exception exception) {
        }
        // All networks are switched off first, so only the listed ones end up on.
        for (int j = 0; j < this.networks.size(); j++) {
            if (((String[]) ((ToggleButtonItem) this.networks.elementAt(j)).getValue())[1].equals("1")) {
                ((ToggleButtonItem) this.networks.elementAt(j)).openEditor(false);
            }
        }
        // A bad or out-of-range pair is skipped without stopping the loop.
        for (int k = i; k < s.length(); k += 2) {
            try {
                ((ToggleButtonItem) this.networks.elementAt(Integer.parseInt(s.substring(k, k + 2)))).openEditor(true);
            } catch (Exception exception1) {
            }
        }

    }

    /**
     * Writes the format applySelection reads: every selected line, then every network that is on,
     * as two-digit indices. Example: line 1 with networks 0 and 3 gives "010003". An index above
     * 99 yields three digits and breaks the pairing.
     */
    public final String rebuildSoftKeys() {
        StringBuffer stringbuffer = new StringBuffer();
        for (int i = 0; i < this.lines.size(); i++) {
            if (((ButtonItem) this.lines.elementAt(i)).getValue() != null) {
                if (i <= 9) {
                    stringbuffer.append('0');
                }
                stringbuffer.append(i);
            }
        }

        for (int j = 0; j < this.networks.size(); j++) {
            if (((String[]) ((ToggleButtonItem) this.networks.elementAt(j)).getValue())[1].equals("1")) {
                if (j <= 9) {
                    stringbuffer.append('0');
                }
                stringbuffer.append(j);
            }
        }
        return stringbuffer.toString();
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Without a callback, Back does nothing.
        if (command == backCommand) {
            if (callback != null) {
                callback.handleConfirm(false, callbackId);
                return;
            }
        } else {
            if (command == resetCommand) {
                // Reset selects line 0 and the configured default networks. Without a default,
                // every network is switched on.
                if (Talnolor.config.containsKey("PROD_DEF_ITEMS_KEY")) {
                    restoreSelection(0, (String) Talnolor.config.get("PROD_DEF_ITEMS_KEY"));
                } else {
                    restoreSelection(0, "");
                }
                repaint();
                return;
            }
            // OK only accepts when the focused item is the accept button with hint "ok".
            if (command == acceptCommand || (command == ItemListScreen.okCommand && getSelectedItem().getHint().equals("ok"))) {
                StringBuffer productFilter = new StringBuffer();
                StringBuffer selectedIds = new StringBuffer();
                StringBuffer lineSelectionFlags = new StringBuffer();
                appendSelection(productFilter, selectedIds, lineSelectionFlags);
                if (saveSettings) {
                    RecordCache infostore = RecordCache.getStore("ConnectionRequest");
                    infostore.putString("prod", productFilter.toString());
                    infostore.putString("mask", lineSelectionFlags.toString());
                    infostore.putString("flag", selectedIds.toString());
                }

                if (callback != null) {
                    callback.handleConfirm(true, callbackId);
                }
            }
        }
    }

    /**
     * b0 receives the product bit mask, b1 one '1' or '0' per network in list order, and b2 the
     * index of the first selected line. Networks are OR-ed in, the line mask then clears bits, and
     * PROD_FIL is OR-ed last so its bits survive. Example: networks 1100 and 0011 give 1111, line
     * 1010 gives 1010, and PROD_FIL 0001 gives 1011.
     */
    private void appendSelection(StringBuffer b0, StringBuffer b1, StringBuffer b2) {
        for (int i = 0; i < this.networks.size(); i++) {
            if (((String[]) ((ToggleButtonItem) this.networks.elementAt(i)).getValue())[1].equals("1")) {
                ProductFilterForm.mergeBits(b0, ((String[]) ((ToggleButtonItem) this.networks.elementAt(i)).getValue())[0], '1');
                b1.append("1");
            } else {
                b1.append("0");
            }
        }
        for (int j = 0; j < this.lines.size(); j++) {
            if (((ButtonItem) this.lines.elementAt(j)).getValue() != null) {
                ProductFilterForm.mergeBits(b0, (String) ((ButtonItem) this.lines.elementAt(j)).getValue(), '0');
                b2.append(Integer.toString(j));
                // Only the first selected line counts.
                break;
            }
        }

        if (Talnolor.config.containsKey("PROD_FIL")) {
            ProductFilterForm.mergeBits(b0, (String) Talnolor.config.get("PROD_FIL"), '1');
        } else {
            // An empty string changes no bits.
            ProductFilterForm.mergeBits(b0, "", '1');
        }
    }

    /**
     * Shows the shorter of the selected list and the unselected list; ties and an empty unselected
     * text go to the selected list.
     */
    public final String toString() {
        String s = scroll(true);
        String s1 = scroll(false);
        if ((s1.length() < s.length()) && s1.length() > 0) {
            return s1;
        } else {
            return s;
        }
    }

    /**
     * flag true lists selected items, false lists unselected ones, counting lines and networks
     * together.
     */
    private String scroll(boolean flag) {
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

        for (int i1 = 0; i1 < this.networks.size(); i1++) {
            ToggleButtonItem item = (ToggleButtonItem) this.networks.elementAt(i1);

            if ((((String[]) item.getValue())[1].equals("1") && flag) || (((String[]) item.getValue())[1].equals("0") && !flag)) {
                if (stringbuffer.length() > 0) {
                    stringbuffer.append(", ");
                }
                stringbuffer.append(Localizer.getText(item.getHint()));
                i++;
            }
        }

        // No match or every item matching is replaced by a fixed all-products or no-products text.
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
     * selectedNetwork indexes lines, not networks, and an out-of-range value throws from
     * elementAt. Network j is switched off only where networkFlags has a char other than '1' at j;
     * networks past the end of the string are switched on.
     */
    public final void restoreSelection(int selectedNetwork, String networkFlags) {
        RecordCache.getStore("ConnectionRequest");

        if (lines.size() > 0) {
            ((ButtonItem) this.lines.elementAt(selectedNetwork)).openEditor(true);
        }

        for (int j = 0; j < this.networks.size(); j++) {
            if ((j < networkFlags.length()) && (networkFlags.charAt(j) != '1')) {
                // openEditor(false) is only called on a network that is currently on.
                if (((String[]) ((ToggleButtonItem) networks.elementAt(j)).getValue())[1].equals("1")) {
                    ((ToggleButtonItem) networks.elementAt(j)).openEditor(false);
                }
            } else {
                ((ToggleButtonItem) this.networks.elementAt(j)).openEditor(true);
            }
        }
    }

    /**
     * Pads both strings to equal length with '0', then copies every breset char from sabo into
     * sselect, so '1' acts as OR and '0' as AND. With '0', a shorter sabo clears every position
     * past its end. Example: sselect 110, sabo 0101, breset '0' gives 0100.
     */
    private static void mergeBits(StringBuffer sselect, String sabo, char breset) {
        StringBuffer substitute = new StringBuffer(sabo);
        // grow smaller buffer to match larger buffer
        for (int i = sselect.length(); i < substitute.length(); i++) {
            sselect.append('0');
        }
        for (int i = substitute.length(); i < sselect.length(); i++) {
            substitute.append('0');
        }
        // copy bits from sabo
        for (int i = 0; i < sselect.length(); i++) {
            if (substitute.charAt(i) == breset) {
                sselect.setCharAt(i, breset);
            }
        }
    }

    /**
     * Returns only the product bit mask; the network flags and line index are discarded and
     * nothing is stored.
     */
    public final String openOverlay() {
        StringBuffer productFilter = new StringBuffer();
        appendSelection(productFilter, new StringBuffer(), new StringBuffer());
        return productFilter.toString();
    }

}

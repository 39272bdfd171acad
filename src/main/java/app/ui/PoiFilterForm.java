/*
 * Offers a station toggle and one toggle per visible POI category from the config, then opens a
 * ResultScreen filtered by what the user switched on. The constructor builds the list with a
 * continue entry first and the station toggle second, and commandAction reads the toggles by those
 * positions to derive a combined flag and a pipe-separated product string. Back returns to the
 * screen this form was opened from.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class PoiFilterForm extends ItemListScreen implements CommandListener {

    private Displayable oldScreen;
    private ResultHandler callback = null;
    private int resultId;
    private LocationFilter loc;
    private Command continueCommand = new Command(Localizer.getText("CMD_CONTINUE"), Command.SCREEN, 1);
    boolean animate = false;

    public PoiFilterForm(Displayable oldScreen, ResultHandler callback, int responseId, LocationFilter loc, boolean animate) {
        this.loc = loc;
        this.oldScreen = oldScreen;
        this.callback = callback;
        this.resultId = responseId;
        this.animate = animate;

        this.addCommand(ItemListScreen.okCommand);
        this.addCommand(backCommand);
        this.addCommand(continueCommand);
        setCommandListener(this);

        Vector items = new Vector();
        FormItem btn = new FormItem(Localizer.getText("CMD_CONTINUE"));
        btn.setHint("ok");
        items.addElement(btn);

        ToggleButtonItem item = new ToggleButtonItem(Localizer.getText("LOC_STATION"), "poi", "0");
        // The station toggle starts switched on; openEditor(true) is the same call
        // ProductFilterForm uses to switch its toggles on.
        item.openEditor(true);
        items.addElement(item);

        // Reads POI1, POI2 and so on, stopping at the first missing number. An entry needs at
        // least three colon-separated parts, and only those starting with V become toggles,
        // labelled by the localized third part with the second part passed as the value.
        for (int i = 1; Talnolor.config.containsKey("POI" + i); i++) {
            String setting = (String) Talnolor.config.get("POI" + i);
            String[] parts = TextUtils.splitOn(setting, ":");
            if (parts.length < 3) {
                continue;
            }
            if (parts[0].equals("V")) {
                items.addElement(new ToggleButtonItem(Localizer.getText(parts[2]), "poi", parts[1]));
            }
        }

        FormItem[] itemArray = new FormItem[items.size()];
        items.copyInto(itemArray);
        setItems(itemArray);
        setHeaderItem(new FormItem(new SymbolImage(Talnolor.logoImage), Localizer.getText("POI_FORM_TITLE")));
    }

    public PoiFilterForm(Displayable oldScreen, ResultHandler callback, int responseId, LocationFilter loc) {
        this(oldScreen, callback, responseId, loc, false);
    }

    public final void commandAction(Command c, Displayable d) {

        FormItem selected = getSelectedItem();
        if (c == backCommand) {
            Display.getDisplay(Talnolor.midlet).setCurrent(oldScreen);
            return;
        }

        // The ok command only proceeds while the highlighted item is the continue entry, the one
        // given the hint ok.
        if (c == continueCommand || (c == ItemListScreen.okCommand && selected.getHint().equals("ok"))) {
            int stationFlag = 0;
            int poiFlag = 0;
            String product = "";

            // item 1 is the station toggle, the following items are POI categories
            for (int i = 1; i < getItemCount(); i++) {
                // Example: station on plus two categories whose values start with a and b gives
                // the flag 2 + 4 = 6 and the product a|b. Categories alone give 4, and the station
                // alone gives 2 with an empty product.
                if (getItem(i).getValue() != null && ((String[]) getItem(i).getValue())[1].equals("1")) {
                    if (i == 1) {
                        stationFlag = 2;
                    } else {
                        poiFlag = 4;
                        if (!product.equals("")) {
                            product = product + "|";
                        }
                        product = product + ((String[]) getItem(i).getValue())[0];
                    }
                }
            }
            
            // With nothing switched on, a warning is shown that returns to this form, and no
            // search starts.
            if (stationFlag == 0 && poiFlag == 0) {
                Talnolor.showScreen(new TextScreen(Localizer.getText("CAP_WARN"), Localizer.getText("POI_FORM_WARN"), PoiFilterForm.this));
                return;
            }
            ResultScreen scr = new ResultScreen(loc, callback, resultId, this, stationFlag + poiFlag, product);
            // animate only adds automatic map display on the result screen.
            if (animate) {
                scr.autoShowMap = true;
            }
            Talnolor.showScreen(scr);
        }
    }

}

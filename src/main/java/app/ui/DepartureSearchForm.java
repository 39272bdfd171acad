/*
 * Builds a departure query screen for one origin. A list of four items lets the user pick
 * transport products through a ProductFilterForm, a direction through a StationListScreen and a
 * free text through a plain Form, and then start the request. The chosen values live in this
 * object's fields. The editor and station list report back through handleConfirm and onResult,
 * which only store values and return here, while showNotify rebuilds every sub-label from those
 * fields each time the screen reappears. Both the create item and the create command lead to
 * startRequest.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class DepartureSearchForm extends ItemListScreen implements ConfirmListener, ResultHandler, CommandListener {
    private FormItem createItem = new FormItem(Localizer.getText("AN_AB_CREATE"), Localizer.getText("AN_AB_CREATE_HELP"));
    private FormItem productsItem = new FormItem(Localizer.getText("CR_PROD"));
    private ProductFilterForm editor;
    private Displayable returnScreen;
    private LocationFilter origin;
    /**
     * productCodes is only used to hand the editor its last accepted selection when it reopens,
     * while viaCodes is the mask that goes into the request.
     */
    private String productCodes = "", viaCodes = "";
    private String productText = "";
    private LocationFilter direction = null;
    private FormItem directionItem = new FormItem(Localizer.getText("AN_AB_DIRECTION"), Localizer.getText("AN_AB_DIRECTION_HELP"));
    private String text = "";
    private FormItem textItem = new FormItem(Localizer.getText("AN_AB_TEXT"), Localizer.getText("AN_AB_TEXT_HELP"));
    /**
     * Non-null only while the text entry form is shown; commandAction compares the sender with it
     * to tell OK or back on that form apart from this screen.
     */
    private Form textForm = null;
    private Command createCommand = new Command(Localizer.getText("AN_AB_CREATE"), Command.SCREEN, 3);
    private Command resetProductsCommand = new Command(Localizer.getText("AN_AB_RESET_PRODUCTS"), Command.SCREEN, 4);
    private Command resetDirectionCommand = new Command(Localizer.getText("AN_AB_RESET_DIRECTION"), Command.SCREEN, 5);
    private Command resetTextCommand = new Command(Localizer.getText("AN_AB_RESET_TEXT"), Command.SCREEN, 6);

    public DepartureSearchForm(LocationFilter origin, Displayable returnScreen) {
        this.origin = origin;
        this.returnScreen = returnScreen;

        addCommand(okCommand);
        addCommand(backCommand);
        addCommand(createCommand);
        addCommand(resetProductsCommand);
        addCommand(resetDirectionCommand);
        addCommand(resetTextCommand);
        setCommandListener(this);

        /* aufbau der ItemListScreen */
        FormItem headerItem = new FormItem(Localizer.getText("ANAB_TITLE1"));
        headerItem.setLeftImage(new SymbolImage(Talnolor.logoImage));
        setHeaderItem(headerItem);
        setItems(new FormItem[] {createItem, productsItem, directionItem, textItem});

        /* Verkehrsmittelauswahl */
        editor = new ProductFilterForm(this, 0, false);
        editor.applySelection("");
        if (Talnolor.config.containsKey("ANAB_FIL")) {
            editor.restoreSelection(0, (String) Talnolor.config.get("ANAB_FIL"));
        }
        productCodes = editor.getSelectionCode();
        productText = editor.toString();
        viaCodes = editor.getProductMask();
    }

    public final void commandAction(Command c, Displayable s) {
        if (c.equals(backCommand)) {
            // Back on this screen goes to the caller's screen; back on the text form drops the
            // form and keeps the previous text.
            if (s.equals(this)) {
                Display.getDisplay(Talnolor.midlet).setCurrent(returnScreen);
            } else if (s.equals(textForm)) {
                textForm = null;
                Display.getDisplay(Talnolor.midlet).setCurrent(this);
            }
        } else if (c.equals(okCommand)) {
            if (s.equals(textForm)) {
                text = ((TextField) textForm.get(0)).getString();
                textForm = null;
                Display.getDisplay(Talnolor.midlet).setCurrent(this);
            } else if (getSelectedItem() == null) {
                /* nothing to do */
            } else if (getSelectedItem().equals(createItem)) {
                startRequest();
            } else if (getSelectedItem().equals(productsItem)) {
                // The editor is reloaded with the last accepted selection, so choices abandoned on
                // an earlier visit are dropped.
                editor.applySelection(productCodes);
                Display.getDisplay(Talnolor.midlet).setCurrent(editor);
            } else if (getSelectedItem().equals(directionItem)) {
                // The list gets the current direction as its start value and this object as its
                // listener, so the pick arrives in onResult.
                Display.getDisplay(Talnolor.midlet).setCurrent(
                        new StationListScreen(Localizer.getText("SL_CHOOSE_DIR"), this, this,
                                0, direction, new int[] {1}));
            } else if (getSelectedItem().equals(textItem)) {
                // A new form is built on each visit, preloaded with the current text and limited
                // to 100 characters.
                textForm = new Form(Localizer.getText("AN_AB_TEXT"));
                TextField tf = new TextField(Localizer.getText("MAP_TEXT"), text, 100, TextField.ANY);
                tf.setMaxSize(tf.getMaxSize());
                textForm.append(tf);
                textForm.addCommand(okCommand);
                textForm.addCommand(backCommand);
                textForm.setCommandListener(this);
                Display.getDisplay(Talnolor.midlet).setCurrent(textForm);
            }
        } else if (c.equals(resetProductsCommand)) {
            editor.applySelection("");
            if (Talnolor.config.containsKey("ANAB_FIL")) {
                editor.restoreSelection(0, (String) Talnolor.config.get("ANAB_FIL"));
            }
            productCodes = editor.getSelectionCode();
            viaCodes = editor.getProductMask();
            productText = editor.toString();
            // This screen stays visible after a menu command, so showNotify does not run and the
            // sub-label is set here directly; the two reset branches below do the same.
            productsItem.setSubLabel(productText);
            repaint();
        } else if (c.equals(resetDirectionCommand)) {
            direction = null;
            directionItem.setSubLabel(Localizer.getText("AN_AB_DIRECTION_HELP"));
            repaint();
        } else if (c.equals(resetTextCommand)) {
            text = "";
            textItem.setSubLabel(Localizer.getText("AN_AB_TEXT_HELP"));
            repaint();
        } else if (c.equals(createCommand)) {
            startRequest();
        }
    }

    public final void handleConfirm(boolean yes, int type) {
        // Only confirmations of type 0 are handled. Declining keeps the cached values and still
        // returns to this screen.
        if (type == 0) {
            if (yes) {
                productCodes = editor.getSelectionCode();
                viaCodes = editor.getProductMask();
                productText = editor.toString();
            }
            Display.getDisplay(Talnolor.midlet).setCurrent(this);
        }
    }

    public final void onResult(LocationFilter station, int index) {
        // The index is not used; the sub-label is updated in showNotify once this screen is shown
        // again.
        this.direction = station;
        Display.getDisplay(Talnolor.midlet).setCurrent(this);
    }

    protected final void showNotify() {
        super.showNotify();
        productsItem.setSubLabel(productText);
        if (direction != null) {
            directionItem.setSubLabel(direction.getLabel());
        } else {
            directionItem.setSubLabel(Localizer.getText("AN_AB_DIRECTION_HELP"));
        }
        // A null or empty text shows the help line instead.
        if ((text != null) && !text.equals("")) {
            textItem.setSubLabel(text);
        } else {
            textItem.setSubLabel(Localizer.getText("AN_AB_TEXT_HELP"));
        }
    }

    private void startRequest() {
        LocationFilter origin = this.origin;
        Displayable returnScreen = this.returnScreen;
        String viaCodes = this.viaCodes;
        // Without a direction the request gets an empty array, not null.
        String[] directions = ((direction != null) ? new String[] {direction.getQuery()} : new String[] {});
        String text = this.text;
        // The summary always starts with this label, so sb is never empty below and every later
        // part gets a comma in front. Example: products "Bus", direction label "Central" and text
        // "x" give the label, then "Bus, ", the AN_AB_DIRECTION text, " Central, ", the MAP_TEXT
        // text and " x".
        String label = Localizer.getText("AN_AB_ABFAHRTEN") + ": ";
        StringBuffer sb = new StringBuffer();
        sb.append(label);
        if (productText.length() > 0) {
            sb.append(productText);
        }
        if (direction != null) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(Localizer.getText("AN_AB_DIRECTION"));
            sb.append(' ');
            sb.append(this.direction.getLabel());
        }
        if (this.text.length() > 0) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(Localizer.getText("MAP_TEXT"));
            sb.append(' ');
            sb.append(this.text);
        }
        // The request values and the summary go to a new RequestTask; the object is not kept here.
        new RequestTask(origin, returnScreen, viaCodes, directions, text, 20, sb.toString());
    }
}

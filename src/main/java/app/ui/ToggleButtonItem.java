/*
 * Form item that acts as an on/off button. value holds the command code and "1" or "0" for its
 * state. The left image shows frame 0 of the button image when pressed and frame 1 when released.
 */
package app.ui;

import javax.microedition.lcdui.Image;

public final class ToggleButtonItem extends FormItem {
  private Image icon;

  private boolean pressed = false;

  public ToggleButtonItem(String commandLabel, String hint, String commandCode) {
    super(commandLabel);
    this.hint = hint;
    value = new String[2];
    ((String[]) value)[0] = commandCode;
    ((String[]) value)[1] = "0";
    icon = null;
    try {
      icon = Image.createImage("/buttons.png");
    } catch (Exception e) {
      // ignore
    }
    super.setLeftImage(new SymbolImage(icon, 1));
  }

  public final void openEditor(boolean forward) {
    // A forward call always presses; only a backward call releases a pressed button.
    if (pressed && !forward) {
      super.setLeftImage(new SymbolImage(icon, 1));
      pressed = false;
      ((String[]) value)[1] = "0";
    } else {
      super.setLeftImage(new SymbolImage(icon, 0));
      pressed = true;
      ((String[]) value)[1] = "1";
    }
  }

}

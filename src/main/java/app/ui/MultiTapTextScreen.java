/*
 * Turns keypad presses into text for the selected TextInputItem of an item list, using multi-tap
 * entry. Each digit key cycles through one row of keyMap, chosen by the static multiTapMode (0
 * lower case, 1 upper case, 2 for typing characters directly), and the buffer is pushed to the
 * item with handleCommand(commitCommand) after every change. A new Timer starts after each key.
 * When it fires, onTimer ends the current cycle and sends doneCommand, so the next press of the
 * same key starts a new character. showNotify and the blank command reload the buffer from the
 * item.
 */
package app.ui;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

public abstract class MultiTapTextScreen extends ItemListScreen implements
    ItemSelectionListener {
  private String text = "";

  /**
   * Static, so every instance shares the case mode.
   */
  private static int multiTapMode;

  /**
   * Digit of the key now being cycled, or -1 when the next digit press starts a new character.
   */
  private int lastKey = -1;

  private int cycleIndex = 0;

  private long timeoutMillis = 1000L;

  private Timer timer = null;

  private boolean timerActive = false;

  /**
   * Indexed as keyMap[mode][digit][cycleIndex]. Rows differ in length, so cycleIndex wraps per
   * row. Only modes 0 and 1 reach it, because digits skip cycling in mode 2.
   */
  private static final char[][][] keyMap = new char[][][] {
                                         {
                                             {' ', '0'},
                                             {'.', ',', '?', '!', '1'},
                                             {'a', 'b', 'c', '2', (char) 228,
                                                 (char) 224, (char) 226, (char) 230,
                                                 (char) 231},
                                             {'d', 'e', 'f', '3', (char) 232,
                                                 (char) 233, (char) 234, (char) 235},
                                             {'g', 'h', 'i', '4', (char) 236,
                                                 (char) 237, (char) 238, (char) 239},
                                             {'j', 'k', 'l', '5', (char) 322},
                                             {'m', 'n', 'o', '6', (char) 246,
                                                 (char) 242, (char) 243, (char) 244},
                                             {'p', 'q', 'r', 's', '7', (char) 223},
                                             {'t', 'u', 'v', '8', (char) 252,
                                                 (char) 249, (char) 250, (char) 251},
                                             {'w', 'x', 'y', 'z', '9'}}, 
                                         {
                                             {' ', '0'},
                                             {'.', ',', '?', '!', '1'},
                                             {'A', 'B', 'C', '2', (char) 196,
                                                 (char) 192, (char) 194, (char) 198,
                                                 (char) 199},
                                             {'D', 'E', 'F', '3', (char) 200,
                                                 (char) 201, (char) 202, (char) 203},
                                             {'G', 'H', 'I', '4', (char) 204,
                                                 (char) 205, (char) 206, (char) 207},
                                             {'J', 'K', 'L', '5'},
                                             {'M', 'N', 'O', '6', (char) 214,
                                                 (char) 210, (char) 211, (char) 212},
                                             {'P', 'Q', 'R', 'S', '7', (char) 223},
                                             {'T', 'U', 'V', '8', (char) 220,
                                                 (char) 217, (char) 218, (char) 219},
                                             {'W', 'X', 'Y', 'Z', '9'}}};

  private static final String[] modeLabels = {" abc(#)", " ABC(#)"};

  protected static final Command commitCommand = new Command("", Command.SCREEN, 2);

  protected static final Command doneCommand = new Command("", Command.SCREEN, 2);

  public MultiTapTextScreen() {
    super();
  }

  protected final String getText() {
    return text;
  }

  /**
   * Cancels any running cycle. A changed text is stored and pushed to the item, and doneCommand is
   * sent in every case.
   */
  public final void setText(String t) {
    cancelKeyTimer();
    if (!text.equals(t)) {
      text = t;
      handleCommand(commitCommand);
    }
    handleCommand(doneCommand);
  }

  protected final void handleCommand(Command c) {
    // Commit always refreshes the selected text item; done refreshes it only when the item's
    // inputMode is 2.
    if ((c == commitCommand)
        || ((c == doneCommand) && (getSelectedItem() instanceof TextInputItem)
            && (((TextInputItem) getSelectedItem()).inputMode == 2))) {
      FormItem f;

      if ((f = getSelectedItem()) instanceof TextInputItem) {
        // Date and time forms receive only the last typed character. On an empty buffer
        // substring(-1) throws and the buffer stays as it is.
        if ((f instanceof DateInputForm) || (f instanceof TimeInputForm)) {
          try {
            text = text.substring(text.length() - 1);
          } catch (Exception e) {}
        }
        ((TextInputItem) f).refreshText(text);
        repaint();
      }
    } else if (c == ItemListScreen.blankCommand) {
      FormItem f;

      if ((f = getSelectedItem()) instanceof TextInputItem) {
        // The blank command reloads the buffer from the item so both hold the same text again.
        text = ((TextInputItem) f).getText();
        ((TextInputItem) f).resetLastText();
      }
      repaint();
    }
    // Back, and the star key that maps to it, deletes one character while the buffer has text,
    // using the delete code Integer.MAX_VALUE; only an empty buffer lets it reach the superclass.
    if ((c == backCommand) && getSelectedItem() instanceof TextInputItem) {
      if (text.length() != 0) {
        keyPressed(Integer.MAX_VALUE);
        return;
      }
    }
    super.handleCommand(c);
  }

  /**
   * One timer per key press. cancelKeyTimer cancels it before the next key, so at most one is
   * pending.
   */
  private synchronized void startKeyTimer() {
    timer = new Timer();
    timer.schedule(new DelayedCallTask(this), timeoutMillis);
    timerActive = true;
  }

  /**
   * The timer field is kept. Clearing timerActive is what makes an already fired task do nothing
   * in onTimer.
   */
  private synchronized void cancelKeyTimer() {
    if (timer != null)
      timer.cancel();
    timerActive = false;
  }

  protected final void onKeyRepeat(int i) {
    if ((i < Canvas.KEY_NUM0) || (i > Canvas.KEY_NUM9)) {
      super.onKeyRepeat(i);
    } else if (lastKey == i - Canvas.KEY_NUM0) {
      lastKey = -1;
      if (text.length() > 0) {
        cancelKeyTimer();
        text = text.substring(0, text.length() - 1) + (char) i;
        handleCommand(commitCommand);
        startKeyTimer();
      }
    }
  }

  protected final void onKeyPress(int i) {
    int action = ItemListScreen.getGameAction(this, i);

    // Navigation and fire keys with codes below 32 go to the list and cancel the pending cycle
    // timer.
    if ((i < 32)
        && (action == Canvas.FIRE || action == Canvas.LEFT || action == Canvas.RIGHT
            || action == Canvas.UP || action == Canvas.DOWN)) {
      cancelKeyTimer();
      super.onKeyPress(i);
      return;
    }
    if (((i >= 57344 && i <= 63743)))
    {
      /* eat extended key codes */
      return;
    } else if (i == Canvas.KEY_STAR) {
      handleCommand(backCommand);
      return;
    } else if (i == 8 || i == -8) {
      i = Integer.MAX_VALUE;
    }
    if (!((i > 31) || (i >= Canvas.KEY_NUM0 && i <= Canvas.KEY_NUM9) || (i == Integer.MAX_VALUE))) {
      return;
    }
    // Upper case lasts only while a text item is selected.
    if ((multiTapMode == 1) && !(getSelectedItem() instanceof TextInputItem))
      multiTapMode = 0;
    int mode = multiTapMode;
    // Date and time forms, and text items with inputMode 1, take digits directly: the mode is
    // forced to 2 here and restored from mode at the end.
    if ((getSelectedItem() instanceof DateInputForm)
        || (getSelectedItem() instanceof TimeInputForm)
        || ((getSelectedItem() instanceof TextInputItem) && (((TextInputItem) getSelectedItem()).inputMode == 1))) {
      multiTapMode = 2;
    }
    cancelKeyTimer();
    if (i == Integer.MAX_VALUE) {
      lastKey = -1;
      if (text.length() > 0) {
        text = text.substring(0, text.length() - 1);
      }
    } else if ((i >= Canvas.KEY_NUM0) && (i <= Canvas.KEY_NUM9) && (multiTapMode != 2)) {
      int key = i - Canvas.KEY_NUM0;

      // Example in mode 0: pressing 2 three times before the timer fires gives 'a', then 'b', then
      // 'c'. The tenth press returns to 'a', because the lower-case row for 2 has nine entries.
      if (lastKey != key) {
        lastKey = key;
        cycleIndex = 0;
      } else if (text.length() > 0) {
        text = text.substring(0, text.length() - 1);
        cycleIndex = (cycleIndex + 1) % keyMap[multiTapMode][lastKey].length;
      }
      // The buffer holds at most 50 characters. Cycling still works at the limit, since the old
      // character was removed first; a new key at the limit adds nothing and is not cycled.
      if (text.length() < 50) {
        text = text + keyMap[multiTapMode][lastKey][cycleIndex];
      } else {
        lastKey = -1;
      }
    } else {
      lastKey = -1;
      // On a text item, pound toggles the case and shows the mode label; from mode 2 it goes to
      // lower case. On other items it adds a space.
      if (i == Canvas.KEY_POUND) {
        if (getSelectedItem() instanceof TextInputItem) {
          if (multiTapMode == 0) {
            multiTapMode = 1;
          } else {
            multiTapMode = 0;
          }
          ((TextInputItem) getSelectedItem()).setPendingInput(modeLabels[multiTapMode]);
          repaint();
          return;
        } else if (text.length() < 50) {
          text = text + ' ';
        }
      } else {
        // Any other character is appended as typed. On other items this leaves direct mode on
        // until pound is pressed on a text item.
        multiTapMode = 2;
        if (text.length() < 50) {
          text = text + (char) i;
        }
      }
    }
    if ((getSelectedItem() instanceof DateInputForm)
        || (getSelectedItem() instanceof TimeInputForm)
        || ((getSelectedItem() instanceof TextInputItem) && (((TextInputItem) getSelectedItem()).inputMode == 1))) {
      multiTapMode = mode;
    }
    // Every handled key, a delete included, pushes the buffer to the item and restarts the cycle
    // timer.
    handleCommand(commitCommand);
    startKeyTimer();
  }

  protected final void onKeyRelease(int i) {
    // Only navigation releases are passed on; other keys act on press alone.
    int action = ItemListScreen.getGameAction(this, i);

    if ((i < 32)
        && (action == Canvas.FIRE || action == Canvas.LEFT || action == Canvas.RIGHT
            || action == Canvas.UP || action == Canvas.DOWN)) {
      super.onKeyRelease(i);
      return;
    }
  }

  public void onTimer(int index) {
    synchronized (this) {
      // A task that fires after cancelKeyTimer finds timerActive false and does nothing.
      if (timerActive) {
        lastKey = -1;
        handleCommand(doneCommand);
      }
    }
  }

  public void showNotify() {
    super.showNotify();
    if (getSelectedItem() instanceof TextInputItem) {
      TextInputItem item = (TextInputItem) getSelectedItem();

      // Reloads the buffer from the focused item, so typing continues from its current text.
      text = item.getText();
    }
  }

}

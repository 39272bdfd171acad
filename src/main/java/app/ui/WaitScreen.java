/*
 * Shows a wait screen around a background task. State 0 asks for confirmation, state 1 runs the
 * task in its own thread and draws progress, and state 2 marks an abort. Confirming starts the
 * worker plus a second thread, run, that joins it and returns to the caller's screen after an
 * abort. While running, the task reports through the DetailCallback methods: nested steps drive
 * the progress bar, received bytes drive the counter, and the last result text is shown above the
 * counter.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class WaitScreen extends CommandCanvas implements
    DetailCallback, Runnable, CommandListener {
  private Command okCommand = new Command(Localizer.getText("CMD_OK"), Command.OK, 1);

  private Command abortCommand = new Command(Localizer.getText("CMD_ABORT"), Command.CANCEL,
      2);

  private Command backgroundAbortCommand = new Command(Localizer.getText("CMD_ABORT"),
      Command.STOP, 2);

  private Displayable returnScreen;

  private Runnable task;

  private String title = Localizer.getText("AW_TITLE"), message;

  /**
   * Stack of {done, size} pairs; each entry divides one unit of the entry before it.
   */
  private Vector steps = new Vector();

  private int progress = 0;

  private String statusText;

  /**
   * Package-visible status lines, drawn from the bottom up in state 1; null entries are skipped.
   */
  Vector lines;

  private int state;

  private boolean abortable = true;

  private Font titleFont, smallFont;

  private Thread worker;

  public WaitScreen(String message, Runnable task, Displayable returnScreen) {
    this.message = message + "\n\n" + Localizer.getText("AW_INTVERB");
    this.task = task;
    this.returnScreen = returnScreen;

    addCommand(okCommand);
    addCommand(abortCommand);
    setCommandListener(this);

    titleFont = Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_PLAIN,
        Font.SIZE_MEDIUM);
    smallFont = Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_PLAIN,
        Font.SIZE_SMALL);
    // Counts the small-font lines that fit below the title block. Example: height 200, one line
    // each for the title and AW_MOMENT, title font 15 and small font 12 give (200 - 3*16)/12 - 1 =
    // 11, and the decrement below makes it 10.
    int h = (getHeight() - (wrapText(title, titleFont, getWidth()).size() + wrapText(
        Localizer.getText("AW_MOMENT"), titleFont, getWidth()).size() + 1)
        * (1 + titleFont.getHeight()))
        / smallFont.getHeight() - 1;
    if (--h < 0)
      h = 0;
    lines = new Vector(h);
    lines.setSize(h);

    state = 0;
    // Root step that covers the whole job.
    addStep(1);
  }

  public final void paint(Graphics g) {
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, getWidth(), getHeight());
    g.setColor(0x000000);
    if (state == 0) {
      int pos = 0;

      pos = drawWrapped(g, 0, pos, title, getWidth(), Graphics.LEFT | Graphics.TOP);
      pos = drawWrapped(g, 0, pos, message, getWidth(), Graphics.LEFT
          | Graphics.TOP);
    } else if (state == 1) {
      g.setFont(smallFont);
      StringBuffer s = new StringBuffer("");

      // Above 1024 the count is shown in whole kilobytes, so 3000 bytes reads 2 KByte; exactly
      // 1024 still shows in bytes.
      if (progress>1024)
        s.append(""+progress/1024 + " KByte");
      else
        s.append(""+progress + " Byte");
      int progressY= getHeight()- (smallFont.getHeight() + 1);
      g.drawString(s.toString(), getWidth(), progressY , Graphics.RIGHT
          | Graphics.TOP);

      if (statusText != null) {
        g.drawString(statusText, getWidth(), getHeight() - 2*smallFont.getHeight(),
            Graphics.RIGHT | Graphics.TOP);
      }
      // The line i places back from the newest is drawn i+3 small lines above the bottom, leaving
      // the two lowest rows for the byte count and the status.
      for (int i = 0; i < lines.size(); i++) {
        String line = (String) lines.elementAt(lines.size() - i - 1);
        if (line != null)
          g.drawString(line, getWidth(), getHeight() - (i + 3)* smallFont.getHeight()  , Graphics.RIGHT
              | Graphics.TOP);
      }
      g.setFont(titleFont);
      int pos = 0;
      pos += 1 + drawWrapped(g, 0, pos, title, getWidth(), Graphics.LEFT
          | Graphics.TOP);
      pos += 1 + drawWrapped(g, 0, pos, Localizer.getText("AW_MOMENT"), getWidth(),
          Graphics.LEFT | Graphics.TOP);

      // draw progress bar
      g.setColor(0xC20023);
      // Folds the stack into one fraction a/b. For {1,3} then {2,4}, b = 3*4 = 12 and a = 1*4 + 2
      // = 6, so the bar fills half the width.
      int a = 0, b = 1;
      Enumeration en = steps.elements();
      while (en.hasMoreElements()) {
        int[] step = (int[]) en.nextElement();

        b *= step[1];
        a *= step[1];
        a += step[0];
      }
      g.fillRect(0, pos, getWidth() * a / b, smallFont.getHeight() + 1);
      g.setColor(0x000000);
      g.drawRect(0, pos, getWidth() - 1, smallFont.getHeight() + 1);
    } else {
      int pos = 0;

      pos += drawWrapped(g, 0, pos, title, getWidth(), Graphics.LEFT | Graphics.TOP);
      pos += drawWrapped(g, 0, pos, Localizer.getText("AW_ABORTPASSIV"), getWidth(),
          Graphics.LEFT | Graphics.TOP);
    }

    super.paint(g);
  }

  public final void showNotify() {
    super.showNotify();
    // With asking turned off the task starts at once. Later calls do no harm, since OK acts only
    // in state 0.
    if (!isAskEnabled()) {
      commandAction(okCommand, this);
    }
  }

  public final void onKeyPress(int number) {
    if (getGameAction(number) == Canvas.FIRE)
      commandAction(okCommand, this);
  }

  public final void commandAction(Command c, Displayable s) {
    if (state == 0) {
      if (c == okCommand) {
        // The screen is painted before the threads start, so the progress layout appears first.
        state = 1;
        removeCommand(okCommand);
        removeCommand(abortCommand);
        if (abortable)
          addCommand(backgroundAbortCommand);
        repaint();
        serviceRepaints();
        worker = new Thread(task);
        worker.start();
        new Thread(this).start();
      } else if (c == abortCommand) {
        Display.getDisplay(Talnolor.midlet).setCurrent(returnScreen);
      }
    } else if (state == 1) {
      if (c == backgroundAbortCommand) {
        state = 2;
        removeCommand(backgroundAbortCommand);
        repaint();
        serviceRepaints();
        // This only sets the abort state and cancels the download; run leaves the screen once the
        // worker ends.
        Downloader.cancel();
      }
    }
  }

  // DetailCallback
  public final void addStep(int capSize) {
    // A size of 0 pushes a step that is already complete.
    if (capSize == 0) {
      steps.addElement(new int[] {1, 1});
    } else {
      steps.addElement(new int[] {0, capSize});
    }
    repaint();
    serviceRepaints();
  }

  public final void updateStep(int done) {
    int[] step = (int[]) steps.lastElement();
    step[0] = done;
    repaint();
    serviceRepaints();
  }

  public final void finishStep() {
    // Pops the current step and counts one unit done in its parent, so a step must lie below it;
    // on an empty vector lastElement throws.
    steps.removeElement(steps.lastElement());
    int[] step = (int[]) steps.lastElement();
    step[0]++;
    repaint();
    serviceRepaints();
  }

  public final void onByteReceived() {
    progress++;
    // eine Zahl, die ein teiler von 1024 ist:
    if (progress % 256 == 0) {
      repaint();
      serviceRepaints();
    }
  }

  public final void onResult(String text) {
    statusText = text;
    repaint();
    serviceRepaints();
  }

  public final boolean isAborted() {
    // The task can poll this to stop after a background abort.
    return state == 2;
  }

  public final void run() {
    try {
      worker.join();
    } catch (InterruptedException e) {
      state = 2;
      Downloader.cancel();
    }
    // After a normal end this thread leaves the display to the task; after an abort it resets the
    // downloader and goes back.
    if (state == 2) {
      Downloader.init();
      Display.getDisplay(Talnolor.midlet).setCurrent(returnScreen);
    }
  }

  public static boolean isAskEnabled() {
    RecordCache store = RecordCache.getStore("ask");
    String value = store.getString("ask");

    // A missing value or "0" turns asking off; any other value turns it on.
    if ((value == null) || value.equals("0")) {
      return false;
    } else {
      return true;
    }
  }

  private static Vector wrapText(final String line, Font font, int width) {
    Vector tokens = new Vector();
    StringBuffer buffer = new StringBuffer();

    // Splits after each space, colon or hyphen and puts each newline in its own token, so "Ab: 12"
    // gives "Ab:", " " and "12".
    for (int i = 0; i < line.length(); i++) {
      char h = line.charAt(i);

      if (h == '\n') {
        tokens.addElement(buffer.toString());
        buffer.setLength(0);
      }
      buffer.append(h);
      if ((h == '\n') || (h == ' ') || (h == ':') || (h == '-')) {
        tokens.addElement(buffer.toString());
        buffer.setLength(0);
      }
    }
    tokens.addElement(buffer.toString());
    buffer.setLength(0);

    Vector wrapped = new Vector();

    for (Enumeration en = tokens.elements(); en.hasMoreElements();) {
      String word = (String) en.nextElement();

      if (word.equals("\n")) {
        wrapped.addElement(buffer.toString());
        buffer.setLength(0);
        continue;
      }
      buffer.append(word);
      // While the line is too wide: if it holds only the current word, that word is cut to the
      // longest prefix that fits and the rest carries on; otherwise the word moves to a new line.
      while (font.stringWidth(buffer.toString().trim()) > width) {
        if (buffer.length() == word.length()) {
          do {
            buffer.setLength(buffer.length() - 1);
          } while (font.stringWidth(buffer.toString()) > width);
          wrapped.addElement(buffer.toString());
          word = word.substring(buffer.length());
        } else {
          buffer.setLength(buffer.length() - word.length());
          wrapped.addElement(buffer.toString());
        }
        buffer.setLength(0);
        buffer.append(word);
      }
    }
    // The last line is always added, so the result has at least one entry, which may be empty.
    wrapped.addElement(buffer.toString());
    return wrapped;
  }

  private static int drawWrapped(Graphics g, int x, int y, final String line, int width,
      int anchor) {
    Font font = g.getFont();

    Vector lines = wrapText(line, font, width);

    for (int i = 0; i < lines.size(); i++) {
      g.drawString((String) lines.elementAt(i), 0, y + i * font.getHeight(),
          Graphics.TOP | Graphics.LEFT);
    }
    // Returns the height used, which is the number of lines times the font height.
    return lines.size() * font.getHeight();
  }

}

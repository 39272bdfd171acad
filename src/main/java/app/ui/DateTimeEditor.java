package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Cursor-based editor for a date and a time value.
 */
public final class DateTimeEditor extends CommandCanvas
{
  private Font font;
  private char[] digits;
  private int[] limits;
  private int mode;
  private int cursor;
  private int fieldWidth;
  private CalendarTime value, lastValid;
  private CommandListener listener;
  private Command okCommand;
  private Command altCommand;
  private FormItem header;
  private int lastWidth, lastHeight, headerHeight;
  private int labelWidth;
  private String prefix;

  /** Creates a new field editor with cursor.
   * @param editMode mode, 2 edits a time value, any other value edits a date value
   * @param commandListener command listener
   * @param ok command to perform the action 
   * @param alt command triggered on the right soft key 
   */
  public DateTimeEditor(int editMode, String title, CommandListener commandListener, Command ok, Command alt)
  {
    cursor = 0;
    value = null;
    lastValid = null;
    listener = null;
    okCommand = null;
    altCommand = null;
    header = null;
    lastWidth = 0;
    lastHeight = 0;
    headerHeight = 0;
    labelWidth = 0;
    mode = editMode;
    listener = commandListener;
    okCommand = ok;
    altCommand = alt;

    // set up font
    int fontSize;
    // Font size setting 2 selects large, 0 selects small, and anything else selects medium.
    if ((fontSize = FormItem.getFontSize()) == 2)
      font = Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_BOLD, Font.SIZE_LARGE);
    else if (fontSize == 0)
      font = Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_BOLD, Font.SIZE_SMALL);
    else
      font = Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    // set initial value
    setValue(new CalendarTime());
    
    // set up header 
    header = new FormItem(new SymbolImage(Talnolor.logoImage), title);
    header.setFixedWidth(getWidth());
    header.setStyles(new String[] { "B" });
    header.setBackgroundColor(0xC20023);
    header.setAllColors(0xFFFFFF);

    // add back button if available
    if (hasPointerEvents() && Talnolor.backImage != null) {
      SymbolImage image = new SymbolImage(Talnolor.backImage);
      header.setRightImage(image);
    }
    
    // calculate width for prefix if available
    if (mode != 2)
    {
      // calculate maximum prefix width from the weekday names
      for (int i = 0; i < 7; ++i)
      {
        // Reserves room for the widest weekday name plus a space. Time mode leaves labelWidth at
        // 0, so no prefix is drawn.
        labelWidth = Math.max(labelWidth, font.stringWidth(Localizer.getText("INT_WE" + i) + " "));
      }
    }
  }

  /** Sets the currently edited value.
   */
  public final void setValue(CalendarTime value)
  {
    this.value = value;
    this.lastValid = value;
    this.digits = formatValue(value).toCharArray();
    repaint();
  }

  /** Paints the field editor.
   */
  public final void paint(Graphics g)
  {
    // clear background
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, getWidth(), getHeight());

    // (re)layout header
    if (lastWidth != getWidth() || lastHeight != getHeight()) {
      lastWidth = getWidth();
      lastHeight = getHeight();
      if (header != null) {
        header.setFixedWidth(getWidth());
        headerHeight = header.getPreferredHeight();
      }
    }

    // paint header
    if (header != null) {
      header.paint(g, 0, 0, getWidth(), headerHeight);
    }

    // calculate widths
    int height = getHeight() - headerHeight;
    // The field width is at least 30 px, shrunk if the digits don't fit beside the label. For
    // example, width 240, label 40 and 10 digits gives 300 > 200, so the width becomes 20.
    fieldWidth = Math.max(30, font.stringWidth("00"));
    if ((fieldWidth * digits.length) > (getWidth() - labelWidth))
      fieldWidth = (getWidth() - labelWidth) / digits.length;

    // draw arrows and digits
    g.setFont(font);
    int[] arrow = new int[6];
    for (int i = 0; i < digits.length; ++i)
    {
      // draw red cursor
      g.setColor(0xFF0000);
      if (i == cursor)
        g.drawRect(
            labelWidth + (getWidth() - (digits.length * fieldWidth) - labelWidth) / 2 + i * fieldWidth,
            headerHeight + (height - font.getHeight()) / 2 - 5,
            fieldWidth - 1, font.getHeight() + 10);
      
      // draw digit
      g.setColor(0x000000);
      g.drawChar(digits[i], 
          labelWidth + (getWidth() - (digits.length * fieldWidth) - labelWidth) / 2 + i * fieldWidth + fieldWidth / 2,
          headerHeight + (height - font.getHeight()) / 2,
          Graphics.TOP | Graphics.HCENTER);
      
      // draw arrows
      for (int j = 0; j < 2; ++j)
      {
        if (layoutArrow(i, arrow, (j == 0), height))
        {
          // draw arrow
          for (int r = 0; arrow[0] < arrow[2]; r += 15)
          {
            // calculate arrow shade
            if (r > 255)
              r = 255;
            g.setColor(r, r, r);
            g.fillTriangle(arrow[0]++, arrow[1], arrow[2]--, arrow[3], arrow[4], arrow[5]);
          }
        }
      }
    }
    
    // draw prefix
    g.setColor(0, 0, 0);
    if (labelWidth > 0)
      g.drawString(prefix, 0, headerHeight + (height - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

    // paint base class
    super.paint(g);
  }
  
  /** Handles a key press.
   */
  protected final void onKeyPress(int code)
  {
    if (code >= '0' && code <= '9')
    {
      // handle numbers
      boolean repaint = false;
      // limits holds the largest digit allowed at each position, for example 2 for the hour tens.
      // A larger digit is ignored and the cursor stays put.
      if ((code - '0') > limits[cursor])
        repaint = false;
      else
      {
        repaint = true;
        digits[cursor] = (char)code;

        // parse value and remember it if valid
        CalendarTime parsed;
        // Digits are stored even when they make an invalid value; only a value that passes the
        // round trip replaces lastValid.
        if ((parsed = parseValue()) != null)
          lastValid = parsed;
      }
      
      // move cursor
      if (repaint)
        moveCursor(true);
      
      // repaint
      repaint();
    }
    else if (ItemListScreen.getGameAction(this, code) == Canvas.LEFT)
    {
      // move left
      moveCursor(false);
      repaint();
    }
    else if (ItemListScreen.getGameAction(this, code) == Canvas.RIGHT)
    {
      // move right
      moveCursor(true);
      repaint();
    }
    else if (ItemListScreen.getGameAction(this, code) == Canvas.UP)
    {
      // handle up button
      adjustField(true);
      repaint();
    }
    else if (ItemListScreen.getGameAction(this, code) == Canvas.DOWN)
    {
      // handle down button
      adjustField(false);
      repaint();
    }
    else if (ItemListScreen.getGameAction(this, code) == Canvas.FIRE)
    {
      // handle fire button
      if (listener != null)
        listener.commandAction(okCommand, this);
    }
  }
  
  private void moveCursor(boolean right)
  {
    // wrap character cursor
    if (!right)
    {
      // move left
      do { --cursor; } while (cursor >= 0 && !Character.isDigit(digits[cursor]));
      // The cursor skips separator characters and wraps around at either end.
      if (cursor < 0)
        cursor = digits.length - 1;
    }
    else
    {
      // move right
      do { ++cursor; } while (cursor < digits.length && !Character.isDigit(digits[cursor]));
      if (cursor >= digits.length)
        cursor = 0;
    }
  }
  
  /** The event loop calls this method on pointer event handling.
   */
  protected final void onTap(int x, int y)
  {
    // get field height and arrow widths
    int height = getHeight() - headerHeight;
    int[] arrow = new int[6];
    
    // test arrows for hit 
    for (int i = 0; i < digits.length; ++i)
    {
      // test up arrow
      if (layoutArrow(i, arrow, true, height) && x > arrow[0] && x < arrow[2] && y > arrow[5] && y < arrow[1])
      {
        // handle up button
        cursor = i;
        adjustField(true);
        repaint();
        return;
      }

      // test down arrow
      if (layoutArrow(i, arrow, false, height) && x > arrow[0] && x < arrow[2] && y < arrow[5] && y > arrow[1])
      {
        // handle down button
        cursor = i;
        adjustField(false);
        repaint();
        return;
      }
    }
    
    // test for back button
    if (y < headerHeight && x > (getWidth() - (Talnolor.backImage == null ? 20 : Talnolor.backImage.getWidth())) && listener != null)
    {
      // cancel edit mode
      listener.commandAction(altCommand, this);
    }
    else
    {
      // change mode on field click
      if (listener != null)
        listener.commandAction(okCommand, this);
    }
  }

  /** Returns the edited value, or resets to the last valid value if it can't be parsed.
   */
  public final CalendarTime getValue()
  {
    CalendarTime value;
    // Returns null for an unparsable value and, in that case, puts lastValid back on screen.
    if ((value = parseValue()) == null)
      setValue(lastValid != null ? lastValid : new CalendarTime());
    return value;
  }
  
  private String formatValue(CalendarTime value)
  {
    // format final date value
    String text;
    if (mode == 2)
    {
      // format time
      limits = new int[] { 2, 9, /* dot */ 0, 5, 9 };
      text = Localizer.formatClock(value);
    }
    else
    {
      // format date
      limits = new int[] { 3, 9, /* dot */ 0, 1, 9, /* dot */ 0, 3, 9, 9, 9 };
      text = Localizer.formatDate(value);
    }

    // detect prefix
    for (int i = 0; i < text.length(); ++i)
    {
      // test for number
      if (Character.isDigit(text.charAt(i)))
      {
        // The text before the first digit becomes the prefix drawn left of the digits. If the text
        // has no digit, the old prefix stays and the whole text is edited.
        prefix = text.substring(0, i);
        text = text.substring(i);
        break;
      }
    }
    
    // return formatted text
    return text;
  }

  private CalendarTime parseValue()
  {
    try {
      // try to parse the current value
      CalendarTime value;
      if (mode == 2)
      {
        // parse time value
        value = TimeInputForm.parseTime(new String(digits));

        // copy date values
        value.setField(Calendar.DAY_OF_MONTH, this.value.getField(Calendar.DAY_OF_MONTH));
        value.setField(Calendar.MONTH, this.value.getField(Calendar.MONTH));
        value.setField(Calendar.YEAR, this.value.getField(Calendar.YEAR));
      }
      else
      {
        // parse date value
        value = DateInputForm.parseDate(" " + new String(digits), Localizer.getText("INT_DATSEP"));
        
        // copy time values
        value.setField(Calendar.HOUR_OF_DAY, this.value.getField(Calendar.HOUR_OF_DAY));
        value.setField(Calendar.MINUTE, this.value.getField(Calendar.MINUTE));
      }
      
      // validate value
      if (!formatValue(value).equals(new String(digits)))
        return null;
      
      // return value
      return value;
    }
    catch (Exception ex) {
      // parsing failed
      return null;
    }
  }
  
  private void adjustField(boolean up)
  {
    // Changes the field under the cursor by one step and carries overflow into the next field by
    // calling itself with the cursor moved, then restoring it. Parse errors leave the digits
    // unchanged.
    try {
      String number = new String(digits);
      if (mode == 2)
      {
        // handle hours
        if (cursor <= 1)
        {
          int value = Integer.parseInt(number.substring(0, 2));
          if (cursor == 0)
            value = up ? value + 10 : value - 10;
          else
            value = up ? value + 1 : value - 1;
          // Going up past 23 wraps to 0; going below 0 wraps to 23. For example, 05 minus 10 gives
          // 23.
          if (value > 23)
            value = up ? 0 : 23;
          else if (value < 0)
            value = 23;
          digits[0] = (char)('0' + value / 10);
          digits[1] = (char)('0' + value % 10);
        }
        
        // handle minutes
        else if (cursor >= 3)
        {
          int value = Integer.parseInt(number.substring(3));
          if (cursor == 3)
            value = up ? value + 10 : value - 10;
          else
            value = up ? value + 1 : value - 1;
          if (value > 59)
          {
            // Minute overflow carries into the hour. For example, 10:55 with the cursor on the
            // tens digit goes to 65, which becomes 11:00 rather than 11:05.
            int save = cursor;
            cursor = 1;
            value = 0;
            adjustField(true);
            cursor = save;
          }
          if (value < 0)
          {
            int save = cursor;
            cursor = 1;
            value = 59;
            adjustField(false);
            cursor = save;
          }
          digits[3] = (char)('0' + value / 10);
          digits[4] = (char)('0' + value % 10);
        }
      }
      else
      {
        // handle date 
        if (cursor <= 1)
        {
          // handle days
          int value = Integer.parseInt(number.substring(0, 2));
          if (cursor == 0)
            value = up ? value + 10 : value - 10;
          else
            value = up ? value + 1 : value - 1;
          // Days are only kept within 1..31, not checked against the month's length. A date such
          // as 31.04 stays on screen but fails the round trip in parseValue, so lastValid keeps
          // the previous date.
          if (value > 31)
          {
            value = 31;
            if (up)
            {
              int save = cursor;
              cursor = 3;
              value = 1;
              adjustField(true);
              cursor = save;
            }
          }
          if (value < 1)
          {
            int save = cursor;
            cursor = 3;
            value = 31;
            adjustField(false);
            cursor = save;
          }
          digits[0] = (char)('0' + value / 10);
          digits[1] = (char)('0' + value % 10);
        }
        else if (cursor >= 3 && cursor <= 4)
        {
          // handle months
          int value = Integer.parseInt(number.substring(3, 5));
          value = up ? value + 1 : value - 1;
          if (value > 12)
          {
            value = 12;
            if (up)
            {
              int save = cursor;
              cursor = 6;
              value = 1;
              adjustField(true);
              cursor = save;
            }
          }
          if (value < 1)
          {
            int save = cursor;
            cursor = 6;
            value = 12;
            adjustField(false);
            cursor = save;
          }
          digits[3] = (char)('0' + value / 10);
          digits[4] = (char)('0' + value % 10);
        }
        else if (cursor >= 6 && cursor <= 9)
        {
          // handle years
          int value = Integer.parseInt(number.substring(6, 10));
          value = up ? value + 1 : value - 1;
          // The year is kept at 0 or above; there is no upper bound.
          if (value < 0)
            value = 0;
          digits[6] = (char)('0' + value / 1000);
          digits[7] = (char)('0' + (value % 1000) / 100);
          digits[8] = (char)('0' + (value % 100) / 10);
          digits[9] = (char)('0' + value % 10);
        }
      }
      
      // remember valid value
      CalendarTime value;
      if ((value = parseValue()) != null)
        lastValid = value;
    }
    catch (Exception ex)
    {
      // ignoring up/down
    }
  }
  
  private boolean layoutArrow(int i, int[] arrow, boolean up, int height)
  {
    // check arrow buffer size
    if (arrow.length < 6)
      return false;
    int x = 0, y = 0, h = up ? -fieldWidth : fieldWidth;
    boolean visible = false;

    // test for visible positions
    if ((mode == 2 && i != 2) || 
        (mode != 2 && i <= 1)) 
    {
      // Time and day digits each get their own arrow. Month and year get one arrow, centred over
      // the whole field: 3.5 fields in for the two month digits, 7.5 fields in for the four year
      // digits.
      x = labelWidth + (getWidth() - (digits.length * fieldWidth) - labelWidth) / 2 + i * fieldWidth;
      visible = true;
    }
    else if (mode != 2 && i > 2 && i != 5) 
    {
      if (i < 5) 
        x = labelWidth + (getWidth() - (digits.length * fieldWidth) - labelWidth) / 2 + 3 * fieldWidth + fieldWidth / 2;
      else
        x = labelWidth + (getWidth() - (digits.length * fieldWidth) - labelWidth) / 2 + 6 * fieldWidth + 3 * fieldWidth / 2;
      visible = true;
    }
    
    // calculate y position
    if (up)
      y = headerHeight + (height - font.getHeight()) / 2 - 10;
    else
      y = headerHeight + (height + font.getHeight()) / 2 + 10;
    
    // set arrow parameters
    arrow[0] = x;
    arrow[1] = y;
    arrow[2] = x + fieldWidth;
    arrow[3] = y;
    arrow[4] = x + fieldWidth / 2;
    arrow[5] = y + h;
    
    // return visibility
    return visible;
  }
}

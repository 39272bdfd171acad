/*
 * An abstract canvas screen that shows a vertical list of FormItems between optional header rows
 * at the top and bottom rows at the bottom, with vertical and horizontal scrolling, a scrollbar,
 * and selection that skips items whose hint is "no select". layout() derives headerHeight and
 * viewHeight from the viewport; paint() draws from those plus scrollY and hScroll. select(),
 * selectNext() and the UP branch of onKeyPress move selectedIndex and scrollY and report a
 * selection change by passing blankCommand to handleCommand, which forwards commands to the
 * listener from setCommandListener. That listener is dereferenced without a check, so
 * setCommandListener must run before setItems, which already sends blankCommand. Touch input runs
 * as onTap, then onDrag, then onRelease, sharing touchTarget, the drag start fields and dragMode.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Kann Listen von FormItems darstellen.
 */
public abstract class ItemListScreen extends CommandCanvas
{
  /**
   * Receives every command except menuCommand through handleCommand.
   */
  private CommandListener listener = null; 
  /**
   * Stacked upward from the viewport bottom in paint; their heights are subtracted from viewHeight
   * in layout.
   */
  private FormItem bottomItems[] = null;
  private FormItem headerItems[] = null;
  /**
   * The list body; when null or empty, paint draws fallbackItem in its place.
   */
  private FormItem items[] = null;
  private FormItem fallbackItem = null;
  
  /**
   * Vertikaler Scroll-Offset in Pixeln
   */
  private int scrollY = 0;
  
  /**
   * Set by a FIRE press or a tap on an item; while true the selected item paints with a 0x404040
   * focus background, and a release only sends okCommand if it is still true.
   */
  private boolean pressed = false;
  
  /**
   * Liste wird durchscrollt
   */
  protected boolean cycle = true;
  
  /**
   * Ob das Scrollen komplett (maximale Breite des Menueeintrags), oder immer nur auf den aktiven Eintrag gerichtet werden soll
   */
  protected boolean fixedScroll = false;
  
  /**
   * Maximale Breite der Eintraege
   */
  private int maxWidth;

  /**
   * Fuer abgewechselte Zeilenfarben: In geraeden Zeilen andere Farbe als in ungeraden
   */
  protected boolean alternateRows = true;

  /**
   * Scrollbar wird angezeigt. Nur wichtig, wenn Touchbedienung verfuegbar ist (Bei Tastenbedienung ist immer Scrollbar).
   */
  protected boolean scrollbarVisible = false;
  
  /**
   * Index des ausgewaehlten Eintrags
   */
  private int selectedIndex = -1;
  
  /**
   * Vorheriger Index des ausgewaehlten Eintrag, um weitere Sachen auszufuehren
   */
  private int previousIndex = -1;
  
  /**
   * Wie weit die Items horizontal verschoben (gescrollt) werden
   */
  protected int hScroll = 0;
  
  /**
   * Um wieviel Pixel horizontal gescrollt werden soll
   */
  private int scrollStep = 20;
    
  /**
   * Rechter Rand, wo die Items hinhoeren. Default ist 7 fuer Scrollbar. Sonst ist der Wert 0.
   */
  private int rightMargin = 7;
  
  /**
   * Result of itemAt at tap time: an item index (0 or more), -2 for the back area, -3 or -4 for
   * the upper or lower scrollbar half, -1 for nothing.
   */
  private int touchTarget = -1;
  
  /**
   * Hoehe der Liste, ohne Header oder BottomItem
   */
  private int viewHeight = 0;
  
  /**
   * Hoehe des Headers, oder 0, wenn kein Header
   */
  private int headerHeight = 0;
  
  /**
   * Gesamt-Hoehe aller Listeneintraege
   */
  private int totalHeight;
  
  /**
   * scrollY at tap time; drag offsets are applied to this base rather than accumulated.
   */
  private int dragStartScrollY;
  
  /**
   * Only updated in paint's key-operated scrollbar branch, so it reflects the last paint; onDrag
   * only scrolls vertically when it is true.
   */
  private boolean scrollbarNeeded = false;
  
  /**
   * Offset of the viewport on the canvas: paint translates by it and every touch coordinate has it
   * subtracted.
   */
  private int originX = 0;
  private int originY = 0;
  /**
   * 0 in either override means the canvas width or height is used instead.
   */
  private int widthOverride = 0;
  private int heightOverride = 0;
  
  /**
   * -1 while no gesture runs; in horizontal drag mode dragStartX is moved with each event so that
   * deltaX becomes incremental.
   */
  private int dragStartX = -1;
  private int dragStartY = -1;
  
  /**
   * 0 = unknown, 1 = scroll, 2 = hscroll
   */
  private int dragMode = 0;
  
  /**
   * Empty label; passed to the listener to signal a selection change.
   */
  protected final static Command blankCommand = new Command("", Command.SCREEN, 2);
  protected final static Command okCommand = new Command(Localizer.getText("CMD_OK"), Command.OK, 0);
  /**
   * Sent for KEY_STAR and for a release on the back area.
   */
  protected final Command backCommand = new Command(Localizer.getText("CMD_BACK"), Command.BACK, 1);
  
  /**
   * Handled in handleCommand itself by opening the main menu; it never reaches the listener.
   */
  private Command menuCommand = new Command(Localizer.getText("MAIN"), Command.SCREEN, 30);
  
  
  public ItemListScreen()
  {
    super();

    addCommand(menuCommand);
  }
  
  
  /**
   * Recomputes headerHeight and viewHeight and gives changed items their width; e.g. a 320 px
   * viewport with a 30 px header and a 25 px bottom item gives headerHeight 30 and viewHeight 265.
   * It must run before select() because select scrolls against viewHeight.
   */
  public void layout() 
  {
    
    // Without pointer input the items span the full width; rightMargin is not restored to 7
    // anywhere in this class.
    if(scrollbarVisible && !hasPointerEvents())
    {
      rightMargin = 0;
    }
   
    // Both sums are rebuilt from scratch because layout runs again on every size change and on
    // every setter.
    headerHeight = 0;
    viewHeight = getViewportHeight();
    
    if(headerItems != null)
    {
      for(int i = 0; i < headerItems.length; i++)
      {
        if(headerItems[i].isChanged())
        {
          headerItems[i].setFixedWidth(getViewportWidth());
        }
        
        int h = headerItems[i].getPreferredHeight();
        headerHeight += h;
        viewHeight -= h;
      }
    }
    
    if(bottomItems != null)
    {
      for(int i = 0; i < bottomItems.length; i++)
      {
        if(bottomItems[i].isChanged())
        {
          bottomItems[i].setFixedWidth(getViewportWidth());
        }
        
        viewHeight -= bottomItems[i].getPreferredHeight();
      }
    }
    
    // maxWidth only feeds scroll() in fixedScroll mode and only counts items not marked changed.
    maxWidth = 0;
    if(items!=null) 
    {
      for(int i = 0; i < items.length; i++)
      {
        if(items[i].isChanged())
        {
          items[i].setFixedWidth(getViewportWidth()-rightMargin);
        }
        else
        {
          //Maximale Breite nur berechnen, wenn noch nicht geaendert wurde
          if(fixedScroll && items[i].getPreferredWidth() > maxWidth)
          {
            maxWidth = items[i].getPreferredWidth();
          }
        }
      }
    }
    
    // Only applied while the item is marked changed, as setFallbackItem does.
    if(fallbackItem != null && fallbackItem.isChanged())
    {
      fallbackItem.setFixedWidth(getViewportWidth()-rightMargin);
    }
  }


  
  /**
   * Zeigt den versteckter Teil von <code>selectedIndex</code> an
   * @param forward Waehrend der Vorwaerts-Navigation
   */
  private void scroll(boolean forward)
  {
    
    int width;
    
    // In fixedScroll mode the widest item sets the limit; otherwise the selected item's width
    // does, and with nothing selected there is nothing to scroll.
    if (fixedScroll)
      width = maxWidth;
    else {
      if (selectedIndex == -1)
        return;
      width = items[selectedIndex].getPreferredWidth();
    }
    
    if (forward) {
      // Forward moves the content left by scrollStep only while its right edge lies beyond the
      // usable width; e.g. width 300 and usable width 233 (240 minus 7) step hScroll 0, -20, -40,
      // -60, -80 and stop there, since 220 is no longer over 233.
      if (hScroll + width > getViewportWidth() - rightMargin) {
        hScroll -= scrollStep;
      }
    }
    else {
      // Backward moves right by one step, capped at 0 so the left edge never leaves the viewport
      // edge.
      hScroll += scrollStep;
      if (hScroll > 0)
        hScroll = 0;
      
    }
    

    repaint();
  }
  
  /**
   * Bewegt die Auswahl zum naechsten selektierbaren Eintrag und scrollt die Liste bei Bedarf weiter
   */
  private void selectNext()
  {
    // A new selection starts unscrolled unless all rows share one horizontal offset.
    if(!fixedScroll)
    {
      hScroll = 0;
    }
    
    previousIndex = selectedIndex;
    
    if (items == null || items.length == 0)
    {
      selectedIndex = -1;
      repaint();
      return;
    }
    
    //Position des selektierten Items
    int before = 0;
    // With selectedIndex -1 the loop is skipped, so index 0 is treated as the current item and the
    // search starts at index 1.
    int i = 0;
    
    while (i < selectedIndex)
    {
      before += items[i].getPreferredHeight();
      i++;
    }
    
    //Unterkante des selektierten Items
    int top = before + items[i].getPreferredHeight();
    
    //Neuer Index
    i++;
    
    //"no select"-Items ueberspringen
    while (i < items.length && items[i].getHint() != null && items[i].getHint().equals("no select"))
    {
      // top accumulates the bottom edge of the skipped "no select" run, which becomes the list end
      // if no selectable item follows.
      top += items[i].getPreferredHeight();
      i++;
    }
    
    /*
     * Unterkante des naechsten selektierbaren Items
     */
    int newY = top;
    // newY is the bottom edge of the next selectable item, or equals top at the list end.
    if (i < items.length)
    {
      newY += items[i].getPreferredHeight();
    }
    
    int newI = i;
    
    /*
     * Fallunterscheidung, wie das selektierte Item ausgewaehlt werden soll.
     */
    if (i >= items.length)
    {
      //Ende der Liste
      if (top > scrollY + viewHeight)
      {
        /*
         * Das Listenende ist noch nicht sichtbar. 
         * Um ein Drittel des sichtbaren Bereichs weiterscrollen
         */
        scrollY = Math.min(top - viewHeight, scrollY + viewHeight/3);
        
        // Scrolling by a third (e.g. viewHeight 300, scrollY 0, top 500 gives min(200, 100) = 100)
        // can push the current item's top out of view; the selection then moves to the following
        // "no select" item so it stays within the visible part.
        if (before < scrollY)
        {
          //Das nachfolgende, unselektierbare Item ersetzen
          if (selectedIndex + 1 < items.length && items[selectedIndex + 1].getHint() != null && items[selectedIndex + 1].getHint().equals("no select"))
          {
            selectedIndex++;
          }
        }
      }
      else 
      {
        /*
         * Das Listenende ist sichtbar 
         * -> zum Anfang springen, falls erlaubt
         */
        if(cycle)
        {
          // The list end is already visible, so wrapping goes through select(0), which also skips
          // leading "no select" items and recentres.
          select(0);
          return;
        }
      }
    }
    else
    {
      //Es befindet sich ein selektierbarer Eintrag unter dem selektierten
      
      if (newY > scrollY + viewHeight)
      {
        /*
         * Das selektierbare Element befindet sich nicht vollstaendig auf dem Bildschirm.
         * Passen aktuelles und neues Element gemeinsam auf den Bildschirm?
         */
        if (newY - before <= viewHeight)
        { 
          //Ja, so weit scrollen, dass das neue Element am unteren Rand steht 
          scrollY = newY - viewHeight;
          // Current and new item fit together, so the new item is aligned to the bottom edge; e.g.
          // before 200, newY 450, viewHeight 300, scrollY 100 gives scrollY 150.
          selectedIndex = newI;
        }
        else
        {
          //Wenn nicht, um ein Drittel des sichtbaren Bereichs weiterscrollen 
          scrollY = Math.min(newY - viewHeight, scrollY + viewHeight/3);
          
          // The new item was too tall to fit with the current one, so after scrolling a third it
          // is only selected once it is fully visible.
          if (newY > scrollY + viewHeight)
          {
            /*
             *  Das neue Element ist immer noch nicht vollstaendig sichtbar.
             *  -> Ggf. das nachfolgende, unselektierbare Item anwaehlen.
             */
            if(before < scrollY && selectedIndex + 1 < items.length && items[selectedIndex + 1].getHint() != null && items[selectedIndex + 1].getHint().equals("no select"))
            {
              selectedIndex++;
            }
          }
          else
          {
            selectedIndex = newI;
          }
        }
      }
      else
      {
        //Selektierbares Item befindet sich bereits auf dem Bildschirm -> selektiern
        selectedIndex = newI;
      }
    }
    
    if (previousIndex != selectedIndex)
    {
      // blankCommand reaches the listener through handleCommand and marks a selection change;
      // here it is sent only if the index moved.
      handleCommand(blankCommand);
    }
    
    repaint();
  }
  
  /**
   * Selektiert den Eintrag mit dem gegebenen Index und scrollt ihn in den sichtbaren Bereich
   */
  protected void select(int index)
  {
   
    // Reselecting the same index keeps the horizontal offset.
    if(selectedIndex != index)
    {
      hScroll = 0;
    }
    
    previousIndex = selectedIndex;
    
    if (items == null || items.length == 0)
    {
      selectedIndex = -1;
      repaint();
      return;
    }
    

    // Out-of-range indexes are clamped to the first or last item.
    if (index < 0)
      selectedIndex = 0;
    else if (index >= items.length)
      selectedIndex = items.length - 1;
    else
      selectedIndex = index;
    
    //"no select" nicht anwaehlen
    int i = selectedIndex;
    while (i < items.length && items[i].getHint() != null && items[i].getHint().equals("no select"))
      i++;
   
    // No selectable item at or after the index, so the search runs backward; if every item is "no
    // select", i reaches -1 and the clamped index stays selected.
    if (i >= items.length)
    {
      i = selectedIndex;
      
      //"no select" nicht anwaehlen
      while (i >= 0 && items[i].getHint() != null && items[i].getHint().equals("no select"))
        i--;

      if (i >= 0)
        selectedIndex = i;
    }
    
    //Befindet sich der selektierte Eintrag im Sichtbaren Bereich 
    int before = 0;
    //Auswahl-Hoehe
    int height = 0;
    // after sums the heights below the selection so that centring never scrolls past the list end.
    int after = 0;
    i = 0;
    while (i < selectedIndex) { before += items[i].getPreferredHeight(); i++; }
    while (i < items.length && items[i].getHint() != null && items[i].getHint().equals("no select")) 
    {
      height += items[i].getPreferredHeight(); i++;
    }
    
    if (i < items.length) {
      height += items[i].getPreferredHeight();
      i++;
    }
    while (i < items.length) { after += items[i].getPreferredHeight(); i++; }
    
    // An item taller than the view is aligned to its top.
    if (height > viewHeight)
    {
      scrollY = before;
    }
    else
    {
      // Centring only happens when the selection is partly out of view; e.g. before 600, height
      // 50, viewHeight 300, after 100 gives 600 - 125 = 475, and since 775 exceeds the list height
      // of 750 it is pulled back to 450.
      if (before < scrollY || before + height > scrollY + viewHeight)
      {
        //Zentrieren
        scrollY = before - (viewHeight - height) / 2;
        
        //Nicht ueber das Listenende hinaus scrollen
        if (scrollY + viewHeight > before + height + after)
          scrollY = before + height + after - viewHeight;
        if (scrollY < 0)
          scrollY = 0;
      }
      
      //"no select" nicht anwaehlen -- muss nach aktualisieren von scrollY sein
      i = selectedIndex;
      while (i < items.length && items[i].getHint() != null && items[i].getHint().equals("no select")) 
        i++;

      if (i >= items.length)
        selectedIndex = items.length - 1;
      else
        selectedIndex = i;
    }
        
    // Unlike selectNext, this always notifies the listener, even if the index did not change.
    handleCommand(blankCommand);
    
    repaint();
  }
  
  
  protected final int getSelectedIndex()
  {
    return selectedIndex;
  }
  
  
  protected final FormItem getSelectedItem()
  {
    // null when there are no items or no selection.
    if(items!=null && selectedIndex>=0 && items.length>selectedIndex)
    {
      return items[selectedIndex];
    }
    else
    {
      return null;
    }
  }
  
  protected final FormItem getItem(int index)
  {
    // Requires items to be set; an out-of-range index gives null.
    if(index<0 || index>=items.length)
    {
      return null;
    }
    
    return items[index];
  }
  
  
  public final int getHScroll()
  {
    return hScroll;
  }
  
  /**
   * Returns -1 rather than 0 for a missing or empty list.
   */
  protected final int getItemCount()
  {
    if(items==null || items.length==0)
    {
      return -1;
    }
    else
    {
      return items.length;
    }
  }
  
  
  /**
   * Replaces all header rows with one bold white-on-red row with a white bottom line; marking it
   * changed makes layout give it the full viewport width. On touch devices the back image is shown
   * at its right, where itemAt places the back area.
   */
  protected final void setHeaderItem(final FormItem item)
  {
    headerItems = new FormItem[]{item};
    headerItems[0].setBottomLine(0xFFFFFF);
    headerItems[0].markChanged(true);
    headerItems[0].setStyles(new String[]{"B"});
    headerItems[0].setBackgroundColor(0xC20023);
    headerItems[0].setAllColors(0xFFFFFF);
    
    if (hasPointerEvents() && Talnolor.backImage != null) {

      SymbolImage rightImage = new SymbolImage(Talnolor.backImage);
      headerItems[0].setRightImage(rightImage);
    }
   
    
    layout();
    repaint();
  }
  
  /**
   * The array must have at least one element; the first gets the red header style, the rest a dark
   * grey background, and they are not marked changed here.
   */
  protected final void setHeaderItems(final FormItem headerItems[])
  {
    this.headerItems = headerItems;
    
    if (hasPointerEvents() && Talnolor.backImage != null) {
      SymbolImage rightImage = new SymbolImage(Talnolor.backImage);
      this.headerItems[0].setRightImage(rightImage);
    }

    this.headerItems[0].setBackgroundColor(0xC20023);
    this.headerItems[0].setAllColors(0xFFFFFF);
    
    for(int i=1; i<headerItems.length; i++)
    {
      this.headerItems[i].setAllColors(0xFFFFFF);
      this.headerItems[i].setBackgroundColor(0x404040);
    }
    
    layout();
    repaint();
  }

  /**
   * Replaces the bottom rows with one grey row with a white top line.
   */
  protected final void setBottomItem(final FormItem item)
  {
    bottomItems = new FormItem[]{item};
    bottomItems[0].setTopLine(0xFFFFFF);
    bottomItems[0].setBackgroundColor(0x404040);
    bottomItems[0].setAllColors(0xFFFFFF);
    layout();
    repaint();
  }
  
  protected final void setItems(final FormItem items[])
  {
    setItems(items, 0);
  }
  
  /**
   * Index -1 becomes 0; row colours alternate by array position, even rows white and odd rows
   * light grey, including "no select" rows.
   */
  protected final void setItems(final FormItem items[], int index)
  {
    this.items = items;
    
    if (index == -1)
      index = 0;

    if (this.items != null && alternateRows) 
    {
      for (int i = 0; i < this.items.length; i++) 
      {
        if (i % 2 != 0) 
        {
          this.items[i].setBackgroundColor(0xe7e7e7);
        } 
        else 
        {
          this.items[i].setBackgroundColor(0xffffff);
        }
      } 
    } 
    
    // layout has to run first so select() centres against the new viewHeight.
    layout();
    select(index);
  }
  
  protected final void setFallbackItem(final FormItem item)
  {
    fallbackItem = item;
    if(fallbackItem!=null)
    {
      fallbackItem.markChanged(true);
    }
    layout();
    repaint();
  }
  
  
  /**
   * Only stores the values; layout() or sizeChanged must run afterwards for headerHeight and
   * viewHeight to follow.
   */
  public final void setViewport(int x, int y, int width, int height)
  {
    originX = x;
    originY = y;
    widthOverride = width;
    heightOverride = height;
  }
  
  private int getViewportWidth()
  {
    if(widthOverride == 0)
    {
      return getWidth();
    }
    else
    {
      return widthOverride;
    }
  }

  private int getViewportHeight()
  {
    if(heightOverride == 0)
    {
      return getHeight();
    }
    else
    {
      return heightOverride;
    }
  }
  
  public void paint(final Graphics g)
  {
    // The incoming translation is saved so it can be restored before super.paint.
    int screenX = g.getTranslateX();
    int screenY = g.getTranslateY();
    
    g.translate(originX, originY);
    
    g.setColor(0xffffff);
    g.fillRect(0, 0, getViewportWidth(), getViewportHeight());
    
    if(headerItems != null)
    {
      int y = 0;
      int h;
      
      for(int i = 0; i < headerItems.length; i++)
      {
        h = headerItems[i].getPreferredHeight();
        headerItems[i].paint(g, 0, y, getViewportWidth(), h);
        y += h;
      }
    }
    
    // The clip is saved because clipRect only narrows it, and the bottom rows must draw outside
    // the list band.
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    
    //Clip for Items
    g.clipRect(0, headerHeight, getViewportWidth(), viewHeight);
    
    // y is the row's top relative to the list band; rows are drawn only if they overlap 0 to
    // viewHeight.
    int y = -scrollY;
    if(items != null && items.length > 0)
    {
      for(int i = 0; i < items.length; i++)
      {
        final int h = items[i].getPreferredHeight();
        if(y + h > 0 && y < viewHeight)
        {
          int shift = 0;
          // A pressed selection temporarily overrides the focus background; the old value is put
          // back after painting.
          int oldFocusBackground = items[i].getFocusBackground();
          
          //ausgewaehlter menueeintrag - invertiert wiedergeben
          if(i == selectedIndex && (items[i].getHint() == null || !items[i].getHint().equals("no select")))
          {
            shift = hScroll;
            
            if(pressed)
            {
              items[i].setFocusBackground(0x404040);
            }
            
            items[i].setFocused(true);
          }
          else
          {
            items[i].setFocused(false);
          }
          
          // In fixedScroll mode every row shifts, not only the selected one.
          if(fixedScroll)
          {
            shift = hScroll;
          }
          
          // shift is 0 or negative, so the width grows by the same amount and the right edge stays
          // at the margin; e.g. hScroll -40, width 240 and margin 7 paint from x -40 with width
          // 273.
          items[i].paint(g, shift, headerHeight + y, getViewportWidth()-shift-rightMargin, items[i].getPreferredHeight());
          
          
          items[i].setFocusBackground(oldFocusBackground);
        }
        
        y += h;
      }
      
      /**
       * Scrollbar anzeigen
       */
      if (scrollbarVisible && hasPointerEvents())
      {
        g.setColor(0xeeeeee);
        g.fillRect(getViewportWidth() - 7, headerHeight, 7, viewHeight);
        
        g.setColor(0x000000);
        g.drawLine(getViewportWidth()-7, headerHeight+viewHeight/2, getViewportWidth(), headerHeight+viewHeight/2);
        for (int i = 1; i < 10; i++)
        {
          int top = headerHeight + viewHeight/2 - viewHeight*i/20;
          int bottom = headerHeight + viewHeight/2 + viewHeight*i/20;
          g.drawLine(getViewportWidth()-1, top+3, getViewportWidth()-3-1, top);
          g.drawLine(getViewportWidth()-3-1, top, getViewportWidth()-7, top+3);
          g.drawLine(getViewportWidth()-1, bottom-3, getViewportWidth()-3-1, bottom);
          g.drawLine(getViewportWidth()-3-1, bottom, getViewportWidth()-7, bottom-3);
        }
      }
      else 
      {
        // y started at -scrollY, so y + scrollY is the summed height of all items; onDrag uses
        // this for clamping.
        totalHeight = y + scrollY;
        
        //Scrollbar mit Schieber, proportional zum sichtbaren Anteil
        int barX = getViewportWidth() - rightMargin;
        int total = y + scrollY;
        
        g.setColor(0xeeeeee);
        g.fillRect(barX, headerHeight, rightMargin, viewHeight);
        g.setColor(0x000000);
        
        // The thumb length is proportional to the visible share; e.g. total 1000, viewHeight 250,
        // scrollY 300 put it 75 px down the track with length 62 - 2 = 60.
        if (total > viewHeight)
        {
          if (viewHeight > rightMargin)
          {
            g.fillRect(barX + 1, headerHeight + 1 + scrollY * viewHeight / total, rightMargin - 2, viewHeight * viewHeight / total - 2);
          }
          else
          {
            g.fillRect(barX + 1 + scrollY * rightMargin / total, headerHeight + 1, viewHeight * rightMargin / total - 2, viewHeight - 2);
          }
        }
        
        if ((y + scrollY) > viewHeight) {
          scrollbarNeeded = true;
         
        }
        else {
          scrollbarNeeded = false;
        }
        
      }
    }
    else if(fallbackItem != null)
    {
      fallbackItem.paint(g, 0, headerHeight, getViewportWidth()-rightMargin, fallbackItem.getPreferredHeight());
    }
    
    // Restoring the clip lets the bottom rows draw below the list band.
    g.setClip(clipX, clipY, clipWidth, clipHeight);
    
    if(bottomItems != null)
    {
      // Bottom rows are stacked upward, so the last array element sits at the very bottom.
      y = getViewportHeight();
      for(int i = bottomItems.length-1; i >= 0; i--)
      {
        y -= bottomItems[i].getPreferredHeight();
        bottomItems[i].paint(g, 0, y, getViewportWidth(), bottomItems[i].getPreferredHeight());
      }
    }
   
    g.setClip(clipX, clipY, clipWidth, clipHeight);
    
    // Translating by the difference returns to the translation saved on entry.
    g.translate(screenX-g.getTranslateX(), screenY-g.getTranslateY());
    
    super.paint(g);
  }
  
  /**
   * Wird aufgerufen, wenn eine Taste gedrueckt gehalten wird
   * @param keyCode
   */
  protected void onKeyRepeat(int keyCode)
  {
    // FIRE is excluded so holding it does not repeat; every other held key is replayed as a press.
    int action = getGameAction(this, keyCode); 
    
    if(action != Canvas.FIRE)
    {
      keyPressed(keyCode);
    }
  }
  
  /**
   * Wird aufgerufen, wenn eine Taste gedrueckt wurde
   * @param keyCode
   */
  protected void onKeyPress(int keyCode)
  {
    int action;
    
    if(items == null)
    {
      //Leeres Menue ohne Eintraege
      return;
    }
    
    action = getGameAction(this, keyCode);
    
    // FIRE only marks the press; okCommand is sent by onKeyRelease. Any other key clears the
    // press.
    if(action == Canvas.FIRE)
    {
      pressed = true;
      repaint();
      return;
    }
    else
    {
      pressed = false;
    }
    
    
    if (action == Canvas.UP) {
      
      if(!fixedScroll)
      {
        hScroll = 0;
      }
      
      previousIndex = selectedIndex;
      
      if (items == null || items.length == 0)
      {
        selectedIndex = -1;
        repaint();
        return;
      }

      //Befindet sich der selektierte Eintrag im Sichtbaren Bereich 
      int before = 0;
      //Auswahl-Hoehe
      int height = 0;
      int i = 0;
      while (i < selectedIndex) { before += items[i].getPreferredHeight(); i++; }
      // Mirrors selectNext upward: before is the current item's top, and newY walks up over the
      // "no select" run to the top of the previous selectable item.
      height += items[i].getPreferredHeight();
      i--;
      int newY = before;
      while (i >= 0 && items[i].getHint() != null && items[i].getHint().equals("no select"))
      {
        newY -= items[i].getPreferredHeight(); i--;
      }

      if (i >= 0) {
        newY -= items[i].getPreferredHeight();
      }
      
      int newI = i;
      
      // No selectable item above: scroll up by a third toward newY while that edge is hidden,
      // otherwise wrap to the last item through select, which skips trailing "no select" items.
      if (i < 0)
      {
        if (newY < scrollY)
        {
          scrollY = Math.max(newY, scrollY - viewHeight/3);
          // If scrolling pushed the current item's bottom out of view, the preceding "no select"
          // item takes the selection.
          if (height + before > scrollY + viewHeight)
          {
            if (selectedIndex-1 >= 0 && items[selectedIndex-1].getHint() != null && items[selectedIndex-1].getHint().equals("no select"))
              selectedIndex--;
          }
        }
        else if(cycle)
        {
          select(items.length - 1);
          return;
        }
      }
      else
      {
      
        if (newY < scrollY)	//Neues Element noch nicht sichtbar
        {
          //Der guenstigste Fall: Hoehe ist sichtbar, vorheriges
        if (before + height - newY <= viewHeight)
        { 
          scrollY = newY;
          selectedIndex = newI;
        }
        else
        {
          // Otherwise scroll up by a third, not below 0, and only select the new item once its top
          // is visible.
          scrollY = Math.max(0, scrollY - viewHeight/3);
          
          if (newY < scrollY)	//Bereich scrollen
          {
            if (height + before > scrollY + viewHeight)
            {
              if (selectedIndex-1 >= 0 && items[selectedIndex-1].getHint() != null && items[selectedIndex-1].getHint().equals("no select"))
                selectedIndex--;
              
            }
              
          }
          else
          {
            selectedIndex = newI;
          }
          
        }
        
      }
      else
      {
        selectedIndex = newI;
      }
      }
      
      if (previousIndex != selectedIndex)
      {
        handleCommand(blankCommand);
      }
      
      
      repaint();
      
    }
    else 
      if (action == Canvas.DOWN) {
      
      selectNext();
    } 
    else 
      if (action == Canvas.RIGHT) {
      scroll(true);
    } else if (action == Canvas.LEFT) {
      scroll(false);
    } else if (keyCode == Canvas.KEY_STAR) {
      // The star key acts as back.
      handleCommand(backCommand);
    }
    
  }
  
  
  /**
   * Wird aufgerufen, wenn eine Taste losgelassen wurde
   * @param keyCode
   */
  protected void onKeyRelease(int keyCode)
  {
    // Only a release following a FIRE press sends okCommand; other releases are ignored.
    if(pressed)
    {
      int action = getGameAction(this, keyCode);
      if(action == Canvas.FIRE)
      {
        pressed = false;
        
        handleCommand(okCommand);
        
        repaint();
      }
    }
  }
  
  
  /**
   * Verarbeitet ein Command: oeffnet beim Menue-Command das Hauptmenue, 
   * sonst wird das Command an den Listener weitergeleitet
   */
  protected void handleCommand(Command cmd)
  {
    if(cmd.equals(menuCommand))
    {
      // menuCommand switches the display to a new MainMenu and is not forwarded.
      Display.getDisplay(Talnolor.midlet).setCurrent(new MainMenu());
      return;
    }
    
    FormItem item = getSelectedItem();

    // OK on a "no select" item moves the selection down instead, unless it is the last item;
    // otherwise the listener is told before the item's editor opens.
    if(cmd.equals(ItemListScreen.okCommand) && item != null)
    {
      
      //Manche Items sollen nicht erreicht werden koennen
      if (item.getHint() != null && item.getHint().equals("no select") && selectedIndex < getItemCount()-1)
      {
        selectNext();
        return;
      }
      
      listener.commandAction(cmd, this);
      
      item.openEditor(false);
      repaint();
    }
    else
    {
      listener.commandAction(cmd, this);
    }
  }
  
  
  public void setCommandListener(CommandListener listener)
  {
    // The superclass gets a CommandForwarder for this screen, and the given listener is kept for
    // handleCommand to call.
    super.setCommandListener(new CommandForwarder(this));
    
    this.listener = listener;
  }
  
  
  /**
   * The viewport follows the canvas size when no override is set, so heights and widths are
   * recomputed.
   */
  protected void sizeChanged(int width, int height)
  {
    super.sizeChanged(width, height);
    layout();
    repaint();
  }
  

  /**
   * Any exception, such as an invalid key code, is mapped to 0, which matches none of the game
   * actions tested here.
   */
  public static int getGameAction(Canvas canvas, int keyCode) 
  {
    try
    {
      return canvas.getGameAction(keyCode);
    }
    catch(Exception e)
    {
      return 0;
    }
  }
  
  
  /**
   * Implementierung fuer Touch-Interaktion
   * @param x
   * @param y
   */
  protected final void onTap(int x, int y)
  {
    // itemAt subtracts the origin itself, so it gets the raw coordinates; the ones stored
    // afterwards are viewport-relative.
    touchTarget = itemAt(x, y);
    x -= originX;
    y -= originY;
    dragStartX = x;
    dragStartY = y;
    dragStartScrollY = scrollY;
    
    if (touchTarget >= 0) 
    {
      // Taps in the left 10 px strip do not press ordinary items; toggle and plain buttons react
      // anywhere.
      if (x > 10 || items[touchTarget] instanceof ToggleButtonItem || items[touchTarget] instanceof ButtonItem) {
        pressed = true;
      }

      int top = -scrollY;

      if (items == null || items.length <= 0)
      {
        return;
      }
      
      // The loop finds the item under y by the same height sums as itemAt, so it normally stops at
      // touchTarget.
      for (int j = 0; j < items.length; j++) 
      {
        int h = items[j].getPreferredHeight();
        if (top + h + headerHeight > y) {
          //Menuepunkt selektiert
          if (items[j].getHint() != null && items[j].getHint().equals("no select"))
          {

            /*
             * Bei grossen "no select" Items das Item dennoch aktivieren, 
             * wenn es ueber den unteren Rand des sichtbaren Bereichs hinausragt
             */
            if (top + h > viewHeight)
            {
              // A "no select" item reaching below the view is selected directly, without
              // scrolling, so it can be dragged; one that is fully visible only clears the press.
              previousIndex = selectedIndex;
              selectedIndex = touchTarget;
              handleCommand(blankCommand);
            }
            else
            {
              pressed = false;
            }
          }
          else
          {
            // A partly visible item is scrolled in by select but not pressed, so the release does
            // not trigger OK.
            if (top < 0 || top + h > viewHeight)
            {
              //Item ist nicht vollstaendig sichtbar
              pressed = false;
            }
            
            select(touchTarget);
            // select may move to another index; touchTarget follows it, so onRelease only sends OK
            // if the finger lifts over the item that actually got selected.
            touchTarget = selectedIndex;
          }
          break;
        } 
        else {
          top += h;
        }
      }
    } 
  }
  
  /**
   * Implementierung fuer Touch-Interaktion
   * @param x
   * @param y
   */
  protected final void onDrag(int x, int y)
  {
    x -= originX;
    y -= originY;
    
    int deltaX = x - dragStartX;
    int deltaY = y - dragStartY;
    
    // Dragging in the scrollbar strip moves the content proportionally and with the finger's
    // direction; e.g. total 1000 and viewHeight 250 turn a 20 px drag into 80 px of scrolling.
    if(!scrollbarVisible && (touchTarget == -3 || touchTarget == -4) && scrollbarNeeded)
    {
      scrollY = dragStartScrollY + deltaY * totalHeight / viewHeight;
      if (scrollY < 0) {
        scrollY = 0;
      }
      else if (scrollY > totalHeight - viewHeight) {
        scrollY = totalHeight - viewHeight;
      }
      repaint();

    }
    else if(touchTarget >= 0)
    {
      
      // The mode is fixed once per gesture after 15 px of movement; vertical wins, and horizontal
      // requires the touched item to be wider than the usable width.
      if (dragMode == 0 && !scrollbarVisible && scrollbarNeeded && Math.abs(deltaY) > 15)
      {
        dragMode = 1;
      }
      else if (dragMode == 0 && Math.abs(deltaX) > 15 && items[touchTarget].getPreferredWidth() > getViewportWidth() - rightMargin)
      {
        dragMode = 2;
      }
      
      if (dragMode == 2)
      {
        dragStartX = x;
        
        // hScroll stays between usable width minus item width and 0; e.g. item 300 and usable 233
        // give a range of -67 to 0.
        hScroll += deltaX;
        if (hScroll > 0)
          hScroll = 0;
              
        if (hScroll + items[touchTarget].getPreferredWidth() < getViewportWidth()-rightMargin)
          hScroll = getViewportWidth()-rightMargin - items[touchTarget].getPreferredWidth();
        
        pressed = false;
        repaint();
      }
      else if (dragMode == 1) {
        // The content follows the finger, hence start minus deltaY; it only updates while the
        // finger is inside the list band.
        if (y > headerHeight && y < headerHeight+viewHeight)
          scrollY = dragStartScrollY - deltaY;
        
        if (scrollY < 0)
          scrollY = 0;
        else if (scrollY > totalHeight - viewHeight)
          scrollY = totalHeight - viewHeight;
        
        // Any drag cancels the press so the release is not taken as a tap.
        pressed = false;
        repaint();
      }
    }
  }
  
  /**
   * Implementierung fuer Touch-Interaktion
   * @param x
   * @param y
   */
  protected final void onRelease(int x, int y)
  {
    int hit = itemAt(x, y);
    
    x -= originX;
    
    // Gesture state is reset first so the next tap starts in mode 0.
    dragStartX = -1;
    dragStartY = -1;
    dragMode = 0;
    
    // Releasing over nothing or over another target than the tapped one cancels.
    if (hit == -1 || hit != touchTarget) {
      pressed = false;
      touchTarget = -1;
      repaint();
      return;
    } 
    else 
    {
      if (touchTarget >= 0) {
        // Same rule as in onTap: the left strip and a cancelled press do not send OK.
        if ((x <= 10 && !(items[touchTarget] instanceof ToggleButtonItem) && !(items[touchTarget] instanceof ButtonItem)) 
            || !pressed) {
          pressed = false;
          repaint();
          return;
        }
        
        pressed = false;
        handleCommand(okCommand);
        repaint();
      }
      else if(touchTarget == -2)
      {
        pressed = false;
        handleCommand(backCommand);
      }
      else if (touchTarget == -3 && scrollbarVisible)
      {
        // With the touch scrollbar, the halves act as one UP or DOWN key step.
        keyPressed(getKeyCode(Canvas.UP));
      }
      else if (touchTarget == -4 && scrollbarVisible)
      {
        keyPressed(getKeyCode(Canvas.DOWN));
      }
      
    }
  }
  
  
  /**
   * Implementierung fuer Touch-Interaktion
   * @return Index des Items unter den Koordinaten, -2 fuer den Zurueck-Bereich, 
   * -3/-4 fuer die obere/untere Haelfte der Scrollbar, oder -1, wenn nichts an dieser Stelle
   */
  private int itemAt(int x, int y)
  {
    x -= originX;
    y -= originY;
    
    int result = -1;
   
    //Zurueck-Bereich im Header
    if (y < headerHeight && x > getViewportWidth() - (Talnolor.backImage == null ? 20 : Talnolor.backImage.getWidth()))
    {
      result = -2;
    } 
    else if (y >= 0 && y < getViewportHeight() && x >= 0 && x < getViewportWidth()) {
      if (y > headerHeight && y < headerHeight+viewHeight)
      {
        // The right 20 px of the list band count as the scrollbar, whether or not one is drawn.
        if (x > getViewportWidth() - 20)
        {
          if (y < headerHeight + viewHeight/2)
            result = -3;
          else
            result = -4;
        }
        else
        {
          int top = -scrollY;

          if (items == null || items.length <= 0)
          {
            return result;
          }

          // Summing heights from -scrollY finds the row under y; a point below the last row stays
          // -1.
          for (int j = 0; j < items.length; j++) 
          {
            int h = items[j].getPreferredHeight();
            if (top + h + headerHeight > y) {
              //Menuepunkt selektiert
              result = j;
              break;
            } 
            else {
              top += h;
            }
          }
        }
      }
    } 
    else {
      // Any point outside the viewport is reported as the back area.
      result = -2;
    }
    return result;
  }
}

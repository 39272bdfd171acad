/*
 * Lists the relations stored for one waypoint, followed by a final entry for adding a new board.
 * showNotify loads the entries once through RelationList. OK on the final entry opens a
 * DepartureSearchForm that returns to a fresh list; OK on any other entry shows that entry's
 * route. select offers delete, info and update only for real entries. Deletion goes through a
 * ConfirmDialog, and handleConfirm replaces this screen with a new instance so the list is
 * reloaded.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class WayPointListScreen extends ItemListScreen implements ConfirmListener, CommandListener
{
   private Command         deleteCommand = new Command(Localizer.getText("CMD_DELETE"), Command.SCREEN, 3);
   private Command         infoCommand   = new Command(Localizer.getText("CMD_INFO"),   Command.SCREEN, 4);
   private Command         updateCommand = new Command(Localizer.getText("CMD_CR_UPDATE"),Command.SCREEN, 5);
   private LocationFilter    wayPoint;
   private Displayable     returnScreen;
   /**
    * Prevents reloading on every showNotify; changes are shown by creating a new screen instead.
    */
   private boolean         loaded        = false;

   public WayPointListScreen(LocationFilter wayPoint, Displayable returnScreen)
   {
      super();
      this.wayPoint = wayPoint;
      this.returnScreen = returnScreen;
      addCommand(okCommand);
      addCommand(backCommand);
      setCommandListener(this);
      // Two header rows: a bold title with the logo, and the waypoint label with a white bottom
      // line.
      FormItem[] headerItems = new FormItem[2];
      headerItems[0] = new FormItem(Localizer.getText("ANAB_TITLE1"));
      headerItems[0].markChanged(true);
      headerItems[0].setLeftImage(new SymbolImage(Talnolor.logoImage));
      headerItems[0].setStyles(new String[] { "B" });
      headerItems[1] = new FormItem(wayPoint.getLabel());
      headerItems[1].setBottomLine(0xffffff);
      setHeaderItems(headerItems);
   }

   public final void commandAction(Command cmd, Displayable source)
   {
      if (cmd.equals(backCommand))
         Display.getDisplay(Talnolor.midlet).setCurrent(returnScreen);
      else if (cmd.equals(okCommand))
      {
         // The add entry always sits at the last index, so only that index opens the search form.
         if (getItemCount() == 0) return;
         // add..
         if (getSelectedIndex() == getItemCount() - 1)
            Display.getDisplay(Talnolor.midlet).setCurrent(new DepartureSearchForm(wayPoint, new WayPointListScreen(wayPoint, returnScreen)));
         else
            RelationList.showItemRoute(getSelectedItem(), this);
      }
      // delete..
      else if (cmd.equals(deleteCommand))
      {
         // The index passed to the dialog is not read by handleConfirm, which uses the current
         // selection instead.
         ConfirmDialog confirmDialog = new ConfirmDialog(this, Localizer.getText("AN_AB_WIRKLICH_LOESCHEN"), getSelectedIndex() - 1);
         Display.getDisplay(Talnolor.midlet).setCurrent(confirmDialog);
      }
      // info..
      else if (cmd.equals(infoCommand))
         RelationList.showItemInfo(getSelectedItem(), this);
      // update..
      else if (cmd.equals(updateCommand))
         RelationList.openItemRelation(getSelectedItem(), this);
   }

   public final void showNotify()
   {
      super.showNotify();
      if (loaded) return;
      // The add entry is appended after the stored relations, keeping it at index getItemCount() -
      // 1.
      Vector entries = RelationList.listRelationsFor(wayPoint);
      // entry for adding a new board
      entries.addElement(new FormItem("<< " + Localizer.getText("AN_AB_NEW_TAFEL") + " >>", Localizer.getText("AN_AB_NEW_TAFEL_HELP")));
      FormItem[] items = new FormItem[entries.size()];
      entries.copyInto(items);
      setItems(items);
      loaded = true;
   }

   protected final void select(int index)
   {
      super.select(index);
      // All three commands are removed first so they are never added twice, then re-added only for
      // entries before the add entry.
      removeCommand(deleteCommand);
      removeCommand(infoCommand);
      removeCommand(updateCommand);
      if (getSelectedIndex() < getItemCount() - 1)
      {
         addCommand(deleteCommand);
         addCommand(infoCommand);
         addCommand(updateCommand);
      }
   }

   public final void handleConfirm(boolean ok, int data)
   {
      // Only items with a hint are deleted; in every case a new screen is shown, so the list is
      // rebuilt from RelationList.
      if (ok && getSelectedItem().getHint() != null)
         RelationList.deleteItem(getSelectedItem());
      Display.getDisplay(Talnolor.midlet).setCurrent(new WayPointListScreen(wayPoint, returnScreen));
   }
}

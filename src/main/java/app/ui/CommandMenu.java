package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * The options pop-up of a CommandCanvas in full-screen mode. It lists the commands that have no
 * soft key of their own, next to the key that opened it, above its own soft-key bar: select on the
 * options key, back on the other. Like the canvas, it acts on release, not on press.
 */
final class CommandMenu {
	private CommandCanvas owner;
	private Vector commands;
	// true: the options key, and so select, is the left key
	private boolean nativeSoftKeys;

	private int selected = 0;
	// first visible entry when not all entries fit
	private int first = 0;
	// 1 left, 2 right soft key held
	private int pressedSoftKey = 0;
	// entry under the pointer press, -1 for none, -2 for a press outside the menu
	private int pressedRow = -1;

	private final String selectLabel = Localizer.getText("CMD_OK");
	private final String backLabel = Localizer.getText("CMD_BACK");

	CommandMenu(CommandCanvas owner, Vector commands, boolean nativeSoftKeys) {
		this.owner = owner;
		this.commands = commands;
		this.nativeSoftKeys = nativeSoftKeys;
	}

	private int rowHeight() {
		return FormItem.normalFont.getHeight() + 4;
	}

	private int visibleRows() {
		return Math.max(1, Math.min(commands.size(), (owner.getHeight() - 2) / rowHeight()));
	}

	private int menuWidth() {
		int w = 0;
		for (int i = 0; i < commands.size(); i++)
			w = Math.max(w, FormItem.normalFont.stringWidth(((Command) commands.elementAt(i)).getLabel()));
		return Math.min(owner.getWidth(), w + 10);
	}

	private int menuX() {
		return nativeSoftKeys ? 0 : owner.getWidth() - menuWidth();
	}

	private int menuTop() {
		return owner.getHeight() - visibleRows() * rowHeight() - 2;
	}

	public final void paint(Graphics g) {
		int barHeight = FormItem.boldFont.getHeight() + 2;
		int w = owner.getWidth();
		int h = owner.getHeight();
		g.setClip(0, 0, w, h + barHeight);

		// entries
		int x = menuX(), top = menuTop(), mw = menuWidth(), rh = rowHeight();
		g.setFont(FormItem.normalFont);
		g.setColor(0xFFFFFF);
		g.fillRect(x, top, mw, h - top);
		for (int i = 0; i < visibleRows() && first + i < commands.size(); i++) {
			int y = top + 1 + i * rh;
			if (first + i == selected) {
				g.setColor(0xC20023);
				g.fillRect(x + 1, y, mw - 2, rh);
				g.setColor(0xFFFFFF);
			} else {
				g.setColor(0x000000);
			}
			g.drawString(((Command) commands.elementAt(first + i)).getLabel(), x + 5, y + 2, Graphics.LEFT | Graphics.TOP);
		}
		g.setColor(0x000000);
		g.drawRect(x, top, mw - 1, h - top - 1);

		// soft-key bar, drawn like the one of CommandCanvas
		g.setFont(FormItem.boldFont);
		g.setColor(pressedSoftKey == 1 ? 0x404040 : 0xe7e7e7);
		g.fillRect(0, h, w / 2, barHeight);
		g.setColor(pressedSoftKey == 2 ? 0x404040 : 0xe7e7e7);
		g.fillRect(w / 2, h, w / 2, barHeight);
		g.setColor(0x0);
		g.drawString(nativeSoftKeys ? selectLabel : backLabel, 0, h + 2, Graphics.LEFT | Graphics.TOP);
		g.drawString(nativeSoftKeys ? backLabel : selectLabel, w, h + 2, Graphics.RIGHT | Graphics.TOP);
		g.setColor(0xffffff);
		g.drawLine(0, h, w, h);
	}

	private void move(int step) {
		// The selection wraps around at both ends and the visible window follows it.
		selected = (selected + step + commands.size()) % commands.size();
		if (selected < first)
			first = selected;
		else if (selected >= first + visibleRows())
			first = selected - visibleRows() + 1;
	}

	private void pick() {
		Command cmd = (Command) commands.elementAt(selected);
		owner.closeOverlay();
		owner.dispatchCommand(cmd);
	}

	/**
	 * @param key 1 left, 2 right
	 */
	private void softKey(int key) {
		if ((key == 1) == nativeSoftKeys)
			pick();
		else
			owner.closeOverlay();
	}

	public final void keyPressed(int keyCode) {
		if (keyCode == -6) {
			pressedSoftKey = 1;
		} else if (keyCode == -7) {
			pressedSoftKey = 2;
		} else {
			keyRepeated(keyCode);
		}
	}

	public final void keyRepeated(int keyCode) {
		int action = ItemListScreen.getGameAction(owner, keyCode);
		if (action == Canvas.UP)
			move(-1);
		else if (action == Canvas.DOWN)
			move(1);
	}

	public final void keyReleased(int keyCode) {
		pressedSoftKey = 0;
		if (keyCode == -6) {
			softKey(1);
		} else if (keyCode == -7) {
			softKey(2);
		} else if (keyCode == -11) {
			owner.closeOverlay();
		} else if (ItemListScreen.getGameAction(owner, keyCode) == Canvas.FIRE) {
			pick();
		}
	}

	/**
	 * The entry at a point, -1 outside the menu.
	 */
	private int rowAt(int x, int y) {
		if (x < menuX() || x >= menuX() + menuWidth() || y <= menuTop() || y > owner.getHeight())
			return -1;
		return Math.min(first + (y - menuTop() - 1) / rowHeight(), commands.size() - 1);
	}

	public final void pointerPressed(int x, int y) {
		if (y > owner.getHeight()) {
			pressedSoftKey = x < owner.getWidth() / 2 ? 1 : 2;
		} else if ((pressedRow = rowAt(x, y)) >= 0) {
			selected = pressedRow;
		} else {
			pressedRow = -2;
		}
	}

	public final void pointerDragged(int x, int y) {
		if (pressedSoftKey != 0 || pressedRow == -2)
			return;
		// Dragging above or below the menu scrolls it one entry per event.
		if (y <= menuTop())
			move(-1);
		else if (y > owner.getHeight())
			move(1);
		else if ((pressedRow = rowAt(x, y)) >= 0)
			selected = pressedRow;
	}

	public final void pointerReleased(int x, int y) {
		int key = pressedSoftKey, row = pressedRow;
		pressedSoftKey = 0;
		pressedRow = -1;
		if (y > owner.getHeight()) {
			// the key fires only when the release falls in the half that was pressed
			if (key != 0 && key == (x < owner.getWidth() / 2 ? 1 : 2))
				softKey(key);
		} else if (row >= 0 && rowAt(x, y) == row) {
			pick();
		} else if (row == -2 && rowAt(x, y) < 0) {
			// a tap outside the menu closes it
			owner.closeOverlay();
		}
	}

	public final void sizeChanged(int w, int h) {
		// keep the selection inside the visible window of the new size
		first = 0;
		move(0);
	}
}

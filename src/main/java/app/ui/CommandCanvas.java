package app.ui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

/**
 * A canvas that can switch between full-screen-mode (touchscreen) with painted
 * soft keys and normal-mode (d-pad) with native commands.
 */
public abstract class CommandCanvas
	extends Canvas {
	private CommandListener commandListener = null;

	private Vector commands;

	private Command leftCommand, rightCommand;

	// visibleCommands is a dynamic list of commands that are currently visible,
	// may be used to compute leftCommand and rightCommand.
	private Vector visibleCommands;

	private Command optionCommand;

	// this is for FULLSCREEN mode
	private boolean fullScreenApplied;

	/**
	 * This flag is static and shared by all canvases. Each instance tracks in fullScreenApplied
	 * whether its own state matches it.
	 */
	private static boolean fullScreen = false;

	private CommandMenu overlay = null;

	private static boolean nativeSoftKeys = true;
	private int pressedSoftKey = 0;

	private static boolean initialized = false; // for constructor

	public CommandCanvas() {
		optionCommand = null;
		leftCommand = rightCommand = null;
		// The constructor applies full-screen mode itself below, so showNotify need not apply it
		// again.
		fullScreenApplied = fullScreen; // already applied, so showNotify need
										// not apply it again

		if (!initialized) {
			// This runs only for the first canvas, and the result holds for the whole application.
			String platform = System.getProperty("microedition.platform");
			if (platform != null && platform.startsWith("SonyEricsson"))
				nativeSoftKeys = false;
		}

		commands = new Vector();

		if (fullScreen) {
			setFullScreenMode(true);
		}

		initialized = true;
	}

	public void setCommandListener(CommandListener listener) {
		commandListener = listener;
		// In full screen the listener is only stored. Commands reach it through the painted soft
		// keys, and applyFullScreenMode registers it when full screen is left.
		if (!fullScreen)
			super.setCommandListener(listener);
	}

	public void paint(Graphics g) {
		// paint fullscreen-softkeys

		if (fullScreen) {
			if (overlay != null) {
				overlay.paint(g);
				return;
			}

			// The clip covers the full canvas because getHeight() excludes the soft-key bar, which
			// is painted below it.
			g.setClip(0, 0, super.getWidth(), super.getHeight());
			g.setFont(FormItem.boldFont);

			// left
			g.setColor(0xe7e7e7);
			if (pressedSoftKey == 1)
				g.setColor(0x404040);
			g.fillRect(0, getHeight(), getWidth() / 2, FormItem.boldFont.getHeight() + 2);

			// right
			g.setColor(0xe7e7e7);
			if (pressedSoftKey == 2)
				g.setColor(0x404040);
			g.fillRect(getWidth() / 2, getHeight(), getWidth() / 2, FormItem.boldFont.getHeight() + 2);

			// labels
			g.setColor(0x0);
			if (leftCommand != null)
				g.drawString(leftCommand.getLabel(), 0, getHeight() + 2, Graphics.LEFT | Graphics.TOP);

			if (rightCommand != null)
				g.drawString(rightCommand.getLabel(), getWidth(), getHeight() + 2, Graphics.RIGHT | Graphics.TOP);

			// separator line
			g.setColor(0xffffff);
			g.drawLine(0, getHeight(), getWidth(), getHeight());
		}
	}

	/**
	 * Keeps visibleCommands ordered. A command goes before the first entry with an equal or higher
	 * priority value, and an OK command goes before the first non-OK entry.
	 */
	private void insertByPriority(Command c) {
		int i;
		for (i = 0; i < visibleCommands.size(); i++) {
			if (((Command) visibleCommands.elementAt(i)).getPriority() >= c.getPriority())
				break;
			if (((Command) visibleCommands.elementAt(i)).getCommandType() != Command.OK
					&& c.getCommandType() == Command.OK)
				break;
			if (((Command) visibleCommands.elementAt(i)).getCommandType() == Command.OK
					&& c.getCommandType() == Command.OK
					&& ((Command) visibleCommands.elementAt(i)).getPriority() >= c.getPriority())
				break;
		}
		visibleCommands.insertElementAt(c, i);
	}

	/**
	 * Dispatch command to command listener.
	 */
	public final void dispatchCommand(Command cmd) {
		commandListener.commandAction(cmd, this);
	}

	public final void closeOverlay() {
		overlay = null;
		repaint();
	}

	/**
	 * Calculates from "commands" which commands go to left/right and
	 * visibleCommands. Call this if you've changed "commands" or "optionCommand".
	 */
	private void rebuildSoftKeys() {
		// create dynamic list of visible commands
		rightCommand = null;
		leftCommand = null;
		visibleCommands = new Vector();
		Enumeration i = commands.elements();
		while (i.hasMoreElements()) {
			Command cmd = (Command) i.nextElement();
			// With native soft keys, the last BACK/CANCEL/STOP command takes the right key and
			// earlier ones move into the list. EXIT is used only while the right key is still
			// free.
			if (nativeSoftKeys) {
				if (cmd.getCommandType() == Command.BACK || cmd.getCommandType() == Command.CANCEL
						|| cmd.getCommandType() == Command.STOP) {
					// Command on RIGHT key
					if (rightCommand != null)
						insertByPriority(rightCommand);
					rightCommand = cmd;
				} else if (cmd.getCommandType() == Command.EXIT && rightCommand == null) {
					// Command on RIGHT key
					rightCommand = cmd;
				} else {
					// visible (but) maybe not on the right side
					insertByPriority(cmd);
				}
			} else {
				// no native soft keys -> Command.OK goes to the left key
				if (cmd.getCommandType() == Command.OK) {
					if (leftCommand != null)
						insertByPriority(leftCommand);
					leftCommand = cmd;
				} else {
					insertByPriority(cmd);
				}
			}
		}

		if (nativeSoftKeys) {
			// The right key otherwise takes the last listed command. Then a single remaining
			// command takes the left key, and several are reached through the option menu.
			if (rightCommand == null && visibleCommands.size() > 1) {
				// right command = last visible command
				rightCommand = (Command) visibleCommands.lastElement();
				visibleCommands.setSize(visibleCommands.size() - 1);
			}

			if (visibleCommands.size() == 0) {
				// Null means there is no menu; optionCommand is placed on a key only when two or
				// more commands remain.
				visibleCommands = null;
			} else if (visibleCommands.size() == 1) {
				// optional + back ?
				leftCommand = (Command) visibleCommands.firstElement();
				visibleCommands = null;
			} else {
				// optional + back + more ?
				leftCommand = optionCommand;
			}
		} else {
			if (leftCommand == null && visibleCommands.size() > 1) {
				// left command = first visible command
				leftCommand = (Command) visibleCommands.firstElement();
				visibleCommands.removeElementAt(0);
			}

			if (visibleCommands.size() == 0) {
				visibleCommands = null;
			} else if (visibleCommands.size() == 1) {
				// optional + back ?
				rightCommand = (Command) visibleCommands.firstElement();
				visibleCommands = null;
			} else {
				// optional + back + more ?
				rightCommand = optionCommand;
			}
		}

	}

	public void addCommand(Command cmd) {
		// The option command is created on first use and is never stored in commands.
		if (optionCommand == null) {
			// create the option command on first use
			optionCommand = new Command(Localizer.getText("CMD_OPTION"), Command.OK, 0);
		}

		// Adding the same command twice keeps a single entry.
		if (!commands.contains(cmd))
			commands.addElement(cmd);

		if (!fullScreen) {
			super.addCommand(cmd);
		} else {
			rebuildSoftKeys();
		}
	}

	public final void clearCommands() {
		if (!fullScreen) {
			Enumeration i = commands.elements();
			while (i.hasMoreElements()) {
				super.removeCommand((Command) i.nextElement());
			}
		}
		commands = new Vector();
		if (fullScreen) {
			rebuildSoftKeys();
		}
	}

	public void removeCommand(Command cmd) {
		if (commands.contains(cmd))
			commands.removeElement(cmd);

		if (!fullScreen) {
			super.removeCommand(cmd);
		} else {
			rebuildSoftKeys();
		}

	}

	public int getWidth() {
		return super.getWidth();
	}

	public int getHeight() {
		if (!fullScreen)
			return super.getHeight();
		else
			return super.getHeight() - FormItem.boldFont.getHeight() - 2;
	}

	/**
	 * Called on key repeat.
	 * 
	 * @param keyCode
	 */
	protected void onKeyRepeat(int keyCode) {
		// OVERRIDEME, called by "keyRepeated"
	}

	/**
	 * Final; forwards to the open overlay, otherwise to "onKeyRepeat".
	 */
	protected final void keyRepeated(int keyCode) {
		if (overlay != null) {
			overlay.keyRepeated(keyCode);
			repaint();
			return;
		}
		onKeyRepeat(keyCode);
	}

	/**
	 * Called on key press.
	 * 
	 * @param keyCode
	 */
	protected void onKeyPress(int keyCode) {
		// OVERRIDEME, called by "keyPressed"
	}

	/**
	 * Final; forwards to the open overlay, otherwise handles the soft keys or
	 * calls "onKeyPress".
	 */
	protected final void keyPressed(int keyCode) {
		if (overlay != null) {
			overlay.keyPressed(keyCode);
			repaint();
			return;
		}

		// Key -6 maps to the left soft key and -7 to the right. In full screen, pressing only
		// highlights the key; the command fires on release.
		if (keyCode == -6) {
			if (fullScreen && leftCommand != null) {
				pressedSoftKey = 1;
				repaint();
				return;
			}
		} else if (keyCode == -7) {
			if (fullScreen && rightCommand != null) {
				pressedSoftKey = 2;
				repaint();
				return;
			}
		} else {
			onKeyPress(keyCode);
		}
	}

	/**
	 * Called on key release.
	 * 
	 * @param keyCode
	 */
	protected void onKeyRelease(int keyCode) {
		// OVERRIDEME
	}

	/**
	 * Final; forwards to the open overlay, otherwise handles the soft keys or
	 * calls "onKeyRelease".
	 */
	protected final void keyReleased(int keyCode) {
		if (overlay != null) {
			overlay.keyReleased(keyCode);
			repaint();
			return;
		}

		if (fullScreen) {
			// Any key release clears the highlight.
			if (pressedSoftKey != 0) {
				pressedSoftKey = 0;
				repaint();
			}

			if (keyCode == -6) {
				if (leftCommand != null) {
					if (leftCommand == optionCommand) {
						openOverlay();
					} else {
						commandListener.commandAction(leftCommand, this);
					}
					return;
				}
			} else if (keyCode == -7) {
				if (rightCommand != null) {
					if (rightCommand == optionCommand) {
						openOverlay();
					} else {
						commandListener.commandAction(rightCommand, this);
					}
					return;
				}
			} else if (keyCode == -11) {
				// back or cancel key
				Command backCmd = null;
				// When several back-type commands exist, the last one in insertion order is sent.
				Enumeration i = commands.elements();
				while (i.hasMoreElements()) {
					Command cmd = (Command) i.nextElement();
					if (cmd.getCommandType() == Command.BACK || cmd.getCommandType() == Command.CANCEL
							|| cmd.getCommandType() == Command.STOP) {
						backCmd = cmd;
					}
				}

				if (backCmd != null)
					commandListener.commandAction(backCmd, this);
			} else {
				// send to custom handler
				onKeyRelease(keyCode);
			}
		} else {
			onKeyRelease(keyCode);
		}
	}

	/**
	 * Called on pointer press in the content area.
	 * 
	 * @param x
	 * @param y
	 */
	protected void onTap(int x, int y) {
		// OVERRIDEME, called by "pointerPressed"
	}

	protected void pointerPressed(int x, int y) {
		if (overlay != null) {
			overlay.pointerPressed(x, y);
			repaint();
			return;
		}

		if (fullScreen) {
			if (y <= getHeight()) {
				onTap(x, y);
			} else {
				// A tap in the bar only highlights the key. pointerReleased fires the command only
				// if the release falls in the same half.
				if (x < getWidth() / 2) {
					if (leftCommand != null) {
						pressedSoftKey = 1;
						repaint();
					}
				} else {
					if (rightCommand != null) {
						pressedSoftKey = 2;
						repaint();
					}
				}
			}
		} else {
			onTap(x, y);
		}
	}

	/**
	 * Called on pointer move.
	 * 
	 * @param x
	 * @param y
	 */
	protected void onDrag(int x, int y) {
		// OVERRIDEME, called by "pointerDragged"
	}

	protected void pointerDragged(int x, int y) {
		if (overlay != null) {
			overlay.pointerDragged(x, y);
			repaint();
			return;
		}

		// Drags are ignored while a soft key is held.
		if (pressedSoftKey == 0)
			onDrag(x, y);
	}

	/**
	 * Called on pointer release in the content area.
	 * 
	 * @param x
	 * @param y
	 */
	protected void onRelease(int x, int y) {
		// OVERRIDEME, called by "pointerReleased"
	}

	protected void pointerReleased(int x, int y) {
		if (overlay != null) {
			overlay.pointerReleased(x, y);
			repaint();
			return;
		}

		if (fullScreen) {

			if (y > getHeight()) {
				if (x < getWidth() / 2) {
					if (pressedSoftKey == 1
							&& leftCommand != null) {
						if (leftCommand == optionCommand)
							openOverlay();
						else
							commandListener.commandAction(leftCommand, this);
					}
				} else {
					if (pressedSoftKey == 2
							&& rightCommand != null) {
						if (rightCommand == optionCommand)
							openOverlay();
						else
							commandListener.commandAction(rightCommand, this);
					}
				}
			} else {
				onRelease(x, y);
			}

			if (pressedSoftKey != 0) {
				pressedSoftKey = 0;
				repaint();
				return;
			}
		} else {
			onRelease(x, y);
		}
	}

	protected void sizeChanged(int w, int h) {
		if (overlay != null) {
			overlay.sizeChanged(w, h);
		}
	}

	private void openOverlay() {
		// Until closeOverlay, all painting and input go to the menu built from visibleCommands.
		overlay = new CommandMenu(this, visibleCommands, nativeSoftKeys);
		repaint();
	}

	private void applyFullScreenMode() {
		// Native commands and the native listener are removed, so only the painted keys deliver
		// commands. Leaving full screen restores both.
		if (fullScreen) {
			Enumeration i = commands.elements();
			while (i.hasMoreElements()) {
				super.removeCommand((Command) i.nextElement());
			}

			rebuildSoftKeys();
			super.setCommandListener(null);
		} else {
			Enumeration i = commands.elements();
			while (i.hasMoreElements()) {
				super.addCommand((Command) i.nextElement());
			}

			super.setCommandListener(commandListener);
		}

		fullScreenApplied = fullScreen;
		setFullScreenMode(fullScreen);
	}

	protected void showNotify() {
		// Another canvas may have changed the shared flag while this one was hidden.
		if (fullScreen != fullScreenApplied)
			applyFullScreenMode();

		super.showNotify();
	}

	/**
	 * Sets "full screen" mode (touchscreen-iphone-alike) on or off.
	 * 
	 * @param enabled
	 */
	public final void setFullScreen(boolean enabled) {
		// The change reaches every canvas, but only this one applies it now; the others apply it
		// on their next showNotify.
		fullScreen = enabled;
		applyFullScreenMode();
	}

	public static boolean isFullScreen() {
		return fullScreen;
	}
}

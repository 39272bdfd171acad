package app.ui;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test harness: runs a real MIDlet in MicroEmulator 2.0.4, headless, inside the test JVM.
 * <p>
 * The MIDlet is loaded by the system class loader (tests see the app's statics), with in-memory
 * RMS (fresh on every {@link #start}; {@link #restart} keeps it, as a phone keeps its record stores
 * across starts) and the JAD's properties for getAppProperty (default {@value #DEFAULT_JAD},
 * relative to the working directory, i.e. the Maven basedir).
 * <pre>
 * MidletHarness h = MidletHarness.start("de.talnolor.j2me.Talnolor");
 * try {
 *     MainMenu m = h.waitFor(MainMenu.class);
 *     h.selectRow(2); h.gameKey(Canvas.FIRE);   // ItemListScreen: pick row 2, press OK
 *     h.fire(Command.BACK); h.fire("Back");     // commands by type or by (localized) label
 *     List&lt;String&gt; rows = h.rows();             // texts of the current ItemListScreen's items
 * } finally { h.stop(); }
 * </pre>
 * Everything that touches the UI runs on MicroEmulator's event thread and the call returns
 * once that thread is idle again; exceptions thrown there, errors MicroEmulator reports and
 * uncaught exceptions of any thread fail the next harness call. The emulator and its device
 * (176x220, Canvas 176x176 with soft keys) are created once per JVM; the app's own statics
 * survive between MIDlet starts (use surefire reuseForks=false where that matters), except those
 * a new VM starts without: full screen off and clock offset 0 (the app restores both from RMS at
 * start), no session or plan screen.
 * Message.info texts (e.g. a platformRequest's URL) are kept in {@link #infos} until the next start.
 * Private members (CommandCanvas.commands, ItemListScreen.items, FormItem.texts) are read by
 * reflection, by name. Sets java.awt.headless=true (also set in the pom).
 */
@SuppressWarnings("unchecked")
public final class MidletHarness {
	public static final String DEFAULT_JAD = "Talnolor.jad";
	public static final long TIMEOUT = 10000;

	private static Common common;
	/** Errors MicroEmulator reported (Message.error) or event threads died of; checked by every call. */
	private static final List<Throwable> errors = new Vector<Throwable>();
	/** Info messages MicroEmulator showed since the last start, e.g. "... handle the following URL: <url>". */
	public static final List<String> infos = new Vector<String>();
	private static MemoryRecordStoreManager rms;

	private final MIDlet midlet;
	private final Display display;

	private MidletHarness(MIDlet midlet) {
		this.midlet = midlet;
		this.display = Display.getDisplay(midlet);
	}

	/** Starts the MIDlet with the default JAD's properties (if the file exists). */
	public static MidletHarness start(String midletClass) {
		return start(midletClass, DEFAULT_JAD);
	}

	/**
	 * Starts a MIDlet, after destroying one still running; jad may be null. More MicroEmulator
	 * command-line arguments can follow (Common.usage()). startApp runs on the calling thread.
	 */
	public static MidletHarness start(String midletClass, String jad, String... args) {
		return start(new MemoryRecordStoreManager(), midletClass, jad, args);
	}

	/** Starts the MIDlet again (after destroying one still running) on the record stores of the last start. */
	public static MidletHarness restart(String midletClass, String jad, String... args) {
		return start(rms, midletClass, jad, args);
	}

	public static MidletHarness restart(String midletClass) {
		return restart(midletClass, DEFAULT_JAD);
	}

	private static synchronized MidletHarness start(MemoryRecordStoreManager store, String midletClass, String jad, String... args) {
		if (common == null) {
			System.setProperty("java.awt.headless", "true");
			common = (Common) get(new Headless(), "emulator");
			Message.addListener(new MessageListener() {
				public void showMessage(int level, String title, String text, Throwable t) {
					if (level == ERROR)
						errors.add(new AssertionError("MicroEmulator: " + title + ": " + text, t));
					else if (level == INFO)
						infos.add(text);
				}
			});
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				public void uncaughtException(Thread th, Throwable t) {
					errors.add(new AssertionError("uncaught in thread " + th.getName(), t));
				}
			});
		}
		MIDlet previous = MIDletBridge.getCurrentMIDlet();
		if (previous != null && !isDestroyed(previous))
			stop(previous);
		errors.clear();
		infos.clear();
		List<String> params = new ArrayList<String>(Arrays.asList(args));
		if (!Boolean.getBoolean("harness.verbose"))
			params.add("--quiet"); // MicroEmulator's debug log; errors still fail the test
		params.add("--usesystemclassloader");
		params.add(midletClass);
		if (jad != null && new File(jad).exists()) {
			params.add("--propertiesjad");
			params.add(jad);
		}
		common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
				J2SEDevice.class);
		common.setRecordStoreManager(rms = store);
		MIDletBridge.setMicroEmulator(common); // a test may have put its own in place
		// RecordCache keeps its stores in a static table: a new start reads them from RMS again.
		set(RecordCache.class, "instances", null);
		set(CommandCanvas.class, "fullScreen", Boolean.FALSE);
		// a download a former start left waiting must not hold the lock all downloads share
		Downloader.cancel();
		Downloader.init();
		set(Downloader.class, "fetchLock", new Object());
		set(CalendarTime.class, "timeOffset", Long.valueOf(0));
		de.talnolor.j2me.Talnolor.clearSession(); // no plan screen of a former start
		common.initMIDlet(true);
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		checkErrors();
		if (m == null || !m.getClass().getName().equals(midletClass))
			throw new AssertionError("MIDlet " + midletClass + " did not start, current: " + m);
		return new MidletHarness(m);
	}

	/** Destroys the MIDlet (destroyApp(true)); its display and event thread are released. */
	public void stop() {
		if (!isDestroyed(midlet))
			stop(midlet);
	}

	private static void stop(MIDlet m) {
		try {
			MIDletBridge.getMIDletAccess(m).destroyApp(true);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	public MIDlet midlet() {
		return midlet;
	}

	public Display display() {
		return display;
	}

	/** True once the MIDlet called notifyDestroyed or was stopped. */
	public boolean isDestroyed() {
		return isDestroyed(midlet);
	}

	private static boolean isDestroyed(MIDlet m) {
		return MIDletBridge.getMIDletContext(m) == null || ((Boolean) get(m, "destroyed")).booleanValue();
	}

	/** The current Displayable, after all pending UI events ran. */
	public Displayable current() {
		idle();
		return display.getCurrent();
	}

	/** Waits until the current Displayable is an instance of type, and returns it. */
	public <T> T waitFor(Class<T> type) {
		return waitFor(type, TIMEOUT);
	}

	public <T> T waitFor(Class<T> type, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		Displayable d;
		while (!type.isInstance(d = current())) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timeout waiting for " + type.getName() + ", current: " + d);
			sleep(20);
		}
		return type.cast(d);
	}

	/** Runs r on the event thread (like Display.callSerially) and waits until it and all events queued before it ran. */
	public void onUiThread(final Runnable r) {
		final Throwable[] failure = new Throwable[1];
		final boolean[] done = new boolean[1];
		if (isDestroyed())
			throw new AssertionError("MIDlet destroyed");
		display.callSerially(new Runnable() {
			public void run() {
				try {
					r.run();
				} catch (Throwable t) {
					failure[0] = t;
				}
				synchronized (done) {
					done[0] = true;
					done.notifyAll();
				}
			}
		});
		long end = System.currentTimeMillis() + TIMEOUT;
		synchronized (done) {
			while (!done[0] && System.currentTimeMillis() < end) {
				checkErrors();
				try {
					done.wait(50);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		}
		checkErrors();
		if (failure[0] != null)
			throw new AssertionError("on the event thread: " + failure[0], failure[0]);
		if (!done[0])
			throw new AssertionError("event thread busy or dead for " + TIMEOUT + " ms");
	}

	/** Waits until the event thread has run everything queued so far (e.g. a setCurrent). */
	public void idle() {
		if (isDestroyed())
			return; // its event thread is gone
		onUiThread(new Runnable() {
			public void run() {
			}
		});
		// a screen change queued by that batch (setCurrent from a command) runs in a second pass
		onUiThread(new Runnable() {
			public void run() {
			}
		});
	}

	// ---- commands -------------------------------------------------------------------------

	/**
	 * The commands of d: a CommandCanvas's own list (its private "commands", also in full-screen
	 * mode where none reach MicroEmulator), then those added natively (Form, List, ...).
	 */
	public static List<Command> commands(Displayable d) {
		List<Command> result = new ArrayList<Command>();
		Class<?> c = declaring(d.getClass(), "dispatchCommand");
		if (c != null && field(c, "commands") != null)
			result.addAll((Vector<Command>) get(d, c, "commands"));
		for (Command cmd : (Vector<Command>) call(d, Displayable.class, "getCommands"))
			if (!result.contains(cmd))
				result.add(cmd);
		return result;
	}

	/** The command of the current screen with this label; fails if there is none. */
	public Command command(String label) {
		Displayable d = current();
		for (Command c : commands(d))
			if (label.equals(c.getLabel()))
				return c;
		throw new AssertionError("no command '" + label + "' on " + d + ", has " + labels(commands(d)));
	}

	/** The first command of the current screen with this type (Command.OK, BACK, ...). */
	public Command command(int type) {
		Displayable d = current();
		for (Command c : commands(d))
			if (c.getCommandType() == type)
				return c;
		throw new AssertionError("no command of type " + type + " on " + d + ", has " + labels(commands(d)));
	}

	public void fire(String label) {
		fire(command(label));
	}

	public void fire(int commandType) {
		fire(command(commandType));
	}

	/**
	 * Fires cmd on the current screen as a soft key would: through CommandCanvas.dispatchCommand
	 * (ItemListScreen: its CommandForwarder, so OK also opens the selected item's editor) or else
	 * the screen's CommandListener. Runs on the event thread, then waits for idle.
	 */
	public void fire(final Command cmd) {
		final Displayable d = current();
		onUiThread(new Runnable() {
			public void run() {
				if (declaring(d.getClass(), "dispatchCommand") != null)
					call(d, d.getClass(), "dispatchCommand", cmd);
				else
					MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(cmd, d);
			}
		});
		idle();
	}

	// ---- keys -----------------------------------------------------------------------------

	/** Presses and releases a key on the current screen (keyPressed, keyReleased), as the device would. */
	public void key(final int keyCode) {
		final Displayable d = current();
		onUiThread(new Runnable() {
			public void run() {
				call(d, Displayable.class, "keyPressed", keyCode);
			}
		});
		onUiThread(new Runnable() {
			public void run() {
				call(d, Displayable.class, "keyReleased", keyCode);
			}
		});
		idle();
	}

	/** Presses the device's key for a game action, e.g. Canvas.FIRE, UP, DOWN. */
	public void gameKey(int gameAction) {
		key(((Canvas) current()).getKeyCode(gameAction));
	}

	// ---- ItemListScreen -------------------------------------------------------------------

	/** Selects row n of the current ItemListScreen (its select(int), which notifies the listener). */
	public void selectRow(final int n) {
		final Displayable d = current();
		onUiThread(new Runnable() {
			public void run() {
				call(d, ownerOf(d, "items"), "select", n);
			}
		});
		idle();
	}

	/** Index of the selected row of the current ItemListScreen. */
	public int selectedRow() {
		Displayable d = current();
		return ((Integer) get(d, ownerOf(d, "items"), "selectedIndex")).intValue();
	}

	/** The texts of the current ItemListScreen's rows, see {@link #text}. */
	public List<String> rows() {
		return texts("items");
	}

	/** The texts of its header rows (setHeaderItem/setHeaderItems). */
	public List<String> header() {
		return texts("headerItems");
	}

	private List<String> texts(String field) {
		Displayable d = current();
		if (!(d instanceof ItemListScreen))
			return new ArrayList<String>(); // e.g. a wait screen in between
		Object[] items = (Object[]) get(d, ownerOf(d, field), field);
		List<String> result = new ArrayList<String>();
		if (items != null)
			for (Object item : items)
				result.add(text(item));
		return result;
	}

	/** A FormItem's texts joined by " | ", then "\n" and its sub label if it has one. */
	public static String text(Object formItem) {
		String[] texts = (String[]) get(formItem, "texts");
		StringBuilder s = new StringBuilder();
		for (int i = 0; texts != null && i < texts.length; i++)
			s.append(i > 0 ? " | " : "").append(texts[i]);
		Object sub = get(formItem, "subLabel");
		return sub == null ? s.toString() : s + "\n" + sub;
	}

	// ---- timers ---------------------------------------------------------------------------

	/**
	 * Runs the screen's minute refresh (onTimer, as its timer task does) three times and
	 * returns how many more java.util.Timer threads ("Timer-n") are alive then; cancelled ones
	 * are given a moment to end.
	 */
	public int timersAddedByRefreshes(final ItemSelectionListener screen) {
		int before = timerThreads();
		for (int i = 0; i < 3; i++)
			onUiThread(new Runnable() {
				public void run() {
					screen.onTimer(0);
				}
			});
		sleep(300);
		return timerThreads() - before;
	}

	private static int timerThreads() {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.isAlive() && t.getName().startsWith("Timer-"))
				n++;
		return n;
	}

	// ---- painting -------------------------------------------------------------------------

	/** Paints the current screen into an offscreen image of the screen's size (on the event thread). */
	public Image render() {
		final Displayable d = current();
		final Image img = Image.createImage(d.getWidth(), d.getHeight());
		onUiThread(new Runnable() {
			public void run() {
				Graphics g = img.getGraphics();
				g.setClip(0, 0, img.getWidth(), img.getHeight());
				call(d, Displayable.class, "paint", g);
			}
		});
		return img;
	}

	// ---- reflection -----------------------------------------------------------------------

	/** Value of a field declared in o's class or a superclass (private ones too). */
	/** Starts the stand-in server on the port the app's config names (restarts it if running). */
	public static void startStandIn() {
		try {
			standin.StandInServer.stop();
			standin.StandInServer.start(standin.StandInServer.configuredPort());
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	private static void set(Class<?> owner, String name, Object value) {
		try {
			Field f = owner.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	public static Object get(Object o, String name) {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			if (field(c, name) != null)
				return get(o, c, name);
		throw new AssertionError("no field " + name + " in " + o.getClass().getName());
	}

	public static Object get(Object o, Class<?> owner, String name) {
		try {
			Field f = field(owner, name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new AssertionError("field " + owner.getName() + "." + name, e);
		}
	}

	/** Calls the method (any access) named name with these arguments, declared in owner or a superclass. */
	public static Object call(Object o, Class<?> owner, String name, Object... args) {
		for (Class<?> c = owner; c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods()) {
				if (!m.getName().equals(name) || m.getParameterTypes().length != args.length)
					continue;
				m.setAccessible(true);
				try {
					return m.invoke(o, args);
				} catch (InvocationTargetException e) {
					throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
							: new RuntimeException(e.getCause());
				} catch (IllegalAccessException e) {
					throw new AssertionError(e);
				}
			}
		throw new AssertionError("no method " + name + " in " + owner.getName());
	}

	private static Field field(Class<?> c, String name) {
		try {
			return c.getDeclaredField(name);
		} catch (NoSuchFieldException e) {
			return null;
		}
	}

	/** The class (c or a superclass) that declares the method, or null. */
	private static Class<?> declaring(Class<?> c, String method) {
		for (; c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(method))
					return c;
		return null;
	}

	/** The topmost class declaring the field: ItemListScreen's own, not a subclass field of the same name (RelationList.items). */
	private static Class<?> ownerOf(Object o, String fieldName) {
		Class<?> owner = null;
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			if (field(c, fieldName) != null)
				owner = c;
		if (owner == null)
			throw new AssertionError(o.getClass().getName() + " is no ItemListScreen (no field " + fieldName + ")");
		return owner;
	}

	private static List<String> labels(List<Command> cmds) {
		List<String> l = new ArrayList<String>();
		for (Command c : cmds)
			l.add(c.getLabel() + "/" + c.getCommandType());
		return l;
	}

	private static void checkErrors() {
		if (!errors.isEmpty()) {
			Throwable t = errors.remove(0);
			throw t instanceof AssertionError ? (AssertionError) t : new AssertionError(t);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}

/*
 * Entry point of the MIDlet, and the holder of the static state that the rest of the app reads:
 * configuration, images, and the current route session with its plan screen. On first display,
 * startApp shows a splash canvas, and runStartup then reports progress on it while it loads
 * config, resets stores on a data-version mismatch, imports bundled plan data and picks the first
 * real screen. openRouteVia either sends a network request or reuses or loads a stored relation
 * through loadRoute, which fills session and planScreen. Update checks and flags persist in the
 * "firststart" record store. startApp must run first, because showScreen and getVersion
 * dereference midlet.
 */
package de.talnolor.j2me;

import app.ui.CalendarTime;
import app.ui.Callback;
import app.ui.ConfirmDialog;
import app.ui.NetworkException;
import app.ui.ConnectionRequestScreen;
import app.ui.FormItem;
import app.ui.ItemListScreen;
import app.ui.Localizer;
import app.ui.LocationFilter;
import app.ui.MainMenu;
import app.ui.RealtimeLoader;
import app.ui.RecordCache;
import app.ui.RelationList;
import app.ui.RequestTask;
import app.ui.RouteLoader;
import app.ui.RouteSelector;
import app.ui.SettingsScreen;
import app.ui.SplashCanvas;
import app.ui.StationListScreen;
import app.ui.SyncMenu;
import app.ui.TextScreen;
import app.ui.TextUtils;
import app.ui.TimeDialog;
import app.ui.UrlBuilder;
import app.ui.Downloader;
import app.ui.WaitScreen;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Talnolor extends MIDlet {
	/**
	 * Set on every startApp call. showScreen and getVersion fail with a NullPointerException
	 * before that.
	 */
	public static Talnolor midlet;

	/**
	 * Filled by loadRoute, emptied by clearSession, and reused by openRouteVia when the requested
	 * endpoints match the session's first and last places.
	 */
	public static TimeDialog planScreen;
	public static Image logoImage;
	public static Image backImage;
	public static RouteSelector session;

	/**
	 * Loaded by runStartup. checkUpdate reads UPDATE_JAD from it and isUpdateDue reads
	 * UPDATE_INTERVAL.
	 */
	public static Hashtable config;

	public void startApp() {
		midlet = this;
		// There is no current screen only on a fresh launch. On resume after pauseApp, the
		// existing screen is shown again instead of rerunning startup.
		if (Display.getDisplay(this).getCurrent() == null) {
			try {
				// A missing or unreadable logo leaves logoImage null rather than aborting startup.
				logoImage = Image.createImage("/logo.png");
			} catch (Exception e) {
				logoImage = null;
			}
			FormItem.updateFonts();
			showScreen(new SplashCanvas());
		} else {
			showScreen(Display.getDisplay(this).getCurrent());
		}
	}

	/**
	 * Drives progress from 0 to 100 on the given splash and ends by showing exactly one screen.
	 * That screen is an error, the update prompt, the reset notice or the main menu, possibly
	 * preceded by a start text.
	 */
	public static void runStartup(SplashCanvas splash) {
		boolean restart;
		boolean dataResetted = true;
		int startupCount = 0;
		splash.setProgress(0);
		// When DATA_VERSION is not "4", all record stores are deleted and the loop repeats with
		// config reloaded. For example, a persistent "3" deletes stores on passes one and two, and
		// pass three hits startupCount == 2 and shows the internal resource error.
		do {
			restart = true;
			splash.getWidth();
			splash.getHeight();
			CalendarTime.initTimeOffset();
			splash.setProgress(25);
			// Load App Configuration data
			config = Localizer.loadPropertiesTable("config");
			String dataVersion = (String) config.get("DATA_VERSION");
			// This guard runs before the version check, so it limits the reset to two passes.
			if (startupCount == 2) {
				showScreen(new TextScreen("ERROR",
						"Startup Error (Internal Resource Problem)", null));
				return;
			}
			if (dataVersion == null) {
				showScreen(new TextScreen("ERROR",
						"Startup Error 306 (DATA_VERSION)", null));
				return;
			}
			if (!dataVersion.equals("4")) {
				restart = false;
				dataResetted = false;
				RecordCache.deleteAllStores();
			}
			startupCount++;
		} while (!restart);
		splash.setProgress(40);

		try {
			backImage = Image.createImage("/back.png");
		} catch (Exception e) {
			backImage = null;
		}
		splash.setProgress(50);

		RecordCache rsFirstStart = RecordCache.getStore("firststart");

		String version = rsFirstStart.getString("version");
		// On a new or changed MIDlet-Version, cached i18n strings are dropped and any remembered
		// update version is cleared. The store is fetched again after the deletion.
		if (version == null || !version.equals(getVersion())) {
			RecordCache.deleteStore("i18n");
			rsFirstStart = RecordCache.getStore("firststart");
			rsFirstStart.putString("version", getVersion());
			storeUpdateVersion("");
		}

		// Load Localization Strings
		if (!Localizer.loadStrings()) {
			showScreen(new TextScreen("ERROR", "Can't load resources", null));
			return;
		}
		splash.setProgress(65);

		// The "firststart" key is written only later, so this branch runs before the first
		// completed startup.
		if (!rsFirstStart.containsKey("firststart")) {
			new StationListScreen(null, null, 0, null);
		}
		splash.setProgress(70);

		String stamp = null;
		byte[] stampContent;
		if ((stampContent = Localizer.readResource("/stamp")) != null) {
			stamp = TextUtils.decode(stampContent);
		}
		String oldStamp = rsFirstStart.getString("stamp");
		// Plan data is imported only when the bundled stamp differs from the stored one. The stamp
		// is saved first.
		if (stamp != null
				&& (oldStamp == null || !stamp.equals(oldStamp))) {
			rsFirstStart.putString("stamp", stamp);

			RelationList.importRelation("/plandata");
			splash.setProgress(75);
			RelationList.importRelation("/plandata1");
			splash.setProgress(80);
			int rnumber = 2;
			// Imports /plandata2, /plandata3 and so on until one import returns false. Progress is
			// 90 - 10/n in integer math: n=2 gives 85, n=3 gives 87 and n=10 gives 89, so it stays
			// below 90.
			while (RelationList.importRelation("/plandata" + rnumber)) {
				splash.setProgress(90 - 10 / rnumber);
				rnumber++;
			}
		}

		splash.setProgress(90);

		ItemListScreen screen = new MainMenu();
		splash.hasPointerEvents();
		// Check, if application runs first time
		if (!rsFirstStart.containsKey("firststart")) {
			rsFirstStart.putString("firststart", "yes");
		}

		// Check starttext
		String starttext = rsFirstStart.getString("starttext");
		String shown = rsFirstStart.getString("starttextshown");
		if (starttext != null) {
			// Each distinct start text is shown once, wrapped in front of the main menu, and is
			// then recorded as shown.
			if (shown == null || !shown.equals(starttext)) {
				screen = new TextScreen(Localizer.getText("CAP_INFO"),
						starttext, screen);
				rsFirstStart.putString("starttextshown", starttext);
			}
		}

		splash.setProgress(100);

		// check overlay
		if (SettingsScreen.getDownloadDate().equals("")) {
			SettingsScreen.storeDownloadDate(new CalendarTime());
		}

		// check for update
		if (!getUpdateVersion().equals("")
				&& !getUpdateVersion().equals(getVersion())) {
			showScreen(new ConfirmDialog(splash, Localizer
					.getText("UPD_ASK_UPDATE")
					+ " (" + getVersion() + "->" + getUpdateVersion() + ")",
					0, Localizer.getText("CMD_YES"),
					Localizer.getText("CMD_NO")));
			return;
		}
		// check, if newly set up
		if (!dataResetted) {
			showScreen(new TextScreen(Localizer.getText("CAP_INFO"), Localizer
					.getText("TALNOLOR_INFO_RESET"), screen));
			return;
		}
		showScreen(screen);
	}

	public static void openRoute(LocationFilter dep, LocationFilter arr,
			Displayable returnScreen) {
		openRouteVia(dep, arr, null, returnScreen);
	}

	public static void openRouteVia(LocationFilter dep, LocationFilter arr,
			LocationFilter via, Displayable returnScreen) {
		// check if there are conflicts with the current jobs
		if (SyncMenu.hasRequestBetween(dep, arr)) {
			SyncMenu.removeRequestBetween(dep, arr);
			if (RelationList.hasRelation(dep, arr, new CalendarTime())) {
				RelationList.deleteRelation(RelationList.findRelationKey(dep,
						arr, new CalendarTime()));
			}
		}
		// A via stop, or the lack of a stored relation for now, always goes to the network. Both
		// constructors receive 20.
		if (via != null || !RelationList.hasRelation(dep, arr, new CalendarTime())) {
			clearSession();
			if (via != null) {
				new RequestTask(dep, arr, via, returnScreen, ConnectionRequestScreen
						.getProductFilter(), 20);
			} else {
				new RequestTask(dep, arr, returnScreen, ConnectionRequestScreen
						.getProductFilter(), 20);
			}
		} else {
			// check if the relation is up to date
			if (!RelationList.isRelationValid(dep, arr)) {
				showScreen(new ConfirmDialog(new SplashCanvas(dep, arr, returnScreen),
						Localizer.getText("RL_ASK_LOAD1")
								+ RelationList
										.getRelationName(dep, arr, new CalendarTime())
								+ Localizer.getText("RL_ASK_LOAD2"),
						1, Localizer
								.getText("CMD_CONTINUE"), Localizer
								.getText("CMD_CR_UPDATE")));
				return;
			}
			// Matching compares labels only. On a match, the cached plan screen is reused with the
			// new return target instead of reloading.
			if (planScreen != null && session != null
					&& dep.getLabel().equals(session.getFirstPlace().getLabel())
					&& arr.getLabel().equals(session.getLastPlace().getLabel())) {
				planScreen.returnScreen = returnScreen;
				showScreen(planScreen);
			} else {
				showScreen(new SplashCanvas(dep, arr, returnScreen));
			}
		}
	}

	public static void startRouteSearch(LocationFilter dep, LocationFilter arr,
			Displayable returnScreen) {
		// Unlike openRouteVia, this drops the session unconditionally and passes 10 instead of 20.
		clearSession();
		new RequestTask(dep, arr, returnScreen, ConnectionRequestScreen
				.getProductFilter(), 10);
	}

	public static void loadRoute(SplashCanvas splash, LocationFilter dep,
			LocationFilter arr, Displayable returnScreen) {

		splash.setProgress(0);

		RouteLoader loader;
		// Any Throwable from the loader shows its message and returns to returnScreen, leaving
		// session and planScreen unchanged.
		try {
			loader = new RouteLoader(dep, arr);
		} catch (Throwable t) {
			showScreen(new TextScreen(Localizer.getText("CAP_ERROR"),
					t.getMessage(), returnScreen));
			return;
		}
		splash.setProgress(50);
		session = new RouteSelector(null, loader);
		splash.setProgress(75);
		planScreen = new TimeDialog(dep, arr, null, returnScreen);
		splash.setProgress(100);

		showScreen(planScreen);
	}

	/**
	 * Dropping these references and calling System.gc() lets a new route load reclaim the memory
	 * held by the old session.
	 */
	public static void clearSession() {
		RealtimeLoader.incidents = null;
		session = null;
		planScreen = null;
		System.gc();
	}

	public void pauseApp() {
		notifyPaused();
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	public final void exit() {
		destroyApp(true);
	}

	public static void showScreen(final Displayable screen) {
		Display.getDisplay(midlet).setCurrent(screen);
	}

	public static String getVersion() {
		return midlet.getAppProperty("MIDlet-Version");
	}

	public static void addClientInfo(UrlBuilder url) {
		url.addParam("h2gversion", getVersion());
		String htype = System.getProperty("microedition.platform");
		// hcount is added only together with htype, so both are absent when microedition.platform
		// is null.
		if (htype != null) {
			url.addParam("htype", htype);
			url.addParam("hcount", String.valueOf(RelationList.getLastIndex()));
		}
	}

	/**
	 * Checks for a newer Software-Version
	 * 
	 * @return either the version found or an empty string if nothing was found
	 */
	public static String checkUpdate(Callback cb) {
		String version = null;
		byte[] content = Downloader.download((String) config.get("UPDATE_JAD"),
				cb);
		RecordCache rs = RecordCache.getStore("firststart");
		// The check date is stored once the download returns, before the result is parsed, so an
		// unparsable file still postpones the next check. If the download throws, no date is
		// stored.
		rs.putString("UpdateCheckDate", "" + new CalendarTime().getMillis());
		Hashtable kv = TextUtils.parseKeyValues(content, ":");
		if (kv != null && kv.containsKey("MIDlet-Version")) {
			version = "" + kv.get("MIDlet-Version");
			System.out.println(version);
			storeUpdateVersion(version);
			return version;
		} else {
			return "";
		}
	}

	public static void storeUpdateVersion(String version) {
		RecordCache rs = RecordCache.getStore("firststart");
		rs.putString("UpdateVersion", version);
	}

	public static String getUpdateVersion() {
		RecordCache rs = RecordCache.getStore("firststart");
		if (rs.getString("UpdateVersion") != null) {
			return rs.getString("UpdateVersion");
		} else {
			return "";
		}

	}

	/**
	 * A missing or unparsable date yields 0, which makes isUpdateDue report due.
	 */
	private static long getUpdateCheckDate() {
		RecordCache rs = RecordCache.getStore("firststart");
		if (rs.getString("UpdateCheckDate") != null) {
			try {
				return Long.parseLong(rs.getString("UpdateCheckDate"));
			} catch (Exception e) {
				System.out.println(e);
				return 0;
			}
		} else {
			return 0;
		}
	}

	private static boolean isUpdateDue() {
		long last = Talnolor.getUpdateCheckDate();
		long interval = -1;
		try {
			// Days are converted to milliseconds: "7" gives 7*86,400,000 = 604,800,000. If the key
			// is missing or not a number, interval stays -1, and the check counts as due unless
			// the clock went backwards.
			interval = Integer
					.parseInt((String) Talnolor.config.get("UPDATE_INTERVAL"))
					* 24L * 60 * 60 * 1000;
		} catch (Exception e) {
		}
		long now = new CalendarTime().getMillis();
		if (now - last < interval)
			return false;
		else
			return true;
	}

	/**
	 * Returns false only when the update check throws a NetworkException and the screen was
	 * aborted. A network error without an abort is ignored, and the step finishes normally.
	 */
	public static boolean updateIfDue(WaitScreen screen) {
		screen.addStep(1);
		if (Talnolor.isUpdateDue()) {
			try {
				Talnolor.checkUpdate(screen);
			} catch (NetworkException e) {
				if (screen.isAborted()) {
					return false;
				}
			}
		}
		screen.finishStep();
		return true;
	}

	/**
	 * Stores the mode flag: true as "1", false as "0".
	 */
	public static void setMode(boolean mode) {
		RecordCache rs = RecordCache.getStore("firststart");
		if (mode)
			rs.putString("modus", "1");
		else
			rs.putString("modus", "0");
	}

	/**
	 * Returns the stored mode flag; a missing value is stored as "0".
	 */
	public static boolean getMode() {
		RecordCache rs = RecordCache.getStore("firststart");
		String mode = rs.getString("modus");

		// Any stored value other than "0" counts as true.
		if (mode == null || mode.equals("0")) {
			rs.putString("modus", "0");
			return false;
		} else
			return true;

	}
}

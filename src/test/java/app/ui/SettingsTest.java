/*
 * Opens each Settings row from the main menu and checks both its effect on the app and what it
 * stores. Several tests restart the app through the harness, so the check after the restart shows
 * what was kept. The update tests steer the version the server reports through the system property
 * standin.version. Other tests call the classes the settings rest on directly: the language table,
 * ConfirmDialog, DateInputForm and RecordCache.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Every entry of Settings, from the main menu, and the rules they rest on. */
public class SettingsTest extends AppSession {
	static final String APP = "de.talnolor.j2me.Talnolor";

	@BeforeClass
	public static void server() {
		// Set once for the whole class, before any test starts the app.
		System.setProperty("microedition.location.version", "1.0");
	}

	@AfterClass
	public static void stopServer() {
		// Some update tests set this property, so clearing it here keeps it from reaching later
		// test classes.
		System.clearProperty("standin.version");
	}

	/** Opens Settings from the main menu unless it is shown. */
	private void settings() {
		// The check lets entry be called again while Settings is already shown; main menu row 6
		// opens it otherwise.
		if (!(h.current() instanceof SettingsScreen)) {
			h.selectRow(6);
			h.gameKey(Canvas.FIRE);
			h.waitFor(SettingsScreen.class);
		}
	}

	/** Presses OK on an entry row of Settings. */
	private void entry(int row) {
		settings();
		h.selectRow(row);
		h.gameKey(Canvas.FIRE);
	}

	private String row(int n) {
		return h.rows().get(n);
	}

	private void choose(final int index) {
		final List list = h.waitFor(List.class);
		// The selection is set on the UI thread, and only then is SELECT_COMMAND fired, as a press
		// on the chosen list entry would be.
		h.onUiThread(new Runnable() {
			public void run() {
				list.setSelectedIndex(index, true);
			}
		});
		h.fire(List.SELECT_COMMAND);
	}

	private void restart() {
		h = MidletHarness.restart(APP);
	}

	@Test
	public void languageIsDownloadedStoredAndTheAppRestartsInIt() {
		entry(0);
		// List index 1 is the downloaded language, which choose then picks.
		assertEquals("Deutsch", h.waitFor(List.class).getString(1));
		choose(1);
		h.waitFor(MainMenu.class);
		// Choosing a language returns to the main menu already in that language, and it is still
		// in force after a restart.
		assertEquals("de", Localizer.getText("INT_LANG"));
		settings();
		assertEquals("Language\nDeutsch", row(0));
		restart();
		h.waitFor(MainMenu.class);
		assertEquals("de", Localizer.getText("INT_LANG"));
	}

	@Test
	public void storedLanguageTableReplacesTheBundledOneOnlyWhenItHoldsKeys() {
		try {
			// A page with no key lines must throw, and nothing may be written under "strings".
			Localizer.storeLocale(TextUtils.encode("<html><title>502</title></html>"));
			fail("a page without keys was stored");
		} catch (RuntimeException e) {
			assertNull(RecordCache.getStore("i18n").getBytes("strings"));
		}
		// Spaces around "=" are allowed in a key line.
		Localizer.storeLocale(TextUtils.encode("INT_LANG = xx\nCNF_CAP=Einstellungen\n"));
		assertTrue(Localizer.loadStrings());
		assertEquals("xx", Localizer.getText("INT_LANG"));
		assertEquals("Einstellungen", Localizer.getText("CNF_CAP"));
		// A key missing from the table comes back as the key itself.
		assertEquals("CMD_OK", Localizer.getText("CMD_OK"));
		// [LANG] is replaced by the table's INT_LANG value.
		assertEquals("http://x/xx/a", Localizer.replaceLangTokens("http://x/[LANG]/a"));
	}

	@Test
	public void fontSizeIsStoredAndTheMainMenuComesBack() {
		entry(1);
		// Index 2 of the font list is Large.
		choose(2);
		h.waitFor(MainMenu.class);
		assertEquals(javax.microedition.lcdui.Font.SIZE_LARGE, FormItem.normalFont.getSize());
		settings();
		assertEquals("Font size\nLarge", row(1));
	}

	@Test
	public void fullScreenIsKeptAcrossARestart() {
		// One OK on the row toggles full screen; a second OK after the restart switches it off
		// again.
		entry(2);
		assertEquals("Full screen\nOn", row(2));
		assertTrue(CommandCanvas.isFullScreen());
		restart();
		h.waitFor(MainMenu.class);
		assertTrue(CommandCanvas.isFullScreen());
		entry(2);
		assertEquals("Full screen\nOff", row(2));
	}

	@Test
	public void updateCheckTellsNoVersionOrUpToDate() {
		// An empty reported version gives the no-version alert; with the property cleared, the
		// alert names 1.0.0 as current.
		System.setProperty("standin.version", "");
		entry(3);
		assertEquals(Localizer.getText("UPD_NOVERSION"), h.waitFor(Alert.class).getString());
		h.fire(Alert.DISMISS_COMMAND);
		System.clearProperty("standin.version");
		entry(3);
		assertEquals("You have the latest version (1.0.0)", h.waitFor(Alert.class).getString());
	}

	@Test
	public void newerVersionIsInstalledThroughPlatformRequestAndTheAppExits() throws Exception {
		System.setProperty("standin.version", "1.1.0");
		entry(3);
		h.waitFor(ConfirmDialog.class);
		assertEquals("Install the new version? (1.0.0->1.1.0)", h.rows().get(0));
		h.fire(Command.OK);
		// Accepting the offer ends the app right away and leaves a platform request for the update
		// address.
		assertTrue(h.isDestroyed());
		assertPlatformRequest();
	}

	private void assertPlatformRequest() throws InterruptedException {
		// Waits at most 2 s; exactly one request must be recorded, ending with the configured
		// UPDATE_URL.
		for (int i = 0; i < 100 && MidletHarness.infos.isEmpty(); i++)
			Thread.sleep(20);
		String url = (String) de.talnolor.j2me.Talnolor.config.get("UPDATE_URL");
		assertEquals(MidletHarness.infos.toString(), 1, MidletHarness.infos.size());
		assertTrue(MidletHarness.infos.get(0), MidletHarness.infos.get(0).endsWith(url));
	}

	@Test
	public void startupOffersANewerVersionFoundEarlierUntilItIsInstalled() throws Exception {
		System.setProperty("standin.version", "1.1.0");
		entry(3);
		h.waitFor(ConfirmDialog.class);
		// A cancelled offer is asked again at the next start.
		h.fire(Command.CANCEL);
		restart();
		h.waitFor(ConfirmDialog.class);
		assertEquals("Install the new version? (1.0.0->1.1.0)", h.rows().get(0));
		h.fire(Command.OK);
		assertTrue(h.isDestroyed());
		assertPlatformRequest();
		// the new version starts without the offer
		File jad = File.createTempFile("talnolor", ".jad");
		FileWriter w = new FileWriter(jad);
		// A descriptor that declares 1.1.0 makes the running version equal to the offered one, so
		// no update version is left afterwards.
		w.write("MIDlet-Name: Talnolor\nMIDlet-Version: 1.1.0\nMIDlet-1: Talnolor,,de.talnolor.j2me.Talnolor\n");
		w.close();
		h = MidletHarness.restart(APP, jad.getPath());
		h.waitFor(MainMenu.class);
		jad.delete();
		assertEquals("", de.talnolor.j2me.Talnolor.getUpdateVersion());
	}

	@Test
	public void homePlaceIsChosenFromTheStationList() {
		entry(4);
		h.waitFor(StationListScreen.class);
		// Row 5 of the station list is Klinikum.
		h.selectRow(5);
		h.fire(Command.OK);
		h.waitFor(SettingsScreen.class);
		assertEquals("Home place\nKlinikum", row(4));
	}

	@Test
	public void downloadStatisticsCountAndReset() {
		// The update check downloads data, so the usage row must show a count other than 0.
		entry(3);
		h.waitFor(Alert.class);
		h.fire(Alert.DISMISS_COMMAND);
		assertTrue(row(5), row(5).matches("Data usage\n[0-9]+ Byte"));
		assertFalse(row(5), row(5).endsWith("\n0 Byte"));
		entry(5);
		h.waitFor(ConfirmDialog.class);
		// The reset question begins with "Since "; confirming it sets the usage back to 0.
		assertTrue(h.rows().get(0).startsWith("Since "));
		h.fire(Command.OK);
		assertEquals("Data usage\n0 Byte", row(5));
	}

	@Test
	public void confirmDialogWithATitleHandsItsRequestCodeBack() {
		// Starts at -1 so that the assertion proves the listener was called; Cancel still hands
		// back request code 7.
		final int[] code = {-1};
		final ConfirmDialog dialog = new ConfirmDialog(new ConfirmListener() {
			public void handleConfirm(boolean yes, int request) {
				code[0] = request;
			}
		}, "Title", "Sure?", 7);
		h.onUiThread(new Runnable() {
			public void run() {
				de.talnolor.j2me.Talnolor.showScreen(dialog);
			}
		});
		h.fire(Command.CANCEL);
		assertEquals(7, code[0]);
	}

	@Test
	public void gpsOpensTheChoiceOfTheGpsType() {
		// Index 0 of the GPS type list leads to GpsSettingsScreen.
		entry(6);
		List list = h.waitFor(GpsLookupTask.class);
		assertEquals("Built-in GPS", list.getString(0));
		choose(0);
		h.waitFor(GpsSettingsScreen.class);
	}

	@Test
	public void clockSetInDateTimeFormShiftsTheAppsTimeAlsoAfterARestart() {
		entry(7);
		h.waitFor(DateTimeForm.class);
		CalendarTime now = new CalendarTime();
		// Five hours ahead, wrapped past midnight: if the hour is 21, this gives 2, and 2 × 100 +
		// 30 = 230.
		int hour = (now.getField(Calendar.HOUR_OF_DAY) + 5) % 24;
		h.selectRow(1);
		// The time is typed as the digits of formatHhmm with its colon dropped.
		for (char c : Localizer.formatHhmm(hour * 100 + 30).replace(":", "").toCharArray())
			h.key(c);
		h.selectRow(2);
		h.fire(Command.OK);
		h.waitFor(SettingsScreen.class);
		// After OK, the app's clock reads the set hhmm, and it still does after a restart.
		assertEquals(hour * 100 + 30, Localizer.hhmmOf(new CalendarTime()));
		restart();
		h.waitFor(MainMenu.class);
		assertEquals(hour * 100 + 30, Localizer.hhmmOf(new CalendarTime()));
	}

	@Test
	public void dateFieldIgnoresOnlyTheLimitThatDoesNotParse() {
		// The lower limit "no date" does not parse and is ignored, while the upper limit still
		// applies. The expected text shows the 2 typed in place of the day's first digit.
		DateInputForm field = new DateInputForm("D", "d", "2024-03-12", "no date", "2030-01-01", null);
		field.resetLastText(); // the row is selected
		field.refreshText("2"); // and 2 typed over the first digit of the day
		assertEquals("D\nTue 2<2.03.2024", MidletHarness.text(field));
	}

	@Test
	public void dateFieldWithOnlyALowerLimitStartsThere() {
		// With an empty start date, the field begins at its lower limit.
		DateInputForm field = new DateInputForm("D", "d", "", "2024-03-12", "", null);
		field.resetLastText();
		field.refreshText("2");
		assertEquals("D\nTue 2<2.03.2024", MidletHarness.text(field));
	}

	@Test
	public void tileStoreSizeIsStored() {
		entry(8);
		choose(2);
		h.waitFor(SettingsScreen.class);
		// List index 2 is stored as the single byte 2 and preselected when the list opens again.
		assertEquals(2, RecordCache.getStore("tilecachesize").getBytes("tilecachesize")[0]);
		entry(8);
		assertEquals(2, h.waitFor(List.class).getSelectedIndex());
	}

	@Test
	public void askBeforeGoingOnlineHoldsTheWaitScreenUntilOk() throws InterruptedException {
		entry(9);
		// The row toggles on, so the next online step waits for OK.
		assertEquals("Ask before connecting\nOn", row(9));
		entry(3);
		h.waitFor(WaitScreen.class);
		// After 300 ms the wait screen is still shown and no check date has been written; only OK
		// lets the update check go on to its alert.
		Thread.sleep(300);
		assertTrue(h.current() instanceof WaitScreen);
		assertNull(RecordCache.getStore("firststart").getString("UpdateCheckDate"));
		h.fire(Command.OK);
		h.waitFor(Alert.class);
	}

	@Test
	public void resetWipesAllStoresAndRestarts() {
		// Sets Klinikum as the home place first, so the reset has something to wipe.
		entry(4);
		h.selectRow(5);
		h.fire(Command.OK);
		entry(10);
		h.waitFor(ConfirmDialog.class);
		h.fire(Command.OK);
		h.waitFor(MainMenu.class);
		// After the reset, the home entry is gone, the station store holds 14 entries again, and
		// Settings shows "-".
		assertNull(RecordCache.getStore("HomeInfo").getString("home"));
		assertEquals(14, RecordCache.getStore("bhflist").size());
		settings();
		assertEquals("Home place\n-", row(4));
	}

	@Test
	public void deletingOneStoreKeepsTheEntriesOfAnotherStillInUse() {
		// This handle is taken before i18n is deleted and is still used after "seen" was written
		// through a newly fetched handle.
		RecordCache held = RecordCache.getStore("firststart");
		RecordCache.deleteStore("i18n");
		RecordCache.getStore("firststart").putString("seen", "1");
		// an existing key rewrites the whole store
		held.putString("version", held.getString("version"));
		restart();
		h.waitFor(MainMenu.class);
		// After the restart, the value written through the fresh handle is still in the store.
		assertEquals("1", RecordCache.getStore("firststart").getString("seen"));
	}
}

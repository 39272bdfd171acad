/*
 * Each test starts at the connection form opened by openConnectionScreen and fills start and
 * target with pick or type from SearchSteps. Results are checked through connection(i) and
 * departure(), which give the Connection2 behind overview row i and its departure. StandInServer
 * runs for the whole class and stops with the harness afterwards. Two tests write the product
 * settings of the ConnectionRequest store or show the product form directly on the UI thread, then
 * check what the form shows or stores.
 */
package app.ui;

import static app.ui.SearchSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The online connection search from the main menu against the stand-in server: places from the
 * station list, the name search and free text, via and products, the plan screen, the overview and
 * its earlier/later rows; swapping start and target and the "incomplete" warning. Only daily lines
 * (S1, U2) are searched, so the tests hold on any day.
 */
public class ConnectionSearchTest {
	@BeforeClass
	public static void server() {
		MidletHarness.startStandIn();
	}

	@AfterClass
	public static void stop() {
		h.stop();
		standin.StandInServer.stop();
	}

	@Before
	public void open() {
		openConnectionScreen();
	}

	@Test
	public void stationListSearchShowsPlanAndOverview() {
		pick(0, "Westtor");
		pick(1, "Nordpark");
		assertEquals("Search\nOnline", h.rows().get(2));
		h.selectRow(2);
		h.fire(Command.OK);
		h.waitFor(TimeDialog.class, 20000);
		// The plan screen's date row defaults to today.
		assertEquals("Date\n" + Localizer.formatDate(new CalendarTime()), h.rows().get(0));
		h.fire(Command.OK);
		h.waitFor(RealtimeOverviewForm.class);
		assertEquals("Dep | Arr | Chg | Time | ", h.header().get(1));
		List<String> rows = h.rows();
		// Row 0 is "<< Earlier" and row 7 is "Later >>", with six connections in between.
		assertEquals("<< Earlier", rows.get(0));
		assertEquals("Later >>", rows.get(7));
		for (int i = 1; i < 7; i++) {
			String[] c = rows.get(i).split(" \\| ");
			int dep = minutes(c[0]), arr = minutes(c[1]);
			assertEquals(rows.get(i), "1x", c[2]);
			// The travel time wraps past midnight, e.g. 23:50 to 00:10 gives (10-1430+1440)%1440 =
			// 20.
			assertEquals(rows.get(i), (arr - dep + 1440) % 1440, minutes(c[3]));
			// the products column is left out on this narrow screen; the row holds them
			assertEquals("S1 U2", connection(i).getProducts());
			// Departures rise down the list.
			assertTrue(i == 1 || departure(connection(i)) > departure(connection(i - 1)));
		}
	}

	@Test
	public void nameSearchAndFreeTextWithChoiceList() {
		h.selectRow(0);
		h.fire("Select");
		final TextBox name = h.waitFor(StationFilterScreen.class);
		h.onUiThread(new Runnable() {
			public void run() {
				name.setString("Garten");
			}
		});
		h.fire(Command.OK);
		h.waitFor(ConnectionRequestScreen.class);
		assertEquals("From\nGartenstadt", h.rows().get(0));
		type(1, "Park");
		h.selectRow(2);
		h.fire(Command.OK);
		h.waitFor(ResultScreen.class);
		// Free text "Park" offers four places. labels() keeps each row's text up to its first
		// newline.
		assertEquals("[Parkhaus Messe, Park and Ride Westtor, Sportpark, Nordpark]", labels());
		h.selectRow(1);
		h.fire(Command.OK);
		h.waitFor(TimeDialog.class, 20000);
		h.fire(Command.BACK);
		h.waitFor(ConnectionRequestScreen.class);
		assertEquals("To\nPark and Ride Westtor", h.rows().get(1));
	}

	private static String labels() {
		StringBuilder s = new StringBuilder();
		for (String r : h.rows())
			s.append(s.length() == 0 ? "[" : ", ").append(r.substring(0, r.indexOf('\n')));
		return s.append(']').toString();
	}

	@Test
	public void viaAndProductFilterShapeTheConnections() {
		pick(0, "Westtor");
		pick(1, "Osttor");
		h.fire("Add via");
		h.waitFor(StationListScreen.class);
		h.selectRow(row("Klinikum"));
		h.fire(Command.OK);
		h.waitFor(ConnectionRequestScreen.class);
		assertEquals("Via\nKlinikum", h.rows().get(3));
		h.selectRow(row("Products"));
		h.fire(Command.OK);
		h.waitFor(ProductFilterForm.class);
		h.selectRow(row("Bus"));
		h.fire(Command.OK);
		h.fire("Accept");
		h.waitFor(ConnectionRequestScreen.class);
		// Once a product is deselected, the search row says so.
		assertEquals("Search\nOnline/selected products", h.rows().get(2));
		searchAndShow();
		h.selectRow(running());
		h.fire(Command.OK);
		h.waitFor(JourneyDetailScreen2.class);
		String legs = all();
		// The via stop shows among the legs, and no leg is a bus.
		assertTrue(legs, legs.contains("| Klinikum") && !legs.contains("Bus"));
		assertTrue(legs, legs.startsWith("S1\nto Osttor"));
	}

	@Test
	public void aSecondViaReplacesTheFirst() {
		pick(0, "Westtor");
		pick(1, "Osttor");
		for (String via : new String[] { "Klinikum", "Messe" }) {
			h.fire("Add via");
			h.waitFor(StationListScreen.class);
			h.selectRow(row(via));
			h.fire(Command.OK);
			h.waitFor(ConnectionRequestScreen.class);
		}
		assertEquals("Via\nMesse", h.rows().get(3));
	}

	@Test
	public void storedProductFilterStaysWhenTheProductsAreOpened() {
		h.onUiThread(new Runnable() {
			public void run() {
				// The stored mask "1" and flag "0100" show as "Only Rail only, U-Bahn". Opening
				// the form and accepting it unchanged must keep that text.
				RecordCache.getStore("ConnectionRequest").putString("mask", "1");
				RecordCache.getStore("ConnectionRequest").putString("flag", "0100");
			}
		});
		h.fire(Command.BACK);
		h.selectRow(0);
		h.gameKey(Canvas.FIRE);
		h.waitFor(ConnectionRequestScreen.class);
		assertEquals("Products\nOnly Rail only, U-Bahn", h.rows().get(row("Products")));
		h.selectRow(row("Products"));
		h.fire(Command.OK);
		h.waitFor(ProductFilterForm.class);
		h.fire("Accept");
		h.waitFor(ConnectionRequestScreen.class);
		assertEquals("Products\nOnly Rail only, U-Bahn", h.rows().get(row("Products")));
	}

	@Test
	public void productFilterAskedToSaveStoresTheAcceptedChoice() {
		h.onUiThread(new Runnable() {
			public void run() {
				de.talnolor.j2me.Talnolor.showScreen(new ProductFilterForm(null, 0, true));
			}
		});
		h.waitFor(ProductFilterForm.class);
		h.selectRow(row("Bus"));
		h.fire(Command.OK);
		h.fire("Accept");
		// With saving asked for, toggling Bus and accepting stores the flag "1110".
		assertEquals("1110", RecordCache.getStore("ConnectionRequest").getString("flag"));
	}

	@Test
	public void laterRowListsTheFollowingConnections() {
		pick(0, "Messe");
		pick(1, "Nordpark");
		searchAndShow();
		long last = departure(connection(6));
		h.selectRow(7);
		h.fire(Command.OK);
		h.waitFor(RealtimeOverviewForm.class);
		int n = h.selectedRow();
		// After "Later >>", the selected row is the first connection after the previous last one.
		assertTrue(departure(connection(n)) > last && departure(connection(n - 1)) <= last);
	}

	@Test
	public void earlierRowListsThePrecedingConnections() {
		pick(0, "Messe");
		pick(1, "Nordpark");
		searchAndShow();
		long first = departure(connection(1));
		h.selectRow(0);
		h.fire(Command.OK);
		h.waitFor(RealtimeOverviewForm.class);
		int n = h.selectedRow();
		// After "<< Earlier", the selected row is the last connection before the previous first
		// one.
		assertTrue(departure(connection(n)) < first && departure(connection(n + 1)) >= first);
	}

	@Test
	public void overviewMinuteRefreshKeepsOneTimer() {
		pick(0, "Messe");
		pick(1, "Nordpark");
		searchAndShow();
		assertEquals(0, h.timersAddedByRefreshes((RealtimeOverviewForm) h.current()));
	}

	@Test
	public void swapAndIncompleteWarning() {
		h.selectRow(2);
		h.fire(Command.OK);
		// Searching with neither place set shows the CR_UNVOLLST alert. With only the start set,
		// the search row shows the same text.
		assertEquals(Localizer.getText("CR_UNVOLLST"), h.waitFor(Alert.class).getString());
		h.fire(Command.OK);
		pick(0, "Westtor");
		assertEquals("Search\n" + Localizer.getText("CR_UNVOLLST"), h.rows().get(2));
		pick(1, "Osttor");
		// "Return trip" swaps start and target, and the search row goes back to "Online".
		h.fire("Return trip");
		assertEquals("[From\nOsttor, To\nWesttor, Search\nOnline]", h.rows().subList(0, 3).toString());
	}

	private static int minutes(String hhmm) {
		// Parses "HH:MM" into minutes, e.g. "08:05" -> 485.
		return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3));
	}
}

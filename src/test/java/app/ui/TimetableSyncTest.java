/*
 * Tests timetable requests. An order made in the connection search shows up in the sync list, and
 * Synchronise polls each request and shows one summary line per pair. After a sync the list keeps
 * the requests still pending, and also one whose poll was aborted just as its reply arrived.
 * Requests can be deleted one at a time or all together. The file also covers the account sync,
 * which brings timetables along with their stations, and the start text that appears once after an
 * order.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import standin.StandInServer;

/** Ordering timetables from the connection search, the sync list, the account sync and the start text. */
public class TimetableSyncTest extends AppSession {

	@Test
	public void orderedTimetableIsSyncedIntoTheStoredTimetables() {
		order("Westtor", "Klinikum");
		open("Synchronise");
		assertTrue(rows(), rows().contains("Westtor->Klinikum"));
		h.fire("Synchronise");
		// a single synced timetable opens at once
		assertTrue(settle() instanceof TimeDialog);
		h.fire(Command.BACK);
		open("Timetables");
		settle();
		assertTrue(rows(), rows().contains("Westtor\n -> Klinikum Westtor - Klinikum"));
	}

	@Test
	public void requestsAreDeletedOneOrAll() {
		order("Westtor", "Klinikum");
		order("Messe", "Klinikum");
		open("Synchronise");
		h.selectRow(row("Messe->Klinikum"));
		h.fire("Delete");
		assertEquals(1, h.rows().size());
		assertTrue(rows(), rows().contains("Westtor->Klinikum"));
		h.fire("Delete all");
		assertEquals(0, h.rows().size());
	}

	@Test
	public void pollRepliesNotReadyErrorAndInvalid() throws Exception {
		// Set before the order so the job is still running when polled. The summary then reports
		// it as not ready.
		StandInServer.jobMinutes = 30;
		order("Westtor", "Klinikum");
		open("Synchronise");
		final String base = "http://" + de.talnolor.j2me.Talnolor.config.get("URL_P2W_SERVER");
		final SyncMenu list = (SyncMenu) h.current();
		h.onUiThread(new Runnable() {
			public void run() {
				// Adds a request whose poll names an unknown start place, so the server answers
				// with an error.
				list.addRequest(new CalendarTime(), "Hafen", "Messe", base + "/poll/" + StandInServer.hexCode("j\nNowhere\nMesse\n\n"));
				// Points at a path that gives no poll reply, to produce the invalid-reply message.
				list.addRequest(new CalendarTime(), "Osttor", "Messe", base + "/lang/en");
			}
		});
		h.fire("Synchronise");
		settle();
		String summary = rows();
		assertTrue(summary, summary.contains("Westtor->Klinikum: Not ready yet. Not ready yet. Try again after"));
		assertTrue(summary, summary.contains("Hafen->Messe: Server error. Unknown place."));
		assertTrue(summary, summary.contains("Osttor->Messe: Error Code 4 The server reply is not valid."));
		// back to the sync list, which keeps only the timetable not ready yet
		h.fire(Command.BACK);
		// The requests that got a server error or an invalid reply are gone; the pending one
		// stays.
		assertEquals(1, h.rows().size());
		assertTrue(rows(), rows().contains("Westtor->Klinikum"));
	}

	@Test
	public void abortAsThePollReplyArrivesKeepsTheRequest() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the request
		// URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) throws IOException {
				try {
					// the user presses Abort just as the reply comes in
					Field state = WaitScreen.class.getDeclaredField("state");
					state.setAccessible(true);
					// The handler runs while the wait screen is current, so this write happens
					// after the request is sent and before the reply is read.
					state.setInt(h.display().getCurrent(), 2);
				} catch (Exception e) {
					throw new IOException(e);
				}
				// A well-formed reply with a wait time and a new URL. It arrives after the abort
				// and must not use up the request.
				byte[] reply = "time=5m\nurl=http://127.0.0.1/\n".getBytes("UTF-8");
				x.sendResponseHeaders(200, reply.length);
				x.getResponseBody().write(reply);
				x.close();
			}
		});
		server.start();
		try {
			open("Synchronise");
			final SyncMenu list = (SyncMenu) h.current();
			final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/poll";
			h.onUiThread(new Runnable() {
				public void run() {
					list.addRequest(new CalendarTime(), "Hafen", "Messe", url);
				}
			});
			h.fire("Synchronise");
			settle();
			assertTrue(SyncMenu.hasRequest("Hafen", "Messe"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void accountTimetablesAndTheirStationsAreSynced() {
		open("Location");
		// Seeufer is deleted first, so its return after the account sync proves that stations come
		// with the timetables.
		h.selectRow(row("Seeufer"));
		h.fire("Delete");
		h.fire("Yes");
		assertFalse(rows(), rows().contains("Seeufer"));
		h.fire(Command.BACK);
		open("Synchronise");
		h.fire("Account");
		final Form form = (Form) h.current();
		h.onUiThread(new Runnable() {
			// Fills the account form on the UI thread before Save.
			public void run() {
				((TextField) form.get(0)).setString("demo");
				((TextField) form.get(1)).setString("demo");
				((ChoiceGroup) form.get(2)).setSelectedIndex(0, true);
			}
		});
		h.fire("Save");
		h.fire("Synchronise");
		settle();
		assertTrue(rows(), rows().contains("Gartenstadt->Seeufer: Timetable received."));
		assertTrue(rows(), rows().contains("Westtor->Sportpark: Timetable received."));
		h.fire(Command.BACK);
		open("Timetables");
		settle();
		assertTrue(rows(), rows().contains("Gartenstadt\n -> Seeufer"));
		h.fire(Command.BACK);
		open("Location");
		assertTrue(rows(), rows().contains("Seeufer"));
	}

	@Test
	public void startTextIsShownOnceAtTheNextStart() {
		order("Westtor", "Klinikum");
		// Restarting after an order brings up the start text. The second restart below goes
		// straight to the main menu, so the text is shown only once.
		h = MidletHarness.restart("de.talnolor.j2me.Talnolor");
		h.waitFor(TextScreen.class);
		assertTrue(rows(), rows().contains("Welcome to Talstadt Transport."));
		h.fire(Command.BACK);
		h.waitFor(MainMenu.class);
		h = MidletHarness.restart("de.talnolor.j2me.Talnolor");
		h.waitFor(MainMenu.class);
	}
}

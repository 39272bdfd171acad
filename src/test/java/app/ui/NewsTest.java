/*
 * Each test starts on the news channel list, reached from main menu row 4, and await polls the
 * rows until the update's wait screen has gone. The UI tests then subscribe, open, read, mark and
 * unsubscribe through the app's own commands and check the channel list after each step. The
 * parser tests feed RSS text straight into an XmlParser for a Channel. They check the order by
 * publication time, the per-item read markers across later parses, date parsing and blank items.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.Before;
import org.junit.Test;

/** News from the main menu (channel list, channels, items) and the feed rules under it. */
public class NewsTest extends AppSession {

	/**
	 * Runs before each test, so every test begins on a NewsFeedScreen whose third row is the
	 * events channel, not yet subscribed.
	 */
	@Before
	public void start() throws InterruptedException {
		// the first visit loads the channel list and the fixed channel's feed
		h.selectRow(4);
		h.gameKey(Canvas.FIRE);
		await("Talstadt Events\nNot subscribed, What is on in Talstadt");
	}

	/** Waits (through the update's wait screen) for the channel list with this third row. */
	private void await(String events) throws InterruptedException {
		// The rows are read once before the loop, so an already shown list passes without any
		// sleep.
		List<String> rows = h.rows();
		// Polls at most 250 times, 20 ms apart (about 5 s), until the screen is a NewsFeedScreen
		// with exactly three rows and row 2 reads as expected. A timeout does not fail here; the
		// assertion below reports the row actually shown.
		for (int i = 0; i < 250 && !(h.current() instanceof NewsFeedScreen && rows.size() == 3 && rows.get(2).equals(events)); i++) {
			Thread.sleep(20);
			rows = h.rows();
		}
		assertEquals(events, rows.get(2));
	}

	@Test
	public void channelListIsLoadedAndTheFixedChannelCannotBeUnsubscribed() {
		List<String> rows = h.rows();
		assertEquals(3, rows.size());
		assertEquals("Talstadt Transport (3)\nService news of the Talstadt network", rows.get(1));
		assertEquals("Talstadt Events\nNot subscribed, What is on in Talstadt", rows.get(2));
		// Row 1 is the fixed channel: its Unsubscribe command must leave every row unchanged.
		h.selectRow(1);
		h.fire("Unsubscribe");
		assertEquals(rows, h.rows());
		// OK opens the channel. Its count "(3)" matches the three item rows that follow row 0,
		// where a leading "*" marks an unread item.
		h.fire(Command.OK);
		h.waitFor(ChannelListScreen.class);
		rows = h.rows();
		assertEquals(4, rows.size());
		assertTrue(rows.get(1), rows.get(1).startsWith("* Bus 42: platform B\n"));
		assertTrue(rows.get(3), rows.get(3).startsWith("* New timetable\n"));
	}

	@Test
	public void subscribeOpenReadMarkAllReadAndUnsubscribe() throws InterruptedException {
		// OK on the unsubscribed channel asks first; confirming subscribes and loads it, so the
		// row then shows two unread items and "Subscribed".
		h.selectRow(2);
		h.fire(Command.OK);
		h.waitFor(ConfirmDialog.class);
		h.fire(Command.OK);
		await("Talstadt Events (2)\nSubscribed, What is on in Talstadt");
		h.fire(Command.OK);
		h.waitFor(ChannelListScreen.class);
		// The opened channel lists its newest item first, still marked unread.
		assertEquals("* Match at the Sportpark", h.rows().get(1).split("\n")[0]);
		h.selectRow(2);
		h.fire(Command.OK);
		h.waitFor(TextScreen.class);
		assertTrue(String.join(" ", h.rows()).contains("The spring fair opens on Saturday."));
		h.fire(Command.BACK);
		h.waitFor(ChannelListScreen.class);
		// Reading the item in row 2 drops its "*", while row 1 keeps its own.
		assertEquals("Fair at the Messe", h.rows().get(2).split("\n")[0]);
		assertEquals("* Match at the Sportpark", h.rows().get(1).split("\n")[0]);
		// Mark all as read clears the last marker at once, without leaving the screen.
		h.fire("Mark all as read");
		assertEquals("Match at the Sportpark", h.rows().get(1).split("\n")[0]);
		h.fire(Command.BACK);
		// With nothing unread, the channel's row in the list loses its "(2)" count.
		assertEquals("Talstadt Events\nSubscribed, What is on in Talstadt", h.rows().get(2));
		// Opening, row 3 and a confirmation unsubscribe the channel again, which returns the list
		// to the state start() waited for.
		h.fire(Command.OK);
		h.selectRow(3);
		h.fire(Command.OK);
		h.waitFor(ConfirmDialog.class);
		h.fire(Command.OK);
		await("Talstadt Events\nNot subscribed, What is on in Talstadt");
	}

	/** Shows text on a text screen that goes back to the channel list. */
	private void showText(final String text) {
		// The screen is shown on the UI thread. The displayable current at that moment is handed
		// to TextScreen as the place its Back leads to.
		h.onUiThread(new Runnable() {
			public void run() {
				de.talnolor.j2me.Talnolor.showScreen(new TextScreen("Info", text, h.display().getCurrent()));
			}
		});
		h.waitFor(TextScreen.class);
	}

	@Test
	public void aBareLinkInATextOpensItsWholeAddress() throws InterruptedException {
		showText("Timetables: www.talstadt.example/plan/2024");
		h.selectRow(2);
		h.fire(Command.OK);
		// Waits at most 100 × 20 ms for the harness to record the platform request of the link.
		for (int i = 0; i < 100 && MidletHarness.infos.isEmpty(); i++)
			Thread.sleep(20);
		assertTrue(MidletHarness.infos.toString(), MidletHarness.infos.get(0).endsWith(" http://www.talstadt.example/plan/2024"));
	}

	@Test
	public void anEmptyTextShowsOnlyTheWayBack() {
		showText(" ");
		// A text of a single space leaves only one row, the way back.
		assertEquals(1, h.rows().size());
		h.fire(Command.BACK);
		h.waitFor(NewsFeedScreen.class);
	}

	private static void parse(Channel c, String items) {
		// Wraps the items in a minimal RSS document with title T and description D, which the test
		// then reads back from the channel.
		new XmlParser(c).parse(TextUtils.encode("<?xml version=\"1.0\"?><rss><channel><title>T</title><description>D</description>"
				+ items + "</channel></rss>"));
	}

	private static String item(String guid, String date) {
		// The guid becomes the item's key, which getKey returns and the read markers follow.
		return "<item><title>Item " + guid + "</title><guid>" + guid + "</guid><pubDate>" + date + "</pubDate></item>";
	}

	@Test
	public void feedItemsAreSortedNewestFirstAndReadMarkersFollowThePubDate() {
		Channel c = new Channel("", "", "k");
		c.setCollecting(true);
		parse(c, item("a", "Mon, 10 Jun 2024 09:00:00 GMT") + item("b", "Mon, 10 Jun 2024 11:30:00 +0200")
				+ item("c", "10 Jun 24 04:15 EST"));
		assertEquals("T", c.title);
		assertEquals("D", c.description);
		// Sorting goes by the instant in UTC: b at 11:30 +0200 is 09:30, c at 04:15 EST is 09:15,
		// a is 09:00, so the newest-first order is b c a.
		assertEquals("b c a", c.getItem(0).getKey() + " " + c.getItem(1).getKey() + " " + c.getItem(2).getKey());
		// The epoch milliseconds of a's 09:00 GMT, which sorts last at index 2.
		assertEquals(1718010000000L, c.getItem(2).getTimestamp());
		assertEquals(3, c.unreadCount);
		c.markRead(c.getItem(0));
		c.markRead(c.getItem(2));
		// markRead does not update unreadCount by itself. countUnread recounts it: of b, c and a,
		// only c is still unread, giving 1.
		c.countUnread();
		assertEquals(1, c.unreadCount);
		// b stays read while its date stays; the marker of a, gone from the feed, is dropped
		parse(c, item("b", "Mon, 10 Jun 2024 11:30:00 +0200") + item("c", "10 Jun 24 04:15 EST"));
		// a is gone from the feed and b keeps its date, so only c counts: 1.
		assertEquals(1, c.unreadCount);
		// b published again later is unread again, and so is a, back in the feed
		parse(c, item("a", "Mon, 10 Jun 2024 09:00:00 GMT") + item("b", "Mon, 10 Jun 2024 12:00:00 +0200"));
		// b's new publication time clears its marker, and a comes back without one. c has left the
		// feed, so the count is 2.
		assertEquals(2, c.unreadCount);
		// An impossible day and text that is not a date both give -1.
		assertEquals(-1, CalendarTime.parseDate("Mon, 32 Jun 2024 09:00:00 GMT"));
		assertEquals(-1, CalendarTime.parseDate("yesterday"));
	}

	@Test
	public void anEmptyFeedItemIsBlank() {
		Channel c = new Channel("", "", "k");
		c.setCollecting(true);
		parse(c, item("a", "Mon, 10 Jun 2024 09:00:00 GMT") + "<item></item>");
		assertFalse(c.getItem(0).isBlank());
		// The empty item, with no date, sorts after a and reports itself blank.
		assertTrue(c.getItem(1).isBlank());
	}
}

/*
 * Turns marked-up text into a scrollable list of items, where web links and phone numbers become
 * selectable entries and the text between them becomes non-selectable styled text. The constructor
 * calls parseLinks, which walks the string once and cuts it into pieces at each link or number
 * start. Plain pieces go through fromHtml, which turns line breaks and b and font tags into styled
 * text runs. Selectable entries carry the hint "plattformrequest" and hold their target in the
 * label, which handlePlatformRequest passes to the platform on OK. Back, or OK on any other entry,
 * returns to the screen given at construction.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Shows text with HTML-like tags. Links and phone numbers become selectable
 * items of the ItemListScreen.
 */
public final class TextScreen
	extends ItemListScreen
	implements CommandListener {
	/**
	 * Screen shown on back, and on OK for any entry that is not a platform request.
	 */
	private Displayable backScreen;
	/**
	 * First entry of the list, so the user can leave without scrolling; no platform-request hint
	 * is set on it here, so OK on it ends in the same return as the back command.
	 */
	private FormItem backItem;

	/**
	 * @see #TextScreen(String, String, Displayable, Image)
	 */
	public TextScreen(String text, String html, Displayable backScreen) {
		this(text, html, backScreen, null);
	}

	/**
	 * @param   text		The header row or null (optional)
	 * @param   html		The text to parse
	 * @param   backScreen  The screen the user gets switched to on OK/back.
	 * @param   endImage	An extra image at the end of the items list or null.
	 */
	public TextScreen(String text, String html, Displayable backScreen, Image endImage) {
		backItem = new FormItem("<<< " + Localizer.getText("CMD_BACK"));
		addCommand(okCommand);
		addCommand(backCommand);
		setCommandListener(this);

		this.backScreen = backScreen;

		alternateRows = cycle = false;

		if (text != null)
			setHeaderItem(new FormItem(new SymbolImage(Talnolor.logoImage), text));

		// The back item goes in at index 0, ahead of the parsed entries; the optional end image
		// goes last.
		Vector v = parseLinks(html);
		v.insertElementAt(backItem, 0);

		// An end image becomes a last entry marked "no select", like the plain text pieces.
		if (endImage != null) {
			FormItem endItem = new FormItem(new SymbolImage(endImage), "");
			fixedScroll = true;
			endItem.setHint("no select");
			endItem.setAlignTop(1);
			endItem.setBackImage(null);

			v.addElement(endItem);
		}

		FormItem[] items = new FormItem[v.size()];
		v.copyInto(items);

		setItems(items);
	}

	/**
	 * Back/OK command action
	 */
	public final void commandAction(Command c, Displayable disp) {
		// Only the back and OK commands act: OK with nothing selected, or on a link or number,
		// stays on this screen once handled, and every other OK returns like back.
		if (c != backCommand) {
			if (c != okCommand)
				return;
			FormItem i = getSelectedItem();
			if (i == null || handlePlatformRequest(i)) {
				return;
			}
		}
		Talnolor.showScreen(backScreen);
	}

	/**
	 * Handles a platform request for calling a phone number or visiting a web
	 * page.
	 * 
	 * @param   item  The selected FormItem
	 * @return  True if the item is a platform request item
	 */
	public static boolean handlePlatformRequest(FormItem item) {
		// Only the link and number entries built by parseLinks carry this hint; their label holds
		// the target, an http address or a tel: number.
		if (item.getHint() != null && item.getHint().equals("plattformrequest")) {
			boolean exit = false;
			// Any exception from the request is dropped and exit stays false; the item still
			// counts as handled and true is returned.
			try {
				exit = Talnolor.midlet.platformRequest(item.getLabel());
			} catch (Exception ex) {
			}
			// A true result from the request closes the application through exit.
			if (exit)
				Talnolor.midlet.exit();
			return true;
		}
		return false;
	}

	/**
	 * Parses for HTML links, phone numbers, spaces and line breaks.
	 */
	public static Vector parseLinks(String text) {
		Vector ret = new Vector();
		// Leading whitespace is skipped; on empty or all-space text the loop body runs once, the
		// plain-text branch makes no item, and an empty vector is returned.
		int start = skipSpaces(text, 0);
		int end;
		// Each pass consumes one piece starting at start and moves start past it; the branch
		// depends on what begins at start: a bare address, an a tag, a plus or zero that may open
		// a phone number, or anything else as plain text.
		do {
			if (text.startsWith("http://", start)
					|| text.startsWith("www.", start)) {
				// URL without <a>
				end = skipWord(text, start);
				if (end == -1) {
					end = text.length();
				}
				FormItem linkItem = new FormItem(text.substring(start, end));
				linkItem.setHint("plattformrequest");
				String url = text.substring(start, end);
				if (!url.startsWith("http://"))
					url = "http://" + url;
				// A last character other than a letter, digit or slash is dropped from the label
				// only, so a full stop or comma ending the sentence is not sent with the address
				// while the shown text keeps it.
				char last = url.charAt(url.length() - 1);
				if ((last >= 'a' && last <= 'z') || (last >= 'A' && last <= 'Z')
						|| (last >= '0' && last <= '9') || last == '/')
					linkItem.setLabel(url);
				else
					linkItem.setLabel(url.substring(0, url.length() - 1));
				ret.addElement(linkItem);
				start = skipSpaces(text, end);
			} else if (text.startsWith("<a", start)) {
				// <a href="url">name</a>
				int hrefStart = text.indexOf(" href=\"", start);
				// error: no href
				if (hrefStart == -1) {
					// Without an href the whole tag up to its closing bracket is dropped and
					// parsing resumes after it; with no bracket, end is the last index, start
					// reaches the text length and the loop ends.
					end = text.indexOf('>', start);
					if (end == -1)
						end = text.length() - 1;
					start = skipSpaces(text, end + 1);
					continue;
				}
				hrefStart += " href=\"".length();

				// error: no end of url
				end = text.indexOf("\"", hrefStart);
				if (end == -1) {
					end = text.indexOf('>', start);
					if (end == -1)
						end = text.length() - 1;
					start = skipSpaces(text, end + 1);
					continue;
				}

				// get url
				String url = text.substring(hrefStart, end);

				// start moves just past the closing bracket of the opening tag, where the link
				// name begins.
				start = text.indexOf('>', start);
				if (start == -1)
					start = text.length();
				else
					start++;
				end = text.indexOf("</a>", start);
				// error: no end
				if (end == -1) {
					// Without a closing a tag, continue jumps to the loop test, so the text after
					// the opening tag is parsed again as ordinary text and no link is made.
					continue;
				}

				// get name
				String name = text.substring(start, end);

				// ok
				FormItem linkItem = new FormItem(name.trim());
				linkItem.setHint("plattformrequest");
				linkItem.setLabel(url.trim());

				ret.addElement(linkItem);
				start = skipSpaces(text, end + "</a>".length());
			} else if (text.startsWith("+", start) || text.startsWith("0", start)) {
				// check if it is a phone number
				end = findNumberEnd(text, start);

				// For example "+12 (0)34 567890, more" gives the span "+12 (0)34 567890", which
				// passes isPhoneNumber and gets the label tel:+1234567890 from normalizePhone.
				String phoneNumber = text.substring(start, end);
				if (isPhoneNumber(phoneNumber)) {
					// phone number ok
					FormItem linkItem = new FormItem(phoneNumber);
					linkItem.setHint("plattformrequest");
					linkItem.setLabel("tel:" + normalizePhone(phoneNumber));

					ret.addElement(linkItem);
					start = skipSpaces(text, end);
				} else {
					// not a phone number
					end = text.indexOf("<a", start); // before <a
					if (end == -1)
						end = text.length();
					int httpStart = text.indexOf("http://", start);
					if (httpStart == -1)
						httpStart = text.length();
					int wwwStart = text.indexOf("www.", start);
					if (wwwStart == -1)
						wwwStart = text.length();
					// Plus signs that open no valid number are passed over by searching again
					// after each one's number span, so the earliest valid one is found; zeros are
					// handled the same way below.
					int phoneStart = text.indexOf("+", start);
					while (phoneStart != -1
							&& !isPhoneNumber(text.substring(phoneStart,
							findNumberEnd(text, phoneStart)))) {
						phoneStart = text.indexOf("+", findNumberEnd(text,
								phoneStart));
					}
					if (phoneStart == -1) {
						phoneStart = text.length();
					}
					int zeroStart = text.indexOf("0", start);
					while (zeroStart != -1
							&& !isPhoneNumber(text.substring(zeroStart,
							findNumberEnd(text, zeroStart)))) {
						zeroStart = text.indexOf("0", findNumberEnd(text,
								zeroStart));
					}
					if (zeroStart == -1) {
						zeroStart = text.length();
					}
					end = Math.min(Math.min(end, httpStart), Math.min(phoneStart,
							zeroStart));

					end = Math.min(end, wwwStart);

					FormItem linkItem = fromHtml(text.substring(start, end).trim(),
							false);
					linkItem.markChanged(true);
					linkItem.setHint("no select");
					linkItem.setBackImage(null);

					ret.addElement(linkItem);

					start = end;
				}
			} else {
				// plain text up to the next link or phone number
				end = text.indexOf("<a", start); // before <a
				if (end == -1)
					end = text.length();
				int httpStart = text.indexOf("http://", start);
				if (httpStart == -1)
					httpStart = text.length();
				int wwwStart = text.indexOf("www.", start);
				if (wwwStart == -1)
					wwwStart = text.length();
				int phoneStart = text.indexOf("+", start);
				while (phoneStart != -1
						&& !isPhoneNumber(text.substring(phoneStart,
						findNumberEnd(text, phoneStart)))) {
					phoneStart = text.indexOf("+", findNumberEnd(text,
							phoneStart));
				}
				if (phoneStart == -1) {
					phoneStart = text.length();
				}
				int zeroStart = text.indexOf("0", start);
				while (zeroStart != -1
						&& !isPhoneNumber(text.substring(zeroStart,
						findNumberEnd(text, zeroStart)))) {
					zeroStart = text.indexOf("0", findNumberEnd(text,
							zeroStart));
				}
				if (zeroStart == -1) {
					zeroStart = text.length();
				}
				// Apart from an empty rest of text, end lies past start, because this piece begins
				// with none of the markers searched for, so each pass makes progress.
				end = Math.min(Math.min(end, httpStart), Math.min(phoneStart,
						zeroStart));

				end = Math.min(end, wwwStart);

				FormItem linkItem = fromHtml(text.substring(start, end).trim(),
						false);
				// A run of only spaces gives no item.
				if (linkItem != null) {
					linkItem.markChanged(true);
					linkItem.setHint("no select");
					linkItem.setBackImage(null);

					ret.addElement(linkItem);
				}

				start = end;
			}
		} while (start < text.length());
		return ret;
	}

	/**
	 * Returns the first index at or after start holding a space, control character or opening
	 * angle bracket, or the text length; this ends a bare address or one number group.
	 */
	private static int skipWord(String text, int start) {
		int end = start;
		while (end < text.length()
				&& text.charAt(end) > ' '
				&& text.charAt(end) != '<')
			end++;
		return end;
	}

	/**
	 * Returns the first index at or after start holding a character above a space, or the text
	 * length.
	 */
	private static int skipSpaces(String text, int start) {
		int end = start;
		while (end < text.length()
				&& text.charAt(end) <= ' ')
			end++;
		return end;
	}

	/**
	 * Extends the first word across one break character at a time while the character after the
	 * break is a digit or one of -/()*, so "+12 34-56" becomes one span; the span is then cut at
	 * its first comma, or else at its first full stop.
	 */
	private static int findNumberEnd(String text, int start) {
		int end = skipWord(text, start);

		String spezialChars = "-/()*";

		while (end + 1 < text.length()
				&& (Character.isDigit(text.charAt(end + 1)) || spezialChars
				.indexOf(text.charAt(end + 1)) != -1))
			end = skipWord(text, end + 1);

		if (text.substring(start, end).indexOf(',') != -1)
			return start + text.substring(start, end).indexOf(',');
		else if (text.substring(start, end).indexOf('.') != -1)
			return start + text.substring(start, end).indexOf('.');
		else
			return end;
	}

	/**
	 * Checks if it is a phone number.
	 * 
	 * @param   str	 The String to check
	 * @return  True if ok, false if not
	 */
	private static boolean isPhoneNumber(String str) {
		// Allows digits, space, - / ( ) * and a plus only at index 0; a star may only end the
		// string, the first three characters must be digits or a plus, and six digits are needed,
		// so "+1 234" fails on the space at index 2 and "012345" passes.
		int numberCount = 0;
		String spezialChars = "- /()*";
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (Character.isDigit(c))
				numberCount++;
			else if (spezialChars.indexOf(c) == -1
					&& c != '+') {
				return false;
			}
			if (c == '+'
					&& i != 0)
				return false;
			if (c == '*'
					&& i != str.length() - 1)
				return false;
			if (i < 3
					&& !Character.isDigit(c)
					&& c != '+')
				return false;
		}
		if (numberCount < 6)
			return false;
		return true;
	}

	/**
	 * Returns the phone number without special chars like spaces and brackets.
	 */
	private static String normalizePhone(String str) {
		// A bracket pair holding exactly one character, like the (0) in "+12 (0)34", is removed
		// with its content; then each space, dash, slash, bracket and star is deleted, which for a
		// string that passed isPhoneNumber leaves digits and a leading plus.
		int bracketStart = str.indexOf('(');
		int bracketEnd = str.indexOf(')');
		if (bracketStart != -1
				&& bracketEnd != -1
				&& bracketEnd - bracketStart == 2) {
			str = str.substring(0, bracketStart)
					+ str.substring(bracketEnd + 1);
		}

		String spezialCharsDel = " -/()*";
		for (int i = 0; i < spezialCharsDel.length(); i++) {
			int start = str.indexOf(spezialCharsDel.charAt(i));
			while (start != -1) {
				str = str.substring(0, start)
						+ str.substring(start + 1);
				start = str.indexOf(spezialCharsDel.charAt(i));
			}
		}
		return str;
	}

	/**
	 * Creates a new FormItem from a given html string.
	 * 
	 * @param xml	 The HTML-String to convert.
	 * @param enableEditing Is currently ignored.
	 * @return  The item, or null for a null or empty string
	 */
	public static FormItem fromHtml(String xml, boolean enableEditing) {
		boolean bold = false;
		if (xml == null || xml.length() == 0)
			return null;

		int tagStart, tagEnd;

		// Line breaks become br tags and tabs become spaces before tag scanning; CRLF is replaced
		// first so each pair gives one break, not two.
		while ((tagEnd = xml.indexOf("\r\n")) >= 0) {
			xml = xml.substring(0, tagEnd)
					+ "<br>"
					+ (tagEnd + 2 < xml.length() ? xml.substring(tagEnd + 2) : "");
		}
		while ((tagEnd = xml.indexOf("\r")) >= 0) {
			xml = xml.substring(0, tagEnd)
					+ "<br>"
					+ (tagEnd + 1 < xml.length() ? xml.substring(tagEnd + 1) : "");
		}
		while ((tagEnd = xml.indexOf("\n")) >= 0) {
			xml = xml.substring(0, tagEnd)
					+ "<br>"
					+ (tagEnd + 1 < xml.length() ? xml.substring(tagEnd + 1) : "");
		}
		while ((tagEnd = xml.indexOf("\t")) >= 0) {
			xml = xml.substring(0, tagEnd)
					+ " "
					+ (tagEnd + 1 < xml.length() ? xml.substring(tagEnd + 1) : "");
		}

		int lastPos = 0;
		String tag;
		Vector text = new Vector();
		Vector styles = new Vector();
		Vector colors = new Vector();
		int color = 0;
		// Each pass emits the text before the next tag as a run with the current bold flag and
		// color, then applies the tag; the three vectors grow together, one entry per run, and a
		// '<' with no later '>' ends the loop so the rest is kept as text.
		while (lastPos < xml.length()
				&& (tagStart = xml.indexOf('<', lastPos)) >= 0
				&& (tagEnd = xml.indexOf('>', tagStart)) >= 0
				&& tagStart < tagEnd) {
			// The tag name ends at the first space or the closing bracket, whichever comes first,
			// so attributes stay out of the name.
			int nameEnd = xml.indexOf(' ', tagStart);
			if (nameEnd > tagEnd || nameEnd == -1) {
				nameEnd = tagEnd;
			}

			tag = xml.substring(tagStart + 1, nameEnd).trim();
			String tagLow = tag.toLowerCase();
			String textStr = xml.substring(lastPos, tagStart);
			if (textStr.length() > 0) {
				text.addElement(XmlParser.unescape(xml.substring(lastPos, tagStart)));
				styles.addElement(bold ? "B" : "");
				colors.addElement(new Integer(color));
			}
			if (tagLow.equals("br")
					|| tagLow.equals("br/")) {
				text.addElement("\n");
				styles.addElement("");
				colors.addElement(new Integer(color));
			} else if (tagLow.equals("font")) {
				// The value after color="# is read as hex, so ff0000 gives 0xff0000; if it does
				// not parse, the previous color stays.
				int colorStart = xml.indexOf("color=\"#", nameEnd);
				if (colorStart != -1) {
					colorStart += "color=\"#".length();
					int colorEnd = xml.indexOf('\"', colorStart);
					if (colorEnd != -1) {
						try {
							color = Integer.parseInt(xml.substring(colorStart,
									colorEnd), 16);
						} catch (Exception e) {
						}
					}
				}
			} else if (tagLow.equals("/font")) {
				// Closing font resets the color to 0 rather than restoring an outer font color.
				color = 0;
			} else if (tagLow.equals("b")) {
				bold = true;
			} else if (tagLow.equals("/b")) {
				bold = false;
			}
			// Tags other than br, font, b and their closing forms produce nothing and are just
			// skipped.
			lastPos = tagEnd + 1;
		}

		if (xml.substring(lastPos).length() > 0) {
			text.addElement(XmlParser.unescape(xml.substring(lastPos)));
			styles.addElement(bold ? "B" : "");
			colors.addElement(new Integer(color));
		}

		String[] textA = new String[text.size()];
		text.copyInto(textA);
		String[] stylesA = new String[styles.size()];
		styles.copyInto(stylesA);
		int[] colorsA = new int[colors.size()];
		// Colors are copied in a loop because copyInto fills only object arrays; styles.size
		// equals colors.size since both grow together.
		for (int i = 0; i < styles.size(); i++) {
			colorsA[i] = ((Integer) colors.elementAt(i)).intValue();
		}
		// For example "a<b>bold</b><br>c" gives four runs, "a", "bold", a line break and "c", with
		// styles "", "B", "", "" and all colors 0.
		FormItem ret = new FormItem(null, textA, stylesA);
		ret.setTextColors(colorsA);
		return ret;
	}
}

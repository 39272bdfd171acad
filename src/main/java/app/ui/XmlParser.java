/*
 * Turns XML text into callbacks on a ResponseListener, one character at a time, so input can
 * arrive whole through parse or piecemeal through feed. A numbered state field decides what each
 * character means. A buffer holds the characters read since the last state change, and a stack
 * holds the names of open elements. Start tags of elements with children are reported when the
 * first child begins; elements holding only text are reported at their end tag, together with the
 * text. Each close is reported as the name prefixed by "/", and endDocument is called whenever the
 * stack empties.
 */
package app.ui;

import java.util.Hashtable;
import java.util.Stack;

/**
 * Basic job:
 *  * give data to parser by calling parse(...) or feed(...)
 *  * the ResponseListener given to the constructor is called back for tags and document ends
 */
public final class XmlParser {
  byte[] utf8Buffer = new byte[3];
  int utf8Count = 0;
  /**
   * Decoded text of the last parse call; feed does not use it.
   */
  private String document;
  private ResponseListener handler;
  /**
   * Current state code; 16 before any data, 0 to 5 in the prolog, 6 to 10 inside an element's
   * body, 11 to 15 between or within tags.
   */
  private int state;
  /**
   * Text collected for the innermost open element; it is reset to "" when a start tag closes.
   */
  private String bodyText = null;
  private StringBuffer rawText = null;
  private int rawDepth;
  /**
   * Characters read since the last state boundary; each state matches its patterns against this.
   */
  private StringBuffer buffer;
  /**
   * Name and attributes of the last parsed start tag, held until it is reported and then set back
   * to null.
   */
  private String tagName;
  private Hashtable attributes;
  /**
   * Names of open elements; it is created on the first character fed.
   */
  private Stack tagStack;
  /** True inside a double-quoted attribute value of a start tag. */
  private boolean quoted;

  /**
   * XmlParser constructor.
   */
  public XmlParser(ResponseListener handler) {
    super();
    this.handler = handler;
    // Deferring startDocument to the first feed lets the listener be set up before any callback
    // fires.
    state = 16; // waiting for any first data
    utf8Count = 0;
    buffer = new StringBuffer();

  }

  /**
   * Parse a received xml document.
   * @param xmlBytes byte[]
   */
  public final void parse(byte[] xmlBytes) {
    String xml;
    try {
      // If the bytes are not valid UTF-8, each byte is taken as one Latin-1 character.
      xml = TextUtils.decodeUtf8(xmlBytes);
    } catch (Exception e) {
      xml = TextUtils.toLatin1String(xmlBytes);
    }
    this.document = xml;

    // A declared encoding is read from the text between the first pair of double quotes after
    // "encoding" in the "<?...?>" declaration. The bytes are then decoded again with that charset.
    // If it is unsupported, the exception is swallowed and the earlier decoding stays.
    int xmldecl = this.document.indexOf("<?");
    int endof_xmldecl = this.document.indexOf("?>") + 2;
    if (xmldecl > -1 && endof_xmldecl > xmldecl) {
      // tag found, valid one ?
      String xmldecltag = this.document.substring(xmldecl, endof_xmldecl);
      int encoding = xmldecltag.indexOf("encoding");
      String enc = null;
      if (encoding > 0) {
        encoding = xmldecltag.indexOf("\"", encoding);
        int endquote = xmldecltag.indexOf("\"", encoding + 1);
        if (encoding > -1 && endquote > encoding)
          enc = xmldecltag.substring(encoding + 1, endquote);
      }
      if (enc != null) {
        try {
          this.document = new String(xmlBytes, enc);
        } catch (Exception e) {
        }
      }
    }

    for (int i = 0; i < this.document.length(); i++)
      feed(this.document.charAt(i));
  }

  /**
   * Feeds one character. It throws IllegalArgumentException when the character cannot continue the
   * current construct.
   */
  public final void feed(char c) {
    if (state == 16) {
      state = 0;
      handler.startDocument();
      this.tagStack = new Stack();
    }

    buffer.append(c);
    if (rawText != null)
      rawText.append(c);
    // if not enough space for longest to check string, expand
    if (buffer.capacity() - buffer.length() < 5) {
      // Grows by copying into a buffer with 2048 more characters of room, so the buffer keeps at
      // least five free places.
      StringBuffer nbuffer = new StringBuffer(buffer.length() + 2048);
      nbuffer.append(buffer.toString());
      buffer = nbuffer;
    }
    if (rawText != null && rawText.capacity() - rawText.length() < 5) {
      StringBuffer nbuffer = new StringBuffer(rawText.length() + 2048);
      nbuffer.append(rawText.toString());
      rawText = nbuffer;
    }
    // Before the root tag, whitespace is trimmed away, so only a '<' may start something.
    if (state == 0) {
      trimBuffer(buffer);
      if (equalsBuffer(buffer, "<")) {
        state = 1;
        return;
      } else if (buffer.length() != 0) {
        throw new IllegalArgumentException(
                "Expected < at beginning of XML Stream found " +
                        buffer);
      }
    } else if (state == 1) {
      // The second character decides the construct. "<?" starts a processing instruction, "<!--" a
      // comment and "<!DOCTYPE" a doctype. A cased letter starts an element: for "<a", 'a' has
      // differing lower and upper forms, so state 15 follows. Digits and punctuation never start a
      // tag. Ten characters without a match throw.
      trimBuffer(buffer);
      if (equalsBuffer(buffer, "<?")) {
        state = 5;
        return;
      } else if (equalsBuffer(buffer, "<!--")) {
        state = 4;
        return;
      } else if (equalsBuffer(buffer, "<!DOCTYPE")) {
        state = 2;
        return;
      } else if (buffer.length() == 2
              && Character.toLowerCase(c) != Character.toUpperCase(c)) {
        state = 15;
        return;
      } else if (buffer.length() > 10) {
        throw new IllegalArgumentException(
                "Found " +
                        buffer +
                        " instead of tag at beginning of XML Stream");
      }
    } else if (state == 5) {
      if (endsWith(buffer, "?>")) {
        state = 0;
        buffer.setLength(0);
        return;
      }
    } else if (state == 4) {
      if (endsWith(buffer, "-->")) {
        state = 0;
        buffer.setLength(0);
        return;
      }
    } else if (state == 2) {
      // A '[' enters the internal subset (state 3), and ']' returns here to wait for the closing
      // '>'.
      if (endsWith(buffer, ">")) {
        state = 0;
        buffer.setLength(0);
        return;
      } else if (endsWith(buffer, "[")) {
        state = 3;
        buffer.setLength(0);
        return;
      }
    } else if (state == 3) {
      if (endsWith(buffer, "]")) {
        state = 2;
        buffer.setLength(0);
        return;
      }
    } else if (state == 15) {
      // An empty element is reported with the empty flag set. When no tag is open the document is
      // complete, and endDocument is called. A '>' inside a quoted attribute value ends nothing.
      if (c == '"')
        quoted = !quoted;
      // For '<br x="1"/>', the text between '<' and "/>" goes to parseTag, and the empty flag is
      // true.
      if (!quoted && endsWith(buffer, "/>")) {
        parseTag(substringOf(buffer, 1, buffer.length() - 2));
        handler.handleRequest(tagName, attributes, true, null);
        tagName = null;
        attributes = null;
        if (tagStack.size() == 0)
          handler.endDocument();
        state = 11;
        buffer.setLength(0);
        return;
      } else if (!quoted && c == '>') {
        parseTag(substringOf(buffer, 1, buffer.length() - 1));
        tagStack.push(tagName);
        state = 6;
        buffer.setLength(0);
        bodyText = "";
        return;
      }
    } else if (state == 11) {
      // After an element closes, only whitespace may come before the next '<'.
      trimBuffer(buffer);
      if (equalsBuffer(buffer, "<")) {
        state = 12;
        return;
      } else if (buffer.length() != 0) {
        throw new IllegalArgumentException(
                "Expected beginning of tag found " +
                        buffer);
      }
    } else if (state == 12) {
      trimBuffer(buffer);
      if (equalsBuffer(buffer, "<!--")) {
        state = 13;
        return;
      } else if (equalsBuffer(buffer, "</")) {
        state = 14;
        return;
      } else if (buffer.length() == 2
              && Character.toLowerCase(c) != Character.toUpperCase(c)) {
        state = 15;
        return;
      } else if (buffer.length() > 4) {
        throw new IllegalArgumentException(
                "Found " + buffer + " instead of tag");
      }
    } else if (state == 13) {
      if (endsWith(buffer, "-->")) {
        state = 11;
        buffer.setLength(0);
        return;
      }
    } else if (state == 14) {
      if (c == '>') {
        // Characters 0 and 1 of the buffer are "</" and the last is '>', so the name lies between
        // them. It must match the innermost open element.
        String endTag = substringOf(buffer, 2, buffer.length() - 1).trim();
        if (!endTag.equals(tagStack.peek()))
          throw new IllegalArgumentException(
                  "End tag " +
                          endTag +
                          " != expected tag " +
                          tagStack.peek());
        String rawXml = null;
        if (rawText != null && rawDepth == tagStack.size()) {
          rawText.setLength(rawText.length() - buffer.length());
          rawXml = rawText.toString();
          rawText = null;
        }
        tagStack.pop();
        handler.handleRequest("/" + endTag, null, false, rawXml);
        if (tagStack.size() == 0)
          handler.endDocument();
        state = 11;
        buffer.setLength(0);
      }
    } else if (state == 6) {
      // Text up to the '<' is unescaped and added to bodyText. The buffer restarts with just "<"
      // so state 7 can match the markup that follows.
      if (c == '<') {
        bodyText =
                bodyText +
                        unescape(substringOf(buffer, 0, buffer.length() - 1));
        buffer.setLength(0);
        buffer.append(c);
        state = 7;
        return;
      }
      if (rawText != null) {
        buffer.setLength(0);
        return;
      }

    } else if (state == 7) {
      if (equalsBuffer(buffer, "<!--")) {
        state = 8;
        return;
      } else if (equalsBuffer(buffer, "</")) {
        state = 10;
        return;
      } else if (equalsBuffer(buffer, "<![CDATA[")) {
        buffer.setLength(0);
        state = 9;
        return;
      } else if (buffer.length() == 2
              && Character.toLowerCase(c) != Character.toUpperCase(c)) {
        bodyText = null;
        handler.handleRequest(tagName, attributes, false, null);
        tagName = null;
        attributes = null;
        state = 15;
        return;
      } else if (buffer.length() > 10) {
        throw new IllegalArgumentException(
                "Found " +
                        buffer +
                        " instead of tag or entity in body of " +
                        tagName);
      }
    } else if (state == 10) {
      // Closes an element with no child elements. For '<a x="1">hi</a>' this reports "a" with x=1
      // and text "hi", then "/a".
      if (c == '>') {
        String endTag = substringOf(buffer, 2, buffer.length() - 1).trim();
        if (!endTag.equals(tagStack.peek()))
          throw new IllegalArgumentException(
                  "End tag " +
                          endTag +
                          " != expected tag " +
                          tagStack.peek());
        tagStack.pop();
        handler.handleRequest(tagName, attributes, false, bodyText);
        tagName = null;
        attributes = null;
        bodyText = null;
        handler.handleRequest("/" + endTag, null, false, null);
        if (tagStack.size() == 0)
          handler.endDocument();
        state = 11;
        buffer.setLength(0);
      }
    } else if (state == 8) {
      // A comment inside a body is skipped. bodyText keeps what came before it, and collecting
      // resumes in state 6.
      if (endsWith(buffer, "-->")) {
        state = 6;
        buffer.setLength(0);
        return;
      }
    } else if (state == 9) {
      // The buffer was cleared on entering CDATA, so its content is added unchanged and not
      // unescaped.
      if (endsWith(buffer, "]]>")) {
        bodyText =
                bodyText + substringOf(buffer, 0, buffer.length() - 3);
        state = 6;
        buffer.setLength(0);
        return;
      }
    } else if (state == 17) {
      trimBuffer(buffer);
      if (buffer.length() != 0) throw new IllegalArgumentException("Found " + buffer + " after XML ends");
    }
  }

  /**
   * Control characters become blanks so tabs and newlines separate name and attributes. Only
   * double-quoted values are accepted, and a repeated key overwrites the earlier one. Example: 'a
   * x="1" y="&lt;"' gives name "a" with x=1 and y=<.
   */
  private void parseTag(String s) {
    // Works on a copy, so the caller's buffer is left unchanged.
    StringBuffer buffer = new StringBuffer(s);
    // Replace all control characters by blanks
    for (int i = 0; i < buffer.length(); i++)
      if (buffer.charAt(i) < ' ')
        buffer.setCharAt(i, ' ');
    tagName = buffer.toString().trim();
    String definitions = "";
    int endOfName = tagName.indexOf(' ');
    if (endOfName >= 0) {
      definitions = tagName.substring(endOfName + 1, tagName.length());
      tagName = tagName.substring(0, endOfName);
    }
    attributes = new Hashtable();
    while (!definitions.equals("")) {
      int equalSign = definitions.indexOf('=');
      if (equalSign < 0)
        throw new RuntimeException(
                "Expect attribut assignment at " +
                        tagName +
                        "!");
      // The value's opening quote is searched after the '=', so the key is everything before '=',
      // trimmed.
      int startQuotationMark = definitions.indexOf('"', equalSign + 1);
      if (startQuotationMark < 0)
        throw new RuntimeException(
                "Expect attribut assignment with quotation marks at " +
                        tagName +
                        "!");
      int endQuotationMark = definitions.indexOf('"',
              startQuotationMark + 1);
      if (endQuotationMark < 0)
        throw new RuntimeException(
                "Expect end of attribut quotation marks at " +
                        tagName +
                        "!");
      String key = definitions.substring(0, equalSign).trim();
      String value =
              definitions.substring(startQuotationMark + 1,
                      endQuotationMark);
      attributes.put(key, unescape(value));
      // The rest after the closing quote is trimmed so the next key starts clean; an empty rest
      // ends the loop.
      definitions = definitions.substring(endQuotationMark + 1).trim();
    }
  }

  /**
   * Handles the five named entities and decimal references. "&#8211;" becomes a plain "-". A
   * reference that is not decimal, such as "&#x41;", is dropped up to its ';', and a lone '&' is
   * kept. Example: "a&#65;b" gives "aAb". An empty string yields "".
   */
  public static String unescape(String s) {
    // Each pass copies the text up to the next '&', then consumes one entity or the lone '&'
    // itself.
    int j, i = 0;
    StringBuffer out = new StringBuffer();
    do {
      j = s.indexOf('&', i);
      if (j < 0)
        j = s.length();
      out.append(s.substring(i, j));
      i = j;
      if (s.startsWith("&amp;", i)) {
        out.append('&');
        i += 5;
      } else if (s.startsWith("&lt;", i)) {
        out.append('<');
        i += 4;
      } else if (s.startsWith("&gt;", i)) {
        out.append('>');
        i += 4;
      } else if (s.startsWith("&apos;", i)) {
        out.append("'");
        i += 6;
      } else if (s.startsWith("&quot;", i)) {
        out.append("\"");
        i += 6;
      } else if (s.startsWith("&#8211;", i)) {
        out.append("-");
        i += 7;
      } else if (s.startsWith("&#", i) && s.indexOf(';', i) >= 0) {
        j = s.indexOf(';', i);
        int k = -1;
        try {
          k = Integer.parseInt(s.substring(i + 2, j));
        } catch (Exception e) {
          // not a decimal character reference; skipped
        }
        // Code points above 16 bits are split into UTF-16 high and low halves. For 0x1F600: 0xD7C0
        // + 0x7D gives 0xD83D, and 0xDC00 + 0x200 gives 0xDE00.
        if (k > 0xFFFF) {
          // beyond 16 bits: a surrogate pair
          out.append((char) (0xD7C0 + (k >> 10)));
          out.append((char) (0xDC00 + (k & 0x3FF)));
        } else if (k != -1) {
          out.append((char) k);
        }
        i = j + 1;
      } else if (s.startsWith("&", i)) {
        out.append("&");
        i++;
      }
    } while (i < s.length());

    return out.toString();
  }

  /**
   * Compares from the end backwards and avoids building a String from the buffer.
   */
  private static boolean endsWith(StringBuffer buffer, String string) {
    int length = string.length();
    int blength = buffer.length();
    if (length > blength)
      return false;
    for (int i = 0; i < length; i++)
      if ((string.charAt(length - i - 1)) != (buffer
              .charAt(blength - i - 1)))
        return false;
    return true;
  }

  /**
   * Exact match of the whole buffer; a length difference fails before any character is compared.
   */
  private static boolean equalsBuffer(StringBuffer buffer, String string) {
    int length = string.length();
    if (length != buffer.length())
      return false;
    for (int i = 0; i < length; i++)
      if (string.charAt(i) != buffer.charAt(i))
        return false;
    return true;
  }

  private static void trimBuffer(StringBuffer buffer) {
    // Strips every character at or below ' ' from both ends, so control characters go along with
    // blanks and newlines.
    while (buffer.length() != 0 && buffer.charAt(0) <= ' ') {
      buffer.deleteCharAt(0);
    }
    while (buffer.length() != 0 &&
            buffer.charAt(buffer.length() - 1) <= ' ') {
      buffer.deleteCharAt(buffer.length() - 1);
    }
  }

  /**
   * Copies characters i up to but not including j; it requires i <= j.
   */
  private static String substringOf(StringBuffer buffer, int i, int j) {
    char[] chars = new char[j - i];
    buffer.getChars(i, j, chars, 0);
    return new String(chars);
  }

}

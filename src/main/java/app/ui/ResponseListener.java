package app.ui;

import java.util.Hashtable;

/**
 * Receives what XmlParser reads: document start, each tag, document end.
 */
public interface ResponseListener {
    /** Document start. */
    void startDocument();

    /**
     * One tag: an opening tag as (tag, attrs, false, null), a leaf as (tag, attrs, false, text),
     * an empty element as (tag, attrs, true, null), a closing tag as ("/tag", null, false, ..).
     * The return value is not used.
     */
    boolean handleRequest(String tag, Hashtable attrs, boolean selfClosing, String text);

    /** Document end. */
    void endDocument();
}

/*
 * Holds one of two kinds of query: a non-local one built from a resource reader and its index
 * tree, or a local one carrying only title, keywords and text; matches consults the tree only in
 * the first case.
 */
package app.ui;

public final class Query {
    public String title;
    public String[] keywords;
    public String text;    
    public ResourceReader data;
    public IndexLoader tree;

    
    public boolean isLocal;
    LocationFilter source, target, via;   

    CalendarTime startTime;
    CalendarTime latestTime;
    
    
    public Query(final LocationFilter src, final LocationFilter dst, final LocationFilter alt, final ResourceReader reader, final CalendarTime requestedTime) {
        source = src;
        target = dst;
        via = alt;
        isLocal = false;
        data = reader;
        tree = new IndexLoader(data);
        // The start time is the tree's earliest time, replaced by the requested time only when its
        // getMinutes value is smaller; e.g. earliest 480 and requested 450 gives 450, while
        // requested 500 keeps 480.
        startTime = tree.getEarliest();
        if ((requestedTime != null) && (requestedTime.getMinutes() < startTime.getMinutes()))
            startTime = requestedTime;
        latestTime = tree.getLatest();
    }
    
    public Query(final LocationFilter src, final String title, final String[] keywords, final String desc, final String id) {
        source = src;
        isLocal = true;
        this.title = title;
        this.keywords = keywords;
        this.text = desc;
    }

    public final synchronized boolean matches(final CalendarTime pos) {
        // Local queries have no tree, so every position matches.
        if (!isLocal) return tree.update(pos);
        return true;
    }
}

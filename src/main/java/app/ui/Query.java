package app.ui;

public final class Query {
    public String title;
    public String[] keywords;
    public String text;    
    public ResourceReader data;
    public IndexLoader tree;

    
    public boolean isLocal;
    LocationFilter source, target, fallback;   

    CalendarTime bestLocation;
    CalendarTime altLocation;
    
    
    public Query(final LocationFilter src, final LocationFilter dst, final LocationFilter alt, final ResourceReader reader, final CalendarTime best) {
        source = src;
        target = dst;
        fallback = alt;
        isLocal = false;
        data = reader;
        tree = new IndexLoader(data);
        bestLocation = tree.getEarliest();
        if ((best != null) && (best.getMinutes() < bestLocation.getMinutes()))
            bestLocation = best;
        altLocation = tree.getLatest();
    }
    
    public Query(final LocationFilter src, final String title, final String[] keywords, final String desc, final String id) {
        source = src;
        isLocal = true;
        this.title = title;
        this.keywords = keywords;
        this.text = desc;
    }

    public final synchronized boolean matches(final CalendarTime pos) {
        if (!isLocal) return tree.update(pos);
        return true;
    }
}

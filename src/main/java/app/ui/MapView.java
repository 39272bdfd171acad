package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class MapView extends CommandCanvas implements ConfirmListener, Callback, ItemSelectionListener, CommandListener {
    private Command cmdOk;
    private Command cmdBack;
    private Command cmdMain;
    private Command cmdGps;

    /**
     * View-mode commands added by setRoute and setStations; commandAction changes viewMode with
     * them and swaps which of them are offered, so only the commands that lead to another mode are
     * shown.
     */
    private Command cmdMapText;
    private Command cmdMapTextMap;
    private Command cmdMapMap;
    private Command cmdMapMapFocus;
    private Command cmdMapTextFocus;
    /**
     * Opens a ResultScreen with the stations under the centre frame, or with the focused list
     * entry; FIRE triggers it when a station list is shown.
     */
    private Command cmdVerifyPoi;

    /**
     * Screen restored by Back and by a confirmed dialog, and the return target of most error
     * screens.
     */
    private Displayable previousScreen;
    /**
     * Offsets and pointer position saved by onTap; onDrag moves the view by the pointer's distance
     * from pressX/pressY relative to the saved offsets, and onRelease checks pressX/pressY for the
     * corner Back mark.
     */
    private int dragStartY;
    private int dragStartX;
    private int pressX;
    private int pressY;
    /**
     * Index 0 to 4 into zoomCommands, snapToGrid and scaleForZoom; lower levels cover more ground,
     * from scaling 40000 at level 0 down to 1300 at level 4.
     */
    private int zoomLevel;
    /**
     * Map coordinates {x1, y1, x2, y2} covered by the current map, taken from the server or from
     * the mapbounds cache; while it is null, toScreen and toMapPoint return null and recentring at
     * an edge is not offered.
     */
    private int[] mapBounds = null;
    /**
     * Map pixels per map unit, times 100000: a span of 20000 units gives 1000 * 100000 / 20000 =
     * 5000, so a point 4000 units from the edge lands 4000 * 5000 / 100000 = 200 pixels in.
     */
    private int scaleX;
    private int scaleY;
    /**
     * Pixels moved per key press in moveMap; it also widens the station frame tested by
     * collectVisibleStations.
     */
    private int scrollStep = 20;
    /**
     * Static, so a position source chosen on one map stays active for later MapView instances,
     * whose constructor then starts tracking at once.
     */
    private static LocationProvider2 gpsFix = null;
    /**
     * Journey drawn by paintRoute; routeIndex is the direction passed to every Connection2 call
     * and picks the target name from the subtitle (0) or the title.
     */
    private Connection2 route;
    private int routeIndex;
    /**
     * 0 shows the selected list entry below the map with key focus on it, 1 keeps the entry strip
     * for routes or the station frame for stations with focus on the map, 2 shows the map alone;
     * mapAreaHeight, paint and the key handlers branch on it.
     */
    private int viewMode;
    private JourneyDetailScreen routeView;
    private ResultScreen stationList;
    /**
     * Static table from location type to icon number in the pin image, loaded once from the map
     * properties.
     */
    private static Hashtable iconMap;
    private static Image pinImage;
    /**
     * Centre of the current map in map coordinates as sent to the server; together with zoomLevel
     * it keys the cached bounds and the meta records, so only tiles cached for exactly this centre
     * and zoom are reused.
     */
    private int centerX;

    private int centerY;
    /**
     * Pixel of the 1000-pixel map shown at the middle of the map area; moveMap and onDrag keep it
     * between half the screen size and the map size minus half the screen size.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Number of tile store pairs (tilestoreN holding images, tilestoremetaN holding their headers,
     * N from 1), set to 10, 20 or 53 by loadCacheSettings.
     */
    private int cacheSlots;
    /**
     * Edge of a square tile in pixels; at 50 the 1000-pixel map has 20 by 20 = 400 tiles, numbered
     * row by row.
     */
    private int tileSize;
    /**
     * Tile numbers on screen in row-major order; paint draws entry i at column i % tilesPerRow and
     * row i / tilesPerRow.
     */
    private Integer[] visibleTiles;
    /**
     * Grey placeholder drawn where no image is loaded; queueVisibleTiles compares against it to
     * keep only real images.
     */
    private Image blankTile;
    /**
     * Pixels by which the first visible tile column and row start before the left and top edge of
     * the screen.
     */
    private int tileShiftX;
    private int tileShiftY;
    private int tilesPerRow;

    // per tile: -1 not cached, -2 to be downloaded, else store number (low 16 bits) and record id (high 16 bits)
    private int[] tileIndex;
    /**
     * Tile number to decoded Image; queueVisibleTiles limits it to the visible tiles plus a
     * two-tile margin, which bounds the memory used.
     */
    private Hashtable tileImages;
    /**
     * Template returned with the map bounds, containing [TILENUMBER]; an empty value makes
     * fetchTiles request a fresh map description first, which is how zoom, recentre and tile
     * errors force a reload.
     */
    private String tileUrl;

    /**
     * refreshTimer and animTimer repeat while the canvas is shown (types 1 and 4), timeoutTimer
     * cancels a stalled download (type 2) and holdTimer recentres once a list selection has rested
     * (type 3).
     */
    private Timer refreshTimer;
    private Timer animTimer;
    private Timer timeoutTimer;
    private Timer holdTimer;

    /**
     * Counts every downloaded byte over the life of this view; painted in kilobytes and used by
     * onByteReceived to restart the timeout once per 1000 bytes.
     */
    private long bytesDownloaded;
    /**
     * Last write or read time per store; storeTiles writes into the store with the smallest value,
     * hideNotify saves the array and loadCacheSettings reloads it.
     */
    private long[] tileAccessTimes;
    /**
     * Tiles held in a store but not yet decoded; only the keys matter, queueVisibleTiles adds them
     * and the type 4 tick removes them as it groups them by store.
     */
    private Hashtable pendingTiles;
    private boolean cacheDirty;

    /**
     * Passed on unchanged to the ResultScreen opened by cmdVerifyPoi.
     */
    private ResultHandler resultHandler;
    private int stationRadius;

    /**
     * Set by an edge scroll: centerX/centerY already hold the exact new centre, so loadTileIndex
     * neither snaps nor replaces them.
     */
    private boolean recenterPending;
    /**
     * Map point to bring to the middle of the map area once bounds are known, -1 for none; set on
     * construction, zoom, edge scroll and by centerOnTarget.
     */
    private int pendingCenterX;

    private int pendingCenterY;
    /**
     * fetchingNet and readingStore pick the status text in paintOverlays; fetchingNet cleared by
     * the timeout or by hideNotify also makes the NetworkException handlers in fetchTiles return
     * without an error screen.
     */
    private boolean fetchingNet;

    private boolean readingStore;
    /**
     * True while a type 1 tick runs fetchTiles; clearing it from the UI thread makes fetchTiles
     * and storeTiles stop at their next check. Volatile so the timer threads see the change.
     */
    private volatile boolean loading;

    /**
     * Same role for the type 4 tick: clearing it ends loadTileIndex and the store reading early
     * and leaves the index stale.
     */
    private volatile boolean tileLoaderRunning;
    /**
     * Location the map was opened for; it gives the first centre, and its icon is drawn when no
     * station list is set.
     */
    private LocationFilter origin;
    /**
     * Station marked on the map; for a station list it follows the selection and the station under
     * the frame.
     */
    private LocationFilter target;
    /**
     * Pixel size of the map requested from the server; both places that assign it use 1000.
     */
    private int mapWidth;
    private int mapHeight;
    /**
     * True when tileIndex belongs to another centre or zoom; tiles are then neither queued nor
     * drawn until a type 4 tick has rebuilt the index.
     */
    private volatile boolean tilesStale;
    /**
     * Static, so store deletion and store reading are serialised across MapView instances as well.
     */
    private static final Object storeLock = new Object();

    /**
     * Time the generic wait text was first painted, 0 while it is not shown; the type 4 tick
     * clears it after 2 seconds.
     */
    private long momentStart;
    /**
     * True once mapBounds belong to the current map; icons, route, track and station overlays are
     * painted only then.
     */
    private volatile boolean mapReady;
    /**
     * GPS track as {longitude, latitude} pairs, oldest first, at most 500.
     */
    private Vector trackPoints;
    /**
     * Time of the last track sample, -1 before the first, so samples are at least 5 seconds apart.
     */
    private long lastTrackTime;

    private boolean tracking;
    private Command cmdTrackOn;
    private Command cmdTrackOff;
    private Command cmdTrackDel;

    /**
     * Centres the map on the origin's own coordinates, so origin must not be null here.
     */
    public MapView(LocationFilter origin, Displayable previous) {
        this(origin, origin.getRangeStart(), origin.getRangeEnd(), previous);
    }

    /**
     * blankTile must exist before queueVisibleTiles runs. The access times loaded by
     * loadCacheSettings are used by every later store write.
     */
    private MapView(LocationFilter origin, int cx, int cy, Displayable previous) {
        cmdOk = new Command(Localizer.getText("CMD_OK"), Command.OK, 0);
        cmdBack = new Command(Localizer.getText("CMD_BACK"), Command.BACK, 1);
        cmdMain = new Command(Localizer.getText("MAIN"), Command.SCREEN, 30);
        cmdGps = new Command(Localizer.getText("CMD_GPS"), Command.SCREEN, 3);
        // Five zoom levels; the array must exist before zoomLevel is derived from its length and
        // before the label loop below.
        zoomCommands = new Command[5];
        cacheSlots = 0;
        tileSize = 50;
        visibleTiles = null;
        blankTile = null;
        tilesPerRow = 0;
        tileIndex = null;
        tileImages = new Hashtable();
        tileUrl = "";
        refreshTimer = null;
        animTimer = null;
        timeoutTimer = null;
        holdTimer = null;
        bytesDownloaded = 0L;
        tileAccessTimes = null;
        pendingTiles = new Hashtable();
        cacheDirty = false;
        resultHandler = null;
        stationRadius = 0;
        recenterPending = false;
        pendingCenterX = -1;
        pendingCenterY = -1;
        fetchingNet = false;
        readingStore = false;
        loading = false;
        tileLoaderRunning = false;
        mapWidth = 1000;
        mapHeight = 1000;
        tilesStale = true;
        momentStart = 0L;
        mapReady = false;
        trackPoints = new Vector();
        lastTrackTime = -1L;
        tracking = false;
        cmdMapText = new Command(Localizer.getText("MAP_TEXT"), Command.SCREEN, 4);
        cmdMapTextMap = new Command(Localizer.getText("MAP_TEXT_MAP"), Command.SCREEN, 5);
        cmdMapMap = new Command(Localizer.getText("MAP_MAP"), Command.SCREEN, 6);
        cmdMapMapFocus = new Command(Localizer.getText("MAP_MAP_FOCUS"), Command.SCREEN, 7);
        cmdMapTextFocus = new Command(Localizer.getText("MAP_TEXT_FOCUS"), Command.SCREEN, 8);
        cmdVerifyPoi = new Command(Localizer.getText("MAP_VERIFY_POI"), Command.SCREEN, 9);
        cmdTrackOn = new Command(Localizer.getText("MAP_TRACK_ON"), Command.SCREEN, 10);
        cmdTrackOff = new Command(Localizer.getText("MAP_TRACK_OFF"), Command.SCREEN, 11);
        cmdTrackDel = new Command(Localizer.getText("MAP_TRACK_DEL"), Command.SCREEN, 12);
        addCommand(cmdMain);
        this.origin = origin;
        this.centerX = cx;
        this.centerY = cy;
        // The view starts at the middle of the 1000-pixel map, where loadTileIndex also puts it
        // for each new map.
        this.offsetY = 500;
        this.offsetX = 500;
        previousScreen = previous;
        // Starts at level 3, the second closest of the five.
        zoomLevel = zoomCommands.length - 2;
        addCommand(cmdBack);
        addCommand(cmdGps);
        setCommandListener(this);
        viewMode = 2;
        routeView = null;
        stationList = null;
        if (iconMap == null) iconMap = Localizer.loadPropertiesTable("map");
        try {
            // Reloaded by each constructor; when loading fails the static keeps its earlier value,
            // which is null on first use.
            pinImage = Image.createImage("/map.png");
        } catch (Exception ignored) {
        }
        for (int i = 0; i < zoomCommands.length; i++) {
            // Each zoom command names the ground width of the screen at that level, e.g. a
            // 240-pixel screen at level 3 gives 240 * 2600 / 1000 = 624, shown as 600m.
            zoomCommands[i] = new Command(Localizer.getText("MAP_ZOOM") + " " + (i + 1) + ": " + formatScale(i, getWidth()), Command.SCREEN, 13);
            addCommand(zoomCommands[i]);
        }

        // A position source left by an earlier map starts a new track right away.
        if (gpsFix != null) handleCommand(null, true);
        blankTile = Image.createImage(tileSize, tileSize);
        Graphics g = blankTile.getGraphics();
        g.setColor(0x888888);
        g.fillRect(0, 0, tileSize, tileSize);
        // The pending centre makes loadTileIndex or fetchTiles move the view onto the origin once
        // bounds are known.
        if (origin != null) {
            pendingCenterX = origin.getRangeStart();
            pendingCenterY = origin.getRangeEnd();
        }
        // Drops the stores listed under LcMap, then reads the store count and access times that
        // storeTiles needs before any tile can be written.
        clearMapCache();
        loadCacheSettings();
        // tileIndex is still null, so this only lays out visibleTiles with blank tiles until the
        // first type 4 tick.
        queueVisibleTiles();
    }

    /**
     * Rounds a map coordinate to the grid of the current zoom level, so that nearby requested
     * centres give the same centre key and cached bounds and tiles can be found again.
     */
    private int snapToGrid(int val) {
        int grid = 2500;
        switch (zoomLevel) {
            case 0: {
                grid = 72000;
                break;
            }
            case 1: {
                grid = 29000;
                break;
            }
            case 2: {
                grid = 9500;
                break;
            }
            case 3: {
                grid = 4500;
                break;
            }
            case 4: {
                grid = 3000;
                break;
            }
        }
        // Rounds to the nearest multiple, negatives included: with grid 4500, 10000 gives 9000,
        // 12000 gives 13500 and -12000 gives -13500.
        int r = val % grid;
        if (Math.abs(r) <= grid / 2) {
            return val - r;
        }
        return val + ((grid - Math.abs(r)) * (val < 0 ? -1 : 1));
    }

    /**
     * Works out the visible tile rectangle and prepares loading around it. With a 240 by 320 map
     * area and the view at 500,500, x = 380 and y = 340, so columns 7 to 12 (shift 30) and rows 6
     * to 13 (shift 40) are visible: 48 tiles.
     */
    private void queueVisibleTiles() {
        int x = offsetX - getWidth() / 2;
        int y = offsetY - mapAreaHeight() / 2;
        Vector visible = new Vector();
        int tx0 = x / tileSize;
        int tx1 = Math.min(mapWidth / tileSize - 1, (x + getWidth()) / tileSize);
        tileShiftX = x % tileSize;

        tilesPerRow = tx1 - tx0 + 1;
        int ty0 = y / tileSize;
        int ty1 = Math.min(mapHeight / tileSize - 1, (y + mapAreaHeight()) / tileSize);
        tileShiftY = y % tileSize;

        Hashtable images = new Hashtable();
        // Walks the visible rectangle plus two tiles on each side, clipped to the map, so tiles
        // just off screen are loaded before they scroll in.
        for (int ty = Math.max(ty0 - 2, 0); ty <= Math.min(ty1 + 2, mapHeight / tileSize - 1); ty++) {
            for (int tx = Math.max(tx0 - 2, 0); tx <= Math.min(tx1 + 2, mapWidth / tileSize - 1); tx++) {
                int idx = ty * (mapWidth / tileSize) + tx;
                Image img = blankTile;

                if (idx >= 0 && idx < tileCount()) {
                    Integer key = new Integer(idx);

                    Object cached = tileImages.get(key);
                    if (cached != null) {
                        img = (Image) cached;
                    } else {
                        // A tile without an image is queued for a store read if its entry is a
                        // store reference, otherwise marked -2 for download; neither happens while
                        // the index is missing or stale.
                        int packed = (tileIndex != null) ? tileIndex[idx] : -1;
                        if (packed >= 0) {
                            if (tileIndex != null && !tilesStale) {
                                // Only the key is used; the type 4 tick reads the image from its
                                // store.
                                pendingTiles.put(key, new byte[0]);
                            }
                        } else if (tileIndex != null && !tilesStale) {
                            // Both -1 and -2 become -2, which fetchTiles collects on its next
                            // tick.
                            tileIndex[idx] = -2;
                        }
                    }
                }

                // Only tiles in the visible rectangle are listed for paint, in the row-major order
                // paint relies on.
                if (ty >= ty0 && ty <= ty1 && tx >= tx0 && tx <= tx1) {
                    visible.addElement(new Integer(idx));
                }

                // Tiles still blank are left out, so tiles that leave the margin drop out of the
                // new table below.
                if (!img.equals(blankTile)) {
                    images.put(new Integer(idx), img);
                }
            }
        }
        // Replacing the table lets images outside the window be garbage collected.
        tileImages = images;
        visibleTiles = new Integer[visible.size()];
        visible.copyInto(visibleTiles);
        repaint();
    }

    private int tileCount() {
        return (mapWidth / tileSize) * (mapHeight / tileSize);
    }

    /**
     * Writes downloaded tile images (data) for the tile numbers in indices to the record stores
     * and records each tile's store and record id in tileIndex. Runs on the type 1 timer thread
     * and stops as soon as loading is cleared.
     */
    private void storeTiles(Vector indices, Vector data) {
        if (tileIndex == null) return;
        // Selects the store status text while writing.
        readingStore = true;
        queueVisibleTiles();
        int i = 0;
        try {
            while (i < data.size()) {
                if (!loading) {
                    return;
                }

                // write into the least recently used store
                int storeNo = 0;
                long oldest = Long.MAX_VALUE;
                // Ties go to the lowest store number, so with all times 0 writing starts in
                // tilestore1.
                for (int k = 0; k < cacheSlots; k++) {
                    if (tileAccessTimes[k] < oldest) {
                        oldest = tileAccessTimes[k];
                        storeNo = k;
                    }
                }

                RecordStore store = null;
                RecordStore meta = null;
                try {
                    // Image and header go to a pair of stores, one record each per tile, and
                    // readers use the meta record id as the record id in the image store, so the
                    // two stores must take their records in the same order.
                    store = RecordStore.openRecordStore("tilestore" + (storeNo + 1), true);
                    synchronized (store) {
                        meta = RecordStore.openRecordStore("tilestoremeta" + (storeNo + 1), true);
                        synchronized (meta) {
                            int start = i;
                            while (i < data.size()) {
                                if (!loading) {
                                    return;
                                }

                                Thread.yield();
                                int idx = ((Integer) indices.elementAt(i)).intValue();
                                byte[] blob = (byte[]) data.elementAt(i);

                                // 16-byte meta record: tile number, map centre X, centre Y and
                                // zoom level, each as 4 big-endian bytes; loadTileIndex decodes
                                // the same layout.
                                byte[] header = new byte[]{
                                        (byte) (0xff & (idx >> 24)),
                                        (byte) (0xff & (idx >> 16)),
                                        (byte) (0xff & (idx >> 8)),
                                        (byte) (0xff & idx),
                                        (byte) (0xff & (centerX >> 24)),
                                        (byte) (0xff & (centerX >> 16)),
                                        (byte) (0xff & (centerX >> 8)),
                                        (byte) (0xff & centerX),
                                        (byte) (0xff & (centerY >> 24)),
                                        (byte) (0xff & (centerY >> 16)),
                                        (byte) (0xff & (centerY >> 8)),
                                        (byte) (0xff & centerY),
                                        (byte) (0xff & (zoomLevel >> 24)),
                                        (byte) (0xff & (zoomLevel >> 16)),
                                        (byte) (0xff & (zoomLevel >> 8)),
                                        (byte) (0xff & zoomLevel)
                                };
                                // Stores are kept below 30000 bytes. If this pass already wrote
                                // here, the store is marked just used and the outer loop moves to
                                // the least recently used other store; without the mark it would
                                // pick this store again.
                                if (store.getSize() + blob.length >= 30000) {
                                    if (i != start) {
                                        markTileAccessed(storeNo);
                                        break;
                                    }
                                    // Deleting and reopening run under storeLock, which the
                                    // readers in loadTileIndex and onTimer also hold. So a
                                    // store is not deleted while it is being enumerated or read
                                    // there.
                                    synchronized (storeLock) {
                                        try {
                                            store.closeRecordStore();
                                        } catch (Exception ex) {
                                        }
                                        try {
                                            meta.closeRecordStore();
                                        } catch (Exception ex) {
                                        }
                                        try {
                                            RecordStore.deleteRecordStore("tilestore" + (storeNo + 1));
                                        } catch (Exception ex) {
                                        }
                                        try {
                                            RecordStore.deleteRecordStore("tilestoremeta" + (storeNo + 1));
                                        } catch (Exception ex) {
                                        }
                                        // Entries that pointed into the emptied store would read
                                        // wrong records, so they revert to -1 (not cached).
                                        for (int m = 0; m < tileIndex.length; m++) {
                                            if (tileIndex[m] != -1 && tileIndex[m] != -2) {
                                                int sref = tileIndex[m] & 0xFFFF;
                                                if (sref == storeNo + 1) {
                                                    tileIndex[m] = -1;
                                                }
                                            }
                                        }
                                        store = RecordStore.openRecordStore("tilestore" + (storeNo + 1), true);
                                        meta = RecordStore.openRecordStore("tilestoremeta" + (storeNo + 1), true);
                                    }
                                }
                                int recid = store.addRecord(blob, 0, blob.length);
                                meta.addRecord(header, 0, header.length);
                                // Store number in the low 16 bits, record id in the high 16: store
                                // 3 and record 7 give 3 + (7 << 16) = 458755, and readers get
                                // 458755 & 0xFFFF = 3 and (458755 >> 16) & 0xFFFF = 7.
                                int packed = ((storeNo + 1) & 0xFF) + (((storeNo + 1) >> 8 & 0xFF) << 8) + ((recid & 0xFF) << 16) + (((recid >> 8) & 0xFF) << 24);
                                if (tileIndex != null) tileIndex[idx] = packed;

                                i++;
                                // A store that has just reached the limit is marked used so the
                                // next call starts on another store.
                                if (i >= data.size() && store.getSize() + blob.length >= 30000) {
                                    markTileAccessed(storeNo);
                                }
                            }
                        }
                    }
                } catch (Exception failWrite) {
                    try {
                        store.closeRecordStore();
                    } catch (Exception ex) {
                    }
                    try {
                        meta.closeRecordStore();
                    } catch (Exception ex) {
                    }
                    try {
                        RecordStore.deleteRecordStore("tilestore" + (storeNo + 1));
                    } catch (Exception ex) {
                    }
                    try {
                        RecordStore.deleteRecordStore("tilestoremeta" + (storeNo + 1));
                    } catch (Exception ex) {
                    }
                    return;
                } finally {
                    try {
                        if (store != null) store.closeRecordStore();
                    } catch (Exception ex) {
                    }
                    try {
                        if (meta != null) meta.closeRecordStore();
                    } catch (Exception ex) {
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            // Repaints with the store status cleared, also after an early return because loading
            // was cleared.
            readingStore = false;
            queueVisibleTiles();
        }
    }

    private void markTileAccessed(int storeNo) {
        tileAccessTimes[storeNo] = System.currentTimeMillis();
    }

    /**
     * Builds the tile index for the current centre and zoom from the meta stores, loading cached
     * bounds first so the map can show before any download. Runs on the type 4 timer thread and
     * returns a partial index when tileLoaderRunning is cleared.
     */
    private int[] loadTileIndex() {
        pendingTiles.clear();
        tileImages.clear();
        queueVisibleTiles();
        // Each new map starts with the view at its middle.
        offsetX = mapWidth / 2;
        offsetY = mapHeight / 2;
        if (!recenterPending) {
            // Snapping gives nearby centres the same key, so cached bounds and tiles can be found
            // again.
            centerX = snapToGrid(pendingCenterX != -1 ? pendingCenterX : origin.getRangeStart());
            centerY = snapToGrid(pendingCenterY != -1 ? pendingCenterY : origin.getRangeEnd());
        }
        recenterPending = false;
        try {
            // Bounds cached by fetchTiles under the concatenated centre and zoom values.
            byte[] bounds = RecordCache.getStore("mapbounds").getBytes("" + centerX + centerY + zoomLevel);
            if (bounds != null && bounds.length == 16) {
                int bx0 = ((bounds[0] & 0xff) << 24) | ((bounds[1] & 0xff) << 16) | ((bounds[2] & 0xff) << 8) | (bounds[3] & 0xff);
                int by0 = ((bounds[4] & 0xff) << 24) | ((bounds[5] & 0xff) << 16) | ((bounds[6] & 0xff) << 8) | (bounds[7] & 0xff);
                int bx1 = ((bounds[8] & 0xff) << 24) | ((bounds[9] & 0xff) << 16) | ((bounds[10] & 0xff) << 8) | (bounds[11] & 0xff);
                int by1 = ((bounds[12] & 0xff) << 24) | ((bounds[13] & 0xff) << 16) | ((bounds[14] & 0xff) << 8) | (bounds[15] & 0xff);
                mapBounds = new int[]{bx0, by0, bx1, by1};
                // Equals mapWidth * 100000 / span for the 1000-pixel map, the same scale
                // fetchTiles computes.
                scaleX = 100000000 / Math.max(1, mapBounds[2] - mapBounds[0]);
                scaleY = 100000000 / Math.max(1, mapBounds[3] - mapBounds[1]);
                mapReady = true;
                // Shifts the view so the pending point lands in the middle of the map area, then
                // consumes it.
                if (pendingCenterX != -1 || pendingCenterY != -1) {
                    int[] pt = toScreen(pendingCenterX, pendingCenterY);
                    offsetX += pt[0] - getWidth() / 2;
                    offsetY += pt[1] - mapAreaHeight() / 2;
                    pendingCenterY = pendingCenterX = -1;
                    queueVisibleTiles();
                }
            }
        } catch (Exception ignored) {
        }
        int[] index = new int[tileCount()];
        for (int i = 0; i < index.length; i++) {
            index[i] = -1;
        }
        Hashtable mapKeys = new Hashtable();
        // Only records with the current centre and zoom enter the index, with the meta record id
        // as the tile's record id.
        for (int s = 0; s < cacheSlots; s++) {
            // Cleared by zoom, recentre or leaving the screen: the partial index is returned and
            // the caller keeps the map stale.
            if (!tileLoaderRunning) {
                return index;
            }
            RecordStore store = null;
            RecordEnumeration enumeration = null;
            try {
                // A meta store that does not exist yet fails to open and is skipped through the
                // catch below.
                store = RecordStore.openRecordStore("tilestoremeta" + (s + 1), false);
                synchronized (store) {
                    synchronized (storeLock) {
                        enumeration = store.enumerateRecords(null, null, false);
                        while (enumeration.hasNextElement()) {
                            int recid = enumeration.nextRecordId();
                            try {
                                byte[] record = store.getRecord(recid);
                                int idx = ((record[0] & 0xff) << 24) | ((record[1] & 0xff) << 16) | ((record[2] & 0xff) << 8) | (record[3] & 0xff);
                                int cx = ((record[4] & 0xff) << 24) | ((record[5] & 0xff) << 16) | ((record[6] & 0xff) << 8) | (record[7] & 0xff);
                                int cy = ((record[8] & 0xff) << 24) | ((record[9] & 0xff) << 16) | ((record[10] & 0xff) << 8) | (record[11] & 0xff);
                                int zl = ((record[12] & 0xff) << 24) | ((record[13] & 0xff) << 16) | ((record[14] & 0xff) << 8) | (record[15] & 0xff);
                                if (centerX == cx && centerY == cy && zoomLevel == zl) {
                                    index[idx] = ((s + 1) & 0xFF) + (((s + 1) >> 8 & 0xFF) << 8) + ((recid & 0xFF) << 16) + (((recid >> 8) & 0xFF) << 24);
                                }
                                // Every centre and zoom seen in any store is kept, so their bounds
                                // stay cached while tiles for them exist.
                                mapKeys.put(cx + "" + cy + zl, "");
                            } catch (Exception ex) {
                                // A record that cannot be read or decoded is deleted from the meta
                                // store.
                                try {
                                    store.deleteRecord(recid);
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            } finally {
                try {
                    if (enumeration != null) {
                        enumeration.destroy();
                    }
                } catch (Exception ignored) {
                }
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                } catch (Exception ignored) {
                }
            }
        }
        try {
            // Bounds cached for maps with no tile records left are removed.
            Enumeration keys = RecordCache.getStore("mapbounds").keys();
            while (keys.hasMoreElements()) {
                String k = (String) keys.nextElement();
                if (!mapKeys.containsKey(k)) RecordCache.getStore("mapbounds").remove(k);
            }
        } catch (Exception ignored) {
        }


        // Clears what the earlier queueVisibleTiles calls queued against the old index before the
        // new one is returned.
        pendingTiles.clear();
        tileImages.clear();
        queueVisibleTiles();
        return index;
    }

    /**
     * Runs on each type 1 tick: collects tiles marked -2, makes sure the map description (bounds
     * and tile URL) is known, downloads the missing tiles in one request, shows them and passes
     * them to storeTiles.
     */
    private void fetchTiles() {

        Vector missing = new Vector();
        // Collects the tiles that queueVisibleTiles marked -2 (to be downloaded). Nothing is
        // collected while the index is missing or stale.
        for (int i = 0; i < ((tileIndex != null && !tilesStale) ? tileIndex.length : 0); i++) {
            if (tileIndex != null && !tilesStale && tileIndex[i] == -2) {
                missing.addElement(new Integer(i));
            }
        }
        if (missing.size() == 0) {
            return;
        }
        Thread.yield();
        // No tile template yet: first request the map description for the current centre, zoom and
        // tile size.
        if (tileUrl == null || tileUrl.length() == 0) {
            mapWidth = 1000;
            mapHeight = 1000;
            tileUrl = "";
            UrlBuilder ub = new UrlBuilder((String) Talnolor.config.get("URL_MAP_SERVER"), (String) Talnolor.config.get("URL_MAP_DOCUMENT"));
            Talnolor.addClientInfo(ub);
            int i = 0;
            // Extra parameters come from consecutive URL_MAP_KEY_n / URL_MAP_VAL_n config entries,
            // starting at 0 and stopping at the first missing key.
            while (Talnolor.config.containsKey("URL_MAP_KEY_" + i)) {
                ub.addParam((String) Talnolor.config.get("URL_MAP_KEY_" + i), (String) Talnolor.config.get("URL_MAP_VAL_" + i));
                i++;
            }
            ub.addParam("REQMapWidth", "1000");
            ub.addParam("REQMapHeight", "1000");
            ub.addParam("REQMapCenterX", "" + centerX);
            ub.addParam("REQMapCenterY", "" + centerY);
            ub.addParam("REQMapTileWidth", "" + tileSize);
            ub.addParam("REQMapTileHeight", "" + tileSize);
            ub.addParam("REQMapScaling", "" + scaleForZoom(zoomLevel));
            String url = ub.buildUrl();

            try {
                // Set before the download so the status line shows the network text.
                fetchingNet = true;
                queueVisibleTiles();
                // A zoom or Back during the repaint request above stops here.
                if (!loading) {
                    return;
                }
                // 30 seconds without progress fires type 2, which cancels the download.
                // onByteReceived restarts this timer every 1000 bytes.
                timeoutTimer = new Timer();
                timeoutTimer.schedule(new DelayedCallTask(this, 2), 30000L);
                byte[] response = Downloader.download(url, this);
                timeoutTimer.cancel();
                fetchingNet = false;
                Hashtable data;
                // The response must parse as key/value properties; anything else shows the
                // not-available error.
                if ((data = TextUtils.parseProperties(response)) == null) {
                    if (isShown())
                        Display.getDisplay(Talnolor.midlet).setCurrent(new TextScreen(Localizer.getText("CAP_ERROR"), Localizer.getText("MAP_ERR_NOT_AVAIL"), previousScreen));
                    return;
                }
                Object val;
                // An Error or error value other than "0" means the server refused the request.
                if (((val = data.get("Error")) != null || (val = data.get("error")) != null) && !val.equals("0")) {
                    if (isShown()) {
                        Display.getDisplay(Talnolor.midlet).setCurrent(new TextScreen(Localizer.getText("CAP_ERROR"), Localizer.getText("MAP_ERR_ERRCODE"), previousScreen));
                    }
                    return;
                }
                int x1;
                int y1;
                int x2;
                int y2;
                try {
                    x1 = Integer.parseInt((String) data.get("X1"));
                    y1 = Integer.parseInt((String) data.get("Y1"));
                    x2 = Integer.parseInt((String) data.get("X2"));
                    y2 = Integer.parseInt((String) data.get("Y2"));
                    tileUrl = (String) data.get("TileUrl");
                    // fails when the response has no tile URL
                    tileUrl.length();
                } catch (Exception ex) {
                    if (isShown()) {
                        Display.getDisplay(Talnolor.midlet).setCurrent(new TextScreen(Localizer.getText("CAP_ERROR"), Localizer.getText("MAP_ERR_INTERPR"), previousScreen));
                    }
                    return;
                }
                // From here the map is usable: bounds and scale are set, and the bounds are cached
                // for loadTileIndex.
                mapBounds = new int[]{x1, y1, x2, y2};
                scaleX = mapWidth * 100000 / Math.max(1, mapBounds[2] - mapBounds[0]);
                scaleY = mapHeight * 100000 / Math.max(1, mapBounds[3] - mapBounds[1]);
                mapReady = true;
                try {
                    RecordCache.getStore("mapbounds").put("" + centerX + centerY + zoomLevel, new byte[]{
                            (byte) (0xff & (x1 >> 24)),
                            (byte) (0xff & (x1 >> 16)),
                            (byte) (0xff & (x1 >> 8)),
                            (byte) (0xff & x1),
                            (byte) (0xff & (y1 >> 24)),
                            (byte) (0xff & (y1 >> 16)),
                            (byte) (0xff & (y1 >> 8)),
                            (byte) (0xff & y1),
                            (byte) (0xff & (x2 >> 24)),
                            (byte) (0xff & (x2 >> 16)),
                            (byte) (0xff & (x2 >> 8)),
                            (byte) (0xff & x2),
                            (byte) (0xff & (y2 >> 24)),
                            (byte) (0xff & (y2 >> 16)),
                            (byte) (0xff & (y2 >> 8)),
                            (byte) (0xff & y2)
                    });
                } catch (Exception ignored) {
                }
                // Moves the view onto the pending point now that it can be converted to screen
                // pixels.
                if (pendingCenterX != -1 || pendingCenterY != -1) {
                    int[] pt = toScreen(pendingCenterX, pendingCenterY);
                    offsetX += pt[0] - getWidth() / 2;
                    offsetY += pt[1] - mapAreaHeight() / 2;
                    pendingCenterY = pendingCenterX = -1;
                    queueVisibleTiles();
                }
            } catch (NetworkException cex) {
                // Resets the downloader after a failed or cancelled connection.
                Downloader.init();
                // fetchingNet already false means the timeout or hideNotify cut the download, so
                // no error is shown.
                if (!fetchingNet) {
                    return;
                }
                if (isShown()) {
                    cex.setDetail(Localizer.getText("MAP_ERR_ERRCODE") + ": " + cex.getDetail());
                    Talnolor.showScreen(cex.createErrorAlert(previousScreen));
                }
                return;
            } catch (Exception ex) {
                if (isShown())
                    Display.getDisplay(Talnolor.midlet).setCurrent(new TextScreen(Localizer.getText("CAP_ERROR"), Localizer.getText("MAP_ERR_UNKNWN"), previousScreen));
                return;
            } finally {
                // A failed download leaves no timeout behind to cancel a later one.
                if (timeoutTimer != null) timeoutTimer.cancel();
            }
        }
        // Flags may have changed during the description request; a changed map, a stop or a
        // missing template ends this tick.
        if (tilesStale || !loading || tileUrl == null || tileUrl.length() == 0) return;
        Vector tiles = new Vector();
        StringBuffer ids = new StringBuffer();
        String url = null;
        try {
            // Tile numbers joined by '|' replace [TILENUMBER] in the template, e.g. tiles 145 and
            // 146 give 145|146.
            for (int i = 0; i < missing.size(); i++) {
                if (i > 0) ids.append('|');
                ids.append(((Integer) missing.elementAt(i)).intValue());
            }
            String template = tileUrl;
            String key = "[TILENUMBER]";
            int start = template.indexOf(key);
            // A template without the placeholder cannot address tiles.
            if (start < 0) {
                if (isShown())
                    Display.getDisplay(Talnolor.midlet).setCurrent(new TextScreen(Localizer.getText("CAP_ERROR"), Localizer.getText("MAP_ERR_INTERPR"), previousScreen));
                return;
            }
            String[] parts = new String[]{template.substring(0, start), ids.toString(), template.substring(start + key.length())};
            StringBuffer sb = new StringBuffer();
            for (int k = 0; k <= parts.length - 1; k++) {
                sb.append(parts[k]);
            }
            url = sb.toString();
            if (tilesStale || !loading || tileUrl == null || tileUrl.length() == 0) return;
            fetchingNet = true;
            queueVisibleTiles();
            timeoutTimer = new Timer();
            timeoutTimer.schedule(new DelayedCallTask(this, 2), 30000L);
            byte[] response = Downloader.download(url, this);
            timeoutTimer.cancel();
            fetchingNet = false;
            // An empty answer clears tileUrl, so the next tick starts again with a new map
            // description.
            if (response == null || response.length == 0) {
                if (isShown()) {
                    Display.getDisplay(Talnolor.midlet).setCurrent(new TextScreen(Localizer.getText("CAP_ERROR"), Localizer.getText("TILE_ERR_NOT_AVAIL"), this));
                }
                tileUrl = "";
                return;
            }
            // several tiles come as a sequence of little-endian length and image data
            int pos = 0;
            for (int i = 0; i < missing.size(); i++) {
                if (tilesStale || !loading || tileUrl == null || tileUrl.length() == 0) return;
                Thread.yield();
                int idx = ((Integer) missing.elementAt(i)).intValue();
                byte[] blob = null;
                // With several tiles each one comes as a 4-byte little-endian length and the image
                // bytes, e.g. 10 02 00 00 announces 16 + 2 * 256 = 528 bytes; a single tile is the
                // whole response.
                if (missing.size() > 1) {
                    // At least 4 bytes must remain for the length.
                    if (pos + 3 >= response.length) {
                        if (isShown()) {
                            Display.getDisplay(Talnolor.midlet).setCurrent(new TextScreen(Localizer.getText("CAP_ERROR"), Localizer.getText("TILE_ERR_LOAD"), this));
                        }
                        tileUrl = "";
                        return;
                    }
                    int len = (response[pos] & 0xFF) + ((response[pos + 1] & 0xFF) << 8) + ((response[pos + 2] & 0xFF) << 16) + ((response[pos + 3] & 0xFF) << 24);
                    pos += 4;
                    // A length of zero or less, or one running past the end, rejects the whole
                    // batch.
                    if (len <= 0 || pos + len > response.length) {
                        if (isShown()) {
                            Display.getDisplay(Talnolor.midlet).setCurrent(new TextScreen(Localizer.getText("CAP_ERROR"), Localizer.getText("TILE_ERR_LOAD"), this));
                        }
                        tileUrl = "";
                        return;
                    }
                    blob = new byte[len];
                    System.arraycopy(response, pos, blob, 0, len);
                    pos += len;
                } else {
                    blob = response;
                }

                if (blob != null) {
                    tiles.addElement(blob);
                }
            }
            // Decodes each tile into tileImages before storing, so it shows without waiting for
            // the store writes; tiles and missing are in the same order.
            for (int i = 0; i < tiles.size(); i++) {
                if (tilesStale || !loading || tileUrl == null || tileUrl.length() == 0) return;
                byte[] blob = (byte[]) tiles.elementAt(i);
                tileImages.put(missing.elementAt(i), Image.createImage(blob, 0, blob.length));
            }
            queueVisibleTiles();
            // Writes the raw image bytes to the stores on this same timer thread, while loading is
            // still set.
            storeTiles(missing, tiles);

        } catch (NetworkException cex) {
            Downloader.init();
            if (!fetchingNet) {
                return;
            }
            if (isShown()) {
                cex.setDetail(Localizer.getText("TILE_ERR_LOAD") + ": " + cex.getDetail());
                Talnolor.showScreen(cex.createErrorAlert(this));
            }
            tileUrl = "";
        } catch (OutOfMemoryError err) {
            if (isShown())
                Display.getDisplay(Talnolor.midlet).setCurrent(new TextScreen(Localizer.getText("CAP_ERROR"), Localizer.getText("ERR_HC_NOMEMORY"), previousScreen));
            tileUrl = "";
        } catch (Exception ex) {
            if (isShown())
                Display.getDisplay(Talnolor.midlet).setCurrent(new TextScreen(Localizer.getText("CAP_ERROR"), Localizer.getText("TILE_ERR_UNKNWN"), previousScreen));
            tileUrl = "";
        } finally {
            if (timeoutTimer != null) timeoutTimer.cancel();
        }
    }

    /**
     * Scaling sent to the server as REQMapScaling; formatScale treats it as metres across the map
     * width. Levels outside 0 to 4 get the level-3 value.
     */
    private static int scaleForZoom(int zoom) {
        switch (zoom) {
            case 0:
                return 40000;
            case 1:
                return 16000;
            case 2:
                return 5300;
            case 3:
                return 2600;
            case 4:
                return 1300;
            default:
                return 2600;
        }
    }

    /**
     * Returns indexes into stationList.results of stations inside mapBounds whose screen point is
     * within (30 + scrollStep) / 2 = 25 pixels of the map-area centre on both axes; on a
     * 240-pixel-wide screen x must lie from 95 to 145. Empty without bounds or list.
     */
    private Vector collectVisibleStations() {
        Vector list = new Vector();
        if (mapBounds == null) {
            return list;
        }
        if (stationList != null && stationList.results != null) {
            for (int i = 0; i < stationList.results.size(); i++) {
                list.addElement(new Integer(i));
            }
        }
        LocationFilter loc = null;
        int i = 0;
        // Entries are removed in place, so i advances only when an entry stays.
        while (i < list.size()) {
            loc = (LocationFilter) stationList.results.elementAt(((Integer) list.elementAt(i)));
            if (loc.getRangeStart() < mapBounds[0] || loc.getRangeStart() > mapBounds[2] || loc.getRangeEnd() < mapBounds[1] || loc.getRangeEnd() > mapBounds[3]) {
                list.removeElementAt(i);
                continue;
            }
            int pt[] = toScreen(loc.getRangeStart(), loc.getRangeEnd());
            int margin = 30 + scrollStep;
            if (pt[0] < (getWidth() - margin) / 2 || pt[0] > (getWidth() + margin) / 2 || pt[1] < (mapAreaHeight() - margin) / 2 || pt[1] > (mapAreaHeight() + margin) / 2) {
                list.removeElementAt(i);
                continue;
            }
            i++;
        }
        return list;
    }

    /**
     * Sets the journey and the list it came from, offers the view commands when there is a list,
     * and looks up the target station by name.
     */
    public final void setRoute(Connection2 con, int direction, JourneyDetailScreen listing, boolean fullRoute) {
        route = con;
        routeIndex = direction;
        routeView = listing;
        if (routeView != null) {
            addCommand(cmdMapText);
            // A full route opens in mode 0 with the list entry focused; otherwise the map-only
            // mode set by the constructor remains.
            if (fullRoute) {
                viewMode = 0;
                addCommand(cmdMapMap);
            } else addCommand(cmdMapTextMap);
            addCommand(cmdOk);
            addCommand(cmdMapMapFocus);
            addCommand(cmdMapTextFocus);

        }
        String name = "";

        if (routeIndex == 0) name = con.getSubtitle(direction);
        else name = con.getTitle(direction);
        target = StationListScreen.findStation(name);

    }

    public final void setStations(ResultScreen results, LocationFilter target, ResultHandler handler, int radius) {
        viewMode = 1;
        stationList = results;
        this.target = target;
        this.resultHandler = handler;
        this.stationRadius = radius;
        addCommand(cmdOk);
        addCommand(cmdVerifyPoi);

        viewMode = 1;
        addCommand(cmdMapText);
        addCommand(cmdMapTextMap);
        // Moves to the target at once if it is on the current map, otherwise requests a new map
        // around it.
        centerOnTarget();
        queueVisibleTiles();
    }

    /**
     * Height left for the map once the selected list entry is drawn below it: route entries in
     * modes 0 and 1, station entries only in mode 0.
     */
    private int mapAreaHeight() {
        int height = 0;
        if (routeView != null && (viewMode == 0 || viewMode == 1)) {
            height = getHeight() - routeView.getSelectedItem().getPreferredHeight();
        } else if (stationList != null && viewMode == 0) {
            height = this.getHeight() - stationList.getSelectedItem().getPreferredHeight();
        } else {
            height = getHeight();
        }
        return height;
    }

    /**
     * Draws the tiles, the touch Back mark, the overlays, the GPS status and crosshair, then the
     * selected list entry and the focus frame.
     */
    public final void paint(Graphics g) {
        g.setGrayScale(0xFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (visibleTiles == null) {
            return;
        }
        for (int i = 0; i < visibleTiles.length; i++) {
            Image img = null;
            try {
                // With no index or a stale one each tile is drawn blank, so images from an earlier
                // map do not show.
                if (tileIndex == null || tilesStale) {
                    img = null;
                } else {
                    img = (Image) tileImages.get(visibleTiles[i]);
                }
            } catch (Exception ignored) {
                img = null;
            }
            if (img == null) {
                img = blankTile;
            }
            int tx = i % tilesPerRow;
            int ty = i / tilesPerRow;
            g.drawImage(img, tx * tileSize - tileShiftX, ty * tileSize - tileShiftY, Graphics.TOP | Graphics.LEFT);
        }
        // Touch screens get a mark in the top-right square of side height / 10; onRelease treats a
        // tap there as Back.
        if (hasPointerEvents()) {
            g.setColor(0x000000);
            int d = getHeight() / 10;
            g.drawLine(getWidth() - d / 5, d / 5, getWidth() - 3 * d / 5, d / 5);
            g.drawLine(getWidth() - d / 5, d / 5, getWidth() - d / 5, 3 * d / 5);
            g.drawLine(getWidth() - d / 5, 3 * d / 5, getWidth() - 3 * d / 5, 3 * d / 5);
            g.drawLine(getWidth() - 3 * d / 5, 3 * d / 5, getWidth() - (2 * d) / 5, (2 * d) / 5);
            g.drawLine(getWidth() - 3 * d / 5, 3 * d / 5, getWidth() - (2 * d) / 5, (4 * d) / 5);
        }
        paintOverlays(g);

        if (gpsFix != null && mapBounds != null && mapBounds.length == 4) {
            Font f = Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_PLAIN, Font.SIZE_SMALL);
            g.setFont(f);
            String txt = gpsFix.getStatusText();
            // Text is drawn twice, white one pixel down and right and black on top, so it reads on
            // any tile; the other labels use the same pattern.
            g.setColor(0xffffff);
            g.drawString(txt, 1, 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(0x000000);
            g.drawString(txt, 0, 0, Graphics.TOP | Graphics.LEFT);
            // A fix of 0,0 counts as no position, so no crosshair is drawn.
            if (gpsFix.getLatitude() != 0 || gpsFix.getLongitude() != 0) {
                int[] pt = toScreen(gpsFix.getLongitude(), gpsFix.getLatitude());
                g.drawLine(pt[0], 0, pt[0], mapAreaHeight());
                g.drawLine(0, pt[1], getWidth(), pt[1]);
            }
        }

        if ((viewMode == 1 || viewMode == 0)) {
            FormItem item = null;
            if (routeView != null) {
                item = routeView.getSelectedItem();
                int col = item.getBackgroundColor();
                item.setBackgroundColor(0xffffff);
                // The entry is painted at the bottom on white, and its colour is restored
                // afterwards because the item belongs to the list screen.
                item.paint(g, routeView.getHScroll(), getHeight() - item.getPreferredHeight(), getWidth() - routeView.getHScroll(), item.getPreferredHeight());

                item.setBackgroundColor(col);

            } else if (stationList != null) {
                item = stationList.getSelectedItem();
                int col = item.getBackgroundColor();
                item.setBackgroundColor(0xffffff);
                if (viewMode == 0) {
                    item.paint(g, stationList.getHScroll(), getHeight() - item.getPreferredHeight(), getWidth() - stationList.getHScroll(), item.getPreferredHeight());
                    item.setBackgroundColor(col);
                } else {
                    item.setBackgroundColor(col);
                    item = null;
                }
            }

            // The red frame shows where key input goes: around the map in mode 1, around the list
            // entry in mode 0; it is drawn for routes only.
            if (item != null && stationList == null) {
                g.setColor(0xff, 0x0, 0x0);
                if (viewMode == 1) g.drawRect(0, 0, getWidth() - 1, getHeight() - item.getPreferredHeight() - 1);
                else
                    g.drawRect(0, getHeight() - item.getPreferredHeight(), getWidth() - 1, item.getPreferredHeight() - 1);
            }
        }
        super.paint(g);
    }

    /**
     * Maps a location to its icon key: type 1 is STATION, type 2 ADDRESS, anything else the extra
     * field, or POI when that is empty.
     */
    private static String stationType(LocationFilter loc) {
        int index = loc.getTypeIndex();
        String type = "";
        if (index == 1) {
            type = "STATION";
        } else if (index == 2) {
            type = "ADDRESS";
        } else {
            String p = loc.getExtra();
            if (p != null && !p.equals("")) {
                type = p;
            } else {
                type = "POI";
            }
        }
        return type;
    }

    /**
     * Paints route, icons, track, status text, station frame and labels, attribution, download
     * counter and scale bar, in that order, so later items cover earlier ones.
     */
    private void paintOverlays(Graphics g) {
        paintRoute(g);
        Font f = Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(f);
        if (mapReady) {
            if (stationList != null) {
                Vector sl = stationList.results;
                for (int i = 0; sl != null && i < sl.size(); i++) {
                    paintIcon(g, ((LocationFilter) sl.elementAt(i)).getRangeStart(), ((LocationFilter) sl.elementAt(i)).getRangeEnd(), stationType((LocationFilter) sl.elementAt(i)));
                }
                g.setColor(0x000000);
                // The crosshair marks the target, with a line from it to the origin.
                int[] pt = toScreen(target.getRangeStart(), target.getRangeEnd());
                int[] org = toScreen(origin.getRangeStart(), origin.getRangeEnd());
                if (pt != null) {
                    g.drawLine(pt[0] - 10, pt[1], pt[0] + 10, pt[1]);
                    g.drawLine(pt[0], pt[1] - 10, pt[0], pt[1] + 10);
                    if (org != null) g.drawLine(pt[0], pt[1], org[0], org[1]);
                }
            } else paintIcon(g, origin.getRangeStart(), origin.getRangeEnd(), stationType(origin));
        }

        paintTrack(g);

        // The status line shows the network first, then the record stores, then a generic wait
        // message. The generic message stays for at least 2 seconds from first being painted, see
        // onTimer.
        if (loading || tileLoaderRunning || momentStart > 0) {
            String txt = "";
            // Network status wins over store status, which wins over the generic wait text.
            if (fetchingNet) txt = Localizer.getText("CR_INTERNET");
            else if (readingStore) txt = Localizer.getText("CR_RMS");
            else if (tileLoaderRunning || momentStart > 0) {
                txt = Localizer.getText("AW_MOMENT");
                if (momentStart <= 0) momentStart = System.currentTimeMillis();
            }
            g.setColor(0xffffff);
            g.drawString(txt, 1, f.getHeight() + 2, Graphics.TOP | Graphics.LEFT);
            g.setColor(0x000000);
            g.drawString(txt, 0, f.getHeight() + 1, Graphics.TOP | Graphics.LEFT);
        }

        // Station frame mode: circles the stations under the frame and labels the first one.
        if (stationList != null && mapReady && (viewMode == 2 || viewMode == 1)) {
            Vector idx = null;
            LocationFilter loc = null;
            g.setColor(0xff0000);
            idx = collectVisibleStations();
            loc = null;
            for (int i = 0; i < idx.size(); i++) {
                loc = (LocationFilter) stationList.results.elementAt(((Integer) idx.elementAt(i)).intValue());
                // The first station under the frame becomes the list selection and the target, so
                // cmdVerifyPoi and the text mode follow the frame.
                if (i == 0) {
                    stationList.select(((Integer) idx.elementAt(i)).intValue());
                    target = loc;
                }
                int[] pt = toScreen(loc.getRangeStart(), loc.getRangeEnd());
                g.drawArc(pt[0] - 10, pt[1] - 10, 20, 20, 0, 360);
            }
            g.setColor(0x0000ff);
            // Blue 30-pixel square at the map-area centre, drawn as eight strokes with a 10-pixel
            // gap in the middle of each side.
            g.drawLine((getWidth() - 30) / 2, (mapAreaHeight() - 30) / 2, (getWidth() - 30) / 2 + 10, (mapAreaHeight() - 30) / 2);
            g.drawLine((getWidth() - 30) / 2 + 10 + 10, (mapAreaHeight() - 30) / 2, (getWidth() - 30) / 2 + 10 + 10 + 10, (mapAreaHeight() - 30) / 2);
            g.drawLine((getWidth() - 30) / 2 + 10 + 10 + 10, (mapAreaHeight() - 30) / 2, (getWidth() - 30) / 2 + 10 + 10 + 10, (mapAreaHeight() - 30) / 2 + 10);
            g.drawLine((getWidth() - 30) / 2 + 10 + 10 + 10, (mapAreaHeight() - 30) / 2 + 10 + 10, (getWidth() - 30) / 2 + 10 + 10 + 10, (mapAreaHeight() - 30) / 2 + 10 + 10 + 10);
            g.drawLine((getWidth() - 30) / 2 + 10 + 10 + 10, (mapAreaHeight() - 30) / 2 + 10 + 10 + 10, (getWidth() - 30) / 2 + 10 + 10, (mapAreaHeight() - 30) / 2 + 10 + 10 + 10);
            g.drawLine((getWidth() - 30) / 2 + 10, (mapAreaHeight() - 30) / 2 + 10 + 10 + 10, (getWidth() - 30) / 2, (mapAreaHeight() - 30) / 2 + 10 + 10 + 10);
            g.drawLine((getWidth() - 30) / 2, (mapAreaHeight() - 30) / 2 + 10 + 10 + 10, (getWidth() - 30) / 2, (mapAreaHeight() - 30) / 2 + 10 + 10);
            g.drawLine((getWidth() - 30) / 2, (mapAreaHeight() - 30) / 2 + 10, (getWidth() - 30) / 2, (mapAreaHeight() - 30) / 2);
            if (idx.size() > 0) {
                loc = (LocationFilter) stationList.results.elementAt((Integer) idx.elementAt(0));
                int[] pt = toScreen(loc.getRangeStart(), loc.getRangeEnd());
                g.setColor(0xffffff);
                // The label is centred under the point unless the space to the nearer screen edge
                // is too small: at x = 20 the room is 40 pixels, so a 60-pixel label starts at x =
                // 0 instead.
                int width = 2 * Math.min(pt[0], getWidth() - pt[0]);
                int textWidth = f.stringWidth(loc.getLabel());
                int textOffset = (width < textWidth) ? 0 : pt[0] - textWidth / 2;
                g.drawString(loc.getLabel(), textOffset + 1, pt[1] + 10 + 1, Graphics.TOP | Graphics.LEFT);
                g.setColor(0x000000);
                g.drawString(loc.getLabel(), textOffset, pt[1] + 10, Graphics.TOP | Graphics.LEFT);
                // The distance line uses the rank value in metres and moves to x = 0 whenever the
                // name did.
                String dist = loc.getRank() + "m";
                int distWidth = 2 * Math.min(pt[0], getWidth() - pt[0]);
                int distTextWidth = f.stringWidth(dist);
                int distOffset = (textOffset == 0 || distWidth < distTextWidth) ? 0 : pt[0] - distTextWidth / 2;
                g.setColor(0xffffff);
                g.drawString(dist, distOffset + 1, pt[1] + 10 + 2 + f.getHeight(), Graphics.TOP | Graphics.LEFT);
                g.setColor(0x000000);
                g.drawString(dist, distOffset, pt[1] + 10 + f.getHeight() + 1, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Fixed attribution text in a box at the lower left of the map area.
        String txt = "PTV,TELEATLAS";
        int width = f.stringWidth(txt);
        g.setColor(0xffffff);
        g.fillRect(0, mapAreaHeight() - f.getHeight() - 6, width + 4, f.getHeight() + 5);
        g.setColor(0x000000);
        g.drawRect(0, mapAreaHeight() - f.getHeight() - 6, width + 4, f.getHeight() + 5);
        g.drawString(txt, 2, mapAreaHeight() - f.getHeight() - 3, Graphics.TOP | Graphics.LEFT);
        // Downloaded kilobytes at the lower right, above the scale bar.
        txt = bytesDownloaded / 1024 + " KByte";
        width = f.stringWidth(txt);
        g.setColor(0xffffff);
        g.drawString(txt, getWidth() - width, mapAreaHeight() - 2 * f.getHeight() - 7, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x000000);
        g.drawString(txt, getWidth() - width - 1, mapAreaHeight() - 2 * f.getHeight() - 8, Graphics.TOP | Graphics.LEFT);
        // The scale bar is a fifth of the narrower of map and screen: 48 pixels on a 240-pixel
        // screen, which at level 3 is 48 * 2600 / 1000 = 124, labelled 100m (3).
        int barWidth = Math.min(mapWidth, getWidth()) / 5;
        txt = formatScale(zoomLevel, barWidth) + " (" + (zoomLevel + 1) + ")";
        int labelWidth = f.stringWidth(txt);
        g.setColor(0xffffff);
        g.fillRect(getWidth() - labelWidth - barWidth - 8, mapAreaHeight() - f.getHeight() - 6, labelWidth + barWidth + 7, f.getHeight() + 5);
        g.setColor(0x000000);
        g.drawRect(getWidth() - labelWidth - barWidth - 8, mapAreaHeight() - f.getHeight() - 6, labelWidth + barWidth + 7, f.getHeight() + 5);
        g.drawLine(getWidth() - labelWidth - barWidth - 5, mapAreaHeight() - f.getHeight() / 2 - 3, getWidth() - labelWidth - 5, mapAreaHeight() - f.getHeight() / 2 - 3);
        g.drawLine(getWidth() - labelWidth - barWidth - 5, mapAreaHeight() - f.getHeight() / 2 - 5, getWidth() - labelWidth - barWidth - 5, mapAreaHeight() - f.getHeight() / 2 - 1);
        g.drawLine(getWidth() - labelWidth - 5, mapAreaHeight() - f.getHeight() / 2 - 5, getWidth() - labelWidth - 5, mapAreaHeight() - f.getHeight() / 2 - 1);
        g.drawString(txt, getWidth() - labelWidth - 2, mapAreaHeight() - f.getHeight() - 3, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the route as lines between its points, thicker for the part that belongs to the
     * selected list entry, then the target or end icon.
     */
    private void paintRoute(Graphics g) {
        if (route == null || !mapReady) {
            return;
        }
        g.setColor(0x0, 0x0, 0xa0);
        int[] p1 = null;
        int[] p2 = null;
        int[] pt1 = null;
        int[] pt2 = null;
        int first = 0;
        int last = 0;
        // In the list modes only the part for the selected entry is highlighted; in map-only mode
        // the whole route is.
        if (viewMode == 0 || viewMode == 1) {
            if (route.getPointCount(routeIndex) > 0 && routeView != null) {
                first = route.getFirstSegment(routeIndex, routeView.getSelectedIndex());
                last = route.getLastSegment(routeIndex, routeView.getSelectedIndex());
            } else {
                first = 0;
                last = 1;
            }
        } else {
            if (route.getPointCount(routeIndex) > 0) {
                first = 0;
                last = route.getPointCount(routeIndex) - 1;
            } else {
                first = 0;
                last = 1;
            }
        }

        // A route without intermediate points is drawn as one segment from start to end
        // coordinates.
        int segments = route.getPointCount(routeIndex) > 0 ? route.getPointCount(routeIndex) - 1 : 1;
        for (int i = 0; i < segments; i++) {
            if (route.getPointCount(routeIndex) > 0) {
                p1 = route.getPoint(routeIndex, i);
                p2 = route.getPoint(routeIndex, i + 1);
            } else {
                p1 = route.getStartCoords(routeIndex);
                p2 = route.getEndCoords(routeIndex);
            }
            pt1 = toScreen(p1[0], p1[1]);
            pt2 = toScreen(p2[0], p2[1]);
            if (pt1 == null || pt2 == null) {
                return;
            }
            g.drawLine(pt1[0], pt1[1], pt2[0], pt2[1]);
            // Highlighted segments are thickened by three copies shifted by one pixel.
            if (i >= first && i < last) {
                g.drawLine(pt1[0] + 1, pt1[1], pt2[0] + 1, pt2[1]);
                g.drawLine(pt1[0], pt1[1] + 1, pt2[0], pt2[1] + 1);
                g.drawLine(pt1[0] + 1, pt1[1] + 1, pt2[0] + 1, pt2[1] + 1);
            }
        }
        // Links the route's start and end coordinates to its first and last intermediate points,
        // highlighted when the selection reaches that end.
        if (route.getPointCount(routeIndex) > 0) {
            p1 = route.getStartCoords(routeIndex);
            p2 = route.getPoint(routeIndex, 0);
            pt1 = toScreen(p1[0], p1[1]);
            pt2 = toScreen(p2[0], p2[1]);
            g.drawLine(pt1[0], pt1[1], pt2[0], pt2[1]);
            if (first == 0) {
                g.drawLine(pt1[0] + 1, pt1[1], pt2[0] + 1, pt2[1]);
                g.drawLine(pt1[0], pt1[1] + 1, pt2[0], pt2[1] + 1);
                g.drawLine(pt1[0] + 1, pt1[1] + 1, pt2[0] + 1, pt2[1] + 1);
            }
            p1 = route.getEndCoords(routeIndex);
            p2 = route.getPoint(routeIndex, route.getPointCount(routeIndex) - 1);
            pt1 = toScreen(p1[0], p1[1]);
            pt2 = toScreen(p2[0], p2[1]);
            g.drawLine(pt1[0], pt1[1], pt2[0], pt2[1]);
            if (last == route.getPointCount(routeIndex) - 1) {
                g.drawLine(pt1[0] + 1, pt1[1], pt2[0] + 1, pt2[1]);
                g.drawLine(pt1[0], pt1[1] + 1, pt2[0], pt2[1] + 1);
                g.drawLine(pt1[0] + 1, pt1[1] + 1, pt2[0] + 1, pt2[1] + 1);
            }
        }

        // Without a known target the icon goes on the end point for direction 0, otherwise on the
        // start point.
        if (target != null) {
            paintIcon(g, target.getRangeStart(), target.getRangeEnd(), stationType(target));
        } else {
            int[] pt = null;
            if (routeIndex == 0) {
                pt = route.getEndCoords(routeIndex);
            } else pt = route.getStartCoords(routeIndex);
            paintIcon(g, pt[0], pt[1], "STATION");
        }
    }

    /**
     * Draws the pin symbol for the type centred on the map point, logging and falling back to the
     * UNKNOWN entry when the type has no icon number.
     */
    private void paintIcon(Graphics g, int x, int y, String type) {
        if (origin == null || !mapReady) {
            return;
        }
        if (iconMap == null) iconMap = Localizer.loadPropertiesTable("map");
        Object tmp = iconMap.get(type);
        if (tmp == null || !(tmp instanceof String)) {
            System.out.println("Missing Icon:" + type);
            tmp = iconMap.get("UNKNOWN");
        }
        int[] pt = null;
        if ((pt = toScreen(x, y)) == null) return;
        SymbolImage pin = new SymbolImage(pinImage, Integer.parseInt((String) tmp));
        pin.draw(g, pt[0], pt[1], Graphics.VCENTER | Graphics.HCENTER);
    }

    public final void onKeyPress(int key) {
        // FIRE focuses the map or the list, or, with a station list,
        // confirms the stations in the frame.
        if (ItemListScreen.getGameAction(this, key) == Canvas.FIRE) {
            //OK
            if (routeView != null) {
                // With a route FIRE flips focus between map (mode 1) and list entry (mode 0);
                // commandAction ignores a focus command that does not match the current mode.
                commandAction((viewMode == 1) ? cmdMapTextFocus : cmdMapMapFocus, this);
            } else if (stationList != null) {
                commandAction(cmdVerifyPoi, this);
            }
        } else if (key == Canvas.KEY_STAR) {
            commandAction(cmdBack, this);
        } else if (viewMode == 0 && routeView != null && mapReady) {
            // In mode 0 arrows move the route list selection, and the repaint shows the newly
            // highlighted segment.
            if (ItemListScreen.getGameAction(this, key) == RIGHT || ItemListScreen.getGameAction(this, key) == LEFT || ItemListScreen.getGameAction(this, key) == DOWN || ItemListScreen.getGameAction(this, key) == UP) {
                routeView.onKeyPress(key);
                queueVisibleTiles();
            }
        } else if (viewMode == 0 && stationList != null && mapReady) {
            if (ItemListScreen.getGameAction(this, key) == RIGHT || ItemListScreen.getGameAction(this, key) == LEFT || ItemListScreen.getGameAction(this, key) == DOWN || ItemListScreen.getGameAction(this, key) == UP) {
                int lastoption = stationList.getSelectedIndex();
                stationList.onKeyPress(key);
                int option = stationList.getSelectedIndex();
                if (option != -1) {
                    target = (LocationFilter) stationList.results.elementAt(option);
                }
                // A changed selection restarts a 2-second timer (type 3) that recentres on it, so
                // fast scrolling through the list does not reload the map for each entry.
                if (lastoption != option && option != -1) {
                    if (holdTimer != null) holdTimer.cancel();
                    holdTimer = new Timer();
                    holdTimer.schedule(new DelayedCallTask(this, 3), 2000L);
                }
                queueVisibleTiles();
            }
        } else {
            // In every other case the arrows scroll the map.
            moveMap(key);
        }
    }

    /**
     * Handles all commands, including the zoom commands and the FIRE and Back actions raised by
     * the key and pointer handlers.
     */
    public final void commandAction(Command cmd, Displayable disp) {
        boolean triggerGps = false;
        if (cmd == cmdBack) {
            // Leaving the screen clears both loop flags so downloads, store writes and index
            // builds stop at their next check.
            loading = false;
            tileLoaderRunning = false;
            Display.getDisplay(Talnolor.midlet).setCurrent(previousScreen);
        } else if (cmd == cmdOk) {
            //OK
            this.onKeyPress(getKeyCode(Canvas.FIRE));
        } else if (cmd.equals(cmdMain)) {
            loading = false;
            tileLoaderRunning = false;
            Display.getDisplay(Talnolor.midlet).setCurrent(new MainMenu());
        } else if (cmd == cmdGps) {
            // Without a GPS mode the lookup screen is opened; otherwise the source is fetched and
            // tracking starts through handleCommand.
            if (GpsLookupTask.getGpsMode() == 0) {
                loading = false;
                tileLoaderRunning = false;
                Display.getDisplay(Talnolor.midlet).setCurrent(new GpsLookupTask(this, null, 0, false));
            } else {
                gpsFix = LocationProvider2.getInstance(GpsLookupTask.getGpsMode());
                triggerGps = true;
                removeCommand(cmdGps);
            }
            queueVisibleTiles();
        } else if (cmd == cmdMapTextMap) {
            // For stations this shows the list entry with the map and centres on the target; for
            // routes it returns to map focus with the entry strip.
            if (stationList != null) {
                viewMode = 0;
                removeCommand(cmdMapTextMap);
                addCommand(cmdMapMap);
                centerOnTarget();
            } else {
                viewMode = 1;
                removeCommand(cmdMapTextMap);
                addCommand(cmdMapMap);
                addCommand(cmdMapText);
            }
            queueVisibleTiles();
        } else if (cmd.equals(cmdMapText)) {
            if (routeView != null) {
                loading = false;
                tileLoaderRunning = false;
                Display.getDisplay(Talnolor.midlet).setCurrent(routeView);
            } else if (stationList != null) {
                loading = false;
                tileLoaderRunning = false;
                Display.getDisplay(Talnolor.midlet).setCurrent(stationList);
            }
        } else if (cmd.equals(cmdMapMap)) {
            if (stationList != null) {
                viewMode = 1;
                removeCommand(cmdMapMap);
                addCommand(cmdMapTextMap);
            } else {
                viewMode = 2;
                removeCommand(cmdMapMap);
                addCommand(cmdMapTextMap);
                addCommand(cmdMapText);
            }
            queueVisibleTiles();
        } else if (cmd.equals(cmdMapMapFocus) && viewMode == 0) {
            viewMode = 1;
            queueVisibleTiles();
        } else if (cmd.equals(cmdMapTextFocus) && viewMode == 1) {
            viewMode = 0;
            queueVisibleTiles();
        } else if (cmd.equals(cmdVerifyPoi) && stationList != null && mapReady) {
            // Builds the list handed on: the stations under the frame in mode 1, the focused
            // target in mode 0.
            if (stationList == null || stationList.results == null) return;
            if (resultHandler == null) return;
            Vector pois = null;

            if (viewMode == 1) {
                //map
                pois = collectVisibleStations();
                // An empty frame yields one location, of type 3, at the map centre, titled with
                // the current date and time.
                if (pois.size() == 0) {
                    // no station in the target frame: use the map center as location
                    int[] pt = toMapPoint(getWidth() / 2, mapAreaHeight() / 2);
                    CalendarTime ct = new CalendarTime();
                    String title = Localizer.getText("ORTUNG") + " " + Localizer.formatDate(ct) + " " + Localizer.formatClock(ct);
                    LocationFilter loc = new LocationFilter(title, "A=16@O=" + title + "@X=" + pt[0] + "@Y=" + pt[1]);
                    loc.setRangeStart(pt[0]);
                    loc.setRangeEnd(pt[1]);
                    loc.setTypeIndex(3);
                    pois.addElement(loc);
                } else {
                    for (int i = 0; i < pois.size(); i++) {
                        // Replaces each index with the LocationFilter it points to.
                        pois.setElementAt(((LocationFilter) stationList.results.elementAt(((Integer) pois.elementAt(i)).intValue())), i);
                    }
                }

            } else if (viewMode == 0) {
                //text
                pois = new Vector();
                if (target != null) {
                    pois.addElement(target);
                }
            }
            ResultScreen list = new ResultScreen(origin, resultHandler, stationRadius, this);
            list.results = pois;
            loading = false;
            tileLoaderRunning = false;
            Display.getDisplay(Talnolor.midlet).setCurrent(list);

        } else {
            //zoom
            for (int i = 0; i < zoomCommands.length; i++) {
                if (cmd == zoomCommands[i] && zoomLevel != i) {
                    // Keeps the current centre as the pending point, unless one is already
                    // pending, so the new zoom level opens at the same place.
                    if (mapBounds != null && (pendingCenterX == -1 && pendingCenterY == -1)) {
                        int[] pt = toMapPoint(getWidth() / 2, mapAreaHeight() / 2);
                        pendingCenterX = pt[0];
                        pendingCenterY = pt[1];
                    }
                    zoomLevel = i;
                    // Forces a new map description, a rebuilt index and a stop of the running
                    // loops; the next ticks load the new level.
                    tileUrl = "";
                    tilesStale = true;
                    loading = false;
                    tileLoaderRunning = false;
                    queueVisibleTiles();
                }
            }
        }
        // Each command also passes through handleCommand, which acts only on the track commands or
        // when a GPS source was just chosen.
        handleCommand(cmd, triggerGps);
    }

    /**
     * Held arrows keep moving the list selection or scrolling; unlike onKeyPress this only
     * repaints and starts no hold timer.
     */
    protected final void onKeyRepeat(int key) {
        if (viewMode == 0 && routeView != null) {
            if (ItemListScreen.getGameAction(this, key) == RIGHT || ItemListScreen.getGameAction(this, key) == LEFT || ItemListScreen.getGameAction(this, key) == DOWN || ItemListScreen.getGameAction(this, key) == UP) {
                routeView.onKeyRepeat(key);
                repaint();
            }
        } else if (viewMode == 0 && stationList != null) {
            if (ItemListScreen.getGameAction(this, key) == RIGHT || ItemListScreen.getGameAction(this, key) == LEFT || ItemListScreen.getGameAction(this, key) == DOWN || ItemListScreen.getGameAction(this, key) == UP) {
                stationList.onKeyPress(key);
                int option = stationList.getSelectedIndex();
                if (option != -1) {
                    target = (LocationFilter) stationList.results.elementAt(option);
                }
                repaint();
            }
        } else {
            moveMap(key);
        }

    }

    /**
     * Scrolls by scrollStep within the map. Near an edge the first press clamps to the edge and
     * the next press, made while sitting on it, loads a new map: with a 320 map area and offsetY
     * 180, UP sets 160, then UP again recentres.
     */
    private void moveMap(int key) {
        boolean recenter = false;
        switch (ItemListScreen.getGameAction(this, key)) {
            case Canvas.UP:
                if (offsetY - mapAreaHeight() / 2 - scrollStep > 0) {
                    offsetY -= scrollStep;
                } else if (offsetY == mapAreaHeight() / 2 && mapBounds != null) {
                    recenter = true;
                } else {
                    offsetY = mapAreaHeight() / 2;
                }
                break;
            case Canvas.DOWN:
                if (offsetY + mapAreaHeight() / 2 + scrollStep < mapHeight) {
                    offsetY += scrollStep;
                } else if (offsetY == mapHeight - mapAreaHeight() / 2 && mapBounds != null) {
                    recenter = true;
                } else {
                    offsetY = mapHeight - mapAreaHeight() / 2;
                }
                break;
            case Canvas.LEFT:
                if (offsetX - getWidth() / 2 - scrollStep > 0) {
                    offsetX -= scrollStep;
                } else if (offsetX == getWidth() / 2 && mapBounds != null) {
                    recenter = true;
                } else {
                    offsetX = getWidth() / 2;
                }
                break;
            case Canvas.RIGHT:
                if (offsetX + getWidth() / 2 + scrollStep < mapWidth) {
                    offsetX += scrollStep;
                } else if (offsetX == mapWidth - getWidth() / 2 && mapBounds != null) {
                    recenter = true;
                } else {
                    offsetX = mapWidth - getWidth() / 2;
                }
                break;
        }
        if (recenter) {
            // reached the edge of the loaded map: load a new one around the current center
            int[] pt = toMapPoint(getWidth() / 2, mapAreaHeight() / 2);
            // The exact point is kept as the new centre (recenterPending skips snapping) and as
            // the pending point, so the view is moved onto it once the new bounds arrive.
            pendingCenterX = centerX = pt[0];
            pendingCenterY = centerY = pt[1];
            recenterPending = true;
            tileUrl = "";
            tilesStale = true;
            tileLoaderRunning = false;
            loading = false;
        } else {
            queueVisibleTiles();
        }
    }

    /**
     * Converts map coordinates to screen pixels: with x1 = 0, scaleX 5000, offsetX 500 and a
     * 240-pixel screen, x = 4000 gives 200 - 500 + 120 = -180, left of the screen. Returns null
     * without bounds.
     */
    private int[] toScreen(int x, int y) {
        if (mapBounds == null || mapBounds.length != 4) {
            return null;
        }
        x -= mapBounds[0];
        y -= mapBounds[1];
        x = x * scaleX / 100000;
        y = y * scaleY / 100000;
        // Map Y grows upward while screen Y grows downward, hence mapHeight - y.
        return new int[]{x - offsetX + getWidth() / 2, mapHeight - y - offsetY + mapAreaHeight() / 2};
    }

    /**
     * Inverse of toScreen; integer division truncates, so a round trip can be off by a few map
     * units.
     */
    private int[] toMapPoint(int x, int y) {
        if (mapBounds == null || mapBounds.length != 4) {
            return null;
        }
        x = x - getWidth() / 2 + offsetX;
        y = y - mapAreaHeight() / 2 + offsetY;
        y = mapHeight - y;
        x = x * 100000 / scaleX;
        y = y * 100000 / scaleY;
        x = x + mapBounds[0];
        y = y + mapBounds[1];
        return new int[]{x, y};
    }

    /**
     * Starts the two repeating timers immediately and every 500 ms: type 1 downloads missing
     * tiles, type 4 builds the index and reads stored tiles.
     */
    protected final void showNotify() {
        super.showNotify();
        refreshTimer = new Timer();
        refreshTimer.schedule(new DelayedCallTask(this, 1), 0L, 500L);
        animTimer = new Timer();
        animTimer.schedule(new DelayedCallTask(this, 4), 0L, 500L);
    }

    /**
     * Saves the store access times as 8 big-endian bytes each and stops the timers; showNotify
     * creates new ones.
     */
    protected final void hideNotify() {
        super.hideNotify();

        byte[] timesBytes = new byte[tileAccessTimes.length << 3];
        for (int i = 0; i < tileAccessTimes.length; i++) {
            timesBytes[i << 3] = (byte) (0xff & (tileAccessTimes[i] >> 56));
            timesBytes[(i << 3) + 1] = (byte) (0xff & (tileAccessTimes[i] >> 48));
            timesBytes[(i << 3) + 2] = (byte) (0xff & (tileAccessTimes[i] >> 40));
            timesBytes[(i << 3) + 3] = (byte) (0xff & (tileAccessTimes[i] >> 32));
            timesBytes[(i << 3) + 4] = (byte) (0xff & (tileAccessTimes[i] >> 24));
            timesBytes[(i << 3) + 5] = (byte) (0xff & (tileAccessTimes[i] >> 16));
            timesBytes[(i << 3) + 6] = (byte) (0xff & (tileAccessTimes[i] >> 8));
            timesBytes[(i << 3) + 7] = (byte) (0xff & tileAccessTimes[i]);

        }
        try {
            RecordCache.getStore("tilelastaccess").put("tilelastaccess", timesBytes);
        } catch (Exception ignored) {
        }

        // Clearing fetchingNet first makes an error from the cut download silent.
        fetchingNet = false;
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        if (animTimer != null) {
            animTimer.cancel();
            animTimer = null;
        }
    }

    /**
     * Acts as Back only when both press and release fall in the top-right square of side height /
     * 10 where paint draws the mark.
     */
    protected final void onRelease(int x, int y) {

        if (x > getWidth() - getHeight() / 10 && y < getHeight() / 10 && pressX > getWidth() - getHeight() / 10 && pressY < getHeight() / 10) {
            commandAction(cmdBack, this);
            return;
        }
    }

    /**
     * Records where a press or drag step starts.
     */
    protected final void onTap(int x, int y) {
        dragStartY = offsetY;
        dragStartX = offsetX;
        pressX = x;
        pressY = y;
    }

    /**
     * Moves the view opposite to the pointer: pressing at x = 100 and dragging to x = 80 adds 20
     * to offsetX. An offset already on the left or right limit, or the top or bottom limit, with
     * bounds known loads a new map around the screen centre instead.
     */
    protected final void onDrag(int x, int y) {
        boolean recenter = false;
        if (offsetX == getWidth() / 2 && mapBounds != null) {
            recenter = true;
        } else if (offsetX - getWidth() / 2 + (pressX - x) < 0) {
            offsetX = getWidth() / 2;
        } else if (offsetX == mapWidth - getWidth() / 2 && mapBounds != null) {
            recenter = true;
        } else if (offsetX + getWidth() / 2 + (pressX - x) > mapWidth) {
            offsetX = mapWidth - getWidth() / 2;
        } else {
            offsetX = dragStartX + (pressX - x);
        }

        if (offsetY == mapAreaHeight() / 2 && mapBounds != null) {
            recenter = true;
        } else if (offsetY - mapAreaHeight() / 2 + (pressY - y) < 0) {
            offsetY = mapAreaHeight() / 2;
        } else if (offsetY == mapHeight - mapAreaHeight() / 2 && mapBounds != null) {
            recenter = true;
        } else if (offsetY + mapAreaHeight() / 2 + (pressY - y) > mapHeight) {
            offsetY = mapHeight - mapAreaHeight() / 2;
        } else {
            offsetY = dragStartY + (pressY - y);
        }

        if (recenter) {
            int[] pt = toMapPoint(getWidth() / 2, mapAreaHeight() / 2);
            pendingCenterX = centerX = pt[0];
            pendingCenterY = centerY = pt[1];
            recenterPending = true;
            tileUrl = "";
            tilesStale = true;
            tileLoaderRunning = false;
            loading = false;
        } else {
            queueVisibleTiles();
        }
        // Resets the start to the current point, so each drag event moves the view only by the
        // distance since the previous one.
        onTap(x, y);
    }

    /**
     * Confirmation 1 leaves the map when accepted and stays otherwise.
     */
    public final void handleConfirm(boolean ok, int id) {
        if (id == 1) {
            if (ok) Display.getDisplay(Talnolor.midlet).setCurrent(previousScreen);
            else Display.getDisplay(Talnolor.midlet).setCurrent(this);
        }
    }

    public final void onTimer(int type) {
        // periodic: download missing tiles
        if (type == 1) {
            // Skips the tick while loading is still set.
            if (loading) return;
            loading = true;
            if (isShown()) {
                fetchTiles();
            }
            loading = false;
        } else if (type == 2) {
            // download timeout: cancel
            fetchingNet = false;
            Downloader.cancel();
        } else if (type == 3) {
            // selection kept for a while: center on it
            centerOnTarget();
            queueVisibleTiles();
        } else if (type == 4) {
            // periodic: load cached tiles from the record stores
            if (tileLoaderRunning) return;
            tileLoaderRunning = true;
            if (isShown()) {
                // A missing or stale index is rebuilt first; while the map is stale, overlays wait
                // for new bounds.
                if (tileIndex == null || tilesStale) {
                    if (tilesStale) {
                        mapReady = false;
                    }
                    tileIndex = loadTileIndex();
                    // A zoom, recenter or leaving the screen during the build cleared
                    // tileLoaderRunning: the index stays stale and is built again.
                    tilesStale = !tileLoaderRunning;
                    queueVisibleTiles();
                }
                Hashtable pTiles = pendingTiles;
                if (pTiles.size() != 0) {
                    // sort the pending tiles by store, each store's group ends with -1
                    int[] pending = new int[pTiles.size() + cacheSlots];
                    Enumeration keys = pendingTiles.keys();
                    int cnt = 0;
                    // Tiles queued by the UI thread after the array was sized wait for the next tick.
                    while (keys.hasMoreElements() && cnt < pending.length - cacheSlots) {
                        Integer i = (Integer) keys.nextElement();
                        pending[cnt++] = i.intValue();
                    }
                    for (int i = cnt; i < pending.length; i++) {
                        pending[i] = -1;
                    }
                    int first = 0;
                    for (int i = 0; i < cacheSlots; i++) {
                        for (int last = first; last < pending.length; last++) {
                            // For -1 or -2 entries the low 16 bits are 65535, which matches no
                            // store, so such tiles are neither placed nor removed here.
                            if (pending[last] != -1 && (tileIndex[pending[last]] & 0xFFFF) == i + 1) {
                                int tmp = pending[first];
                                pending[first] = pending[last];
                                pending[last] = tmp;
                                pendingTiles.remove(new Integer(pending[first]));
                                first++;
                            }
                        }
                        // Shifts the rest right by one to insert the group's -1 separator.
                        for (int k = pending.length - 2; k >= first; k--) {
                            pending[k + 1] = pending[k];
                        }
                        pending[first] = -1;
                        first++;
                    }

                    int idx = 0;
                    outerloop:
                    for (int i = 0; i < cacheSlots && tileLoaderRunning; i++) {
                        Thread.yield();
                        if (pending[idx] != -1) {
                            RecordStore store = null;
                            try {
                                store = RecordStore.openRecordStore("tilestore" + (i + 1), true);
                                synchronized (store) {
                                    synchronized (storeLock) {
                                        while (pending[idx] != -1) {
                                            if (!tileLoaderRunning) {
                                                break outerloop;
                                            }
                                            int packed = tileIndex[pending[idx]];
                                            if (packed < 0) {
                                                idx++;
                                                continue;
                                            }
                                            int recid = (packed >> 16) & 0xFFFF;
                                            // Reading a store also refreshes its access time, so
                                            // stores in use are the last to be overwritten.
                                            markTileAccessed(i);
                                            byte[] blob = store.getRecord(recid);
                                            if (blob != null && blob.length > 0)
                                                tileImages.put(new Integer(pending[idx]), Image.createImage(blob, 0, blob.length));
                                            idx++;
                                        }
                                    }
                                }
                                // Repaints after each group; idx then steps over the group's -1
                                // separator.
                                queueVisibleTiles();
                                idx++;
                            } catch (Exception ex) {
                                // A failed read marks the current tile as not cached, so it is
                                // downloaded again, and ends this pass.
                                tileIndex[pending[idx]] = -1;
                                break;
                            } finally {
                                try {
                                    if (store != null) store.closeRecordStore();
                                } catch (Exception ignored) {
                                }
                            }
                        } else {
                            idx++;
                        }
                    }
                }

            }
            // The wait text has shown for more than 2 seconds, so it is cleared and the screen
            // repainted.
            if (momentStart > 0 && System.currentTimeMillis() - momentStart > 2000) {
                momentStart = 0;
                queueVisibleTiles();
            }
            tileLoaderRunning = false;
        }
    }

    /**
     * Deletes every record store whose name is kept, encoded, in the LcMap cache, then empties
     * that cache.
     */
    private static void clearMapCache() {
        RecordCache rc = RecordCache.getStore("LcMap");
        for (Enumeration en = rc.elements(); en.hasMoreElements(); ) {
            try {
                RecordStore.deleteRecordStore(TextUtils.decode((byte[]) en.nextElement()));
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
        }
        rc.clear();
    }

    public final void onResult(String msg) {
    }

    // called for every byte downloaded
    public final void onByteReceived() {
        // Restarts the 30-second timeout each time the count crosses a multiple of 1000, e.g. from
        // 999 to 1000, and repaints the kilobyte counter.
        if (bytesDownloaded / 1000 != (bytesDownloaded + 1) / 1000) {
            timeoutTimer.cancel();
            timeoutTimer = new Timer();
            timeoutTimer.schedule(new DelayedCallTask(this, 2), 30000L);
            repaint();
        }
        bytesDownloaded++;
    }

    /**
     * Turns the ground width of screenPixels at a zoom level into a rounded label: 624 metres
     * gives 600m, 9600 gives 9km, 23400 gives 25km and 137000 gives 150km.
     */
    private String formatScale(int zoom, int screenPixels) {
        int meter = screenPixels * scaleForZoom(zoom) / mapWidth;
        String unit = "m";
        if (meter >= 1000) {
            unit = "km";
            meter = meter / 1000;
            if (meter > 100) {
                meter = (meter / 50) * 50 + ((meter % 50 > 25) ? 50 : 0);
            } else if (meter > 10) {
                meter = (meter / 5) * 5 + ((meter % 5 > 2) ? 5 : 0);
            }
        } else if (meter >= 100) {
            meter = (meter / 100) * 100 + ((meter % 100 > 50) ? 100 : 0);
        } else {
            meter = (meter / 10) * 10 + ((meter % 10 > 5) ? 10 : 0);
        }
        return meter + unit;
    }

    /**
     * Samples the GPS position while tracking and draws the track as a two-pixel red line.
     */
    private void paintTrack(Graphics g) {
        if (!mapReady) {
            return;
        }

        // A new point is taken on a paint at least 5 seconds after the previous sample; a 0,0 fix
        // is skipped but still resets the interval.
        if (tracking && (lastTrackTime == -1 || System.currentTimeMillis() - lastTrackTime >= 5000L) && gpsFix != null) {
            //add point
            int x = gpsFix.getLatitude();
            int y = gpsFix.getLongitude();
            int size = trackPoints.size();
            if (x != 0 || y != 0) {
                // Stored as {longitude, latitude}, the order toScreen takes for x and y.
                trackPoints.addElement(new int[]{y, x});
                if (size == 0) addCommand(cmdTrackDel);
                // Drops the oldest points beyond 500.
                while (trackPoints.size() > 500) {
                    trackPoints.removeElementAt(0);
                }
            }
            lastTrackTime = System.currentTimeMillis();
        }
        //paint
        g.setColor(0xff0000);
        for (int i = 1; i < trackPoints.size(); i++) {
            int[] p1 = (int[]) trackPoints.elementAt(i - 1);
            int[] t1 = toScreen(p1[0], p1[1]);
            int[] p2 = (int[]) trackPoints.elementAt(i);
            int[] t2 = toScreen(p2[0], p2[1]);
            g.drawLine(t1[0], t1[1], t2[0], t2[1]);
            g.drawLine(t1[0] + 1, t1[1], t2[0] + 1, t2[1]);
            g.drawLine(t1[0], t1[1] + 1, t2[0], t2[1] + 1);
            g.drawLine(t1[0] + 1, t1[1] + 1, t2[0] + 1, t2[1] + 1);
        }
    }

    /**
     * Handles the track commands: triggerGps clears the track and turns tracking on; the on, off
     * and delete commands act as named. Other commands pass through with no effect.
     */
    private void handleCommand(Command command, boolean triggerGps) {
        boolean refreshCommands = false;
        if (triggerGps) {
            refreshCommands = true;
            commandAction(cmdTrackDel, this);
            commandAction(cmdTrackOn, this);
        } else if (command == null) {
            return;
        } else if (command.equals(cmdTrackOff)) {
            refreshCommands = true;
            tracking = false;
        } else if (command.equals(cmdTrackOn)) {
            refreshCommands = true;
            // Starting a track clears the previous one.
            commandAction(cmdTrackDel, this);
            tracking = true;
        } else if (command.equals(cmdTrackDel)) {
            while (!trackPoints.isEmpty()) {
                trackPoints.removeElementAt(0);
            }
            removeCommand(cmdTrackDel);
        }
        // Offers whichever of on and off is not the current state.
        if (refreshCommands) {
            removeCommand(cmdTrackOn);
            removeCommand(cmdTrackOff);
            addCommand((tracking ? cmdTrackOff : cmdTrackOn));
        }
    }


    /**
     * One command per zoom level, labelled by the constructor with the screen's ground width.
     */
    private Command[] zoomCommands;

    /**
     * Deletes tilestoreN and tilestoremetaN from N = 1 until a tilestore is not found, then
     * empties the access times so loadCacheSettings reads them as 0.
     */
    public static void deleteTileStores() {
        int i = 0;
        while (true) {
            try {
                RecordStore.deleteRecordStore("tilestore" + (++i));
                RecordStore.deleteRecordStore("tilestoremeta" + (i));
            } catch (RecordStoreNotFoundException ignored) {
                break;
            } catch (Exception ex) {
            }
        }
        try {
            RecordCache.getStore("tilelastaccess").put("tilelastaccess", new byte[0]);
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the store count setting and the saved access times, and deletes unmarked old stores.
     * Every failure falls back to 10 stores and access times of 0.
     */
    private void loadCacheSettings() {
        cacheSlots = 0;
        try {
            byte size[] = RecordCache.getStore("tilecachesize").getBytes("tilecachesize");
            cacheSlots = 10;
            if (size.length > 0) {
                // Setting byte 1 gives 20 stores, 2 gives 53, any other value 10.
                cacheSlots = size[0];
                if (cacheSlots == 1) {
                    cacheSlots = 20;
                } else if (cacheSlots == 2) {
                    cacheSlots = 53;
                } else {
                    cacheSlots = 10;
                }
            }
        } catch (Exception exc) {
            cacheSlots = 10;
        }

        int i = 0;
        tileAccessTimes = new long[cacheSlots];
        try {
            byte[] timesBytes = RecordCache.getStore("tilelastaccess").getBytes("tilelastaccess");
            for (i = 0; i < tileAccessTimes.length; i++) {
                // Stores without saved bytes start at time 0, so they are written first.
                if (timesBytes == null || timesBytes.length < (((i + 1) << 3))) {
                    tileAccessTimes[i] = 0;
                } else {
                    tileAccessTimes[i] = 0L;
                    tileAccessTimes[i] |=
                            ((long) (0xff & timesBytes[i << 3]) << 56) |
                                    ((long) (0xff & timesBytes[(i << 3) + 1]) << 48) |
                                    ((long) (0xff & timesBytes[(i << 3) + 2]) << 40) |
                                    ((long) (0xff & timesBytes[(i << 3) + 3]) << 32) |
                                    ((long) (0xff & timesBytes[(i << 3) + 4]) << 24) |
                                    ((long) (0xff & timesBytes[(i << 3) + 5]) << 16) |
                                    ((long) (0xff & timesBytes[(i << 3) + 6]) << 8) |
                                    ((long) (0xff & timesBytes[(i << 3) + 7]));
                }
            }
            byte[] ver = RecordCache.getStore("tilelastaccess").getBytes("version");
            // Without a version mark the image stores are deleted from tilestore1 until one is
            // missing, and version 1 is recorded.
            if (ver == null) {
                // stores without a version mark are dropped
                i = 0;
                while (true) {
                    try {
                        RecordStore.deleteRecordStore("tilestore" + (++i));
                    } catch (RecordStoreNotFoundException ignored) {
                        break;
                    } catch (Exception e) {
                    }
                }
                RecordCache.getStore("tilelastaccess").put("version", new byte[]{1});
            }
        } catch (Exception ex) {
            for (i = 0; i < tileAccessTimes.length; i++) {
                tileAccessTimes[i] = 0;
            }
        }
    }

    /**
     * Brings the target to the middle of the map area, by moving the view when the target is on
     * the current map, otherwise by requesting a new map around it.
     */
    private void centerOnTarget() {
        if (target == null) return;
        int[] pt = null;
        if ((pt = toScreen(target.getRangeStart(), target.getRangeEnd())) != null) {
            int x = offsetX + pt[0] - getWidth() / 2;
            int y = offsetY + pt[1] - mapAreaHeight() / 2;

            // The move must leave the view inside the 1000-pixel map: on a 240-pixel screen with
            // offsetX 500, a target at screen x 300 needs x = 680, which is within 120 to 880.
            if (x >= getWidth() / 2 && x <= 1000 - getWidth() / 2 && y >= mapAreaHeight() / 2 && y <= 1000 - mapAreaHeight() / 2) {
                offsetX = x;
                offsetY = y;
                queueVisibleTiles();
                return;
            }
        }
        // Otherwise a new map is requested around the target, which becomes the pending point.
        pendingCenterX = target.getRangeStart();
        pendingCenterY = target.getRangeEnd();
        tileUrl = "";
        tilesStale = true;
        tileLoaderRunning = false;
        loading = false;
    }
}

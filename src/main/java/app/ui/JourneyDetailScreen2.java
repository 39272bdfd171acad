/*
 * Shows one journey as a scrollable list of rows: a group of rows for each part, then notice rows,
 * then a row that toggles the stopover view. rebuildItems turns the Connection2 data into
 * FormItems whenever the screen is shown, once a minute from a timer, and after the stopover
 * toggle, and it keeps the selection index each time. commandAction handles the menu and the rows,
 * using each row's hint string and its Integer part-index value to pick the next screen. Slow work
 * goes to a WaitScreen that calls run, which branches on pendingAction and then re-enters
 * commandAction or shows this screen again, so pendingAction must be set before the wait screen is
 * displayed.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * It is its own command listener, set in the constructor, and a Runnable whose run method does
 * whatever work pendingAction selects; onResult does nothing.
 */
public final class JourneyDetailScreen2 extends ItemListScreen implements ResultHandler, ItemSelectionListener, Runnable, CommandListener {
    /**
     * The journey being shown. Every row is derived from it on each rebuild, and the stopover
     * lists and footpath routes loaded here are stored back into it.
     */
    private Connection2 journey;
    /**
     * Passes the first part's departure date and time to the plan screen.
     */
    private Command saveTimeCommand = new Command(Localizer.getText("CMD_SAVETIME"), Command.SCREEN, 5);
    private Command locationCommand = new Command(Localizer.getText("DET_LOCATION"), Command.SCREEN, 5);
    private Command wapCommand = new Command(Localizer.getText("CMD_WAP"), Command.SCREEN, 6);
    private Command runsCommand = new Command(Localizer.getText("CMD_RUNS"), Command.SCREEN, 9);
    private Command liveInfoCommand = new Command(Localizer.getText("CMD_ECHTINF"), Command.SCREEN, 4);
    private Command saveCalendarCommand = new Command(Localizer.getText("CMD_SAVE_CALEN"), Command.SCREEN, 7);
    /**
     * After each rebuild exactly one of the two stopover commands is present, chosen to match
     * stopoverMode.
     */
    private Command stopoverOnCommand = new Command(Localizer.getText("CMD_STOPOVER_EIN"), Command.SCREEN, 4);
    private Command stopoverOffCommand = new Command(Localizer.getText("CMD_STOPOVER_AUS"), Command.SCREEN, 4);
    /**
     * Static, so a single Command object serves every instance of this screen.
     */
    private static Command trainCommand = new Command(Localizer.getText("TRAIN_EIN"), Command.SCREEN, 5);
    /**
     * The screen that the back command and the left key return to. It also receives forwarded
     * realtime requests, is the follow-up screen after a failed route load, and is handed to
     * SyncMenu.
     */
    private Displayable previousScreen;
    private FormItem[] headerRow;
    /**
     * Replaced at every scheduling, and the old Timer is cancelled first, so at most one minute
     * refresh is pending.
     */
    private Timer refreshTimer;
    /**
     * Maps the realtime icon keys platform, delay and cancel to symbol index strings within
     * rtIcon. A missing key or image leaves the row without that icon.
     */
    private Hashtable rtIconNames = null;
    private Image rtIcon;
    /**
     * Maps notice names from the journey source to symbol index strings within mapIcon.
     */
    private Hashtable mapIconNames = null;
    private Image mapIcon;
    /**
     * Header texts: index 0 is the fixed caption and index 1 is the clock, which stays empty when
     * fitsWidth is false.
     */
    private String[] texts = new String[]{Localizer.getText("DET_SHORT"), ""};
    private String[] bottomLabels = new String[]{"BL", "BR"};
    /**
     * Passed as the third FormItem argument. The two-entry array goes with two-text time rows, and
     * the three-entry array goes with rows that add a delay column.
     */
    private String[] timeLabels = new String[]{" R00:00", "  "};
    private String[] timeTargetLabels = new String[]{" R00:00", "BR+00", "  "};
    private String[] lineSuffixLabels = new String[]{" L"};
    /**
     * Per-column text colors for three-column time rows. greenColors is used for delays under 5
     * minutes and redGreenColors from 5 up, with the white arrays as the matching focus colors.
     */
    private int[] greenColors = new int[]{0, '\uaa00', 0};
    private int[] redGreenColors = new int[]{0, 16711680, 0};
    /**
     * Single-column text color for the destination row of a cancelled part.
     */
    private int[] redColors = new int[]{16711680};
    private int[] whiteGreenColors = new int[]{16777215, '\uaa00', 16777215};
    private int[] whiteYellowColors = new int[]{16777215, 16776960, 16777215};
    private WaitScreen progressScreen;
    /**
     * Decided once in the constructor; when false the header clock is never filled in, even on
     * later rebuilds.
     */
    private boolean fitsWidth;
    /**
     * One-shot flags set by run after a footpath sync or a route lookup, so the re-entered OK
     * handling skips that step once; the OK handling clears them again before going on.
     */
    private boolean footpathLoaded = false;
    private boolean footpathChecked = false;
    /**
     * When true, kind 2 parts list their stop rows instead of departure and arrival rows.
     * rebuildItems forces it back to false whenever the journey is not complete.
     */
    private boolean stopoverMode = false;
    /**
     * Selects the work done by run: 0 opens the WAP page, 1 runs the footpath sync, 2 loads
     * stopovers, and 3 loads route info for a walking part.
     */
    private int pendingAction;

    /**
     * Builds the command set, loads optional icons with their index tables, and sets up the
     * header. The item list itself is filled later by rebuildItems, called from showNotify.
     */
    public JourneyDetailScreen2(Connection2 journey, Displayable previousScreen) {
        int[] bgColors1 = new int[1];
        bgColors1[0] = 16711680;
        this.previousScreen = previousScreen;
        this.journey = journey;
        this.addCommand(ItemListScreen.okCommand);
        this.addCommand(super.backCommand);
        this.addCommand(liveInfoCommand);
        this.addCommand(saveTimeCommand);
        this.addCommand(trainCommand);
        // The WAP command is offered only when the configuration has a WAP server URL.
        if (Talnolor.config.containsKey("URL_WAP_SERVER")) {
            this.addCommand(wapCommand);
        }

        this.addCommand(runsCommand);
        // The microedition.pim.version property is set only when the device supports the PIM API,
        // which the calendar export needs.
        if (System.getProperty("microedition.pim.version") != null) {
            this.addCommand(saveCalendarCommand);
        }

        this.setCommandListener(this);
        super.alternateRows = false;
        super.cycle = false;

        try {
            Image.createImage("/products.png");
        } catch (Exception e) {
        }

        Localizer.loadPropertiesTable("productpics");
        this.mapIcon = null;

        // A resource that cannot be loaded is ignored, and the related icon field keeps null.
        try {
            this.mapIcon = Image.createImage("/map.png");
        } catch (Exception e) {
        }

        this.mapIconNames = Localizer.loadPropertiesTable("map");
        this.rtIcon = null;

        try {
            this.rtIcon = Image.createImage("/rt.png");
        } catch (Exception e) {
        }

        this.rtIconNames = Localizer.loadPropertiesTable("rt");
        // The header is a single row holding the logo image with the caption and clock texts.
        this.headerRow = new FormItem[1];
        SymbolImage[] headerImages = new SymbolImage[]{new SymbolImage(Talnolor.logoImage)};
        this.headerRow[0] = new FormItem(headerImages, this.texts, this.bottomLabels);
        this.headerRow[0].setBottomLine(16777215);
        // The clock is filled in first so that its width can be measured together with the
        // caption.
        this.texts[1] = Localizer.formatClock(new CalendarTime());
        // the clock is only shown in the header if it fits next to the logo
        if ((headerImages[0]).width + FormItem.normalFont.stringWidth(this.texts[0] + this.texts[1]) + 4 >= this.getWidth()) {
            // For example, a 40 pixel logo plus 150 pixels of text plus 4 needs 194 pixels, so on
            // a 176 pixel wide screen the clock is dropped.
            this.fitsWidth = false;
            this.texts[1] = "";
        } else {
            this.fitsWidth = true;
        }

        this.setHeaderItems(this.headerRow);
        // Starts as an empty bottom line; commandAction replaces it with the selected row's date
        // and platform.
        this.setBottomItem(new FormItem(""));
    }

    /**
     * Rebuilds every row of the list, the header clock and the stopover
     * commands. It is synchronized because it runs both from command handling and from the minute
     * refresh.
     */
    private synchronized void rebuildItems() {
        // Stopover mode survives only while the journey is complete; otherwise it is reset here
        // and the command that turns it on is offered.
        if (!this.stopoverMode || !this.journey.isComplete()) {
            this.stopoverMode = false;
            this.addCommand(this.stopoverOnCommand);
            this.removeCommand(this.stopoverOffCommand);
        } else {
            this.removeCommand(this.stopoverOnCommand);
            this.addCommand(this.stopoverOffCommand);
        }

        // The old selection index is reapplied in setItems so the minute refresh does not move the
        // cursor, even though the rows may differ.
        int selected = this.getSelectedIndex();
        Vector items = new Vector();
        CalendarTime now = new CalendarTime();
        if (this.fitsWidth) {
            this.texts[1] = Localizer.formatClock(now);
        }

        // marks the first row that is not yet in the past
        boolean found = false;

        // Each part adds its rows in order; the notice rows and the toggle row follow after all
        // parts.
        for (int i = 0; i < this.journey.getPartCount(); ++i) {
            // The background alternates by part index, so all rows of one part share a color.
            int bg = i % 2 == 0 ? 16777215 : 15198183;
            int kind = this.journey.getKind(i);
            SymbolImage[] images;

            try {
                images = new SymbolImage[]{null};
            } catch (Exception e) {
                images = null;
            }

            // Kind 2 parts get realtime platforms, delay figures and an optional status icon.
            // Kinds 1, 3 and 4 are handled in the branch below, and any other kind adds no rows.
            if (kind == 2) {
                boolean isCancelled = false;
                String realDepInfo = this.journey.getInfo(i);
                // "---" marks a missing value throughout this class; only real values get the
                // platform prefix.
                if (!realDepInfo.equals("---")) {
                    realDepInfo = Localizer.getText("PLATF") + " " + realDepInfo;
                }

                String realArrInfo = this.journey.getArrivalInfo(i);
                if (!realArrInfo.equals("---")) {
                    realArrInfo = Localizer.getText("PLATF") + " " + realArrInfo;
                }

                int journeyDepDelay = -1;
                int journeyArrDelay = -1;
                if (this.journey.hasDetails()) {
                    // times are hhmm values, the delays are computed in minutes
                    if ((journeyDepDelay = this.journey.getRealtimeTime(i, true)) != -1) {
                        int depTime = this.journey.getDuration(i);
                        // For example, a realtime 1012 against a scheduled 958 gives 612 - 598 =
                        // 14 minutes. An unknown realtime time leaves the value at -1.
                        journeyDepDelay = journeyDepDelay / 100 * 60 + journeyDepDelay % 100 - (depTime / 100 * 60 + depTime % 100);
                    }

                    if ((journeyArrDelay = this.journey.getRealtimeTime(i, false)) != -1) {
                        int arrTime = this.journey.getArrivalTime(i);
                        journeyArrDelay = journeyArrDelay / 100 * 60 + journeyArrDelay % 100 - (arrTime / 100 * 60 + arrTime % 100);
                    }

                    String rtIconKey = null;
                    String platform;
                    // A realtime platform replaces the scheduled one and selects the platform
                    // icon. A delay or cancel status checked below overrides that icon key because
                    // it is assigned later.
                    if (!(platform = this.journey.getNote(i, true)).equals("---")) {
                        realDepInfo = Localizer.getText("CAL_HEUTE") + " " + Localizer.getText("PLATF") + " " + platform;
                        rtIconKey = "platform";
                    }

                    String arrPlatform;
                    if (!(arrPlatform = this.journey.getNote(i, false)).equals("---")) {
                        realArrInfo = Localizer.getText("CAL_HEUTE") + " " + Localizer.getText("PLATF") + " " + arrPlatform;
                        rtIconKey = "platform";
                    }

                    // The status applies only to the part whose index equals getDelayIndex: code 2
                    // marks it cancelled and code 1 delayed.
                    if (this.journey.getDelayIndex() == i) {
                        int status;
                        if ((status = this.journey.getStatusCode()) == 2) {
                            rtIconKey = "cancel";
                            isCancelled = true;
                        } else if (status == 1) {
                            rtIconKey = "delay";
                        }
                    }

                    // If no key was chosen, or the table lacks it, parseInt throws and the row
                    // keeps its single image slot.
                    try {
                        SymbolImage rtImage = new SymbolImage(this.rtIcon, Integer.parseInt((String) this.rtIconNames.get(rtIconKey)));
                        SymbolImage first = images[0];
                        images = new SymbolImage[2];
                        images[0] = first;
                        images[1] = rtImage;
                    } catch (Exception e) {
                    }
                }

                String subtitle = this.journey.getSectionTitle(i);
                String title = this.journey.getLegTitle(i);
                // buf builds the detail label shown for the title and destination rows, and is
                // reused below for the time row labels.
                StringBuffer buf = new StringBuffer();
                buf.append("<b>").append(title).append("</b><br><br>");
                if (!subtitle.equals("---")) {
                    buf.append(Localizer.getText("TO") + " " + subtitle).append("<br><br>");
                }

                if (isCancelled) {
                    buf.append("<b>").append(Localizer.getText("RT_CANCEL")).append("<br><br>");
                }

                int noteCount = this.journey.getItemCount(i);
                String reason = "";

                // Each note loses its first three characters, so a note shorter than three
                // characters would throw here.
                for (int j = 0; j < noteCount; ++j) {
                    String note = this.journey.getItem(i, j);
                    buf.append(note.substring(3) + "<br>");
                }

                String[] titleTexts = new String[1];
                titleTexts[0] = title;
                FormItem item = new FormItem(images, titleTexts, this.bottomLabels);
                item.setHint("info");
                // The title row gets the current-position line only outside stopover mode, and
                // only when its departure minute value is not below that of now.
                if (!found && !this.stopoverMode && Localizer.makeDateTime(this.journey.getDate(), this.journey.getDuration(i)).getMinutes() >= now.getMinutes()) {
                    found = true;
                    item.setTopLine(15597568);
                }

                item.setLabel(buf.toString());
                item.setBackgroundColor(bg);
                item.setValue(new Integer(i));
                items.addElement(item);
                String[] destTexts = new String[1];
                destTexts[0] = "";
                String destination;
                if (!(destination = this.journey.getSectionTitle(i)).equals("---")) {
                    destTexts[0] = Localizer.getText("TO") + " " + destination;
                } else {
                    destTexts[0] = reason;
                }

                if (isCancelled) {
                    destTexts[0] = Localizer.getText("RT_CANCEL");
                }

                // The destination row is added only when it has text, that is when a destination
                // or a cancellation exists, since reason stays empty.
                FormItem destItem = new FormItem(images, destTexts, this.lineSuffixLabels);
                if (isCancelled) {
                    destItem.setTextColors(this.redColors);
                }

                if (!destTexts[0].equals("")) {
                    destItem.setHint("top");
                    destItem.setLabel(buf.toString());
                    destItem.markChanged(true);
                    destItem.setBackgroundColor(bg);
                    destItem.setValue(new Integer(i));
                    items.addElement(destItem);
                }

                // In stopover mode, the stored stop rows from getMinIndex to getMaxIndex replace
                // the departure and arrival rows; a min index of -1 adds none.
                if (this.stopoverMode) {
                    Vector stops;
                    if ((stops = this.journey.getLegStopsAt(i)) != null) {
                        for (int j = this.journey.getMinIndex(i); j != -1 && j <= this.journey.getMaxIndex(i); ++j) {
                            FormItem stopItem = (FormItem) stops.elementAt(j);
                            stopItem.setBackgroundColor(bg);
                            // A stop row's value is a Vector whose element 1 is its time. The
                            // first stop at or after now takes the line, except that stop 0 never
                            // draws it.
                            if (!found && stopItem.getValue() != null && ((Vector) stopItem.getValue()).size() >= 2 && ((CalendarTime) ((Vector) stopItem.getValue()).elementAt(1)).getMinutes() >= now.getMinutes()) {
                                found = true;
                                if (j > 0) {
                                    stopItem.setTopLine(15597568);
                                }
                            } else {
                                // Stop rows are kept in the journey and reused by every rebuild,
                                // so a line set on an earlier pass must be cleared.
                                stopItem.setTopLine(-1);
                            }

                            items.addElement(stopItem);
                        }
                    }
                } else {
                    FormItem depItem;
                    // Without any realtime delay the row has two columns. Otherwise a third column
                    // carries the delay, left empty when only the arrival end has one.
                    if (journeyDepDelay == -1 && journeyArrDelay == -1) {
                        String[] depTexts = new String[2];
                        depTexts[0] = Localizer.formatHhmm(this.journey.getDuration(i));
                        depTexts[1] = this.journey.getTitle(i);
                        depItem = new FormItem((SymbolImage[]) null, depTexts, this.timeLabels);
                    } else {
                        String[] depTexts = new String[3];
                        depTexts[0] = Localizer.formatHhmm(this.journey.getDuration(i));
                        if (journeyDepDelay == -1) {
                            depTexts[1] = "";
                        } else {
                            depTexts[1] = "+" + journeyDepDelay;
                        }

                        depTexts[2] = this.journey.getTitle(i);
                        depItem = new FormItem((SymbolImage[]) null, depTexts, this.timeTargetLabels);
                        // Delays under 5 minutes use the green colors. An unknown departure delay
                        // of -1 also lands here when only the arrival delay is known.
                        if (journeyDepDelay < 5) {
                            depItem.setTextColors(this.greenColors);
                            depItem.setFocusColors(this.whiteGreenColors);
                        } else {
                            depItem.setTextColors(this.redGreenColors);
                            depItem.setFocusColors(this.whiteYellowColors);
                        }
                    }

                    depItem.setHint("dep");
                    // The label shown in the bottom detail holds the time, any delay and the date,
                    // then the platform line if there is one.
                    buf.setLength(0);
                    buf.append(Localizer.formatHhmm(this.journey.getDuration(i))).append(" ");
                    if (journeyDepDelay != -1) {
                        buf.append("+").append(journeyDepDelay).append(" ");
                    }

                    buf.append(Localizer.formatDate(Localizer.makeDateTime(this.journey.getDate(), this.journey.getDuration(i))));
                    if (!realDepInfo.equals("---")) {
                        buf.append("<br><br>").append(realDepInfo);
                    }

                    depItem.setLabel(buf.toString());
                    depItem.setBackgroundColor(bg);
                    depItem.setValue(new Integer(i));
                    items.addElement(depItem);
                    FormItem arrItem;
                    if (journeyDepDelay == -1 && journeyArrDelay == -1) {
                        String[] arrTexts = new String[2];
                        arrTexts[0] = Localizer.formatHhmm(this.journey.getArrivalTime(i));
                        arrTexts[1] = this.journey.getSubtitle(i);
                        arrItem = new FormItem((SymbolImage[]) null, arrTexts, this.timeLabels);
                    } else {
                        String[] arrTexts = new String[3];
                        arrTexts[0] = Localizer.formatHhmm(this.journey.getArrivalTime(i));
                        if (journeyArrDelay == -1) {
                            arrTexts[1] = "";
                        } else {
                            arrTexts[1] = "+" + journeyArrDelay;
                        }

                        arrTexts[2] = this.journey.getSubtitle(i);
                        arrItem = new FormItem((SymbolImage[]) null, arrTexts, this.timeTargetLabels);
                        if (journeyArrDelay < 5) {
                            arrItem.setTextColors(this.greenColors);
                            arrItem.setFocusColors(this.whiteGreenColors);
                        } else {
                            arrItem.setTextColors(this.redGreenColors);
                            arrItem.setFocusColors(this.whiteYellowColors);
                        }
                    }

                    arrItem.setHint("arr");
                    // If no earlier row took the current-position line, the arrival row of the
                    // first part whose arrival is not yet past takes it.
                    if (!found && Localizer.makeDateTime(this.journey.getDate(), this.journey.getArrivalTime(i)).getMinutes() >= now.getMinutes()) {
                        found = true;
                        arrItem.setTopLine(15597568);
                    }

                    buf.setLength(0);
                    buf.append(Localizer.formatHhmm(this.journey.getArrivalTime(i))).append(" ");
                    if (journeyArrDelay != -1) {
                        buf.append("+").append(journeyArrDelay).append(" ");
                    }

                    buf.append(Localizer.formatDate(Localizer.makeDateTime(this.journey.getDate(), this.journey.getArrivalTime(i))));
                    if (!realArrInfo.equals("---")) {
                        buf.append("<br><br>").append(realArrInfo);
                    }

                    arrItem.setLabel(buf.toString());
                    arrItem.setBackgroundColor(bg);
                    arrItem.setValue(new Integer(i));
                    items.addElement(arrItem);
                }
            } else if (kind == 3 || kind == 1 || kind == 4) {
                StringBuffer buf = new StringBuffer();
                if (kind == 1) {
                    buf.append(Localizer.getText("DET_FUSSWEG"));
                } else {
                    buf.append(Localizer.getText("DET_UEBERG"));
                }

                int wMin;
                if ((wMin = this.journey.getWalkMinutes(i)) >= 0) {
                    buf.append(" ").append(wMin).append(" ");
                    // Singular unit text for exactly one minute.
                    if (wMin == 1) {
                        buf.append(Localizer.getText("DET_1MIN"));
                    } else {
                        buf.append(Localizer.getText("DET_MIN"));
                    }
                }

                String title = buf.toString();
                buf.append("<br><br>");
                int noteCount = this.journey.getItemCount(i);

                for (int h = 0; h < noteCount; ++h) {
                    String note = this.journey.getItem(i, h);
                    buf.append(note.substring(3) + "<br>");
                }

                String[] titleTexts = new String[1];
                titleTexts[0] = title;
                FormItem titleItem = new FormItem(images, titleTexts, this.bottomLabels);
                titleItem.setHint("info");
                titleItem.setLabel(buf.toString());
                titleItem.setBackgroundColor(bg);
                titleItem.setValue(new Integer(i));
                items.addElement(titleItem);
                String[] mapTexts = new String[1];
                mapTexts[0] = "";
                LocationFilter loc = null;
                // A map row is considered only for the first or last part, looked up by the start
                // name or the destination name respectively.
                if (i == 0) {
                    loc = StationListScreen.findStation(this.journey.getTitle(i));
                } else if (i == this.journey.getPartCount() - 1) {
                    loc = StationListScreen.findStation(this.journey.getSubtitle(i));
                }

                // Locations with type index 1 get no map row unless the journey has a single part.
                if (loc != null && (loc.getTypeIndex() != 1 || this.journey.getPartCount() == 1)) {
                    mapTexts[0] = Localizer.getText("DET_SHOW_MAP");
                }

                FormItem mapItem = new FormItem(images, mapTexts, this.lineSuffixLabels);
                if (!mapTexts[0].equals("")) {
                    mapItem.setHint("top");
                    mapItem.setLabel(buf.toString());
                    mapItem.setBackgroundColor(bg);
                    mapItem.setValue(new Integer(i));
                    items.addElement(mapItem);
                }

                // The first and last parts of a multi-part journey also get departure and arrival
                // rows in this branch; kind 4 shows them without a time.
                if ((i == 0 || i == this.journey.getPartCount() - 1) && this.journey.getPartCount() != 1) {
                    String[] depTexts = new String[2];
                    depTexts[0] = "";
                    if (kind != 4) {
                        depTexts[0] = Localizer.formatHhmm(this.journey.getDuration(i));
                    }

                    depTexts[1] = this.journey.getTitle(i);
                    FormItem depItem = new FormItem((SymbolImage[]) null, depTexts, this.timeLabels);
                    depItem.setHint("dep");
                    buf.setLength(0);
                    buf.append("<b>").append(depTexts[1]).append("</b><br><br>");
                    buf.append(depTexts[0]).append(" ");
                    buf.append(Localizer.formatDate(Localizer.makeDateTime(this.journey.getDate(), this.journey.getDuration(i))));
                    depItem.setLabel(buf.toString());
                    depItem.setBackgroundColor(bg);
                    depItem.setValue(new Integer(i));
                    items.addElement(depItem);
                    String[] arrTexts = new String[2];
                    arrTexts[0] = "";
                    if (kind != 4) {
                        arrTexts[0] = Localizer.formatHhmm(this.journey.getArrivalTime(i));
                    }

                    arrTexts[1] = this.journey.getSubtitle(i);
                    FormItem arrItem = new FormItem((SymbolImage[]) null, arrTexts, this.timeLabels);
                    arrItem.setHint("arr");
                    buf.setLength(0);
                    buf.append("<b>").append(arrTexts[1]).append("</b><br><br>");
                    buf.append(arrTexts[0]).append(" ");
                    buf.append(Localizer.formatDate(Localizer.makeDateTime(this.journey.getDate(), this.journey.getArrivalTime(i))));
                    arrItem.setLabel(buf.toString());
                    arrItem.setBackgroundColor(bg);
                    arrItem.setValue(new Integer(i));
                    items.addElement(arrItem);
                }
            }
        }

        StringBuffer conInfo = new StringBuffer();

        // Notices are walked through journey.source, starting at getNextIndex(0) and stopping when
        // it returns 0. Each becomes a him row, which carries no part-index value.
        for (int him = this.journey.getNextIndex(0); him != 0; him = this.journey.getNextIndex(him)) {
            SymbolImage img = null;

            try {
                // A notice name missing from mapIconNames makes parseInt fail, and the row goes
                // without an icon.
                img = new SymbolImage(this.mapIcon, Integer.parseInt((String) this.mapIconNames.get(this.journey.source.readNameAt(him))));
            } catch (Exception e) {
            }

            String headline = this.journey.source.readValueAt(him);
            // Unflagged notices that point to a part get that part's leg title in front.
            if (!this.journey.source.isFlagged(him) && this.journey.source.readNextIndex(him) != -1) {
                headline = this.journey.getLegTitle(this.journey.source.readNextIndex(him)) + " - " + headline;
            }

            FormItem item = new FormItem(img, headline);
            if (img != null && img.getHeight() > item.getPreferredHeight()) {
                item.setSubLabel("");
            }

            item.setHint("him");
            conInfo.setLength(0);
            conInfo.append("<b>").append(headline).append("</b><br><br>");
            String text;
            if (!(text = this.journey.source.readTextAt(him)).equals("---")) {
                conInfo.append(text);
            }

            item.setLabel(conInfo.toString());
            item.setBackgroundColor(14745568);
            items.addElement(item);
        }

        // The last row mirrors the stopover command so the view can be toggled with OK;
        // commandAction checks its ein or aus hint.
        if (this.stopoverMode && this.journey.isComplete()) {
            FormItem item = new FormItem(Localizer.getText("CMD_STOPOVER_AUS"));
            item.setHint("aus");
            item.setBackgroundColor(16770273);
            items.addElement(item);
        } else {
            FormItem item = new FormItem(Localizer.getText("CMD_STOPOVER_EIN"));
            item.setHint("ein");
            item.setBackgroundColor(16770273);
            items.addElement(item);
        }

        FormItem[] rows = new FormItem[items.size()];
        items.copyInto(rows);
        this.setItems(rows, selected);
    }

    /**
     * Rebuilds on every show, so data changed elsewhere, such as newly loaded stopovers, appears,
     * and then starts the minute refresh.
     */
    public final void showNotify() {
        super.showNotify();
        this.rebuildItems();
        DelayedCallTask t = new DelayedCallTask(this);
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
        }

        // For instance, 42500 ms past the minute gives 60000 - 42500 = 17500 ms until the next
        // rebuild.
        this.refreshTimer = new Timer();
        // refresh at the start of the next minute
        this.refreshTimer.schedule(t, 60000L - (new Date()).getTime() % 60000L);
    }

    /**
     * This stops the refresh timer while the screen is hidden.
     */
    public final void hideNotify() {
        this.refreshTimer.cancel();
    }

    /**
     * Dispatches menu and row commands. Several branches call it again with okCommand,
     * locationCommand or a stopover command to reuse that handling.
     */
    public final void commandAction(Command c, Displayable d) {
        FormItem item = this.getSelectedItem();
        if (c == super.backCommand) {
            Display.getDisplay(Talnolor.midlet).setCurrent(this.previousScreen);
            return;
        }
        // blankCommand updates the bottom line for the selected row. Stop rows show the text after
        // their two-character so prefix, part rows show the date and platform joined by a bar, as
        // in date|platform, and notices and the toggle row clear it.
        if (c == ItemListScreen.blankCommand) {
            String desc;
            if (item.getHint().startsWith("so")) {
                desc = item.getHint().substring(2, item.getHint().length());
            } else if (!item.getHint().equals("him") && !item.getHint().equals("aus") && !item.getHint().equals("ein")) {
                // Part rows carry their part index as an Integer value.
                int part = (Integer) item.getValue();
                String platform = "---";
                CalendarTime time;
                if (item.getHint().equals("arr")) {
                    time = Localizer.makeDateTime(this.journey.getDate(), this.journey.getArrivalTime(part));
                    if (this.journey.hasDetails()) {
                        platform = this.journey.getNote(part, false);
                    }

                    // A realtime platform wins and gets the CAL_HEUTE prefix; otherwise the
                    // scheduled platform is used if present.
                    if (platform.equals("---")) {
                        if (!this.journey.getArrivalInfo(part).equals("---")) {
                            platform = Localizer.getText("PLATF") + " " + this.journey.getArrivalInfo(part);
                        }
                    } else {
                        platform = Localizer.getText("CAL_HEUTE") + " " + Localizer.getText("PLATF") + " " + platform;
                    }
                } else {
                    time = Localizer.makeDateTime(this.journey.getDate(), this.journey.getDuration(part));
                    if (this.journey.hasDetails()) {
                        platform = this.journey.getNote(part, true);
                    }

                    if (platform.equals("---")) {
                        if (!this.journey.getInfo(part).equals("---")) {
                            platform = Localizer.getText("PLATF") + " " + this.journey.getInfo(part);
                        }
                    } else {
                        platform = Localizer.getText("CAL_HEUTE") + " " + Localizer.getText("PLATF") + " " + platform;
                    }
                }

                desc = Localizer.formatDate(time);
                if (!platform.equals("---")) {
                    desc = desc + "|" + platform;
                }
            } else {
                desc = "";
            }

            // The bottom row is replaced rather than edited, and repaint shows it at once.
            this.setBottomItem(new FormItem(desc));
            this.repaint();
            return;
        }
        // Opens a LocationMenu for the stop of the selected row; notices have no location.
        if (c == this.locationCommand) {
            if (item.getHint().equals("him")) {
                return;
            }

            int stopIndex = 0;
            String name;
            if (item.getHint().startsWith("so")) {
                // Stop rows carry a Vector whose element 0 is the stop name; their stop index
                // stays 0.
                name = (String) ((Vector) item.getValue()).elementAt(0);
            } else {
                int part = (Integer) item.getValue();
                stopIndex = this.journey.getDepartureStopIndex(part);
                name = this.journey.getTitle(part);
                // Arrival rows switch to the arrival stop index and name.
                if (item.getHint().equals("arr")) {
                    stopIndex = this.journey.getArrivalStopIndex(part);
                    name = this.journey.getSubtitle(part);
                }
            }

            LocationFilter location;
            // A name not found in the station list gets a new filter with type index 1.
            if ((location = StationListScreen.findStation(name)) == null) {
                location = new LocationFilter(name);
                location.setTypeIndex(1);
            }

            // The row's label is passed along as the detail text.
            Talnolor.showScreen(new LocationMenu(location, null, 0, item.getLabel(), stopIndex, this));
            return;
        }

        if (c == this.saveTimeCommand) {
            Talnolor.planScreen.addTime(Localizer.makeDateTime(this.journey.getDate(), this.journey.getDuration(0)));
            return;
        }

        if (c == this.liveInfoCommand) {
            // In stopover mode the live info command reloads all stop lists: the cache is cleared
            // and run repeats the stopover load.
            if (this.stopoverMode) {
                this.journey.clearCache();
                this.pendingAction = 2;
                this.select(0);
                this.progressScreen = new WaitScreen(Localizer.getText("CMD_STOPOVER_UPD"), this, this);
                Display.getDisplay(Talnolor.midlet).setCurrent(this.progressScreen);
                return;
            }

            // Otherwise the request is forwarded to the previous screen's realtime command. If
            // that screen is not a RealtimeOverviewForm, the cast fails and nothing happens.
            try {
                RealtimeOverviewForm detailScreen = (RealtimeOverviewForm) this.previousScreen;
                detailScreen.commandAction(detailScreen.realtimeInfoCommand, detailScreen);
            } catch (Exception e) {
            }
        } else if (c == this.runsCommand) {
            // Shows the journey label as the runs text.
            Display.getDisplay(Talnolor.midlet).setCurrent(new TextScreen(Localizer.getText("CAP_RUNS"), this.journey.getLabel(), this));
        } else if (c == this.wapCommand) {
            this.pendingAction = 0;
            this.progressScreen = new WaitScreen(Localizer.getText("CMD_WAP"), this, this);
            Display.getDisplay(Talnolor.midlet).setCurrent(this.progressScreen);
        } else if (c == this.saveCalendarCommand && this.journey != null) {
            Alert alert;
            // A journey made of a single kind 1 part is not exported; only the info text is shown.
            if (this.journey.getPartCount() == 1 && this.journey.getKind(0) == 1) {
                alert = new Alert(Localizer.getText("CAP_INFO"), Localizer.getText("CAL_NOSAVED"), null, null);
            } else {
                new RequestHelper();
                int result;
                // Result 1 shows the saved message, 2 the timezone message, 3 the security
                // message, and any other value the general PIM error.
                if ((result = RequestHelper.exportToCalendar(this.journey)) == 1) {
                    alert = new Alert(Localizer.getText("CAP_INFO"), Localizer.getText("CAL_SAVED"), null, null);
                } else if (result == 2) {
                    alert = new Alert(Localizer.getText("CAP_INFO"), Localizer.getText("CAL_TIMEZONE"), null, null);
                } else if (result == 3) {
                    alert = new Alert(Localizer.getText("CAP_ERROR"), Localizer.getText("CAL_SEC_EXC"), null, null);
                } else {
                    alert = new Alert(Localizer.getText("CAP_ERROR"), Localizer.getText("CAL_PIM_FEHLER"), null, null);
                }
            }

            // Alert.FOREVER keeps the alert until the user dismisses it.
            alert.setTimeout(Alert.FOREVER);
            // After the alert is dismissed, the display returns to this screen.
            Display.getDisplay(Talnolor.midlet).setCurrent(alert, this);
        } else if (c == this.stopoverOnCommand) {
            // If the journey is incomplete, the stopover lists are loaded first; run then sets
            // stopoverMode and shows this screen again.
            if (!this.journey.isComplete()) {
                this.pendingAction = 2;
                this.select(0);
                this.progressScreen = new WaitScreen(Localizer.getText("CMD_STOPOVER_UPD"), this, this);
                Display.getDisplay(Talnolor.midlet).setCurrent(this.progressScreen);
            } else {
                this.stopoverMode = true;
                // The selection is reset to the first row because the row layout changes.
                this.select(0);
                this.rebuildItems();
            }
        } else if (c == this.stopoverOffCommand) {
            this.stopoverMode = false;
            this.rebuildItems();
        } else if (c == trainCommand && this.journey != null) {
            // search upwards from the selection for the row of a leg
            boolean legFound = false;
            int row = this.getSelectedIndex();
            while (!legFound && row >= 0) {
                try {
                    // Rows without an Integer value, such as notices or stop rows, throw here and
                    // the search moves upwards. The first part row found ends the search, and a
                    // part of any kind other than 2 yields row -1.
                    int part = (Integer) this.getItem(row).getValue();
                    if (this.journey.getKind(part) != 2) {
                        row = -1;
                    }

                    legFound = true;
                } catch (Exception e) {
                    --row;
                }
            }

            // Row -1 also results when no part row lies at or above the selection.
            if (row == -1) {
                Talnolor.showScreen(new TextScreen(Localizer.getText("CAP_INFO"), Localizer.getText("NO_TRAININFO"), this));
                return;
            }

            // Opens the train view by creating a StopoverScreen at the leg's part index and firing
            // its trainOnCommand.
            StopoverScreen stopoverScreen = new StopoverScreen(this.journey, Talnolor.session, this);
            stopoverScreen.setIndex(((Integer) this.getItem(row).getValue()).intValue());
            stopoverScreen.commandAction(stopoverScreen.trainOnCommand, stopoverScreen);
        } else if (c == ItemListScreen.okCommand) {
            // OK on the toggle row runs the matching stopover command.
            if (item.getHint() != null && item.getHint().equals("ein")) {
                this.commandAction(this.stopoverOnCommand, this);
                return;
            }

            if (item.getHint() != null && item.getHint().equals("aus")) {
                this.commandAction(this.stopoverOffCommand, this);
                return;
            }

            if (item.getHint() != null && !item.getHint().equals("him") && !item.getHint().startsWith("so")) {
                int part = (Integer) item.getValue();
                int kind;
                // Kind 1 parts between the ends only show their detail label; at the ends they
                // lead to footpath steps or a map.
                if ((kind = this.journey.getKind(part)) == 1) {
                    if (part != 0 && part != this.journey.getPartCount() - 1) {
                        Talnolor.showScreen(new TextScreen(Localizer.getText("DET_FAHRT"), item.getLabel(), this));
                        return;
                    }

                    String stationName;
                    if (part == 0) {
                        stationName = this.journey.getTitle(part);
                    } else {
                        stationName = this.journey.getSubtitle(part);
                    }

                    LocationFilter station;
                    if ((station = StationListScreen.findStation(stationName)) != null && (station.getTypeIndex() != 1 || this.journey.getPartCount() == 1)) {
                        // Step one: without footpath data, the sync runs through pendingAction 1,
                        // whose run re-enters this handler with footpathLoaded set.
                        if (!this.footpathLoaded && Talnolor.session.getRouteLeg() == null) {
                            this.pendingAction = 1;
                            this.progressScreen = new WaitScreen(Localizer.getText("FOOTP_LOAD"), this, this);
                            Display.getDisplay(Talnolor.midlet).setCurrent(this.progressScreen);
                            return;
                        }

                        // Cleared so that the next OK press checks again.
                        this.footpathLoaded = false;
                        Connection2 connection;
                        // findFootpath may supply a separate connection for the start or the end.
                        // For the end, that connection's last part is used instead of this
                        // journey's index.
                        if ((connection = Talnolor.session.findFootpath(this.journey, part == 0)) == null) {
                            connection = this.journey;
                        } else if (part != 0) {
                            part = connection.getPartCount() - 1;
                        }

                        // Step two: with no steps and a footpath server configured, route info is
                        // fetched once through pendingAction 3, and footpathChecked lets the
                        // re-entry go on.
                        if (!this.footpathChecked && connection.getStepCount(part) == 0 && Talnolor.config.containsKey("URL_FW_SERVER")) {
                            this.pendingAction = 3;
                            this.progressScreen = new WaitScreen(Localizer.getText("FOOTP_LOAD"), this, this);
                            Display.getDisplay(Talnolor.midlet).setCurrent(this.progressScreen);
                            return;
                        }

                        this.footpathChecked = false;
                        JourneyDetailScreen stepScreen = null;
                        if (connection.getStepCount(part) > 0) {
                            stepScreen = new JourneyDetailScreen(connection, part, station, this);
                        }

                        String msg;
                        // The message depends on whether SyncMenu knows a request between the
                        // session's first and last places.
                        if (SyncMenu.hasRequestBetween(Talnolor.session.getFirstPlace(), Talnolor.session.getLastPlace())) {
                            msg = Localizer.getText("FOOTP_NOTYET");
                        } else {
                            msg = Localizer.getText("FOOTP_NOTAVAIL");
                        }

                        // The info row opens the step list; when there are no steps, it shows the
                        // message followed by the detail text.
                        if (item.getHint().equals("info")) {
                            if (stepScreen != null) {
                                Display.getDisplay(Talnolor.midlet).setCurrent(stepScreen);
                                return;
                            }

                            Display.getDisplay(Talnolor.midlet).setCurrent(new TextScreen(Localizer.getText("CAP_INFO"), msg,
                                    new TextScreen(Localizer.getText("DET_FAHRT"), item.getLabel(), this)));
                            return;
                        }

                        // The map row opens a MapView with the route; without route points, the
                        // message comes first and then the map.
                        if (item.getHint().equals("top")) {
                            MapView mapView = new MapView(station, this);
                            if (connection.getPointCount(part) > 0) {
                                mapView.setRoute(connection, part, stepScreen, false);
                                Display.getDisplay(Talnolor.midlet).setCurrent(mapView);
                                return;
                            }

                            mapView.setRoute(connection, part, null, false);
                            Display.getDisplay(Talnolor.midlet).setCurrent(new TextScreen(Localizer.getText("CAP_INFO"), msg, mapView));
                            return;
                        }
                    }
                } else if (kind == 2 && (item.getHint().equals("info") || item.getHint().equals("top"))) {
                    StopoverScreen stopoverScreen = new StopoverScreen(this.journey, Talnolor.session, this);
                    stopoverScreen.setIndex(part);
                    Talnolor.showScreen(stopoverScreen);
                    return;
                }
            }

            if (item.getHint().equals("him")) {
                Talnolor.showScreen(new TextScreen(Localizer.getText("RT_HIMINFO"), item.getLabel(), this));
                return;
            }

            // Remaining rows, such as departure and arrival rows, open the location menu.
            this.commandAction(this.locationCommand, d);
        }
    }

    /**
     * Runs at each minute tick. It rebuilds and schedules the next tick the same way as
     * showNotify, cancelling the spent Timer first.
     */
    public final void onTimer(int itemindex) {
        this.rebuildItems();
        DelayedCallTask t = new DelayedCallTask(this);
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
        }

        this.refreshTimer = new Timer();
        this.refreshTimer.schedule(t, 60000L - (new Date()).getTime() % 60000L);
    }

    /**
     * Game action Canvas.LEFT acts as back when there is no horizontal scroll.
     */
    protected final void onKeyPress(int keyCode) {
        int keyAction;
        if ((keyAction = ItemListScreen.getGameAction(this, keyCode)) == Canvas.LEFT && super.hScroll == 0) {
            this.commandAction(super.backCommand, this);
        } else {
            super.onKeyPress(keyCode);
        }
    }

    public final void onResult(LocationFilter result, int action) {
    }

    /**
     * Does the work selected by pendingAction while the WaitScreen is displayed. Branches 1 and 3
     * end by re-entering commandAction with okCommand, so the OK handling continues where it
     * stopped.
     */
    public final void run() {
        if (this.pendingAction == 0) {
            RealtimeOverviewForm.openWapPage(this.progressScreen, this.journey, this);
            return;
        } else if (this.pendingAction == 1) {
            // load footpaths
            SyncMenu syncMenu;
            // A sync that returns false ends here without further action.
            if (!(syncMenu = new SyncMenu(this.previousScreen)).performSync(this.progressScreen, this, false)) return;
            // A route loader is created only when a relation between the first and last places
            // exists for the current time. If its constructor fails, the error message is shown,
            // with the previous screen as the next one.
            if (RelationList.hasRelation(Talnolor.session.getFirstPlace(), Talnolor.session.getLastPlace(), new CalendarTime())) {
                RouteLoader loader;
                try {
                    loader = new RouteLoader(Talnolor.session.getFirstPlace(), Talnolor.session.getLastPlace());
                } catch (Throwable t) {
                    Display.getDisplay(Talnolor.midlet).setCurrent(new TextScreen(Localizer.getText("CAP_ERROR"), t.getMessage(), this.previousScreen));
                    return;
                }

                Talnolor.session.setRouteLeg(loader);
            }

            // Lets the re-entered OK handling skip the sync step once.
            this.footpathLoaded = true;
            this.commandAction(ItemListScreen.okCommand, this);
        } else if (this.pendingAction == 3) {
            // Uses the row that was selected when OK was pressed; its value must be the part
            // index.
            int part = (Integer) this.getSelectedItem().getValue();
            RouteDataParser parser;
            if ((parser = new RouteDataParser()).loadRouteInfo(this.journey, part, this.progressScreen)) {
                // slot 0 holds the footpath at the start, slot 1 the one at the end
                if (this.journey.footpathRoutes == null) {
                    this.journey.footpathRoutes = new RouteDataParser[2];
                }

                if (part == 0) {
                    this.journey.footpathRoutes[0] = parser;
                } else {
                    this.journey.footpathRoutes[1] = parser;
                }
            }

            // Set even when loading failed, so the OK handling goes on to show the message instead
            // of loading again.
            this.footpathChecked = true;
            this.commandAction(ItemListScreen.okCommand, this);
        } else if (this.pendingAction == 2) {
            // The progress has part count plus one steps, and updateStep receives the number of
            // parts whose stops have been loaded so far.
            this.progressScreen.addStep(this.journey.getPartCount() + 1);
            StopoverScreen stopoverScreen = new StopoverScreen(this.journey, Talnolor.session, this);
            int loadedLegs = 0;

            for (int part = 0; part < this.journey.getPartCount(); ++part) {
                // Only kind 2 parts without a loaded stop list are fetched, so an earlier partial
                // load is resumed.
                if (this.journey.getKind(part) == 2 && !this.journey.isLegLoaded(part)) {
                    ++loadedLegs;
                    Vector stops;
                    if ((stops = stopoverScreen.loadStopovers(this.progressScreen, part)) == null) {
                        // a network or parse error or a cancelled wait was already dealt with
                        if (!stopoverScreen.failureShown) {
                            this.journey.clearCache();
                            Talnolor.showScreen(new TextScreen(Localizer.getText("CAP_ERROR"), Localizer.getText("STOPOVER_ERR"), this));
                        }
                        return;
                    }

                    // Stored in the journey so that rebuildItems can read them with getLegStopsAt.
                    this.journey.setLegStops(stops, part);
                }

                this.progressScreen.updateStep(loadedLegs);
            }

            this.progressScreen.finishStep();
            // Showing this screen triggers showNotify, which rebuilds the list in stopover mode.
            this.stopoverMode = true;
            Talnolor.showScreen(this);
        }
    }
}

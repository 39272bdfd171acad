/*
 * Lays out and paints one row of a custom list or form: optional left and right image columns, one
 * or more text runs with their own font, color and alignment, an optional smaller sub label, a
 * background and optional separator lines. paint does both drawing and measuring: with a null
 * Graphics it only computes positions, and getPreferredWidth and getPreferredHeight reuse it that
 * way. A fixed width of zero keeps all runs on one line and paint returns the width used, while a
 * positive fixed width sends the runs through wrapText and paint returns the wrapped height. The
 * fonts are static and shared by every item, so updateFonts or setFontSize must run before any
 * item is measured or painted.
 */
package app.ui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FormItem {

    /**
     * Drawn left to right before the text; null entries are skipped, but a non-empty array still
     * adds a space-wide gap after the column.
     */
    private SymbolImage[] leftImages = null;

    /**
     * Drawn after the text, or against the right edge when the last style holds 'R'; paint does
     * not check entries for null, and setRightImage only stores a non-null image.
     */
    private SymbolImage[] rightImages = null;

    private SymbolImage[] lowerImages = null;

    private SymbolImage[] overlayImages = null;

    /**
     * Text runs painted in order; index i pairs with styles[i], colors[i] and focusColors[i].
     */
    private String[] texts = null;

    /**
     * Per-run style string. In single-line layout, a first character 'B' selects the bold font, a
     * second character 'R' right-aligns the run, and the rest is a template whose width reserves
     * the run's column; wrapText accepts 'B' anywhere in the string.
     */
    private String[] styles = null;

    /**
     * Only returned by getLabel; paint draws texts, so setting it later does not change what is
     * drawn.
     */
    private String label = null;

    /**
     * Drawn in the small font under the main line; an empty string draws nothing but recenters the
     * main line.
     */
    private String subLabel = null;

    protected String hint = null;

    protected Object value = null;

    /**
     * Text color per run; the entry at index texts.length colors the sub label, and a missing
     * entry leaves the color paint set before, white when focused or black otherwise.
     */
    private int[] colors = null;

    /**
     * Same layout as colors, used instead while focused.
     */
    private int[] focusColors = null;

    private int backgroundColor = 0x00FFFFFF;

    /**
     * Fill for the whole row while focused, taking the place of the back image or background
     * color.
     */
    private int focusBackground = 0x00C20023;

    // 0 = default, 1 = top, 2 = bottom
    private int alignment = 0;

    /**
     * Color of a one-pixel line along the bottom edge; -1 draws none.
     */
    private int bottomLine = -1;

    /**
     * Color of a line along the top edge; -1 draws none, and any other value also moves the
     * content down one pixel and adds one to the preferred height.
     */
    private int topLine = -1;

    /**
     * Zero means one unwrapped line whose width comes from the content; a positive value is the
     * wrap width and makes paint return a height instead of a width.
     */
    private int fixedWidth = 0;

    private boolean changed = false;

    protected boolean focused = false;

    /**
     * Stretched over the row when not focused, through the shared scaled-image cache below.
     */
    private Image backImage = null;

    private Image spareImage = null;

    /**
     * Source of the last scaled image; with scaledImage it forms a one-entry cache shared by all
     * items, so rows with the same back image and size reuse one scaled copy.
     */
    private static Image cachedImage = null;

    private static Image scaledImage = null;

    /**
     * Set by updateFonts and null until then, while paint and both measuring methods dereference
     * it.
     */
    public static Font normalFont = null;

    public static Font boldFont = null;

    private static Font smallFont = null;

    /**
     * Plain text row without a label, so getLabel returns null.
     */
    public FormItem(String singleText) {
        texts = new String[]{singleText};
    }

    public FormItem(SymbolImage aLeftImage, String aLabel, String aSubLabel) {
        if (aLeftImage != null) {
            leftImages = new SymbolImage[]{aLeftImage};
        }
        texts = new String[]{aLabel};
        label = aLabel;
        subLabel = aSubLabel;
    }

    public FormItem(SymbolImage aLeftImage, String aLabel) {
        if (aLeftImage != null) {
            leftImages = new SymbolImage[]{aLeftImage};
        }
        texts = new String[]{aLabel};
        label = aLabel;
    }

    public FormItem(String aLabel, String aSubLabel) {
        texts = new String[]{aLabel};
        label = aLabel;
        subLabel = aSubLabel;
    }

    /**
     * texts needs at least one entry because the first becomes the label; a non-null styles array
     * must match texts in length, or wrapText lays out nothing.
     */
    public FormItem(SymbolImage[] leftImages, String[] texts, String[] styles) {
        this.leftImages = leftImages;
        rightImages = null;
        this.texts = texts;
        this.styles = styles;
        label = texts[0];
    }

    /**
     * Stores the size index (0 small, 1 medium, 2 large) in the "Font" record store and reloads
     * the shared fonts at once.
     */
    public static void setFontSize(int sizeNr) {
        RecordCache store = RecordCache.getStore("Font");
        store.putString("size", "" + sizeNr);
        updateFonts();
    }

    /**
     * On first use, with nothing stored, it stores 1 and returns it, so medium is the default; a
     * non-numeric stored value makes parseInt throw.
     */
    public static int getFontSize() {
        RecordCache store = RecordCache.getStore("Font");
        String storedSize = store.getString("size");

        if (storedSize == null) {
            setFontSize(1);
            return 1;
        } else {
            return Integer.parseInt(storedSize);
        }
    }

    /**
     * Maps the size index to three fonts of the default face: 0 uses small everywhere, 1 medium
     * with a small sub font, 2 large with a medium sub font; any other index leaves the fonts as
     * they were.
     */
    public static void updateFonts() {
        switch (getFontSize()) {
            case 0:
                normalFont = Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_PLAIN, Font.SIZE_SMALL);
                boldFont = Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_BOLD, Font.SIZE_SMALL);
                smallFont = Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_PLAIN, Font.SIZE_SMALL);
                break;
            case 1:
                normalFont = Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                boldFont = Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                smallFont = Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_PLAIN, Font.SIZE_SMALL);
                break;
            case 2:
                normalFont = Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_PLAIN, Font.SIZE_LARGE);
                boldFont = Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_BOLD, Font.SIZE_LARGE);
                smallFont = Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        }
    }

    public final void setSubLabel(String aSubLabel) {
        subLabel = aSubLabel;
    }

    public final void setRightImage(SymbolImage rightImage) {
        if (rightImage == null) {
            rightImages = null;
        } else {
            rightImages = new SymbolImage[1];
            rightImages[0] = rightImage;
        }
    }

    /**
     * Builds a one-element array even for null, unlike setRightImage; paint skips the null entry
     * but still leaves the gap after the column.
     */
    public final void setLeftImage(SymbolImage leftImage) {
        leftImages = new SymbolImage[1];
        leftImages[0] = leftImage;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return label;
    }

    /**
     * Alignment 2 makes paint move each left and right image up by the full row height from its
     * centered position.
     */
    public final void setAlignBottom(boolean autoScroll) {
        alignment = 2;
    }

    /**
     * Alignment 1 makes the row at least as tall as its tallest left image plus one, both in
     * getPreferredHeight and in the wrapped height that paint returns.
     */
    public final void setAlignTop(int align) {
        alignment = 1;
    }

    public final String getHint() {
        return hint;
    }

    public final void setHint(String hint) {
        this.hint = hint;
    }

    public final Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public final void setFixedWidth(int fixedWidth) {
        this.fixedWidth = fixedWidth;
    }

    /**
     * A fixed width wins; otherwise a measuring paint with no Graphics returns the content width
     * of left images, runs, spaces and right images, widened to fit the sub label.
     */
    public final int getPreferredWidth() {
        if (fixedWidth != 0) {
            return fixedWidth;
        }
        return paint(null, 0, 0, fixedWidth, getPreferredHeight());
    }

    /**
     * With a fixed width, the wrapped height comes from a measuring paint; otherwise it is one
     * normal-font line plus one pixel, plus a small-font line when there is a sub label, e.g. 16-
     * and 12-pixel fonts give 17 + 13 = 30.
     */
    public final int getPreferredHeight() {
        int height;

        if (fixedWidth != 0) {
            height = paint(null, 0, fixedWidth, 0, 20);
        } else {
            height = normalFont.getHeight() + 1;

            if (subLabel != null) {
                height += smallFont.getHeight() + 1;
            }

            if ((leftImages != null) && (alignment == 1)) {
                for (int i = 0; i < leftImages.length; i++) {
                    if (leftImages[i] != null && leftImages[i].height > height) {
                        height = leftImages[i].height + 1;
                    }
                }
            }
        }

        if (topLine != -1) {
            height++;
        }

        return height;
    }

    public final void setBottomLine(int color) {
        bottomLine = color;
    }

    public final void setTopLine(int color) {
        topLine = color;
    }

    /**
     * Does nothing here; TextInputItem overrides it to start editing.
     */
    public void openEditor(boolean defaultReminder) {
    }

    public void setFocused(boolean aFocused) {
        focused = aFocused;
    }

    /**
     * Scratch state of wrapText: the x offset where the next run continues on the current line,
     * carried from one run to the next.
     */
    private int lineWidth = 0;

    /**
     * Scratch state of wrapText: the number of line breaks so far across all runs.
     */
    private int lineCount = 0;

    /**
     * Flows the runs into lines no wider than width, each run continuing on the line where the
     * previous one ended, and draws them when g is given. Returns the block height as line count
     * times normal-font height plus one, e.g. two breaks with a 16-pixel font give 3 * 17 = 51.
     */
    private int wrapText(Graphics g, int startX, int startLine, int width, int anchor) {
        // Without texts, or when styles does not pair one-to-one with them, nothing is laid out
        // and the height is 0.
        if ((texts == null) || (styles != null && texts.length != styles.length)) {
            return 0;
        }

        lineWidth = 0;
        lineCount = 0;

        for (int i = 0; i < texts.length; i++) {
            // Where this run starts, as the x offset on its first line and the line index, both
            // used when its lines are drawn.
            final int oldStartX = lineWidth;
            final int oldLineCount = lineCount;
            final Font font = (((styles != null) && (styles[i].indexOf("B") != -1)) ? boldFont
                    : normalFont);

            // Focus colors win while focused; a run without an entry keeps whatever color was set
            // before.
            if (g != null) {
                if ((focused) && (focusColors != null) && (i < focusColors.length)) {
                    g.setColor(focusColors[i]);
                } else {
                    if ((colors != null) && (i < colors.length)) {
                        g.setColor(colors[i]);
                    }
                }

                g.setFont(font);
            }

            // split the text into words, each keeping its trailing separator
            String text = texts[i];
            Vector words = new Vector();
            StringBuffer buffer = new StringBuffer();
            for (int pos = 0; pos < text.length(); pos++) {
                char ch = text.charAt(pos);
                // A newline first flushes the word before it and then becomes a word of its own,
                // so the next loop can match it as exactly "\n"; the flush may add an empty word,
                // which adds no width.
                if (ch == '\n') {
                    words.addElement(buffer.toString());
                    buffer.setLength(0);
                }
                buffer.append(ch);
                if (ch == '\n' || ch == ' ' || ch == ':' || ch == '-') {
                    words.addElement(buffer.toString());
                    buffer.setLength(0);
                }
            }
            // The remainder after the last separator is the final word, possibly empty.
            words.addElement(buffer.toString());
            buffer.setLength(0);

            // collect the words into lines fitting the available width
            Vector lines = new Vector();
            Enumeration e = words.elements();
            while (e.hasMoreElements()) {
                String word = (String) e.nextElement();
                // Forced break: the pending line is closed whatever its width.
                if (word.equals("\n")) {
                    lines.addElement(buffer.toString());
                    buffer.setLength(0);
                    lineWidth = 0;
                    lineCount++;
                    continue;
                }
                buffer.append(word);
                // Trimmed so a trailing space or separator does not force a break; the room left
                // on this line is width less what earlier runs already used on it.
                while (font.stringWidth(buffer.toString().trim()) > width - lineWidth) {
                    // The buffer holds only this word, so the word alone does not fit.
                    if (buffer.length() == word.length()) {
                        // The line already holds text from an earlier run, so an empty line is
                        // closed here and the word is retried at the start of a fresh line.
                        if (lineWidth > 0) {
                            lines.addElement("");
                            lineWidth = 0;
                            lineCount++;
                            continue;
                        }
                        // a single word too long for a line is cut
                        do {
                            // Drops characters from the end until the prefix fits or nothing is
                            // left.
                            buffer.setLength(Math.max(0, buffer.length() - 1));
                        } while (font.stringWidth(buffer.toString()) > width - lineWidth && buffer.length() > 0);
                        // The fitting prefix becomes a line and the rest of the word is retried on
                        // the next, so a word twice the width is split over at least two lines.
                        lines.addElement(buffer.toString());
                        word = word.substring(buffer.length());
                    } else {
                        // Removes the word again, closes the line with what fitted, and starts the
                        // next line with the word.
                        buffer.setLength(Math.max(0, buffer.length() - word.length()));
                        lines.addElement(buffer.toString());
                    }
                    lineWidth = 0;
                    lineCount++;
                    buffer.setLength(0);
                    buffer.append(word);
                }
            }
            // The last partial line stays open: its width is added to the offset, which is zero
            // after a break, so the next run continues after it.
            lines.addElement(buffer.toString());
            lineWidth += font.stringWidth(buffer.toString());

            for (int ii = 0; ii < lines.size(); ii++) {
                int modx = 0;

                // Only a run's first line continues after the previous run; later lines start at
                // the left edge.
                if (ii > 0) {
                    modx = 0;
                } else {
                    modx = oldStartX;
                }

                if (g != null) {
                    // vertical offset for mixing two different fonts on one line
                    int yMod = (normalFont.getHeight() - font.getHeight() - 1) / 2;

                    // Each line sits one pixel into its slot of normal-font height plus one;
                    // trimming keeps separators at line ends from taking space.
                    g.drawString(((String) lines.elementAt(ii)).trim(), startX + modx,
                            startLine + yMod + (oldLineCount + ii) * (normalFont.getHeight() + 1) + 1, anchor);
                }
            }

        }

        // Counts every line including the open last one, even when it is empty.
        return (lineCount + 1) * (normalFont.getHeight() + 1);
    }

    /**
     * Draws the row into the rectangle, or with g null only measures it. Returns the used width in
     * single-line mode or the text height in wrapped mode; the clip is narrowed to the rectangle
     * while drawing and restored before returning.
     */
    public final int paint(Graphics g, int x, int y, int width, int height) {
        int xClipOld = 0;
        int yClipOld = 0;
        int wClipOld = 0;
        int hClipOld = 0;

        // save old cliprect
        if (g != null) {
            xClipOld = g.getClipX();
            yClipOld = g.getClipY();
            wClipOld = g.getClipWidth();
            hClipOld = g.getClipHeight();

            // set new clip
            g.clipRect(x, y, width, height);
        }

        if (g != null) {
            paintBackground(g, x, y, width, height);
        }

        // A top line takes the first pixel row, so everything else moves down by one.
        if (topLine != -1) {
            if (g != null) {
                g.setColor(topLine);
                g.drawLine(x, y, x + width, y);
            }

            y++;
            height--;
        }

        // Default color for runs without a color entry.
        if (g != null) {
            if (focused) {
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0x000000);
            }
        }

        int startX = 0;
        int subLabelWidth = 0;

        if ((leftImages != null)) {
            for (int i = 0; i < leftImages.length; i++) {
                if (leftImages[i] != null) {
                    // Each image is centered vertically but never starts above the row.
                    int startY = y + (height - leftImages[i].height) / 2;

                    if (startY < y) {
                        startY = y;
                    }

                    if (alignment == 2) {
                        startY -= height;
                    }

                    if (g != null) {
                        leftImages[i].draw(g, x + startX, startY,
                                Graphics.LEFT | Graphics.TOP);
                    }

                    startX += leftImages[i].width + 1;
                }
            }

            // A space-wide gap separates the image column from the text, even when every entry was
            // null.
            if (leftImages.length > 0) {
                startX += normalFont.stringWidth(" ");
            }
        }

        // Without left images the text starts one pixel in.
        if ((leftImages == null) || (leftImages.length == 0)) {
            startX++;
        }

        int rightWidth = 0;

        // Reserves room for the right images: each width plus one, plus one space.
        if ((rightImages != null)) {
            for (int i = 0; i < rightImages.length; i++) {
                rightWidth += rightImages[i].width + 1;
            }

            if (rightImages.length > 0) {
                rightWidth += normalFont.stringWidth(" ");
            }
        }

        int startY;

        if (fixedWidth == 0) {
            // Centers a block of the preferred height in the row; the offset is negative when the
            // row is shorter.
            startY = (height - getPreferredHeight()) / 2;

            if (subLabel != null) {
                if (g != null) {
                    if (!subLabel.equals("")) {
                        if (g != null) {
                            if ((focused) && (focusColors != null) && (texts.length < focusColors.length)) {
                                // Index texts.length of the color arrays belongs to the sub label.
                                g.setColor(focusColors[texts.length]);
                            } else {
                                if ((colors != null) && (texts.length < colors.length)) {
                                    g.setColor(colors[texts.length]);
                                }
                            }

                            g.setFont(smallFont);
                            g.drawString(
                                    subLabel,
                                    x + startX,
                                    y + startY + 1 + boldFont.getHeight() + 1,
                                    Graphics.LEFT | Graphics.TOP);
                        }
                    } else {
                        // An empty sub label draws nothing, and the main line is centered on its
                        // own instead.
                        startY = (height - boldFont.getHeight() + 1) / 2;
                    }
                }

                // Counted even when measuring, so the returned width covers the sub label.
                subLabelWidth = startX + smallFont.stringWidth(subLabel);
            }

            for (int i = 0; i < texts.length; i++) {
                int startXText = startX;
                // Without styles every run is bold.
                Font font = boldFont;

                if (styles != null) {
                    if (styles[i].charAt(0) == 'B') {
                        font = boldFont;
                    } else {
                        font = normalFont;
                    }

                    // The last run ends at the right edge before the right images; any other run
                    // ends at the right of its template column.
                    if (styles[i].charAt(1) == 'R') {
                        if (i == styles.length - 1) {
                            startXText = width - font.stringWidth(texts[i]) - rightWidth;
                        } else {
                            startXText = startX
                                    + font.stringWidth(styles[i].substring(2))
                                    - font.stringWidth(texts[i]);
                        }
                    }

                    // The column is as wide as the wider of template and text, so a longer text
                    // pushes later runs right.
                    startX += Math.max(
                            font.stringWidth(styles[i].substring(2)),
                            font.stringWidth(texts[i]));
                } else {
                    startX += font.stringWidth(texts[i]);
                }

                // One space between runs, none after the last.
                if (i < (texts.length - 1)) {
                    startX += normalFont.stringWidth(" ");
                }

                if (g != null) {
                    if ((focused) && (focusColors != null) && (i < focusColors.length)) {
                        g.setColor(focusColors[i]);
                    } else {
                        if ((colors != null) && (i < colors.length)) {
                            g.setColor(colors[i]);
                        }
                    }

                    g.setFont(font);
                    // vertical offset for mixing two different fonts on one line
                    int yMod = (normalFont.getHeight() - font.getHeight() - 1) / 2;

                    g.drawString(texts[i], x + startXText, y + yMod + startY + 1, Graphics.LEFT | Graphics.TOP);
                }
            }
        } else {
            int anchor = Graphics.LEFT | Graphics.TOP;
            int textX = startX;

            // A first style with 'R' as second character right-aligns the whole wrapped block
            // against the right images through a right anchor.
            if ((styles != null) && (styles.length > 0) && (styles[0].length() > 1)
                && (styles[0].charAt(1) == 'R')) {
                anchor = Graphics.RIGHT | Graphics.TOP;
                textX = width - rightWidth;
            }

            // The wrap width is the fixed width less the left column and the right images; the
            // returned height becomes startY and later paint's result.
            startY = wrapText(g, x + textX, y, fixedWidth - startX
                    - rightWidth, anchor);

            if ((subLabel != null) && (g != null)) {
                if ((focused) && (focusColors != null) && (texts.length < focusColors.length)) {
                    g.setColor(focusColors[texts.length]);
                } else {
                    if ((colors != null) && (texts.length < colors.length)) {
                        g.setColor(colors[texts.length]);
                    }
                }

                g.setFont(smallFont);
                // The sub label goes directly under the wrapped text.
                g.drawString(subLabel, x + startX, y + startY + 1, Graphics.LEFT | Graphics.TOP);
            }

            // Top alignment makes the height at least the tallest left image plus one.
            if ((leftImages != null) && (alignment == 1)) {
                for (int i = 0; i < leftImages.length; i++) {
                    if (leftImages[i] != null && leftImages[i].height > startY) {
                        startY = leftImages[i].height + 1;
                    }
                }
            }

            // In wrapped mode the right images start at the fixed width less their own room.
            startX = fixedWidth - rightWidth;
        }

        if ((rightImages != null)) {
            int startX2 = startX + normalFont.stringWidth(" ");

            // When the last style holds 'R', the images are pinned to the row's right edge, and
            // the strip under them is repainted with the background first, covering any text that
            // ran into it.
            if ((styles != null) && (styles.length >= 0)
                && (styles[styles.length - 1].indexOf('R') != -1)) {
                startX2 = width - rightWidth + normalFont.stringWidth(" ");

                if (g != null) {
                    g.clipRect(width - rightWidth + x, y, rightWidth, height);
                    paintBackground(g, x, y, width, height);
                    g.clipRect(x, y, width, height);
                }
            }

            for (int i = 0; i < rightImages.length; i++) {
                int startY2 = y + (height - rightImages[i].height) / 2;

                if (startY2 < y) {
                    startY2 = y;
                }

                if (alignment == 2) {
                    startY2 -= height;
                }

                if (g != null) {
                    rightImages[i].draw(g, x + startX2, startY2, Graphics.LEFT | Graphics.TOP);
                }

                startX2 += rightImages[i].width + 1;
            }

            // Adds the right column to the measured width.
            startX += rightWidth;
        }

        // The sub label may be wider than the main line.
        if (startX < subLabelWidth) {
            startX = subLabelWidth;
        }

        // restore old cliprect
        if (g != null) {
            g.setClip(xClipOld, yClipOld, wClipOld, hClipOld);
        }

        // Wrapped rows report their height, single-line rows their width.
        if (fixedWidth > 0) {
            return startY;
        } else {
            return startX;
        }
    }

    /**
     * Fills the row with the focus color when focused, else with the scaled back image or the
     * plain color, then draws the bottom line on the last pixel row over that fill.
     */
    private void paintBackground(Graphics g, int x, int y, int width, int height) {
        if (focused) {
            g.setColor(focusBackground);
            g.fillRect(x, y, width, height);
        } else {
            if (backImage != null) {
                // Rescales only when the cached source differs or the cached copy has another
                // size; since the cache is static, rows with different sizes rescale each time
                // they alternate.
                if (cachedImage == null || !cachedImage.equals(backImage)
                    || scaledImage.getWidth() != width || scaledImage.getHeight() != height) {
                    scaledImage = TextUtils.scaleImage(backImage, width, height);
                }
                cachedImage = backImage;
                g.drawImage(scaledImage, x, y, Graphics.LEFT | Graphics.TOP);
            } else {
                g.setColor(backgroundColor);
                g.fillRect(x, y, width, height);
            }
        }
        if (bottomLine != -1) {
            g.setColor(bottomLine);
            g.drawLine(x, y + height - 1, x + width, y + height - 1);
        }
    }

    /**
     * Index i colors run i and index texts.length the sub label; a shorter array leaves later
     * parts in the default color.
     */
    public final void setTextColors(final int[] c) {
        colors = c;
    }

    public final void setFocusColors(final int[] c) {
        focusColors = c;
    }

    public final void setStyles(String[] styles) {
        this.styles = styles;
    }

    public final void setBackgroundColor(int aBackgroundColor) {
        backgroundColor = aBackgroundColor;
    }

    public final int getBackgroundColor() {
        return backgroundColor;
    }

    public final void setFocusBackground(int aFocusBackground) {
        focusBackground = aFocusBackground;
    }

    public final int getFocusBackground() {
        return focusBackground;
    }

    public final void markChanged(boolean aChanged) {
        changed = aChanged;
    }

    public final boolean isChanged() {
        return changed;
    }

    public final void setBackImage(Image backImage) {
        this.backImage = backImage;
    }

    /**
     * One entry per run plus one for the sub label, all the same color; it needs texts set, which
     * every constructor does.
     */
    public final void setAllColors(final int color) {
        colors = new int[texts.length + 1];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = color;
        }
    }
}

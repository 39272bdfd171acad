package app.ui;

import de.talnolor.j2me.Talnolor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The texts of the current language, the bundled resources, and the app's date and time formats.
 * Day numbers count local days from 1999-12-31, so 2000-01-01 is day 1; the binary data uses the
 * same scale.
 */
public final class Localizer {
    private static final String LANG_TOKEN = "[LANG]";
    /** Days from 1970-01-01 to 1999-12-31. */
    private static final int DAY_ZERO = 10956;

    private static Hashtable strings;

    private Localizer() {
    }

    /** Never null: a key the table lacks, or any key before loadStrings, comes back unchanged. */
    public static String getText(final String key) {
        final String text = strings == null ? null : (String) strings.get(key);
        return text == null ? key : text;
    }

    /** The downloaded language in RMS "i18n" if there is one, else the bundled "/strings". */
    public static boolean loadStrings() {
        byte[] data = RecordCache.getStore("i18n").getBytes("strings");
        if (data == null) {
            data = readResource("/strings");
        }
        final Hashtable table = TextUtils.parseProperties(data);
        if (table == null) {
            return false;
        }
        strings = table;
        return true;
    }

    /** Keeps a downloaded strings file for the next loadStrings; throws if it holds no key. */
    public static void storeLocale(final byte[] data) {
        if (TextUtils.parseProperties(data) == null) {
            throw new RuntimeException("No strings in language file");
        }
        RecordCache.getStore("i18n").put("strings", data);
    }

    /**
     * Puts the current language code in place of every "[LANG]". The code is the strings table's
     * INT_LANG, or else the first code of the config's LANGS, the bundled language.
     */
    public static String replaceLangTokens(String url) {
        String code = strings == null ? null : (String) strings.get("INT_LANG");
        if (code == null) {
            code = TextUtils.splitOn((String) Talnolor.config.get("LANGS"), ",")[0].trim();
        }
        int pos;
        while ((pos = url.indexOf(LANG_TOKEN)) != -1) {
            url = url.substring(0, pos) + code + url.substring(pos + LANG_TOKEN.length());
        }
        return url;
    }

    /** The "key=value" resource "/"+name; an empty table when it is missing. */
    public static Hashtable loadPropertiesTable(final String name) {
        final Hashtable table = TextUtils.parseProperties(readResource("/" + name));
        return table == null ? new Hashtable() : table;
    }

    /** The text resource "/"+name, or null when it is missing. */
    public static String loadPropertiesText(final String name) {
        final byte[] data = readResource("/" + name);
        return data == null ? null : TextUtils.decode(data);
    }

    /** The bundled resource at path, or null when it is missing or can't be read. */
    public static byte[] readResource(final String path) {
        final InputStream in = Localizer.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (final IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (final IOException e) {
            }
        }
    }

    public static int dayNumber(final CalendarTime time) {
        return time.getMinutes() / 1440 - DAY_ZERO;
    }

    /** Local midnight of the day. */
    public static CalendarTime fromDayNumber(final int day) {
        // Civil date from days since 1970-01-01 (proleptic Gregorian calendar).
        final int z = day + DAY_ZERO + 719468;
        final int era = (z >= 0 ? z : z - 146096) / 146097;
        final int doe = z - era * 146097;
        final int yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
        final int doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
        final int mp = (5 * doy + 2) / 153;
        final int month = mp < 10 ? mp + 2 : mp - 10;
        final CalendarTime time = new CalendarTime();
        time.setField(Calendar.YEAR, yoe + era * 400 + (month <= 1 ? 1 : 0));
        time.setField(Calendar.MONTH, month);
        time.setField(Calendar.DATE, doy - (153 * mp + 2) / 5 + 1);
        time.setField(Calendar.HOUR_OF_DAY, 0);
        time.setField(Calendar.MINUTE, 0);
        time.setField(Calendar.SECOND, 0);
        time.setField(Calendar.MILLISECOND, 0);
        return time;
    }

    /** hhmm is hours * 100 + minutes; 2400 and more fall on the following days. */
    public static CalendarTime makeDateTime(final int day, final int hhmm) {
        final CalendarTime time = fromDayNumber(day + hhmm / 2400);
        time.setField(Calendar.HOUR_OF_DAY, hhmm % 2400 / 100);
        time.setField(Calendar.MINUTE, hhmm % 100);
        return time;
    }

    public static int hhmmOf(final CalendarTime time) {
        return time.getField(Calendar.HOUR_OF_DAY) * 100 + time.getField(Calendar.MINUTE);
    }

    /** "HH:MM" with the hour taken mod 24: 2537 gives "01:37". */
    public static String formatHhmm(final int hhmm) {
        return twoDigits(hhmm / 100 % 24) + ":" + twoDigits(hhmm % 100);
    }

    public static String formatClock(final CalendarTime time) {
        return formatHhmm(hhmmOf(time));
    }

    /**
     * Weekday text INT_WEd (d = 0 for Sunday), a space, then DD, MM and YYYY joined by
     * INT_DATSEP. DateTimeEditor and DateInputForm edit the digits by position.
     */
    public static String formatDate(final CalendarTime time) {
        final String sep = getText("INT_DATSEP");
        return getText("INT_WE" + (time.getField(Calendar.DAY_OF_WEEK) - 1)) + " "
                + twoDigits(time.getField(Calendar.DATE)) + sep
                + twoDigits(time.getField(Calendar.MONTH) + 1) + sep + time.getField(Calendar.YEAR);
    }

    /** The text centred in a framed w x h box, as a mutable image. */
    public static Image renderLabel(final String text, final int width, final int height) {
        final Image image = Image.createImage(width, height);
        final Graphics g = image.getGraphics();
        final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setColor(0x000000);
        g.drawRect(0, 0, width - 1, height - 1);
        g.setFont(font);
        g.drawString(text, width / 2, (height - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
        return image;
    }

    private static String twoDigits(final int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }
}

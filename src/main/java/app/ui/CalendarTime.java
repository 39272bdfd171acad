package app.ui;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A point in time in the device's time zone. "Now" is the device clock plus the user's
 * correction, which DateTimeForm sets and the "timeoffset" store keeps.
 */
public final class CalendarTime {
    private static long timeOffset = 0;
    private static final String MONTHS = "JANFEBMARAPRMAYJUNJULAUGSEPOCTNOVDEC";

    private final Calendar calendar = Calendar.getInstance();

    public CalendarTime() {
        setMillis(System.currentTimeMillis() + timeOffset);
    }

    public CalendarTime(final CalendarTime other) {
        setMillis(other.getMillis());
    }

    public CalendarTime(final Date date) {
        setJavaDate(date);
    }

    public static void initTimeOffset() {
        final String stored = RecordCache.getStore("timeoffset").getString("offset");
        timeOffset = stored == null ? 0 : Long.parseLong(stored);
    }

    /** trueNow is what the user says the time is now. */
    public static void updateTimeOffset(final CalendarTime trueNow) {
        timeOffset = trueNow.getMillis() - System.currentTimeMillis();
        RecordCache.getStore("timeoffset").putString("offset", Long.toString(timeOffset));
    }

    /**
     * An RFC-822 date such as "Sat, 07 Sep 2002 09:42:31 +0200" (weekday, seconds and zone
     * optional) as UTC millis, or -1 when it can't be read.
     */
    public static long parseDate(final String text) {
        try {
            final String[] tokens = TextUtils.splitOn(text.substring(text.indexOf(',') + 1).trim(), " ");
            final String[] f = new String[5];
            int n = 0;
            for (int i = 0; i < tokens.length && n < 5; i++) {
                if (tokens[i].length() > 0) {
                    f[n++] = tokens[i];
                }
            }
            final int day = Integer.parseInt(f[0]);
            final int month = MONTHS.indexOf(f[1].substring(0, 3).toUpperCase());
            if (month % 3 != 0 || day < 1 || day > 31) {
                return -1;
            }
            int year = Integer.parseInt(f[2]);
            if (f[2].length() <= 2) {
                year += year < 50 ? 2000 : 1900;
            }
            final String[] hms = TextUtils.splitOn(f[3], ":");
            long seconds = Integer.parseInt(hms[0]) * 3600L + Integer.parseInt(hms[1]) * 60L
                    + (hms.length > 2 ? Integer.parseInt(hms[2]) : 0);
            seconds -= zoneSeconds(f[4]);
            return (daysFromCivil(year, month / 3, day) * 86400L + seconds) * 1000L;
        } catch (final Exception e) {
            return -1;
        }
    }

    /** Whether both instants have the same daylight saving offset. */
    public static boolean inSameDstPeriod(final long millis1, final long millis2) {
        return dstOffset(millis1) == dstOffset(millis2);
    }

    public long getMillis() {
        return calendar.getTime().getTime();
    }

    public void setMillis(final long millis) {
        calendar.setTime(new Date(millis));
    }

    /** Minutes since 1970-01-01 00:00 local time, so that local days are 1440 minutes each. */
    public int getMinutes() {
        return (int) (daysFromCivil(getField(Calendar.YEAR), getField(Calendar.MONTH), getField(Calendar.DATE)) * 1440
                + getField(Calendar.HOUR_OF_DAY) * 60 + getField(Calendar.MINUTE));
    }

    public int getField(final int field) {
        return calendar.get(field);
    }

    /** Like Calendar.set: fields set one after another are only combined on the next read. */
    public void setField(final int field, final int value) {
        calendar.set(field, value);
    }

    public Date toDate() {
        return calendar.getTime();
    }

    public void setJavaDate(final Date date) {
        calendar.setTime(date);
    }

    /** The millis that show this wall-clock time in a zone without daylight saving. */
    public long getStandardMillis() {
        return getMillis() + dstOffset(getMillis());
    }

    /** Short date and time: formatDate without weekday and year, e.g. "24.12. 17:30". */
    public String toShortString() {
        final String date = Localizer.formatDate(this);
        return date.substring(date.indexOf(' ') + 1, date.length() - 4) + " " + Localizer.formatClock(this);
    }

    /** The date as Localizer.formatDate gives it, followed by the clock time if withTime. */
    public String format(final boolean withTime) {
        return Localizer.formatDate(this) + (withTime ? " " + Localizer.formatClock(this) : "");
    }

    /** Days from 1970-01-01 to the given date of the Gregorian calendar; month is 0-based. */
    private static long daysFromCivil(int year, final int month, final int day) {
        final int m = month + 1;
        if (m <= 2) {
            year--;
        }
        final long era = (year >= 0 ? year : year - 399) / 400;
        final long yoe = year - era * 400;
        final long doy = (153 * (m + (m > 2 ? -3 : 9)) + 2) / 5 + day - 1;
        final long doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
        return era * 146097 + doe - 719468;
    }

    private static int zoneSeconds(final String zone) {
        if (zone == null) {
            return 0;
        }
        if (zone.startsWith("+") || zone.startsWith("-")) {
            final int hhmm = Integer.parseInt(zone.substring(1));
            final int seconds = (hhmm / 100) * 3600 + (hhmm % 100) * 60;
            return zone.charAt(0) == '-' ? -seconds : seconds;
        }
        // The North American zone names of RFC 822; any other name counts as GMT.
        final int i = "ESTEDTCSTCDTMSTMDTPSTPDT".indexOf(zone.toUpperCase());
        if (i < 0 || i % 3 != 0 || zone.length() != 3) {
            return 0;
        }
        final int[] hours = {-5, -4, -6, -5, -7, -6, -8, -7};
        return hours[i / 3] * 3600;
    }

    private static int dstOffset(final long millis) {
        final TimeZone zone = TimeZone.getDefault();
        final int raw = zone.getRawOffset();
        final Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.setTime(new Date(millis + raw));
        final int msOfDay = ((c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)) * 60
                + c.get(Calendar.SECOND)) * 1000 + c.get(Calendar.MILLISECOND);
        return zone.getOffset(1, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE),
                c.get(Calendar.DAY_OF_WEEK), msOfDay) - raw;
    }
}

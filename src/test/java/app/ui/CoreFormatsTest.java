package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Calendar;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The text, date and table formats of TextUtils, Localizer and CalendarTime, and the parts of
 * DateInputForm that read them back.
 */
public class CoreFormatsTest {

    /** RMS without the emulator: a MicroEmulator that only hands out an in-memory store manager. */
    @BeforeClass
    public static void setUp() {
        final RecordStoreManager rms = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(
                CoreFormatsTest.class.getClassLoader(), new Class[] {MicroEmulator.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals("getRecordStoreManager") ? rms : null;
                    }
                }));
        Localizer.storeLocale(TextUtils.encode("# test language\nINT_DATSEP=.\nINT_WE0=So\nINT_WE1=Mo\n"
                + "INT_WE2=Di\nINT_WE3=Mi\nINT_WE4=Do\nINT_WE5=Fr\nINT_WE6=Sa\n"));
        assertTrue(Localizer.loadStrings());
    }

    @Test
    public void formatDateIsReadBackByDateInputForm() {
        // 2000-01-01, a Saturday, is day 1.
        assertEquals("Sa 01.01.2000", Localizer.formatDate(Localizer.fromDayNumber(1)));
        final String sep = Localizer.getText("INT_DATSEP");
        for (int day = 1; day < 20000; day += 97) {
            final CalendarTime time = Localizer.fromDayNumber(day);
            final String text = Localizer.formatDate(time);
            // DateTimeEditor edits "DD.MM.YYYY" after the weekday by position.
            final String digits = text.substring(text.indexOf(' ') + 1);
            assertEquals(text, 10, digits.length());
            assertEquals(sep.charAt(0), digits.charAt(2));
            assertEquals(sep.charAt(0), digits.charAt(5));
            assertEquals(text, day, Localizer.dayNumber(DateInputForm.parseDate(text, sep)));
        }
        assertEquals(Localizer.dayNumber(DateInputForm.parseDate("2024-02-29", "-")),
                Localizer.dayNumber(DateInputForm.parseDate("Do 29.02.2024", sep)));
    }

    @Test
    public void dayNumbersAndMakeDateTimeRollOverAt2400() {
        for (int day = 1; day < 30000; day += 13) {
            final CalendarTime midnight = Localizer.fromDayNumber(day);
            assertEquals(day, Localizer.dayNumber(midnight));
            assertEquals(0, Localizer.hhmmOf(midnight));
            final CalendarTime late = Localizer.makeDateTime(day, 2359);
            assertEquals(day, Localizer.dayNumber(late));
            assertEquals(2359, Localizer.hhmmOf(late));
            final CalendarTime next = Localizer.makeDateTime(day, 2537);
            assertEquals(day + 1, Localizer.dayNumber(next));
            assertEquals(137, Localizer.hhmmOf(next));
            assertEquals(day + 1, Localizer.dayNumber(Localizer.makeDateTime(day, 2400)));
            // getMinutes counts local minutes across days.
            assertEquals(1, Localizer.makeDateTime(day, 2400).getMinutes() - late.getMinutes());
        }
        final CalendarTime first = Localizer.makeDateTime(1, 905);
        assertEquals(2000, first.getField(Calendar.YEAR));
        assertEquals(0, first.getField(Calendar.MONTH));
        assertEquals(1, first.getField(Calendar.DATE));
        assertEquals(9, first.getField(Calendar.HOUR_OF_DAY));
        assertEquals(5, first.getField(Calendar.MINUTE));
    }

    @Test
    public void formatHhmmTakesTheHourMod24() {
        assertEquals("09:05", Localizer.formatHhmm(905));
        assertEquals("00:00", Localizer.formatHhmm(2400));
        assertEquals("01:37", Localizer.formatHhmm(2537));
        assertEquals("01:37", Localizer.formatClock(Localizer.makeDateTime(100, 2537)));
    }

    @Test
    public void parsePropertiesSplitsAtTheFirstEquals() {
        final Hashtable table = TextUtils.parseProperties(
                TextUtils.encode("TileUrl=http://h/t?x=1&y=2\r\n  error = 0 \n#c=d\nno pair here\n"));
        assertEquals("http://h/t?x=1&y=2", table.get("TileUrl"));
        assertEquals("0", table.get("error"));
        assertEquals(2, table.size());
        assertNull(TextUtils.parseProperties(TextUtils.encode(
                "<html><head><title>404 Not Found</title></head></html>")));
        assertNull(TextUtils.parseProperties(new byte[0]));
        assertNull(TextUtils.parseProperties(null));
    }

    @Test
    public void urlBuilderEscapesPercentPlusHashAndQuestionMark() {
        final UrlBuilder url = new UrlBuilder("h", "p");
        url.addParam("q", "50% + #2?");
        assertEquals("http://h/p?q=50%25%20%2B%20%232%3F&", url.buildUrl());
    }

    @Test
    public void parseKeyValuesTrims() {
        final Hashtable jad = TextUtils.parseKeyValues(
                TextUtils.encode("MIDlet-Version:  1.2.3 \r\nMIDlet-Jar-URL: http://h/app.jar\n"), ":");
        assertEquals("1.2.3", jad.get("MIDlet-Version"));
        assertEquals("http://h/app.jar", jad.get("MIDlet-Jar-URL"));
        assertNull(TextUtils.parseKeyValues(null, ":"));
    }

    @Test
    public void splitAndJoinAreInverses() {
        final String[][] cases = {{"a", "", "b", ""}, {""}, {"", ""}, {"id", "1", "13000000", "52000000"}};
        for (int i = 0; i < cases.length; i++) {
            assertArrayEquals(cases[i], TextUtils.split(TextUtils.join(cases[i])));
        }
        assertEquals("\na\n\n", TextUtils.join(TextUtils.split("\na\n\n")));
    }

    @Test
    public void splitOnTreatsTheSeparatorAsText() {
        assertArrayEquals(new String[] {"a", "b", "", "c", ""}, TextUtils.splitOn("a.b..c.", "."));
        assertArrayEquals(new String[] {"L", "1", "PROD_A"}, TextUtils.splitOn("L:1:PROD_A", ":"));
        assertArrayEquals(new String[] {"x", "y|z"}, TextUtils.splitOn("x||y|z", "||"));
    }

    @Test
    public void decodeUtf8ThrowsOnInvalidBytes() {
        final String text = "Gr\u00fc\u00dfe \u20ac \ud83d\ude8c a\u0000b";
        final byte[] utf8 = TextUtils.encode(text);
        for (int i = 0; i < utf8.length; i++) {
            assertTrue("0 byte in encode", utf8[i] != 0);
        }
        assertEquals(text, TextUtils.decodeUtf8(utf8));
        assertEquals(text, TextUtils.decode(utf8));
        final byte[][] invalid = {{'M', (byte) 0xFC, 'l'}, {(byte) 0xE2, (byte) 0x82}, {(byte) 0x80}};
        for (int i = 0; i < invalid.length; i++) {
            try {
                TextUtils.decodeUtf8(invalid[i]);
                fail("no exception for case " + i);
            } catch (IllegalArgumentException expected) {
            }
        }
        assertEquals("M\u00fcl", TextUtils.decode(invalid[0]));
    }

    @Test
    public void parseDateReadsRfc822AndIsNegativeOnGarbage() {
        assertEquals(1031356801000L, CalendarTime.parseDate("Sat, 07 Sep 2002 00:00:01 GMT"));
        assertEquals(1031356801000L, CalendarTime.parseDate("07 Sep 2002 02:00:01 +0200"));
        assertEquals(1031356801000L, CalendarTime.parseDate("Fri, 6 Sep 2002 20:00:01 EDT"));
        final String[] garbage = {"", "yesterday", "Sat, 07 Foo 2002 00:00:01 GMT", "07 Sep", "32 Sep 2002 10:00 GMT"};
        for (int i = 0; i < garbage.length; i++) {
            assertTrue(garbage[i], CalendarTime.parseDate(garbage[i]) < 0);
        }
    }

    @Test
    public void xmlParserReadsUtf8AndFallsBackToLatin1() {
        final byte[] latin1 = {'<', 'a', ' ', 'n', '=', '"', 'M', (byte) 0xFC, 'l', '"', '/', '>'};
        assertEquals("M\u00fcl", firstAttribute(latin1));
        assertEquals("M\u00fcl", firstAttribute(TextUtils.encode("<a n=\"M\u00fcl\"/>")));
    }

    private static String firstAttribute(byte[] xml) {
        final String[] seen = new String[1];
        new XmlParser(new ResponseListener() {
            public void startDocument() {
            }

            public boolean handleRequest(String tag, Hashtable attrs, boolean selfClosing, String text) {
                seen[0] = (String) attrs.get("n");
                return true;
            }

            public void endDocument() {
            }
        }).parse(xml);
        return seen[0];
    }

    @Test
    public void recordCacheRoundTripsThroughRms() throws Exception {
        RecordCache.getStore("roundtrip").putString("k\u00e4y", "v\u00e4lue");
        RecordCache.getStore("roundtrip").put("bytes", new byte[] {0, 1, 2});
        final java.lang.reflect.Field instances = RecordCache.class.getDeclaredField("instances");
        instances.setAccessible(true);
        instances.set(null, null);
        final RecordCache reloaded = RecordCache.getStore("roundtrip");
        assertEquals("v\u00e4lue", reloaded.getString("k\u00e4y"));
        assertArrayEquals(new byte[] {0, 1, 2}, reloaded.getBytes("bytes"));
        assertEquals(2, reloaded.size());
    }
}

package app.ui;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Static helpers for bytes and text: UTF-8 and Latin-1 conversion, splitting and joining,
 * "key=value" tables and byte array copies.
 */
public final class TextUtils {

    private TextUtils() {
    }

    /**
     * UTF-8, except that U+0000 becomes C0 80, so the result never holds a 0 byte (RecordCache
     * splits its records at the first 0 byte).
     */
    public static byte[] encode(final String s) {
        final byte[] out = new byte[s.length() * 3];
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            int c = s.charAt(i);
            if (c >= 0xD800 && c < 0xDC00 && i + 1 < s.length()
                    && s.charAt(i + 1) >= 0xDC00 && s.charAt(i + 1) < 0xE000) {
                // A surrogate pair is one 4-byte sequence.
                c = 0x10000 + ((c - 0xD800) << 10) + (s.charAt(++i) - 0xDC00);
                out[n++] = (byte) (0xF0 | (c >> 18));
                out[n++] = (byte) (0x80 | ((c >> 12) & 0x3F));
                out[n++] = (byte) (0x80 | ((c >> 6) & 0x3F));
                out[n++] = (byte) (0x80 | (c & 0x3F));
            } else if (c != 0 && c < 0x80) {
                out[n++] = (byte) c;
            } else if (c < 0x800) {
                out[n++] = (byte) (0xC0 | (c >> 6));
                out[n++] = (byte) (0x80 | (c & 0x3F));
            } else {
                out[n++] = (byte) (0xE0 | (c >> 12));
                out[n++] = (byte) (0x80 | ((c >> 6) & 0x3F));
                out[n++] = (byte) (0x80 | (c & 0x3F));
            }
        }
        return copyRange(out, 0, n);
    }

    /** The inverse of encode. Bytes that are not valid UTF-8 are read as Latin-1. */
    public static String decode(final byte[] data) {
        try {
            return decodeUtf8(data);
        } catch (final IllegalArgumentException e) {
            return toLatin1String(data);
        }
    }

    /** Throws IllegalArgumentException when the bytes are not valid UTF-8. */
    public static String decodeUtf8(final byte[] data) {
        return decodeUtf8Range(data, 0, data.length);
    }

    public static String decodeUtf8Range(final byte[] data, final int off, final int len) {
        final StringBuffer sb = new StringBuffer(len);
        final int end = off + len;
        int i = off;
        while (i < end) {
            final int b = data[i++] & 0xFF;
            int follow;
            int c;
            if (b < 0x80) {
                sb.append((char) b);
                continue;
            } else if (b >= 0xC0 && b < 0xE0) {
                follow = 1;
                c = b & 0x1F;
            } else if (b >= 0xE0 && b < 0xF0) {
                follow = 2;
                c = b & 0x0F;
            } else if (b >= 0xF0 && b < 0xF8) {
                follow = 3;
                c = b & 0x07;
            } else {
                throw new IllegalArgumentException("UTF-8 lead byte " + b);
            }
            if (i + follow > end) {
                throw new IllegalArgumentException("UTF-8 sequence cut off");
            }
            while (follow-- > 0) {
                final int f = data[i++] & 0xFF;
                if ((f & 0xC0) != 0x80) {
                    throw new IllegalArgumentException("UTF-8 continuation byte " + f);
                }
                c = (c << 6) | (f & 0x3F);
            }
            if (c >= 0x10000) {
                c -= 0x10000;
                sb.append((char) (0xD800 + (c >> 10)));
                sb.append((char) (0xDC00 + (c & 0x3FF)));
            } else {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    public static String toLatin1String(final byte[] data) {
        return toLatin1StringRange(data, 0, data.length);
    }

    public static String toLatin1StringRange(final byte[] data, final int off, final int len) {
        final char[] chars = new char[len];
        for (int i = 0; i < len; i++) {
            chars[i] = (char) (data[off + i] & 0xFF);
        }
        return new String(chars);
    }

    /** Splits at every '\n' and keeps empty parts; the exact inverse of join. */
    public static String[] split(final String s) {
        return splitOn(s, "\n");
    }

    public static String join(final String[] parts) {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append('\n');
            }
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    /** sep is literal text. Empty tokens are kept: "a,,b" gives "a", "", "b". */
    public static String[] splitOn(final String s, final String sep) {
        final Vector parts = new Vector();
        int start = 0;
        int pos;
        while ((pos = s.indexOf(sep, start)) != -1) {
            parts.addElement(s.substring(start, pos));
            start = pos + sep.length();
        }
        parts.addElement(s.substring(start));
        final String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * "key=value" lines, split at the first '=' and trimmed. Returns null for null or empty data
     * and for text with no such line, e.g. an HTML error page.
     */
    public static Hashtable parseProperties(final byte[] data) {
        final Hashtable table = parseKeyValues(data, "=");
        return table == null || table.isEmpty() ? null : table;
    }

    /**
     * Lines split at the first sep, keys and values trimmed. Lines without sep and lines starting
     * with '#' are skipped. Returns null for null data.
     */
    public static Hashtable parseKeyValues(final byte[] data, final String sep) {
        if (data == null) {
            return null;
        }
        final Hashtable table = new Hashtable();
        final String[] lines = split(decode(data));
        for (int i = 0; i < lines.length; i++) {
            final int pos = lines[i].indexOf(sep);
            if (pos != -1 && !lines[i].startsWith("#")) {
                table.put(lines[i].substring(0, pos).trim(), lines[i].substring(pos + sep.length()).trim());
            }
        }
        return table;
    }

    public static byte[] copyRange(final byte[] data, final int from, final int toExcl) {
        final byte[] out = new byte[toExcl - from];
        System.arraycopy(data, from, out, 0, out.length);
        return out;
    }

    public static byte[] concat(final byte[] a, final byte[] b) {
        final byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** Nearest-neighbour scaling, keeping transparency. */
    public static Image scaleImage(final Image src, final int width, final int height) {
        final int sw = src.getWidth();
        final int sh = src.getHeight();
        final int[] in = new int[sw * sh];
        src.getRGB(in, 0, sw, 0, 0, sw, sh);
        final int[] out = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                out[y * width + x] = in[(y * sh / height) * sw + x * sw / width];
            }
        }
        return Image.createRGBImage(out, width, height, true);
    }
}

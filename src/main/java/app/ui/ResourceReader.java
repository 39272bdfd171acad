/*
 * Reads fields from an unpacked binary resource held in data, using little-endian 16- and 32-bit
 * integers at fixed offsets. Strings are stored as offsets added to the base held at 36, and end
 * at a zero byte. They are decoded as UTF-8 when the optional header, whose offset is stored at
 * 70, names that charset, else as Latin-1. Getters compare the header's first int32 against the
 * end of the field they need before reading it. The constructor sets utf8 and indexOffset, which
 * later reads depend on.
 */
package app.ui;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class is for parsing resource streams.
 */
public final class ResourceReader {
    
    private boolean utf8 = false;
    
   
    public ResourceReader(final byte[] bytes) throws Exception {
        data = ResourceUnpacker.unpack(bytes);
        if (data.length < 2) {
            throw new Exception("Empty Data");
        }
        // A header whose first int32 is at least 34 covers the uint16 at +32 that points to the
        // charset name.
        final int headerOffset = readInt32(70);
        if ((headerOffset != 0) && (readInt32(headerOffset) >= 34)) {
            final String charset = readString(readUInt16(headerOffset + 32));
        
            if (charset.toUpperCase().equals("UTF-8")) {
                utf8 = true;
            }
        }
        
        // Only format version 5 is accepted; any other value in the first uint16 aborts
        // construction.
        final boolean compatible = (readUInt16(0) == 5);
        if (!compatible) {
            throw new Exception("Wrong Data Version");
        }
        // indexOffset comes from +12 of the header; if getVersion then reports a version above 1,
        // the offset is reset to 0, so getVersion afterwards returns 1.
        final int subOffset = readInt32(70);
        if (subOffset > 0) {
            indexOffset = readInt32(subOffset + 12);
            if (getVersion() > 1) {
                indexOffset = 0;
            }
        }
    }
    
    public final String getName() {
        return  readString(readUInt16(46));
    }
    
    /**
     * Scans forward from the base-adjusted offset to the first zero byte; e.g. offset 10 with base
     * 200 reads from byte 210. A string with no terminator runs past the array and throws
     * ArrayIndexOutOfBoundsException.
     */
    public final String readString(final int offset) {
        final int dataOffset = offset + readInt32(36);
        int length = 0;
        for (; data[dataOffset + length] != 0; length++) ;

        if (utf8) {
            return TextUtils.decodeUtf8Range(data, dataOffset, length);
        } else {
            return TextUtils.toLatin1StringRange(data, dataOffset, length);
        }
    }

    public final boolean hasFlag() {
        // Bit value 2 of the int32 at 66 gates getLongName and getAltName.
        return ((readInt32(66) & 2) == 2);
    }

    public final String getShortName() {
        final int headerOffset = readInt32(70);
        // Returns "---" when there is no header or it is too short to hold the field.
        if ((headerOffset != 0) && (readInt32(headerOffset) >= 20)) {
            return readString(readUInt16(headerOffset + 18));
        }
        return "---";
    }

    public final String getLongName() {
        final int headerOffset = readInt32(70);
        if ((headerOffset != 0) && hasFlag() && (readInt32(headerOffset) >= 28)) {
            return readString(readUInt16(headerOffset + 26));
        }
        return "---";
    }

    public final String getAltName() {
        final int headerOffset = readInt32(70);
        if ((headerOffset != 0) && hasFlag() && (readInt32(headerOffset) >= 30)) {
            return readString(readUInt16(headerOffset + 28));
        }
        return "---";
    }
    
    public final String getCountry() {
        final int headerOffset = readInt32(70);
        if ((headerOffset != 0) && (readInt32(headerOffset) >= 36)) {
            return readString(readUInt16(headerOffset + 34));
        }
        return "---";
    }    

	/**
	 * Bytes 0x34, 0x12 give 0x1234.
	 */
	public final int readUInt16(final int offset) {
		return ((int) data[offset] & 0xFF) + (((int) data[offset + 1] & 0xFF) << 8);
	}

	/**
	 * A top byte of 0x80 or more yields a negative int.
	 */
	public final int readInt32(final int offset) {
		return ((int) data[offset] & 0xFF) + (((int) data[offset + 1] & 0xFF) << 8)
				+ (((int) data[offset + 2] & 0xFF) << 16)
				+ (((int) data[offset + 3] & 0xFF) << 24);
	}
    
    /**
     * Reads the header string of up to 6 bytes at offset 48; the parameters are not used.
     */
    public final String readHeaderString(final int offset, final int len) {
        int length = 0;
        for (; (length < 6) && (data[48 + length] != 0); length++) ;

        if (utf8) {
            return TextUtils.decodeUtf8Range(data, 48, length);
        } else {
            return TextUtils.toLatin1StringRange(data, 48, length);
        }
    }

    public final int getFirstOffset() {
    	final int headerOffset = readInt32(70);
    	if (headerOffset == 0) return 0;
    	return readInt32(headerOffset+4);
    }
    
    public final int getSecondOffset() {
    	final int headerOffset = readInt32(70);
    	if (headerOffset == 0) return 0;
    	return readUInt16(headerOffset + 16);
    }
    
    public final int getIndexCode() {
    	final int headerOffset = readInt32(70);
    	// -1 signals that there is no header.
    	if (headerOffset == 0) return -1;
    	return readUInt16(headerOffset + 8);
    }
    
    public final String getTag() {    
    	final int headerOffset = readInt32(70);    	
    	if (headerOffset == 0) return null;
    	return readString(readUInt16(headerOffset+10));
    }
    
    public final int getVersion() {
    	// Without an index block the version defaults to 1.
    	if (indexOffset == 0) return 1;
    	return readUInt16(indexOffset + 0);
    }
    
    public final int getSubVersion() {
    	if (indexOffset == 0) return 0;
    	// Version 0 reports 8 here and in getMinorVersion instead of reading the fields.
    	if (getVersion() == 0) return 8;
    	return readUInt16(indexOffset + 6);
    }
    
    public final int getMinorVersion() {
    	if (indexOffset == 0) return 0;
    	if (getVersion() == 0) return 8;
    	return readUInt16(indexOffset + 8);
    }
    
    /**
     * Returns the tree offset.
     * @return the tree offset, or 0 if there is none
     */
    public final int getTableOffset() {
    	final int headerOffset = readInt32(70);    	
    	// A table needs a header of at least 24 bytes, and the first uint16 at the table offset
    	// must be 0; otherwise 0 means no table.
    	if ((headerOffset == 0) || (readInt32(headerOffset) < 24)) return 0;
    	final int infoOffset = readInt32(headerOffset+20);
    	if (readUInt16(infoOffset) != 0) return 0;
    	return infoOffset;
    }
    
    
    /**
     * Returns an enumeration of the offsets of all flagged entries
     * of the table, keyed by their names.
     */    
    public final Enumeration getKeys() {
    	// Entries are keyed by name, so when two entries share a name the one reached later
    	// replaces the earlier; only the offsets are returned.
    	final Hashtable table = new Hashtable();
    	final int indexOffset = getTableOffset();
        if (indexOffset == 0) return table.elements();
        
        // key count is begin of index
        for (int i = readUInt16(30); i > 0;) {
    		// branch offset
        	int offset = readUInt16(indexOffset+2+((--i)<<1));
            // walk through node list
            while ( offset != 0) {
            	// The branch count is the uint16 at 30; branches are walked from the last down.
            	// Nodes with either of the two low flag bits set are kept, their name is at +10,
            	// the next node at +16, and 0 ends the chain.
            	if ((readUInt16(indexOffset + offset + 4) & 3) > 0) {
                    final String key = readString(readUInt16(indexOffset+offset+10));
                    // store for index
                    table.put(key, new Integer(indexOffset+offset));
            	}
            	offset = readUInt16(indexOffset+offset+16);
            }
        }
    	
    	return table.elements();
    }
        
    public final boolean hasEntries() {
    	final int indexOffset = getTableOffset();
        if (indexOffset == 0) return false;
        // key count is begin of index
        for (int i = readUInt16(30); i > 0; ) {
    		// branch offset
        	int offset = readUInt16(indexOffset+2+((--i)<<1));
            // checks if one branch has an entry -> return true
            if ( offset != 0 ) return true;
        }
    	// Reached only when every branch offset is 0 or the count at 30 is 0.
    	return false;    	
    }
    
    public final String readNameAt(final int offset) {
    	return readString(readUInt16(offset));
    }    
    
    public final int readNextIndex(final int offset) {
    	final int pos = readUInt16(offset+2);
    	// 65535 marks the end and maps to -1.
    	if (pos == 65535) return -1;
    	return pos;
    }
    
    public final boolean isFlagged(final int offset) {
    	// Only bit 0 counts here, while getKeys accepts bit 0 or bit 1.
    	return ((readUInt16(offset+4) & 1) > 0);
    }
    
    public final String readValueAt(final int offset) {
    	return readString(readUInt16(offset+12));
    }
    
    public final String readTextAt(final int offset) {
    	return readString(readUInt16(offset+14));
    }
        
    /**
     * Unpacked resource bytes set by the constructor; every offset in this class indexes into
     * them.
     */
    byte[] data;
    /**
     * Offset of the index block, or 0 when there is none or its version exceeds 1.
     */
    int indexOffset= 0;
}

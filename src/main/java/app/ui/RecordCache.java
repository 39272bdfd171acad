/*
 * Keeps a key-to-bytes table in memory and mirrors it in an RMS record store of the same name.
 * Each entry is one record: the encoded key, a zero byte, then the value bytes. getStore hands out
 * one cached instance per store name, which loads the store once when created. Reads come from
 * memory only. Writes change the table, then either append a single record (a new key in put) or
 * delete and rewrite the whole store. All instance methods lock the instance, and the static ones
 * lock the class.
 */
package app.ui;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class RecordCache {
    /**
     * Values are byte arrays; strings are stored encoded through TextUtils.
     */
    private Hashtable entries;
    private String storeName;
    /**
     * One instance per store name; deleteAllStores resets it to null.
     */
    private static Hashtable instances;

    private RecordCache(final String storeName) {
        entries = new Hashtable();
        this.storeName = storeName;
        load();
    }

    /**
     * A store is loaded only on the first request for its name; later calls return the same
     * object.
     */
    public static synchronized RecordCache getStore(final String name) {
        if (instances == null) {
            instances = new Hashtable();
        }
        RecordCache cache = (RecordCache) instances.get(name);
        if (cache == null) {
            cache = new RecordCache(name);
            instances.put(name, cache);
        }
        return cache;
    }

    public final synchronized void populate(final Hashtable table) {
        final Enumeration e = table.keys();
        while(e.hasMoreElements()) {
            try {
                final String key = (String)e.nextElement();
                final Object value = table.get(key);
                byte[] bytes;
                // Strings are encoded, byte arrays are stored as they are, and anything else is
                // stored as its encoded toString text.
                try {
                    bytes = TextUtils.encode((String)value);
                } catch(final ClassCastException cce) {
                    try {
                        bytes =(byte[]) value;
                    } catch(final ClassCastException cce2) {
                        bytes = TextUtils.encode(value.toString());
                    }
                }
                entries.put(key, bytes);
            } catch(final Exception e2) {
                System.out.println("RMS-populate: Exception " + e2.toString() + " caught.");
            }
        }
        save();
    }

    public final synchronized void clear() {
        entries.clear();
        save();
    }

    public final synchronized boolean containsKey(final String key) {
        return entries.containsKey(key);
    }

    public final synchronized Enumeration elements() {
        return entries.elements();
    }

    /**
     * Returns the stored array itself, or null for an unknown key.
     */
    public final synchronized byte[] getBytes(final String key) {
        return (byte[]) entries.get(key);
    }

    public final synchronized String getString(final String key) {
        final byte[] bytes = getBytes(key);
        if (bytes == null) {
            return null;
        }
        return TextUtils.decode(bytes);
    }

    public final synchronized boolean isEmpty() {
        return entries.isEmpty();
    }

    public final synchronized Enumeration keys() {
        return entries.keys();
    }

    public final synchronized void put(final String key, final byte[] buffer) {
        // An existing key already has a record, so the whole store is rewritten; a new key only
        // needs its record appended.
        if (entries.containsKey(key)) {
            entries.put(key, buffer);
            save();
        } else {
			// The entry is in memory before the write, so it stays there even when the append
			// fails and a RuntimeException is thrown.
			entries.put(key, buffer);

			RecordStore recordStore = null;
			try {
				recordStore = RecordStore.openRecordStore(storeName, true);
				byte[] bytes = new byte[1];
				bytes[0] = (byte) 0;
				// Record layout: encoded key, one zero byte, value bytes.
				bytes = TextUtils.concat(TextUtils.encode(key), TextUtils.concat(bytes, buffer));
				recordStore.addRecord(bytes, 0, bytes.length);
				
			} catch(final Exception e) {
				throw new RuntimeException(e.toString());
			}
			finally {
				try {
					if (recordStore != null) {
						recordStore.closeRecordStore();
					}
				} catch(final Exception e1) {
					// no err
				}
			}
		}
    }

    public final synchronized void putString(final String key, final String text) {
        final byte[] bytes = TextUtils.encode(text);
        put(key, bytes);
    }

    public final synchronized void remove(final String key) {
        entries.remove(key);
        save();
    }

    public final synchronized int size() {
        return entries.size();
    }

    public static synchronized void deleteAllStores() {
        instances = null;
        // Deletes every record store of the suite, not only those cached here; instances already
        // handed out keep their in-memory entries.
        final String recordStores[] = RecordStore.listRecordStores();
        if (recordStores != null) {
            for (int i = 0; i < recordStores.length; i++) {
                try {
                    System.out.print("Delete RecordStore " + recordStores[i] + "...");
                    RecordStore.deleteRecordStore(recordStores[i]);
                    System.out.println(" done");
                } catch (final RecordStoreException rse) {
                    System.out.println("Couldn't delete RecordStore " + recordStores[i]);
                }
            }
        }
    }

    public static synchronized void deleteStore(final String storeName) {
        // Drops only this store's cached instance; the others stay the ones handed out.
        if (instances != null) {
            instances.remove(storeName);
        }
        try {
            System.out.print("Delete RecordStore " + storeName + "...");
            RecordStore.deleteRecordStore(storeName);
            System.out.println(" done");
        } catch (final RecordStoreException rse) {
            System.out.println("Couldn't delete RecordStore " + storeName);
        }
    }

	private void load() {
		RecordStore recordStore = null;
		RecordEnumeration recordEnumeration = null;

		entries.clear();
		try {
			try {
				// A store that does not exist yet leaves the table empty.
				recordStore = RecordStore.openRecordStore(this.storeName, false);
			} catch (final RecordStoreNotFoundException rsnfe) {
				return;
			}
			recordEnumeration = recordStore.enumerateRecords(null, null, false);
			while (recordEnumeration.hasNextElement()) {
				final byte[] bytes = recordEnumeration.nextRecord();

				// The key ends at the first zero byte; a record without a zero byte is skipped.
				for (int i = 0; i < bytes.length; i++) {
					if (bytes[i] == 0) {
						final byte[] keyBytes = TextUtils.copyRange(bytes, 0, i);
						final byte[] valueBytes = TextUtils.copyRange(bytes, i + 1, bytes.length);
						entries.put(TextUtils.decode(keyBytes), valueBytes);
						break;
					}
				}
			}

		} catch (final Throwable e) {
			// Any other failure is rethrown as a RuntimeException carrying only the message text.
			throw new RuntimeException(e.toString());
		} finally {
			if (recordEnumeration != null)
				recordEnumeration.destroy();
			try {
				if (recordStore != null)
					recordStore.closeRecordStore();
			} catch (final Exception e1) {}
		}
	}

    private void save() {
        RecordStore recordStore = null;
        try {
            try {
                // The store is deleted and rebuilt instead of updated in place, so each save
                // writes every entry again; a failure is rethrown and the in-memory table is not
                // rolled back.
                RecordStore.deleteRecordStore(storeName);
            } catch(final RecordStoreNotFoundException rsnfe) {
            }
            recordStore = RecordStore.openRecordStore(storeName, true);
            // keys and getBytes are synchronized too, but the caller already holds the lock, so
            // re-entering does not block.
            for(final Enumeration keys = keys(); keys.hasMoreElements();) {
                final String key = (String)keys.nextElement();
                final byte[] value = getBytes(key);
                byte[] bytes = new byte[1];
                bytes[0] = (byte)0;
                bytes = TextUtils.concat(TextUtils.encode(key), TextUtils.concat(bytes, value));
                recordStore.addRecord(bytes, 0, bytes.length);
            }
        } catch(final Exception e) {
            throw new RuntimeException(e.toString());
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (final Exception e1) {
                // ignore
            }
        }
    }
}

/*
 * Keeps one feed's items and read marks, fills them from parsed XML tag events, and stores each
 * channel as a single record in its own record store. A refresh cycle runs startDocument, which
 * caches item icons by key and empties the list, then handleRequest, which builds items from each
 * tag, then endDocument, which sorts newest first, prunes read marks and recounts unread items,
 * and then the rest of refresh, which validates items and fetches icons. save and load write and
 * read the fields in one fixed order in record 1. loadAll rebuilds every stored channel ordered by
 * order, and removeStale deletes stores that no live channel uses.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class Channel implements ResponseListener {
  String title = "";
  String storeKey = "";
  String url = "";
  boolean collecting = false;
  /**
   * While locked is true, setCollecting is ignored and collecting stays true, because
   * setLocked(true) forces it on.
   */
  boolean locked = false;
  String description = "";
  int unreadCount = 0;
  Vector items = new Vector();
  /**
   * Maps an item key to a Long timestamp; an item counts as read when its own timestamp is not
   * later than the stored one.
   */
  private Hashtable itemTimes = new Hashtable();
  /**
   * Sort key for loadAll, where lower values come first.
   */
  int order = 1;
  Image icon = null;
  /**
   * Raw icon bytes kept so save can write them back; cleared together with icon when the image is
   * too large.
   */
  private byte[] iconBytes = null;
  /**
   * Empty at channel level, or "item" or "image" while inside that element, so nested title,
   * description and url tags are not taken as channel fields.
   */
  private String currentTag = "";
  private String imageUrl = "";
  /**
   * When non-empty, refresh tries this address before imageUrl.
   */
  protected String fallbackImageUrl = "";
  /**
   * Non-null only from startDocument until the end of refresh.
   */
  private Hashtable cachedIcons = null;

  public Channel(String title, String url, String storeKey) {
    this.title = title;
    this.url = url;
    this.storeKey = storeKey;
  }

  public final void setCollecting(boolean collecting) {
    if (!locked) {
      this.collecting = collecting;
    }
  }

  public final void setLocked(boolean locked) {
    this.locked = locked;
    if (this.locked) {
      collecting = true;
    }
  }

  /**
   * Keeps the image only if both sides are at most 24 pixels; for example, a 32x16 image is
   * dropped and both icon and iconBytes become null.
   */
  private void setIcon(byte[] data) {
    iconBytes = data;
    try {
      icon = Image.createImage(data, 0, data.length);
      if (icon.getWidth() > 24 || icon.getHeight() > 24) {
        icon = null;
        iconBytes = null;
      }
    } catch (Exception ex) {
      icon = null;
    }
  }

  /**
   * The store name is the prefix plus storeKey, so key "abc" opens "rss_channels_abc", and the
   * store is created if it is missing.
   */
  private RecordStore openStore() throws Exception {
    StringBuffer recordStoreName = new StringBuffer();
    recordStoreName.append("rss_channels");
    recordStoreName.append('_');
    recordStoreName.append(storeKey);
    RecordStore channelStore = RecordStore.openRecordStore(recordStoreName.toString(), true);
    // A next ID of 1 means no record was ever added, so an empty record 1 is created for save's
    // setRecord and load's getRecord to address.
    if (channelStore.getNextRecordID() == 1) {
      // Create the record that later holds the channel data
      channelStore.addRecord(null, 0, 0);
    }
    return channelStore;
  }

  /**
   * Every close and the delete sit in their own try block, so one failure does not skip the steps
   * after it, and no exception leaves this method.
   */
  private static void closeQuietly(ByteArrayInputStream bais, DataInputStream dis, ByteArrayOutputStream baos, DataOutputStream dos, RecordStore store, boolean deleteIfOpen) {
    try {
      if (dis != null) {
        dis.close();
      }
    } catch (Exception e) {
    }
    try {
      if (bais != null) {
        bais.close();
      }
    } catch (Exception e) {
    }
    try {
      if (dos != null) {
        dos.close();
      }
    } catch (Exception e) {
    }
    try {
      if (baos != null) {
        baos.close();
      }
    } catch (Exception e) {
    }
    // The name is read before closing because a closed store can no longer report it, and the
    // delete needs it.
    String deleteName = null;
    try {
      if (store != null) {
        deleteName = store.getName();
      }
    } catch (Exception e) {
      deleteName = null;
    }
    try {
      if (store != null) {
        store.closeRecordStore();
      }
    } catch (Exception e) {
    }
    try {
      if (deleteName != null && deleteIfOpen) {
        RecordStore.deleteRecordStore(deleteName);
      }
    } catch (Exception e) {
    }
  }

  /**
   * The write order is title, storeKey, url, description, collecting, locked, read-mark count and
   * pairs, item count and items, order, then icon length and bytes; load must read in exactly this
   * order. A length of 0 means no icon.
   */
  public final void save(boolean saveIcons) throws Exception {
    RecordStore channelStore = null;
    ByteArrayOutputStream baos = null;
    DataOutputStream dos = null;
    boolean cleanupDelete = false;
    try {
      channelStore = openStore();
      baos = new ByteArrayOutputStream();
      dos = new DataOutputStream(baos);
      dos.writeUTF(this.title);
      dos.writeUTF(this.storeKey);
      dos.writeUTF(this.url);
      dos.writeUTF(this.description);
      dos.writeBoolean(this.collecting);
      dos.writeBoolean(this.locked);
      dos.writeInt(itemTimes.size());
      Enumeration itemTimesKeys = itemTimes.keys();
      while (itemTimesKeys.hasMoreElements()) {
        String key = (String) itemTimesKeys.nextElement();
        dos.writeUTF(key);
        dos.writeLong(((Long) itemTimes.get(key)).longValue());
      }
      dos.writeInt(items.size());
      for (int i = 0; i < items.size(); i++) {
        Place item = getItem(i);
        if (item != null) {
          dos.writeUTF(item.getName());
          dos.writeUTF(item.getAddress());
          dos.writeUTF(item.getNote());
          dos.writeUTF(item.getKey());
          dos.writeLong(item.getTimestamp());
          dos.writeUTF(item.getIconKey());
          byte[] itemIcon = item.getImageData();
          if (itemIcon != null && saveIcons) {
            dos.writeInt(itemIcon.length);
            dos.write(itemIcon, 0, itemIcon.length);
          } else {
            dos.writeInt(0);
          }
        }
      }
      dos.writeInt(order);
      byte[] channelIcon = iconBytes;
      if (channelIcon != null && saveIcons) {
        dos.writeInt(channelIcon.length);
        dos.write(channelIcon, 0, channelIcon.length);
      } else {
        dos.writeInt(0);
      }
      byte[] data = baos.toByteArray();
      channelStore.setRecord(1, data, 0, data.length);
    } catch (RecordStoreFullException rsfe) {
      // A full store is retried once without icons: the store is closed and deleted first, so the
      // retry's openStore creates it again from empty.
      if (saveIcons) {
        closeQuietly(null, null, baos, dos, channelStore, true);
        save(false);
        return;
      }
      // Any failed save deletes the channel's whole store on the way out.
      cleanupDelete = true;
      throw rsfe;
    } catch (Exception e) {
      cleanupDelete = true;
      throw e;
    } finally {
      closeQuietly(null, null, baos, dos, channelStore, cleanupDelete);
    }
  }

  /**
   * With loadIcons false, the current title, url, description and locked are kept, and only
   * storeKey and collecting come from the record; item icons are read either way.
   */
  public final void load(boolean loadIcons) throws Exception {
    RecordStore channelStore = null;
    ByteArrayInputStream bais = null;
    DataInputStream dis = null;
    boolean cleanupDelete = false;
    try {
      channelStore = openStore();
      byte[] data = channelStore.getRecord(1);
      bais = new ByteArrayInputStream(data);
      dis = new DataInputStream(bais);
      if (loadIcons) {
        this.title = dis.readUTF();
        this.storeKey = dis.readUTF();
        this.url = dis.readUTF();
        this.description = dis.readUTF();
      } else {
        dis.readUTF();
        this.storeKey = dis.readUTF();
        dis.readUTF();
        dis.readUTF();
      }
      // setCollecting runs before setLocked, so a stored locked flag of true forces collecting to
      // true afterwards whatever value was just read.
      this.setCollecting(dis.readBoolean());
      if (loadIcons) {
        this.setLocked(dis.readBoolean());
      } else {
        dis.readBoolean();
      }
      // Read marks are added to the existing map without clearing it first.
      int itemTimesSize = dis.readInt();
      for (int i = 0; i < itemTimesSize; i++) {
        String key = dis.readUTF();
        long timestamp = dis.readLong();
        itemTimes.put(key, new Long(timestamp));
      }
      items.removeAllElements();
      int itemsSize = dis.readInt();
      for (int i = 0; i < itemsSize; i++) {
        Place item = new Place(this);
        item.setName(dis.readUTF());
        item.setAddress(dis.readUTF());
        item.setNote(dis.readUTF());
        item.setKey(dis.readUTF());
        item.setTimestamp(dis.readLong());
        item.setIconKey(dis.readUTF());
        int imageSize = dis.readInt();
        // A stored length of 0 gives an empty array, which is read but not attached to the item.
        byte[] itemIcon = new byte[imageSize];
        dis.read(itemIcon, 0, itemIcon.length);
        if (itemIcon.length > 0) {
          item.setImageData(itemIcon);
        }
        items.addElement(item);
      }
      this.order = dis.readInt();
      int imageSize = dis.readInt();
      byte[] channelIcon = new byte[imageSize];
      dis.read(channelIcon, 0, channelIcon.length);
      if (channelIcon.length > 0) {
        setIcon(channelIcon);
      }
    } catch (Exception e) {
      // Any read failure deletes the store, so a broken record is not read again.
      cleanupDelete = true;
      throw e;
    } finally {
      closeQuietly(bais, dis, null, null, channelStore, cleanupDelete);
    }
  }

  /**
   * Every store whose name starts with the prefix is loaded under the rest of its name as the key;
   * an empty key or a failed load skips that store.
   */
  public static Vector loadAll() {
    Vector channels = new Vector();
    StringBuffer recordStoreName = new StringBuffer();
    recordStoreName.append("rss_channels");
    recordStoreName.append('_');
    String[] recordStoreArray = RecordStore.listRecordStores();
    for (int i = 0; i < recordStoreArray.length; i++) {
      if (recordStoreArray[i].startsWith(recordStoreName.toString())) {
        String channelKey = recordStoreArray[i].substring(recordStoreName.length());
        if (channelKey == null || channelKey.length() == 0) {
          continue;
        }
        Channel ch = new Channel("", "", channelKey);
        try {
          ch.load(true);
        } catch (Exception e) {
          continue;
        }
        ch.countUnread();
        channels.addElement(ch);
      }
    }
    // Sort
    for (int i = 0; i < channels.size(); i++) {
      // Exchange sort, ascending by order: 3,1,2 becomes 1,3,2 after i=0 and 1,2,3 after i=1.
      for (int j = i + 1; j < channels.size(); j++) {
        Channel channel = (Channel) channels.elementAt(i);
        Channel other = (Channel) channels.elementAt(j);
        if (channel.order > other.order) {
          channels.setElementAt(other, i);
          channels.setElementAt(channel, j);
        }
      }
    }
    return channels;
  }

  /**
   * Deletes every prefixed store whose name matches no living channel's prefix plus storeKey;
   * delete failures are ignored.
   */
  public static void removeStale(Vector livingChannels) {
    String[] recordStores = RecordStore.listRecordStores();
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < recordStores.length; i++) {
      // The buffer is rebuilt to the bare prefix on each pass because the inner loop leaves a full
      // store name in it.
      sb.delete(0, sb.length());
      sb.append("rss_channels");
      sb.append('_');
      boolean found;
      if (recordStores[i].startsWith(sb.toString())) {
        found = false;
        Enumeration channels = livingChannels.elements();
        while (channels.hasMoreElements()) {
          Channel ch = (Channel) channels.nextElement();
          sb.delete(0, sb.length());
          sb.append("rss_channels");
          sb.append('_');
          sb.append(ch.storeKey);
          if (recordStores[i].equals(sb.toString())) {
            found = true;
            break;
          }
        }
        try {
          if (!found) {
            RecordStore.deleteRecordStore(recordStores[i]);
          }
        } catch (Exception e) {
        }
      }
    }
  }

  public final void refresh(WaitScreen waitScreen) throws Exception {
    // Download RSS
    XmlParser parser = new XmlParser(this);
    parser.parse(Downloader.download(Localizer.replaceLangTokens(url), waitScreen));
    // The title is set during parsing by a top-level title tag, so a feed without one fails here.
    if (title == null || title.length() == 0) {
      throw new Exception();
    }
    // Drop blank items; fail on items missing required fields
    for (int i = 0; i < items.size(); ) {
      Place item = getItem(i);
      // Removing without advancing i keeps the next element from being skipped. An invalid item
      // throws at once, leaving the list only partly filtered.
      if (item == null || item.isBlank()) {
        items.removeElementAt(i);
      } else {
        if (item.getName() == null || item.getName().length() == 0 || item.getKey() == null || item.getKey().length() == 0 || item.getTimestamp() < 0) {
          throw new Exception();
        }
        i++;
      }
    }
    try {
      // A channel icon is fetched only when none is set yet; download or decode failures leave
      // icon unchanged.
      if (fallbackImageUrl.length() > 0 && icon == null) {
        setIcon(Downloader.download(fallbackImageUrl, waitScreen));
      } else if (imageUrl.length() > 0 && icon == null) {
        setIcon(Downloader.download(imageUrl, waitScreen));
      }
    } catch (Exception e) {
    }
    // Reuse cached item icons or download them
    for (int i = 0; i < items.size(); i++) {
      Place item = getItem(i);
      try {
        byte[] cachedIcon = null;
        if (cachedIcons != null) {
          cachedIcon = (byte[]) cachedIcons.get(item.getKey());
        }
        if (cachedIcon != null) {
          item.setImageData(cachedIcon);
        } else {
          // Item icons are fetched only when none was cached by key and only while
          // isAborted returns false.
          if (item.label.length() > 0) {
            // Once aborted, the remaining items keep only their cached icons.
            if (!waitScreen.isAborted()) {
              item.setImageData(Downloader.download(item.label, waitScreen));
            }
          }
        }
      } catch (Exception e) {
      }
    }
    // cachedIcons is only set by startDocument, so that must run before each refresh or this
    // line fails.
    cachedIcons.clear();
    cachedIcons = null;
  }

  /**
   * Icons are cached by item key before the list is emptied, so refresh can give re-parsed items
   * the same bytes without downloading them again.
   */
  public final void startDocument() {
    // Make a picture cache
    cachedIcons = new Hashtable();
    for (int i = 0; i < items.size(); i++) {
      Place item = getItem(i);
      if (item.getImageData() != null) {
        cachedIcons.put(item.getKey(), item.getImageData());
      }
    }
    items.removeAllElements();
    currentTag = "";
    imageUrl = "";
    description = "";
  }

  /**
   * Always returns false. Channel title and description are taken only when currentTag is empty,
   * that is, outside item and image elements.
   */
  public final boolean handleRequest(String tag, Hashtable attrs, boolean selfClosing, String text) {
    if (tag == null) {
      return false;
    }
    if (text == null) {
      text = "";
    }
    Place item = null;
    if (items.size() > 0) {
      // Fields go to the most recently added item, which the preceding "item" tag created while
      // collecting is true.
      item = (Place) items.lastElement();
    }
    if (tag.equals("description") && currentTag.length() == 0) {
      description = text;
    } else if (tag.equals("title") && currentTag.length() == 0) {
      this.title = text;
    }
    if (tag.equals("item")) {
      currentTag = "item";
      if (collecting) {
        items.addElement(new Place(this));
      }
    } else if (tag.equals("/item")) {
      currentTag = "";
    } else if (collecting && currentTag.equals("item")) {
      if (tag.equals("description")) {
        item.setNote(text);
      } else if (tag.equals("title")) {
        item.setName(text);
      } else if (tag.equals("link")) {
        item.setAddress(text);
      } else if (tag.equals("guid")) {
        item.setKey(text);
      } else if (tag.equals("pubDate")) {
        item.setTimestampFromText(text);
      } else if (tag.equals("category")) {
        item.setIconKey(text);
      } else if (tag.equals("enclosure")) {
        Object link = attrs.get("link");
        if (link != null) {
          item.label = (String) link;
        }
        // When an enclosure has both attributes, url overwrites link.
        Object enclosureUrl = attrs.get("url");
        if (enclosureUrl != null) {
          item.label = (String) enclosureUrl;
        }
      }
    } else if (tag.equals("image")) {
      currentTag = "image";
    } else if (tag.equals("/image")) {
      currentTag = "";
    } else if (tag.equals("url") && currentTag.equals("image")) {
      imageUrl = text;
    }
    return false;
  }

  public final void endDocument() {
    Place first, second;
    for (int i = 0; i < items.size(); i++) {
      // Exchange sort, newest first: timestamps 5,9,7 become 9,5,7 at i=0 and 9,7,5 at i=1.
      for (int j = i; j < items.size(); j++) {
        first = (Place) items.elementAt(i);
        second = (Place) items.elementAt(j);
        if (second.getTimestamp() > first.getTimestamp()) {
          items.setElementAt(second, i);
          items.setElementAt(first, j);
        }
      }
    }
    // Prune unused records
    Enumeration itemTimesKeys = itemTimes.keys();
    Vector itemTimesKeysObsolete = new Vector();
    while (itemTimesKeys.hasMoreElements()) {
      itemTimesKeysObsolete.addElement((String) itemTimesKeys.nextElement());
    }
    Enumeration itemElements = items.elements();
    while (itemElements.hasMoreElements()) {
      Place item = (Place) itemElements.nextElement();
      if (itemTimes.containsKey(item.getKey())) {
        itemTimesKeysObsolete.removeElement(item.getKey());
      }
    }
    Enumeration itemTimeKeysToRemove = itemTimesKeysObsolete.elements();
    while (itemTimeKeysToRemove.hasMoreElements()) {
      itemTimes.remove((String) itemTimeKeysToRemove.nextElement());
    }
    countUnread();
  }

  /**
   * An index past the end gives null, and a negative index throws from Vector.
   */
  public final Place getItem(int index) {
    if (index >= items.size()) {
      return null;
    }
    return (Place) items.elementAt(index);
  }

  /**
   * Drops all items and read marks, so unreadCount becomes 0.
   */
  public final void clear(boolean read) {
    itemTimes.clear();
    items.removeAllElements();
    System.gc();
    countUnread();
  }

  public final void markRead(Place item) {
    // A later item with the same key but a newer timestamp counts as unread again.
    itemTimes.put(item.getKey(), new Long(item.getTimestamp()));
  }

  public final boolean isRead(Place item) {
    if (item == null) {
      return false;
    }
    String key = item.getKey();
    long timestamp = item.getTimestamp();
    Object timestampObject = itemTimes.get(key);
    // With a stored time of 100, an item timestamp of 100 is read and 101 is unread.
    if (timestampObject != null && timestamp <= ((Long) timestampObject).longValue()) {
      return true;
    }
    return false;
  }

  /**
   * Counts from zero again on each call, so it must run after any change to items or itemTimes to
   * stay accurate.
   */
  public final void countUnread() {
    unreadCount = 0;
    Enumeration itemElements = items.elements();
    while (itemElements.hasMoreElements()) {
      if (!isRead((Place) itemElements.nextElement())) {
        unreadCount++;
      }
    }
  }
}

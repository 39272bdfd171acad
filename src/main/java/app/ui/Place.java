package app.ui;

import java.util.Date;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * A place with name, address, note, timestamp, icon and optional image.
 */
public final class Place {
  /**
   * Maps an icon key to the marker index; values are read as decimal text in toDisplayItem.
   */
  private static final Hashtable iconIndexes =
          Localizer.loadPropertiesTable("map");
  private static Image markerImage = null;
  private Channel owner;
  private String name = "";
  private String address = "";
  private String note = "";
  private String key = "";
  private long timestamp = 0;
  private Image image = null;
  private byte[] imageData = null;
  protected String label = "";
  private String iconKey = "";

  /**
   * Place constructor; loads the shared marker image once.
   */
  public Place(Channel owner) {
    super();
    // Loaded once and shared by all places. A failed load leaves it null, so the next constructor
    // tries again and items are shown without an icon.
    if (markerImage==null) {
      try {
        markerImage = Image.createImage("/map.png");
      } catch (Throwable e) {
        markerImage = null;
      }
    }
    this.owner = owner;
  }

  /**
   * Is this place blank?(Not filled yet)
   */
  public final boolean isBlank() {
    // Calling getKey here fixes a derived key as a side effect; the key derived from an empty name
    // and note counts as no key. A timestamp of 0 (none set) counts as blank, as do negative ones.
    return (name == null || name.length() == 0) && (note == null || note.length() == 0)
            && (getKey() == null || getKey().length() == 0 || getKey().equals("" + "".hashCode())) && timestamp <= 0;
  }

  /**
   * Return the name
   *
   * @return java.lang.String
   */
  public final String getName() {
    return name;
  }

  /**
   * Set a name
   *
   * @param name java.lang.String
   */
  public final void setName(String name) {
    this.name = name;
  }

  /**
   * Method getAddress.
   * @return String
   */
  public final String getAddress() {
    return address;
  }

  /**
   * Method setAddress.
   * @param address String
   */
  public final void setAddress(String address) {
    this.address = address;
  }

  /**
   * Return the note
   *
   * @return java.lang.String
   */
  public final String getNote() {
    return note;
  }

  /**
   * Set a note
   *
   * @param note java.lang.String
   */
  public final void setNote(String note) {
    this.note = note;
  }

  /**
   * Return the key; if none is set, it is derived from the hash of name and note
   * @return java.lang.String
   */
  public final String getKey() {
    // Both a null and an empty key trigger derivation. The derived key is cached, so later changes
    // to name or note do not alter it. Example: name "A" and note null give "A".hashCode(), which
    // is 65, so the key is "65".
    if (key == null || key.length() == 0) {
      StringBuffer s = new StringBuffer();
      if (name != null) s.append(name);
      if (note != null) s.append(note);
      key = "" + s.toString().hashCode();
    }
    return key;
  }

  /**
   * Set a key
   *
   * @param key java.lang.String
   */
  public final void setKey(String key) {
    this.key = key;
  }

  /**
   * Get timestamp
   */
  public final long getTimestamp() {
    return timestamp;
  }

  /**
   * Set timestamp from its text form
   *
   * @param s String
   */
  public final void setTimestampFromText(String s) {
    timestamp = CalendarTime.parseDate(s);
  }

  /**
   * Set timestamp
   *
   * @param timestamp long
   */
  public final void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  /**
   * Set icon in map window.
   */
  public final void setIconKey(String iconKey) {
    this.iconKey = iconKey;
  }

  /**
   * Get icon in map window.
   */
  public final String getIconKey() {
    return iconKey;
  }

  /**
   * Create a display item for the place, to be shown as a place
   * in the places listing.
   */
  public final FormItem toDisplayItem() {
    StringBuffer top = new StringBuffer();
    // Unread places are prefixed with "* ".
    if (!owner.isRead(this)) top.append("* ");
    top.append(name);
    StringBuffer bottom = new StringBuffer();
    // Zero or negative timestamps show no date line.
    if (timestamp > 0) {
      bottom.append(new CalendarTime(new Date(timestamp)).format(true));
    }

    SymbolImage icon = null;
    Object symbolIndex = iconIndexes.get(iconKey);
    // An icon needs both the loaded marker and a mapped key. A bad index or a failure building the
    // symbol falls back to a text-only item.
    if (markerImage != null && symbolIndex != null) {
      try {
        icon = new SymbolImage(markerImage,
                             Integer.parseInt((String) symbolIndex));
      } catch (Exception e) {
        icon = null;
      }
    }
    if (icon != null) {
      return new FormItem(icon, top.toString(), bottom.toString());
    } else {
      return new FormItem(top.toString(), bottom.toString());
    }
  }

  /**
   * Method getImage
   * @return Image, or null if none could be created
   */
  public final Image getImage() {
    return image;
  }

  /**
   * Method setImageData.
   * @param data byte[]
   */
  public final void setImageData(byte[] data) {
    // The raw bytes are kept even when decoding fails, and image is then null. Null data throws
    // inside the try, so image ends up null too.
    this.imageData = data;
    try {
      image = Image.createImage(data, 0, data.length);
    } catch (Throwable t) {
      image = null;
    }
  }

  /**
   * Method getImageData
   * @return byte[]
   */
  protected final byte[] getImageData() {
    return imageData;
  }
}

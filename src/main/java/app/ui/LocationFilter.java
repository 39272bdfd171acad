package app.ui;

/**
 * Location filter with label, query, result type and range.
 */
public final class LocationFilter {
  /**
   * Labels are localized once at class load. selectType matches against these texts.
   */
  public final static String[] typeLabels =
          {Localizer.getText("LOC_ALLTYPE"), Localizer.getText("LOC_STATION"),
           Localizer.getText("LOC_ADDRESS"), Localizer.getText("LOC_POI")};
  /** Visible label */
  private String label = null;
  private String code = null;
  private String extra = null;
  private int rank;
  private String owner = null;

  /** Full query */
  private String query = null;
  /** index into typeLabels: all, station, address or POI */
  private int typeIndex = 0;
  private boolean enabled = false;
  private int rangeStart = 0;
  private int rangeEnd = 0;

  /**
   * LocationFilter constructor with label and query.
   */
  public LocationFilter(String label, String query) {
    super();
    this.label = label;
    this.query = query;
  }

  /**
   * Method LocationFilter constructor.
   * @param label String
   */
  public LocationFilter(String label) {
    super();
    this.label = label;
  }

  /**
   * LocationFilter constructor.
   */
  public LocationFilter() {
    super();
  }

  /**
   * Return the query
   *
   * @return java.lang.String
   */
  public final String getQuery() {
    return query;
  }

  /**
   * Set the query
   */
  public final void setQuery(String query) {
    this.query = query;
  }

  /**
   * Return the item label
   */
  public final String getLabel() {
    return label;
  }

  /**
   * Set the label
   */
  public final void setLabel(String label) {
    this.label = label;
  }

  /**
   * Method setCode.
   * @param code String
   */
  public final void setCode(String code) {
    this.code = code;
  }

  /**
   * Method getCode.
   * @return String
   */
  public final String getCode() {
    return code;
  }

  /**
   * Method getTypeIndex.
   * @return int
   */
  public final int getTypeIndex() {
    return typeIndex;
  }

  /**
   * Method setTypeIndex.
   * @param typeIndex int
   */
  public final void setTypeIndex(int typeIndex) {
    this.typeIndex = typeIndex;
  }

  /**
   * Method isEnabled.
   * @return boolean
   */
  public final boolean isEnabled() {
    return enabled;
  }

  /**
   * Method setExtra.
   * @param extra String
   */
  public final void setExtra(String extra) {
    this.extra = extra;
  }

  /**
   * Method setOwner.
   * @param owner String, the location's owner as the location search sends it
   */
  public final void setOwner(String owner) {
    this.owner = owner;
  }

  /**
   * Method getOwner.
   * @return String
   */
  public final String getOwner() {
    return owner;
  }

  /**
   * Method getExtra.
   * @return String
   */
  public final String getExtra() {
    return extra;
  }

  /**
   * Method getRank.
   * @return int
   */
  public final int getRank() {
    return rank;
  }

  /**
   * Method setRank.
   * @param rank int
   */
  public final void setRank(int rank) {
    this.rank = rank;
  }

  /**
   * Method setEnabled.
   * @param enabled boolean
   */
  public final void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * Method setRangeEnd.
   * @param rangeEnd int
   */
  public final void setRangeEnd(int rangeEnd) {
    this.rangeEnd = rangeEnd;
  }

  /**
   * Method getTypeLabel.
   * @return String
   */
  public final String getTypeLabel() {
    // typeIndex must be 0 to 3, otherwise the array lookup throws. setTypeIndex and parse do not
    // check it.
    return typeLabels[typeIndex];
  }

  /**
   * Method selectType.
   * @param typeLabel String
   */
  public final void selectType(String typeLabel) {
    // With no match typeIndex stays unchanged. With equal labels the last match wins.
    for (int i = 0; i < typeLabels.length; i++) {
      if (typeLabels[i].equals(typeLabel))
        typeIndex = i;
    }
  }

  /**
   * Method getRangeStart.
   * @return int
   */
  public final int getRangeStart() {
    return rangeStart;
  }

  /**
  * Method setRangeStart.
   * @param rangeStart int
   */
  public final void setRangeStart(int rangeStart) {
    this.rangeStart = rangeStart;
  }

  /**
   * Method getRangeEnd.
   * @return int
   */
  public final int getRangeEnd() {
    return rangeEnd;
  }

  /**
   * Return a string representing this object
   */
  public final String serialize() {
    // The field order must match parse: query, type index, range start, range end.
    String[] parts = {query, String.valueOf(typeIndex),
                      String.valueOf(rangeStart), String.valueOf(rangeEnd)};
    return TextUtils.join(parts);
  }

  /**
   * Return an object from a string representation
   */
  public static LocationFilter parse(String label, String serialized) {
    LocationFilter result = null;
    String[] parts;
    if (serialized != null) {
      parts = TextUtils.split(serialized);
      // At least two parts are needed, since parts[1] is always read. The range is read only with
      // four or more parts and otherwise stays 0. Null input returns null.
      if (parts.length > 0) {
        result = new LocationFilter(label);
        result.query = parts[0];
        result.typeIndex = Integer.parseInt(parts[1]);
        if (parts.length > 3) {
          result.rangeStart = Integer.parseInt(parts[2]);
          result.rangeEnd = Integer.parseInt(parts[3]);
        }
      }
    }
    return result;
  }

    /**
     * <p/> Equality by label
     */
    public final boolean equals(Object obj) {
        // Equality uses the label only, and the label must be non-null here.
        return obj instanceof LocationFilter &&
                (label.equals(((LocationFilter) obj).label));
    }

    /**
     * <p/> Overrides Object.toString to get label
     */
    public final String toString() {
    // May return null when no label was given.
    return label;
  }
}

/*
 * Describes one device that has synced. Its identity, name, type, last IP address and first and
 * last sync times are fixed at construction from JSON properties, with the times as epoch
 * milliseconds. Its row, file and size counters are filled in later through setters. Jackson reads
 * and writes the timestamps as raw longs through the *Long getters, and the Date and
 * formatted-String getters are kept out of JSON. getFileSize combines three of the counters into
 * this device's share of a total size.
 */
package com.nortetix.mirror.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.Objects;

public class Device implements Serializable {

  private static final long serialVersionUID = 1L;
  private final int id;
  private final long firstSyncTimestamp;
  private final long lastSyncTimestamp;
  private final String lastIpAddress;
  private final String name;
  private final String type;

  private long rowCount;
  private long totalSize;
  private long fileCount;
  private long allRowCount;

  public Device(@JsonProperty("id") final int id,
                @JsonProperty("name") final String name,
                @JsonProperty("firstSyncTimestamp") final long firstSyncTimestamp,
                @JsonProperty("lastSyncTimestamp") final long lastSyncTimestamp,
                @JsonProperty("lastIpAddress") final String lastIpAddress,
                @JsonProperty("type") final String type) {
    this.id = id;
    this.name = name;
    this.firstSyncTimestamp = firstSyncTimestamp;
    this.lastSyncTimestamp = lastSyncTimestamp;
    this.lastIpAddress = lastIpAddress;
    this.type = type;
  }

  /**
   * Fills every final field with zero or null; the counters keep their default of zero.
   */
  private Device() {
    id = 0;
    firstSyncTimestamp = 0;
    lastSyncTimestamp = 0;
    lastIpAddress = null;
    name = null;
    type = null;
  }

  public int getId() {
    return id;
  }

  @JsonProperty("firstSyncTimestamp")
  public long getFirstSyncTimestampLong() {
    return firstSyncTimestamp;
  }

  @JsonIgnore
  public Date getFirstSyncTimestampDate() {
    return new Date(firstSyncTimestamp);
  }

  @JsonIgnore
  public String getFirstSyncTimestamp() {
    // Formats in the JVM's default locale and time zone using the short date and time styles; the
    // last-sync getter below does the same.
    return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
      .format(getFirstSyncTimestampDate());
  }

  @JsonIgnore
  public Date getLastSyncTimestampDate() {
    return new Date(lastSyncTimestamp);
  }

  @JsonIgnore
  public String getLastSyncTimestamp() {
    return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
      .format(getLastSyncTimestampDate());
  }

  @JsonProperty("lastSyncTimestamp")
  public long getLastSyncTimestampLong() {
    return lastSyncTimestamp;
  }

  public String getLastIpAddress() {
    return lastIpAddress;
  }

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  public void setRowCount(final long rowCount) {
    this.rowCount = rowCount;
  }

  public void setTotalSize(final long totalSize) {
    this.totalSize = totalSize;
  }

  public void setFileCount(final long fileCount) {
    this.fileCount = fileCount;
  }

  public long getFileCount() {
    return fileCount;
  }

  /**
   * Scales totalSize by this device's fraction of rows: with totalSize 1000, rowCount 25 and
   * allRowCount 100 the result is 1000 * 25 / 100 = 250. Multiplying before dividing stops integer
   * division from cutting the fraction down to zero. When allRowCount is still zero the method
   * returns 0 instead of dividing by zero.
   */
  public long getFileSize() {
    if (allRowCount == 0) return 0;
    return totalSize * rowCount / allRowCount;
  }

  public void setAllRowCount(final long allRowCount) {
    this.allRowCount = allRowCount;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;

    if (o == null || getClass() != o.getClass()) return false;
    final Device device = (Device) o;

    // Compares the mutable counters as well as the identity fields, so two records with the same
    // device id differ once their counts differ, and hashCode below changes whenever a setter
    // changes a counter.
    return id == device.id &&
           firstSyncTimestamp == device.firstSyncTimestamp &&
           lastSyncTimestamp == device.lastSyncTimestamp &&
           rowCount == device.rowCount &&
           totalSize == device.totalSize &&
           fileCount == device.fileCount &&
           allRowCount == device.allRowCount &&
           Objects.equals(lastIpAddress, device.lastIpAddress) &&
           Objects.equals(name, device.name) &&
           Objects.equals(type, device.type);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, firstSyncTimestamp, lastSyncTimestamp,
      lastIpAddress, name, type,
      rowCount, totalSize, fileCount, allRowCount);
  }
}

package com.nortetix.mirror.model;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * A snapshot of the server's syncs: the running ones per configuration ID, and the last one that finished.
 */
public class ServerStatus implements Serializable {
  private static final long serialVersionUID = 1L;

  private final Map<UUID, Collection<SyncStatus>> syncStatusMap;
  @Nullable
  private final SyncStatus lastFinishedSyncStatus;
  /** Text shown when there is no sync status, for example an error met while fetching the status. */
  @Nullable
  private String text;

  public ServerStatus() {
    this(new HashMap<>(), null);
  }

  public ServerStatus(final Map<UUID, Collection<SyncStatus>> syncStatusMap, @Nullable final SyncStatus lastFinishedSyncStatus) {
    this.syncStatusMap = syncStatusMap;
    this.lastFinishedSyncStatus = lastFinishedSyncStatus;
  }

  public Map<UUID, Collection<SyncStatus>> getSyncStatusMap() {
    return syncStatusMap;
  }

  @Nullable
  public SyncStatus getLastFinishedSyncStatus() {
    return lastFinishedSyncStatus;
  }

  @Nullable
  public String getText() {
    return text;
  }

  public void setText(@Nullable final String text) {
    this.text = text;
  }
}

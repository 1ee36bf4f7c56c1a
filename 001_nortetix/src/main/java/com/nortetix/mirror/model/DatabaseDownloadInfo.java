package com.nortetix.mirror.model;

import java.io.Serializable;

/**
 * The result of issuing a download link: the configuration as updated by the server and the UUID of the link.
 */
public class DatabaseDownloadInfo implements Serializable {
  private static final long serialVersionUID = 1L;

  public final MirrorConfig mirrorConfig;
  public final String downloadUUID;

  public DatabaseDownloadInfo(final MirrorConfig mirrorConfig, final String downloadUUID) {
    this.mirrorConfig = mirrorConfig;
    this.downloadUUID = downloadUUID;
  }
}

package com.nortetix.mirror.model;

import java.io.Serializable;

/**
 * Initial sync details: which file source to use, an external URL and FMS credentials.
 */

public class ServerInitialSyncData implements Serializable {

  private static final long serialVersionUID = 1;

  private String fmUsername;
  private String fmPassword;

  private String userEmail;

  /**
   * Selects how the initial sync gets its file; externalUrl applies to the HTTP download case.
   */
  private ServerInitialSyncData.FileSource fileSource;

  // relevant when downloading directly using HTTP:
  private String externalUrl;

  private String uuid;


  /**
   * Enum constants serialize by name, so renaming one breaks deserializing data written under the
   * old name.
   */
  public enum FileSource {
    fullFile,
    emptyClone,
    externalUrl
  }

}
